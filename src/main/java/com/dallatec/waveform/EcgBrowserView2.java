/*
 * A live ECG surface view that draws scrolling multi-lead traces over a cached grid and can freeze
 * into a pannable snapshot. Raw samples enter through appendData, are kept in an EcgBuffer, and
 * are passed through a SampleFeeder that calls onSamplesReady to fill the on-screen WaveBuffer.
 * drawContent renders each frame from that buffer, or from an EcgPresenter snapshot once
 * requestFreeze has been acted on; requestResume discards the snapshot and returns to live
 * drawing. Touch input flows from onTouchEvent through touchListener to the zoom callback, the
 * gesture detector or the range and point editors. Shared state is guarded by drawLock, dataLock,
 * snapshotLock, bitmapLock and the markEvents monitor.
 */
package com.dallatec.waveform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.b.device.BaseFpsView;
import com.b.device.DeviceConfig;
import com.b.device.FocusFrame;
import com.b.device.GridRenderer;
import com.b.device.ScaleCalculator;
import com.b.device.TriangleDrawer;
import com.renrolin.ChannelSource;
import com.renrolin.ScrollController;
import com.dallatec.device.touch.TouchCallback;
import com.renrolin.TouchGestureDetector;

import java.util.LinkedList;

/**
 * ECG波形显示控件
 * 职责：
 *  处理画布显示
 */
