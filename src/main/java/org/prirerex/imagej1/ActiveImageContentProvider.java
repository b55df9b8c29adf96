/*
 * Supplies a figure panel with a copy of the image currently active in ImageJ, scaled so that it
 * fills the panel and then cropped around its centre. provide reads the panel width and height
 * from ctx[5] and ctx[6], and an optional interpolation label from the map in ctx[10]. It turns
 * the current image into a BufferedImage, with any visible overlay drawn in. That image is scaled
 * first through the ImageScience affine transform, reached by reflection. If that yields nothing,
 * a Java2D redraw does the scaling. Each failure returns a one-element array holding null; success
 * returns the image and a tag naming the source window's title.
 */
package org.prirerex.imagej1;

import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as a figure content provider and as an ImageJ plugin whose run method does nothing.
 */
public class ActiveImageContentProvider implements FigureContentProvider, PlugIn {
    private static final String KEY_INTERPOLATION = "interpolation";
    private static final String INTERP_NEAREST = "nearest neighbor";
    private static final String INTERP_LINEAR = "linear";
    private static final String INTERP_CUBIC = "cubic convolution";
    private static final String INTERP_BSPLINE3 = "cubic B-spline";
    private static final String INTERP_OMOMS3 = "cubic O-MOMS";
    private static final String INTERP_BSPLINE5 = "quintic B-spline";

    /**
     * A select property offering six labels, with quintic B-spline as the default;
     * resolveInterpolationScheme turns the chosen label into a numeric interpolation code.
     */
    private static final ProviderProperty INTERPOLATION_PROPERTY = new ProviderProperty(
            KEY_INTERPOLATION,
            "Interpolation",
            ProviderProperty.Type.SELECT,
            INTERP_BSPLINE5,
            Arrays.asList(
                    INTERP_NEAREST,
                    INTERP_LINEAR,
                    INTERP_CUBIC,
                    INTERP_BSPLINE3,
                    INTERP_OMOMS3,
                    INTERP_BSPLINE5));

    @Override
    public String getTypeName() {
        return "Active Image";
    }

    @Override
    public List<ProviderProperty> getCustomProperties() {
        return Arrays.asList(INTERPOLATION_PROPERTY);
    }

    @Override
    public Object[] provide(Object[] ctx) {
        // Indices 5 and 6 hold the panel size, so a shorter context cannot be served and yields
        // the single-null result.
        if (ctx == null || ctx.length < 7) {
            return new Object[] { null };
        }

        // Numbers are rounded and clamped to at least 1, for example 199.6 becomes 200 and 0.3
        // becomes 1; non-numeric values also become 1.
        int panelW = toPositiveInt(ctx[5], 1);
        int panelH = toPositiveInt(ctx[6], 1);
        int interpolation = resolveInterpolationScheme(
                extractCustomProperties(ctx).get(KEY_INTERPOLATION));

        ImagePlus sourceImage = WindowManager.getCurrentImage();
        if (sourceImage == null || sourceImage.getProcessor() == null) {
            return new Object[] { null };
        }

        BufferedImage body = toDisplayBufferedImage(sourceImage);
        if (body == null) {
            return new Object[] { null };
        }

        // The converted display image is wrapped in a new ImagePlus, so the transform scales the
        // rendered RGB pixels with any overlay, not the raw data of the source.
        BufferedImage fitted = transformFillUsingImageScience(new ImagePlus("Active Image View", body),
                panelW,
                panelH,
                interpolation);
        // A null here means ImageScience is absent or the transform failed, so the Java2D path
        // tries the same fill scaling.
        if (fitted == null) {
            fitted = scaleToFill(body, panelW, panelH, interpolation);
        }
        if (fitted == null) {
            return new Object[] { null };
        }
        return new Object[] { fitted, "datasource:active:" + sourceImage.getTitle() };
    }

    public void run(String arg) {
    }

