/*
 * Checks, in headless mode, the provider that cuts a possibly rotated rectangle out of a source
 * TIFF and scales it to fill a panel. writePatternTiff writes an image whose pixel colours encode
 * their own coordinates, so assertFromSource can tell from any panel pixel which source pixel it
 * came from. The viewfinder and example tests reuse both helpers. args fills a positional array at
 * the slots the provider reads, and the output array carries the image, a DataSource and prefixed
 * tag strings that the first test feeds back in as stored state.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FigureJContentPoviderTest {
    /**
     * JUnit gives each test a fresh directory, so pattern.tif is written anew every time.
     */
    @TempDir
    Path dir;

    /** A 360x240 RGB TIFF whose pixel (x, y) has red x and green y (both modulo 256), 0.5 um/px. */
    static String writePatternTiff(Path dir) {
        ColorProcessor cp = new ColorProcessor(360, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 360; x++) {
                // Red holds x mod 256 and green holds y mod 256, with blue left at 0. Pixel (300,
                // 10) would give red 44, so coordinates past 255 cannot be told apart, and the
                // assertions stay below 256.
                cp.set(x, y, ((x % 256) << 16) | ((y % 256) << 8));
            }
        }
        ImagePlus imp = new ImagePlus("pattern", cp);
        // A calibration of 0.5 per pixel, combined with a scale factor of 2, gives the 0.25 pixel
        // width checked in the DataSource below.
        imp.getCalibration().pixelWidth = 0.5;
        imp.getCalibration().pixelHeight = 0.5;
        imp.getCalibration().setUnit("um");
        String path = dir.resolve("pattern.tif").toString();
        IJ.saveAsTiff(imp, path);
        return path;
    }

    /** Asserts that the panel pixel came from source pixel (x, y), within one pixel. */
    static void assertFromSource(BufferedImage panel, int px, int py, double x, double y) {
        int rgb = panel.getRGB(px, py);
        // A tolerance of 1.01 allows one pixel of rounding from resampling.
        assertEquals(x, (rgb >> 16) & 0xff, 1.01, "red (source x) at panel " + px + "," + py);
        assertEquals(y, (rgb >> 8) & 0xff, 1.01, "green (source y) at panel " + px + "," + py);
    }

    private static Object[] args(int width, int height, String path, String rect, Map<String, String> props,
            DataSource ds, boolean headless) {
        // Only slots 5, 6 and 8 to 12 are set (width, height, path, corner string, properties,
        // previous DataSource, headless flag); the rest stay null.
        Object[] args = new Object[13];
        args[5] = width;
        args[6] = height;
        args[8] = path;
        args[9] = rect;
        args[10] = props;
        args[11] = ds;
        args[12] = headless;
        return args;
    }

    @Test
    void headlessRenderTakesTheStoredRotatedRectangleAndReadsBackTheSame() {
        String path = writePatternTiff(dir);
        // Top edge from (160,78) down to (160,178), left edge from (160,78) to (110,78): a 100x50
        // rectangle turned by 90 degrees, for a 200x100 panel, so the scale factor is 2.
        String rect = "160,78;110,78;110,178;160,178";
        Object[] out = new FigureJContentPovider().provide(
                args(200, 100, null, rect, Map.of("sourceFile", path), null, true));

        BufferedImage panel = (BufferedImage) out[0];
        assertEquals(200, panel.getWidth());
        assertEquals(100, panel.getHeight());
        // Panel (px, py) comes from source (160 - py / 2, 78 + px / 2).
        assertFromSource(panel, 0, 0, 160, 78);
        // Panel (100, 50) maps to source (160 - 25, 78 + 50) = (135, 128).
        assertFromSource(panel, 100, 50, 135, 128);
        // Panel (199, 99) maps to (110.5, 177.5), which lies within one pixel of (111, 177).
        assertFromSource(panel, 199, 99, 111, 177);

        DataSource ds = (DataSource) out[1];
        assertEquals(path, ds.getFilePath());
        // The corners come back in the order they were given.
        assertArrayEquals(new double[] {160, 110, 110, 160}, ds.getXVals());
        assertArrayEquals(new double[] {78, 78, 178, 178}, ds.getYVals());
        assertEquals(90.0, ds.getAngle(), 1e-9);
        // The scale is 200 panel pixels over a 100 pixel source edge: 2.
        assertEquals(2.0, ds.getScaleFactor(), 1e-9);
        assertEquals(0.25, ds.getPixelWidth(), 1e-9);
        assertEquals("datasource:" + path, out[2]);
        // Only the prefix is checked here; the rest of the string is fed back in below.
        assertTrue(((String) out[3]).startsWith("sourcerect:"));

        // The host stores the tags and the DataSource, then renders again without the property.
        String storedRect = ((String) out[3]).substring("sourcerect:".length());
        String storedPath = ((String) out[2]).substring("datasource:".length());
        // The second call gets the path and corners from the tags, no properties, and the
        // DataSource from the first call. The pixel-for-pixel comparison below shows it renders
        // the same panel.
        Object[] again = new FigureJContentPovider().provide(args(200, 100, storedPath, storedRect, null, ds, true));
        BufferedImage second = (BufferedImage) again[0];
        assertArrayEquals(panel.getRGB(0, 0, 200, 100, null, 0, 200), second.getRGB(0, 0, 200, 100, null, 0, 200));
    }

    @Test
    void storedCornersOfAnotherAspectAreFittedToThePanelAboutTheirCentre() {
        String path = writePatternTiff(dir);
        // A 100x100 square for a 200x100 panel keeps its centre (150,100) and is cut to 100x50.
        Object[] out = new FigureJContentPovider().provide(
                args(200, 100, path, "100,50;100,150;200,150;200,50", null, null, true));
        DataSource ds = (DataSource) out[1];
        assertArrayEquals(new double[] {100, 100, 200, 200}, ds.getXVals());
        // The 100x100 square spans y 50..150. A 2:1 panel needs a height of 50, so y becomes
        // 75..125 about the centre, while x and the corner order are kept.
        assertArrayEquals(new double[] {75, 125, 125, 75}, ds.getYVals());
        // The panel centre (100, 50) still maps to the source centre (150, 100).
        assertFromSource((BufferedImage) out[0], 100, 50, 150, 100);
    }

    @Test
    void noSourceOrAnUnreadableFileGivesNull() throws Exception {
        // With no source anywhere, the result is a one-element array holding null, not a null
        // image followed by tags.
        assertArrayEquals(new Object[] {null},
                new FigureJContentPovider().provide(args(200, 100, null, null, null, null, true)));

        Path broken = dir.resolve("broken.tif");
        // The file exists but holds text, so reading it fails, and the result is the same single
        // null.
        Files.writeString(broken, "not an image");
        assertArrayEquals(new Object[] {null}, new FigureJContentPovider().provide(
                args(200, 100, null, null, Map.of("sourceFile", broken.toString()), null, true)));
    }
}
