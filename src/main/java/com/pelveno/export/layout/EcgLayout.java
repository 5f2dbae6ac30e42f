/*
 * Lays out ECG lead waveforms as annotation WaveElements and supplies the base layout's hooks with
 * a clip frame, four corner ticks and a per-second time axis. addLeadData picks a row of lead
 * names and a vertical placement scheme from the lead mode, while placeWaves positions
 * WaveElements the caller has already built. The inherited buildPage then calls the overridden
 * hooks and sends every layer to the page.
 */
package com.pelveno.export.layout;

import android.graphics.Paint;
import android.graphics.RectF;

import com.dallatec.waveform.DeviceSession;
import com.pelveno.export.ElementFactory;
import com.pelveno.export.elements.ClipElement;
import com.pelveno.export.elements.LineElement;
import com.pelveno.export.elements.TextElement;
import com.pelveno.export.elements.WaveElement;

import java.util.LinkedList;

/**
 * ECG chart layout.
 */
public class EcgLayout extends BaseLayout {
    public EcgLayout() {
        // With margin top 5, this moves the header rows to y 10 and 14.
        this.textPadding = 5;
    }

    /**
     * Places the given waves one below the other, either shifted by the given
     * per-wave offsets or evenly spaced over the page height.
     */
    public final void placeWaves(WaveElement[] waves, float[] offsets) {
        if (waves == null) {
            return;
        }
        boolean hasOffsets = offsets != null;
        int count = waves.length;
        // On default A4 this gives 287 - 40 = 247, so three waves get stepY 82 and land at y 40,
        // 122 and 204.
        int availableHeight = this.paper.getOrientedHeight() - 40;
        int y = hasOffsets ? 0 : 40;
        // An empty array makes count zero, and this integer division throws ArithmeticException.
        int stepY = availableHeight / count;
        new StringBuilder("initEcgData offsetArray---  num=").append(count).append(",stepY=").append(stepY);

        for (int index = 0; index < count; ++index) {
            WaveElement wave = waves[index];
            // A null entry is skipped without moving y, so the next wave takes its place.
            if (wave != null) {
                if (hasOffsets) {
                    // Offsets accumulate from y 0 and are truncated at each step: an offset of 2.5
                    // moves y to 3. The offsets array must be at least as long as waves.
                    y = (int) (y + (offsets[index] + 1.0F));
                }

                wave.setPosition((float) this.baseOffset, (float) y);
                wave.type = 2;
                if (!hasOffsets) {
                    y += stepY;
                }

                this.addAnnotation(wave);
            }
        }
    }

    public final void addLeadData(DeviceSession.LeadMode pdfSpec, short[][] leadData) {
        // For any mode other than the three handled below, leadTags returns null and tags.length
        // throws NullPointerException.
        String[] tags = leadTags(pdfSpec);

        for (int index = 0; index < tags.length; ++index) {
            EcgLayout.class.getName();
            new StringBuilder("initEcgData tag[").append(index).append("]=").append(tags[index]);
        }

        switch (pdfSpec) {
            case ECG_1:
                // Single-lead mode uses only the first data row and the first tag, placed at y 40.
                this.addAnnotation(ElementFactory.createWave(tags[0], leadData[0], (float) this.baseOffset, 40.0F));
                return;
            case ECG_3:
                this.addStackedWaves(leadData, tags);
                return;
            case ECG_8:
                this.addOffsetWaves(leadData, tags);
                break;
            default:
                break;
        }
    }

    /**
     * Takes row 0, 1 or 2 of DeviceSession.LEAD_NAMES for the three modes.
     */
    private static String[] leadTags(DeviceSession.LeadMode pdfSpec) {
        switch (pdfSpec) {
            case ECG_1:
                return DeviceSession.LEAD_NAMES[0];
            case ECG_3:
                return DeviceSession.LEAD_NAMES[1];
            case ECG_8:
                return DeviceSession.LEAD_NAMES[2];
            default:
                return null;
        }
    }

    private void addWave(short[] samples, String tag) {
        WaveElement wave = ElementFactory.createWave(tag, samples, (float) this.baseOffset, 40.0F);
        this.addAnnotation(wave);
    }

    private void addStackedWaves(short[][] leadData, String[] tags) {
        int count = leadData.length;
        // Splits the height below y 40 evenly: on default A4 with three leads, 247 / 3 = 82 gives
        // y 40, 122 and 204. tags must have at least leadData.length entries.
        int stepY = (this.paper.getOrientedHeight() - 40) / count;
        new StringBuilder("init3---  num=").append(count).append(",stepY=").append(stepY);
        int y = 40;

        for (int index = 0; index < leadData.length; ++index) {
            WaveElement wave = ElementFactory.createWave(tags[index], leadData[index], (float) this.baseOffset, y);
            y += stepY;
            this.addAnnotation(wave);
        }
    }

    private void addSpacedWaves(short[][] leadData, String[] tags) {
        // Rows start at y 20 and are 17 apart: 20, 37, 54, and so on.
        int y = 20;

        for (int index = 0; index < leadData.length; ++index) {
            WaveElement wave = ElementFactory.createWave(tags[index], leadData[index], (float) this.baseOffset, y);
            y += 17;
            this.addAnnotation(wave);
        }
    }

