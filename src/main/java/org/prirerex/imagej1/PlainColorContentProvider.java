/*
 * Produces a panel filled with one colour, optionally overlaid with a soft random texture. provide
 * reads the panel size and the "color" and "texture" properties from the argument array and fills
 * an ARGB image. When texturing is on, applyRandomTexture paints lightness-varied blobs and blurs
 * the image in place. An invalid colour falls back to the default blue, and a short argument array
 * yields a null result.
 */
package org.prirerex.imagej1;

import ij.plugin.PlugIn;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PlainColorContentProvider implements FigureContentProvider, PlugIn {
    private static final ProviderProperty COLOR_PROPERTY =
            new ProviderProperty("color", "Color", ProviderProperty.Type.COLOR, "#4A90E2");
    private static final ProviderProperty TEXTURE_PROPERTY =
            new ProviderProperty("texture", "Texture", ProviderProperty.Type.CHECKBOX, "false");

    @Override
    public String getTypeName() {
        return "Plain Color";
    }

    @Override
    public List<ProviderProperty> getCustomProperties() {
        return Arrays.asList(COLOR_PROPERTY, TEXTURE_PROPERTY);
    }

    @Override
    public Object[] provide(Object[] args) {
        if (args == null || args.length < 7) {
            return new Object[] {null};
        }

        int width = toPositiveInt(args[5], 1);
        int height = toPositiveInt(args[6], 1);
        Map<String, String> custom = readCustomProperties(args);
        String colorValue = custom.getOrDefault(COLOR_PROPERTY.getKey(), COLOR_PROPERTY.getDefaultValue());
        // Boolean.parseBoolean is true only for "true" in any letter case; any other text disables
        // the texture.
        boolean textured = Boolean.parseBoolean(
                custom.getOrDefault(TEXTURE_PROPERTY.getKey(), TEXTURE_PROPERTY.getDefaultValue()));
        Color color = parseColor(colorValue, Color.decode(COLOR_PROPERTY.getDefaultValue()));

        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        if (textured) {
            applyRandomTexture(out, color, width, height);
        }
        return new Object[] {out};
    }

    @Override
    public void run(String arg) {
        // Nothing to do when invoked as a plugin.
    }

    private Map<String, String> readCustomProperties(Object[] args) {
        if (args.length > 10 && args[10] instanceof Map<?, ?> map) {
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    out.put(e.getKey().toString(), e.getValue().toString());
                }
            }
            return out;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Non-numeric values, including numeric strings, give the fallback; numbers are rounded and
     * floored at 1.
     */
    private int toPositiveInt(Object value, int fallback) {
        if (value instanceof Number n) {
            return Math.max(1, (int) Math.round(n.doubleValue()));
        }
        return fallback;
    }

    /**
     * Adds a leading '#' when missing, so "4A90E2" decodes the same as "#4A90E2"; blank or
     * undecodable text returns the fallback.
     */
    private Color parseColor(String value, Color fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String v = value.trim();
        if (!v.startsWith("#")) {
            v = "#" + v;
        }
        try {
            return Color.decode(v);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Random is unseeded, so each call yields a different texture.
     */
    private void applyRandomTexture(BufferedImage image, Color baseColor, int width, int height) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }

        Random random = new Random();
        // Blob diameter is about a tenth of the width, jittered by 0.7 to 1.3 and at least 2;
        // width 200 gives 14 to 32 pixels.
        int blobSize = Math.max(2, width / 10);

        Graphics2D g = image.createGraphics();
        for (int i = 0; i < 50; i++) {
            int jitteredSize = Math.max(2, (int) Math.round(blobSize * (0.7 + 0.6 * random.nextDouble())));
            int x = random.nextInt(Math.max(1, width));
            int y = random.nextInt(Math.max(1, height));
            Color blobColor = varyLightness(baseColor, random);
            g.setColor(blobColor);
            g.fillOval(x - jitteredSize / 2, y - jitteredSize / 2, jitteredSize, jitteredSize);
        }
        g.dispose();

        // A 3x3 binomial kernel whose weights sum to 16, so dividing by 16 keeps the overall
        // brightness unchanged.
        float[] weights = new float[] {
                1f, 2f, 1f,
                2f, 4f, 2f,
                1f, 2f, 1f
        };
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= 16f;
        }
        // EDGE_NO_OP copies the outermost one-pixel border unblurred.
        ConvolveOp blur = new ConvolveOp(new Kernel(3, 3, weights), ConvolveOp.EDGE_NO_OP, null);
        BufferedImage blurred = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Filtering into a separate image is required because ConvolveOp cannot use the same image
        // as source and destination; the result is then drawn back over the original.
        blur.filter(image, blurred);
        Graphics2D blurGraph = image.createGraphics();
        blurGraph.drawImage(blurred, 0, 0, null);
        blurGraph.dispose();
    }

    /**
     * Scales RGB by one shared factor and clamps each channel to 0..255, keeping alpha; red 200
     * times 1.3 gives 260, which clamps to 255.
     */
    private Color varyLightness(Color color, Random random) {
        float factor = 0.7f + random.nextFloat() * 0.6f; // [0.7, 1.3)
        int r = clampColor(Math.round(color.getRed() * factor));
        int g = clampColor(Math.round(color.getGreen() * factor));
        int b = clampColor(Math.round(color.getBlue() * factor));
        return new Color(r, g, b, color.getAlpha());
    }

    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
