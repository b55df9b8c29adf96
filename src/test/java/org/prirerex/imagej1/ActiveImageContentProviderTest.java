/*
 * Tests that the active-image provider fills a 100x100 panel from ImageJ's current image, and that
 * with no current image it returns a single null. Each test sets the current image through
 * WindowManager, and the after-each hook clears it.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ColorProcessor;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ActiveImageContentProviderTest {
    /**
     * Only the panel width (index 5) and height (index 6) are set; the other slots stay null.
     */
    private static Object[] args() {
        Object[] args = new Object[7];
        args[5] = 100;
        args[6] = 100;
        return args;
    }

    @AfterEach
    void noCurrentImage() {
        WindowManager.setTempCurrentImage(null);
    }

    @Test
    void aWiderImageIsScaledToFillAndCroppedAboutItsCentre() {
        // Red is half the column: 0 to 199 across 400 columns.
        ColorProcessor cp = new ColorProcessor(400, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 400; x++) {
                cp.set(x, y, (x / 2) << 16);
            }
        }
        WindowManager.setTempCurrentImage(new ImagePlus("wide", cp));
        Object[] out = new ActiveImageContentProvider().provide(args());

        // Halved to 200x100, of which the middle 100 columns (source 100 to 299) stay.
        BufferedImage panel = (BufferedImage) out[0];
        assertEquals(100, panel.getWidth());
        assertEquals(100, panel.getHeight());
        // Panel column 0 comes from source column 100 (red 50), column 50 from about 200 (red
        // 100), and column 99 from about 298 (red 149); the delta of 2 allows for resampling.
        assertEquals(50, (panel.getRGB(0, 50) >> 16) & 0xff, 2);
        assertEquals(100, (panel.getRGB(50, 50) >> 16) & 0xff, 2);
        assertEquals(149, (panel.getRGB(99, 50) >> 16) & 0xff, 2);
        assertEquals("datasource:active:wide", out[1]);
    }

    @Test
    void noCurrentImageGivesNull() {
        assertArrayEquals(new Object[] {null}, new ActiveImageContentProvider().provide(args()));
    }
}
