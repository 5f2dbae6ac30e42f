package com.pelveno.export.elements;

import android.graphics.Paint;

import com.pelveno.export.DrawElement;

/**
 * A text-drawing DrawElement.
 */
public final class TextElement extends DrawElement {
    public Paint.Align align;
    public float fontSize;
    public String text;

    /**
     * Constructs a TextElement with type 1 and default black color.
     */
    public TextElement() {
        // Font size is 0 until set. In the layouts it equals textPadding for header text and 2 for
        // axis labels.
        this.fontSize = 0.0F;
        // Null until set. createText always passes an alignment, but elements built elsewhere may
        // carry none.
        this.align = null;
        this.text = "";
        this.type = 1;
    }

    /**
     * Sets the font size.
     *
     * @param fontSize font size to set
     */
    private void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Sets the text alignment.
     *
     * @param align text alignment
     */
    private void setAlign(Paint.Align align) {
        this.align = align;
    }

    /**
     * Returns the text alignment.
     *
     * @return text alignment
     */
    private Paint.Align getAlign() {
        return this.align;
    }

    /**
     * Returns the font size.
     *
     * @return font size
     */
    private float getFontSize() {
        return this.fontSize;
    }

    /**
     * Returns the text content of this element.
     *
     * @return text string
     */
    private String getText() {
        return this.text;
    }

    /**
     * Sets the text content of this element.
     *
     * @param text text content
     */
    private void setText(String text) {
        this.text = text;
    }
}
