package com.pelveno.export.elements;

import android.graphics.RectF;

import com.pelveno.export.DrawElement;

/**
 * A line-drawing DrawElement.
 */
public final class LineElement extends DrawElement {
    /**
     * Passed as lineStyle to createLine: 0 is solid, 1 is dashed.
     */
    public static final int STYLE_SOLID = 0;
    public static final int STYLE_DASHED = 1;
    public int style;
    public float width;
    public RectF bounds;

    /**
     * Constructs a LineElement with type 4, default black color, and width 0.
     */
    public LineElement() {
        // Width is 0 until set; createLine always supplies one.
        this.width = 0.0F;
        this.style = STYLE_SOLID;
        // Holds the endpoints: left/top is the start and right/bottom the end, never sorted. A
        // vertical tick therefore has left equal to right.
        this.bounds = new RectF();
        this.type = 4;
    }

    /**
     * Sets the line style.
     *
     * @param style line style constant
     */
    private void setStyle(int style) {
        this.style = style;
    }

    /**
     * Sets the stroke width.
     *
     * @param width stroke width
     */
    private void setWidth(float width) {
        this.width = width;
    }

    /**
     * Sets the line bounds (start/end coordinates).
     *
     * @param left start x
     * @param top start y
     * @param right end x
     * @param bottom end y
     */
    private void setBounds(float left, float top, float right, float bottom) {
        this.bounds.set(left, top, right, bottom);
    }

    /**
     * Returns the start x coordinate of this line.
     *
     * @return start x
     */
    private float getStartX() {
        return this.bounds.left;
    }

    /**
     * Returns the start y coordinate of this line.
     *
     * @return start y
     */
    private float getStartY() {
        return this.bounds.top;
    }

    /**
     * Returns the end x coordinate of this line.
     *
     * @return end x
     */
    private float getEndX() {
        return this.bounds.right;
    }

    /**
     * Returns the end y coordinate of this line.
     *
     * @return end y
     */
    private float getEndY() {
        return this.bounds.bottom;
    }
}
