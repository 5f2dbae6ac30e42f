/*
 * Renders a list of chart elements from an OpList onto an Android Canvas, mapping paper
 * coordinates to device pixels through the shared Paper. setData must run before draw, because the
 * sample scale, baseline, spacing, marker height and tick step it sets drive every waveform and
 * tick. draw gathers the elements into a list and sends each one, by its numeric type code, to a
 * helper painter. The helpers share three reused Paint objects, and each helper resets its Paint
 * before drawing. Waveforms become a label, a polyline and a step marker; clip elements become a
 * dotted grid; curve elements become labelled ticks.
 */
package com.calnenex.chart.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pelveno.export.AmplitudeCalibration;
import com.pelveno.export.ElementFactory;
import com.pelveno.export.OpList;
import com.pelveno.export.Paper;
import com.pelveno.export.DrawElement;
import com.pelveno.export.elements.ClipElement;
import com.pelveno.export.elements.CurveElement;
import com.pelveno.export.elements.LineElement;
import com.pelveno.export.elements.RectElement;
import com.pelveno.export.elements.TextElement;
import com.pelveno.export.elements.WaveElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * All mutable state lives in instance fields and the Paints are reused without locking, so one
 * renderer should serve one drawing thread at a time.
 */
public final class ChartRenderer
{
    public Paper paper;
    private float unitScale;
    private short sampleOffset;
    private float sampleSpacing;
    private float markerSize;
    private float tickStep;
    // When set, text and grid elements are skipped.
    private boolean visible;
    Paint linePaint;
    Paint fillPaint;
    Paint textPaint;
    
    /**
     * Until setData runs, unitScale and sampleSpacing are zero, so every sample maps to the
     * baseline and all polyline points share one x.
     */
    public ChartRenderer() {
        paper = new Paper();
        unitScale = 0.0f;
        sampleOffset = 2048;
        sampleSpacing = 0.0f;
        visible = false;
        linePaint = new Paint();
        fillPaint = new Paint();
        textPaint = new Paint();
    }
    
    /**
     * Both configure methods resize the paper. This one applies a single 72 dpi to both axes,
     * while configureBounds sets the x and y dpi separately.
     */
    private void configureAxes(final int width, final int height) {
        this.paper.setSize(width, height);
        this.paper.setUniformDpi(72);
    }
    
    private void configureBounds(final int width, final int height, final int xScale, final int yScale) {
        this.paper.setSize(width, height);
        this.paper.setDpi(xScale, yScale);
    }
    
    /**
     * sampleSpacing is the paper distance between samples, chosen so that rateHz samples span one
     * tickStep. For example, tickStep 25 at 500 Hz gives 0.05 per sample.
     */
    public final void setData(final AmplitudeCalibration amplitudeCalibration, final float markerSize, final float tickStep, final boolean visible) {
        this.visible = visible;
        this.markerSize = markerSize;
        this.tickStep = tickStep;
        this.unitScale = amplitudeCalibration.convertRawToMv(markerSize);
        // baselineBit is cut to 16 bits by the cast to short.
        this.sampleOffset = (short)amplitudeCalibration.baselineBit;
        this.sampleSpacing = tickStep / amplitudeCalibration.rateHz;
    }
    
