/*
 * Produces the image for one FigureJ panel from a source image file, along with a DataSource that
 * records how that image was derived. provide() wraps the work in a shared, reference-counted
 * batch-mode section when the headless flag at args[12] is set. provideInternal opens the image
 * (Bio-Formats by reflection for some extensions, otherwise IJ.openImage) and reapplies the stored
 * plane and display state. It then gets four rotated-rectangle corners, either from stored
 * coordinates or, interactively, by blocking until a double press inside the ViewFinder. The
 * region is rotated and scaled with ImageScience by reflection, falling back to a Java2D affine
 * draw and then to an axis-aligned crop, and the source image is closed on every exit path.
 */
package org.prirerex.imagej1;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.plugin.tool.PlugInTool;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.process.LUT;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * FigureJ Image Provider.
 *
 * When FigureJ runs the provider, it opens the file configured by the
 * {@code sourceFile} custom property, activates the FigureJ ViewFinder, enables
 * the FigureJ dummy Viewfinder tool, and continues only after the user
 * double-clicks inside the selected rectangle, or gives no panel once the
 * image window is closed. The selected rectangle
 * is transferred from the source image, rotated into the panel
 * orientation, scaled with the requested interpolation, and returned as
 * a BufferedImage.
 */
public class FigureJContentPovider implements FigureContentProvider, PlugIn {

    /**
     * Keys looked up in the map built by extractCustomProperties from args[10]; the source-file
     * value takes priority over the stored path at args[8] and the DataSource's own path.
     */
    private static final String KEY_SOURCE_FILE = "sourceFile";
    private static final String KEY_INTERPOLATION = "interpolation";
    private static final String KEY_SCALEBAR_SIZE = "scalebar_size";

    /**
     * Display names offered by the interpolation selector; resolveInterpolationScheme compares
     * them case-insensitively after trimming and maps them, in this order, to ImageScience
     * constants whose numeric fallbacks are 0 to 5.
     */
    private static final String INTERP_NEAREST = "nearest neighbor";
    private static final String INTERP_LINEAR = "linear";
    private static final String INTERP_CUBIC = "cubic convolution";
    private static final String INTERP_BSPLINE3 = "cubic B-spline";
    private static final String INTERP_OMOMS3 = "cubic O-MOMS";
    private static final String INTERP_BSPLINE5 = "quintic B-spline";

    // Delay before mouse presses on the viewfinder are accepted.
    private static final long VIEWFINDER_CLICK_ARM_DELAY_MS = 500L;

    /**
     * File-chooser property with an empty default; an empty value makes firstNonEmpty move on to
     * the stored path and then the DataSource path.
     */
    private static final ProviderProperty SOURCE_FILE_PROPERTY =
            new ProviderProperty(KEY_SOURCE_FILE, "Source Image File",
                    ProviderProperty.Type.FILE, "");

    /**
     * Drop-down property that defaults to nearest neighbour; its value reaches
     * resolveInterpolationScheme as a string.
     */
    private static final ProviderProperty INTERPOLATION_PROPERTY =
            new ProviderProperty(KEY_INTERPOLATION, "Interpolation",
                    ProviderProperty.Type.SELECT, INTERP_NEAREST,
                    Arrays.asList(INTERP_NEAREST, INTERP_LINEAR, INTERP_CUBIC,
                            INTERP_BSPLINE3, INTERP_OMOMS3,
                            INTERP_BSPLINE5));

    private static final ProviderProperty SCALEBAR_SIZE_PROPERTY =
            new ProviderProperty(KEY_SCALEBAR_SIZE, "Scalebar",
                    ProviderProperty.Type.SLIDER_NUMFIELD, "");

    /**
     * One tool instance shared by every provider call. The registration flag is volatile because
     * it can be written inside a runnable on the event dispatch thread and read by the thread that
     * waited for it.
     */
    private static final ViewFinderDummyTool VIEW_FINDER_DUMMY_TOOL = new ViewFinderDummyTool();
    private static volatile boolean viewFinderToolRegistered = false;

    /**
     * Reference count for headless batch mode, guarded by this lock. The first entry saves
     * Interpreter.batchMode and sets it true, and the last exit restores the saved value. For two
     * overlapping headless calls with batch mode off, the count goes 0→1 (saves false), 1→2, 2→1
     * (stays true), then 1→0 (restores false).
     */
    private static final Object BATCH_MODE_LOCK = new Object();
    private static int headlessBatchUsers = 0;
    private static boolean batchModeBeforeHeadless = false;

    /**
     * Internal rectangle selected in the source image.
     */
    private static final class SelectionGeometry {
        /** Rectangle corner x coordinates in image coordinates. */
        private final double[] xVals;
        /** Rectangle corner y coordinates in image coordinates. */
        private final double[] yVals;
        /** Axis-aligned bounding box in image coordinates. */
        private final Rectangle bounds;

        /**
         * Keeps the given arrays without copying them; provideInternal clones the corner arrays
         * before handing them to the DataSource.
         */
        private SelectionGeometry(double[] xVals, double[] yVals,
                                  Rectangle bounds) {
            this.xVals = xVals;
            this.yVals = yVals;
            this.bounds = bounds;
        }
    }

    /**
     * Rotation angle and scale factor needed to transfer a rectangle
     * selection into a target panel.
     */
    private static final class TransferGeometry {
        /**
         * Angle in degrees of the edge from corner 0 to corner 3, and the panel width divided by
         * that edge's pixel length.
         */
        private final double angleDeg;
        private final double scaleFactor;

        private TransferGeometry(double angleDeg, double scaleFactor) {
            this.angleDeg = angleDeg;
            this.scaleFactor = scaleFactor;
        }
    }

    /**
     * Supplies only a name and an icon; it is selected while the viewfinder selection is awaited,
     * and the previously selected tool is restored afterwards.
     */
    private static final class ViewFinderDummyTool extends PlugInTool {
        /**
         * Registration and every later getToolId lookup use this name, so both depend on it
         * staying the same.
         */
        private static final String TOOL_NAME = "Fig_Space Viewfinder";

        @Override
        public String getToolName() {
            return TOOL_NAME;
        }

        @Override
        public String getToolIcon() {
            // Icon in ImageJ's tool-icon drawing string format.
            return "CfffF00ff Cf00F50a9 C00fF0a56 Cff0Fbd33 C000" +
                    " L404f L0444 L09f9 La9af Lacfc Lf0ff";
        }
    }

    @Override
    public String getTypeName() {
        return "FigureJ Panel Selection";
    }

    /**
     * Expose the custom controls shown by FigureJ's panel Settings button.
     */
    @Override
    public List<ProviderProperty> getCustomProperties() {
        // Returned in this fixed order: source file, interpolation, scale bar.
        return Arrays.asList(SOURCE_FILE_PROPERTY,
                INTERPOLATION_PROPERTY,
                SCALEBAR_SIZE_PROPERTY);
    }

    /**
     * Open the configured source image, show/use the FigureJ ViewFinder,
     * rotate the selected rectangle into the panel orientation, scale it
     * with the requested interpolation, and return the panel BufferedImage.
     */
    @Override
    public Object[] provide(Object[] args) {
        // Headless only when args has more than 12 entries and args[12] is Boolean.TRUE; any other
        // value, including the string "true", runs the interactive path.
        boolean headless = args != null && args.length > 12
                && Boolean.TRUE.equals(args[12]);
        if (!headless)
            return provideInternal(args, false);

        // Entered before the try so that every entry is matched by exactly one leave in finally,
        // even when provideInternal throws.
        enterHeadlessBatchMode();
        try {
            return provideInternal(args, true);
        } finally {
            leaveHeadlessBatchMode();
        }
    }

