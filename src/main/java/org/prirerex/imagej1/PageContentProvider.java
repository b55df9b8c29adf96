/*
 * Supplies a white canvas of the panel size and passes the panel's custom properties back as a
 * string map, with "format" set to "custom" when absent. Unlike the other providers, it tolerates
 * a null or short argument array, which gives a 1x1 canvas. The second result element is the
 * property map itself, not a tag string.
 */
package org.prirerex.imagej1;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PageContentProvider implements FigureContentProvider {
    public static final String TYPE_NAME = "Page";
    public static final String FORMAT_KEY = "format";
    public static final String TITLE_KEY = "title";

    /**
     * Page-size choices; the R variants sit next to each base size, and "custom" is the default.
     */
    private static final ProviderProperty FORMAT_PROPERTY = new ProviderProperty(
            FORMAT_KEY,
            "Format",
            ProviderProperty.Type.SELECT,
            "custom",
            Arrays.asList("custom", "A5", "A5R", "A4", "A4R", "A3", "A3R", "Letter", "LetterR", "Legal", "LegalR"));
    private static final ProviderProperty TITLE_PROPERTY = new ProviderProperty(
            TITLE_KEY,
            "Title",
            ProviderProperty.Type.TEXT,
            "");

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public List<ProviderProperty> getCustomProperties() {
        return Arrays.asList(FORMAT_PROPERTY, TITLE_PROPERTY);
    }

    @Override
    public Object[] provide(Object[] args) {
        int width = args != null && args.length > 5 ? toPositiveInt(args[5]) : 1;
        int height = args != null && args.length > 6 ? toPositiveInt(args[6]) : 1;

        BufferedImage whiteCanvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = whiteCanvas.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();

        Map<String, String> props = new LinkedHashMap<>();
        if (args != null && args.length > 10 && args[10] instanceof Map<?, ?> raw) {
            for (Map.Entry<?, ?> e : raw.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    props.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        // putIfAbsent keeps a format the caller already supplied and fills in "custom" otherwise.
        props.putIfAbsent(FORMAT_KEY, "custom");
        return new Object[] { whiteCanvas, props };
    }

    /**
     * Only Number values count, rounded and floored at 1; strings or null give 1.
     */
    private int toPositiveInt(Object value) {
        if (value instanceof Number n) {
            return Math.max(1, (int) Math.round(n.doubleValue()));
        }
        return 1;
    }
}
