/*
 * Collects page elements in four lists (header, base, overlay and annotation) and, in buildPage,
 * hands them to the inherited add as page operations. Callers set the paper, patient block,
 * calibration and scales with configure, add waves and other items with addAnnotation or
 * addHeader, and then call buildPage. Subclasses fill in the frame, corner marks and time axis
 * through three protected hooks that buildPage calls in a fixed order. Elements that buildPage
 * creates itself are remembered in builtElements, so a rebuild replaces them instead of piling up
 * copies, while caller-added elements stay across builds.
 */
package com.pelveno.export.layout;

import android.graphics.Paint;
import android.graphics.Rect;

import com.pelveno.export.AmplitudeCalibration;
import com.pelveno.export.DrawElement;
import com.pelveno.export.ElementFactory;
import com.pelveno.export.OpList;
import com.pelveno.export.PageOptions;
import com.pelveno.export.Paper;
import com.pelveno.export.elements.TextElement;

import java.util.LinkedList;

/**
 * Base chart layout: manages header, overlay, base and annotation elements and coordinate metrics.
 */
public class BaseLayout extends OpList implements ChartMetrics {
    /**
     * Paper advance in mm/s, printed in the header; the time-axis hook uses it as the spacing
     * between one-second ticks.
     */
    public float sweepSpeed;
    int trackMargin;
    /**
     * Vertical scale in mm per mV, printed in the header next to the sweep speed.
     */
    public float gainMmPerMv;
    /**
     * The constructor does not set this, so it stays null until configure supplies a calibration,
     * and getCalibration returns null before then.
     */
    public AmplitudeCalibration calibration;
    LinkedList headerElements;
    /**
     * Left edge of the waveform area; with the constructor defaults getWaveStart is 15 + 7 + 5 =
     * 27 and the sweep end is 27 + 250 = 277.
     */
    public int baseOffset;
    public int trackHeight;
    /**
     * The constructor assigns the A4 enum constant's own Paper object, not a copy, so a change
     * made through this reference is seen by every other holder of Paper.PaperSize.A4.paper.
     */
    public Paper paper;
    int trackGap;
    /**
     * When this is null, buildPage lays out no header labels.
     */
    PageOptions patient;
    LinkedList baseElements;
    int textPadding;
    LinkedList overlayElements;
    /**
     * Margins as left, top, right, bottom, in the same units as the paper's oriented width and
     * height.
     */
    Rect margin;
    LinkedList annotationElements;
    int sweepLength;
    /**
     * Elements that the last buildPage created, kept so that the next call can take exactly those
     * out of the layer lists again.
     */
    private final LinkedList builtElements = new LinkedList();

    /**
     * Constructs the layout on an A4 page at 25 mm/s and 10 mm/mV.
     */
    public BaseLayout() {
        this.paper = Paper.PaperSize.A4.paper;
        this.sweepSpeed = 25.0F;
        this.gainMmPerMv = 10.0F;
        this.patient = null;
        this.margin = new Rect(0, 5, 0, 5);
        // Passed both as the font size of the header labels and as an extra vertical offset added
        // to their y.
        this.textPadding = 3;
        this.baseOffset = 15;
        this.trackGap = 5;
        this.trackHeight = 7;
        this.trackMargin = 5;
        this.sweepLength = 250;
        this.baseElements = new LinkedList();
        this.headerElements = new LinkedList();
        this.overlayElements = new LinkedList();
        this.annotationElements = new LinkedList();
    }

    private int getBaseOffset() {
        return this.baseOffset;
    }

    private int getTrackOffset() {
        return this.baseOffset + this.trackHeight;
    }

    /**
     * Where waveform content starts: baseOffset, then the track height, then the track margin.
     */
    public final int getWaveStart() {
        return this.baseOffset + this.trackHeight + this.trackMargin;
    }

    private int getSweepEnd() {
        return this.baseOffset + this.trackHeight + this.trackMargin + this.sweepLength;
    }

    /**
     * Applies chart-configuration parameters to the layout.
     *
     * @param paper paper definition
     * @param patient patient info block
     * @param calibration amplitude calibration
     * @param sweepSpeed sweep speed in mm/s
     * @param gainMmPerMv gain in mm/mV
     */
    public final void configure(Paper paper, PageOptions patient, AmplitudeCalibration calibration, float sweepSpeed, float gainMmPerMv) {
        // Only stores the values, and nothing is laid out until the next buildPage. By then paper
        // must be non-null whenever patient is set or a subclass hook reads the paper.
        this.paper = paper;
        this.patient = patient;
        this.sweepSpeed = sweepSpeed;
        this.gainMmPerMv = gainMmPerMv;
        this.calibration = calibration;
    }

