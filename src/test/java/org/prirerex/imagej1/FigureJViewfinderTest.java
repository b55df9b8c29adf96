/*
 * Runs the provider without the headless flag, so it opens the pattern image in an ImageJ window,
 * switches to a viewfinder tool and blocks until the user confirms or closes the window. provide
 * therefore runs on another thread through a CompletableFuture, while the test polls for the
 * window and posts mouse and window events on the event thread. Both tests end by checking that
 * the oval tool selected beforehand is active again.
 */
package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Toolbar;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs under a display (xvfb-run): the user drags the viewfinder and double-clicks inside it, or
 * closes the image window.
 */
class FigureJViewfinderTest {
    @TempDir
    Path dir;

    /**
     * Converts image coordinates to screen coordinates with screenXD and screenYD, so the events
     * hit the right pixels at any zoom. Moves carry no button mask, and every other event has
     * button 1 down. Each event has a click count of 1, so a double press is sent as separate
     * events.
     */
    private static void mouse(ImageCanvas canvas, int id, double imageX, double imageY) throws Exception {
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                canvas.screenXD(imageX), canvas.screenYD(imageY), 1, false, MouseEvent.BUTTON1)));
    }

    @BeforeAll
    static void startImageJ() {
        // Creates the ImageJ main window once for the class, so images open in windows and a
        // toolbar exists for tool switching.
        new ImageJ();
    }

    /**
     * Starts the provider for a 200x100 panel on the pattern image, as the host does: the tool is
     * installed while the user's tool is selected.
     */
    private CompletableFuture<Object[]> provide(String sourceRect) throws Exception {
        String path = FigureJContentPoviderTest.writePatternTiff(dir);
        // The oval tool is chosen before the viewfinder tool is installed, so the tests can check
        // that it is restored afterwards.
        IJ.setTool(Toolbar.OVAL);
        FigureJContentPovider.ensureViewFinderDummyToolInstalled();
        Object[] args = new Object[13];
        args[5] = 200;
        args[6] = 100;
        args[9] = sourceRect;
        args[10] = Map.of("sourceFile", path);
        // supplyAsync runs the blocking provide on a pool thread, which leaves the test thread
        // free to drive the window.
        return CompletableFuture.supplyAsync(() -> new FigureJContentPovider().provide(args));
    }

    private static ImagePlus shownImage() throws InterruptedException {
        ImagePlus imp = null;
        // Polls every 100 ms until the image is registered by its title and has a canvas in a
        // showing window. The method's own @Timeout bounds the wait.
        while (imp == null || imp.getCanvas() == null || !imp.getWindow().isShowing()) {
            Thread.sleep(100);
            imp = WindowManager.getImage("pattern.tif");
        }
        return imp;
    }

    @Test
    @Timeout(60)
    void dragMovesTheViewfinderAndADoublePressInsideConfirmsIt() throws Exception {
        CompletableFuture<Object[]> result = provide("100,100;100,150;200,150;200,100");
        ImagePlus imp = shownImage();
        // Presses are accepted 500 ms after the viewfinder appears.
        Thread.sleep(800);
        assertEquals("Fig_Space Viewfinder", IJ.getToolName());
        ImageCanvas canvas = imp.getCanvas();
        // (150, 125) is the centre of the starting rectangle, x 100..200 and y 100..150. Dragging
        // to (180, 145) moves it by (30, 20) to x 130..230 and y 120..170.
        mouse(canvas, MouseEvent.MOUSE_PRESSED, 150, 125);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, 165, 135);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, 180, 145);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, 180, 145);
        Thread.sleep(600);
        // (200, 150) lies inside the moved rectangle, whereas before the move it sat on its
        // corner.
        mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 150);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, 200, 150);
        mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 150);

        Object[] out = result.get(20, TimeUnit.SECONDS);
        // Moved by (30, 20): panel (px, py) now comes from source (130 + px / 2, 120 + py / 2).
        BufferedImage panel = (BufferedImage) out[0];
        FigureJContentPoviderTest.assertFromSource(panel, 0, 0, 130, 120);
        FigureJContentPoviderTest.assertFromSource(panel, 100, 50, 180, 145);
        // Panel (199, 99) maps to (130 + 49.5, 120 + 49.5) = (229.5, 169.5), within one pixel of
        // (229, 169).
        FigureJContentPoviderTest.assertFromSource(panel, 199, 99, 229, 169);
        // Slot 4 of the result holds the title of the image window that was used.
        assertEquals("pattern.tif", out[4]);
        assertEquals(Toolbar.OVAL, Toolbar.getToolId());
    }

    @Test
    @Timeout(60)
    void closingTheImageWindowEndsTheWaitWithNoPanelAndTheUsersTool() throws Exception {
        // No stored corners are given, so the provider starts without a stored rectangle.
        CompletableFuture<Object[]> result = provide(null);
        ImagePlus imp = shownImage();
        // The close request is dispatched on the event thread, as a click on the window's close
        // button would send it.
        EventQueue.invokeAndWait(() -> imp.getWindow().dispatchEvent(
                new WindowEvent(imp.getWindow(), WindowEvent.WINDOW_CLOSING)));

        // Only the image slot is checked; the wait ends without a panel.
        assertNull(result.get(20, TimeUnit.SECONDS)[0]);
        assertEquals(Toolbar.OVAL, Toolbar.getToolId());
    }
}
