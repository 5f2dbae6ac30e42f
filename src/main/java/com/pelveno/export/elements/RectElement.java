package com.pelveno.export.elements;

import android.graphics.RectF;

import com.pelveno.export.DrawElement;

/**
 * A rectangle-drawing DrawElement.
 */
public final class RectElement extends DrawElement {
    public RectF rect;

    /**
     * Constructs a RectElement with type 5 and default black color.
     */
    public RectElement() {
        // Type 5 matches ElementFactory.createRect.
        this.type = 5;
        // Created once and reused. setRect and the factory mutate it in place, so getRect returns
        // the live object.
        this.rect = new RectF();
    }

    /**
     * Sets the rectangle coordinates.
     *
     * @param left left coordinate
     * @param top top coordinate
     * @param right right coordinate
     * @param bottom bottom coordinate
     */
    private void setRect(float left, float top, float right, float bottom) {
        // RectF.set keeps the values unsorted, so left may exceed right.
        this.rect.set(left, top, right, bottom);
    }

    /**
     * Returns the left coordinate of the rectangle.
     *
     * @return left coordinate
     */
    private float getLeft() {
        return this.rect.left;
    }

    /**
     * Returns the top coordinate of the rectangle.
     *
     * @return top coordinate
     */
    private float getTop() {
        return this.rect.top;
    }

    /**
     * Returns the right coordinate of the rectangle.
     *
     * @return right coordinate
     */
    private float getRight() {
        return this.rect.right;
    }

    /**
     * Returns the bottom coordinate of the rectangle.
     *
     * @return bottom coordinate
     */
    private float getBottom() {
        return this.rect.bottom;
    }

    /**
     * Returns the RectF bounds of this rectangle element.
     *
     * @return rectangle bounds
     */
    private RectF getRect() {
        return this.rect;
    }
}