    private Object[] provideInternal(Object[] args, boolean headless) {
        // Failures return a one-element array holding null; every early exit in this method uses
        // that shape.
        if (args == null || args.length < 7)
            return new Object[]{null};

        // Argument indices used by this provider:
        // 5 = target panel width in pixels
        // 6 = target panel height in pixels
        // 8 = stored source file path, if already set
        // 9 = stored serialized source rectangle corners
        // 10 = FigureJ custom properties
        // 11 = DataSource
        // 12 = headless flag
        int panelWidth = toPositiveInt(args[5], 1);
        // Non-numeric sizes become 1; numbers are rounded and raised to at least 1, so 199.6 gives
        // 200 and -5 gives 1.
        int panelHeight = toPositiveInt(args[6], 1);
        // Indices 8 and 9 are optional; a missing, null or blank entry becomes null.
        String sourcePathArg =
                args.length > 8 ? toTrimmedString(args[8]) : null;
        String sourceRectArg =
                args.length > 9 ? toTrimmedString(args[9]) : null;
        // Works on the clone rather than on args[11] itself; a missing or wrongly typed entry
        // starts from a new DataSource.
        DataSource inputDS =
                args.length > 11 && args[11] instanceof DataSource
                        ? ((DataSource) args[11]).clone()
                        : new DataSource();
        Map<String, String> customProperties = extractCustomProperties(args);

        String configuredSourcePath =
                toTrimmedString(customProperties.get(KEY_SOURCE_FILE));
        // The first non-blank candidate wins, trimmed. For example, a blank property, a stored
        // path "/a/b.tif" and a DataSource path "/c/d.tif" give "/a/b.tif".
        String chosenFilePath = firstNonEmpty(configuredSourcePath,
                sourcePathArg, inputDS.getFilePath());
        String requestedInterpolation =
                customProperties.get(KEY_INTERPOLATION);
        // Resolved before the image is opened; with ImageScience absent this yields the numeric
        // fallbacks.
        int imageScienceInterpolation = resolveInterpolationScheme(requestedInterpolation);
        // Done before resolveImage, which reads the series and plane state from this same
        // DataSource.
        if (chosenFilePath != null) {
            // Store the chosen path in the DataSource.
            assignFilePath(inputDS, chosenFilePath);
        }

        // A null image returns before the try, so the finally block that closes the image never
        // sees null.
        ImagePlus imp = resolveImage(chosenFilePath, inputDS, headless);
        if (imp == null)
            return new Object[]{null};

        // Defaults that remain in place only if the selection step fails before they are
        // reassigned.
        double angleDeg = 0.0;
        double scaleFactor = 1.0;
        try {
            // Uses the chosen path when present, otherwise the opened file's directory plus name,
            // otherwise the image title.
            String stableSourcePath = resolveStableSourcePath(chosenFilePath, imp);
            assignFilePath(inputDS, stableSourcePath);
            // Clear any external source reference.
            inputDS.setExternalSource("");
            inputDS.setDimensions(imp.getDimensions());

            // The processor supplies the image width and height used to clamp corners during the
            // selection step.
            ImageProcessor ip = imp.getProcessor();
            if (ip == null) {
                System.err.println("Fig_Space provider: source processor is null.");
                return new Object[]{null};
            }
            // In interactive mode this blocks until a confirming double press or until the image
            // window closes, so it must not run on the event dispatch thread.
            SelectionGeometry selectionGeometry = waitForViewfinderSelection(imp, ip,
                    panelWidth, panelHeight, sourceRectArg, headless);
            // Null arrives when the window was closed or the waiting thread was interrupted.
            if (selectionGeometry == null || selectionGeometry.bounds.width <= 0
                    || selectionGeometry.bounds.height <= 0)
                {
                System.err.println("Fig_Space provider: no valid selection geometry.");
                return new Object[]{null};
            }

            TransferGeometry transferGeometry =
                    computeTransferGeometry(selectionGeometry, panelWidth);
            angleDeg = transferGeometry.angleDeg;
            scaleFactor = transferGeometry.scaleFactor;

            // Clones are passed so that later use of selectionGeometry cannot alter the stored
            // coordinates.
            inputDS.setCoords(selectionGeometry.xVals.clone(),
                    selectionGeometry.yVals.clone());
            // Raw source calibration set for now; it is replaced further down by the scaled panel
            // resolution. computeFov reads the image calibration directly, so it is unaffected by
            // this order.
            inputDS.setPixelCalibration(imp.getCalibration().pixelWidth,
                    imp.getCalibration().getUnit());
            inputDS.setMacro("");
            // Stored as the physical width and height of the rectangle edges, formatted with two
            // decimals.
            inputDS.setFov(computeFov(selectionGeometry, imp));
            inputDS.setDisplayRange(imp.getDisplayRangeMin(),
                    imp.getDisplayRangeMax());
            inputDS.setSlice(imp.getSlice());
            inputDS.setChannel(imp.getChannel());
            inputDS.setFrame(imp.getFrame());
            // Stores a '1'/'0' string for composites and an empty string for other images,
            // followed by each channel's LUT and range.
            inputDS.setActChs(getActiveChannels(imp));
            captureCompositeDisplayState(imp, inputDS);

            // Returns null only when its inputs are null or when both the ImageScience path and
            // the Java2D affine path fail.
            BufferedImage resultContent =
                    transformUsingImageScience(imp, selectionGeometry, panelWidth,
                            panelHeight, imageScienceInterpolation);
            // Final fallback that ignores rotation: the axis-aligned bounds are trimmed to the
            // panel aspect ratio and stretched. With bounds 300x100 and a 200x200 panel, the width
            // becomes 100 and x moves right by 100.
            if (resultContent == null) {
                Rectangle cropRect = cropBoundsToAspectRatio(
                        selectionGeometry.bounds, panelWidth, panelHeight);
                BufferedImage sourcePreview = captureDisplayedImage(imp);
                BufferedImage croppedSource = sourcePreview.getSubimage(
                        cropRect.x, cropRect.y, cropRect.width,
                        cropRect.height);
                resultContent = scaleToSize(croppedSource, panelWidth,
                            panelHeight, imageScienceInterpolation);
            }

            // Physical size of one panel pixel. With a pixelWidth of 0.5 and a scale factor of 2,
            // each panel pixel covers 0.25 units; the 1e-9 floor avoids division by zero.
            double resolutionToUse = (1.0 / Math.max(1e-9, scaleFactor))
                    * imp.getCalibration().pixelWidth;
            inputDS.setPixelCalibration(resolutionToUse,
                    imp.getCalibration().getUnit());
            inputDS.setAngle(angleDeg);
            inputDS.setScaleFactor(scaleFactor);

            // Checked after the calibration, angle and scale have been written, so the DataSource
            // is complete even when this returns the null result.
            if (resultContent == null) {
                System.err.println("Fig_Space provider: transformed image is null after all fallbacks.");
                return new Object[]{null};
            }

            // Result layout: [0] panel image, [1] updated DataSource, [2] "datasource:" plus
            // source path, [3] "sourcerect:" plus serialized corners, [4] image title, [5]
            // axis-aligned bounds in source pixels.
            return new Object[]{
                    resultContent,
                    inputDS,
                    "datasource:" + stableSourcePath,
                    "sourcerect:" + formatSourceRectCoords(
                            selectionGeometry),
                    imp.getTitle(),
                    selectionGeometry.bounds
            };
        } catch (Throwable t) {
            // Throwable is caught so that errors as well as exceptions become the one-element null
            // result after logging.
            System.err.println("Fig_Space provider fatal error: " +
                    t.getMessage());
            t.printStackTrace();
            return new Object[]{null};
        } finally {
            // Close the source image once the provider is done with it.
            try {
                // Headless images are removed from the batch-mode image list and closed at once.
                // Displayed images are closed later on the event dispatch thread, and only when a
                // window exists.
                if (headless) {
                    Interpreter.removeBatchModeImage(imp);
                    imp.close();
                } else if (imp.getWindow() != null) {
                    SwingUtilities.invokeLater(imp::close);
                }
            } catch (Throwable ignored) {
            }
        }
    }
    /**
     * Invoked as an ImageJ plug-in it does nothing; all the work is in provide().
     */
    @Override
    public void run(String arg) {
        // Provider only: the work happens in provide().
    }


    /**
     * Ensure the dummy toolbar tool is installed once.
     */
    public static void ensureViewFinderDummyToolInstalled() {
        // A missing toolbar clears the registration flag and installs nothing.
        try {
            Toolbar toolbar = Toolbar.getInstance();
            if (toolbar == null) {
                viewFinderToolRegistered = false;
                return;
            }
            // A negative id means no tool with this name is on the toolbar yet.
            int toolId = toolbar.getToolId(VIEW_FINDER_DUMMY_TOOL.getToolName());
            if (toolId < 0) {
                // Adding a tool selects it; the user's tool stays selected until the viewfinder
                // is used.
                int currentTool = Toolbar.getToolId();
                Toolbar.addPlugInTool(VIEW_FINDER_DUMMY_TOOL);
                toolbar.setTool(currentTool);
                // The id is looked up again after adding, because addPlugInTool does not return
                // it.
                toolId = toolbar.getToolId(VIEW_FINDER_DUMMY_TOOL.getToolName());
            }
            // The flag is true only when the name lookup found the tool.
            viewFinderToolRegistered = toolId >= 0;
        } catch (Throwable t) {
            viewFinderToolRegistered = false;
            System.err.println("Fig_Space provider: could not pre-install viewfinder dummy tool: " + t.getMessage());
        }
    }

