/*
 * Checks the page provider once: for a 300x200 panel it returns an opaque white image of that
 * size, and in slot 1 the given properties with "format" set to "custom" added.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PageContentProviderTest {
    @Test
    void aWhitePageOfThePanelSizeWithItsPropertiesAndTheDefaultFormat() {
        Object[] args = new Object[11];
        args[5] = 300;
        args[6] = 200;
        args[10] = Map.of("title", "Figure 1");
        Object[] out = new PageContentProvider().provide(args);

        BufferedImage page = (BufferedImage) out[0];
        assertEquals(300, page.getWidth());
        assertEquals(200, page.getHeight());
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 300; x++) {
                // Every pixel must be fully opaque white, not just white in colour.
                assertEquals(0xffffffff, page.getRGB(x, y));
            }
        }
        // Map equality ignores order; the input had no format entry, so the provider added it.
        assertEquals(Map.of("title", "Figure 1", "format", "custom"), out[1]);
    }
}