    // ImageScience is accessed reflectively so the plugin still works when it is not installed.
    private BufferedImage transformFillUsingImageScience(ImagePlus source,
            int panelW,
            int panelH,
            int interpolation) {
        if (source == null || source.getProcessor() == null || panelW <= 0 || panelH <= 0) {
            return null;
        }

        try {
            // Taking the larger ratio makes the image cover the panel on both axes. For example, a
            // 400x200 image and a 100x100 panel give max(0.25, 0.5) = 0.5, so the image becomes
            // 200x100 and is later cropped at x = 50.
            double scale = Math.max(
                    panelW / (double) Math.max(1, source.getWidth()),
                    panelH / (double) Math.max(1, source.getHeight()));

            Class<?> axesClass = Class.forName("imagescience.image.Axes");
            Class<?> transformClass = Class.forName("imagescience.transform.Transform");
            Class<?> affineClass = Class.forName("imagescience.transform.Affine");
            Class<?> imageClass = Class.forName("imagescience.image.Image");

            Object transform = transformClass.getDeclaredConstructor().newInstance();
            Field axisX = axesClass.getField("X");
            Field axisY = axesClass.getField("Y");
            Method scaleMethod = transformClass.getMethod("scale", double.class, int.class);
            // The same factor on X and Y keeps the aspect ratio.
            scaleMethod.invoke(transform, scale, axisX.getInt(null));
            scaleMethod.invoke(transform, scale, axisY.getInt(null));

            Object sourceImage = imageClass.getMethod("wrap", ImagePlus.class).invoke(null, source);
            Object affine = affineClass.getDeclaredConstructor().newInstance();
            Object transformedImage = affineClass.getMethod(
                    "run",
                    imageClass,
                    transformClass,
                    int.class,
                    boolean.class,
                    boolean.class,
                    boolean.class).invoke(affine, sourceImage, transform, interpolation, true, false, false);

            ImagePlus transformedPlus = (ImagePlus) imageClass.getMethod("imageplus").invoke(transformedImage);
            if (transformedPlus == null || transformedPlus.getProcessor() == null) {
                return null;
            }

            // Offsets centre the crop window and are clamped to 0 when the scaled image is no
            // larger than the panel on that axis.
            int x = Math.max(0, (transformedPlus.getWidth() - panelW) / 2);
            int y = Math.max(0, (transformedPlus.getHeight() - panelH) / 2);
            int roiW = Math.min(panelW, transformedPlus.getWidth());
            int roiH = Math.min(panelH, transformedPlus.getHeight());
            transformedPlus.setRoi(x, y, roiW, roiH);
            ImageProcessor cropped = transformedPlus.getProcessor().crop();
            // If rounding left the scaled image short of the panel, say 99 pixels wide for a
            // 100-pixel panel, the crop is stretched so the output always matches the panel size
            // exactly.
            if (roiW != panelW || roiH != panelH) {
                cropped = cropped.resize(panelW, panelH);
            }
            return cropped.convertToColorProcessor().getBufferedImage();
        } catch (Throwable t) {
            return null;
        }
    }

    private BufferedImage scaleToFill(BufferedImage source, int panelW, int panelH, int interpolation) {
        if (source == null || panelW <= 0 || panelH <= 0) {
            return null;
        }
        BufferedImage target = new BufferedImage(panelW, panelH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = target.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                toAwtInterpolation(interpolation));

        double scale = Math.max(
                (double) panelW / source.getWidth(),
                (double) panelH / source.getHeight());
        int scaledW = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int scaledH = Math.max(1, (int) Math.round(source.getHeight() * scale));
        // With fill scaling these offsets are zero or negative, which centres the overflow. For
        // example, 200x100 drawn into a 100x100 panel gives x = -50, and the parts outside the
        // target are clipped.
        int x = (panelW - scaledW) / 2;
        int y = (panelH - scaledH) / 2;
        g2.drawImage(source, x, y, scaledW, scaledH, null);
        g2.dispose();
        return target;
    }

