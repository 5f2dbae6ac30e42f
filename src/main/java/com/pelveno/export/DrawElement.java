package com.pelveno.export;

import android.graphics.PointF;

/**
 * Base class for a single drawn element
 * (e.g. text, wave, clip rectangle, line, rectangle, curve).
 */
public abstract class DrawElement {
    /**
     * Set by subclasses and ElementFactory: 1 text, 2 wave, 3 clip, 4 line, 5 rect, 6 curve.
     */
    public int type;
    public PointF position;
    public int color;

    /**
     * Constructs the element with default black color and zero position.
     */
    public DrawElement() {
        // 0xFF000000 as a signed int, which is opaque black.
        this.color = -16777216;
        this.position = new PointF();
    }

    /**
     * Sets the element type constant.
     *
     * @param type element type
     */
    private void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the position of this element.
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public final void setPosition(float x, float y) {
        // Mutates the existing PointF in place, so anyone holding the object from getPosition sees
        // the change.
        this.position.set(x, y);
    }

    /**
     * Returns the position of this element.
     *
     * @return position PointF
     */
    private PointF getPosition() {
        return this.position;
    }

    /**
     * Returns the element type constant.
     *
     * @return element type
     */
    private int getType() {
        return this.type;
    }

    /**
     * Returns the paint color of this element.
     *
     * @return color value
     */
    private int getColor() {
        return this.color;
    }

    /**
     * Sets the paint color of this element.
     *
     * @param color color value to set
     */
    private void setColor(int color) {
        this.color = color;
    }
}