    private void addCompactWaves(short[][] leadData, String[] tags) {
        int count = leadData.length;
        // With twelve rows on default A4, (287 - 25) / 12 = 21, so y runs 25, 46, 67 and so on.
        // The loop runs over tags, so leadData needs at least that many rows.
        int stepY = (this.paper.getOrientedHeight() - 25) / count;
        int y = 25;

        for (int index = 0; index < tags.length; ++index) {
            WaveElement wave = ElementFactory.createWave(tags[index], leadData[index], (float) this.baseOffset, y);
            y += stepY;
            this.addAnnotation(wave);
        }
    }

    private void addOffsetWaves(short[][] leadData, String[] tags) {
        float y = 0.0F;
        float[] offsets = new float[]{28.0F, 16.0F, 10.0F, 3.0F, 15.0F, 15.0F, 5.0F, 11.0F, 19.0F, 18.0F, 16.0F, 15.0F};

        for (int index = 0; index < tags.length; ++index) {
            // y accumulates each offset plus one: 29, 46, 57, 61, 77, 93, 99, 111, 131, 150, 167,
            // 183. More than twelve tags throws ArrayIndexOutOfBoundsException.
            y += offsets[index] + 1.0F;
            WaveElement wave = ElementFactory.createWave(tags[index], leadData[index], (float) this.baseOffset, y);
            this.addAnnotation(wave);
        }
    }

    private void addWaveElement(WaveElement wave) {
        this.addAnnotation(wave);
    }

    @Override
    protected final void addFrame(LinkedList container) {
        super.addFrame(container);
        int height = this.paper.getOrientedHeight();
        int width = this.paper.getOrientedWidth();
        RectF frame = new RectF();
        // With the default margins on A4 the clip rectangle is (0, 5, 200, 282).
        frame.set((float) this.margin.left, (float) this.margin.top, (float) (width - this.margin.right), (float) (height - this.margin.bottom));
        ClipElement clip = ElementFactory.createClip(frame);
        container.add(clip);
    }

    @Override
    protected final void addTimeAxis(LinkedList container) {
        super.addTimeAxis(container);
        int startX = this.getWaveStart();
        float sweepSpeed = this.sweepSpeed;
        int sweepEnd = this.baseOffset + this.trackHeight + this.trackMargin + this.sweepLength;
        // Defaults give 250 / 25 + 1 = 11 labels, 0s to 10s, at x 27, 52 and on up to 277. At
        // sweepSpeed 0 the float quotient is infinite, the int cast gives Integer.MAX_VALUE,
        // adding 1 wraps to a negative count, and no ticks are drawn.
        int seconds = (int) (this.sweepLength / sweepSpeed) + 1;
        float x = startX;
        int bottom = this.paper.getOrientedHeight() - this.margin.bottom;
        int labelY = bottom - 3;

        for (int second = 0; second < seconds; ++second) {
            TextElement secondLabel = ElementFactory.createText(second + "s", 2.0F, (float) x, (float) labelY, Paint.Align.CENTER);
            container.add(secondLabel);
            // Solid tick from the label baseline at 279 down to the bottom margin line at 282.
            LineElement tick = ElementFactory.createLine(1.0F, 0, (float) x, (float) labelY, (float) x, (float) bottom);
            container.add(tick);
            // Kept as float, so at 12.5 mm/s x advances 12.5.
            x += sweepSpeed;
        }

        float axisY = labelY + 1.5F;
        // Dashed. It ends at the last tick, 277 with defaults, at y 280.5 (bottom 282,
        // labels at 279).
        LineElement axis = ElementFactory.createLine(1.0F, 1, (float) startX, axisY, x - sweepSpeed, axisY);
        container.add(axis);
        String paperText = "(" + this.paper.getOrientedWidth() + "mm * " + this.paper.getOrientedHeight()
                + " mm)  @ (" + this.paper.getDpi() + " dpi)";
        // Right-aligned at x 267 (sweep end minus 10) and y 284, below the bottom margin line; the
        // dpi comes from the paper's getDpi.
        TextElement paperLabel = ElementFactory.createText(paperText, 2.0F, (float) (sweepEnd - 10), (float) (bottom + 2), Paint.Align.RIGHT);
        container.add(paperLabel);
    }

    @Override
    protected final void addCornerMarks(LinkedList container) {
        super.addCornerMarks(container);
        // On A4 this gives x 199.5 and height 287, so each mark is 2 units long.
        float right = this.paper.getOrientedWidth() - 0.5F;
        int height = this.paper.getOrientedHeight();
        // Vertical ticks at x 0 and x 199.5 run from y 285 to 287; the horizontal ticks span x
        // 197.5 to 199.5 at y 0 and at y 287.
        LineElement bottomLeft = ElementFactory.createLine(1.0F, 0, 0.0F, (float) (height - 2), 0.0F, (float) height);
        LineElement bottomRight = ElementFactory.createLine(1.0F, 0, right, (float) (height - 2), right, (float) height);
        LineElement topRight = ElementFactory.createLine(1.0F, 0, right - 2.0F, 0.0F, right, 0.0F);
        LineElement bottomRightHorizontal = ElementFactory.createLine(1.0F, 0, right - 2.0F, (float) height, right, (float) height);
        container.add(bottomLeft);
        container.add(bottomRight);
        container.add(topRight);
        container.add(bottomRightHorizontal);
    }
}