    /**
     * Returns without drawing if the op list, paper or canvas is null. Type codes other than 1 to
     * 6 are ignored, and each cast relies on the code matching the element's class.
     */
    public final void draw(final Canvas canvas, final OpList opList) {
        if (opList == null || this.paper == null || canvas == null) {
            return;
        }
        final LinkedList<DrawElement> list = new LinkedList<DrawElement>();
        opList.collect(list);
        final Iterator<DrawElement> iterator = list.iterator();
        while (iterator.hasNext()) {
            final DrawElement drawElement = iterator.next();
            final DrawElement drawElement2 = drawElement;
            switch (drawElement2.type) {
                case 1: {
                    if (!this.visible) {
                        this.drawText((TextElement)drawElement2, canvas);
                        break;
                    }
                    break;
                }
                case 4: {
                    this.drawRectElement((LineElement)drawElement2, canvas);
                    break;
                }
                case 2: {
                    // This branch paints a waveform the same way drawSeries does: a label, the
                    // trace, then a marker 10 units left of the start point.
                    final WaveElement waveElement = (WaveElement)drawElement2;
                    if (waveElement != null) {
                        final String label = waveElement.label;
                        final short[] samples = waveElement.samples;
                        if (samples != null) {
                            final float x = waveElement.position.x;
                            final float y = waveElement.position.y;
                            this.drawLabel(x - 2.5f, y - 3.0f, label, 3.0f, -16777216, Paint.Align.CENTER, canvas);
                            this.drawPolyline(x, y, samples, canvas);
                            this.drawMarker(x - 10.0f, y, this.markerSize, canvas);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if (!this.visible) {
                        this.drawGrid((ClipElement)drawElement2, canvas);
                        break;
                    }
                    break;
                }
                case 5: {
                    this.drawFilledRect((RectElement)drawElement2, canvas);
                    break;
                }
                case 6: {
                    this.drawAxisTicks((CurveElement)drawElement2, canvas);
                    break;
                }
            }
        }
    }
    
    /**
     * Uses the same dispatch as draw, but hands waveforms to drawSeries.
     */
    private void drawElement(final DrawElement drawElement, final Canvas canvas) {
        final DrawElement drawElement2 = drawElement;
        switch (drawElement2.type) {
            case 1: {
                if (!this.visible) {
                    this.drawText((TextElement)drawElement2, canvas);
                    break;
                }
                break;
            }
            case 2: {
                this.drawSeries((WaveElement)drawElement2, canvas);
                break;
            }
            case 3: {
                if (!this.visible) {
                    this.drawGrid((ClipElement)drawElement2, canvas);
                    break;
                }
                break;
            }
            case 4: {
                this.drawRectElement((LineElement)drawElement2, canvas);
                break;
            }
            case 5: {
                this.drawFilledRect((RectElement)drawElement2, canvas);
                break;
            }
            case 6: {
                this.drawAxisTicks((CurveElement)drawElement2, canvas);
                break;
            }
        }
    }
    
    private void drawText(final TextElement textElement, final Canvas canvas) {
        if (textElement == null) {
            return;
        }
        this.drawLabel(textElement.position.x, textElement.position.y, textElement.text, textElement.fontSize, textElement.color, textElement.align, canvas);
    }
    
    /**
     * -16777216 is opaque black as an ARGB int. The label sits 2.5 units left of and 3 units above
     * the series origin, in 3-unit text.
     */
    private void drawSeries(final WaveElement waveElement, final Canvas canvas) {
        if (waveElement == null) {
            return;
        }
        final String label = waveElement.label;
        final short[] samples = waveElement.samples;
        if (samples == null) {
            return;
        }
        final float x = waveElement.position.x;
        final float y = waveElement.position.y;
        this.drawLabel(x - 2.5f, y - 3.0f, label, 3.0f, -16777216, Paint.Align.CENTER, canvas);
        this.drawPolyline(x, y, samples, canvas);
        this.drawMarker(x - 10.0f, y, this.markerSize, canvas);
    }
    
    /**
     * x is advanced before each segment, so segment i runs from x+(i+1)·spacing to
     * x+(i+2)·spacing. With x=10 and spacing 0.5, the first segment spans 10.5 to 11.0. Arrays
     * with fewer than two samples draw nothing.
     */
    private void drawPolyline(float n, final float n2, final short[] array, final Canvas canvas) {
        final float sampleSpacing = this.sampleSpacing;
        for (int i = 0; i < array.length - 1; ++i) {
            final float n3 = (n += sampleSpacing) + sampleSpacing;
            final float n4 = n2;
            // Each scaled value is subtracted from the baseline y, so a sample above sampleOffset
            // is drawn at a smaller y.
            this.drawLine(n, n4 - this.scaleValue(array[i]), n3, n4 - this.scaleValue(array[i + 1]), 1.0f, -16777216, canvas);
        }
    }
    
    private static void noop() {
    }
    
    // Converts a raw sample into a vertical offset from the baseline.
    private float scaleValue(final int n) {
        // For example, with sampleOffset 2048 and unitScale 0.01, a raw value of 2148 gives 1.0
        // and 1948 gives -1.0.
        return (n - this.sampleOffset) * this.unitScale;
    }
    
    private float getSampleSpacing() {
        return this.sampleSpacing;
    }
    
    // Draws a rectangular step of height n3 starting at (n, n2).
    private void drawMarker(final float n, final float n2, final float n3, final Canvas canvas) {
        final float n4 = n + 1.5f;
        final float n5 = n + 2.0f + 1.5f;
        final float n6 = n4 + 2.0f + 1.5f;
        final float n7 = n2 - n3;
        this.drawLine(n, n2, n4, n2, 1.0f, -16777216, canvas);
        this.drawLine(n4, n2, n4, n7, 1.0f, -16777216, canvas);
        this.drawLine(n4, n7, n5, n7, 1.0f, -16777216, canvas);
        this.drawLine(n5, n2, n5, n7, 1.0f, -16777216, canvas);
        this.drawLine(n5, n2, n6, n2, 1.0f, -16777216, canvas);
    }
    
    private void drawRectElement(final LineElement lineElement, final Canvas canvas) {
        if (lineElement == null) {
            return;
        }
        this.drawLine(lineElement.bounds.left, lineElement.bounds.top, lineElement.bounds.right, lineElement.bounds.bottom, lineElement.width, lineElement.color, canvas);
    }
    
    /**
     * The clip rectangle is converted to device pixels, and the paper's x scale becomes the grid
     * step. linePaint is passed in only for the border.
     */
    private void drawGrid(final ClipElement clipElement, final Canvas canvas) {
        this.linePaint.reset();
        final RectF clipRect = clipElement.clipRect;
        final float deviceX = this.paper.toDeviceX(clipRect.left);
        final float deviceX2 = this.paper.toDeviceX(clipRect.right);
        final float deviceY = this.paper.toDeviceY(clipRect.top);
        final float deviceY2 = this.paper.toDeviceY(clipRect.bottom);
        drawGridArea(canvas, deviceX, deviceX2, deviceY, deviceY2, this.paper.getXScale(), this.linePaint);
    }
    
    /**
     * The Paint is set up before the null check, but nothing is drawn without a canvas and paper.
     * Both endpoints go through the paper mapping, so callers pass paper units.
     */
    private void drawLine(final float n, final float n2, final float n3, final float n4, final float n5, final int n6, final Canvas canvas) {
        this.linePaint.reset();
        this.linePaint.setStyle(Paint.Style.FILL);
        this.linePaint.setColor(n6);
        this.linePaint.setStrokeWidth(n5);
        if (canvas == null || this.paper == null) {
            return;
        }
        canvas.drawLine(this.paper.toDeviceX(n), this.paper.toDeviceY(n2), this.paper.toDeviceX(n3), this.paper.toDeviceY(n4), this.linePaint);
    }
    
    /**
     * Unlike drawLine, this passes its coordinates to the canvas unchanged, so callers must supply
     * device pixels. drawFilledRect converts them first.
     */
    private void fillRect(final float n, final float n2, final float n3, final float n4, final int n5, final Canvas canvas) {
        this.fillPaint.reset();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(n5);
        if (canvas == null || this.paper == null) {
            return;
        }
        canvas.drawRect(n, n2, n3, n4, this.fillPaint);
    }
    
    /**
     * The font size goes through toDeviceY, the same mapping as a y position, so text scales with
     * the paper's vertical resolution.
     */
    private void drawLabel(final float n, final float n2, final String s, final float n3, final int color, final Paint.Align align, final Canvas canvas) {
        this.textPaint.reset();
        this.textPaint.setColor(color);
        this.textPaint.setTextSize(this.paper.toDeviceY(n3));
        this.textPaint.setTextAlign(align);
        if (canvas == null || this.paper == null) {
            return;
        }
        canvas.drawText(s, this.paper.toDeviceX(n), this.paper.toDeviceY(n2), this.textPaint);
    }
    
    /**
     * Converts the position to device pixels and draws with no Paint.
     */
    private void drawBitmap(final Bitmap bitmap, final float n, final float n2, final Canvas canvas) {
        if (canvas == null || this.paper == null) {
            return;
        }
        canvas.drawBitmap(bitmap, this.paper.toDeviceX(n), this.paper.toDeviceY(n2), null);
    }
    
    // Dotted grid: a dotted column at every step, a dotted row at every fifth step, then a border.
    private static void drawGridArea(Canvas canvas, final float n, final float n2, final float n3, final float n4, final float n5, final Paint paint) {
        if (canvas == null) {
            return;
        }
        // Dot thickness is a tenth of the grid step. For a 10-pixel step, the dots are 1 pixel
        // wide.
        final float n6 = n5 * 1.0f * 0.1f;
        final Paint paint2 = new Paint();
        paint2.setColor(-16777216);
        paint2.setStrokeWidth(n6);
        final int n7 = 0;
        float n8 = n;
        // Columns at x ≤ 0 are skipped. Every fifth column, counted from the left edge, gets dots
        // at half the usual spacing. With a step of 10 from 0 to 50, the column at 0 is skipped
        // and the one at 50 is dense.
        for (int i = n7; n8 <= n2; n8 += n5, ++i) {
            if (n8 > 0.0f) {
                if (i % 5 == 0) {
                    drawVerticalLines(canvas, n8, n3, n4 - n3, n5, 0.5f, paint2);
                }
                else {
                    drawVerticalLines(canvas, n8, n3, n4 - n3, n5, 1.0f, paint2);
                }
            }
        }
        final int n9 = 0;
        float n10 = n3;
        for (int j = n9; n10 <= n4; n10 += n5, ++j) {
            // Rows are drawn only on every fifth step from the top, and never at y ≤ 0.
            if (n10 > 0.0f && j % 5 == 0) {
                drawHorizontalLines(canvas, n, n10, n2 - n, n5, paint2);
            }
        }
        // The border uses the caller's Paint in stroke style and resets it afterwards, so later
        // users of linePaint start clean.
        paint.reset();
        paint.setColor(-16777216);
        paint.setStrokeWidth(n6);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(n, n3, n2, n4, paint);
        paint.reset();
    }
    
    /**
     * Dots run from n up to, but not including, n+n3, every half step, all at height n2. Each
     * point is written into the array as an x,y pair, as Canvas.drawPoints expects. A zero or
     * negative width produces no points, and the method returns.
     */
    private static void drawHorizontalLines(Canvas canvas, float n, final float n2, final float n3, final float n4, final Paint paint) {
        final float n5 = n4 * 1.0f * 0.5f;
        final float n6 = n + n3;
        final ArrayList<Float> list = new ArrayList<Float>();
        while (n < n6) {
            list.add(n);
            n += n5;
        }
        final int size = list.size();
        if (size <= 0) {
            return;
        }
        final float[] array = new float[size * 2];
        for (int i = 0; i < size; ++i) {
            array[i * 2] = list.get(i);
            array[i * 2 + 1] = n2;
        }
        canvas.drawPoints(array, paint);
    }
    
    /**
     * The dot spacing along the column is the step times n5, so 0.5 gives twice as many dots as
     * 1.0. Each point is written as an x,y pair at the fixed x n.
     */
    private static void drawVerticalLines(final Canvas canvas, final float n, float n2, final float n3, final float n4, final float n5, final Paint paint) {
        final float n6 = n4 * 1.0f * n5;
        final float n7 = n2 + n3;
        final ArrayList<Float> list = new ArrayList<Float>();
        while (n2 < n7) {
            list.add(n2);
            n2 += n6;
        }
        final int size = list.size();
        if (size <= 0) {
            return;
        }
        final float[] array = new float[size * 2];
        for (int i = 0; i < size; ++i) {
            final float floatValue = list.get(i);
            array[i * 2] = n;
            array[i * 2 + 1] = floatValue;
        }
        canvas.drawPoints(array, paint);
    }
    
    /**
     * Draws one labelled tick per tickStep, starting at originX, with labels 0s, 1s and so on.
     * Each tick runs from originY minus timeScale down to originY.
     */
    private void drawAxisTicks(final CurveElement curveElement, final Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (curveElement == null) {
            return;
        }
        float n = curveElement.originX;
        final float originY = curveElement.originY;
        final float amplitude = curveElement.amplitude;
        final float tickStep = this.tickStep;
        // The tick count is amplitude divided by tickStep, plus one when the remainder exceeds 5.
        // Amplitude 130 with step 25 leaves remainder 5 and gives 5 ticks; amplitude 132 gives 6.
        int n2 = (int)(amplitude / tickStep);
        if (curveElement.amplitude - n2 * tickStep > 5.0f) {
            ++n2;
        }
        for (int i = 0; i < n2; ++i) {
            // Ticks are built as ordinary text and line elements and routed through drawText and
            // drawRectElement, so they get the same paper conversion as list elements. drawText
            // skips nothing here even when visible is set.
            this.drawText(ElementFactory.createText(new StringBuilder(String.valueOf(i)).append("s").toString(), curveElement.strokeWidth, n, originY - curveElement.timeScale, Paint.Align.CENTER), canvas);
            this.drawRectElement(ElementFactory.createLine(curveElement.amplitudeScale, 0, n, originY - curveElement.timeScale, n, originY), canvas);
            n += tickStep;
        }
    }
    
    private void drawFilledRect(final RectElement rectElement, final Canvas canvas) {
        if (rectElement == null) {
            return;
        }
        // The corners are converted to device pixels here because fillRect uses its arguments
        // unchanged.
        this.fillRect(this.paper.toDeviceX(rectElement.rect.left), this.paper.toDeviceY(rectElement.rect.top), this.paper.toDeviceX(rectElement.rect.right), this.paper.toDeviceY(rectElement.rect.bottom), rectElement.color, canvas);
    }
}
