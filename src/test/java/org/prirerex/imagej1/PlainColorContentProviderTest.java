/*
 * Checks the plain colour provider on a 120x80 panel. fill runs the provider with a property map
 * and asserts the image size, then each test reads back pixels to check how the colour is parsed
 * and what the texture option does.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlainColorContentProviderTest {
    private static BufferedImage fill(Map<String, String> properties) {
        Object[] args = new Object[11];
        args[5] = 120;
        args[6] = 80;
        args[10] = properties;
        BufferedImage image = (BufferedImage) new PlainColorContentProvider().provide(args)[0];
        assertEquals(120, image.getWidth());
        assertEquals(80, image.getHeight());
        return image;
    }

    @Test
    void colourWithOrWithoutHashAndTheFallbackForAnUnparsableOne() {
        assertEquals(0xffff0000, fill(Map.of("color", "#FF0000")).getRGB(60, 40));
        assertEquals(0xff00ff00, fill(Map.of("color", "00FF00")).getRGB(60, 40));
        // Text that cannot be parsed as a colour falls back to the opaque value 0xff4a90e2 rather
        // than failing.
        assertEquals(0xff4a90e2, fill(Map.of("color", "not a colour")).getRGB(60, 40));
    }

    @Test
    void textureVariesThePixels() {
        BufferedImage textured = fill(Map.of("color", "#808080", "texture", "true"));
        int differing = 0;
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                // Counts pixels that differ from the flat grey. More than 500 of the 9600 pixels
                // must differ.
                differing += textured.getRGB(x, y) != 0xff808080 ? 1 : 0;
            }
        }
        assertTrue(differing > 500, differing + " textured pixels");
    }
}
