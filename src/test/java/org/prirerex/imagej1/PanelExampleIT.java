package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example through ImageJ's command, as a user or a recorded macro does; the command comes
 * from the plugins.config of the packaged jar in the ImageJ folder's plugins/.
 */
class PanelExampleIT {
    @TempDir
    Path dir;

    @Test
    void aPlainColorPanelOfTheGivenSizeAndColourOpens() {
        IJ.run("Panel Example", "type=[Plain Color] width=300 height=200 dpi=72 color=#FF0000");
        ImagePlus panel = WindowManager.getCurrentImage();
        assertEquals("Plain Color", panel.getTitle());
        assertEquals(300, panel.getWidth());
        assertEquals(200, panel.getHeight());
        assertEquals(0xff0000, panel.getProcessor().get(150, 100) & 0xffffff);
    }

    @Test
    void aSecondRenderOfTheTypeReusesTheStoredSourceAndCorners() {
        String path = FigureJContentPoviderTest.writePatternTiff(dir);
        // The first render centres a 360x180 viewfinder on the 360x240 image.
        IJ.run("Panel Example", "type=[FigureJ Panel Selection] width=200 height=100 headless source=[" + path + "]");
        FigureJContentPoviderTest.assertFromSource(
                WindowManager.getCurrentImage().getBufferedImage(), 0, 0, 0, 30);
        // Without a source, the second render takes the stored path, and fits the stored corners
        // to its square panel: a 180x180 square about their centre (180, 120).
        IJ.run("Panel Example", "type=[FigureJ Panel Selection] width=100 height=100 headless");
        BufferedImage square = WindowManager.getCurrentImage().getBufferedImage();
        FigureJContentPoviderTest.assertFromSource(square, 0, 0, 90, 30);
        FigureJContentPoviderTest.assertFromSource(square, 50, 99, 180, 209);
    }

    @Test
    void anIJMacroPanelRunsItsCodeOnTheGivenStoredSourceFile() {
        ByteProcessor halves = new ByteProcessor(100, 50);
        halves.setRoi(50, 0, 50, 50);
        halves.setValue(255);
        halves.fill();
        String path = dir.resolve("halves.tif").toString();
        IJ.saveAsTiff(new ImagePlus("halves", halves), path);
        // With no ImageJ window, the Log's lines go to standard output.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            IJ.run("Panel Example", "type=[IJ Macro] width=200 height=100 dpi=72 stored=[" + path
                    + "] text1=[run('Invert');] aspect=fill");
        } finally {
            System.setOut(out);
        }
        ImagePlus panel = WindowManager.getCurrentImage();
        assertEquals("IJ Macro", panel.getTitle());
        assertEquals(0xffffff, panel.getProcessor().get(20, 50) & 0xffffff);
        assertEquals(0, panel.getProcessor().get(180, 50) & 0xffffff);
        assertTrue(log.toString().contains("IJ Macro: datasource:" + path), log.toString());
    }
}
