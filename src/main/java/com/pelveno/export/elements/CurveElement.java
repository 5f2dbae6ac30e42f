package com.pelveno.export.elements;

import com.pelveno.export.DrawElement;

/**
 * A curve-drawing DrawElement.
 */
public final class CurveElement extends DrawElement {
    public float timeScale;
    public float originX;
    public float originY;
    public float strokeWidth;
    public float amplitude;
    public float amplitudeScale;

    /**
     * Constructs a CurveElement with type 6 and default parameter values.
     */
    public CurveElement() {
        // Default stroke width is 2, though createCurve sets 3. originX, originY, timeScale and
        // amplitude start at 0.
        this.strokeWidth = 2.0F;
        this.amplitudeScale = 1.0F;
        this.type = 6;
    }

    /**
     * Configures the curve element with color, stroke width, scales, and position params.
     *
     * @param color stroke color
     * @param strokeWidth stroke width
     * @param amplitudeScale amplitude scale factor
     * @param originX x origin coordinate
     * @param originY y origin coordinate
     * @param timeScale time scale factor
     * @param amplitude amplitude
     */
    private void configure(
            int color,
            float strokeWidth,
            float amplitudeScale,
            float originX,
            float originY,
            float timeScale,
            float amplitude
    ) {
        // Sets every parameter but leaves type at 6.
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.amplitudeScale = amplitudeScale;
        this.originX = originX;
        this.originY = originY;
        this.timeScale = timeScale;
        this.amplitude = amplitude;
    }
}
