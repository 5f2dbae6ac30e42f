package com.pelveno.export.elements;

import android.graphics.RectF;

import com.pelveno.export.DrawElement;

/**
 * A clip-region DrawElement that restricts subsequent drawing to a rectangle.
 */
public final class ClipElement extends DrawElement {
    public RectF clipRect;

    /**
     * Constructs a ClipElement with type 3 and a null clip rect.
     */
    public ClipElement() {
        // Null until set; createClip always assigns it.
        this.clipRect = null;
        this.type = 3;
    }

    /**
     * Sets the clip rectangle for this element.
     *
     * @param rect the clip rectangle
     */
    private void setClipRect(RectF rect) {
        // Stores the reference, not a copy, so later edits to the RectF change the clip.
        this.clipRect = rect;
    }

    /**
     * Returns the clip rectangle.
     *
     * @return clip rectangle
     */
    private RectF getClipRect() {
        return this.clipRect;
    }
}