    /**
     * Puts the element at the front of the header list, so drawHeader adds it to the page before
     * the other header elements.
     */
    private void addHeaderFirst(DrawElement element) {
        this.headerElements.addFirst(element);
    }

    /**
     * Adds an element to the end of the header layer.
     *
     * @param element element to add
     */
    public final void addHeader(DrawElement element) {
        // Elements added here never go into builtElements, so they survive every rebuild.
        this.headerElements.addLast(element);
    }

    private void addOverlay(DrawElement element) {
        this.overlayElements.add(element);
    }

    /**
     * Adds an element to the annotation layer.
     *
     * @param element element to add
     */
    public final void addAnnotation(DrawElement element) {
        // buildPage never prunes the annotation list, so each element added here reaches the page
        // on every later build; nothing in this class removes annotations.
        this.annotationElements.add(element);
    }

    /**
     * Clears the page, lays out the header, frame, corner marks and time axis,
     * then adds every layer to the page.
     */
    public final void buildPage() {
        // The page ops are cleared, and the elements laid out by the previous call are taken out of
        // the layer lists; elements added through addHeader or addAnnotation stay.
        synchronized (this.ops) {
            // The ops list is cleared while holding its own monitor, so the clear cannot
            // interleave with other code that synchronizes on the same list.
            this.ops.clear();
        }
        // removeAll matches with equals, which these element classes do not override, so only the
        // exact objects created last time are removed.
        this.headerElements.removeAll(this.builtElements);
        this.baseElements.removeAll(this.builtElements);
        this.overlayElements.removeAll(this.builtElements);
        this.builtElements.clear();
        // The sizes are taken after pruning so that the subList calls below pick out exactly what
        // this build appends. This holds only while the header code and the hooks append to the
        // end of the lists.
        int headerStart = this.headerElements.size();
        int baseStart = this.baseElements.size();
        int overlayStart = this.overlayElements.size();

        // Header texts.
        LinkedList headerItems = this.headerElements;
        // With margin top 5 and textPadding 3, the title and scale line sit at y 12 and the ID,
        // name, gender, age and HR row sits at y 8. The labels start at x 0, 50, 80, 110 and 140.
        if (this.patient != null) {
            int top = this.margin.top;
            int bottom = this.margin.bottom;
            int left = this.margin.left;
            int right = this.margin.right;
            Paint.Align alignLeft = Paint.Align.LEFT;
            TextElement labelTitle = ElementFactory.createText(
                    this.patient.title,
                    this.textPadding,
                    0.0F,
                    4 + top + this.textPadding,
                    alignLeft
            );
            headerItems.add(labelTitle);
            // On the default portrait A4 Paper (200 by 287) the scale text is right-aligned at x
            // 195.
            int paperWidth = this.paper.getOrientedWidth();
            Paint.Align alignRight = Paint.Align.RIGHT;
            // Float concatenation renders the defaults as "10.0mm/mV   25.0mm/s".
            TextElement labelScale = ElementFactory.createText(
                    this.gainMmPerMv + "mm/mV   " + this.sweepSpeed + "mm/s",
                    this.textPadding,
                    paperWidth - 5,
                    4 + top + this.textPadding,
                    alignRight
            );
            headerItems.add(labelScale);
            String idText = "ID:" + this.patient.id;
            TextElement labelIds = ElementFactory.createText(
                    idText,
                    this.textPadding,
                    0.0F,
                    0 + top + this.textPadding,
                    alignLeft
            );
            headerItems.add(labelIds);
            String nameText = "姓名：" + this.patient.name;
            TextElement labelName = ElementFactory.createText(
                    nameText,
                    this.textPadding,
                    50.0F,
                    0 + top + this.textPadding,
                    alignLeft
            );
            headerItems.add(labelName);
            String genderText = "性别：" + this.patient.gender;
            TextElement labelGender = ElementFactory.createText(
                    genderText,
                    this.textPadding,
                    80.0F,
                    0 + top + this.textPadding,
                    alignLeft
            );
            headerItems.add(labelGender);
            String ageText = "年龄：" + this.patient.age;
            TextElement labelAge = ElementFactory.createText(
                    ageText,
                    this.textPadding,
                    110.0F,
                    0 + top + this.textPadding,
                    alignLeft
            );
            headerItems.add(labelAge);
            // heart rate
            String heartRateText = "HR:" + this.patient.heartRate;
            TextElement labelHr = ElementFactory.createText(
                    heartRateText,
                    this.textPadding,
                    140.0F,
                    0 + top + this.textPadding,
                    alignLeft
            );
            headerItems.add(labelHr);
        }
        // The hooks run in this order, each appending to its layer; the base versions add nothing.
        addFrame(this.baseElements);
        addCornerMarks(this.baseElements);
        addTimeAxis(this.overlayElements);
        // Records the elements each layer gained during this build, so the next call can remove
        // them.
        this.builtElements.addAll(this.headerElements.subList(headerStart, this.headerElements.size()));
        this.builtElements.addAll(this.baseElements.subList(baseStart, this.baseElements.size()));
        this.builtElements.addAll(this.overlayElements.subList(overlayStart, this.overlayElements.size()));
        // Elements go to the page one layer at a time (base, annotations, header, overlays) and in
        // list order within each layer.
        drawElements();
        drawAnnotations();
        drawHeader();
        drawOverlays();
    }

