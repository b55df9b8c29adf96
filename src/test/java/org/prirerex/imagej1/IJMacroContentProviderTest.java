/*
 * Runs ImageJ macro code through the macro provider for a 100x100 panel and inspects the image it
 * returns. render puts the code and aspect mode into the properties slot, or passes an empty map
 * so the provider falls back to its default macro. The tests cover the colouring of the default
 * output, the three aspect modes applied to an image split into black and white halves, and a
 * macro error whose dialog a background thread dismisses so that provide can return.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Needs the stand-in Cyan Hot LUT in the luts/ folder of the ImageJ folder named by plugins.dir. */
class IJMacroContentProviderTest {
    // A 200x100 image, black on its left half and white on its right.
    private static final String HALVES =
            "newImage(\"m\", \"RGB white\", 200, 100, 1); setColor(0, 0, 0); fillRect(0, 0, 100, 100);";

    private static Object[] render(String code, String aspectMode) {
        Object[] args = new Object[11];
        args[5] = 100;
        args[6] = 100;
        // Map.of rejects null values, so a non-null code must come with a non-null aspect mode.
        args[10] = code == null ? Map.of() : Map.of("code", code, "aspectMode", aspectMode);
        return new IJMacroContentProvider().provide(args);
    }

    @Test
    void theDefaultMacroEndsInTheCyanHotLut() {
        BufferedImage image = (BufferedImage) render(null, null)[0];
        assertEquals(100, image.getWidth());
        int cyan = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                // Counts pixels whose green equals blue and exceeds red, that is, cyan tints. More
                // than 5000 of the 10000 pixels must qualify.
                cyan += g == (rgb & 0xff) && g > r ? 1 : 0;
            }
        }
        assertTrue(cyan > 5000, cyan + " cyan pixels");
    }

    @Test
    void fitFillAndResizeToOutput() {
        BufferedImage fit = (BufferedImage) render(HALVES, "fit")[0];
        // Fitting the 200x100 image into 100x100 halves it to 100x50, centred on y 25..75. (50,
        // 10) falls in the transparent margin, (10, 50) in the black half and (90, 50) in the
        // white half.
        assertEquals(0, fit.getRGB(50, 10) >>> 24, "transparent margin above the fitted image");
        assertEquals(0xff000000, fit.getRGB(10, 50));
        assertEquals(0xffffffff, fit.getRGB(90, 50));

        // Filling scales the image to height 100 and keeps the centre 100 columns, source x
        // 50..150. The left 50 panel pixels are black and the right 50 are white.
        BufferedImage fill = (BufferedImage) render(HALVES, "fill")[0];
        assertEquals(0xff000000, fill.getRGB(10, 10));
        assertEquals(0xffffffff, fill.getRGB(90, 90));

        Object[] resized = render(HALVES, "resize to output");
        assertEquals(200, ((BufferedImage) resized[0]).getWidth());
        assertEquals(100, ((BufferedImage) resized[0]).getHeight());
        // The panel takes the image's own 200x100 size and reports it in a tag in slot 2.
        assertEquals("panelsizepx:200,100", resized[2]);
    }

    @Test
    @Timeout(30)
    void aFailingMacroGivesNullOnceItsErrorIsDismissed() {
        // Polls every 50 ms for a showing dialog titled "Macro Error" and disposes of it on the
        // event thread. An interrupt, from the finally block below, ends the loop, including one
        // that arrives during the sleep.
        Thread dismisser = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog d && d.isShowing() && "Macro Error".equals(d.getTitle())) {
                        EventQueue.invokeLater(d::dispose);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        dismisser.start();
        try {
            // An unknown function makes the macro fail, and the result is the single null.
            assertArrayEquals(new Object[] {null}, render("noSuchFunction();", "fill"));
        } finally {
            dismisser.interrupt();
        }
    }
}