public final class EcgBrowserView2 extends BaseFpsView implements ChannelSource,
        EcgPresenter.DataSource, SampleFeeder.SampleSink {
    EcgBrowserView2 self;
    /**
     * Cleared to null by initComponents, so it keeps a value only when setCurrentFileName is
     * called after every reset.
     */
    String fileName ="ScreenShot";

    public final void setEcgBrowserInteractive(BrowserCallback browserCallback) {
        this.interaction = browserCallback;
    }
    BrowserCallback interaction = null;
    DeviceConfig collector;

    @Override
    public final DeviceConfig getmCollector() {
        return collector;
    }

    WaveformScale scaleController;

    @Override
    public final int getEcgNum() {
        return channelCount;
    }
    /**
     * Replaced in the constructor and in setCollector by the names for the configured lead mode;
     * drawing indexes it once per channel, so it must hold at least channelCount entries.
     */
    public String[] leadLabels = {"I", "II", "III"};
    int labelCount = 0;

    /**
     * Vertical pan in pixels added to every channel's baseline. Gesture scrolling writes it under
     * dataLock and the frame code reads it under the same lock; isShowFps resets it to 0.
     */
    int offsetY = 0;

    @Override
    public final int getmOffsetY() {
        return offsetY;
    }

    /**
     * Guards offsetY and the live waveform drawing pass, so a vertical pan cannot change
     * mid-frame.
     */
    Object dataLock = new Object();

    boolean showGrid = true;

    boolean showTraces = true;

    /**
     * Horizontal pan of the frozen snapshot, kept at 0 or below. Negative values shift the
     * snapshot left so later samples come into view.
     */
    int offsetX = 0;

    WaveBuffer channelBuffer;

    /**
     * Width given to each new WaveBuffer; rebuildBuffer computes it as the content width minus
     * offsetX.
     */
    int bufferWidth = 800;

    /**
     * Pixel distance between channel baselines, recomputed by isShowFps as twice the scale's
     * scaledRate.
     */
    int channelHeight = 120;

    int  padding =0;

    @Override
    public final int getmOffsetLeft() {
        return offsetX;
    }

    private boolean isEcgAnalysis() {
        return ecgAnalysis;
    }

    public final void setEcgAnalysis(boolean ecgAnalysis) {
        this.ecgAnalysis = ecgAnalysis;
    }

    /**
     * Decides how many channels are drawn and whether appendData derives limb leads before storing
     * samples.
     */
    DeviceSession.LeadMode ecgType = DeviceSession.LeadMode.ECG_3;

    int channelCount = 3;

    /**
     * Gets first look at content-area touches when no editor is active; its listener is set to
     * touchCallback in initComponents.
     */
    TouchGestureDetector touchHandler = new TouchGestureDetector();

    String speedText;
    String gainText;
    int drawCount = 0;

    String connectState = "disconnect";

    public final void setConnectState(String connectState) {
        this.connectState = connectState;
    }

    boolean ecgAnalysis = false;

    /**
     * Splits appended data into samples for onSamplesReady. A new instance is created on every
     * reset and on resume, so samples queued in the old one are dropped.
     */
    SampleFeeder dataDispatcher;

    /**
     * Stores every appended sample, even while frozen; snapshots are built from it together with
     * the channel buffer.
     */
    EcgBuffer dataBuffer;

    /**
     * True while the snapshot, not the live buffer, is being drawn. It is set only during a frame
     * when pendingFreeze is handled, and cleared by requestResume.
     */
    boolean frozen = false;

    /**
     * Set while the snapshot or channel buffer is rebuilt for a new speed; touches, freeze, resume
     * and editor changes are refused while it is true.
     */
    boolean busy = false;

    /**
     * Frozen copy of the traces that is drawn and panned while frozen; null when live.
     */
    EcgPresenter snapshot;
    /**
     * Guards frozen, busy, the pending flags and the snapshot reference between the touch thread
     * and the drawing thread.
     */
    Object snapshotLock = new Object();

    /**
     * Carries fling motion: onFling feeds it the velocity, drawContent calls step on it each
     * frozen frame, and its listener pans through scrollSnapshot.
     */
    ScrollController rollScroller;

    boolean demo = false;

    public final void setDemo(boolean demo) {
        this.demo = demo;
    }

    /**
     * Area below the header where the grid and traces are drawn. Touches outside it are not
     * handled.
     */
    Rect contentRect = new Rect();
    Rect headerRect = new Rect();

    Rect footerRect = new Rect();

    int heartRate = 0;
    int labelGap = 20;

    boolean pendingFlag = false;
    static final int TRACE_OFFSET = 10;
    boolean pendingSwitch = false;
    boolean scrollEnabled = true;
    Rect textRect = new Rect();
    Paint paint3 = new Paint();
    /**
     * Grid image sized to the content area. It is drawn in place of line-by-line grid drawing and
     * is guarded by bitmapLock.
     */
    Bitmap cacheBitmap;
    Canvas cacheCanvas;

    /**
     * Serialises replacing cacheBitmap against drawing it, so a recycled bitmap is never drawn.
     */
    Object bitmapLock = new Object();

    // 初始化采集配置、导联信息、数据缓冲与惯性滚动控制
    public EcgBrowserView2(Context context, AttributeSet attributeSet) {
        // Order matters here: the scale ratio must come from the screen metrics before
        // initComponents builds a WaveformScale, and collector and ecgType must be set before the
        // buffer and scale are created from them.
        super(context, attributeSet);
        android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
        ScaleCalculator.getInstance().computeRatio(screen.widthPixels, screen.heightPixels, screen.xdpi, screen.ydpi);
        this.setFPS(30L);
        this.self = this;
        this.collector = DeviceConfig.getDefault();
        this.ecgType = this.collector.lead;
        // Lead names and lead count both come from the configured lead mode, so labels and channel
        // count stay consistent with each other.
        this.leadLabels = ((DeviceSession.LeadMode) null).getLeadNames(this.ecgType);
        this.channelCount = ((DeviceSession.LeadMode) null).getLeadCount(this.ecgType);
        this.dataBuffer = new EcgBuffer(this.collector);
        this.initComponents();
        // Only onScroll acts; the start, stop and pause callbacks do nothing. The scroller's
        // motion therefore affects only the horizontal snapshot pan.
        this.rollScroller = new ScrollController(new ScrollController.ScrollListener() {
            @Override
            public final void onStart() {
            }

            @Override
            public final void onScroll(float distance) {
                // Fling motion is applied as a horizontal pan, clamped by scrollSnapshot.
                EcgBrowserView2.this.scrollSnapshot(distance);
            }

            @Override
            public final void onStop() {
            }

            @Override
            public final void onPause() {
            }

            // Reports no speed of its own to the scroller; the motion comes from updateSpeed in
            // onFling.
            @Override
            public final float getSpeed() {
                return 0.0F;
            }
        });
    }

    /**
     * Clears the stored raw data under its own monitor, so appendData cannot write while it is
     * being cleared. It then rebuilds the scale and feeder, drops every mark event, and lays out
     * again. layoutRects runs before rebuildBuffer because the buffer width comes from the content
     * rectangle.
     */
    private void resetState() {
        if (this.dataBuffer != null) {
            synchronized (this.dataBuffer) {
                this.dataBuffer.reset();
            }
        }

        this.initComponents();
        this.lastMarkTime = 0L;
        synchronized (this.markEvents) {
            this.markEvents.clear();
        }

        this.layoutRects();
        this.rebuildBuffer();
        this.applyScaleMode();
    }
    /**
     * 循环切换显示模式：80 -> 81 -> 82 -> 80
     */
    private void cycleDisplayMode() {
        // Does nothing while frozen. The first switch picks the successor of the current mode; an
        // unknown mode leaves nextMode at 0, which fails the >= 80 test, so nothing changes.
        if (!this.frozen) {
            int nextMode = 0;
            switch(this.displayMode) {
                case 80:
                    nextMode = 81;
                    break;
                case 81:
                    nextMode = 82;
                    break;
                case 82:
                    nextMode = 80;
            }

            // Entering mode 80 hides both grid and markers, and mode 81 shows both; each also
            // clears suspended so frames are drawn again.
            int mode = nextMode;
            if (nextMode >= 80 && mode != this.displayMode) {
                switch(mode) {
                    case 80:
                        this.suspended = false;
                        this.showTraces = false;
                        this.showGrid = false;
                        this.displayMode = 80;
                        break;
                    case 81:
                        this.suspended = false;
                        this.showTraces = true;
                        this.showGrid = true;
                        this.displayMode = 81;
                }
            }
        }
    }

    private void refreshScale() {
        this.scaleController.refresh();
    }

    /**
     * Rebuilds every per-configuration helper from the current collector. It must run after
     * collector is set, because the new WaveformScale reads it. The gesture detector is created
     * only once, so its listeners stay the same across resets.
     */
    private void initComponents() {
        this.fileName = null;
        this.scaleController = new WaveformScale(ScaleCalculator.getInstance(), this.collector, WavePainter.getInstance());
        // Recomputes channelHeight from the new scale's scaledRate and puts the vertical pan back
        // to the top.
        this.isShowFps();
        this.invalidateView();
        this.touchHandler.listener = this.touchCallback;
        this.dataDispatcher = new SampleFeeder(this);
        if (this.gestureDetector == null) {
            this.gestureDetector = new GestureDetector(this.gestureListener);
            this.gestureDetector.setOnDoubleTapListener(this.doubleTapListener);
        }

        this.getDisplayData();
    }

    public final WaveformScale getmScale() {
        return this.scaleController;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Lets the base class see the event first; the result returned is whatever touchListener
        // decides.
        super.onTouchEvent(event);
        return this.touchListener.onTouch(this, event);
    }

    /**
     * Same size as the view but in its own coordinates, with the origin at 0,0. getBound returns
     * the position inside the parent instead.
     */
    public final Rect getRect() {
        return new Rect(0, 0, this.getWidth(), this.getHeight());
    }

    public final Rect getBound() {
        return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

    public final String getCurrentFileName() {
        return this.fileName;
    }

    public final void setCurrentFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Total height of all channel bands plus one extra band of twice scaledRate. For example,
     * channelHeight 120, three channels and scaledRate 60 give 360 + 120 = 480.
     */
    final int getChannelsHeight() {
        return (int)((double)this.channelHeight * (double)this.channelCount + this.scaleController.scaledRate * (double)2.0F);
    }

    /**
     * Horizontal pan of the frozen snapshot. offsetX stays in [-maxScroll, 0]; with left 0,
     * a snapshot 2000 wide and width 800, maxScroll is 1200. Reaching either bound resets
     * rollScroller so a fling stops there. Does nothing without a snapshot.
     */
    final void scrollSnapshot(float distance) {
        if (this.snapshot != null) {
            // The snapshot's offset is used as its width in pixels. The pan limit follows from
            // that width and the visible content width.
            int samples = this.snapshot.waveBuffer.offset;
            int maxScroll = this.contentRect.left + samples - this.contentRect.width();
            if (distance < 0.0F) {
                this.offsetX = (int)((float)this.offsetX - distance);
                if (this.offsetX > 0) {
                    this.offsetX = 0;
                    this.rollScroller.reset();
                }
            } else {
                this.offsetX = (int)((float)this.offsetX - distance);
                if (this.offsetX < -maxScroll) {
                    this.offsetX = -maxScroll;
                    this.rollScroller.reset();
                }
            }
        }

    }

    /**
     * Passes both axis factors straight to the scale controller; nothing is redrawn or rebuilt
     * here.
     */
    private void scaleBy(float scaleX, float scaleY) {
        this.scaleController.setScale(scaleX, scaleY);
    }

    private static void emptyStub() {
    }

    private static void onStubTwo() {
    }

    /**
     * Channels are spaced twice scaledRate apart, so each gets a band from scaledRate above to
     * scaledRate below its baseline. For example, scaledRate 60 gives channelHeight 120. The
     * vertical pan also returns to 0.
     */
    final void isShowFps() {
        this.channelHeight = (int)((double)this.scaleController.scaledRate * (double)2.0F);
        this.offsetY = 0;
    }

    @Override
    public final float getmEcgSamplingFrequency() {
        return this.collector.sampleRate;
    }

    @Override
    public final float getOnePixelPackageNum() {
        return this.scaleController.normFactor;
    }

    /**
     * Only marks the request. The switch to the snapshot happens at the end of the next
     * drawContent frame, so a frame never mixes live and frozen data. The request is ignored while
     * suspended or busy, while another request is pending, or when already frozen.
     */
    public void requestFreeze() {
        if (!this.suspended) {
            synchronized (this.snapshotLock) {
                if (!this.busy) {
                    if (!this.pendingFreeze) {
                        if (!this.pendingStop) {
                            if (!this.frozen) {
                                this.pendingFreeze = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike freeze, resume runs immediately under snapshotLock. It clears the pan and snapshot,
     * builds a fresh channel buffer and feeder, stops any fling, and restores scale mode with both
     * editors off.
     */
    public void requestResume() {
        if (!this.suspended) {
            synchronized (this.snapshotLock) {
                if (!this.busy) {
                    if (!this.pendingFreeze) {
                        if (!this.pendingStop) {
                            if (this.frozen) {
                                this.pendingStop = true;
                                this.offsetX = 0;
                                this.rollTarget = 0;
                                this.snapshot = null;
                                // The new channel buffer is sized from the content width because
                                // offsetX was zeroed just above.
                                this.rebuildBuffer();
                                this.dataDispatcher = new SampleFeeder(this);
                                this.rollScroller.reset();
                                this.scaleModeFlag = true;
                                this.measureMode = false;
                                this.scanEnabled = false;
                                this.frozen = false;
                                this.pendingStop = false;
                                // Placed after frozen is cleared because setSmoothing ignores
                                // calls while frozen; this reapplies the smoothing flag to the new
                                // buffer.
                                this.setSmoothing(this.smoothing);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same steps as the pendingFreeze block at the end of drawContent: switch to frozen, build the
     * snapshot, then position the pan.
     */
    private void startFreeze() {
        if (this.pendingFreeze) {
            this.frozen = true;
            this.offsetX = 0;
            this.createSnapshot();
            this.updateRollTarget();
            this.pendingFreeze = false;
        }
    }

    /**
     * Places the pan at the newest data. If the buffer is not flagged, offsetX is -(offset -
     * width); for example, a snapshot 2000 wide in an 800-wide view gives -1200. If it is flagged
     * with head 300, the extra width minus head term gives -1700.
     */
    private void updateRollTarget() {
        if (this.channelBuffer.isFlagged()) {
            this.offsetX = -(this.snapshot.waveBuffer.offset - this.contentRect.width() + (this.contentRect.width() - this.channelBuffer.getHead()));
            this.rollTarget = -(this.snapshot.waveBuffer.offset - this.contentRect.width());
        } else {
            this.rollTarget = 0;
            this.offsetX = -(this.snapshot.waveBuffer.offset - this.contentRect.width());
        }

        this.rollTarget = 0;
    }

    /**
     * Moves offsetX toward rollTarget by a fixed step each call and stops exactly on it. The
     * divisor 30 matches the rate passed to setFPS. For example, scaleX 6 gives a step of 5
     * pixels.
     */
    private void advanceRoll() {
        if (this.rollTarget != 0) {
            double step = ScaleCalculator.getInstance().getScaleX() * 25.0F / 30.0F;
            this.offsetX = (int)((double)this.offsetX + step);
            if (this.offsetX >= this.rollTarget) {
                this.offsetX = this.rollTarget;
                this.rollTarget = 0;
            }
        }

    }

    /**
     * Puts the pan at the snapshot's right end. Used after the snapshot is rebuilt for a new
     * speed, since its width changes.
     */
    final void clampRollToEnd() {
        this.offsetX = -(this.snapshot.waveBuffer.offset - this.contentRect.width());
    }

    /**
     * Every snapshot gets freezeCallback as its listener; that callback is what clears busy.
     */
    private void createSnapshot() {
        this.snapshot = new EcgPresenter(this.channelBuffer, this.dataBuffer, this);
        this.snapshot.listener = this.freezeCallback;
    }

    /**
     * Leaves frozen viewing with no editor: scanEnabled becomes false, so applyScaleMode installs
     * nothing and touches go back to the gesture detector.
     */
    private void disableScaleMode() {
        if (!this.busy) {
            if (this.frozen) {
                this.rollScroller.reset();
                this.scaleModeFlag = false;
                this.measureMode = false;
                this.scanEnabled = false;
                this.applyScaleMode();
            }
        }
    }

    /**
     * Stops any fling first so the pan is still while the range editor is set up over the current
     * content area.
     */
    private void enableScaleMode() {
        if (!this.busy) {
            if (this.frozen) {
                this.rollScroller.reset();
                this.scaleModeFlag = true;
                this.measureMode = false;
                this.scanEnabled = true;
                this.applyScaleMode();
            }
        }
    }

    /**
     * Puts the point editor in place; with measureMode set, readValue and the measure getters
     * start returning snapshot data.
     */
    private void enableMeasureMode() {
        if (!this.busy) {
            if (this.frozen) {
                this.rollScroller.reset();
                this.scanEnabled = true;
                this.scaleModeFlag = false;
                this.measureMode = true;
                this.applyScaleMode();
            }
        }
    }

    /**
     * Does nothing unless scanEnabled. The range editor follows scaleModeFlag and the point editor
     * follows measureMode; the point editor also gets this view as the source for sample values.
     */
    private void applyScaleMode() {
        if (this.scanEnabled) {
            if (this.scaleModeFlag) {
                this.playback.initRangeEditor(this.scaleController, this.contentRect);
            }

            if (this.measureMode) {
                this.playback.initPointEditor(this.scaleController, this.contentRect, this);
            }

        }
    }

    private static void onStubThree() {
    }

    /**
     * Accepts only 80 to 82 and acts only on a change. Mode 80 hides grid and markers, mode 81
     * shows them, and both clear suspended.
     */
    private void setDisplayMode(int mode) {
        if (mode >= 80 && mode <= 82) {
            if (mode != this.displayMode) {
                switch(mode) {
                    case 80:
                        this.suspended = false;
                        this.showTraces = false;
                        this.showGrid = false;
                        this.displayMode = 80;
                        break;
                    case 81:
                        this.suspended = false;
                        this.showTraces = true;
                        this.showGrid = true;
                        this.displayMode = 81;
                }

            }
        }
    }

    private void enableGridAndTraces() {
        this.showTraces = true;
        this.showGrid = true;
    }

    private void disableGridAndTraces() {
        this.showTraces = false;
        this.showGrid = false;
    }

    private void setSuspended() {
        this.suspended = true;
    }

    private void clearSuspended() {
        this.suspended = false;
    }

    /**
     * Copies the cached grid at the given origin and skips silently when no bitmap exists yet, for
     * example before the first layout.
     */
    private void drawCache(Canvas canvas, int left, int top) {
        synchronized (bitmapLock) {
            if (cacheBitmap != null) {
                canvas.drawBitmap(cacheBitmap, left, top, null);
            }
        }
    }

    /**
     *  确保网格缓存位图不小于给定尺寸
     */
    private void ensureCacheBitmap(int width, int height) {
        // Zero or negative sizes, as before layout, are ignored. An existing bitmap is kept when
        // it is at least as large in both directions, so shrinking the view never reallocates.
        if (width > 0 && height > 0) {
            synchronized (this.bitmapLock) {
                if (this.cacheBitmap != null) {
                    if (this.cacheBitmap.getHeight() >= height) {
                        if (this.cacheBitmap.getWidth() >= width) {
                            return;
                        }
                    }

                    // The old bitmap is recycled under bitmapLock, which drawCache also holds, so
                    // a frame cannot draw it after recycling.
                    this.cacheBitmap.recycle();
                    this.cacheBitmap = null;
                }

                // The grid is drawn at the scale in effect now. A later scale change alone does
                // not redraw it; only a size increase does.
                this.cacheBitmap = GridRenderer.createGridBitmap(width, height, ScaleCalculator.getInstance().getScaleX(), ScaleCalculator.getInstance().getScaleY());
            }
        }
    }

    /**
     *  在画布上绘制网格
     */
    private static void drawGrid(Canvas canvas, int width, int height, int top, int bottom, Paint paint) {
        // Minor lines are spaced one scale step apart and heavier 2-pixel lines every fifth step.
        // The paint is left as FILL with zero stroke for later callers.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.0F);
        float stepX = ScaleCalculator.getInstance().getScaleX();
        float stepY = ScaleCalculator.getInstance().getScaleY();
        // From here height and width hold counts of grid cells, not pixels. For example, height
        // 600 with stepY 6 gives 100 rows, of which 20 are heavy lines.
        height = (int)((float)height / stepY);
        width = (int)((float)width / stepX);
        paint.setColor(-404534);
        paint.setStrokeWidth(0.0F);

        float pos;
        // Horizontal lines are drawn only when they fall between top and bottom; vertical lines
        // always run the full top-to-bottom span.
        for(int row = 1; row <= height; ++row) {
            pos = (float)row * stepY + (float)top;
            if (pos >= (float)top && pos <= (float)bottom) {
                canvas.drawLine(0.0F, pos, (float)width, pos, paint);
            }
        }

        for(int col = 1; col <= width; ++col) {
            pos = (float)col * stepX;
            canvas.drawLine(pos, (float)top, pos, (float)bottom, paint);
        }

        paint.setColor(-546645);
        paint.setStrokeWidth(2.0F);

        int n;
        for(n = 1; n <= height / 5; ++n) {
            pos = (float)n * 5.0F * stepY + (float)top;
            if (pos >= (float)top && pos <= (float)bottom) {
                canvas.drawLine(0.0F, pos, (float)width, pos, paint);
            }
        }

        for(n = 1; n <= width / 5; ++n) {
            pos = (float)n * 5.0F * stepX;
            canvas.drawLine(pos, (float)top, pos, (float)bottom, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.0F);
    }

    /**
     * Null input is ignored. Every sample set is stored in dataBuffer whatever the state, so
     * history keeps growing while frozen; only the live display path is skipped then.
     */
    public void appendData(short[] data, long time) {
        if(data == null) {
            return ;
        }
        short[] data2;
        // For the eight-lead mode the limb leads are derived first, so the stored data and the
        // displayed data have the derived layout.
        if(ecgType == DeviceSession.LeadMode.ECG_8) {
            data2 = DeviceSession.deriveLimbLeads(data);
        }else {
            data2 = data;
        }

        // Locks dataBuffer itself, matching resetState and setCollector, which reset it under the
        // same monitor.
        synchronized (dataBuffer) {
            dataBuffer.write(data2);
        }

        if (frozen ) {
            return;
        }

        // lastMarkTime advances only while live, so mark-event positions stay fixed while the
        // display is frozen.
        lastMarkTime = time;
        dataDispatcher.feed(data2);
    }

    @Override
    public final void onSamplesReady(short[] samples) {
        if (frozen ) {
            return;
        }

        if(samples == null) {
            return;
        }
        channelBuffer.write(samples);
    }

    @Override
    public final void onReady() {
    }

    @Override
    public final void startLoop() {
    }

    @Override
    public final void stopLoop() {
    }

    @Override
    public final void onTouch2() {
    }

    @Override
    public final void onUpdate() {
    }

    /**
     * Reads frozen under snapshotLock, the lock that resume and the freeze handling change it
     * under.
     */
    private boolean isFrozen() {
        synchronized (this.snapshotLock) {
            return this.frozen;
        }
    }

    /**
     * Only stored here; no drawing code in this class reads heartRate.
     */
    public final void setmHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * Refreshes the scale after the base class has handled the surface change.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        super.surfaceChanged(surfaceHolder, i, i2, i3);
        this.getDisplayData();
    }

    /**
     * 视图重新布局
     */
    @Override
    protected final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        // Layout work runs only when the bounds changed. The order is fixed: scale refresh,
        // rectangles and grid cache, a channel buffer sized to the new content width, then the
        // editors over the new area.
        super.onLayout(z, i, i2, i3, i4);
        if (!z) {
            return;
        }
        this.getDisplayData();
        this.layoutRects();
        this.rebuildBuffer();
        this.applyScaleMode();
    }

    /**
     * A zero width, as before layout, skips building a buffer, so channelBuffer keeps its previous
     * value, which may still be null.
     */
    private void rebuildBuffer() {
        // offsetX is 0 or negative, so the buffer is the visible width plus any pan. For example,
        // width 800 and offsetX 0 give 800.
        this.bufferWidth = this.contentRect.width() - this.offsetX;
        if (this.bufferWidth != 0) {
            this.channelBuffer = new WaveBuffer(this.ecgType, this.bufferWidth);
            // A fresh buffer does not carry the smoothing flag, so it is applied again here.
            this.setSmoothing(this.smoothing);
        }
    }

    /**
     * The header height comes from the base class field flags; the content area fills the rest of
     * the view. The grid cache grows to the content size, and FocusFrame receives the whole-view
     * bounds.
     */
    private void layoutRects() {
        int headH = this.flags;
        int width = this.getWidth();
        int height = this.getHeight();
        this.headerRect.set(0, 0, width - 0, 0 + headH);
        this.contentRect.set(0, 0 + headH, width - 0, height);
        int cw = this.contentRect.width();
        int ch = this.contentRect.height();
        this.ensureCacheBitmap(cw, ch);
        if (this.suspended) {
            this.suspended = true;
        }
        FocusFrame.getInstance().updateBounds(this.getRect());
    }

    /**
     * Refreshes the scale each time the view is measured.
     */
    @Override
    protected final void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        this.getDisplayData();
    }

    // 刷新标尺
    public final void getDisplayData() {
        // Despite its name, this only asks the scale controller to recompute itself; it returns
        // nothing.
        this.scaleController.refresh();
    }

    @Override
    public final void drawContent(Canvas canvas) {
        // drawLock keeps setCollector from swapping buffers and scale in the middle of a frame.
        synchronized(this.drawLock) {
            // Frame counter that wraps to 0 after 1000, so it stays between 0 and 1000.
            ++drawCount;
            if(drawCount > 1000){
                drawCount =0;
            }

            // While suspended, no traces or grid are drawn, but the demo text and focus frame
            // below are still drawn.
            if (!this.suspended) {
                int l;
                ShortFixedBuffer[] b;
                int c;
                int spacing;
                int yOff;
                int baseY;
                int visH;
                int left;
                // Live path: white background, cached grid, one trace per visible channel, the
                // write cursor, baseline markers and labels, then mark events.
                if (!this.frozen) {
                    canvas.drawColor(-1);
                    // Held for the whole live pass so the vertical pan stays the same for every
                    // channel in this frame.
                    synchronized (this.dataLock) {
                        WavePainter pr = WavePainter.getInstance();
                        b = this.channelBuffer.buffers;
                        c = this.channelCount;
                        spacing = this.channelHeight;
                        // The first baseline is one channelHeight below the content top. For
                        // example, height 120, top 40 and offsetY 0 put the baselines at 160, 280
                        // and 400.
                        yOff = spacing + this.contentRect.top;
                        baseY = this.offsetY + this.contentRect.top + 10;
                        visH = this.offsetY + this.contentRect.bottom;
                        left = this.contentRect.left;

                        // 网格
                        if (this.showGrid) {
                            this.paint.setColor(-8355712);
                            // 绘制网格缓存位图
                            this.drawCache(canvas, this.contentRect.left, this.contentRect.top);
                        }
                        // 波形
                        this.paint.setColor(-16777216);
                        this.paint.setStyle(Paint.Style.STROKE);

                        for (l = 0; l < c; ++l) {
                            int y = yOff + l * spacing + this.offsetY;
                            // 检查是否在可视区域内（跳过屏幕外的通道）
                            if ((double) y + this.scaleController.scaledRate < (double) 0.0F || (double) (y - this.scaleController.scaledRate) > (double) (visH - baseY)) {
                                continue;
                            }
                            pr.drawWave(canvas, b[l], left, y, this.paint);
                        }
                        // The cursor is drawn only when the buffer reports its flag, matching the
                        // wrap-around display mode set through setSmoothing.
                        if (!this.frozen && this.channelBuffer.isFlagged()) {
                            this.drawCursor(canvas, -1);
                        }
                        this.paint.setColor(-65536);
                        this.paint.setStyle(Paint.Style.STROKE);
                        // Label text scales with the horizontal pixel scale; for example, scaleX 6
                        // gives size 18.
                        float textSize = (float) 3.0F * (float) this.getmScale().source.getScaleX();

                        for (int ci = 0; ci < c; ++ci) {
                            int y = yOff + ci * spacing + this.offsetY;
                            if (!((double) y + this.scaleController.scaledRate < (double) 0.0F) && !((double) (y - this.scaleController.scaledRate) > (double) (visH - baseY))) {
                                if (this.showTraces) {
                                    WavePainter.drawMarker(canvas, this.paint, left, y, this.scaleController.scaledRate);
                                }

                                WavePainter.drawLabel(canvas, this.paint, left, y, this.leadLabels[ci], this.scaleController.scaledRate, textSize);
                            }
                        }
                        // Mark events are drawn inside dataLock, after the traces, so their text
                        // lies over the waveform.
                        this.drawMarkEvents(canvas);
                    }
                } else {
                    synchronized (this.snapshotLock) {
                        if (this.snapshot != null) {
                            // Frozen path: only offsetY is read under dataLock; the snapshot
                            // itself is guarded by snapshotLock, which is already held.
                            synchronized (this.dataLock) {
                                l = this.offsetY;
                            }

                            canvas.drawColor(-1);
                            WavePainter pr2 = WavePainter.getInstance();
                            b = this.snapshot.waveBuffer.buffers;
                            c = this.channelCount;
                            spacing = this.channelHeight;
                            yOff = spacing + this.contentRect.top;
                            // Unlike the live path, baseY here carries no extra 10 pixels, so the
                            // visibility limit is exactly the content height.
                            baseY = l + this.contentRect.top;
                            visH = l + this.contentRect.bottom;
                            if (this.showGrid) {
                                this.paint.setColor(-7829368);
                                this.drawCache(canvas, this.contentRect.left, this.contentRect.top);
                            }

                            this.paint.setColor(-16777216);
                            this.paint.setStyle(Paint.Style.STROKE);

                            for (int ci = 0; ci < c; ++ci) {
                                int y = yOff + ci * spacing + l;
                                if (!((double) y + this.scaleController.scaledRate < (double) 0.0F) && !((double) (y - this.scaleController.scaledRate) > (double) (visH - baseY))) {
                                    // Each channel is drawn only between the content edges,
                                    // shifted by offsetX, so panning shows other parts of the
                                    // snapshot.
                                    pr2.drawSegments(canvas, b[ci], this.contentRect.left, this.contentRect.right, this.offsetX, y, this.paint);
                                }
                            }

                            // Labels and markers in this path are drawn at x 0 instead of the
                            // content left edge, and in black instead of red.
                            if (!this.frozen && b[0].circular) {
                                this.drawCursor(canvas, this.offsetX - 1);
                            }

                            this.paint.setColor(-16777216);
                            this.paint.setStyle(Paint.Style.STROKE);
                            float textSize = (float) 3.0F * (float) this.getmScale().source.getScaleX();

                            for (int ci = 0; ci < c; ++ci) {
                                int y = yOff + ci * spacing + l;
                                if (!((double) y + this.scaleController.scaledRate < (double) 0.0F) && !((double) (y - this.scaleController.scaledRate) > (double) (visH - baseY))) {
                                    if (this.showTraces) {
                                        WavePainter.drawMarker(canvas, this.paint, 0, y, this.scaleController.scaledRate);
                                    }

                                    WavePainter.drawLabel(canvas, this.paint, 0, y, this.leadLabels[ci], this.scaleController.scaledRate, textSize);
                                }
                            }
                        }
                    }
                    // The editor overlay is drawn after the traces so ranges and measurement
                    // points appear on top.
                    if (this.scanEnabled) {
                        this.playback.draw(canvas);
                    }

                    // Advancing the scroller here is what turns a fling into continued panning,
                    // one step per frozen frame.
                    this.rollScroller.step();

                    // Same per-frame step as advanceRoll: offsetX moves toward rollTarget and
                    // lands exactly on it.
                    if (this.rollTarget != 0) {
                        double pix = ScaleCalculator.getInstance().getScaleX() * (float) 25.0F / (float) 30.0F;
                        this.offsetX = (int) ((double) this.offsetX + pix);
                        if (this.offsetX >= this.rollTarget) {
                            this.offsetX = this.rollTarget;
                            this.rollTarget = 0;
                        }
                    }
                }

                // While a rebuild has left busy set, the snapshot is asked to notify its listener;
                // freezeCallback, installed on every snapshot, then clears busy.
                synchronized (this.snapshotLock) {
                    if (this.frozen && this.busy && this.snapshot != null) {
                        this.snapshot.notifyListener();
                    }
                }

                // A pending freeze is handled after the frame is drawn. The next frame is then the
                // first one drawn from the new snapshot, with the pan placed at its newest data.
                if (this.pendingFreeze) {
                    this.frozen = true;
                    this.offsetX = 0;
                    this.snapshot = new EcgPresenter(this.channelBuffer, this.dataBuffer, this);
                    this.snapshot.listener = this.freezeCallback;
                    // The same placement as updateRollTarget. Not flagged, a snapshot 2000 wide in
                    // an 800-wide view gives offsetX -1200; flagged with head 300 gives -1700.
                    if (this.channelBuffer.isFlagged()) {
                        this.offsetX = -(this.snapshot.waveBuffer.offset - this.contentRect.width() + (this.contentRect.width() - this.channelBuffer.getHead()));
                        this.rollTarget = -(this.snapshot.waveBuffer.offset - this.contentRect.width());
                    } else {
                        this.rollTarget = 0;
                        this.offsetX = -(this.snapshot.waveBuffer.offset - this.contentRect.width());
                    }

                    this.rollTarget = 0;
                    this.pendingFreeze = false;
                }
            }
        }
        // Drawn outside drawLock and even while suspended, so the demo watermark is never missing.
        if(demo){
            int cy = this.contentRect.height() ;
            int textTop =  this.contentRect.top + (cy - 80) / 2 + 80;
            this.paint.setARGB(128, 255, 0, 0);
            this.paint.setTextAlign(Paint.Align.CENTER);
            this.paint.setTextSize(80.0f);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawText("DEMO", this.contentRect.centerX(), textTop, this.paint);
        }
        // The focus frame is drawn last so it sits over everything else.
        FocusFrame.getInstance().draw(canvas);
    }



    /**
     * Fills a block one horizontal scale step wide beside the write head. When flagged the block
     * starts at head plus offsetX and is capped at bufferWidth; otherwise it ends there and is
     * floored at 0. For example, head 300, offsetX -1 and scaleX 20 give left 299, right 319, and
     * a rectangle to 313 after the 6-pixel trim.
     */
    private void drawCursor(Canvas canvas, int offsetX) {
        int head = this.channelBuffer.getHead();
        boolean flagged = this.channelBuffer.isFlagged();

        double done = ScaleCalculator.getInstance().getScaleX();
        int width = (int)(done);
        int left;
        int right;
        if (flagged) {
            left = head + offsetX;
            right = Math.min(left + width, this.bufferWidth);
        } else {
            right = head + offsetX;
            left = Math.max(right - width, 0);
        }

        this.textRect.set(left, 0, right - 6, this.defaultHeight);
        this.paint.setColor(-546645);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(this.textRect, this.paint);
    }

    /**
     * Draws the same content as the live branch of drawContent, but without drawLock, the frame
     * counter or the suspended check.
     */
    private void countFrame(Canvas canvas) {
        canvas.drawColor(-1);
        synchronized (this.dataLock) {
            WavePainter pr = WavePainter.getInstance();
            ShortFixedBuffer[] b = this.channelBuffer.buffers;
            int c = this.channelCount;
            int spacing = this.channelHeight;
            int yOff = spacing + this.contentRect.top;
            int baseY = this.offsetY + this.contentRect.top + 10;
            int visH = this.offsetY + this.contentRect.bottom;
            int left = this.contentRect.left;
            if (this.showGrid) {
                this.paint.setColor(-8355712);
                this.drawCache(canvas, this.contentRect.left, this.contentRect.top);
            }
            this.paint.setColor(-16777216);
            this.paint.setStyle(Paint.Style.STROKE);
            for (int ci = 0; ci < c; ++ci) {
                int y = yOff + ci * spacing + this.offsetY;
                if ((double) y + this.scaleController.scaledRate < (double) 0.0F || (double) (y - this.scaleController.scaledRate) > (double) (visH - baseY)) {
                    continue;
                }
                pr.drawWave(canvas, b[ci], left, y, this.paint);
            }
            if (!this.frozen && this.channelBuffer.isFlagged()) {
                this.drawCursor(canvas, -1);
            }
            this.paint.setColor(-65536);
            this.paint.setStyle(Paint.Style.STROKE);
            float textSize = (float) 3.0F * (float) this.getmScale().source.getScaleX();
            for (int ci = 0; ci < c; ++ci) {
                int y = yOff + ci * spacing + this.offsetY;
                if (!((double) y + this.scaleController.scaledRate < (double) 0.0F) && !((double) (y - this.scaleController.scaledRate) > (double) (visH - baseY))) {
                    if (this.showTraces) {
                        WavePainter.drawMarker(canvas, this.paint, left, y, this.scaleController.scaledRate);
                    }
                    WavePainter.drawLabel(canvas, this.paint, left, y, this.leadLabels[ci], this.scaleController.scaledRate, textSize);
                }
            }
        }
    }

    /**
     * Draws the same content as the frozen branch of drawContent, but without snapshotLock, the
     * editor overlay or the fling step. With no snapshot it draws nothing, not even the
     * background.
     */
    private void drawRolling(Canvas canvas) {
        if (this.snapshot == null) {
            return;
        }
        int yOff;
        synchronized (this.dataLock) {
            yOff = this.offsetY;
        }
        canvas.drawColor(-1);
        WavePainter pr = WavePainter.getInstance();
        ShortFixedBuffer[] b = this.snapshot.waveBuffer.buffers;
        int c = this.channelCount;
        int spacing = this.channelHeight;
        int topBase = spacing + this.contentRect.top;
        int baseY = yOff + this.contentRect.top;
        int visH = yOff + this.contentRect.bottom;
        if (this.showGrid) {
            this.paint.setColor(-7829368);
            this.drawCache(canvas, this.contentRect.left, this.contentRect.top);
        }
        this.paint.setColor(-16777216);
        this.paint.setStyle(Paint.Style.STROKE);

        for (int ci = 0; ci < c; ++ci) {
            int y = topBase + ci * spacing + yOff;
            if ((double) y + this.scaleController.scaledRate < (double) 0.0F || (double) (y - this.scaleController.scaledRate) > (double) (visH - baseY)) {
                continue;
            }
            pr.drawSegments(canvas, b[ci], this.contentRect.left, this.contentRect.right, this.offsetX, y, this.paint);
        }
        if (!this.frozen && b[0].circular) {
            this.drawCursor(canvas, this.offsetX - 1);
        }
        this.paint.setColor(-16777216);
        this.paint.setStyle(Paint.Style.STROKE);
        float textSize = (float) 3.0F * (float) this.getmScale().source.getScaleX();

        for (int ci = 0; ci < c; ++ci) {
            int y = topBase + ci * spacing + yOff;
            if (!((double) y + this.scaleController.scaledRate < (double) 0.0F) && !((double) (y - this.scaleController.scaledRate) > (double) (visH - baseY))) {
                if (this.showTraces) {
                    WavePainter.drawMarker(canvas, this.paint, 0, y, this.scaleController.scaledRate);
                }
                WavePainter.drawLabel(canvas, this.paint, 0, y, this.leadLabels[ci], this.scaleController.scaledRate, textSize);
            }
        }
    }

    /**
     * Draws a full-height white line at each time in eventTimes that maps inside the content area.
     * For example, pixel length 0.5, time 1000 and offsetX -200 give x 300.
     */
    private void drawEventMarkers(Canvas canvas) {
        if (this.eventTimes == null) {
            return;
        }
        int top = this.contentRect.top;
        int bottom = this.contentRect.bottom;
        int left = this.contentRect.left;
        int right = this.contentRect.right;
        this.paint.setColor(-1);
        long[] times = this.eventTimes;
        int length = times.length;

        for (int i = 0; i < length; ++i) {
            long et = times[i];
            int px = (int) (this.scaleController.getPixelLength() * et + this.offsetX);
            if (px >= left && px <= right) {
                canvas.drawLine(px, top, px, bottom, this.paint);
            }
        }
    }

    /**
     * Centres footerText horizontally in the header, labelGap pixels below its top. Nothing is
     * drawn while the text is null.
     */
    private void drawFooterText(Canvas canvas) {
        if (this.footerText == null) {
            return;
        }
        this.paint.setTextSize(20.0F);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setColor(-1);
        canvas.drawText(this.footerText, this.headerRect.centerX(), this.headerRect.top + labelGap, this.paint);
    }

    /**
     * Renders one frame off-screen into a new view-sized ARGB bitmap. Android's createBitmap
     * rejects a zero size, so this needs a laid-out view. Because drawContent takes drawLock, the
     * call waits for any frame in progress.
     */
    public final Bitmap getCache() {
        Bitmap out = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Clears to transparent, but drawContent then paints its own white background over the
        // content unless suspended.
        canvas.drawColor(-1, PorterDuff.Mode.CLEAR);
        this.drawContent(canvas);
        return out;
    }


    /**
     * Locked on the list because drawMarkEvents walks it and removes expired entries on the
     * drawing side.
     */
    public void addMarkEvent(EventMarker marker) {
        synchronized (this.markEvents) {
            this.markEvents.add(marker);
        }
    }

    /**
     * Resets the time origin along with the list, so new markers are placed relative to the next
     * appended sample.
     */
    private void clearMarkEvents() {
        lastMarkTime = 0L;
        synchronized (this.markEvents) {
            this.markEvents.clear();
        }
    }

    /**
     * Each marker is placed back from a boundary according to its age relative to lastMarkTime.
     * The boundary is the write head when the buffer is flagged, otherwise contentRect.right. With
     * width 800 and normFactor 5 the window spans 4000. A marker 1000 older than lastMarkTime then
     * sits 200 pixels left of the boundary, and the modulo wraps it into the content width (one
     * width is added first, so that a marker left of a boundary near 0 wraps to the right).
     */
    private void drawMarkEvents(Canvas canvas) {
        int contentWidth = this.contentRect.width();
        float timeSpanMs = (float) contentWidth * this.scaleController.normFactor;
        int boundary = this.channelBuffer.getHead();
        if (!this.channelBuffer.isFlagged()) {
            boundary = this.contentRect.right;
        }
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(20.0F);
        this.paint.setColor(-1);
        // Expired markers are gathered here and removed only after the loop, because removing from
        // a LinkedList while iterating it throws ConcurrentModificationException.
        LinkedList<EventMarker> expiredMarkers = new LinkedList<>();
        synchronized (this.markEvents) {
            float windowStart = (float) this.lastMarkTime - timeSpanMs;
            if (windowStart < 0.0F) {
                windowStart = 0.0F;
            }
            // Markers older than the visible window are removed for good. Those inside it are
            // drawn: type 100 always gets a fixed label and a triangle, and other types show their
            // own label only while ecgAnalysis is on.
            for (EventMarker marker : (LinkedList<EventMarker>) markEvents) {
                long markTime = this.lastMarkTime - marker.time;
                if (marker.time < windowStart) {
                    expiredMarkers.add(marker);
                } else {
                    float pixelX = ((float) (contentWidth + boundary) - (float) markTime / timeSpanMs * (float) contentWidth) % (float) contentWidth;
                    if (marker.type == 100) {
                        canvas.drawText("打标事件", pixelX, this.contentRect.top + labelGap, this.paint);
                        TriangleDrawer.drawRedLeft(canvas, pixelX - 5.0F, this.contentRect.top + 50, pixelX + 5.0F, this.contentRect.top + 60, this.paint);
                    } else if (this.ecgAnalysis) {
                        canvas.drawText(marker.label, pixelX, this.contentRect.top + 50, this.paint);
                    }
                }
            }
            for (EventMarker expired : expiredMarkers) {
                this.markEvents.remove(expired);
            }
        }
    }

    /**
     * Runs entirely under drawLock so no frame sees a half-switched configuration. It first resets
     * with the old config, then installs the new one and rebuilds the raw buffer, scale, feeder,
     * layout and channel buffer from it.
     */
    private void setCollector(DeviceConfig config) {
        synchronized (this.drawLock) {
            // Clears the old buffer under its own monitor before the new one replaces it, matching
            // the lock used in appendData.
            if (this.dataBuffer != null) {
                synchronized (this.dataBuffer) {
                    this.dataBuffer.reset();
                }
            }
            this.initComponents();
            this.lastMarkTime = 0L;
            synchronized (this.markEvents) {
                this.markEvents.clear();
            }
            this.layoutRects();
            this.rebuildBuffer();
            this.applyScaleMode();
            // From here everything is rebuilt again from the new config: lead labels, channel
            // count, raw buffer, scale, channelHeight and display strings. The layout is redone
            // last so the new channel buffer uses the new lead mode.
            this.collector = config;
            this.ecgType = this.collector.lead;
            this.leadLabels = ((DeviceSession.LeadMode) null).getLeadNames(this.ecgType);
            this.channelCount = ((DeviceSession.LeadMode) null).getLeadCount(this.ecgType);
            this.dataBuffer = new EcgBuffer(config);
            this.scaleController = new WaveformScale(ScaleCalculator.getInstance(), this.collector, WavePainter.getInstance());
            this.isShowFps();
            this.invalidateView();
            this.dataDispatcher = new SampleFeeder(this);
            this.getDisplayData();
            this.layoutRects();
            this.rebuildBuffer();
            this.applyScaleMode();
        }
    }

    /**
     * Same watermark as the block at the end of drawContent: centred in the content area, 80
     * pixels high, half-transparent red.
     */
    private void drawDemoText(Canvas canvas) {
        int cy = this.contentRect.height();
        int textTop =  this.contentRect.top + (cy - 80) / 2 + 80;
        this.paint.setARGB(128, 255, 0, 0);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(80.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawText("DEMO", this.contentRect.centerX(), textTop, this.paint);
    }


    /**
     * Rebuilds the speed and gain strings from the scale controller; it must run after any speed
     * or amplitude change for the text to match.
     */
    final void invalidateView() {
        this.speedText = this.scaleController.speed + " MM/S";
        this.gainText = this.scaleController.gain + " MM/mV";
    }

    /**
     * Ignored while frozen, so both the remembered value and the buffer flag keep their
     * freeze-time setting; requestResume reapplies it once frozen is cleared.
     */
    private void setSmoothing(boolean mode) {
        if (!this.frozen) {
            this.smoothing = mode;
            if (this.channelBuffer != null) {
                this.channelBuffer.setFlag(mode);
            }
        }
    }

    /**
     * Used by the point editor: index counts from the left edge of the visible snapshot window.
     * Any case without a value returns the same 5000: not measuring, no snapshot, no such channel,
     * or an index out of range.
     */
    @Override
    public final short readValue(int channel, int index) {
        if (this.measureMode && this.snapshot != null) {
            ShortFixedBuffer[] buffers = this.snapshot.waveBuffer.buffers;
            if (buffers != null && buffers[channel] != null) {
                int count = buffers[channel].data.length;
                // l and r are the snapshot positions at the content edges. For example, left 0,
                // right 800 and offsetX -1200 give 1200 and 2000.
                int l = this.contentRect.left - this.offsetX;
                int r = this.contentRect.right - this.offsetX;
                if (l < 0) {
                    l = 0;
                }

                int idx = l + index;
                // The index must fall between l and r, and r is capped at the last stored sample.
                // For example, l 1200 and index 10 read sample 1210.
                return (short) (idx >= l && idx <= (r >= count ? count - 1 : r) ? buffers[channel].get(idx) : 5000);
            } else {
                return 5000;
            }
        } else {
            return 5000;
        }
    }

    /**
     * Reports zero channels outside measure mode, so the point editor has nothing to read then.
     */
    @Override
    public final int getMeasureChannelsNum() {
        return this.measureMode && this.snapshot != null ? this.snapshot.waveBuffer.buffers.length : 0;
    }

    /**
     * The snapshot's offset serves as each channel's width; outside measure mode it is 0.
     */
    @Override
    public final int getMeasureSingleChannelWidth() {
        return this.measureMode && this.snapshot != null ? this.snapshot.waveBuffer.offset : 0;
    }

    /**
     * Header text drawn by drawFooterText; nothing is drawn while it is null.
     */
    String footerText = null;

    /**
     * Times placed by drawEventMarkers through the scale's pixel length plus the horizontal pan.
     */
    long[] eventTimes;

    /**
     * Time of the most recent live sample set. drawMarkEvents measures each marker's age from it,
     * and 0 means no data since the last reset.
     */
    long lastMarkTime = 0L;

    /**
     * EventMarker entries, guarded by the list's own monitor for adding, clearing and the drawing
     * pass.
     */
    LinkedList markEvents = new LinkedList<>();

    /**
     * Taken by drawContent and setCollector so a configuration switch and a frame never overlap.
     */
    Object drawLock = new Object();

    public static final boolean DEBUG_MODE = true;

    /**
     * Remembered flag for the channel buffer, applied again whenever a new buffer is built.
     */
    boolean smoothing = true;

    /**
     * Set by requestFreeze and consumed at the end of the next drawn frame, or by startFreeze.
     */
    boolean pendingFreeze = false;

    /**
     * Raised and lowered inside requestResume under snapshotLock, so requestFreeze and
     * requestResume see it only between those two lines of the same call.
     */
    boolean pendingStop = false;

    /**
     * Pan position the roll animation moves toward; 0 means no animation. While it is non-zero,
     * touches are refused.
     */
    int rollTarget = 0;

    /**
     * Every snapshot gets this listener. Its redraw clears busy under snapshotLock, so touches and
     * mode changes are accepted again.
     */
    RedrawListener freezeCallback = new RedrawListener() {
        @Override
        public final void redraw() {
            synchronized (EcgBrowserView2.this.snapshotLock) {
                EcgBrowserView2.this.busy = false;
                Log.e("ecgbrowser","FreezeRollingFinishCallBack finish");
            }
        }
    };

    /**
     * Zoom actions from touchHandler. Horizontal zoom changes speed and rebuilds the trace data;
     * vertical zoom changes amplitude and channel spacing only.
     */
    TouchCallback touchCallback = new TouchCallback() {
        // A combined zoom applies the horizontal change first, then the vertical one.
        @Override
        public final void zoomIn() {
            zoomInX();
            zoomInY();
        }

        @Override
        public final void zoomOut() {
            zoomOutX();
            zoomOutY();
        }

        /**
         * 减小速度
         */
        @Override
        public final void zoomOutX() {
            // busy is set around the rebuild so touches and mode changes arriving meanwhile are
            // refused. When frozen, the snapshot is rebuilt under snapshotLock for the new speed and
            // scrolled to its end. When live, the channel buffer is refreshed under its own monitor.
            if (!EcgBrowserView2.this.busy) {
                EcgBrowserView2.this.scaleController.decreaseSpeed();
                EcgBrowserView2.this.invalidateView();
                if (EcgBrowserView2.this.frozen) {
                    synchronized (EcgBrowserView2.this.snapshotLock) {
                        if (EcgBrowserView2.this.snapshot != null && !EcgBrowserView2.this.busy) {
                            EcgBrowserView2.this.busy = true;
                            EcgBrowserView2.this.snapshot.init();
                            EcgBrowserView2.this.clampRollToEnd();
                            EcgBrowserView2.this.busy = false;
                        }
                    }
                } else {
                    synchronized (EcgBrowserView2.this.channelBuffer) {
                        EcgBrowserView2.this.busy = true;
                        EcgBrowserView2.this.channelBuffer.refresh();
                        EcgBrowserView2.this.busy = false;
                    }
                }
            }
        }

        /**
         * 增大速度
         */
        @Override
        public final void zoomInX() {
            // Same path as zoomOutX with a higher speed: when frozen the snapshot is rebuilt and
            // scrolled to its end, when live the channel buffer is refreshed, with busy raised
            // around the rebuild.
            if (!EcgBrowserView2.this.busy) {
                EcgBrowserView2.this.scaleController.increaseSpeed();
                EcgBrowserView2.this.invalidateView();
                if (EcgBrowserView2.this.frozen) {
                    synchronized (EcgBrowserView2.this.snapshotLock) {
                        if (EcgBrowserView2.this.snapshot != null) {
                            EcgBrowserView2.this.busy = true;
                            EcgBrowserView2.this.snapshot.init();
                            EcgBrowserView2.this.clampRollToEnd();
                            EcgBrowserView2.this.busy = false;
                        }
                    }
                } else {
                    synchronized (EcgBrowserView2.this.channelBuffer) {
                        EcgBrowserView2.this.busy = true;
                        EcgBrowserView2.this.channelBuffer.refresh();
                        EcgBrowserView2.this.busy = false;
                    }
                }
            }
        }

        /**  幅度减小  */
        @Override
        public final void zoomOutY() {
            // Amplitude change only. isShowFps then sets channelHeight to twice the new scaledRate
            // and returns the vertical pan to the top, so channels do not overlap.
            EcgBrowserView2.this.scaleController.zoomOut();
            EcgBrowserView2.this.isShowFps();
            EcgBrowserView2.this.invalidateView();
        }

        /**  幅度增大  */
        @Override
        public final void zoomInY() {
            // Mirror of zoomOutY; the larger scaledRate also widens the channel spacing.
            EcgBrowserView2.this.scaleController.zoomIn();
            EcgBrowserView2.this.isShowFps();
            EcgBrowserView2.this.invalidateView();
        }
    };

    /**
     * Mode 80 is also the initial value of displayMode; cycleDisplayMode steps 80, 81, 82 and back
     * to 80.
     */
    public static final int DISPLAY_MODE_FULL = 80;

    public static final int DISPLAY_MODE_HALF = 81;

    public static final int DISPLAY_MODE_QUARTER = 82;

    /**
     * When true, drawContent skips all trace drawing, and requestFreeze and requestResume are
     * ignored.
     */
    boolean suspended = false;

    /**
     * Starts at 80, so the first cycleDisplayMode call moves to 81.
     */
    int displayMode = 0x50;
    boolean scaleModeFlag = true;
    boolean measureMode = false;
    /**
     * Range and point editor that handles touches and draws its overlay while scanEnabled is true.
     */
    ChartTouchHandler playback = new ChartTouchHandler();
    private GestureDetector gestureDetector;
    /**
     * 触摸等相关事件
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // FocusFrame sees every touch first and takes it whenever it is visible. A roll
            // animation in progress, a touch outside the content area, or busy all leave the event
            // unhandled. Inside the content, the editor gets touches in scan mode; otherwise
            // touchHandler goes first and the gesture detector gets the event only when
            // touchHandler does not take it.
            FocusFrame focusFrame = FocusFrame.getInstance();
            int x = (int) event.getX();
            int y = (int) event.getY();
            focusFrame.onTouch(x, y);
            boolean pt = (focusFrame.visible);
            if (pt) {
                return true;
            } else if (EcgBrowserView2.this.rollTarget != 0) {
                return false;
            } else {
                if (EcgBrowserView2.this.contentRect.contains(x, y)) {
                    if (EcgBrowserView2.this.busy) {
                        return false;
                    } else {
                        if (!EcgBrowserView2.this.scanEnabled) {
                            if (!EcgBrowserView2.this.touchHandler.onTouchEvent(event)) {
                                EcgBrowserView2.this.gestureDetector.onTouchEvent(event);
                            }
                        } else {
                            EcgBrowserView2.this.playback.handleTouch(event);
                        }

                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    };
    /**
     * When true, touches go to the editor instead of the gesture detector, and the editor overlay
     * is drawn over the frozen snapshot.
     */
    boolean scanEnabled = false;

    /**
     * Time of the previous double-tap event; 0 until the first one.
     */
    long lastTapTime = 0L;
    long doubleTapInterval = 1000L;

    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public final boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
        public final boolean onDoubleTap(MotionEvent event) {
            return false;
        }
        // Records the time between successive double-tap events and always returns false, so the
        // event is never consumed here.
        public final boolean onDoubleTapEvent(MotionEvent event) {
            if (EcgBrowserView2.this.lastTapTime == 0L) {
                EcgBrowserView2.this.lastTapTime = System.currentTimeMillis();
            }
            long time = System.currentTimeMillis();
            long elapsed = time - EcgBrowserView2.this.lastTapTime;
            EcgBrowserView2.this.lastTapTime = time;
            if (elapsed > EcgBrowserView2.this.doubleTapInterval) {
                if (!EcgBrowserView2.this.frozen) {
                    EcgBrowserView2.this.lastTapTime = time;
                }
            }

            return false;
        }
    };
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public final void onLongPress(MotionEvent event) {}
        // The vertical pan is applied under dataLock and the horizontal pan under snapshotLock,
        // each only when its own limits allow it. Returns true so the detector treats the scroll
        // as handled.
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (EcgBrowserView2.this.dataLock) {
                int cc = EcgBrowserView2.this.channelCount;
                int ch = EcgBrowserView2.this.channelHeight;
                // newTop and newBottom are the first and last channel baselines after the move.
                // For example, three channels 120 apart, offsetY 0, top 40 and distanceY -500 give
                // newTop 660.
                int newTop = (int) ((float) EcgBrowserView2.this.offsetY - distanceY + (float) ch + EcgBrowserView2.this.contentRect.top);
                int newBottom = (int) ((cc - 1) * ch + EcgBrowserView2.this.offsetY - distanceY + (float) ch + EcgBrowserView2.this.contentRect.top);
                boolean ok = true;
                // Dragging down is refused once the first baseline would pass the content bottom
                // (660 beyond 600 in that example). Dragging up is refused once the last baseline
                // would rise above the content top.
                if (distanceY < 0.0F) {
                    if (newTop > EcgBrowserView2.this.contentRect.bottom) {
                        ok = false;
                    }
                } else if (distanceY > 0.0F && newBottom < EcgBrowserView2.this.contentRect.top) {
                    ok = false;
                }

                if (ok) {
                    EcgBrowserView2.this.offsetY = (int) ((float) EcgBrowserView2.this.offsetY - distanceY);
                }
            }
            // Horizontal pan applies only to a frozen snapshot that is not being rebuilt; live
            // traces cannot be panned.
            synchronized (EcgBrowserView2.this.snapshotLock) {
                if (EcgBrowserView2.this.frozen && !EcgBrowserView2.this.busy) {
                    EcgBrowserView2.this.scrollSnapshot(distanceX);
                }
            }
            return true;
        }
        public final boolean onDown(MotionEvent event) {
            return false;
        }
        public final void onShowPress(MotionEvent event) {}
        // Only the horizontal velocity is used. Returning false leaves the fling unconsumed, while
        // the scroller carries on panning through its listener on each frozen frame.
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            EcgBrowserView2.this.rollScroller.updateSpeed(velocityX);
            return false;
        }
        public final boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    };

}
