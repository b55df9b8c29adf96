package org.prirerex.imagej1;

/**
 * The panel's record of where its content came from: the source file, the selected corners and
 * their transfer geometry, and the display state of the source image. The host hands it in with
 * each render request and keeps the updated copy that the provider returns.
 */
public class DataSource implements Cloneable {
    private String fileDirectory;
    private String fileName;
    private String externalSource;
    private String macro;
    private String fov;
    private int[] dimensions;
    private double[] xVals;
    private double[] yVals;
    private double pixelWidth;
    private String unit;
    private double angle;
    private double scaleFactor;
    // -1/-1 means no stored display range.
    private double lowerDisplayRange = -1;
    private double upperDisplayRange = -1;
    private int channel = 1;
    private int slice = 1;
    private int frame = 1;
    // One character per channel, '1' visible and '0' hidden.
    private String actChs;
    // None of CompositeImage.COMPOSITE, COLOR or GRAYSCALE, so the image's own mode is kept.
    private int compositeDisplayMode = -1;
    private String[] channelLuts;
    private double[] channelDisplayMins;
    private double[] channelDisplayMaxs;
    // -1 means the importer asks which series to open; 0 is the first series.
    private int selectedSerie = -1;

    /**
     * Copies the arrays too, so the clone and the original never share state.
     */
    @Override
    public DataSource clone() {
        try {
            DataSource copy = (DataSource) super.clone();
            copy.dimensions = dimensions == null ? null : dimensions.clone();
            copy.xVals = xVals == null ? null : xVals.clone();
            copy.yVals = yVals == null ? null : yVals.clone();
            copy.channelLuts = channelLuts == null ? null : channelLuts.clone();
            copy.channelDisplayMins = channelDisplayMins == null ? null : channelDisplayMins.clone();
            copy.channelDisplayMaxs = channelDisplayMaxs == null ? null : channelDisplayMaxs.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The directory, which keeps its trailing separator, followed by the file name; empty when
     * neither is set.
     */
    public String getFilePath() {
        return (fileDirectory == null ? "" : fileDirectory) + (fileName == null ? "" : fileName);
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExternalSource(String externalSource) {
        this.externalSource = externalSource;
    }

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public void setFov(String fov) {
        this.fov = fov;
    }

    public void setDimensions(int[] dimensions) {
        this.dimensions = dimensions;
    }

    /** Corners in image coordinates: top-left, bottom-left, bottom-right, top-right. */
    public void setCoords(double[] xVals, double[] yVals) {
        this.xVals = xVals;
        this.yVals = yVals;
    }

    public double[] getXVals() {
        return xVals;
    }

    public double[] getYVals() {
        return yVals;
    }

    public void setPixelCalibration(double pixelWidth, String unit) {
        this.pixelWidth = pixelWidth;
        this.unit = unit;
    }

    public double getPixelWidth() {
        return pixelWidth;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getAngle() {
        return angle;
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setDisplayRange(double lowerDisplayRange, double upperDisplayRange) {
        this.lowerDisplayRange = lowerDisplayRange;
        this.upperDisplayRange = upperDisplayRange;
    }

    public double getLowerDisplayRange() {
        return lowerDisplayRange;
    }

    public double getUpperDisplayRange() {
        return upperDisplayRange;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public void setSlice(int slice) {
        this.slice = slice;
    }

    public int getSlice() {
        return slice;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setActChs(String actChs) {
        this.actChs = actChs;
    }

    public String getActChs() {
        return actChs;
    }

    /** The stored active-channel string as booleans, or null when none is stored. */
    public boolean[] getActiveChannels() {
        if (actChs == null) {
            return null;
        }
        boolean[] active = new boolean[actChs.length()];
        for (int i = 0; i < active.length; i++) {
            active[i] = actChs.charAt(i) == '1';
        }
        return active;
    }

    public void setCompositeDisplayState(int mode, String[] channelLuts, double[] channelDisplayMins,
            double[] channelDisplayMaxs) {
        this.compositeDisplayMode = mode;
        this.channelLuts = channelLuts;
        this.channelDisplayMins = channelDisplayMins;
        this.channelDisplayMaxs = channelDisplayMaxs;
    }

    public int getCompositeDisplayMode() {
        return compositeDisplayMode;
    }

    public String[] getChannelLuts() {
        return channelLuts;
    }

    public double[] getChannelDisplayMins() {
        return channelDisplayMins;
    }

    public double[] getChannelDisplayMaxs() {
        return channelDisplayMaxs;
    }

    public void setSelectedSerie(int selectedSerie) {
        this.selectedSerie = selectedSerie;
    }

    public int getSelectedSerie() {
        return selectedSerie;
    }
}
