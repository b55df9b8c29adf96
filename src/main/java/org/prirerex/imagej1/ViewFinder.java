package org.prirerex.imagej1;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

/**
 * The rectangle of the panel's aspect ratio that the user places on the source image. Its corners
 * are kept in image coordinates in the order top-left, bottom-left, bottom-right, top-right.
 * Pressing inside and dragging moves it, dragging a corner scales it about its centre, and
 * dragging outside it rotates it about its centre.
 */
public class ViewFinder {
    // How near a corner, in screen pixels, a press must land to scale rather than move or rotate.
    private static final double CORNER_GRAB_RADIUS = 8.0;

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int SCALE = 2;
    private static final int ROTATE = 3;

    private final double aspectRatio;
    private final boolean headless;
    private final double[] xVals = new double[4];
    private final double[] yVals = new double[4];
    private Roi shownRoi;
    private int dragMode = NONE;
    private double lastX;
    private double lastY;

    public ViewFinder(int panelWidth, int panelHeight) {
        this(panelWidth, panelHeight, false);
    }

    /** A headless viewfinder only holds its corners and never draws. */
    public ViewFinder(int panelWidth, int panelHeight, boolean headless) {
        this.aspectRatio = Math.max(1, panelWidth) / (double) Math.max(1, panelHeight);
        this.headless = headless;
    }

    /** Places the largest rectangle of the panel's aspect ratio that fits the image, centred. */
    public void init(ImagePlus imp) {
        double width = Math.min(imp.getWidth(), imp.getHeight() * aspectRatio);
        double height = width / aspectRatio;
        double left = (imp.getWidth() - width) / 2.0;
        double top = (imp.getHeight() - height) / 2.0;
        setCoords(new double[] {left, left, left + width, left + width},
                new double[] {top, top + height, top + height, top});
    }

    public void setCoords(double[] xs, double[] ys) {
        System.arraycopy(xs, 0, xVals, 0, 4);
        System.arraycopy(ys, 0, yVals, 0, 4);
    }

    public double[] getXVals() {
        return xVals.clone();
    }

    public double[] getYVals() {
        return yVals.clone();
    }

    /** Shows the four corners as a polygon in the image's overlay, replacing the previous one. */
    public void drawRect(ImagePlus imp) {
        if (headless) {
            return;
        }
        float[] xs = new float[4];
        float[] ys = new float[4];
        for (int i = 0; i < 4; i++) {
            xs[i] = (float) xVals[i];
            ys[i] = (float) yVals[i];
        }
        PolygonRoi roi = new PolygonRoi(new FloatPolygon(xs, ys), Roi.POLYGON);
        roi.setStrokeColor(Color.YELLOW);
        Overlay overlay = imp.getOverlay();
        if (overlay == null) {
            overlay = new Overlay();
        } else {
            overlay.remove(shownRoi);
        }
        overlay.add(roi);
        // Keeps a quick double press from turning the polygon into an editable selection.
        overlay.selectable(false);
        shownRoi = roi;
        imp.setOverlay(overlay);
    }

    public void mousePressed(ImagePlus imp, MouseEvent e) {
        lastX = imageX(imp, e);
        lastY = imageY(imp, e);
        dragMode = modeAt(imp, lastX, lastY);
    }

    public void mouseDragged(ImagePlus imp, MouseEvent e) {
        double x = imageX(imp, e);
        double y = imageY(imp, e);
        double cx = (xVals[0] + xVals[1] + xVals[2] + xVals[3]) / 4.0;
        double cy = (yVals[0] + yVals[1] + yVals[2] + yVals[3]) / 4.0;
        if (dragMode == MOVE) {
            transform(cx, cy, 1.0, 0.0, x - lastX, y - lastY);
        } else if (dragMode == SCALE) {
            double previous = Math.hypot(lastX - cx, lastY - cy);
            if (previous > 1e-9) {
                transform(cx, cy, Math.hypot(x - cx, y - cy) / previous, 0.0, 0.0, 0.0);
            }
        } else if (dragMode == ROTATE) {
            transform(cx, cy, 1.0, Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx), 0.0, 0.0);
        } else {
            return;
        }
        lastX = x;
        lastY = y;
        drawRect(imp);
    }

    public void mouseReleased(ImagePlus imp, MouseEvent e) {
        dragMode = NONE;
    }

    /** Shows which change a press at the pointer would start. */
    public void mouseMoved(ImagePlus imp, MouseEvent e) {
        ImageCanvas canvas = imp.getCanvas();
        if (canvas == null) {
            return;
        }
        int mode = modeAt(imp, imageX(imp, e), imageY(imp, e));
        canvas.setCursor(Cursor.getPredefinedCursor(mode == SCALE ? Cursor.SE_RESIZE_CURSOR
                : mode == MOVE ? Cursor.MOVE_CURSOR : Cursor.HAND_CURSOR));
    }

    private int modeAt(ImagePlus imp, double x, double y) {
        ImageCanvas canvas = imp.getCanvas();
        double grabRadius = CORNER_GRAB_RADIUS / (canvas == null ? 1.0 : canvas.getMagnification());
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - xVals[i], y - yVals[i]) <= grabRadius) {
                return SCALE;
            }
        }
        Path2D.Double outline = new Path2D.Double();
        outline.moveTo(xVals[0], yVals[0]);
        for (int i = 1; i < 4; i++) {
            outline.lineTo(xVals[i], yVals[i]);
        }
        outline.closePath();
        return outline.contains(x, y) ? MOVE : ROTATE;
    }

    /** Scales and rotates every corner about (cx, cy), then shifts it by (dx, dy). */
    private void transform(double cx, double cy, double scale, double radians, double dx, double dy) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        for (int i = 0; i < 4; i++) {
            double rx = (xVals[i] - cx) * scale;
            double ry = (yVals[i] - cy) * scale;
            xVals[i] = cx + rx * cos - ry * sin + dx;
            yVals[i] = cy + rx * sin + ry * cos + dy;
        }
    }

    private double imageX(ImagePlus imp, MouseEvent e) {
        ImageCanvas canvas = imp.getCanvas();
        return canvas == null ? e.getX() : canvas.offScreenXD(e.getX());
    }

    private double imageY(ImagePlus imp, MouseEvent e) {
        ImageCanvas canvas = imp.getCanvas();
        return canvas == null ? e.getY() : canvas.offScreenYD(e.getY());
    }
}