    /**
     * Select the dummy toolbar tool when the viewfinder is about to be used.
     */
    public static void selectViewFinderDummyTool() {
        try {
            // The runnable throws when the tool cannot be installed; the catch below only logs
            // this, so the caller continues its selection wait with whatever tool is active.
            Runnable selectRunnable = () -> {
                ensureViewFinderDummyToolInstalled();
                Toolbar toolbar = Toolbar.getInstance();
                int toolId = toolbar == null ? -1 : toolbar.getToolId(VIEW_FINDER_DUMMY_TOOL.getToolName());
                if (!viewFinderToolRegistered || toolId < 0)
                    throw new IllegalStateException("Fig_Space Viewfinder tool is not installed");
                // When IJ.setTool has not made the tool current, selection is retried directly on
                // the toolbar instance.
                IJ.setTool(toolId);
                if (Toolbar.getToolId() != toolId)
                    toolbar.setTool(toolId);
            };
            // Runs inline on the event dispatch thread, because SwingUtilities.invokeAndWait
            // throws when called from that thread; on other threads the caller blocks until
            // selection finishes.
            if (SwingUtilities.isEventDispatchThread())
                selectRunnable.run();
            else
                SwingUtilities.invokeAndWait(selectRunnable);
        } catch (Throwable t) {
            System.err.println("Fig_Space provider: could not activate viewfinder dummy tool: " + t.getMessage());
        }
    }

    /**
     * Return ImageJ's current ROI bounds, clipped to the source image.
     */
    private Rectangle resolveSourceBounds(ImagePlus imp, ImageProcessor ip) {
        // With no ROI the whole image is returned. Otherwise the origin is clamped into the image
        // and the size trimmed to fit, each at least 1. For a 100x80 image and ROI (-10,70,50,30),
        // the result is (0,70,50,10).
        Roi roi = imp.getRoi();
        Rectangle imageBounds =
                new Rectangle(0, 0, ip.getWidth(), ip.getHeight());
        if (roi == null)
            return imageBounds;

        Rectangle roiBounds = roi.getBounds();
        int x = clamp(roiBounds.x, 0, imageBounds.width - 1);
        int y = clamp(roiBounds.y, 0, imageBounds.height - 1);
        int width = Math.max(1, Math.min(roiBounds.width,
                imageBounds.width - x));
        int height = Math.max(1, Math.min(roiBounds.height,
                imageBounds.height - y));
        return new Rectangle(x, y, width, height);
    }

    private ImagePlus resolveImage(String chosenFilePath, DataSource inputDS,
                                   boolean headless) {
        // Bio-Formats is tried first for the extensions it handles; a null result there falls
        // through to IJ.openImage.
        if (chosenFilePath != null && !chosenFilePath.isEmpty()) {
            ImagePlus imp = openWithBioFormatsWhenNeeded(chosenFilePath,
                    inputDS);
            if (imp != null) {
                // Shown only in interactive mode; headless images stay unshown and are removed
                // from the batch-mode list at the end of provideInternal.
                if (!headless)
                    imp.show();
                // The stored channel, slice, frame, display range and composite state are
                // reapplied after showing.
                applyStoredPlaneSelection(imp, inputDS);
                return imp;
            }
            ImagePlus opened = IJ.openImage(chosenFilePath);
            if (opened != null) {
                if (!headless)
                    opened.show();
                applyStoredPlaneSelection(opened, inputDS);
                return opened;
            }
            // Both openers failed: an error dialog is shown and null is returned.
            IJ.error("Could not open image file: " + chosenFilePath);
            return null;
        }
        System.err.println("Fig_Space provider: no source image configured. " +
                "Set Source Image File first.");
        return null;
    }

    private static void enterHeadlessBatchMode() {
        synchronized (BATCH_MODE_LOCK) {
            if (headlessBatchUsers == 0) {
                // Saved only by the first concurrent user, so nested users never overwrite the
                // original setting.
                batchModeBeforeHeadless = Interpreter.batchMode;
                Interpreter.batchMode = true;
            }
            headlessBatchUsers++;
        }
    }

    private static void leaveHeadlessBatchMode() {
        synchronized (BATCH_MODE_LOCK) {
            // A leave without a matching enter changes nothing, and the count never goes negative.
            if (headlessBatchUsers <= 0)
                return;
            headlessBatchUsers--;
            if (headlessBatchUsers == 0)
                Interpreter.batchMode = batchModeBeforeHeadless;
        }
    }

    /**
     * Open CZI, ZVI and LIF files through Bio-Formats.
     */
    private ImagePlus openWithBioFormatsWhenNeeded(String chosenFilePath,
                                                   DataSource inputDS) {
        // Lowercased with Locale.ROOT so the extension test does not depend on the default locale.
        String lower = chosenFilePath.toLowerCase(Locale.ROOT);
        // CZI and ZVI files are opened with the single-argument BF.openImagePlus, keeping the
        // first returned image.
        if (lower.endsWith(".czi") || lower.endsWith(".zvi"))
            return openWithBioFormatsDirect(chosenFilePath);
        if (lower.endsWith(".lif"))
            return openWithBioFormatsLif(chosenFilePath, inputDS);
        // Null for any other extension tells resolveImage to use IJ.openImage.
        return null;
    }

    private ImagePlus openWithBioFormatsDirect(String path) {
        try {
            // Reflection keeps Bio-Formats a runtime-only requirement; a missing class is caught
            // here, logged, and yields null.
            Class<?> bf = Class.forName("loci.plugins.BF");
            Method openImagePlus = bf.getMethod("openImagePlus", String.class);
            return firstImagePlus(openImagePlus.invoke(null, path));
        } catch (Throwable t) {
            IJ.log("Bio-Formats could not open file: " + path);
            System.err.println("Bio-Formats direct open failed: " + t.getMessage());
            return null;
        }
    }