    /**
     * Java2D offers only three interpolation hints, so every code other than nearest and linear,
     * including all the spline schemes, maps to bicubic.
     */
    private Object toAwtInterpolation(int interpolation) {
        int nearest = getImageScienceInterpolationConstant("NEAREST", 0);
        int linear = getImageScienceInterpolationConstant("LINEAR", 1);
        if (interpolation == nearest) {
            return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }
        if (interpolation == linear) {
            return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
        return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
    }

    /**
     * The label is trimmed and compared without regard to case; null, blank and unrecognised
     * labels all resolve to quintic B-spline.
     */
    private int resolveInterpolationScheme(String label) {
        String normalized = "";
        if (label != null) {
            normalized = label.trim();
        }
        if (normalized.length() == 0) {
            normalized = INTERP_BSPLINE5;
        }
        if (INTERP_NEAREST.equalsIgnoreCase(normalized)) {
            return getImageScienceInterpolationConstant("NEAREST", 0);
        }
        if (INTERP_LINEAR.equalsIgnoreCase(normalized)) {
            return getImageScienceInterpolationConstant("LINEAR", 1);
        }
        if (INTERP_CUBIC.equalsIgnoreCase(normalized)) {
            return getImageScienceInterpolationConstant("CUBIC", 2);
        }
        if (INTERP_BSPLINE3.equalsIgnoreCase(normalized)) {
            return getImageScienceInterpolationConstant("BSPLINE3", 3);
        }
        if (INTERP_OMOMS3.equalsIgnoreCase(normalized)) {
            return getImageScienceInterpolationConstant("OMOMS3", 4);
        }
        if (INTERP_BSPLINE5.equalsIgnoreCase(normalized)) {
            return getImageScienceInterpolationConstant("BSPLINE5", 5);
        }
        return getImageScienceInterpolationConstant("BSPLINE5", 5);
    }

    /**
     * Reads a public static int from the ImageScience Affine class. The fallback numbers keep the
     * six schemes distinct when the library is missing, so toAwtInterpolation still tells nearest
     * and linear apart.
     */
    private int getImageScienceInterpolationConstant(String fieldName, int fallback) {
        try {
            Class<?> affineClass = Class.forName("imagescience.transform.Affine");
            Field field = affineClass.getField(fieldName);
            return field.getInt(null);
        } catch (Throwable t) {
            return fallback;
        }
    }

    private int toPositiveInt(Object value, int fallback) {
        if (value instanceof Number) {
            return Math.max(1, (int) Math.round(((Number) value).doubleValue()));
        }
        return fallback;
    }

    private BufferedImage toDisplayBufferedImage(ImagePlus source) {
        if (source == null) {
            return null;
        }
        ImagePlus normalizedSource = source;
        // An indexed-colour image is duplicated before conversion to RGB, so the window the user
        // has open is not altered.
        if (normalizedSource.getType() == ImagePlus.COLOR_256) {
            normalizedSource = normalizedSource.duplicate();
            new ImageConverter(normalizedSource).convertToRGB();
        }
        // A visible overlay is flattened into the pixels so that annotations appear in the panel;
        // a hidden overlay is left out.
        if (normalizedSource.getOverlay() != null && !normalizedSource.getHideOverlay()) {
            ImagePlus flattenedWithOverlay = normalizedSource.flatten();
            return flattenedWithOverlay.getBufferedImage();
        }
        BufferedImage bi = normalizedSource.getBufferedImage();
        if (bi != null) {
            return bi;
        }
        // Used when getBufferedImage returns null; converting the processor to colour still gives
        // an RGB image.
        ImageProcessor ip = normalizedSource.getProcessor();
        return ip == null ? null : ip.convertToColorProcessor().getBufferedImage();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> extractCustomProperties(Object[] ctx) {
        // The property map in ctx[10] is optional; without it an empty map is returned, so the
        // default interpolation applies.
        if (ctx.length <= 10 || !(ctx[10] instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<Object, Object> raw = (Map<Object, Object>) ctx[10];
        Map<String, String> copy = new LinkedHashMap<String, String>();
        for (Map.Entry<Object, Object> e : raw.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            // Null keys are skipped and null values become empty strings, which
            // resolveInterpolationScheme treats as the default label.
            copy.put(e.getKey().toString(), e.getValue() == null ? "" : e.getValue().toString());
        }
        return copy;
    }
}
