/*
 * Runs the Matplotlib and R providers end to end for a 400x300 panel, each once with its default
 * code and once with code that fails. assertPlot checks the image size, that more than 1000 pixels
 * are neither transparent nor pure white, the datasource tag naming the provider, and an SVG
 * fragment tag in slot 2. The class-wide timeout of 300 seconds bounds each test.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Builds the Appose environment through the micromamba stand-in that the build installs in the
 * folder named by appose.envs-dir, then runs the task scripts in Debian's Python and R.
 */
@Timeout(300)
class ScriptContentProvidersTest {
    private static Object[] args(String code) {
        Object[] args = new Object[11];
        // Slot 4 holds the double 72.0, besides the width and height in slots 5 and 6.
        args[4] = 72.0;
        args[5] = 400;
        args[6] = 300;
        // Null code leaves the properties null, so each provider runs its default code.
        args[10] = code == null ? null : Map.of("code", code);
        return args;
    }

    private static void assertPlot(Object[] out, String source) {
        BufferedImage image = (BufferedImage) out[0];
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        int drawn = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int argb = image.getRGB(x, y);
                // A pixel counts as drawn when it has any opacity and its colour is not pure
                // white.
                drawn += (argb >>> 24) > 0 && (argb & 0xffffff) != 0xffffff ? 1 : 0;
            }
        }
        assertTrue(drawn > 1000, drawn + " drawn pixels");
        assertEquals("datasource:" + source, out[1]);
        assertTrue(((String) out[2]).startsWith("svgfragment:<svg"), (String) out[2]);
    }

    @Test
    void matplotlibPlotsTheDefaultCodeAndAFailingScriptGivesNull() {
        assertPlot(new MatplotlibContentProvider().provide(args(null)), "matplotlib");
        // A Python exception in the script gives the single null result.
        assertArrayEquals(new Object[] {null},
                new MatplotlibContentProvider().provide(args("raise ValueError('no plot')")));
    }

    @Test
    void rScriptPlotsTheDefaultCodeAndAnRErrorGivesNull() {
        assertPlot(new RScriptContentProvider().provide(args(null)), "rscript");
        // An R error gives the same single null result as a failing Python script.
        assertArrayEquals(new Object[] {null}, new RScriptContentProvider().provide(args("stop('no plot')")));
    }
}
