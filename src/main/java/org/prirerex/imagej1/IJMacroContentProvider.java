/*
 * Implements the panel content provider contract by running ImageJ macro code against an input
 * image and turning the result into a panel image. provide reads the panel size from args[5] and
 * args[6], an optional source path from args[8] and custom properties from a map in args[10]. It
 * prepends panelWidth and panelHeight variables to the macro, opens or creates the input image,
 * runs the macro, converts the output to a BufferedImage and scales it by the aspect mode. Failure
 * at any of these steps returns a one-element array holding null, and the PlugIn run method does
 * nothing.
 */
package org.prirerex.imagej1;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a selected {@code image} input through an ImageJ macro and returns the
 * resulting image, scaled to the panel according to the aspect mode.
 */
public class IJMacroContentProvider implements FigureContentProvider, PlugIn {
  private static final String KEY_CODE = "code";
  private static final String KEY_ASPECT_MODE = "aspectMode";
  private static final String MODE_FIT = "fit";
  private static final String MODE_FILL = "fill";
  private static final String MODE_RESIZE_TO_OUTPUT = "resize to output";
  /**
   * Used when the code property is missing or blank; it creates its own image with newImage
   * instead of using the input image.
   */
  private static final String DEFAULT_CODE =
      "newImage(\"Untitled\", \"8-bit noise\", 100, 100, 1);\n" +
      "run(\"Median...\", \"radius=5\");\n" +
      "run(\"Enhance Contrast\", \"saturated=0.35\");\n" +
      "run(\"Apply LUT\");\n" +
      "run(\"Gaussian Blur...\", \"sigma=2\");\n" +
      "run(\"Cyan Hot\");\n";

  @Override
  public String getTypeName() {
    return "IJ Macro";
  }

  @Override
  public List<ProviderProperty> getCustomProperties() {
    return Arrays.asList(
        new ProviderProperty(KEY_CODE, "Code", ProviderProperty.Type.TEXTAREA, DEFAULT_CODE),
        new ProviderProperty(KEY_ASPECT_MODE, "Aspect", ProviderProperty.Type.SELECT, MODE_FILL,
            Arrays.asList(MODE_FIT, MODE_FILL, MODE_RESIZE_TO_OUTPUT)));
  }

  @Override
  public Object[] provide(Object[] args) {
    // At least seven entries are required because indexes 5 and 6 are always read, while indexes 8
    // and 10 are optional.
    if (args == null || args.length < 7) return new Object[] {null};

    int panelWidth = toPositiveInt(args[5], 1);
    int panelHeight = toPositiveInt(args[6], 1);
    String sourcePath = args.length > 8 ? toTrimmedString(args[8]) : null;

    Map<String, String> customProps = extractCustomProperties(args);
    String code = toTrimmedString(customProps.get(KEY_CODE));
    if (code == null) code = DEFAULT_CODE;
    // A 300 by 200 panel gives "panelWidth=300; panelHeight=200;" on the first line, so the macro
    // can read the panel size as variables.
    String macroCode =
        "panelWidth=" + panelWidth + "; panelHeight=" + panelHeight + ";\n" + code;
    String aspectMode = normalizeAspectMode(customProps.get(KEY_ASPECT_MODE));

    ImagePlus inputImp = resolveInputImage(sourcePath, panelWidth, panelHeight);
    if (inputImp == null) return new Object[] {null};

    ImagePlus outImp = runMacro(macroCode, inputImp);
    if (outImp == null || outImp.getProcessor() == null) {
      System.err.println("Fig_Space IJ Macro provider: macro produced no output image.");
      return new Object[] {null};
    }

    BufferedImage rendered = toDisplayBufferedImage(outImp);
    if (rendered == null) {
      System.err.println("Fig_Space IJ Macro provider: output processor could not convert to image.");
      return new Object[] {null};
    }

    // Resize-to-output returns the unscaled image with a size tag, for example
    // "panelsizepx:512,384" for a 512 by 384 result; the datasource tag is null when no source
    // path was given.
    if (MODE_RESIZE_TO_OUTPUT.equals(aspectMode)) {
      return new Object[] {
          rendered,
          sourcePath == null ? null : "datasource:" + sourcePath,
          "panelsizepx:" + rendered.getWidth() + "," + rendered.getHeight()
      };
    }

    // After normalizeAspectMode, any mode other than fill and resize-to-output is fit.
    BufferedImage scaled = MODE_FILL.equals(aspectMode)
        ? scaleToFill(rendered, panelWidth, panelHeight)
        : scaleToFit(rendered, panelWidth, panelHeight);
    return new Object[] {scaled, sourcePath == null ? null : "datasource:" + sourcePath};
  }

  @Override
  public void run(String arg) {
    // Intentionally empty.
  }

  /**
   * Falls back to a blank RGB image of panel size when the path is blank or IJ.openImage returns
   * null.
   */
  private ImagePlus resolveInputImage(String sourcePath, int panelWidth, int panelHeight) {
    if (sourcePath != null && !sourcePath.isEmpty()) {
      ImagePlus imp = IJ.openImage(sourcePath);
      if (imp != null) return imp;
    }
    return new ImagePlus("Macro Input", new ColorProcessor(panelWidth, panelHeight));
  }

