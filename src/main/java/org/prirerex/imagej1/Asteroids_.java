/*
 * Runs an asteroids-style game on the current ImageJ image's overlay. run makes sure an image
 * exists, running a bundled setup macro when none is open, and waits for any earlier game to
 * finish. It then fills an empty overlay with ten random circles, colours the asteroids good or
 * bad, places the ship triangle, installs key handling and starts the animation thread. That
 * thread moves cloned ROIs in its own Overlay about 30 times a second and hands that overlay to
 * the image on the event thread, while key handlers on the event thread share the static volatile
 * game state and take overlayLock for overlay edits. Items, lasers and the ship each remember
 * their slot in the animated overlay, so every removal goes through removeOverlayAt to shift those
 * slots, and the loop's teardown resets the shared state, restores the LUT, removes the key
 * dispatcher and clears the overlay.
 */
package org.prirerex.imagej1;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.plugin.PlugIn;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Asteroids_ implements PlugIn {

        /**
         * ROI property key that classifies every overlay element; its values are the *_TYPE
         * constants below, compared as strings, and getOverlayType reads a missing value as an
         * asteroid.
         */
        private static final String OVERLAY_TYPE_PROPERTY = "overlayType";

        private static final String ASTEROID_TYPE = "0";

        private static final String SHIP_TYPE = "1";

        private static final String LASER_TYPE = "2";

        private static final String PANEL_TYPE = "4";

        /**
         * ROI property key for an asteroid's kind. A good hit scores 10, a bad hit costs a ship,
         * and a blue hit scores 100; blue exists only after the last good asteroid is hit.
         */
        private static final String ASTEROID_KIND_PROPERTY = "type0Kind";

        private static final String ASTEROID_KIND_GOOD = "good";

        private static final String ASTEROID_KIND_BAD = "bad";

        private static final String ASTEROID_KIND_BLUE = "blue";

        /**
         * The panel font is looked up at the class path root; loadPanelBaseFont falls back to
         * SansSerif bold 22 when the resource is absent or unreadable.
         */
        private static final String PANEL_FONT_RESOURCE_NAME = "Commodore Pixelized v1.2.ttf";

        private static final String PANEL_FONT_RESOURCE_PATH = "/" + PANEL_FONT_RESOURCE_NAME;

        /**
         * Ship geometry in pixels: the tip lies 2/3 of the length ahead of the centre (20 px), the
         * base 1/3 behind it (10 px), and the base is 20 px wide.
         */
        private static final double SHIP_LENGTH = 30.0;

        private static final double SHIP_BASE_WIDTH = 20.0;

        /**
         * Angles are radians measured from +x; because image y grows downward, -PI/2 points up the
         * screen.
         */
        private static final double SHIP_INITIAL_ANGLE = -Math.PI / 2.0;

        /**
         * Radians added or subtracted per LEFT/RIGHT key press, 12 degrees.
         */
        private static final double SHIP_ROTATION_STEP = Math.PI / 15.0;

        /**
         * Velocity in px/frame added along the heading per UP press; nothing in the game loop
         * damps or caps it, so presses accumulate until the ship is reset.
         */
        private static final double SHIP_THRUST_STEP = 0.7;

        private static final double SHIP_INITIAL_THRUST = 0.4;

        private static final double LASER_LENGTH = 12.0;

        /**
         * 10 px per frame, 300 px/s at 30 fps; only the tip position after each step is tested for
         * hits.
         */
        private static final double LASER_SPEED_PER_FRAME = 10.0;

        /**
         * Frames a hit asteroid stays white before removal, about 100 ms at 30 fps.
         */
        private static final int ASTEROID_FLASH_FRAMES = 3;

        private static final String START_INSTRUCTIONS = "** ASTEROIDS GAME **\n\n"
                        + "Shoot green asteroids\n\n" + "Move ship:\n" + "LEFT/RIGHT: rotate\n" + "UP: thrust\n"
                        + "SPACE: Fire\n\n" + "Press P to start or pause";

        private static final String PAUSED_TEXT = "PAUSED\nPress P to resume";

        /**
         * Game state is static, so it is shared by the plugin instances, the animation thread and
         * the key handlers on the event thread; a new run stops the previous game before replacing
         * it.
         */
        private static volatile Thread animationThread;

        private static volatile boolean animationRunning;

        private static volatile boolean gamePaused;

        private static volatile boolean gameOver;

        /**
         * Text shown on the panel while paused: start instructions, PAUSED, GAME OVER or YOU WIN.
         */
        private static volatile String pauseOverlayText = PAUSED_TEXT;

        /**
         * Remaining lives; startAnimation resets it to 3 and a bad hit lowers it, never below 0.
         */
        private static volatile int ships = 3;

        private static volatile int score = 0;

        /**
         * Good asteroids not yet hit; when it drops to 0, handleAsteroidHit turns the remaining
         * bad asteroids blue.
         */
        private static volatile int goodAsteroidsRemaining = 0;

        /**
         * Frame time is 1000 / 30 = 33 ms by integer division, and asteroid speeds in px/s are
         * divided by this to get px/frame.
         */
        private static final int TARGET_FPS = 30;

        /**
         * The window, canvas and dispatcher installed by bindKeyControls, kept so
         * unbindKeyControls can remove exactly them.
         */
        private static volatile ImageWindow boundWindow;

        private static volatile Component boundCanvas;

        private static volatile KeyEventDispatcher boundKeyDispatcher;

        /**
         * The animation thread's own overlay, published for the key handlers; null whenever no
         * game runs, which makes the handlers return early.
         */
        private static volatile Overlay activeAnimatedOverlay;

        private static volatile ImagePlus activeImage;

        /**
         * Slot of the ship ROI in activeAnimatedOverlay, or -1 when there is none; removeOverlayAt
         * lowers it when an earlier slot is removed.
         */
        private static volatile int shipOverlayIndex = -1;

        /**
         * Ship centre and velocity are doubles in pixels and px/frame so sub-pixel motion
         * accumulates; they are rounded only when the triangle is built.
         */
        private static volatile double shipCenterX;

        private static volatile double shipCenterY;

        private static volatile double shipDirectionAngle = SHIP_INITIAL_ANGLE;

        private static volatile double shipVelocityX;

        private static volatile double shipVelocityY;

        /**
         * The same list object the loop moves each frame, so fireLaser's additions are picked up
         * on the next frame.
         */
        private static volatile List<LaserItem> activeLasers = new ArrayList<>();

        /**
         * Frames left in the red LUT flash after a bad hit; previousLutColorModel holds the colour
         * model to put back when it reaches 0.
         */
        private static volatile int lutFlashFramesRemaining = 0;

        private static volatile ColorModel previousLutColorModel;

        private static volatile boolean debugLoggingEnabled;

        /**
         * Taken by the frame step, togglePause, rotateShip and fireLaser, so overlay slots and the
         * item and laser lists change under one lock.
         */
        private static final Object overlayLock = new Object();

        /**
         * Reseeded to 42 on each run, so for the same image size and overlay the random circles
         * and the good/bad split come out the same every time.
         */
        private static final Random RNG = new Random();

        /**
         * Loaded once when the class initialises and shared by every panel; buildOverlayPanel
         * derives the 22-point size from it.
         */
        private static final Font PANEL_BASE_FONT = loadPanelBaseFont();

        /**
         * One moving asteroid: x and y are the top-left of its bounds in doubles, vx and vy its
         * fixed px/frame velocity, and overlayIndex its current slot in the animated overlay.
         */
        private static class AnimatedItem {

                /**
                 * Not final because removeOverlayAt shifts it down when an earlier slot is
                 * removed.
                 */
                private int overlayIndex;

                private final Roi roi;

                private double x;

                private double y;

                private final int width;

                private final int height;

                private final double vx;

                private final double vy;

                /**
                 * Greater than 0 while the asteroid flashes after a hit; 0 means it is active,
                 * moves and can be hit.
                 */
                private int flashFramesRemaining;

                private AnimatedItem(int overlayIndex, Roi roi, double x, double y, int width, int height, double vx,
                                double vy) {
                        this.overlayIndex = overlayIndex;
                        this.roi = roi;
                        this.x = x;
                        this.y = y;
                        this.width = width;
                        this.height = height;
                        this.vx = vx;
                        this.vy = vy;
                        this.flashFramesRemaining = 0;
                }

        }

        /**
         * One laser segment from (x1, y1) to the tip (x2, y2); both ends move by the same
         * velocity, and only the tip is tested against asteroids.
         */
        private static class LaserItem {

                private int overlayIndex;

                private double x1;

                private double y1;

                private double x2;

                private double y2;

                private final double vx;

                private final double vy;

                private LaserItem(int overlayIndex, double x1, double y1, double x2, double y2, double vx, double vy) {
                        this.overlayIndex = overlayIndex;
                        this.x1 = x1;
                        this.y1 = y1;
                        this.x2 = x2;
                        this.y2 = y2;
                        this.vx = vx;
                        this.vy = vy;
                }

        }

        @Override
        public void run(String arg) {
                // Debug logging turns on if either the plugin argument or the macro options ask
                // for it.
                String macroOptions = Macro.getOptions();
                debugLoggingEnabled = isDebugEnabled(arg) || isDebugEnabled(macroOptions);
                debug_log("run arg='" + arg + "' macroOptions='" + macroOptions + "'");
                // The setup macro runs only when no image is open; the current image is read after
                // it, so the macro's image becomes the game board.
                if (WindowManager.getImageCount() < 1) {
                        runSetupGameMacroFromResources();
                }
                ImagePlus activeImg = WindowManager.getCurrentImage();
                // A running game's teardown resets the shared state and clears its overlay, so
                // it must end before this game reads the overlay and sets up that state.
                awaitPreviousAnimationEnd();
                RNG.setSeed(42L);
                activateFrontmostWindow(activeImg);
                Overlay overlay = activeImg.getOverlay();
                // An empty overlay gets ten circles 10 to 50 px across, since nextInt(41) returns
                // 0 to 40; their yellow stroke is replaced by initializeOverlayTypes.
                if (overlay == null || overlay.size() == 0) {
                        Overlay randomOverlay = new Overlay();
                        int w = activeImg.getWidth();
                        int h = activeImg.getHeight();
                        int count = 10;
                        for (int i = 0; i < count; i++) {
                                int size = 10 + RNG.nextInt(41);
                                // Math.max keeps the bound at least 0 when the circle is larger
                                // than the image; for a 30 px wide image and a 50 px circle, maxX
                                // is 0 and x is 0.
                                int maxX = Math.max(0, w - size);
                                int maxY = Math.max(0, h - size);
                                // The +1 lets x reach maxX and keeps the argument of nextInt
                                // positive, which it requires.
                                int x = RNG.nextInt(maxX + 1);
                                int y = RNG.nextInt(maxY + 1);
                                OvalRoi r = new OvalRoi(x, y, size, size);
                                r.setStrokeColor(Color.YELLOW);
                                r.setStrokeWidth(1.0);
                                r.setName("item-" + (i + 1));
                                r.setProperty(OVERLAY_TYPE_PROPERTY, ASTEROID_TYPE);
                                randomOverlay.add(r);
                        }
                        activeImg.setOverlay(randomOverlay);
                        overlay = randomOverlay;
                }

                // Must run before startAnimation. It tags unmarked ROIs as asteroids and assigns good
                // or bad kinds, which the animation reads.
                initializeOverlayTypes(overlay);
                // The ship goes into the source overlay, which startAnimation then copies like
                // every other ROI.
                addOrUpdateShipTriangle(overlay, activeImg);

                bindKeyControls(activeImg);

                startAnimation(activeImg, overlay);
        }

        /**
         * True for the word debug alone, for debug=true, =1, =yes or =on anywhere in the text, or
         * for a debug token among whitespace, comma or semicolon separated parts; for example "x,
         * debug" splits into x and debug and returns true, while "debug=false" returns false.
         */
        private static boolean isDebugEnabled(String args) {
                if (args == null) {
                        return false;
                }

                String normalized = args.trim().toLowerCase();
                if (normalized.isEmpty()) {
                        return false;
                }
                if ("debug".equals(normalized)) {
                        return true;
                }
                if (normalized.contains("debug=true") || normalized.contains("debug=1")
                                || normalized.contains("debug=yes") || normalized.contains("debug=on")) {
                        return true;
                }

                String[] tokens = normalized.split("[\\s,;]+");
                for (String token : tokens) {
                        if ("debug".equals(token)) {
                                return true;
                        }
                }

                return false;
        }

        private void runSetupGameMacroFromResources() {
                // Stays at its initial value when the code source cannot be turned into a file
                // path, and the macro still runs with that value.
                String classSourcePath = "";
                try {
                        URL codeSourceUrl = Asteroids_.class.getProtectionDomain().getCodeSource()
                                        .getLocation();
                        classSourcePath = new File(codeSourceUrl.toURI()).getAbsolutePath();
                        debug_log("Class code source path: " + classSourcePath);
                } catch (Exception ex) {
                        debug_log("Could not resolve class code source filesystem path: " + ex.getMessage());
                }
                debug_log("Resolved /setup_game.ijm URL: " + Asteroids_.class.getResource("/setup_game.ijm"));
                // A missing resource only logs and returns, so run goes on with whatever image is
                // current.
                try (var in = Asteroids_.class.getResourceAsStream("/setup_game.ijm")) {
                        if (in == null) {
                                debug_log("Missing macro resource: /setup_game.ijm");
                                return;
                        }
                        String macroCode = readUtf8(in);
                        // The class code source path (JAR or build dir) is passed as the macro argument.
                        IJ.runMacro(macroCode, classSourcePath);
                } catch (IOException ex) {
                        debug_log("Failed to run setup_game.ijm: " + ex.getMessage());
                }
        }

        private static void debug_log(String message) {
                if (debugLoggingEnabled) {
                        IJ.log(message);
                }
        }

        /**
         * Reads the whole stream line by line, so line endings become \n and a \n follows the last
         * line too.
         */
        private String readUtf8(InputStream in) throws IOException {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                                sb.append(line).append('\n');
                        }
                }
                return sb.toString();
        }

        /**
         * Window raising and focus run later on the event thread; an image without a window is
         * left alone.
         */
        private void activateFrontmostWindow(ImagePlus activeImg) {
                ImageWindow win = activeImg.getWindow();
                if (win == null) {
                        return;
                }

                EventQueue.invokeLater(() -> {
                        win.toFront();
                        win.requestFocus();
                        ImageCanvas canvas = win.getCanvas();
                        if (canvas != null) {
                                canvas.requestFocusInWindow();
                        }
                });
        }

        private void startAnimation(final ImagePlus activeImg, final Overlay sourceOverlay) {
                // Resets the game flags and interrupts any live thread; run has already waited for
                // that thread to finish.
                stopAnimation();

                final int imageWidth = activeImg.getWidth();
                final int imageHeight = activeImg.getHeight();
                final double centerX = imageWidth / 2.0;
                final double centerY = imageHeight / 2.0;

                // The game moves clones placed in a new Overlay, and each frame sets this overlay
                // on the image.
                final Overlay animatedOverlay = new Overlay();
                final List<AnimatedItem> items = new ArrayList<AnimatedItem>();
                final List<LaserItem> lasers = new ArrayList<LaserItem>();
                int triangleIndex = -1;

                // Every non-null ROI is cloned and added in its original order; asteroids and the
                // ship record the slot their clone gets.
                for (int i = 0; i < sourceOverlay.size(); i++) {
                        Roi original = sourceOverlay.get(i);
                        if (original == null) {
                                continue;
                        }

                        Roi roiCopy = (Roi) original.clone();
                        String overlayType = getOverlayType(roiCopy);
                        Rectangle b = roiCopy.getBounds();

                        if (ASTEROID_TYPE.equals(overlayType)) {
                                // Each asteroid flies along the unit vector from the image centre
                                // to its own centre. In a 200 x 100 image the centre is (100, 50);
                                // an ROI centred at (130, 90) gives (30, 40), length 50, direction
                                // (0.6, 0.8).
                                double cx = b.x + b.width / 2.0;
                                double cy = b.y + b.height / 2.0;
                                double dx = cx - centerX;
                                double dy = cy - centerY;
                                double len = Math.sqrt(dx * dx + dy * dy);
                                // An ROI centred on the image has no outward direction, so one is
                                // chosen on a circle by its overlay index.
                                if (len < 1e-6) {
                                        double angle = 2.0 * Math.PI * i / Math.max(1, sourceOverlay.size());
                                        dx = Math.cos(angle);
                                        dy = Math.sin(angle);
                                } else {
                                        dx /= len;
                                        dy /= len;
                                }

                                // Speed is 20 to 44 px/s, chosen by overlay index modulo 7; index
                                // 3 gives 32 px/s, about 1.07 px per frame.
                                double speed = 20.0 + (i % 7) * 4.0;
                                double vx = dx * (speed / TARGET_FPS);
                                double vy = dy * (speed / TARGET_FPS);

                                // The overlay size before the add below is the slot the clone will
                                // take.
                                items.add(new AnimatedItem(animatedOverlay.size(), roiCopy, b.x, b.y, b.width,
                                                b.height, vx, vy));
                        } else if (SHIP_TYPE.equals(overlayType)) {
                                triangleIndex = animatedOverlay.size();
                        }

                        animatedOverlay.add(roiCopy);
                }

                // Panel ROIs carried in the source are shrunk and centred before the first frame.
                fitPanelTextToImageWidth(animatedOverlay, imageWidth);
                centerPanelOverlayItems(animatedOverlay, imageWidth, imageHeight);

                // With neither asteroids nor a ship there is nothing to animate, so no thread
                // starts and the flags stay as stopAnimation left them.
                if (items.isEmpty() && triangleIndex < 0) {
                        IJ.showStatus("No animatable overlay items available.");
                        return;
                }

                // Shared state is published before the thread starts so key handlers find the new
                // overlay, lists and ship slot.
                activeAnimatedOverlay = animatedOverlay;
                activeImage = activeImg;
                shipOverlayIndex = triangleIndex;
                activeLasers = lasers;
                ships = 3;
                score = 0;
                goodAsteroidsRemaining = countGoodAsteroids(items);
                // The game opens paused with the instruction text; P starts it.
                gamePaused = true;
                gameOver = false;
                pauseOverlayText = START_INSTRUCTIONS;
                updateSliceMetadata(activeImg);
                animationRunning = true;
                animationThread = new Thread(() -> {
                        // 1000 / 30 gives 33 ms per frame.
                        long frameTimeMs = 1000L / TARGET_FPS;
                        IJ.showStatus("Paused: " + activeImg.getTitle() + " (press P to start)");

                        // The loop ends when ESC clears animationRunning, when the thread is
                        // interrupted, or when the image window closes.
                        while (animationRunning && !Thread.currentThread().isInterrupted()
                                        && activeImg.getWindow() != null) {

                                long frameStart = System.currentTimeMillis();
                                // The whole frame step runs under the lock, so key handlers never
                                // see slots half shifted.
                                synchronized (overlayLock) {
                                        int panelIndex = findOverlayIndexByType(animatedOverlay,
                                                        PANEL_TYPE);

                                        // While paused nothing moves and the panel is added once;
                                        // since the running branch removes it, the next pause
                                        // builds it again with the current pauseOverlayText, which
                                        // is how game over and win text appear.
                                        if (gamePaused) {
                                                if (panelIndex < 0) {
                                                        animatedOverlay.add(buildOverlayPanel(pauseOverlayText,
                                                                        Color.YELLOW));
                                                }
                                        } else {
                                                if (panelIndex >= 0) {
                                                        // Removing the panel shifts later slots, which
                                                        // removeOverlayAt applies to the ship, items and
                                                        // lasers.
                                                        removeOverlayAt(panelIndex, items, lasers,
                                                                        animatedOverlay);
                                                }

                                                // Walks backward because removeAnimatedItemAt
                                                // deletes from items, and deleting at i leaves lower
                                                // indexes valid.
                                                for (int i = items.size() - 1; i >= 0; i--) {
                                                        AnimatedItem item = items.get(i);
                                                        // A hit item stays in place, unmoving, for
                                                        // ASTEROID_FLASH_FRAMES frames and is then removed.
                                                        // While it flashes, findAsteroidHitAt ignores it, so it
                                                        // cannot absorb a second shot.
                                                        if (item.flashFramesRemaining > 0) {
                                                                item.flashFramesRemaining--;
                                                                if (item.flashFramesRemaining == 0) {
                                                                        removeAnimatedItemAt(i, items, lasers,
                                                                                        animatedOverlay);
                                                                }
                                                                continue;
                                                        }

                                                        item.x += item.vx;
                                                        item.y += item.vy;

                                                        // An item that has fully left one edge reappears
                                                        // just outside the opposite one; with width 200 and
                                                        // a 20 px item, x past 200 becomes -20, and x below
                                                        // -20 becomes 200.
                                                        if (item.x > imageWidth) {
                                                                item.x = -item.width;
                                                        } else if (item.x + item.width < 0) {
                                                                item.x = imageWidth;
                                                        }

                                                        if (item.y > imageHeight) {
                                                                item.y = -item.height;
                                                        } else if (item.y + item.height < 0) {
                                                                item.y = imageHeight;
                                                        }

                                                        // The double position is rounded only here, so slow
                                                        // speeds such as 0.67 px/frame still move the ROI
                                                        // over several frames.
                                                        item.roi.setLocation((int) Math.round(item.x),
                                                                        (int) Math.round(item.y));
                                                }

                                                // The slot is range-checked because an overlay
                                                // without a ship keeps it at -1.
                                                if (shipOverlayIndex >= 0 && shipOverlayIndex < animatedOverlay.size()) {
                                                        shipCenterX += shipVelocityX;
                                                        shipCenterY += shipVelocityY;

                                                        // Margin is max(20, max(10, 10)) = 20 px, the tip
                                                        // distance and the farthest vertex from the centre
                                                        // (the rear corners lie about 14.1 px away), so the
                                                        // whole ship is off screen before it jumps to the
                                                        // other side.
                                                        double wrapMargin = Math.max(SHIP_LENGTH * 2.0 / 3.0,
                                                                        Math.max(SHIP_LENGTH / 3.0,
                                                                                        SHIP_BASE_WIDTH / 2.0));

                                                        if (shipCenterX > imageWidth + wrapMargin) {
                                                                shipCenterX = -wrapMargin;
                                                        } else if (shipCenterX < -wrapMargin) {
                                                                shipCenterX = imageWidth + wrapMargin;
                                                        }

                                                        if (shipCenterY > imageHeight + wrapMargin) {
                                                                shipCenterY = -wrapMargin;
                                                        } else if (shipCenterY < -wrapMargin) {
                                                                shipCenterY = imageHeight + wrapMargin;
                                                        }

                                                        // The triangle is rebuilt from centre and heading
                                                        // each frame and replaces the ROI in the ship's
                                                        // slot.
                                                        Roi triangle = createShipTriangle(shipCenterX, shipCenterY,
                                                                        shipDirectionAngle);
                                                        animatedOverlay.set(triangle, shipOverlayIndex);
                                                }

                                                // Backward for the same reason as the item loop:
                                                // removeLaserAt deletes from lasers.
                                                for (int i = lasers.size() - 1; i >= 0; i--) {
                                                        LaserItem laser = lasers.get(i);
                                                        laser.x1 += laser.vx;
                                                        laser.y1 += laser.vy;
                                                        laser.x2 += laser.vx;
                                                        laser.y2 += laser.vy;

                                                        int hitTarget = findAsteroidHitAt(laser.x2, laser.y2, items);

                                                        if (hitTarget >= 0) {
                                                                // handleAsteroidHit must run before flashAsteroid. The
                                                                // win check for a blue target counts non-flashing
                                                                // items and expects the one just hit to be among
                                                                // them (count == 1). If the flash were set first,
                                                                // the last blue hit would count 0 and never end the
                                                                // game.
                                                                handleAsteroidHit(hitTarget, items, activeImg);
                                                                flashAsteroid(hitTarget, items);
                                                                // The laser ends on a hit, and continue skips the
                                                                // off-screen test for the entry just removed.
                                                                removeLaserAt(i, lasers, items, animatedOverlay);
                                                                continue;
                                                        }

                                                        // Unlike asteroids and the ship, lasers do not wrap;
                                                        // one whose tip leaves the image is removed.
                                                        boolean offScreen = laser.x2 < 0 || laser.x2 >= imageWidth
                                                                        || laser.y2 < 0 || laser.y2 >= imageHeight;

                                                        if (offScreen) {
                                                                removeLaserAt(i, lasers, items, animatedOverlay);
                                                        } else {
                                                                // A fresh Line ROI replaces the old one in the
                                                                // laser's slot each frame.
                                                                Roi updatedLaser = createLaserRoi(
                                                                                laser.x1, laser.y1, laser.x2, laser.y2);
                                                                animatedOverlay.set(updatedLaser, laser.overlayIndex);
                                                        }
                                                }
                                        }

                                        // Runs on every frame, paused or not, so a bad hit that
                                        // ends the game still has its LUT restored after the
                                        // flash.
                                        updateLutFlashState(activeImg);
                                        // A newly added panel starts at (0, 0), so panels are
                                        // fitted and centred on every frame.
                                        fitPanelTextToImageWidth(animatedOverlay, imageWidth);
                                        centerPanelOverlayItems(animatedOverlay, imageWidth, imageHeight);
                                }

                                // The overlay is handed to the image on the event thread outside
                                // the lock, and only while the window still exists.
                                EventQueue.invokeLater(() -> {
                                        if (activeImg.getWindow() != null) {
                                                activeImg.setOverlay(animatedOverlay);
                                                activeImg.updateAndDraw();
                                        }
                                });

                                long elapsed = System.currentTimeMillis() - frameStart;
                                // Sleeps what is left of the 33 ms frame; a frame that took longer
                                // starts the next one at once.
                                long sleepFor = frameTimeMs - elapsed;
                                if (sleepFor > 0) {
                                        try {
                                                Thread.sleep(sleepFor);
                                        } catch (InterruptedException ex) {
                                                // Restores the interrupt flag and leaves the loop so
                                                // the teardown below runs.
                                                Thread.currentThread().interrupt();
                                                break;
                                        }
                                }
                        }

                        // Teardown after the loop resets the shared game state, restores any
                        // flashed LUT, removes the key dispatcher and clears the overlay. It runs
                        // whether the loop ended by ESC, interrupt or window close.
                        animationRunning = false;
                        activeAnimatedOverlay = null;
                        activeImage = null;
                        shipOverlayIndex = -1;
                        shipVelocityX = 0.0;
                        shipVelocityY = 0.0;
                        gamePaused = false;
                        gameOver = false;
                        pauseOverlayText = PAUSED_TEXT;
                        goodAsteroidsRemaining = 0;
                        // Puts back the colour model saved by a bad-hit flash that was still
                        // running when the loop ended.
                        restorePreviousLutIfNeeded(activeImg);
                        activeLasers = new ArrayList<LaserItem>();
                        // Removes the global key dispatcher so the game keys stop being consumed.
                        unbindKeyControls();
                        // This overlay clear is the queued task that awaitPreviousAnimationEnd
                        // waits for.
                        EventQueue.invokeLater(() -> {
                                if (activeImg.getWindow() != null) {
                                        activeImg.setOverlay(new Overlay());
                                        activeImg.updateAndDraw();
                                }
                        });
                        IJ.showStatus("Animation stopped on: " + activeImg.getTitle());
                }, "OverlayAnimator");

                // Daemon, so a game left running does not keep the JVM alive.
                animationThread.setDaemon(true);
                animationThread.start();
        }

        /**
         * Called by ESC on the event thread and by run; clearing animationRunning ends the loop at
         * its next check, and the interrupt cuts short its sleep.
         */
        private void stopAnimation() {
                animationRunning = false;
                gamePaused = false;
                gameOver = false;
                pauseOverlayText = PAUSED_TEXT;
                goodAsteroidsRemaining = 0;
                // The thread is kept after it is stopped, so a new start can wait for its teardown.
                Thread t = animationThread;
                if (t != null && t.isAlive()) {
                        t.interrupt();
                }
        }

        /**
         * Stops a running game and waits for its thread, then for the overlay clear its teardown
         * queued on the event thread. On the event thread itself it only stops the game.
         */
        private void awaitPreviousAnimationEnd() {
                Thread previous = animationThread;
                stopAnimation();
                // EventQueue.invokeAndWait may not be called on the event thread, so there the
                // method returns right after stopping the game.
                if (previous == null || EventQueue.isDispatchThread()) {
                        return;
                }
                try {
                        previous.join();
                        // The event queue runs tasks in order and the teardown queued its overlay
                        // clear before the thread ended, so once this empty task finishes that
                        // clear has run.
                        EventQueue.invokeAndWait(() -> {
                        });
                } catch (InterruptedException | InvocationTargetException ex) {
                        // The interrupt flag is restored, and run goes on without waiting further.
                        Thread.currentThread().interrupt();
                }
        }

        /**
         * Installs one dispatcher on the keyboard focus manager, which sees key events before any
         * component, and removes any earlier one first.
         */
        private void bindKeyControls(final ImagePlus activeImg) {
                unbindKeyControls();

                ImageWindow win = activeImg.getWindow();
                if (win == null) {
                        return;
                }

                final Map<Integer, KeyBinding> bindings = createKeyActions(activeImg);

                KeyEventDispatcher dispatcher = e -> {
                        // Only key presses are handled; releases and typed events pass through.
                        if (e.getID() != KeyEvent.KEY_PRESSED) {
                                return false;
                        }
                        // Keys are handled only while the bound image window has focus, so typing
                        // elsewhere is untouched.
                        if (boundWindow == null || !boundWindow.isFocused()) {
                                return false;
                        }

                        KeyBinding binding = bindings.get(e.getKeyCode());
                        if (binding == null) {
                                return false;
                        }

                        // The action runs on the event thread, where the focus manager calls
                        // dispatchers.
                        binding.action.run();
                        // Returning true ends dispatch, so these keys reach nothing else while the
                        // game window has focus.
                        if (binding.consumeEvent) {
                                e.consume();
                                return true;
                        }
                        return false;
                };

                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);

                ImageCanvas canvas = win.getCanvas();
                if (canvas != null) {
                        // The canvas is made focusable and asked for focus so the window can hold
                        // focus for the check in the dispatcher.
                        canvas.setFocusable(true);
                        canvas.requestFocusInWindow();
                        boundCanvas = canvas;
                }

                boundWindow = win;
                boundKeyDispatcher = dispatcher;
        }

        /**
         * Maps key codes to actions: ESC stops the game, LEFT and RIGHT rotate, UP thrusts, SPACE
         * fires, P pauses, and DOWN is bound to nothing so it is consumed and has no other effect.
         */
        private Map<Integer, KeyBinding> createKeyActions(final ImagePlus activeImg) {
                Map<Integer, KeyBinding> map = new HashMap<Integer, KeyBinding>();

                map.put(KeyEvent.VK_ESCAPE, new KeyBinding(() -> {
                        stopAnimation();
                        IJ.showStatus("Animation stopped by ESC: " + activeImg.getTitle());
                }, true));

                map.put(KeyEvent.VK_LEFT,
                                new KeyBinding(() -> rotateShip(-SHIP_ROTATION_STEP), true));

                map.put(KeyEvent.VK_RIGHT,
                                new KeyBinding(() -> rotateShip(SHIP_ROTATION_STEP), true));

                map.put(KeyEvent.VK_UP,
                                new KeyBinding(this::applyShipThrust, true));

                map.put(KeyEvent.VK_SPACE,
                                new KeyBinding(this::fireLaser, true));

                map.put(KeyEvent.VK_P,
                                new KeyBinding(() -> togglePause(activeImg), true));

                map.put(KeyEvent.VK_DOWN, new KeyBinding(() -> {
                }, true));

                return map;
        }

        private void togglePause(ImagePlus activeImg) {
                // Under the lock so the frame step reads gamePaused and pauseOverlayText together;
                // after game over, P changes nothing and only ESC leaves.
                synchronized (overlayLock) {
                        if (gameOver) {
                                IJ.showStatus("Game over: " + activeImg.getTitle() + " (press ESC)");
                                return;
                        }
                        gamePaused = !gamePaused;
                        if (gamePaused) {
                                pauseOverlayText = PAUSED_TEXT;
                        }
                }
                IJ.showStatus((gamePaused ? "Paused: " : "Resumed: ") + activeImg.getTitle());
        }

        /**
         * Fields are cleared, so a second call has nothing left to remove.
         */
        private void unbindKeyControls() {
                KeyEventDispatcher dispatcher = boundKeyDispatcher;
                if (dispatcher != null) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
                }

                Component canvas = boundCanvas;
                if (canvas != null) {
                        canvas.setFocusable(true);
                }

                boundWindow = null;
                boundCanvas = null;
                boundKeyDispatcher = null;
        }

        /**
         * Any ROI without a type property becomes an asteroid. Each asteroid is bad with probability
         * 0.10, then more are forced bad until at least min(6, n) are. With 10 items, at least 6
         * are bad and at most 4 good.
         */
        private void initializeOverlayTypes(Overlay overlay) {
                List<Roi> asteroidRois = new ArrayList<Roi>();
                for (int i = 0; i < overlay.size(); i++) {
                        Roi roi = overlay.get(i);
                        if (roi == null) {
                                continue;
                        }

                        // Untyped ROIs are tagged here so the animation's type checks find them as
                        // asteroids.
                        if (roi.getProperty(OVERLAY_TYPE_PROPERTY) == null) {
                                roi.setProperty(OVERLAY_TYPE_PROPERTY, ASTEROID_TYPE);
                        }

                        if (ASTEROID_TYPE.equals(getOverlayType(roi))) {
                                asteroidRois.add(roi);
                        }
                }

                if (asteroidRois.isEmpty()) {
                        return;
                }

                // bad is parallel to asteroidRois, index for index.
                boolean[] bad = new boolean[asteroidRois.size()];
                int badCount = 0;

                for (int i = 0; i < asteroidRois.size(); i++) {
                        if (RNG.nextDouble() < 0.10) {
                                bad[i] = true;
                                badCount++;
                        }
                }

                int minBad = Math.min(6, asteroidRois.size());
                // Terminates because minBad never exceeds the number of asteroids.
                while (badCount < minBad) {
                        int pick = RNG.nextInt(asteroidRois.size());
                        if (!bad[pick]) {
                                bad[pick] = true;
                                badCount++;
                        }
                }

                // Bad asteroids get red and good ones green, both filled at alpha 220 of 255, and
                // each gets a kind property that the hit logic reads.
                for (int i = 0; i < asteroidRois.size(); i++) {
                        Roi roi = asteroidRois.get(i);
                        if (bad[i]) {
                                roi.setFillColor(new Color(255, 0, 0, 220));
                                roi.setStrokeColor(Color.RED);
                                roi.setProperty(ASTEROID_KIND_PROPERTY, ASTEROID_KIND_BAD);
                        } else {
                                roi.setFillColor(new Color(0, 255, 0, 220));
                                roi.setStrokeColor(Color.GREEN);
                                roi.setProperty(ASTEROID_KIND_PROPERTY, ASTEROID_KIND_GOOD);
                        }
                        roi.setStrokeWidth(2.0);
                }
        }

        /**
         * A missing type property is treated as an asteroid, matching initializeOverlayTypes.
         */
        private String getOverlayType(Roi roi) {
                String value = roi.getProperty(OVERLAY_TYPE_PROPERTY);
                return value == null ? ASTEROID_TYPE : value;
        }

        /**
         * Resets the ship to the image centre pointing up, since y grows downward, with an initial
         * drift of (0, -0.4) px/frame. An existing ship ROI is replaced in place so its index is
         * kept.
         */
        private void addOrUpdateShipTriangle(Overlay overlay, ImagePlus activeImg) {
                shipCenterX = activeImg.getWidth() / 2.0;
                shipCenterY = activeImg.getHeight() / 2.0;
                shipDirectionAngle = SHIP_INITIAL_ANGLE;
                shipVelocityX = Math.cos(shipDirectionAngle) * SHIP_INITIAL_THRUST;
                shipVelocityY = Math.sin(shipDirectionAngle) * SHIP_INITIAL_THRUST;
                Roi triangle = createShipTriangle(shipCenterX, shipCenterY, shipDirectionAngle);

                // Only the first ship ROI found is replaced; with none, the triangle is appended
                // at the end.
                for (int i = 0; i < overlay.size(); i++) {
                        Roi r = overlay.get(i);
                        if (r != null && SHIP_TYPE.equals(getOverlayType(r))) {
                                overlay.set(triangle, i);
                                return;
                        }
                }

                overlay.add(triangle);
        }

        /**
         * Vertices are defined with x pointing forward, tip (20, 0) and rear corners (-10, -10)
         * and (-10, 10), then rotated by the heading, moved to the centre and rounded. At heading
         * -PI/2 and centre (100, 100) this gives (100, 80), (90, 110) and (110, 110).
         */
        private Roi createShipTriangle(double centerX, double centerY, double angleRad) {
                double tipX = SHIP_LENGTH * 2.0 / 3.0;
                double rearX = -SHIP_LENGTH / 3.0;
                double halfWidth = SHIP_BASE_WIDTH / 2.0;

                double[] baseX = new double[] { tipX, rearX, rearX };
                double[] baseY = new double[] { 0.0, -halfWidth, halfWidth };

                int[] xPoints = new int[3];
                int[] yPoints = new int[3];

                double cosA = Math.cos(angleRad);
                double sinA = Math.sin(angleRad);

                for (int i = 0; i < 3; i++) {
                        double x = baseX[i] * cosA - baseY[i] * sinA;
                        double y = baseX[i] * sinA + baseY[i] * cosA;
                        xPoints[i] = (int) Math.round(centerX + x);
                        yPoints[i] = (int) Math.round(centerY + y);
                }

                PolygonRoi roi = new PolygonRoi(xPoints, yPoints, 3, Roi.POLYGON);
                roi.setFillColor(new Color(255, 105, 0, 80));
                roi.setStrokeColor(new Color(255, 105, 0));
                roi.setStrokeWidth(2.0);
                roi.setName("type-1-triangle");
                roi.setProperty(OVERLAY_TYPE_PROPERTY, SHIP_TYPE);
                return roi;
        }

        private void rotateShip(double radians) {
                Overlay overlay = activeAnimatedOverlay;
                ImagePlus activeImg = activeImage;
                // Under the lock, as in fireLaser, so the animation thread cannot shift or
                // remove overlay slots between reading the ship's index and setting it.
                synchronized (overlayLock) {
                        int index = shipOverlayIndex;
                        // Paused games ignore rotation.
                        if (gamePaused) {
                                return;
                        }
                        if (overlay == null || activeImg == null || index < 0 || index >= overlay.size()) {
                                return;
                        }

                        shipDirectionAngle += radians;
                        Roi triangle = createShipTriangle(shipCenterX, shipCenterY, shipDirectionAngle);
                        overlay.set(triangle, index);
                }

                // The overlay is pushed to the image at once so the turn shows without waiting for
                // the next frame.
                EventQueue.invokeLater(() -> {
                        if (activeImg.getWindow() != null) {
                                activeImg.setOverlay(overlay);
                                activeImg.updateAndDraw();
                        }
                });
        }

        /**
         * Adds 0.7 px/frame along the heading; with the ship pointing up and velocity (0, -0.4),
         * one press gives (0, -1.1). Only velocity changes, and the loop applies it on the next
         * frame.
         */
        private void applyShipThrust() {
                if (gamePaused) {
                        return;
                }

                if (shipOverlayIndex < 0 || activeImage == null || activeAnimatedOverlay == null) {
                        return;
                }

                shipVelocityX += Math.cos(shipDirectionAngle) * SHIP_THRUST_STEP;
                shipVelocityY += Math.sin(shipDirectionAngle) * SHIP_THRUST_STEP;
        }

        /**
         * The laser starts at the ship's tip, 20 px ahead of the centre, and its tip lies 12 px
         * further along the heading; it moves 10 px per frame in that direction.
         */
        private void fireLaser() {
                Overlay overlay = activeAnimatedOverlay;
                ImagePlus activeImg = activeImage;
                List<LaserItem> lasers = activeLasers;
                if (gamePaused) {
                        return;
                }
                if (overlay == null || activeImg == null || shipOverlayIndex < 0 || lasers == null) {
                        return;
                }

                double dirX = Math.cos(shipDirectionAngle);
                double dirY = Math.sin(shipDirectionAngle);

                double startOffset = SHIP_LENGTH * 2.0 / 3.0;
                double x1 = shipCenterX + dirX * startOffset;
                double y1 = shipCenterY + dirY * startOffset;
                double x2 = x1 + dirX * LASER_LENGTH;
                double y2 = y1 + dirY * LASER_LENGTH;

                // The add and the read of its slot share the lock, so no removal can shift the
                // overlay between them and size - 1 is the new laser's slot.
                synchronized (overlayLock) {
                        Roi laser = createLaserRoi(x1, y1, x2, y2);
                        overlay.add(laser);
                        int laserIndex = overlay.size() - 1;
                        lasers.add(
                                        new LaserItem(laserIndex, x1, y1, x2, y2, dirX * LASER_SPEED_PER_FRAME,
                                                        dirY * LASER_SPEED_PER_FRAME));
                }
        }

        /**
         * A red 2 px Line tagged as a laser so type searches can tell it apart.
         */
        private Roi createLaserRoi(double x1, double y1, double x2, double y2) {
                Line laser = new Line(x1, y1, x2, y2);
                laser.setStrokeColor(Color.RED);
                laser.setStrokeWidth(2.0);
                laser.setProperty(OVERLAY_TYPE_PROPERTY, LASER_TYPE);
                return laser;
        }

        /**
         * Created at (0, 0); fitPanelTextToImageWidth and centerPanelOverlayItems size and place
         * it on later frames.
         */
        private TextRoi buildOverlayPanel(String text, Color textColor) {
                TextRoi roi = new TextRoi(0, 0, text, PANEL_BASE_FONT.deriveFont(22.0f));
                roi.setStrokeColor(textColor);
                roi.setFillColor(new Color(80, 80, 80, 170));
                roi.setProperty(OVERLAY_TYPE_PROPERTY, PANEL_TYPE);
                roi.setName("type-4-panel");
                return roi;
        }

        /**
         * Each failure returns SansSerif bold 22. A font from Font.createFont has size 1, so the
         * loaded one is derived to plain 22.
         */
        private static Font loadPanelBaseFont() {
                debug_log("[Asteroids_Game] Attempting to load TYPE_4 panel font from resource: "
                                + PANEL_FONT_RESOURCE_PATH);

                // Both lookups are only logged; the stream below uses the class-relative absolute
                // path.
                URL classPathResource = Asteroids_.class.getResource(PANEL_FONT_RESOURCE_PATH);
                URL classLoaderResource = Asteroids_.class.getClassLoader()
                                .getResource(PANEL_FONT_RESOURCE_NAME);
                debug_log("[Asteroids_Game] getResource('" + PANEL_FONT_RESOURCE_PATH + "') => "
                                + classPathResource);
                debug_log("[Asteroids_Game] ClassLoader.getResource('" + PANEL_FONT_RESOURCE_NAME + "') => "
                                + classLoaderResource);

                try (var in = Asteroids_.class.getResourceAsStream(PANEL_FONT_RESOURCE_PATH)) {
                        if (in == null) {
                                debug_log("[Asteroids_Game] Font stream is null for " + PANEL_FONT_RESOURCE_PATH
                                                + ". Falling back to SansSerif bold 22.");
                                return new Font(Font.SANS_SERIF, Font.BOLD, 22);
                        }
                        Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                        debug_log("[Asteroids_Game] Loaded font successfully. Family='" + font.getFamily()
                                        + "' Name='" + font.getFontName() + "'.");
                        return font.deriveFont(Font.PLAIN, 22.0f);
                } catch (FontFormatException ex) {
                        debug_log("[Asteroids_Game] Font format error while loading "
                                        + PANEL_FONT_RESOURCE_PATH + ": " + ex);
                        for (StackTraceElement ste : ex.getStackTrace()) {
                                debug_log("[Asteroids_Game]   at " + ste.toString());
                        }
                        return new Font(Font.SANS_SERIF, Font.BOLD, 22);
                } catch (IOException ex) {
                        debug_log("[Asteroids_Game] IO error while loading "
                                        + PANEL_FONT_RESOURCE_PATH + ": " + ex);
                        for (StackTraceElement ste : ex.getStackTrace()) {
                                debug_log("[Asteroids_Game]   at " + ste.toString());
                        }
                        return new Font(Font.SANS_SERIF, Font.BOLD, 22);
                }
        }

        /**
         * Centres every panel ROI and clamps the corner at 0 when a panel is larger than the
         * image; in a 300 x 200 image a 200 x 80 panel goes to (50, 60).
         */
        private void centerPanelOverlayItems(Overlay overlay, int imageWidth, int imageHeight) {
                for (int i = 0; i < overlay.size(); i++) {
                        Roi roi = overlay.get(i);
                        if (roi == null || !PANEL_TYPE.equals(getOverlayType(roi))) {
                                continue;
                        }

                        Rectangle bounds = roi.getBounds();
                        int x = Math.max(0, (imageWidth - bounds.width) / 2);
                        int y = Math.max(0, (imageHeight - bounds.height) / 2);
                        roi.setLocation(x, y);
                }
        }

        /**
         * Leaves 10 px on each side, with at least 40 px available; a 200 px image allows 180 px
         * of text width.
         */
        private void fitPanelTextToImageWidth(Overlay overlay, int imageWidth) {
                int availableWidth = Math.max(40, imageWidth - 20);

                for (int i = 0; i < overlay.size(); i++) {
                        Roi roi = overlay.get(i);
                        if (!(roi instanceof TextRoi) || !PANEL_TYPE.equals(getOverlayType(roi))) {
                                continue;
                        }

                        TextRoi textRoi = (TextRoi) roi;
                        String text = textRoi.getText();
                        Font currentFont = textRoi.getCurrentFont();

                        int fitSize = currentFont.getSize();
                        // Steps the font down one point at a time, measuring a throwaway TextRoi,
                        // and stops at the first size that fits or at 10 whether it fits or not.
                        while (fitSize > 10) {
                                Font testFont = currentFont.deriveFont((float) fitSize);
                                TextRoi measured = new TextRoi(0, 0, text, testFont);
                                if (measured.getBounds().width <= availableWidth) {
                                        break;
                                }
                                fitSize--;
                        }

                        // When the current size already fits nothing is replaced, so after the
                        // first shrink later frames leave the panel as it is.
                        if (fitSize == currentFont.getSize()) {
                                continue;
                        }

                        // The replacement keeps position, colours, type and name so centring and
                        // type searches still find it.
                        TextRoi replacement = new TextRoi(roi.getBounds().x, roi.getBounds().y, text,
                                        currentFont.deriveFont((float) fitSize));
                        replacement.setStrokeColor(roi.getStrokeColor());
                        replacement.setFillColor(roi.getFillColor());
                        replacement.setProperty(OVERLAY_TYPE_PROPERTY, PANEL_TYPE);
                        replacement.setName(roi.getName());
                        overlay.set(replacement, i);
                }
        }

        /**
         * Searches from the end and returns the last match, or -1 when none exists.
         */
        private int findOverlayIndexByType(Overlay overlay, String type) {
                for (int i = overlay.size() - 1; i >= 0; i--) {
                        Roi roi = overlay.get(i);
                        if (roi != null && type.equals(getOverlayType(roi))) {
                                return i;
                        }
                }
                return -1;
        }

        /**
         * Rounds the point and returns the first active item whose ROI shape contains it, in items
         * order, or -1; flashing items are skipped.
         */
        private int findAsteroidHitAt(double x, double y, List<AnimatedItem> items) {
                int px = (int) Math.round(x);
                int py = (int) Math.round(y);

                for (int i = 0; i < items.size(); i++) {
                        AnimatedItem item = items.get(i);
                        if (item.flashFramesRemaining > 0) {
                                continue;
                        }
                        if (item.roi.contains(px, py)) {
                                return i;
                        }
                }

                return -1;
        }

        /**
         * Applies scoring and end-of-game rules by the hit ROI's kind, then updates the slice
         * label; game over and win both set gamePaused, so the next frame shows the panel with the
         * new text.
         */
        private void handleAsteroidHit(int hitItemIndex, List<AnimatedItem> items, ImagePlus activeImg) {
                if (hitItemIndex < 0 || hitItemIndex >= items.size()) {
                        return;
                }

                Roi hitRoi = items.get(hitItemIndex).roi;
                String kind = hitRoi.getProperty(ASTEROID_KIND_PROPERTY);

                if (ASTEROID_KIND_GOOD.equals(kind)) {
                        score += 10;
                        // Math.max keeps the counter at 0 or above.
                        goodAsteroidsRemaining = Math.max(0, goodAsteroidsRemaining - 1);
                        if (goodAsteroidsRemaining == 0) {
                                // The good asteroid just hit is not yet flashing but is not bad,
                                // so it stays unchanged.
                                promoteRemainingBadToBlue(items);
                        }
                } else if (ASTEROID_KIND_BAD.equals(kind)) {
                        ships = Math.max(0, ships - 1);
                        triggerBadHitLutFlash(activeImg);
                        if (ships == 0) {
                                gameOver = true;
                                gamePaused = true;
                                pauseOverlayText = "GAME OVER\nPress ESC to exit";
                        }
                } else if (ASTEROID_KIND_BLUE.equals(kind)) {
                        score += 100;
                        // After promotion every active item is blue, so a count of 1 means the
                        // asteroid just hit was the last one.
                        if (countActiveAsteroids(items) == 1) {
                                gameOver = true;
                                gamePaused = true;
                                pauseOverlayText = "YOU WIN\nPress ESC to exit";
                        }
                }

                updateSliceMetadata(activeImg);
        }

        /**
         * The current colour model is saved only when no flash is running, so a second hit during
         * a flash keeps the original one; every bad hit restarts the count at 6 frames, about 200
         * ms.
         */
        private void triggerBadHitLutFlash(ImagePlus activeImg) {
                if (activeImg == null || activeImg.getProcessor() == null) {
                        return;
                }

                if (lutFlashFramesRemaining <= 0) {
                        previousLutColorModel = activeImg.getProcessor().getColorModel();
                        IJ.run(activeImg, "Red Hot", "");
                }
                lutFlashFramesRemaining = 6;
        }

        /**
         * Counts down once per frame and restores the saved LUT on the frame it reaches 0.
         */
        private void updateLutFlashState(ImagePlus activeImg) {
                if (lutFlashFramesRemaining <= 0) {
                        return;
                }

                lutFlashFramesRemaining--;
                if (lutFlashFramesRemaining == 0) {
                        restorePreviousLutIfNeeded(activeImg);
                }
        }

        /**
         * Without a processor the flash state is simply dropped; otherwise the saved model is
         * applied and the image redrawn.
         */
        private void restorePreviousLutIfNeeded(ImagePlus activeImg) {
                if (activeImg == null || activeImg.getProcessor() == null) {
                        lutFlashFramesRemaining = 0;
                        previousLutColorModel = null;
                        return;
                }

                if (previousLutColorModel != null) {
                        activeImg.getProcessor().setColorModel(previousLutColorModel);
                        activeImg.updateAndDraw();
                }

                lutFlashFramesRemaining = 0;
                previousLutColorModel = null;
        }

        /**
         * Counted once at game start from the kind property of each animated asteroid.
         */
        private int countGoodAsteroids(List<AnimatedItem> items) {
                int count = 0;
                for (AnimatedItem item : items) {
                        if (ASTEROID_KIND_GOOD.equals(item.roi.getProperty(ASTEROID_KIND_PROPERTY))) {
                                count++;
                        }
                }
                return count;
        }

        /**
         * Flashing items are skipped, since they are removed within three frames anyway.
         */
        private void promoteRemainingBadToBlue(List<AnimatedItem> items) {
                for (AnimatedItem item : items) {
                        if (item.flashFramesRemaining > 0) {
                                continue;
                        }
                        if (!ASTEROID_KIND_BAD.equals(item.roi.getProperty(ASTEROID_KIND_PROPERTY))) {
                                continue;
                        }
                        item.roi.setProperty(ASTEROID_KIND_PROPERTY, ASTEROID_KIND_BLUE);
                        item.roi.setStrokeColor(new Color(40, 120, 255));
                        item.roi.setFillColor(new Color(40, 120, 255, 220));
                }
        }

        /**
         * Counts items that are not flashing, that is, asteroids still in play.
         */
        private int countActiveAsteroids(List<AnimatedItem> items) {
                int count = 0;
                for (AnimatedItem item : items) {
                        if (item.flashFramesRemaining == 0) {
                                count++;
                        }
                }
                return count;
        }

        /**
         * Writes score and ships into the label of the current slice, then calls repaintWindow.
         */
        private void updateSliceMetadata(ImagePlus activeImg) {
                if (activeImg == null || activeImg.getStack() == null) {
                        return;
                }
                String label = "Score: " + score + " | Ships: " + ships;
                activeImg.getStack().setSliceLabel(label, activeImg.getCurrentSlice());
                activeImg.repaintWindow();
        }

        /**
         * Turns the asteroid white and starts its 3-frame countdown; the frame loop removes it
         * when the count reaches 0.
         */
        private void flashAsteroid(int hitItemIndex, List<AnimatedItem> items) {
                if (hitItemIndex < 0 || hitItemIndex >= items.size()) {
                        return;
                }

                AnimatedItem hitItem = items.get(hitItemIndex);
                hitItem.roi.setStrokeColor(Color.WHITE);
                hitItem.roi.setFillColor(new Color(255, 255, 255, 220));
                hitItem.flashFramesRemaining = ASTEROID_FLASH_FRAMES;
        }

        /**
         * The entry leaves its list first, then its slot is removed from the overlay and later
         * slots shift down.
         */
        private void removeAnimatedItemAt(int itemIndex, List<AnimatedItem> items,
                        List<LaserItem> lasers, Overlay animatedOverlay) {
                AnimatedItem removed = items.remove(itemIndex);
                removeOverlayAt(removed.overlayIndex, items, lasers, animatedOverlay);
        }

        private void removeLaserAt(int laserIndex, List<LaserItem> lasers, List<AnimatedItem> items,
                        Overlay animatedOverlay) {
                LaserItem removed = lasers.remove(laserIndex);
                removeOverlayAt(removed.overlayIndex, items, lasers, animatedOverlay);
        }

        /**
         * Keeps every stored slot in step with the overlay: after slot k is removed, each ship,
         * item or laser slot above k drops by one. With the ship at 10 and a laser at 12, removing
         * slot 11 leaves the ship at 10 and moves the laser to 11. Panels are not tracked, since
         * they are found by type each frame.
         */
        private void removeOverlayAt(int overlayIndex, List<AnimatedItem> items, List<LaserItem> lasers,
                        Overlay animatedOverlay) {
                if (overlayIndex >= 0 && overlayIndex < animatedOverlay.size()) {
                        animatedOverlay.remove(overlayIndex);
                }

                if (shipOverlayIndex > overlayIndex) {
                        shipOverlayIndex--;
                }

                for (AnimatedItem candidate : items) {
                        if (candidate.overlayIndex > overlayIndex) {
                                candidate.overlayIndex--;
                        }
                }

                for (LaserItem candidate : lasers) {
                        if (candidate.overlayIndex > overlayIndex) {
                                candidate.overlayIndex--;
                        }
                }
        }

        /**
         * Pairs a key action with whether its event is consumed; every binding made in
         * createKeyActions consumes.
         */
        private static class KeyBinding {

                private final Runnable action;

                private final boolean consumeEvent;

                private KeyBinding(Runnable action, boolean consumeEvent) {
                        this.action = action;
                        this.consumeEvent = consumeEvent;
                }
        }

}