    /**
     * Empty hook that buildPage calls with the base list. An override must append and must not
     * insert, or the build tracking picks the wrong elements.
     */
    protected void addFrame(LinkedList container) {
    }

    /**
     * Adds the patient header labels to the given container.
     */
    private void addHeaderLabels(LinkedList container) {
        // Builds the same seven labels at the same positions as the header block in buildPage, but
        // into any given container; with no patient it adds nothing.
        if (this.patient == null) {
            return;
        }
        int top = this.margin.top;
        int bottom = this.margin.bottom;
        int left = this.margin.left;
        int right = this.margin.right;
        Paint.Align alignLeft = Paint.Align.LEFT;
        TextElement labelTitle = ElementFactory.createText(
                this.patient.title,
                this.textPadding,
                0.0F,
                4 + top + this.textPadding,
                alignLeft
        );
        container.add(labelTitle);
        int paperWidth = this.paper.getOrientedWidth();
        Paint.Align alignRight = Paint.Align.RIGHT;
        TextElement labelScale = ElementFactory.createText(
                this.gainMmPerMv + "mm/mV   " + this.sweepSpeed + "mm/s",
                this.textPadding,
                paperWidth - 5,
                4 + top + this.textPadding,
                alignRight
        );
        container.add(labelScale);
        String idText = "ID:" + this.patient.id;
        TextElement labelIds = ElementFactory.createText(
                idText,
                this.textPadding,
                0.0F,
                0 + top + this.textPadding,
                alignLeft
        );
        container.add(labelIds);
        String nameText = "姓名：" + this.patient.name;
        TextElement labelName = ElementFactory.createText(
                nameText,
                this.textPadding,
                50.0F,
                0 + top + this.textPadding,
                alignLeft
        );
        container.add(labelName);
        String genderText = "性别：" + this.patient.gender;
        TextElement labelGender = ElementFactory.createText(
                genderText,
                this.textPadding,
                80.0F,
                0 + top + this.textPadding,
                alignLeft
        );
        container.add(labelGender);
        String ageText = "年龄：" + this.patient.age;
        TextElement labelAge = ElementFactory.createText(
                ageText,
                this.textPadding,
                110.0F,
                0 + top + this.textPadding,
                alignLeft
        );
        container.add(labelAge);
        // heart rate
        String heartRateText = "HR:" + this.patient.heartRate;
        TextElement labelHr = ElementFactory.createText(
                heartRateText,
                this.textPadding,
                140.0F,
                0 + top + this.textPadding,
                alignLeft
        );
        container.add(labelHr);
    }

    @Override
    public final AmplitudeCalibration getCalibration() {
        return this.calibration;
    }

    @Override
    public final Paper getPaper() {
        return this.paper;
    }

    @Override
    public final float getGainMmPerMv() {
        return this.gainMmPerMv;
    }

    @Override
    public final float getSweepSpeed() {
        return this.sweepSpeed;
    }

    /**
     * Adds every annotation element to the page.
     */
    @Override
    public final void drawAnnotations() {
        // The raw list is iterated as DrawElement, so any other kind of object in it raises
        // ClassCastException here.
        for (DrawElement element : (LinkedList<DrawElement>) this.annotationElements) {
            this.add(element);
        }
    }

    @Override
    public final void drawHeader() {
        for (DrawElement element : (LinkedList<DrawElement>) this.headerElements) {
            this.add(element);
        }
    }

    @Override
    public final void drawOverlays() {
        for (DrawElement element : (LinkedList<DrawElement>) this.overlayElements) {
            this.add(element);
        }
    }

    @Override
    public final void drawElements() {
        for (DrawElement element : (LinkedList<DrawElement>) this.baseElements) {
            this.add(element);
        }
    }

    /**
     * Empty hook that buildPage calls with the overlay list; EcgLayout appends its time axis here.
     */
    protected void addTimeAxis(LinkedList container) {
    }

    /**
     * Empty hook that buildPage calls with the base list, after addFrame.
     */
    protected void addCornerMarks(LinkedList container) {
    }
}
