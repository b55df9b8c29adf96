package org.prirerex.imagej1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Plays the game as ImageJ starts it, with real key presses on the focused game window. Runs under
 * a display (xvfb-run), with the stand-in Red Hot LUT in the ImageJ folder's luts/.
 */
@Timeout(120)
class AsteroidsTest {
    private static Robot robot;
    private ImagePlus imp;

    @BeforeAll
    static void startImageJ() throws Exception {
        new ImageJ();
        robot = new Robot();
        robot.setAutoDelay(5);
    }

    /** Ends the game with ESC and waits for its end, so the key cannot reach a later game. */
    @AfterEach
    void endGame() throws InterruptedException {
        if (imp != null && imp.getWindow() != null) {
            press(KeyEvent.VK_ESCAPE);
            waitFor("the end of the game", () -> imp.getOverlay() != null && imp.getOverlay().size() == 0);
            imp.changes = false;
            imp.close();
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    private static void press(int keyCode) {
        robot.keyPress(keyCode);
        robot.keyRelease(keyCode);
    }

    /** Starts the game on the current image and waits for its focused window and start panel. */
    private ImagePlus start() throws InterruptedException {
        new Asteroids_().run("");
        ImagePlus game = WindowManager.getCurrentImage();
        waitFor("the focused game window", () -> game.getWindow() != null && game.getWindow().isFocused());
        waitFor("the start panel", () -> panelText(game).contains("Press P to start"));
        return game;
    }

    private static List<Roi> rois(ImagePlus game, String type) {
        List<Roi> found = new ArrayList<>();
        Overlay overlay = game.getOverlay();
        for (int i = 0; overlay != null && i < overlay.size(); i++) {
            if (type.equals(overlay.get(i).getProperty("overlayType"))) {
                found.add(overlay.get(i));
            }
        }
        return found;
    }

    private static String panelText(ImagePlus game) {
        List<Roi> panels = rois(game, "4");
        return panels.isEmpty() ? "" : ((TextRoi) panels.get(0)).getText();
    }

    private static String label(ImagePlus game) {
        return game.getStack().getSliceLabel(1);
    }

    private static Roi named(ImagePlus game, String name) {
        for (Roi roi : rois(game, "0")) {
            if (name.equals(roi.getName())) {
                return roi;
            }
        }
        return null;
    }

    @Test
    void withNoImageOpenTheSetupImageGetsTenAsteroidsTheShipAndTheStartPanel() throws Exception {
        imp = start();
        assertEquals("Asteroids", imp.getTitle());
        List<Roi> asteroids = rois(imp, "0");
        assertEquals(10, asteroids.size());
        int bad = 0;
        for (Roi roi : asteroids) {
            boolean isBad = "bad".equals(roi.getProperty("type0Kind"));
            assertEquals(isBad ? Color.RED : Color.GREEN, roi.getStrokeColor());
            bad += isBad ? 1 : 0;
        }
        assertTrue(bad >= 6, bad + " bad asteroids");
        assertEquals(1, rois(imp, "1").size());
        assertEquals("Score: 0 | Ships: 3", label(imp));
    }

    @Test
    void pStartsTheGameSpaceFiresAndEscapeClearsTheOverlay() throws Exception {
        imp = start();
        Rectangle before = rois(imp, "0").get(0).getBounds();
        press(KeyEvent.VK_P);
        waitFor("the asteroids to move", () -> panelText(imp).isEmpty()
                && !rois(imp, "0").get(0).getBounds().equals(before));
        press(KeyEvent.VK_SPACE);
        waitFor("a laser", () -> !rois(imp, "2").isEmpty());
        press(KeyEvent.VK_P);
        waitFor("the pause panel", () -> panelText(imp).startsWith("PAUSED"));
        press(KeyEvent.VK_ESCAPE);
        waitFor("an empty overlay", () -> imp.getOverlay() != null && imp.getOverlay().size() == 0);
    }

    @Test
    void startingAgainDuringAGameGivesANewGameOnTheSameImage() throws Exception {
        imp = start();
        Rectangle before = rois(imp, "0").get(0).getBounds();
        press(KeyEvent.VK_P);
        waitFor("the asteroids to move", () -> !rois(imp, "0").get(0).getBounds().equals(before));
        assertSame(imp, start());
        Thread.sleep(500);
        assertEquals(10, rois(imp, "0").size());
        assertEquals(1, rois(imp, "1").size());
        assertTrue(panelText(imp).contains("Press P to start"));
        assertEquals("Score: 0 | Ships: 3", label(imp));
    }

    /**
     * Seven asteroids around the centre of a 600x600 image, on rays 48 degrees apart starting
     * straight up, so the ship at the centre reaches each one after four turns of 12 degrees.
     * Asteroids drift outward along their own ray, so a laser fired along it hits.
     */
    private ImagePlus ringOfAsteroids() {
        ImagePlus game = IJ.createImage("Ring", "8-bit ramp", 600, 600, 1);
        Overlay overlay = new Overlay();
        for (int k = 0; k < 7; k++) {
            double angle = Math.toRadians(-90 + 48 * k);
            OvalRoi roi = new OvalRoi(300 + 110 * Math.cos(angle) - 30, 300 + 110 * Math.sin(angle) - 30, 60, 60);
            roi.setName("ray-" + k);
            overlay.add(roi);
        }
        game.setOverlay(overlay);
        game.show();
        return game;
    }

    /**
     * Turns the ship the shorter way from ray {@code from} to ray {@code to} and fires. The ship
     * drifts up while the game runs, so the shots are kept quick.
     */
    private static int aimAndFire(int from, int to) {
        int steps = Math.floorMod(4 * (to - from), 30);
        for (int i = 0; i < Math.min(steps, 30 - steps); i++) {
            press(steps <= 15 ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT);
        }
        press(KeyEvent.VK_SPACE);
        return to;
    }

    /** Splits the rays of a started ring game into good and bad asteroids. */
    private void sortRays(List<Integer> good, List<Integer> bad) {
        for (int k = 0; k < 7; k++) {
            ("good".equals(named(imp, "ray-" + k).getProperty("type0Kind")) ? good : bad).add(k);
        }
    }

    @Test
    void goodHitsScoreThenBlueHitsWinAndBadHitsEndTheGame() throws Exception {
        ringOfAsteroids();
        imp = start();
        List<Integer> good = new ArrayList<>();
        List<Integer> bad = new ArrayList<>();
        sortRays(good, bad);
        press(KeyEvent.VK_P);
        int ray = 0;
        for (int k : good) {
            ray = aimAndFire(ray, k);
            waitFor("the good hit", () -> named(imp, "ray-" + k) == null);
        }
        assertEquals("Score: " + 10 * good.size() + " | Ships: 3", label(imp));
        for (int k : bad) {
            assertEquals("blue", named(imp, "ray-" + k).getProperty("type0Kind"));
        }
        for (int k : bad) {
            ray = aimAndFire(ray, k);
        }
        waitFor("YOU WIN", () -> panelText(imp).startsWith("YOU WIN"));
        assertEquals("Score: " + (10 * good.size() + 100 * bad.size()) + " | Ships: 3", label(imp));
        endGame();

        // A new game: three bad hits cost all ships, each flashing Red Hot until it is restored.
        ringOfAsteroids();
        imp = start();
        good.clear();
        bad.clear();
        sortRays(good, bad);
        press(KeyEvent.VK_P);
        ray = 0;
        for (int i = 0; i < 3; i++) {
            ray = aimAndFire(ray, bad.get(i));
            waitFor("the Red Hot flash", () -> imp.getProcessor().getColorModel().getRGB(128) != 0xff808080);
            assertEquals(0xffff0101, imp.getProcessor().getColorModel().getRGB(128));
            waitFor("the LUT to be restored", () -> imp.getProcessor().getColorModel().getRGB(128) == 0xff808080);
        }
        waitFor("GAME OVER", () -> panelText(imp).startsWith("GAME OVER"));
        assertEquals("Score: 0 | Ships: 0", label(imp));
    }
}