  /**
   * The base image is set as the temporary current image so macro commands act on it. If
   * runBatchMacro returns null, the current image is used. The finally block clears the temporary
   * image so later ImageJ calls are not bound to it, and runtime exceptions are logged and mapped
   * to null.
   */
  private ImagePlus runMacro(String macroCode, ImagePlus baseImage) {
    Interpreter interpreter = new Interpreter();
    try {
      WindowManager.setTempCurrentImage(baseImage);
      ImagePlus out = interpreter.runBatchMacro(macroCode, baseImage);
      if (out != null) return out;
      return WindowManager.getCurrentImage();
    } catch (RuntimeException ex) {
      System.err.println("Fig_Space IJ Macro provider: macro failed: " + ex.getMessage());
      return null;
    } finally {
      WindowManager.setTempCurrentImage(null);
    }
  }

  private BufferedImage toDisplayBufferedImage(ImagePlus imp) {
    if (imp == null) return null;
    ImagePlus flattenedInput = imp;
    // An indexed-colour image is converted on a duplicate, leaving the macro's output image itself
    // unchanged.
    if (flattenedInput.getType() == ImagePlus.COLOR_256) {
      flattenedInput = flattenedInput.duplicate();
      new ImageConverter(flattenedInput).convertToRGB();
    }
    // A visible overlay is burned into the pixels by flattening.
    if (flattenedInput.getOverlay() != null && !flattenedInput.getHideOverlay()) {
      return flattenedInput.flatten().getBufferedImage();
    }
    BufferedImage direct = flattenedInput.getBufferedImage();
    if (direct != null) return direct;
    ImageProcessor ip = flattenedInput.getProcessor();
    // Last resort when getBufferedImage gives null: convert the processor to RGB first.
    return ip == null ? null : ip.convertToColorProcessor().getBufferedImage();
  }

  private BufferedImage scaleToFit(BufferedImage source, int width, int height) {
    BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = output.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Fit uses the smaller ratio: a 400 by 200 source in a 300 by 300 panel gives factor 0.75,
    // drawn 300 by 150 at dy 75, leaving transparent bands.
    double factor = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
    int drawWidth = Math.max(1, (int) Math.round(source.getWidth() * factor));
    int drawHeight = Math.max(1, (int) Math.round(source.getHeight() * factor));
    int dx = (width - drawWidth) / 2;
    int dy = (height - drawHeight) / 2;
    g.drawImage(source, dx, dy, drawWidth, drawHeight, null);
    g.dispose();
    return output;
  }

  private BufferedImage scaleToFill(BufferedImage source, int width, int height) {
    BufferedImage output = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = output.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Fill uses the larger ratio: the same 400 by 200 source gives factor 1.5, drawn 600 by 300 at
    // dx -150, so the overflow is clipped and the image is centre-cropped.
    double factor = Math.max((double) width / source.getWidth(), (double) height / source.getHeight());
    int drawWidth = Math.max(1, (int) Math.round(source.getWidth() * factor));
    int drawHeight = Math.max(1, (int) Math.round(source.getHeight() * factor));
    int dx = (width - drawWidth) / 2;
    int dy = (height - drawHeight) / 2;
    g.drawImage(source, dx, dy, drawWidth, drawHeight, null);
    g.dispose();
    return output;
  }

  private String normalizeAspectMode(String raw) {
    String value = toTrimmedString(raw);
    // Matching is exact and case-sensitive; blank or unknown values become fill.
    if (MODE_FIT.equals(value) || MODE_FILL.equals(value) || MODE_RESIZE_TO_OUTPUT.equals(value)) return value;
    return MODE_FILL;
  }

  private String toTrimmedString(Object value) {
    if (value == null) return null;
    String out = value.toString().trim();
    return out.isEmpty() ? null : out;
  }

  private int toPositiveInt(Object value, int defaultValue) {
    if (value instanceof Number) {
      // Numbers are rounded and clamped to at least 1, so 99.6 gives 100 and 0 or -5 give 1;
      // non-numbers give the default.
      return Math.max(1, (int) Math.round(((Number) value).doubleValue()));
    }
    return defaultValue;
  }

  private Map<String, String> extractCustomProperties(Object[] args) {
    // Keys are turned into strings, null keys are skipped and null values become "", which
    // toTrimmedString later turns back into null, so a null code falls back to DEFAULT_CODE.
    if (args.length > 10 && args[10] instanceof Map) {
      Map<?, ?> raw = (Map<?, ?>) args[10];
      Map<String, String> props = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : raw.entrySet()) {
        if (entry.getKey() == null) continue;
        props.put(entry.getKey().toString(),
            entry.getValue() == null ? "" : entry.getValue().toString());
      }
      return props;
    }
    return Collections.emptyMap();
  }
}
