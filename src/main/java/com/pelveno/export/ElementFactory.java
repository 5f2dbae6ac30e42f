package com.pelveno.export;

import android.graphics.Paint;
import android.graphics.RectF;

import com.pelveno.export.elements.ClipElement;
import com.pelveno.export.elements.CurveElement;
import com.pelveno.export.elements.LineElement;
import com.pelveno.export.elements.RectElement;
import com.pelveno.export.elements.TextElement;
import com.pelveno.export.elements.WaveElement;

/**
 * Factory for creating concrete DrawElement objects.
 */
public final class ElementFactory {
    /**
     * Creates a TextElement with the given parameters.
     *
     * @param text content
     * @param fontSize font size
     * @param x x position
     * @param y y position
     * @param align text alignment
     * @return new TextElement
     */
    public static TextElement createText(String text, float fontSize, float x, float y, Paint.Align align) {
        TextElement textElement = new TextElement();
        // Same type and black color as the constructor defaults.
        textElement.type = 1;
        textElement.fontSize = fontSize;
        textElement.setPosition(x, y);
        textElement.text = text;
        textElement.align = align;
        textElement.color = -16777216;
        return textElement;
    }

    /**
     * Creates a ClipElement with the given clip rectangle.
     *
     * @param clipRect the clip region
     * @return new ClipElement
     */
    public static ClipElement createClip(RectF clipRect) {
        ClipElement clipElement = new ClipElement();
        clipElement.type = 3;
        // Keeps the caller's RectF by reference, so later edits to it move the clip. A null rect
        // throws at clipRect.left.
        clipElement.clipRect = clipRect;
        clipElement.setPosition(clipRect.left, clipRect.top);
        return clipElement;
    }

    /**
     * Creates a WaveElement with the given samples and position.
     *
     * @param label waveform label
     * @param samples raw sample array
     * @param x x position
     * @param y y position
     * @return new WaveElement
     */
    public static WaveElement createWave(String label, short[] samples, float x, float y) {
        WaveElement waveElement = new WaveElement();
        // A null label keeps the empty default label.
        if (label != null) {
            waveElement.label = label;
        }
        waveElement.samples = samples;
        // With null or empty samples, maxSample and minSample stay 0.
        if (waveElement.samples != null && waveElement.samples.length > 0) {
            // Min and max are tracked as int and narrowed back to short, with no loss since every
            // input is a short.
            int max = samples[0];
            int min = samples[0];
            for (int index = 0; index < samples.length; index++) {
                short sample = samples[index];
                max = Math.max(sample, max);
                min = Math.min(sample, min);
            }
            waveElement.maxSample = (short) max;
            waveElement.minSample = (short) min;
        }
        waveElement.setPosition(x, y);
        waveElement.type = 2;
        return waveElement;
    }

    /**
     * Creates a RectElement with the given color and coordinates.
     *
     * @param color rectangle color
     * @param left left coordinate
     * @param top top coordinate
     * @param right right coordinate
     * @param bottom bottom coordinate
     * @return new RectElement
     */
    private static RectElement createRect(int color, float left, float top, float right, float bottom) {
        RectElement rectElement = new RectElement();
        rectElement.color = color;
        // RectF.set stores the values as given and does not swap left/right or top/bottom.
        rectElement.rect.set(left, top, right, bottom);
        rectElement.type = 5;
        return rectElement;
    }

    /**
     * Creates a LineElement with the given style and coordinates.
     *
     * @param lineWidth stroke width
     * @param lineStyle line style constant
     * @param startX start x
     * @param startY start y
     * @param endX end x
     * @param endY end y
     * @return new LineElement
     */
    public static LineElement createLine(float lineWidth, int lineStyle, float startX, float startY, float endX, float endY) {
        LineElement lineElement = new LineElement();
        lineElement.color = -16777216;
        lineElement.type = 4;
        // The start point goes into left/top and the end point into right/bottom, unsorted, so a
        // line may run in any direction.
        lineElement.bounds.set(startX, startY, endX, endY);
        lineElement.style = lineStyle;
        lineElement.width = lineWidth;
        return lineElement;
    }

    /**
     * Creates a CurveElement with the given parameters.
     *
     * @param originX origin x
     * @param originY origin y
     * @param amplitude curve amplitude
     * @return new CurveElement
     */
    private static CurveElement createCurve(float originX, float originY, float amplitude) {
        CurveElement curveElement = new CurveElement();
        curveElement.color = -16777216;
        // Stroke width 3 overrides the constructor default of 2. Time and amplitude scales start
        // at 1.
        curveElement.strokeWidth = 3.0F;
        curveElement.amplitudeScale = 1.0F;
        curveElement.originX = originX;
        curveElement.originY = originY;
        curveElement.timeScale = 1.0F;
        curveElement.amplitude = amplitude;
        curveElement.type = 6;
        return curveElement;
    }
}
