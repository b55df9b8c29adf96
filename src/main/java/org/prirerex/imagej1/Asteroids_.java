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

        private static final String OVERLAY_TYPE_PROPERTY = "overlayType";

        private static final String TYPE_0 = "0";

        private static final String TYPE_1 = "1";

        private static final String TYPE_2 = "2";

        private static final String TYPE_4 = "4";

        private static final String TYPE_0_KIND_PROPERTY = "type0Kind";

        private static final String TYPE_0_KIND_GOOD = "good";

        private static final String TYPE_0_KIND_BAD = "bad";

        private static final String TYPE_0_KIND_BLUE = "blue";

        private static final String TYPE_4_PANEL_FONT_RESOURCE_NAME = "Commodore Pixelized v1.2.ttf";

        private static final String TYPE_4_PANEL_FONT_RESOURCE_PATH = "/" + TYPE_4_PANEL_FONT_RESOURCE_NAME;

        private static final double TYPE_1_LENGTH = 30.0;

        private static final double TYPE_1_BASE_WIDTH = 20.0;

        private static final double TYPE_1_INITIAL_ANGLE = -Math.PI / 2.0;

        /**
         * Radians added or subtracted per LEFT/RIGHT key press.
         */
        private static final double TYPE_1_ROTATION_STEP = 0.20943951023931953;

        private static final double TYPE_1_THRUST_STEP = 0.7;

        private static final double TYPE_1_INITIAL_THRUST = 0.4;

        private static final double TYPE_2_LENGTH = 12.0;

        private static final double TYPE_2_SPEED_PER_FRAME = 10.0;

        private static final int TYPE_0_FLASH_FRAMES = 3;

        private static final String START_INSTRUCTIONS = "** ASTEROIDS GAME **\n\n"
                        + "Shoot green asteroids\n\n" + "Move ship:\n" + "LEFT/RIGHT: rotate\n" + "UP: thrust\n"
                        + "SPACE: Fire\n\n" + "Press P to start or pause";

        private static final String PAUSED_TEXT = "PAUSED\nPress P to resume";

        /**
         * Shared state is static and volatile because it is read and written by both the event
         * thread, through key handlers, and the animation thread.
         */
        private static volatile Thread animationThread;

        private static volatile boolean animationRunning;

        private static volatile boolean gamePaused;

        private static volatile boolean gameOver;

        private static volatile String pauseOverlayText = PAUSED_TEXT;

        private static volatile int ships = 3;

        private static volatile int score = 0;

        private static volatile int goodType0Remaining = 0;

        private static final int TARGET_FPS = 30;

        private static volatile ImageWindow boundWindow;

        private static volatile Component boundCanvas;

        private static volatile KeyEventDispatcher boundKeyDispatcher;

        private static volatile Overlay activeAnimatedOverlay;

        private static volatile ImagePlus activeImage;

        /**
         * -1 means no ship is in the animated overlay.
         */
        private static volatile int type1OverlayIndex = -1;

        private static volatile double type1CenterX;

        private static volatile double type1CenterY;

        private static volatile double type1DirectionAngle = TYPE_1_INITIAL_ANGLE;

        private static volatile double type1VelocityX;

        private static volatile double type1VelocityY;

        /**
         * Holds the same list the animation thread iterates, so lasers fired from the key handler
         * appear in the loop.
         */
        private static volatile List<LaserItem> activeType2Lasers = new ArrayList<>();

        private static volatile int lutFlashFramesRemaining = 0;

        private static volatile ColorModel previousLutColorModel;

        private static volatile boolean debugLoggingEnabled;

        private static final Object overlayLock = new Object();

        private static final Random RNG = new Random();

        private static final Font TYPE_4_PANEL_BASE_FONT = loadType4PanelBaseFont();

        /**
         * x and y are doubles so sub-pixel motion accumulates between frames. They are rounded
         * only when placing the ROI. overlayIndex is mutable because removals shift it.
         */
        private static class AnimatedItem {

                private int overlayIndex;

                private final Roi roi;

                private double x;

                private double y;

                private final int width;

                private final int height;

                private final double vx;

                private final double vy;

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
         * Tracks a laser's overlay slot and both end points, all moved by the same per-frame
         * velocity.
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
                String macroOptions = Macro.getOptions();
                debugLoggingEnabled = isDebugEnabled(arg) || isDebugEnabled(macroOptions);
                debug_log("run arg='" + arg + "' macroOptions='" + macroOptions + "'");
                // With no image open, the setup macro is expected to open one. The code below uses
                // the current image without a null check.
                if (WindowManager.getImageCount() < 1) {
                        runSetupGameMacroFromResources();
                }
                ImagePlus activeImg = WindowManager.getCurrentImage();
                // A running game's teardown resets the shared state and clears its overlay, so
                // it must end before this game reads the overlay and sets up that state.
                awaitPreviousAnimationEnd();
                // A fixed seed makes the generated layout and the good/bad assignment the same on
                // every run.
                RNG.setSeed(42L);
                activateFrontmostWindow(activeImg);
                Overlay overlay = activeImg.getOverlay();
                if (overlay == null || overlay.size() == 0) {
                        Overlay randomOverlay = new Overlay();
                        int w = activeImg.getWidth();
                        int h = activeImg.getHeight();
                        int count = 10;
                        for (int i = 0; i < count; i++) {
                                // Sizes run 10 to 50 px. maxX and maxY are clamped at 0 so an
                                // image smaller than an item still gives nextInt a bound of at
                                // least 1.
                                int size = 10 + RNG.nextInt(41);
                                int maxX = Math.max(0, w - size);
                                int maxY = Math.max(0, h - size);
                                int x = RNG.nextInt(maxX + 1);
                                int y = RNG.nextInt(maxY + 1);
                                OvalRoi r = new OvalRoi(x, y, size, size);
                                r.setStrokeColor(Color.YELLOW);
                                r.setStrokeWidth(1.0);
                                r.setName("item-" + (i + 1));
                                r.setProperty(OVERLAY_TYPE_PROPERTY, TYPE_0);
                                randomOverlay.add(r);
                        }
                        activeImg.setOverlay(randomOverlay);
                        overlay = randomOverlay;
                }

                // Must run before startAnimation. It tags unmarked ROIs as type 0 and assigns good
                // or bad kinds, which the animation reads.
                initializeOverlayTypes(overlay);
                addOrUpdateType1Triangle(overlay, activeImg);

                bindKeyControls(activeImg);

                startAnimation(activeImg, overlay);
        }

        /**
         * Accepts "debug", "debug=true", "debug=1", "debug=yes" or "debug=on", or a bare "debug"
         * among tokens split by whitespace, commas or semicolons. The check is case-insensitive.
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
                String classSourcePath = "";
                try {
                        java.net.URL codeSourceUrl = Asteroids_.class.getProtectionDomain().getCodeSource()
                                        .getLocation();
                        classSourcePath = new File(codeSourceUrl.toURI()).getAbsolutePath();
                        debug_log("Class code source path: " + classSourcePath);
                } catch (Exception ex) {
                        debug_log("Could not resolve class code source filesystem path: " + ex.getMessage());
                }
                debug_log("Resolved /setup_game.ijm URL: " + Asteroids_.class.getResource("/setup_game.ijm"));
                // A missing macro resource simply returns. The message appears only with debug
                // logging on.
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

        private String readUtf8(InputStream in) throws IOException {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                                // Lines are rejoined with '\n' whatever the source line endings,
                                // with a trailing newline after the last line.
                                sb.append(line).append('\n');
                        }
                }
                return sb.toString();
        }

        private void activateFrontmostWindow(ImagePlus activeImg) {
                ImageWindow win = activeImg.getWindow();
                if (win == null) {
                        return;
                }

                // Focus changes are made on the event thread.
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
                // Only one animation runs at a time. The previous thread is interrupted before new
                // state is set up.
                stopAnimation();

                final int imageWidth = activeImg.getWidth();
                final int imageHeight = activeImg.getHeight();
                final double centerX = imageWidth / 2.0;
                final double centerY = imageHeight / 2.0;

                final Overlay animatedOverlay = new Overlay();
                final List<AnimatedItem> items = new ArrayList<AnimatedItem>();
                final List<LaserItem> lasers = new ArrayList<LaserItem>();
                int triangleIndex = -1;

                for (int i = 0; i < sourceOverlay.size(); i++) {
                        Roi original = sourceOverlay.get(i);
                        if (original == null) {
                                continue;
                        }

                        // Copies are animated so the ROIs of the image's own overlay are never
                        // moved. The source overlay is left untouched.
                        Roi roiCopy = (Roi) original.clone();
                        String overlayType = getOverlayType(roiCopy);
                        Rectangle b = roiCopy.getBounds();

                        if (TYPE_0.equals(overlayType)) {
                                double cx = b.x + b.width / 2.0;
                                double cy = b.y + b.height / 2.0;
                                double dx = cx - centerX;
                                double dy = cy - centerY;
                                double len = Math.sqrt(dx * dx + dy * dy);
                                // An item centred exactly on the image centre has no outward
                                // direction. It gets an angle spread by its overlay position
                                // instead, e.g. i = 2 of 10 gives 2π·2/10 ≈ 1.26 rad.
                                if (len < 1e-6) {
                                        double angle = 2.0 * Math.PI * i / Math.max(1, sourceOverlay.size());
                                        dx = Math.cos(angle);
                                        dy = Math.sin(angle);
                                } else {
                                        dx /= len;
                                        dy /= len;
                                }

                                // Speed is in px per second, 20 to 44 by i % 7, then divided by
                                // TARGET_FPS for px per frame. For example, i = 3 gives 32 px/s,
                                // about 1.07 px/frame.
                                double speed = 20.0 + (i % 7) * 4.0;
                                double vx = dx * (speed / TARGET_FPS);
                                double vy = dy * (speed / TARGET_FPS);

                                // animatedOverlay.size() before the add below is the index this
                                // ROI is about to take.
                                items.add(new AnimatedItem(animatedOverlay.size(), roiCopy, b.x, b.y, b.width,
                                                b.height, vx, vy));
                        } else if (TYPE_1.equals(overlayType)) {
                                triangleIndex = animatedOverlay.size();
                        }

                        animatedOverlay.add(roiCopy);
                }

                fitType4TextToImageWidth(animatedOverlay, imageWidth);
                centerType4OverlayItems(animatedOverlay, imageWidth, imageHeight);

                // With nothing to move, no thread starts and the shared game state is left as
                // stopAnimation set it.
                if (items.isEmpty() && triangleIndex < 0) {
                        IJ.showStatus("No animatable overlay items available.");
                        return;
                }

                activeAnimatedOverlay = animatedOverlay;
                activeImage = activeImg;
                type1OverlayIndex = triangleIndex;
                activeType2Lasers = lasers;
                ships = 3;
                score = 0;
                goodType0Remaining = countGoodType0(items);
                // Each game starts paused, showing the instructions panel until P is pressed.
                gamePaused = true;
                gameOver = false;
                pauseOverlayText = START_INSTRUCTIONS;
                updateSliceMetadata(activeImg);
                animationRunning = true;
                animationThread = new Thread(() -> {
                        long frameTimeMs = 1000L / TARGET_FPS;
                        IJ.showStatus("Paused: " + activeImg.getTitle() + " (press P to start)");

                        while (animationRunning && !Thread.currentThread().isInterrupted()
                                        && activeImg.getWindow() != null) {

                                long frameStart = System.currentTimeMillis();
                                // The key handlers run on the event thread and add lasers or flip
                                // pause under this same lock. Holding it for the whole frame keeps
                                // overlay indexes and the item and laser lists consistent with
                                // each other.
                                synchronized (overlayLock) {
                                        int type4PanelIndex = findOverlayIndexByType(animatedOverlay,
                                                        TYPE_4);

                                        // The panel is added once and then found by type on later
                                        // frames. While paused, items, ship and lasers do not
                                        // move.
                                        if (gamePaused) {
                                                if (type4PanelIndex < 0) {
                                                        animatedOverlay.add(buildOverlayPanel(pauseOverlayText,
                                                                        Color.YELLOW));
                                                }
                                        } else {
                                                // Removing the panel goes through removeOverlayAt so
                                                // stored indexes after it shift down.
                                                if (type4PanelIndex >= 0) {
                                                        removeOverlayAt(type4PanelIndex, items, lasers,
                                                                        animatedOverlay);
                                                }

                                                // Walks backwards because removeAnimatedItemAt
                                                // deletes from items during the loop. A forward
                                                // index would skip the element after each removal.
                                                for (int i = items.size() - 1; i >= 0; i--) {
                                                        AnimatedItem item = items.get(i);
                                                        // A hit item stays in place, unmoving, for
                                                        // TYPE_0_FLASH_FRAMES frames and is then removed.
                                                        // While it flashes, findType0HitAt ignores it, so it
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

                                                        // Wraps to the opposite side fully outside the
                                                        // image. For example, width 512 and item width 30:
                                                        // once x exceeds 512 it jumps to -30 and slides back
                                                        // in.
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

                                                        item.roi.setLocation((int) Math.round(item.x),
                                                                        (int) Math.round(item.y));
                                                }

                                                if (type1OverlayIndex >= 0 && type1OverlayIndex < animatedOverlay.size()) {
                                                        type1CenterX += type1VelocityX;
                                                        type1CenterY += type1VelocityY;

                                                        // Works out to max(20, max(10, 10)) = 20 px. That
                                                        // equals the tip distance from the centre, the
                                                        // farthest vertex. The rear corners are about 14 px
                                                        // away. So the ship wraps only once it is fully
                                                        // off-screen at any heading.
                                                        double wrapMargin = Math.max(TYPE_1_LENGTH * 2.0 / 3.0,
                                                                        Math.max(TYPE_1_LENGTH / 3.0,
                                                                                        TYPE_1_BASE_WIDTH / 2.0));

                                                        if (type1CenterX > imageWidth + wrapMargin) {
                                                                type1CenterX = -wrapMargin;
                                                        } else if (type1CenterX < -wrapMargin) {
                                                                type1CenterX = imageWidth + wrapMargin;
                                                        }

                                                        if (type1CenterY > imageHeight + wrapMargin) {
                                                                type1CenterY = -wrapMargin;
                                                        } else if (type1CenterY < -wrapMargin) {
                                                                type1CenterY = imageHeight + wrapMargin;
                                                        }

                                                        Roi triangle = createType1Triangle(type1CenterX, type1CenterY,
                                                                        type1DirectionAngle);
                                                        // The ship is rebuilt each frame from its centre and
                                                        // angle and put back in the same overlay slot.
                                                        animatedOverlay.set(triangle, type1OverlayIndex);
                                                }

                                                // Walks backwards for the same reason, since
                                                // removeLaserAt shrinks the list while it is being
                                                // read.
                                                for (int i = lasers.size() - 1; i >= 0; i--) {
                                                        LaserItem laser = lasers.get(i);
                                                        laser.x1 += laser.vx;
                                                        laser.y1 += laser.vy;
                                                        laser.x2 += laser.vx;
                                                        laser.y2 += laser.vy;

                                                        // Only the leading end (x2, y2) is tested, rounded
                                                        // to a pixel. At 10 px/frame, a small target lying
                                                        // between two frame positions can be passed without
                                                        // a hit.
                                                        int hitTarget = findType0HitAt(laser.x2, laser.y2, items);

                                                        if (hitTarget >= 0) {
                                                                // handleType0Hit must run before flashType0Item. The
                                                                // win check for a blue target counts non-flashing
                                                                // items and expects the one just hit to be among
                                                                // them (count == 1). If the flash were set first,
                                                                // the last blue hit would count 0 and never end the
                                                                // game.
                                                                handleType0Hit(hitTarget, items, activeImg);
                                                                flashType0Item(hitTarget, items);
                                                                removeLaserAt(i, lasers, items, animatedOverlay);
                                                                continue;
                                                        }

                                                        // A laser is dropped as soon as its leading end
                                                        // leaves the image. Lasers never wrap.
                                                        boolean offScreen = laser.x2 < 0 || laser.x2 >= imageWidth
                                                                        || laser.y2 < 0 || laser.y2 >= imageHeight;

                                                        if (offScreen) {
                                                                removeLaserAt(i, lasers, items, animatedOverlay);
                                                        } else {
                                                                Roi updatedLaser = createType2LaserRoi(
                                                                                laser.x1, laser.y1, laser.x2, laser.y2);
                                                                animatedOverlay.set(updatedLaser, laser.overlayIndex);
                                                        }
                                                }
                                        }

                                        // The LUT countdown runs every frame, paused or not, so a
                                        // flash that triggers a game-over still ends.
                                        updateLutFlashState(activeImg);
                                        // Refit and recentre every frame because a panel may have
                                        // been added during this frame.
                                        fitType4TextToImageWidth(animatedOverlay, imageWidth);
                                        centerType4OverlayItems(animatedOverlay, imageWidth, imageHeight);
                                }

                                // Overlay assignment and redraw happen on the event thread. The
                                // check skips frames for a window that has since closed.
                                EventQueue.invokeLater(() -> {
                                        if (activeImg.getWindow() != null) {
                                                activeImg.setOverlay(animatedOverlay);
                                                activeImg.updateAndDraw();
                                        }
                                });

                                // Frame budget is 1000 / 30 = 33 ms. A frame that took longer
                                // starts the next one at once, without catching up.
                                long elapsed = System.currentTimeMillis() - frameStart;
                                long sleepFor = frameTimeMs - elapsed;
                                if (sleepFor > 0) {
                                        try {
                                                Thread.sleep(sleepFor);
                                        } catch (InterruptedException ex) {
                                                // Restores the interrupt flag so the loop condition
                                                // also sees it, then leaves the loop.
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
                        type1OverlayIndex = -1;
                        type1VelocityX = 0.0;
                        type1VelocityY = 0.0;
                        gamePaused = false;
                        gameOver = false;
                        pauseOverlayText = PAUSED_TEXT;
                        goodType0Remaining = 0;
                        restorePreviousLutIfNeeded(activeImg);
                        activeType2Lasers = new ArrayList<LaserItem>();
                        unbindKeyControls();
                        EventQueue.invokeLater(() -> {
                                if (activeImg.getWindow() != null) {
                                        activeImg.setOverlay(new Overlay());
                                        activeImg.updateAndDraw();
                                }
                        });
                        IJ.showStatus("Animation stopped on: " + activeImg.getTitle());
                }, "OverlayAnimator");

                // Daemon so a running game never keeps the JVM alive on exit.
                animationThread.setDaemon(true);
                animationThread.start();
        }

        private void stopAnimation() {
                animationRunning = false;
                gamePaused = false;
                gameOver = false;
                pauseOverlayText = PAUSED_TEXT;
                goodType0Remaining = 0;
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
                if (previous == null || EventQueue.isDispatchThread()) {
                        return;
                }
                try {
                        previous.join();
                        EventQueue.invokeAndWait(() -> {
                        });
                } catch (InterruptedException | InvocationTargetException ex) {
                        Thread.currentThread().interrupt();
                }
        }

        private void bindKeyControls(final ImagePlus activeImg) {
                // Removes any dispatcher from an earlier run so two games never react to the same
                // key.
                unbindKeyControls();

                ImageWindow win = activeImg.getWindow();
                if (win == null) {
                        return;
                }

                final Map<Integer, KeyBinding> bindings = createKeyActions(activeImg);

                // The dispatcher is global and sees key presses for every window. It acts only
                // while the game window is focused and only on keys in the map. Returning true
                // stops further dispatch, so ImageJ's own shortcuts do not also fire.
                KeyEventDispatcher dispatcher = e -> {
                        if (e.getID() != KeyEvent.KEY_PRESSED) {
                                return false;
                        }
                        if (boundWindow == null || !boundWindow.isFocused()) {
                                return false;
                        }

                        KeyBinding binding = bindings.get(e.getKeyCode());
                        if (binding == null) {
                                return false;
                        }

                        binding.action.run();
                        if (binding.consumeEvent) {
                                e.consume();
                                return true;
                        }
                        return false;
                };

                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);

                ImageCanvas canvas = win.getCanvas();
                if (canvas != null) {
                        canvas.setFocusable(true);
                        canvas.requestFocusInWindow();
                        boundCanvas = canvas;
                }

                boundWindow = win;
                boundKeyDispatcher = dispatcher;
        }

        private Map<Integer, KeyBinding> createKeyActions(final ImagePlus activeImg) {
                Map<Integer, KeyBinding> map = new HashMap<Integer, KeyBinding>();

                map.put(KeyEvent.VK_ESCAPE, new KeyBinding(() -> {
                        stopAnimation();
                        IJ.showStatus("Animation stopped by ESC: " + activeImg.getTitle());
                }, true));

                map.put(KeyEvent.VK_LEFT,
                                new KeyBinding(() -> rotateType1(-TYPE_1_ROTATION_STEP), true));

                map.put(KeyEvent.VK_RIGHT,
                                new KeyBinding(() -> rotateType1(TYPE_1_ROTATION_STEP), true));

                map.put(KeyEvent.VK_UP,
                                new KeyBinding(this::applyType1Thrust, true));

                map.put(KeyEvent.VK_SPACE,
                                new KeyBinding(this::fireType2Laser, true));

                map.put(KeyEvent.VK_P,
                                new KeyBinding(() -> togglePause(activeImg), true));

                // DOWN does nothing but is still consumed so the key does not reach ImageJ.
                map.put(KeyEvent.VK_DOWN, new KeyBinding(() -> {
                }, true));

                return map;
        }

        /**
         * Once the game is over, P no longer resumes. Only ESC ends it.
         */
        private void togglePause(ImagePlus activeImg) {
                synchronized (overlayLock) {
                        if (gameOver) {
                                IJ.showStatus("Game over: " + activeImg.getTitle() + " (press ESC)");
                                return;
                        }
                        gamePaused = !gamePaused;
                        // The new text shows only when the panel is rebuilt. The panel is removed
                        // on resume, so the next pause shows PAUSED_TEXT instead of the start
                        // instructions.
                        if (gamePaused) {
                                pauseOverlayText = PAUSED_TEXT;
                        }
                }
                IJ.showStatus((gamePaused ? "Paused: " : "Resumed: ") + activeImg.getTitle());
        }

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
         * Any ROI without a type property becomes type 0. Each type-0 ROI is bad with probability
         * 0.10, then more are forced bad until at least min(6, n) are. With 10 items, at least 6
         * are bad and at most 4 good.
         */
        private void initializeOverlayTypes(Overlay overlay) {
                List<Roi> type0Rois = new ArrayList<Roi>();
                for (int i = 0; i < overlay.size(); i++) {
                        Roi roi = overlay.get(i);
                        if (roi == null) {
                                continue;
                        }

                        if (roi.getProperty(OVERLAY_TYPE_PROPERTY) == null) {
                                roi.setProperty(OVERLAY_TYPE_PROPERTY, TYPE_0);
                        }

                        if (TYPE_0.equals(getOverlayType(roi))) {
                                type0Rois.add(roi);
                        }
                }

                if (type0Rois.isEmpty()) {
                        return;
                }

                boolean[] bad = new boolean[type0Rois.size()];
                int badCount = 0;

                for (int i = 0; i < type0Rois.size(); i++) {
                        if (RNG.nextDouble() < 0.10) {
                                bad[i] = true;
                                badCount++;
                        }
                }

                int minBad = Math.min(6, type0Rois.size());
                // Terminates because minBad never exceeds the number of type-0 ROIs.
                while (badCount < minBad) {
                        int pick = RNG.nextInt(type0Rois.size());
                        if (!bad[pick]) {
                                bad[pick] = true;
                                badCount++;
                        }
                }

                for (int i = 0; i < type0Rois.size(); i++) {
                        Roi roi = type0Rois.get(i);
                        if (bad[i]) {
                                roi.setFillColor(new Color(255, 0, 0, 220));
                                roi.setStrokeColor(Color.RED);
                                roi.setProperty(TYPE_0_KIND_PROPERTY, TYPE_0_KIND_BAD);
                        } else {
                                roi.setFillColor(new Color(0, 255, 0, 220));
                                roi.setStrokeColor(Color.GREEN);
                                roi.setProperty(TYPE_0_KIND_PROPERTY, TYPE_0_KIND_GOOD);
                        }
                        roi.setStrokeWidth(2.0);
                }
        }

        /**
         * A missing type property is treated as type 0, matching initializeOverlayTypes.
         */
        private String getOverlayType(Roi roi) {
                String value = roi.getProperty(OVERLAY_TYPE_PROPERTY);
                return value == null ? TYPE_0 : value;
        }

        /**
         * Resets the ship to the image centre pointing up, since y grows downward, with an initial
         * drift of (0, -0.4) px/frame. An existing type-1 ROI is replaced in place so its index is
         * kept.
         */
        private void addOrUpdateType1Triangle(Overlay overlay, ImagePlus activeImg) {
                type1CenterX = activeImg.getWidth() / 2.0;
                type1CenterY = activeImg.getHeight() / 2.0;
                type1DirectionAngle = TYPE_1_INITIAL_ANGLE;
                type1VelocityX = Math.cos(type1DirectionAngle) * TYPE_1_INITIAL_THRUST;
                type1VelocityY = Math.sin(type1DirectionAngle) * TYPE_1_INITIAL_THRUST;
                Roi triangle = createType1Triangle(type1CenterX, type1CenterY, type1DirectionAngle);

                for (int i = 0; i < overlay.size(); i++) {
                        Roi r = overlay.get(i);
                        if (r != null && TYPE_1.equals(getOverlayType(r))) {
                                overlay.set(triangle, i);
                                return;
                        }
                }

                overlay.add(triangle);
        }

        /**
         * Vertices lie at x = 20, -10, -10 around the given centre. That point is the triangle's
         * centroid, so rotation turns the ship about its middle.
         */
        private Roi createType1Triangle(double centerX, double centerY, double angleRad) {
                double tipX = TYPE_1_LENGTH * 2.0 / 3.0;
                double rearX = -TYPE_1_LENGTH / 3.0;
                double halfWidth = TYPE_1_BASE_WIDTH / 2.0;

                double[] basePoints = new double[] { tipX, rearX, rearX };
                double[] baseY = new double[] { 0.0, -halfWidth, halfWidth };

                int[] xPoints = new int[3];
                int[] yPoints = new int[3];

                double cosA = Math.cos(angleRad);
                double sinA = Math.sin(angleRad);

                for (int i = 0; i < 3; i++) {
                        // Standard 2D rotation by angleRad, applied before translating to the
                        // centre.
                        double x = basePoints[i] * cosA - baseY[i] * sinA;
                        double y = basePoints[i] * sinA + baseY[i] * cosA;
                        xPoints[i] = (int) Math.round(centerX + x);
                        yPoints[i] = (int) Math.round(centerY + y);
                }

                PolygonRoi roi = new PolygonRoi(xPoints, yPoints, 3, Roi.POLYGON);
                roi.setFillColor(new Color(255, 105, 0, 80));
                roi.setStrokeColor(new Color(255, 105, 0));
                roi.setStrokeWidth(2.0);
                roi.setName("type-1-triangle");
                roi.setProperty(OVERLAY_TYPE_PROPERTY, TYPE_1);
                return roi;
        }

        /**
         * Redraws immediately instead of waiting for the next frame, so rotation feels responsive
         * even between frames.
         */
        private void rotateType1(double radians) {
                Overlay overlay = activeAnimatedOverlay;
                ImagePlus activeImg = activeImage;
                // Under the lock, as in fireType2Laser, so the animation thread cannot shift or
                // remove overlay slots between reading the ship's index and setting it.
                synchronized (overlayLock) {
                        int index = type1OverlayIndex;
                        if (gamePaused) {
                                return;
                        }
                        if (overlay == null || activeImg == null || index < 0 || index >= overlay.size()) {
                                return;
                        }

                        type1DirectionAngle += radians;
                        Roi triangle = createType1Triangle(type1CenterX, type1CenterY, type1DirectionAngle);
                        overlay.set(triangle, index);
                }

                EventQueue.invokeLater(() -> {
                        if (activeImg.getWindow() != null) {
                                activeImg.setOverlay(overlay);
                                activeImg.updateAndDraw();
                        }
                });
        }

        /**
         * Thrust only adds to velocity along the current heading. Nothing here caps speed or slows
         * the ship.
         */
        private void applyType1Thrust() {
                if (gamePaused) {
                        return;
                }

                if (type1OverlayIndex < 0 || activeImage == null || activeAnimatedOverlay == null) {
                        return;
                }

                type1VelocityX += Math.cos(type1DirectionAngle) * TYPE_1_THRUST_STEP;
                type1VelocityY += Math.sin(type1DirectionAngle) * TYPE_1_THRUST_STEP;
        }

        private void fireType2Laser() {
                Overlay overlay = activeAnimatedOverlay;
                ImagePlus activeImg = activeImage;
                List<LaserItem> lasers = activeType2Lasers;
                if (gamePaused) {
                        return;
                }
                if (overlay == null || activeImg == null || type1OverlayIndex < 0 || lasers == null) {
                        return;
                }

                double dirX = Math.cos(type1DirectionAngle);
                double dirY = Math.sin(type1DirectionAngle);

                // The laser starts at the ship's tip, 2/3 of its length ahead of the centre. It is
                // 12 px long and moves 10 px/frame, 300 px/s at 30 fps.
                double startOffset = TYPE_1_LENGTH * 2.0 / 3.0;
                double x1 = type1CenterX + dirX * startOffset;
                double y1 = type1CenterY + dirY * startOffset;
                double x2 = x1 + dirX * TYPE_2_LENGTH;
                double y2 = y1 + dirY * TYPE_2_LENGTH;

                synchronized (overlayLock) {
                        Roi laser = createType2LaserRoi(x1, y1, x2, y2);
                        overlay.add(laser);
                        // Read under the lock so the animation thread cannot change the overlay
                        // between the add and taking its index.
                        int laserIndex = overlay.size() - 1;
                        lasers.add(
                                        new LaserItem(laserIndex, x1, y1, x2, y2, dirX * TYPE_2_SPEED_PER_FRAME,
                                                        dirY * TYPE_2_SPEED_PER_FRAME));
                }
        }

        private Roi createType2LaserRoi(double x1, double y1, double x2, double y2) {
                Line laser = new Line(x1, y1, x2, y2);
                laser.setStrokeColor(Color.RED);
                laser.setStrokeWidth(2.0);
                laser.setProperty(OVERLAY_TYPE_PROPERTY, TYPE_2);
                return laser;
        }

        private TextRoi buildOverlayPanel(String text, Color textColor) {
                TextRoi roi = new TextRoi(0, 0, text, TYPE_4_PANEL_BASE_FONT.deriveFont(22.0f));
                roi.setStrokeColor(textColor);
                roi.setFillColor(new Color(80, 80, 80, 170));
                roi.setProperty(OVERLAY_TYPE_PROPERTY, TYPE_4);
                roi.setName("type-4-panel");
                return roi;
        }

        /**
         * Runs once at class initialisation. A missing or unreadable font resource falls back to
         * bold SansSerif 22.
         */
        private static Font loadType4PanelBaseFont() {
                debug_log("[Asteroids_Game] Attempting to load TYPE_4 panel font from resource: "
                                + TYPE_4_PANEL_FONT_RESOURCE_PATH);

                java.net.URL classPathResource = Asteroids_.class.getResource(TYPE_4_PANEL_FONT_RESOURCE_PATH);
                java.net.URL classLoaderResource = Asteroids_.class.getClassLoader()
                                .getResource(TYPE_4_PANEL_FONT_RESOURCE_NAME);
                debug_log("[Asteroids_Game] getResource('" + TYPE_4_PANEL_FONT_RESOURCE_PATH + "') => "
                                + classPathResource);
                debug_log("[Asteroids_Game] ClassLoader.getResource('" + TYPE_4_PANEL_FONT_RESOURCE_NAME + "') => "
                                + classLoaderResource);

                try (var in = Asteroids_.class.getResourceAsStream(TYPE_4_PANEL_FONT_RESOURCE_PATH)) {
                        if (in == null) {
                                debug_log("[Asteroids_Game] Font stream is null for " + TYPE_4_PANEL_FONT_RESOURCE_PATH
                                                + ". Falling back to SansSerif bold 22.");
                                return new Font(Font.SANS_SERIF, Font.BOLD, 22);
                        }
                        Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                        debug_log("[Asteroids_Game] Loaded font successfully. Family='" + font.getFamily()
                                        + "' Name='" + font.getFontName() + "'.");
                        return font.deriveFont(Font.PLAIN, 22.0f);
                } catch (FontFormatException ex) {
                        debug_log("[Asteroids_Game] Font format error while loading "
                                        + TYPE_4_PANEL_FONT_RESOURCE_PATH + ": " + ex);
                        for (StackTraceElement ste : ex.getStackTrace()) {
                                debug_log("[Asteroids_Game]   at " + ste.toString());
                        }
                        return new Font(Font.SANS_SERIF, Font.BOLD, 22);
                } catch (IOException ex) {
                        debug_log("[Asteroids_Game] IO error while loading "
                                        + TYPE_4_PANEL_FONT_RESOURCE_PATH + ": " + ex);
                        for (StackTraceElement ste : ex.getStackTrace()) {
                                debug_log("[Asteroids_Game]   at " + ste.toString());
                        }
                        return new Font(Font.SANS_SERIF, Font.BOLD, 22);
                }
        }

        private void centerType4OverlayItems(Overlay overlay, int imageWidth, int imageHeight) {
                for (int i = 0; i < overlay.size(); i++) {
                        Roi roi = overlay.get(i);
                        if (roi == null || !TYPE_4.equals(getOverlayType(roi))) {
                                continue;
                        }

                        Rectangle bounds = roi.getBounds();
                        // Clamped at 0 so a panel wider or taller than the image starts at the
                        // top-left edge.
                        int x = Math.max(0, (imageWidth - bounds.width) / 2);
                        int y = Math.max(0, (imageHeight - bounds.height) / 2);
                        roi.setLocation(x, y);
                }
        }

        /**
         * Shrinks panel text one point at a time, down to 10, until it fits the image width less
         * 20 px, with a floor of 40. A 320 px image allows 300 px.
         */
        private void fitType4TextToImageWidth(Overlay overlay, int imageWidth) {
                int availableWidth = Math.max(40, imageWidth - 20);

                for (int i = 0; i < overlay.size(); i++) {
                        Roi roi = overlay.get(i);
                        if (!(roi instanceof TextRoi) || !TYPE_4.equals(getOverlayType(roi))) {
                                continue;
                        }

                        TextRoi textRoi = (TextRoi) roi;
                        String text = textRoi.getText();
                        Font currentFont = textRoi.getCurrentFont();

                        int fitSize = currentFont.getSize();
                        while (fitSize > 10) {
                                Font testFont = currentFont.deriveFont((float) fitSize);
                                TextRoi measured = new TextRoi(0, 0, text, testFont);
                                if (measured.getBounds().width <= availableWidth) {
                                        break;
                                }
                                fitSize--;
                        }

                        // Unchanged size leaves the existing ROI in place.
                        if (fitSize == currentFont.getSize()) {
                                continue;
                        }

                        // A new TextRoi carries none of the old properties, so colours, type and
                        // name are copied over. The type is needed for the panel to be found
                        // again.
                        TextRoi replacement = new TextRoi(roi.getBounds().x, roi.getBounds().y, text,
                                        currentFont.deriveFont((float) fitSize));
                        replacement.setStrokeColor(roi.getStrokeColor());
                        replacement.setFillColor(roi.getFillColor());
                        replacement.setProperty(OVERLAY_TYPE_PROPERTY, TYPE_4);
                        replacement.setName(roi.getName());
                        overlay.set(replacement, i);
                }
        }

        /**
         * Searches from the end and returns the last matching entry, or -1 if none.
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

        private int findType0HitAt(double x, double y, List<AnimatedItem> items) {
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
         * Good: +10 and, when the last good one goes, the remaining bad ones turn blue. Bad: one
         * ship lost, red LUT flash, and game over at 0 ships. Blue: +100 and a win when it was the
         * last non-flashing target.
         */
        private void handleType0Hit(int hitItemIndex, List<AnimatedItem> items, ImagePlus activeImg) {
                if (hitItemIndex < 0 || hitItemIndex >= items.size()) {
                        return;
                }

                Roi hitRoi = items.get(hitItemIndex).roi;
                String kind = hitRoi.getProperty(TYPE_0_KIND_PROPERTY);

                if (TYPE_0_KIND_GOOD.equals(kind)) {
                        score += 10;
                        // Clamped so a miscount never drives the counter negative.
                        goodType0Remaining = Math.max(0, goodType0Remaining - 1);
                        if (goodType0Remaining == 0) {
                                promoteRemainingBadToBlue(items);
                        }
                } else if (TYPE_0_KIND_BAD.equals(kind)) {
                        ships = Math.max(0, ships - 1);
                        triggerBadHitLutFlash(activeImg);
                        if (ships == 0) {
                                gameOver = true;
                                gamePaused = true;
                                pauseOverlayText = "GAME OVER\nPress ESC to exit";
                        }
                } else if (TYPE_0_KIND_BLUE.equals(kind)) {
                        score += 100;
                        if (countActiveType0Targets(items) == 1) {
                                gameOver = true;
                                gamePaused = true;
                                pauseOverlayText = "YOU WIN\nPress ESC to exit";
                        }
                }

                updateSliceMetadata(activeImg);
        }

        /**
         * The current colour model is captured only when no flash is running. Otherwise a second
         * hit during a flash would save the red LUT as the one to restore. Repeated hits just
         * restart the 6-frame countdown.
         */
        private void triggerBadHitLutFlash(ImagePlus activeImg) {
                if (activeImg == null || activeImg.getProcessor() == null) {
                        return;
                }

                if (lutFlashFramesRemaining <= 0) {
                        previousLutColorModel = activeImg.getProcessor().getColorModel();
                        IJ.run(activeImg, "Red Hot", "");
                }
                // 6 frames at 30 fps is about 200 ms of red LUT.
                lutFlashFramesRemaining = 6;
        }

        private void updateLutFlashState(ImagePlus activeImg) {
                if (lutFlashFramesRemaining <= 0) {
                        return;
                }

                lutFlashFramesRemaining--;
                // Reaching 0 restores the LUT saved when the flash began.
                if (lutFlashFramesRemaining == 0) {
                        restorePreviousLutIfNeeded(activeImg);
                }
        }

        /**
         * Always clears the flash state, even when the image or processor is gone, so a stale
         * model is never reused later.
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

        private int countGoodType0(List<AnimatedItem> items) {
                int count = 0;
                for (AnimatedItem item : items) {
                        if (TYPE_0_KIND_GOOD.equals(item.roi.getProperty(TYPE_0_KIND_PROPERTY))) {
                                count++;
                        }
                }
                return count;
        }

        /**
         * Flashing items are skipped because they are already on their way out.
         */
        private void promoteRemainingBadToBlue(List<AnimatedItem> items) {
                for (AnimatedItem item : items) {
                        if (item.flashFramesRemaining > 0) {
                                continue;
                        }
                        if (!TYPE_0_KIND_BAD.equals(item.roi.getProperty(TYPE_0_KIND_PROPERTY))) {
                                continue;
                        }
                        item.roi.setProperty(TYPE_0_KIND_PROPERTY, TYPE_0_KIND_BLUE);
                        item.roi.setStrokeColor(new Color(40, 120, 255));
                        item.roi.setFillColor(new Color(40, 120, 255, 220));
                }
        }

        /**
         * Counts every non-flashing item whatever its kind, the one just hit included.
         */
        private int countActiveType0Targets(List<AnimatedItem> items) {
                int count = 0;
                for (AnimatedItem item : items) {
                        if (item.flashFramesRemaining == 0) {
                                count++;
                        }
                }
                return count;
        }

        /**
         * Score and ships are shown as the current slice label.
         */
        private void updateSliceMetadata(ImagePlus activeImg) {
                if (activeImg == null || activeImg.getStack() == null) {
                        return;
                }
                String label = "Score: " + score + " | Ships: " + ships;
                activeImg.getStack().setSliceLabel(label, activeImg.getCurrentSlice());
                activeImg.repaintWindow();
        }

        private void flashType0Item(int hitItemIndex, List<AnimatedItem> items) {
                if (hitItemIndex < 0 || hitItemIndex >= items.size()) {
                        return;
                }

                AnimatedItem hitItem = items.get(hitItemIndex);
                hitItem.roi.setStrokeColor(Color.WHITE);
                hitItem.roi.setFillColor(new Color(255, 255, 255, 220));
                hitItem.flashFramesRemaining = TYPE_0_FLASH_FRAMES;
        }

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
         * Every overlay index stored elsewhere must be shifted to match the entry removed here.
         * Removing entry k moves every later entry down by one, so the ship index, item indexes
         * and laser indexes above k are each decremented. Any new kind of tracked overlay entry
         * must be adjusted here too, or it will point at the wrong ROI.
         */
        private void removeOverlayAt(int overlayIndex, List<AnimatedItem> items, List<LaserItem> lasers,
                        Overlay animatedOverlay) {
                if (overlayIndex >= 0 && overlayIndex < animatedOverlay.size()) {
                        animatedOverlay.remove(overlayIndex);
                }

                // The ship is never removed, but it sits after the start items and may come after
                // the panel, so its slot can still move down.
                if (type1OverlayIndex > overlayIndex) {
                        type1OverlayIndex--;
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
         * Pairs a key action with whether the key event is consumed after it runs.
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
