package com.pelveno.export;

/**
 * Paper definition with physical dimensions, orientation, and pixel density.
 */
public final class Paper extends ScaleBase {
    /**
     * Only LANDSCAPE swaps width and height.
     */
    public static final int LANDSCAPE = 1;
    public static final int PORTRAIT = 0;

    /** Millimetres per inch. */
    public static final float MM_PER_INCH = 25.4F;
    private int widthMm;
    private int heightMm;
    /**
     * Defaults to 0 (PORTRAIT).
     */
    int orientation;
    private int instanceId = 0;
    float widthPx;
    float heightPx;
    private float diagonalInch;

    /**
     * Counts Paper(int, int) calls. The first such Paper gets id 1; the default constructor leaves
     * id 0.
     */
    private static int instanceCount = 0;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{Paper:");
        String props = "[widthMM:" + this.widthMm + "," + "heightMM:" + this.heightMm + "," + "orientation:" + this.orientation + "," + "mPPI:" + this.dpi + ",";
        sb.append(props);
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Constructs a default empty Paper with zero dimensions.
     */
    public Paper() {
        // Leaves dpi, the scales and the pixel size unset.
        this.widthMm = 0;
        this.heightMm = 0;
    }

    /**
     * Constructs a Paper with the given millimetre dimensions at 300 dpi.
     *
     * @param widthMm width in millimetres
     * @param heightMm height in millimetres
     */
    public Paper(int widthMm, int heightMm) {
        // Size must be set before setDpi, which derives the pixel size from it.
        this.setSize(widthMm, heightMm);
        this.setDpi(300, 300);
        Paper.instanceCount++;
        this.instanceId = Paper.instanceCount;
    }

    /**
     * Returns the paper width in millimetres for the current orientation.
     *
     * @return width in millimetres
     */
    public final int getOrientedWidth() {
        // Landscape swaps the stored dimensions, so A4's 200 x 287 mm reads as 287 x 200.
        if (this.orientation == LANDSCAPE) {
            return this.heightMm;
        }
        return this.widthMm;
    }

    /**
     * Returns the paper height in millimetres for the current orientation.
     *
     * @return height in millimetres
     */
    public final int getOrientedHeight() {
        if (this.orientation == LANDSCAPE) {
            return this.widthMm;
        }
        return this.heightMm;
    }

    /**
     * Sets the physical paper size in millimetres.
     *
     * @param widthMm paper width in millimetres
     * @param heightMm paper height in millimetres
     */
    public final void setSize(int widthMm, int heightMm) {
        this.widthMm = widthMm;
        this.heightMm = heightMm;
    }

    /**
     * Sets the paper orientation to landscape.
     */
    private void setLandscape() {
        this.orientation = LANDSCAPE;
    }

    /**
     * Returns the paper orientation (PORTRAIT or LANDSCAPE).
     *
     * @return orientation constant
     */
    private int getOrientation() {
        return this.orientation;
    }

    /**
     * Sets the horizontal and vertical resolution and derives the pixel size,
     * the diagonal in inches and the pixels per inch.
     *
     * @param xDpi horizontal dots per inch
     * @param yDpi vertical dots per inch
     */
    public final void setDpi(int xDpi, int yDpi) {
        // dots per millimetre
        float yDotsPerMm = yDpi * 0.03937008F;
        // 0.03937008 is 1/25.4, giving dots per millimetre: 300 dpi gives about 11.81.
        float xDotsPerMm = xDpi * 0.03937008F;
        this.yScale = yDotsPerMm;
        this.xScale = xDotsPerMm;
        // Uses the orientation at call time. setLandscape does not recompute widthPx or heightPx.
        this.widthPx = getOrientedWidth() * xDotsPerMm;
        this.heightPx = getOrientedHeight() * yDotsPerMm;
        this.diagonalInch = computeDiagonalInch(this.widthPx, this.heightPx, xDpi, yDpi);
        // The stored diagonal is rounded to one decimal, so the resolution uses the exact diagonal.
        float exactDiagonalInch = (float) Math.sqrt((this.widthPx / xDpi) * (this.widthPx / xDpi) + (this.heightPx / yDpi) * (this.heightPx / yDpi));
        this.dpi = Math.round((float) Math.sqrt(this.widthPx * this.widthPx + this.heightPx * this.heightPx) / exactDiagonalInch);
    }

    /**
     * Sets the same resolution for both directions.
     *
     * @param resolution dots per inch
     */
    public final void setUniformDpi(int resolution) {
        this.setDpi(resolution, resolution);
    }

    /**
     * Returns whether the given paper has the same dimensions as this one.
     *
     * @param other another Paper to compare
     * @return true if both papers share the same width and height in millimetres
     */
    private boolean isSameSize(Paper other) {
        return other.heightMm == this.heightMm && other.widthMm == this.widthMm;
    }

    /**
     * Returns the paper diagonal in inches.
     *
     * @return diagonal in inches
     */
    private float getDiagonalInch() {
        return this.diagonalInch;
    }

    /**
     * Returns the paper width in pixels.
     *
     * @return width in pixels
     */
    private float getWidthPx() {
        return this.widthPx;
    }

    /**
     * Returns the paper height in pixels.
     *
     * @return height in pixels
     */
    private float getHeightPx() {
        return this.heightPx;
    }

    /**
     * Converts a pixel dimension to inches.
     *
     * @param pixelValue pixel dimension
     * @param dpi dots per inch
     * @return inches
     */
    private static float dotsToInches(int pixelValue, float dpi) {
        return pixelValue / dpi;
    }

    /**
     * Converts a pixel dimension and DPI to millimetres.
     *
     * @param pixelValue pixel dimension
     * @param dpi dots per inch
     * @return millimetres
     */
    private static float dotsToMm(int pixelValue, float dpi) {
        // 300 px at 300 dpi is 25.4 mm.
        return pixelValue / (dpi / 25.4F);
    }

    /**
     * Computes the diagonal in inches from the pixel size and resolution.
     *
     * @param widthPx width in pixels
     * @param heightPx height in pixels
     * @param xDpi horizontal dots per inch
     * @param yDpi vertical dots per inch
     * @return diagonal in inches (rounded to one decimal)
     */
    private static float computeDiagonalInch(float widthPx, float heightPx, float xDpi, float yDpi) {
        float widthInch = widthPx / xDpi;
        float heightInch = heightPx / yDpi;
        // Rounded to one decimal, so 13.77 becomes 13.8.
        return Math.round(Math.sqrt(widthInch * widthInch + heightInch * heightInch) * 10.0) / 10.0F;
    }

    /**
     * Rounds a double to one decimal place precision (returns float).
     *
     * @param value raw double
     * @return rounded float
     */
    private static float roundToTenth(double value) {
        return (float) Math.round(10.0 * value) / 10.0F;
    }


    public enum PaperSize {
        A1(594 , 840),
        A2(420 ,594),
        A3(297 ,420),
        A4(210 ,297),
        A5(148 ,210),
        A6(105 ,148),
        B1(706 ,1000),
        B2(500 ,706),
        B3(353 ,500),
        B4(250 ,353),
        B5(176 ,250),
        K1(787 ,1092),
        K2(546 ,787),
        K4(393 ,546),
        K8(273 ,393),
        NO(0, 0);

        public final Paper paper;

        // The printable page is 10 mm smaller than the sheet in both dimensions, but never negative.
        PaperSize(int widthMillimetre, int heightMillimetre) {
            // Each constant builds one shared Paper when the enum loads. Calling setDpi or setSize
            // on it affects every user.
            this.paper = new Paper(Math.max(0, widthMillimetre - 10), Math.max(0, heightMillimetre - 10));
        }

        private Paper getPaper() {
            return paper;
        }
    }
}