    private ImagePlus openWithBioFormatsLif(String chosenFilePath,
                                            DataSource inputDS) {
        try {
            Class<?> optionsClass = Class.forName("loci.plugins.in.ImporterOptions");
            Class<?> importProcessClass = Class.forName("loci.plugins.in.ImportProcess");
            Class<?> importerPrompterClass = Class.forName("loci.plugins.in.ImporterPrompter");
            Class<?> bfClass = Class.forName("loci.plugins.BF");

            // Options: the file id, no first-time prompt, no upgrade check, and hyperstack stack
            // format.
            Object options = optionsClass.getDeclaredConstructor().newInstance();
            optionsClass.getMethod("setId", String.class).invoke(options, chosenFilePath);
            optionsClass.getMethod("setFirstTime", boolean.class).invoke(options, false);
            optionsClass.getMethod("setUpgradeCheck", boolean.class).invoke(options, false);
            int viewHyperstack = optionsClass.getField("VIEW_HYPERSTACK").getInt(null);
            optionsClass.getMethod("setStackFormat", int.class).invoke(options, viewHyperstack);

            // Use the stored series if one is set; otherwise let the importer
            // ask which series to open.
            int storedSerie = inputDS == null ? -1 : inputDS.getSelectedSerie();
            Object selectionOptions = options;
            // The prompter is built around the import process before execute() runs; the options
            // are then read back from the process, and the hyperstack format is set again on them.
            if (inputDS == null || storedSerie < 0) {
                Object importProcess = importProcessClass.getConstructor(optionsClass).newInstance(options);
                importerPrompterClass.getConstructor(importProcessClass).newInstance(importProcess);
                importProcessClass.getMethod("execute").invoke(importProcess);
                selectionOptions = importProcessClass.getMethod("getOptions").invoke(importProcess);
                optionsClass.getMethod("setStackFormat", int.class).invoke(selectionOptions, viewHyperstack);
                int seriesCount = ((Number) importProcessClass.getMethod("getSeriesCount").invoke(importProcess)).intValue();
                Method isSeriesOn = optionsClass.getMethod("isSeriesOn", int.class);
                // Select the first checked series if available
                int defaultSeries = 0;
                // Picks the first series that the importer options mark as on, defaulting to 0. If
                // series 2 and 4 are on, 2 is used and stored in the DataSource, so the next call
                // skips the prompt.
                for (int i = 0; i < seriesCount; i++)
                    if (Boolean.TRUE.equals(isSeriesOn.invoke(selectionOptions, i))) {
                        defaultSeries = i;
                        break;
                    }
                if (inputDS != null)
                    inputDS.setSelectedSerie(defaultSeries);
                // All series are cleared and a single one is switched on, so the importer opens
                // one series, of which the last returned image is kept.
                optionsClass.getMethod("clearSeries").invoke(selectionOptions);
                optionsClass.getMethod("setSeriesOn", int.class, boolean.class).invoke(selectionOptions, defaultSeries, true);
            } else {
                optionsClass.getMethod("clearSeries").invoke(selectionOptions);
                optionsClass.getMethod("setSeriesOn", int.class, boolean.class).invoke(selectionOptions, storedSerie, true);
            }
            
            Method openImagePlus = bfClass.getMethod("openImagePlus", optionsClass);
            Object opened = openImagePlus.invoke(null, selectionOptions);
            return lastImagePlus(opened);
        } catch (Throwable t) {
            IJ.log("Bio-Formats could not open LIF file: " + chosenFilePath);
            System.err.println("Bio-Formats LIF open failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Returns null for a non-array result and for an empty array.
     */
    private ImagePlus firstImagePlus(Object opened) {
        if (!(opened instanceof ImagePlus[]))
            return null;
        ImagePlus[] images = (ImagePlus[]) opened;
        return images.length > 0 ? images[0] : null;
    }

    private ImagePlus lastImagePlus(Object opened) {
        if (!(opened instanceof ImagePlus[]))
            return null;
        ImagePlus[] images = (ImagePlus[]) opened;
        return images.length > 0 ? images[images.length - 1] : null;
    }

    // =========================================================================
    // Geometry and transformation
    // =========================================================================

    /**
     * Convert the user-adjusted FigureJ ViewFinder into the rotation and
     * magnification used to place it into the target panel.
     */
    private TransferGeometry computeTransferGeometry(
            SelectionGeometry selectionGeometry, int newWidth) {
        // Angle of the top edge from corner 0 to corner 3. atan yields -90° to 90°, and 180° is
        // added when corner 3 lies left of corner 0: an offset of (100,100) gives 45°, and
        // (-100,100) gives -45°+180°=135°. A 200-pixel edge and a 400-pixel panel give a scale of
        // 2.
        double[] xVals = selectionGeometry.xVals;
        double[] yVals = selectionGeometry.yVals;
        double angle = (Math.atan((yVals[3] - yVals[0]) /
                (xVals[3] - xVals[0])) * 180) / Math.PI +
                (xVals[3] < xVals[0] ? 180 : 0);
        Line baseline = new Line(xVals[0], yVals[0], xVals[3], yVals[3]);
        double scaleFactor = newWidth /
                Math.max(1e-9, baseline.getRawLength());
        return new TransferGeometry(angle, scaleFactor);
    }

    /**
     * Store the selected field of view in physical units for the panel.
     */
    private String computeFov(SelectionGeometry selectionGeometry,
                              ImagePlus imp) {
        // Both edges are measured in pixels and multiplied by pixelWidth for both axes. For corner
        // 0 (10,20), corner 3 (210,20), corner 1 (10,120) and a pixelWidth of 0.5, the result is
        // "(width:100.00 , height:50.00)".
        double pixelSize = imp.getCalibration().pixelWidth;
        double widthFov = pixelSize * Math.sqrt(
                (selectionGeometry.xVals[0] -
                        selectionGeometry.xVals[3]) *
                        (selectionGeometry.xVals[0] -
                                selectionGeometry.xVals[3]) +
                        (selectionGeometry.yVals[0] -
                                selectionGeometry.yVals[3]) *
                                (selectionGeometry.yVals[0] -
                                        selectionGeometry.yVals[3]));
        double heightFov = pixelSize * Math.sqrt(
                (selectionGeometry.xVals[0] -
                        selectionGeometry.xVals[1]) *
                        (selectionGeometry.xVals[0] -
                                selectionGeometry.xVals[1]) +
                        (selectionGeometry.yVals[0] -
                                selectionGeometry.yVals[1]) *
                                (selectionGeometry.yVals[0] -
                                        selectionGeometry.yVals[1]));
        return "(width:" + IJ.d2s(widthFov, 2) +
                " , height:" + IJ.d2s(heightFov, 2) + ")";
    }

    /**
     * Encode visible channels as a binary string for DataSource storage.
     */
    private String getActiveChannels(ImagePlus imp) {
        // Non-composite images store an empty string.
        if (!imp.isComposite())
            return "";

        try {
            // getActiveChannels is called by reflection on the runtime class. A non-boolean[]
            // result or any failure gives an empty string. Positions beyond the channel count are
            // written as '0', so three channels with states true, false, true give "101" followed
            // by zeros.
            Object active = imp.getClass()
                    .getMethod("getActiveChannels")
                    .invoke(imp);
            if (!(active instanceof boolean[]))
                return "";

            boolean[] activeState = (boolean[]) active;
            char[] out = new char[activeState.length];
            int nChannels = imp.getNChannels();
            for (int i = 0; i < out.length; i++)
                out[i] = i < nChannels && activeState[i] ? '1' : '0';
            return new String(out);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Stores each channel's LUT bytes as Base64 with its min and max, indexed from channel 1 to
     * slot 0. A missing LUT leaves a null string and NaN limits, which
     * applyStoredCompositeDisplayState skips when restoring.
     */
    private void captureCompositeDisplayState(ImagePlus imp, DataSource inputDS) {
        if (!(imp instanceof CompositeImage) || inputDS == null)
            return;

        CompositeImage composite = (CompositeImage) imp;
        int nChannels = Math.max(1, imp.getNChannels());
        String[] encodedLuts = new String[nChannels];
        double[] mins = new double[nChannels];
        double[] maxs = new double[nChannels];
        for (int c = 1; c <= nChannels; c++) {
            LUT lut = composite.getChannelLut(c);
            if (lut != null) {
                encodedLuts[c - 1] = Base64.getEncoder().encodeToString(lut.getBytes());
                mins[c - 1] = lut.min;
                maxs[c - 1] = lut.max;
            } else {
                mins[c - 1] = Double.NaN;
                maxs[c - 1] = Double.NaN;
            }
        }
        inputDS.setCompositeDisplayState(
                composite.getMode(),
                encodedLuts,
                mins,
                maxs);
    }

    /**
     * Splits at the last '/' or '\'. "C:\data\img.tif" gives directory "C:\data\" and name
     * "img.tif"; "img.tif" gives an empty directory. Null or blank paths leave the DataSource
     * unchanged.
     */
    private void assignFilePath(DataSource dataSource, String filePath) {
        if (dataSource == null || filePath == null || filePath.trim().isEmpty())
            return;
        String path = filePath.trim();
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (slash < 0) {
            dataSource.setFileDirectory("");
            dataSource.setFileName(path);
        } else {
            dataSource.setFileDirectory(path.substring(0, slash + 1));
            dataSource.setFileName(path.substring(slash + 1));
        }
    }

    /**
     * Returns the first non-blank value, trimmed, or null when every value is null or blank.
     */
    private String firstNonEmpty(String... values) {
        if (values == null)
            return null;
        for (String value : values)
            if (value != null && !value.trim().isEmpty())
                return value.trim();
        return null;
    }

    private SelectionGeometry waitForViewfinderSelection(ImagePlus imp,
                                                        ImageProcessor ip,
                                                        int panelWidth,
                                                        int panelHeight,
                                                        String sourceRectArg,
                                                        boolean headless) {
        if (headless) {
            // Headless calls are serialized on the ViewFinder class, and stored corners are first
            // refitted to the panel aspect ratio. Without stored corners, the rectangle from init
            // is used.
            synchronized (ViewFinder.class) {
                ViewFinder headlessVF = new ViewFinder(panelWidth,
                        panelHeight, true);
                headlessVF.init(imp);
                double[][] storedCoords =
                        parseSourceRectCoords(sourceRectArg, ip);
                if (storedCoords != null) {
                    double[][] fittedCoords =
                            fitViewFinderCoordsToAspect(storedCoords,
                                    panelWidth, panelHeight);
                    headlessVF.setCoords(fittedCoords[0], fittedCoords[1]);
                }
                return geometryFromViewFinder(headlessVF, ip);
            }
        }

        // A window is needed for the canvas that delivers mouse events.
        if (imp.getWindow() == null)
            imp.show();
        ViewFinder vf = new ViewFinder(panelWidth, panelHeight);
        vf.init(imp);
        double[][] storedCoords =
                parseSourceRectCoords(sourceRectArg, ip);
        // Unlike the headless path, stored corners are used here as they are, without refitting to
        // the aspect ratio.
        if (storedCoords != null)
            vf.setCoords(storedCoords[0], storedCoords[1]);
        vf.drawRect(imp);

        IJ.showStatus("Adjust the FigureJ viewfinder, then " +
                "double-click inside it to confirm.");
        ImageCanvas canvas = imp.getCanvas();
        // Without a canvas nothing can be confirmed, so the current ROI bounds, or the whole
        // image, are returned at once.
        if (canvas == null)
            return geometryFromBounds(resolveSourceBounds(imp, ip));

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<SelectionGeometry> selectedGeometry =
                new AtomicReference<>();
        // Single-element arrays let the anonymous listener update the last press time and position
        // across events.
        final long[] lastPressMillis = new long[]{0L};
        final Point[] lastPressPoint = new Point[]{null};
        // Presses, releases and drags before this instant are consumed and dropped; moves are
        // forwarded from the start.
        final long acceptClicksAfterMillis =
                System.currentTimeMillis() + VIEWFINDER_CLICK_ARM_DELAY_MS;

        // Returns the tool id that was active before the switch, so finally can put it back.
        final int previousTool = activateViewFinderDummyTool();

        MouseAdapter listener = new MouseAdapter() {
            private boolean clicksArmed() {
                return System.currentTimeMillis() >= acceptClicksAfterMillis;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                e.consume();
                if (!clicksArmed())
                    return;
                // Each accepted press goes to the viewfinder before the double-press test, so the
                // confirming press is seen by the viewfinder too.
                vf.mousePressed(imp, e);
                confirmSelectionOnDoublePress(e, canvas, vf, ip,
                        selectedGeometry, latch, lastPressMillis,
                        lastPressPoint);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                e.consume();
                if (!clicksArmed())
                    return;
                vf.mouseReleased(imp, e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                e.consume();
                if (!clicksArmed())
                    return;
                vf.mouseDragged(imp, e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                e.consume();
                vf.mouseMoved(imp, e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                e.consume();
            }
        };

        // The same adapter handles both button and motion events; both registrations are removed
        // in finally.
        canvas.addMouseListener(listener);
        canvas.addMouseMotionListener(listener);
        try {
            // Waits until a press confirms the selection, the image window is closed or the thread
            // is interrupted; a closed window gives a null result. This must not run on the event
            // dispatch thread, because the presses that count the latch down arrive on that thread.
            while (!latch.await(100, TimeUnit.MILLISECONDS))
                if (imp.getWindow() == null)
                    return null;
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller and reports no selection.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Runs on every exit path: confirmation, closed window or interruption.
            canvas.removeMouseListener(listener);
            canvas.removeMouseMotionListener(listener);
            restoreTool(previousTool);
        }

        // The geometry is set before countDown, and the latch makes that write visible to this
        // thread once await returns true.
        return selectedGeometry.get();
    }

    /**
     * Apply the configured FigureJ aspect ratio to the current ViewFinder
     * rectangle without changing its center or principal direction.
     */
    private double[][] fitViewFinderCoordsToAspect(double[][] coords,
                                                   int panelWidth,
                                                   int panelHeight) {
        // Inputs that are malformed or have non-positive panel sizes are returned unchanged.
        if (coords == null || coords.length < 2 || coords[0] == null
                || coords[1] == null || coords[0].length < 4
                || coords[1].length < 4 || panelWidth <= 0
                || panelHeight <= 0)
            return coords;

        // The centre is the mean of the four corners. u averages the top and bottom edges (0→3 and
        // 1→2), and v averages the left and right edges (0→1 and 3→2).
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < 4; i++) {
            cx += coords[0][i];
            cy += coords[1][i];
        }
        cx /= 4;
        cy /= 4;

        double ux = (coords[0][3] - coords[0][0] +
                (coords[0][2] - coords[0][1])) / 2.0;
        double uy = (coords[1][3] - coords[1][0] +
                (coords[1][2] - coords[1][1])) / 2.0;
        double vx = (coords[0][1] - coords[0][0] +
                (coords[0][2] - coords[0][3])) / 2.0;
        double vy = (coords[1][1] - coords[1][0] +
                (coords[1][2] - coords[1][3])) / 2.0;
        double length = Math.hypot(ux, uy);
        double width = Math.hypot(vx, vy);
        // Degenerate rectangles are returned unchanged, avoiding division by a near-zero width.
        if (length <= 1e-9 || width <= 1e-9)
            return coords;

        double targetRatio = ((double) panelWidth) / panelHeight;
        double sourceRatio = length / width;
        // Only the overlong axis is shortened. For length 400, width 100 and a 200x100 panel, the
        // source ratio 4 exceeds 2, so u is scaled by 0.5, giving 200x100 around the same centre.
        if (sourceRatio > targetRatio) {
            double scale = targetRatio / sourceRatio;
            ux *= scale;
            uy *= scale;
        } else {
            double scale = sourceRatio / targetRatio;
            vx *= scale;
            vy *= scale;
        }

        double[] xVals = new double[4];
        double[] yVals = new double[4];
        // Corners are rebuilt in viewfinder order: 0 and 3 along u, 0 and 1 along v.
        xVals[0] = cx - ux / 2 - vx / 2;
        yVals[0] = cy - uy / 2 - vy / 2;
        xVals[1] = cx - ux / 2 + vx / 2;
        yVals[1] = cy - uy / 2 + vy / 2;
        xVals[2] = cx + ux / 2 + vx / 2;
        yVals[2] = cy + uy / 2 + vy / 2;
        xVals[3] = cx + ux / 2 - vx / 2;
        yVals[3] = cy + uy / 2 - vy / 2;
        return new double[][]{xVals, yVals};
    }

    /**
     * Confirm the selection with a double-press gesture.
     *
     * <p>The second press must occur inside the currently selected viewfinder
     * rectangle. Pressing elsewhere does not cancel the provider.</p>
     */
    private void confirmSelectionOnDoublePress(MouseEvent e,
                                               ImageCanvas canvas,
                                               ViewFinder vf,
                                               ImageProcessor ip,
                                               AtomicReference<SelectionGeometry> selectedGeometry,
                                               CountDownLatch latch,
                                               long[] lastPressMillis,
                                               Point[] lastPressPoint) {
        // Once confirmed, further presses are ignored.
        if (latch.getCount() == 0)
            return;

        long now = System.currentTimeMillis();
        Point currentPoint = new Point(e.getX(), e.getY());
        // A press counts as a double press if it comes within 450 ms and 8 screen pixels of the
        // previous one. The first press never qualifies, because the stored time starts at 0 and
        // the stored point at null.
        boolean secondRapidPress = now - lastPressMillis[0] <=
                450;
        boolean samePlace = lastPressPoint[0] != null &&
                lastPressPoint[0].distance(currentPoint) <= 8;
        // Each press becomes the reference for the next one, whether or not it confirms.
        lastPressMillis[0] = now;
        lastPressPoint[0] = currentPoint;

        if (!secondRapidPress || !samePlace)
            return;

        // Screen coordinates are converted to image coordinates so they can be compared with the
        // viewfinder corners.
        int x = canvas.offScreenX(e.getX());
        int y = canvas.offScreenY(e.getY());
        // A double press outside the rectangle only shows a status message, and waiting continues.
        if (!isInsideViewFinder(vf, x, y)) {
            IJ.showStatus("Double-click inside the selected " +
                    "viewfinder area to confirm.");
            System.err.println("Fig_Space ViewFinder confirm rejected: " +
                    "second press outside ROI at " + x + "," + y);
            return;
        }

        // Set before countDown so the waiting thread reads this geometry.
        selectedGeometry.set(geometryFromViewFinder(vf, ip));
        latch.countDown();
    }

    /**
     * Confirm the selection with a double-click inside the current ROI.
     */
    private void confirmSelectionOnDoubleClick(MouseEvent e,
                                               ImageCanvas canvas,
                                               ViewFinder vf,
                                               ImageProcessor ip,
                                               AtomicReference<SelectionGeometry> selectedGeometry,
                                               CountDownLatch latch) {
        if (latch.getCount() == 0 || e.getClickCount() < 2)
            return;

        int x = canvas.offScreenX(e.getX());
        int y = canvas.offScreenY(e.getY());
        if (!isInsideViewFinder(vf, x, y)) {
            IJ.showStatus("Double-click inside the selected " +
                    "viewfinder area to confirm.");
            System.err.println("Fig_Space ViewFinder confirm rejected: " +
                    "click outside ROI at " + x + "," + y);
            return;
        }

        selectedGeometry.set(geometryFromViewFinder(vf, ip));
        latch.countDown();
    }

    /**
     * Tests against a polygon of corners rounded to integers; returns false when the viewfinder
     * has fewer than four corners on either axis.
     */
    private boolean isInsideViewFinder(ViewFinder vf, int x, int y) {
        double[] xVals = vf.getXVals();
        double[] yVals = vf.getYVals();
        if (xVals == null || yVals == null || xVals.length < 4 ||
                yVals.length < 4)
            return false;

        Polygon polygon = new Polygon();
        for (int i = 0; i < 4; i++)
            polygon.addPoint((int) Math.round(xVals[i]),
                    (int) Math.round(yVals[i]));
        return polygon.contains(x, y);
    }

    /**
     * Extract rectangle coordinates plus their axis-aligned bounding box.
     */
    private SelectionGeometry geometryFromViewFinder(ViewFinder vf, ImageProcessor ip) {
        // With fewer than four corners on either axis, the whole image is used.
        double[] xVals = vf.getXVals();
        double[] yVals = vf.getYVals();
        if (xVals == null || yVals == null || xVals.length < 4 ||
                yVals.length < 4)
            return geometryFromBounds(new Rectangle(0, 0,
                    ip.getWidth(), ip.getHeight()));

        double minX = xVals[0];
        double maxX = xVals[0];
        double minY = yVals[0];
        double maxY = yVals[0];
        for (int i = 1; i < 4; i++) {
            minX = Math.min(minX, xVals[i]);
            maxX = Math.max(maxX, xVals[i]);
            minY = Math.min(minY, yVals[i]);
            maxY = Math.max(maxY, yVals[i]);
        }

        // Bounds use floor of the minimum and ceil of the maximum, clamped to the image, each at
        // least 1. For a 100x80 image with x from -3.4 to 50.2 and y from 10.6 to 90, the bounds
        // are (0,10,51,70).
        int x = clamp((int) Math.floor(minX),
                0, Math.max(0, ip.getWidth() - 1));
        int y = clamp((int) Math.floor(minY),
                0, Math.max(0, ip.getHeight() - 1));
        int right = clamp((int) Math.ceil(maxX), x + 1,
                ip.getWidth());
        int bottom = clamp((int) Math.ceil(maxY), y + 1,
                ip.getHeight());
        int width = Math.max(1, right - x);
        int height = Math.max(1, bottom - y);
        Rectangle bounds = new Rectangle(x, y, width, height);
        double[] clampedX = new double[4];
        double[] clampedY = new double[4];
        // Corners are rounded to integer pixels and clamped to valid indices, so the rectangle may
        // be squeezed where it crosses the image edge.
        for (int i = 0; i < 4; i++) {
            clampedX[i] = clamp((int) Math.round(xVals[i]), 0,
                    Math.max(0, ip.getWidth() - 1));
            clampedY[i] = clamp((int) Math.round(yVals[i]), 0,
                    Math.max(0, ip.getHeight() - 1));
        }
        return new SelectionGeometry(clampedX, clampedY, bounds);
    }

    /**
     * Corners follow the viewfinder order (top-left, bottom-left, bottom-right, top-right), with
     * the right and bottom edges at x+width and y+height.
     */
    private SelectionGeometry geometryFromBounds(Rectangle bounds) {
        if (bounds == null)
            return null;
        double minX = bounds.x;
        double minY = bounds.y;
        double maxX = bounds.x + bounds.width;
        double maxY = bounds.y + bounds.height;
        double[] xVals = new double[]{minX, minX, maxX, maxX};
        double[] yVals = new double[]{minY, maxY, maxY, minY};
        return new SelectionGeometry(xVals, yVals, bounds);
    }

    // =========================================================================
    // ImageScience / image transformation
    // =========================================================================

    /**
     * Rotate and scale the selected rectangle with ImageScience's affine
     * transform using the interpolation selected in FigureJ, and return the
     * result as a BufferedImage. Falls back to a Java2D affine transform if
     * ImageScience is unavailable or fails.
     */
    private BufferedImage transformUsingImageScience(ImagePlus imp,
                                                     SelectionGeometry geometry,
                                                     int newWidth,
                                                     int newHeight,
                                                     int interpolationScheme) {
        // Null geometry or a null image skips both transforms and returns null.
        if (imp == null || geometry == null || geometry.xVals == null ||
                geometry.yVals == null)
            return null;

        try {
            double[] xVals = geometry.xVals;
            double[] yVals = geometry.yVals;
            float[] xValsFloat = new float[xVals.length];
            float[] yValsFloat = new float[xVals.length];
            for (int i = 0; i < xValsFloat.length; i++) {
                xValsFloat[i] = (float) xVals[i];
                yValsFloat[i] = (float) yVals[i];
            }
            // The polygon built from the four corners sets the region that crop() cuts from the
            // panel processor below.
            PolygonRoi croppingROI = new PolygonRoi(
                    new FloatPolygon(xValsFloat, yValsFloat), Roi.POLYGON);

            double angle = (Math.atan((yVals[3] - yVals[0]) /
                    (xVals[3] - xVals[0])) * 180) / Math.PI +
                    (xVals[3] < xVals[0] ? 180 : 0);
            Line baseline = new Line(xVals[0], yVals[0],
                    xVals[3], yVals[3]);
            double scaleFactor = newWidth /
                    Math.max(1e-9, baseline.getRawLength());

            // Built from the rendered display rather than the raw pixels, so LUTs, display range
            // and composite mode appear in the output.
            ImagePlus panelImage = new ImagePlus(imp.getTitle(),
                    captureDisplayedImage(imp));
            panelImage.setRoi(croppingROI);
            panelImage.setProcessor(panelImage.getProcessor().crop());
            panelImage.updateImage();
            if (Double.isNaN(panelImage.getCalibration().pixelDepth))
                panelImage.getCalibration().pixelDepth = 1.0;

            // Reflection keeps ImageScience optional; a missing class throws here and leads to the
            // Java2D fallback in the catch.
            Class<?> axesClass =
                    Class.forName("imagescience.image.Axes");
            Class<?> transformClass =
                    Class.forName("imagescience.transform.Transform");
            Class<?> affineClass =
                    Class.forName("imagescience.transform.Affine");
            Class<?> imagescienceImageClass =
                    Class.forName("imagescience.image.Image");

            Object transform = transformClass.getDeclaredConstructor().newInstance();
            Field azAxis = axesClass.getField("Z");
            Field axAxis = axesClass.getField("X");
            Field ayAxis = axesClass.getField("Y");
            Method rotate = transformClass.getMethod("rotate", double.class, int.class);
            Method scale = transformClass.getMethod("scale",
                    double.class, int.class);
            // Rotates by the negated baseline angle about Z and scales X and Y by the same factor,
            // so a 200-pixel baseline becomes 400 pixels for a 400-wide panel.
            rotate.invoke(transform, -angle, azAxis.getInt(null));
            scale.invoke(transform, scaleFactor, axAxis.getInt(null));
            scale.invoke(transform, scaleFactor, ayAxis.getInt(null));

            Method wrap = imagescienceImageClass.getMethod("wrap", ImagePlus.class);
            Object imagescienceImage = wrap.invoke(null, panelImage);
            Object affine = affineClass.getDeclaredConstructor().newInstance();
            Method run = affineClass.getMethod("run",
                    imagescienceImageClass, transformClass, int.class,
                    boolean.class, boolean.class, boolean.class);
            Object rotatedImpObject = run.invoke(affine, imagescienceImage,
                    transform, interpolationScheme, true, false, false);
            ImagePlus rotatedImp = (ImagePlus) imagescienceImageClass
                    .getMethod("imageplus").invoke(rotatedImpObject);
            // A centred ROI of panel size, trimmed when the result is smaller. For a 500x300
            // result and a 400x200 panel, the ROI is (50,50,400,200).
            rotatedImp.setRoi(
                    Math.max(0, (rotatedImp.getWidth() - newWidth) / 2),
                    Math.max(0, (rotatedImp.getHeight() - newHeight) / 2),
                    Math.min(newWidth, rotatedImp.getWidth()),
                    Math.min(newHeight, rotatedImp.getHeight()));

            // Converted to RGB and then stretched to the exact panel size, which also covers a
            // result smaller than the panel.
            BufferedImage buffered = rotatedImp.getProcessor().crop()
                    .convertToColorProcessor().getBufferedImage();
            return scaleToSize(buffered, newWidth, newHeight,
                    interpolationScheme);
        } catch (Throwable t) {
            // Any failure on the ImageScience path, including a missing library, switches to the
            // Java2D transform on a fresh capture.
            System.err.println("FigureJ ImageScience transform fallback: " +
                    t.getMessage());
            try {
                return transformUsingViewFinderAffine(
                        captureDisplayedImage(imp), geometry, newWidth,
                        newHeight, interpolationScheme);
            } catch (Throwable fallbackFailure) {
                System.err.println("FigureJ affine fallback failed: " +
                        fallbackFailure.getMessage());
                return null;
            }
        }
    }

    /**
     * Refreshes the display image and draws it into a new ARGB buffer at least 1x1 in size.
     */
    private BufferedImage captureDisplayedImage(ImagePlus imp) {
        imp.updateImage();
        Image img = imp.getImage();
        int width = Math.max(1, imp.getWidth());
        int height = Math.max(1, imp.getHeight());
        BufferedImage captured = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = captured.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return captured;
    }

    private BufferedImage transformUsingViewFinderAffine(BufferedImage source,
                                                         SelectionGeometry geometry,
                                                         int newWidth,
                                                         int newHeight,
                                                         int interpolationScheme) {
        if (source == null || geometry == null || geometry.xVals == null ||
                geometry.yVals == null || geometry.xVals.length < 4 ||
                geometry.yVals.length < 4 || newWidth <= 0 ||
                newHeight <= 0)
            return null;

        // ViewFinder corners are in this order:
        // top-left, bottom-left, bottom-right, top-right.
        double ox = geometry.xVals[0];
        double oy = geometry.yVals[0];
        double leftX = geometry.xVals[1];
        double leftY = geometry.yVals[1];
        double rightX = geometry.xVals[3];
        double rightY = geometry.yVals[3];
        // This matrix maps panel pixels to source pixels: source = corner0 + px
        // * (corner3 - corner0) / newWidth + py * (corner1 - corner0) / newHeight. For example,
        // with corner0 (10,20), corner3 (210,20), corner1 (10,120) and a 400x200 panel, panel
        // (400,0) maps to (210,20) and panel (0,200) maps to (10,120).
        AffineTransform panelToSource = new AffineTransform(
                (rightX - ox) / newWidth, (rightY - oy) / newWidth,
                (leftX - ox) / newHeight, (leftY - oy) / newHeight,
                ox, oy);

        // Graphics2D.drawImage takes a source-to-destination transform, hence the inverse. Corner
        // 2 is not used, so the output covers the parallelogram spanned by edges 0→3 and 0→1.
        AffineTransform sourceToPanel;
        try {
            // Collinear or zero-length edges make the matrix singular; the method then logs and
            // returns null.
            sourceToPanel = panelToSource.createInverse();
        } catch (NoninvertibleTransformException e) {
            System.err.println("FigureJ affine transform fallback: " +
                    e.getMessage());
            return null;
        }

        BufferedImage transformed = new BufferedImage(newWidth, newHeight,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = transformed.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                renderingHintFor(interpolationScheme));
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        // The clip limits drawing to the panel area.
        g.setClip(0, 0, newWidth, newHeight);
        g.drawImage(source, sourceToPanel, null);
        g.dispose();
        return transformed;
    }

    private Rectangle cropBoundsToAspectRatio(Rectangle bounds,
                                              int targetWidth,
                                              int targetHeight) {
        double targetRatio = ((double) targetWidth) /
                targetHeight;
        double boundsRatio = ((double) bounds.width) /
                bounds.height;
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int height = bounds.height;

        // Equal ratios leave the bounds unchanged. For bounds 100x300 and a 200x100 panel, the
        // bounds ratio is below 2, so the height becomes 50 and y moves down by 125.
        if (boundsRatio > targetRatio) {
            width = Math.max(1, (int) Math.round(bounds.height * targetRatio));
            x += (bounds.width - width) / 2;
        } else if (boundsRatio < targetRatio) {
            height = Math.max(1, (int) Math.round(bounds.width / targetRatio));
            y += (bounds.height - height) / 2;
        }
        return new Rectangle(x, y, width, height);
    }

    private BufferedImage scaleToSize(BufferedImage sourceImage,
                                      int width, int height,
                                      int interpolationScheme) {
        // Stretches to the requested size without keeping the aspect ratio.
        BufferedImage resizedImage = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resizedImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                renderingHintFor(interpolationScheme));
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(sourceImage, 0, 0, width, height, null);
        g.dispose();
        return resizedImage;
    }

    /**
     * Only the nearest-neighbour scheme gets nearest-neighbour Java2D interpolation; every other
     * scheme uses bicubic.
     */
    private Object renderingHintFor(int interpolationScheme) {
        int nearestConstant =
                getImageScienceInterpolationConstant("NEAREST", 0);
        return interpolationScheme == nearestConstant
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BICUBIC;
    }

    /**
     * Return the ImageScience quintic B-spline interpolation scheme, used
     * for unrecognised interpolation names.
     */
    private int getImageScienceQuinticBSplineInterpolation() {
        // Used for unrecognised names; the value is 5 when ImageScience is absent.
        return getImageScienceInterpolationConstant("BSPLINE5", 5);
    }

    /**
     * Read a named ImageScience interpolation constant with a numeric fallback.
     */
    private int getImageScienceInterpolationConstant(String fieldName,
                                                     int fallbackValue) {
        // Read by reflection, so the fallback applies when the class or field is missing.
        try {
            Class<?> affineClass =
                    Class.forName("imagescience.transform.Affine");
            Field interpolationField =
                    affineClass.getField(fieldName);
            return interpolationField.getInt(null);
        } catch (Throwable ignored) {
            return fallbackValue;
        }
    }

    /**
     * Map the panel combo-box selection to ImageScience interpolation IDs.
     */
    private int resolveInterpolationScheme(String value) {
        // Null becomes nearest neighbour, while unrecognised text falls through to quintic
        // B-spline.
        String resolved = value == null ? INTERP_NEAREST : value.trim();
        if (INTERP_NEAREST.equalsIgnoreCase(resolved))
            return getImageScienceInterpolationConstant("NEAREST", 0);
        if (INTERP_LINEAR.equalsIgnoreCase(resolved))
            return getImageScienceInterpolationConstant("LINEAR", 1);
        if (INTERP_CUBIC.equalsIgnoreCase(resolved))
            return getImageScienceInterpolationConstant("CUBIC", 2);
        if (INTERP_BSPLINE3.equalsIgnoreCase(resolved))
            return getImageScienceInterpolationConstant("BSPLINE3", 3);
        if (INTERP_OMOMS3.equalsIgnoreCase(resolved))
            return getImageScienceInterpolationConstant("OMOMS3", 4);
        if (INTERP_BSPLINE5.equalsIgnoreCase(resolved))
            return getImageScienceInterpolationConstant("BSPLINE5", 5);
        return getImageScienceQuinticBSplineInterpolation();
    }

    // =========================================================================
    // Small utilities
    // =========================================================================

    private int toPositiveInt(Object value, int fallback) {
        // Rounds any Number and raises it to at least 1; any other type gives the fallback.
        if (value instanceof Number)
            return Math.max(1, (int) Math.round(((Number) value).doubleValue()));
        return fallback;
    }

    /**
     * Accepts any object through toString; a blank result becomes null.
     */
    private String toTrimmedString(Object value) {
        if (value == null)
            return null;
        String stringValue = value.toString().trim();
        return stringValue.isEmpty() ? null : stringValue;
    }

    /**
     * Extract FigureJ's custom-property map from the flexible Object[] used by
     * the provider API. The map is passed at index 10.
     */
    private Map<String, String> extractCustomProperties(Object[] args) {
        // A short array or a non-Map entry gives an empty unmodifiable map. Entries with a null
        // key or value are dropped, the rest are stringified, and insertion order is kept.
        if (args == null || args.length <= 10 || !(args[10] instanceof Map))
            return Collections.emptyMap();

        Map<?, ?> raw = (Map<?, ?>) args[10];
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null)
                continue;
            result.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return result;
    }

    /**
     * Serialize the selected rectangle corners in source-image coordinates.
     *
     * The corners are saved in ViewFinder order:
     * top-left, bottom-left, bottom-right, top-right.
     */
    private String formatSourceRectCoords(SelectionGeometry geometry) {
        // Format "x,y;x,y;x,y;x,y" with four decimals, for example
        // "10.0000,20.0000;10.0000,120.0000;...". Incomplete geometry gives an empty string.
        if (geometry == null || geometry.xVals == null ||
                geometry.yVals == null || geometry.xVals.length < 4 ||
                geometry.yVals.length < 4)
            return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0)
                sb.append(';');
            sb.append(IJ.d2s(geometry.xVals[i], 4));
            sb.append(',');
            sb.append(IJ.d2s(geometry.yVals[i], 4));
        }
        return sb.toString();
    }

    /**
     * Parse serialized ViewFinder corners and clamp them to the source image.
     */
    private double[][] parseSourceRectCoords(String sourceRectArg,
                                             ImageProcessor ip) {
        // Needs exactly four ';'-separated pairs with exactly two ','-separated parts each; any
        // other shape or a number that fails to parse gives null. Values are rounded and clamped
        // to pixel indices, so "10.4,20.6" becomes (10,21).
        if (sourceRectArg == null || sourceRectArg.trim().isEmpty() || ip == null)
            return null;

        String[] pairs = sourceRectArg.trim().split(";");
        if (pairs.length != 4)
            return null;

        double[] xVals = new double[4];
        double[] yVals = new double[4];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].trim().split(",");
            if (xy.length != 2)
                return null;
            try {
                double parsedX = Double.parseDouble(xy[0].trim().replace(',', '.'));
                double parsedY = Double.parseDouble(xy[1].trim().replace(',', '.'));
                xVals[i] = clamp((int) Math.round(parsedX), 0, Math.max(0, ip.getWidth() - 1));
                yVals[i] = clamp((int) Math.round(parsedY), 0, Math.max(0, ip.getHeight() - 1));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return new double[][]{xVals, yVals};
    }

    private String resolveStableSourcePath(String chosenFilePath,
                                       ImagePlus imp) {
        // Same order as the stable path in provideInternal: the chosen path, then the original
        // file info, then the title.
        if (chosenFilePath != null && !chosenFilePath.isEmpty())
            return chosenFilePath;

        if (imp != null && imp.getOriginalFileInfo() != null &&
                imp.getOriginalFileInfo().directory != null &&
                imp.getOriginalFileInfo().fileName != null)
            return imp.getOriginalFileInfo().directory + imp.getOriginalFileInfo().fileName;

        return imp != null ? imp.getTitle() : "";
    }

    /**
     * Reapply the scroller state recorded in the DataSource so FigureJ's
     * preview uses the intended channel/slice/frame after a reload.
     */
    private void applyStoredPlaneSelection(ImagePlus imp, DataSource ds) {
        if (imp == null || ds == null)
            return;
        // Order: plane position, then the overall display range, then the per-channel composite
        // state, which can override that range.
        applyPlaneSelection(imp, ds.getChannel(), ds.getSlice(), ds.getFrame());
        applyStoredDisplayRange(imp, ds);
        applyStoredCompositeDisplayState(imp, ds);
    }

    private void applyStoredCompositeDisplayState(ImagePlus imp,
                                                  DataSource ds) {
        if (!(imp instanceof CompositeImage))
            return;

        CompositeImage composite = (CompositeImage) imp;
        int mode = ds.getCompositeDisplayMode();
        String activeChannels = ds.getActChs();
        // When no '1'/'0' string is stored, one is built from the stored boolean array.
        if (activeChannels == null || activeChannels.isEmpty()) {
            boolean[] storedActive = ds.getActiveChannels();
            if (storedActive != null && storedActive.length > 0) {
                StringBuilder sb = new StringBuilder(storedActive.length);
                for (boolean active : storedActive)
                    sb.append(active ? '1' : '0');
                activeChannels = sb.toString();
            }
        }
        String[] channelLuts = ds.getChannelLuts();
        double[] channelDisplayMins = ds.getChannelDisplayMins();
        double[] channelDisplayMaxs = ds.getChannelDisplayMaxs();
        // Only channels present in both the stored LUTs and the image are restored.
        int displayedChannels = Math.min(channelLuts != null ? channelLuts.length
                : 0, imp.getNChannels());
        if (channelLuts != null) {
            for (int c = 1; c <= displayedChannels; c++) {
            String encoded = channelLuts[c - 1];
            if (encoded == null || encoded.isEmpty())
                continue;
            try {
                byte[] rgb = Base64.getDecoder().decode(encoded);
                // Tables shorter than 768 bytes are skipped; invalid Base64 raises
                // IllegalArgumentException, which is also skipped.
                if (rgb.length < 768)
                    continue;
                byte[] reds = Arrays.copyOfRange(rgb, 0, 256);
                byte[] greens = Arrays.copyOfRange(rgb, 256, 512);
                byte[] blues = Arrays.copyOfRange(rgb, 512, 768);
                LUT lut = new LUT(reds, greens, blues);
                // Stored limits are applied only when both are finite, so NaN entries keep the new
                // LUT's own limits.
                if (channelDisplayMins != null && channelDisplayMaxs != null
                        && c <= channelDisplayMins.length
                        && c <= channelDisplayMaxs.length
                        && Double.isFinite(channelDisplayMins[c - 1])
                        && Double.isFinite(channelDisplayMaxs[c - 1])) {
                    lut.min = channelDisplayMins[c - 1];
                    lut.max = channelDisplayMaxs[c - 1];
                }
                composite.setChannelLut(lut, c);
            } catch (IllegalArgumentException ignored) {
            }
            }
        }
        // The active-channel string is applied only in composite mode. A string without any '1' is
        // replaced by eight '1' characters.
        if (mode == CompositeImage.COMPOSITE && activeChannels != null &&
                !activeChannels.isEmpty()) {
            if (activeChannels.indexOf('1') < 0)
                activeChannels = "11111111";
            imp.setActiveChannels(activeChannels);
        }
        // Mode values other than these three are not applied, and all channels are redrawn either
        // way.
        if (mode == CompositeImage.COMPOSITE ||
                mode == CompositeImage.COLOR ||
                mode == CompositeImage.GRAYSCALE)
            composite.setMode(mode);
        composite.updateAllChannelsAndDraw();
    }

    private void applyStoredDisplayRange(ImagePlus imp, DataSource ds) {
        double min = ds.getLowerDisplayRange();
        double max = ds.getUpperDisplayRange();
        // A non-finite range, an inverted range, or both limits at -1 count as no stored range.
        if (!Double.isFinite(min) || !Double.isFinite(max) ||
                max < min || (min == -1 && max == -1))
            return;
        try {
            imp.setDisplayRange(min, max);
            imp.updateAndDraw();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Apply a stored channel/slice/frame position, using the narrowest
     * scroller API that matches the opened dataset.
     */
    private void applyPlaneSelection(ImagePlus imp, int channel,
                                     int slice, int frame) {
        // Values below 1 are raised to 1 and then capped at the image dimensions, so channel 5 on
        // a 3-channel image becomes 3. If setPosition fails, setSlice is tried, and a second
        // failure is ignored.
        if (imp == null)
            return;
        int activeChannel = Math.max(1, channel);
        int activeSlice = Math.max(1, slice);
        int activeFrame = Math.max(1, frame);
        try {
            if (imp.isHyperStack() || imp.isComposite() ||
                    imp.getNDimensions() > 3) {
                imp.setPosition(
                        Math.min(activeChannel, Math.max(1, imp.getNChannels())),
                        Math.min(activeSlice, Math.max(1, imp.getNSlices())),
                        Math.min(activeFrame, Math.max(1, imp.getNFrames())));
            } else {
                imp.setSlice(Math.min(activeSlice,
                        Math.max(1, imp.getStackSize())));
            }
        } catch (Throwable ignored) {
            try {
                imp.setSlice(Math.min(activeSlice,
                        Math.max(1, imp.getStackSize())));
            } catch (Throwable ignoredAgain) {
            }
        }
    }

    /**
     * The lower bound wins when min exceeds max, so clamp(5, 10, 3) returns 10.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private int activateViewFinderDummyTool() {
        // Read before switching, so restoreTool can return to the user's tool.
        int previousTool = Toolbar.getToolId();
        selectViewFinderDummyTool();
        return previousTool;
    }

    private void restoreTool(int previousTool) {
        try {
            // Negative ids are not restored.
            if (previousTool >= 0) {
                Toolbar toolbar = Toolbar.getInstance();
                if (toolbar != null)
                    toolbar.setTool(previousTool);
            }
        } catch (Throwable t) {
            System.err.println("Fig_Space provider: could not restore " +
                    "previous toolbar tool: " + t.getMessage());
        }
    }
}
