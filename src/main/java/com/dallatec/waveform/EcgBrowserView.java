/*
 * Shows a live multi-channel ECG on a surface view and lets the user freeze it and browse the
 * recorded history. Incoming sample packets enter through dispatchData, which always stores them
 * in an EcgBuffer and, while live, hands them to a SampleFeeder built with this view as its sink;
 * onSamplesReady then writes them into the WaveBuffer that drawContent paints each frame. A freeze
 * is requested by setting replayStartPending. The draw thread then builds an EcgPresenter from
 * both buffers and paints that replay, scrolled horizontally by offsetX through drags, flings and
 * zoom rebuilds, until startReplayPending restores a fresh live buffer. offsetY is guarded by
 * offsetLock, the replay by replayLock and each whole frame by drawLock, and the busy flag makes
 * touch, horizontal zoom and freeze requests back off while a rebuild runs.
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

import com.b.device.DeviceConfig;
import com.b.device.FocusFrame;
import com.b.device.GridRenderer;
import com.b.device.ScaleCalculator;
import com.b.device.TriangleDrawer;
import com.b.device.WaveSurfaceView;
import com.renrolin.ChannelSource;
import com.dallatec.device.touch.TouchCallback;
import com.renrolin.ScrollController;
import com.renrolin.TouchGestureDetector;

import java.util.LinkedList;

/**
 * As a ChannelSource and EcgPresenter.DataSource it exposes the collector, offsets, channel count
 * and scale factors to other components. As the SampleFeeder sink it receives live samples through
 * onSamplesReady.
 */
public final class EcgBrowserView extends WaveSurfaceView implements ChannelSource, EcgPresenter.DataSource, SampleFeeder.SampleSink {
    EcgBrowserView self;
    String fileName = "ScreenShot";
    private GestureDetector gestureDetector;
    BrowserCallback interactive = null;
    DeviceConfig collector;
    WaveformScale scale;
    public String[] channelNames = {"I", "II", "III"};
    /**
     * Vertical scroll in pixels, added to every channel baseline. onScroll changes it,
     * updateRowOffsets resets it to 0, and both drawing passes read it under offsetLock.
     */
    int pendingOffsetY = 0;
    int offsetY = 0;
    Object offsetLock = new Object();
    boolean showGrid = true;
    boolean showWave = true;
    /**
     * Horizontal replay position in pixels, kept by scrollReplay between minus the scrollable
     * width and 0, where 0 shows the start of the replay. updateWave also subtracts it from the
     * wave area width.
     */
    int offsetX = 0;
    WaveBuffer waveBuffer;
    int waveWidth = 800;
    /**
     * Spacing between channel baselines, recomputed by updateRowOffsets as twice scale.scaledRate.
     */
    int channelHeight = 120;
    int pendingScroll = 0;
    DeviceSession.LeadMode ecgType = DeviceSession.LeadMode.ECG_3;
    int channelCount = 3;
    TouchGestureDetector touchHandler = new TouchGestureDetector();
    String headerText;
    String footerText;
    String connectState = "disconnect";
    float fontSizeMm = 2.0F;
    boolean ecgAnalysis = false;
    SampleFeeder dispatcher;
    EcgBuffer dataFilter;
    /**
     * True while a replay is painted instead of the live wave. It is set on the draw thread by
     * startReplay and cleared by startReplayPending.
     */
    boolean frozen = false;
    /**
     * Set while the replay or live buffer is being rebuilt and cleared again by the zoom handlers
     * or replayFinishCallback. Touch, horizontal zoom, freeze requests and annotation changes
     * return early while it is set.
     */
    boolean busy = false;
    EcgPresenter replay;
    Object replayLock = new Object();
    ScrollController flingScroller;
    boolean demo = false;
    boolean simple = false;
    boolean ready = false;
    ScaleCalculator screenInfo = null;
    WavePainter renderInfo = null;
    Rect waveRect = new Rect();
    Rect headerRect = new Rect();
    Rect footerRect = new Rect();
    int heartRate = 0;
    int markerHeight = 20;
    int frameCount = 0;
    boolean needsRedraw = false;
    static final int LOOP_LIMIT = 10;
    boolean paused = false;
    boolean wavesVisible = true;
    Rect freezeRect = new Rect();
    Paint paint2 = new Paint();
    Bitmap cacheBitmap;
    Canvas cacheCanvas;
    /**
     * Screen ratio the cached grid bitmap was built for. When it differs from the current
     * ScaleCalculator ratio, drawCachedBitmap rebuilds the grid.
     */
    float cacheInch = 0.0F;
    Object cacheLock = new Object();
    /**
     * Routes touches in priority order. The shared FocusFrame sees every touch first. Everything
     * is then refused while an automatic replay scroll is pending, outside the wave area, or while
     * busy. Otherwise touchHandler, whose listener is gestureCallback, gets the event and the
     * GestureDetector sees only events it does not consume. When annotations are on, the
     * annotation editor takes the event alone.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            FocusFrame frame = FocusFrame.getInstance();
            int x = (int) event.getX();
            int y = (int) event.getY();
            frame.onTouch(x, y);
            // The frame consumes the event whenever it is visible, even though it was already
            // notified before this check.
            if (frame.visible)
               return true;
            else if (replayRemaining != 0) {
                return false;
            } else if (!waveRect.contains(x, y)) {
                return false;
            } else if (busy) {
                return false;
            } else {
                if (!annotationsEnabled) {
                    if (!touchHandler.onTouchEvent(event)) {
                        gestureDetector.onTouchEvent(event);
                    }
                } else {
                    annotationDrawer.handleTouch(event);
                }
                return true;
            }
        }
    };
    long lastTapTime = 0L;
    long doubleTapTimeout = 1000L;
    GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        // Only tracks the time between double-tap events; the first call sets lastTapTime, so
        // elapsed starts at 0. Every callback returns false, so the detector treats the taps as
        // not consumed.
        public final boolean onDoubleTapEvent(MotionEvent e) {
            if (lastTapTime == 0L) {
                lastTapTime = System.currentTimeMillis();
            }

            long now = System.currentTimeMillis();
            long elapsed = now - lastTapTime;
            lastTapTime = now;
            if (elapsed > doubleTapTimeout && !frozen) {
                lastTapTime = now;
            }
            return false;
        }

        public final boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    };
    GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public final void onShowPress(MotionEvent e) {
        }

        // distanceY is the finger travel reported by GestureDetector, positive when dragging up,
        // so subtracting it moves the content with the finger. The first and last baselines are
        // computed as they would be after the move. With rowHeight 120, waveRect.top 40, offsetY 0
        // and a downward drag of 50 (distanceY -50), the first baseline would be 0 + 50 + 120 + 40
        // = 210, and the drag is refused only if that passes waveRect.bottom.
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (offsetLock) {
                int count = channelCount;
                int rowHeight = channelHeight;
                int firstBaseline = (int) (offsetY - distanceY + rowHeight + waveRect.top);
                int lastBaseline = (int) ((count - 1) * rowHeight + offsetY - distanceY + rowHeight + waveRect.top);
                boolean canScroll = true;
                // Stop scrolling once the first or last channel would leave the wave area
                if (distanceY < 0.0F) {
                    if (firstBaseline > waveRect.bottom) {
                        canScroll = false;
                    }
                } else if (distanceY > 0.0F && lastBaseline < waveRect.top) {
                    canScroll = false;
                }

                if (canScroll) {
                    offsetY = (int) (offsetY - distanceY);
                }
            }

            // A horizontal drag scrolls the replay only while frozen and not rebuilding; in live
            // mode distanceX is ignored.
            synchronized (replayLock) {
                if (frozen && !busy) {
                    scrollReplay(distanceX);
                }
            }
            return true;
        }

        public final void onLongPress(MotionEvent e) {
        }

        // Only the horizontal velocity is passed on. The fling controller moves the replay through
        // scrollReplay, as set up in the constructor, and drawContent steps it once per frozen
        // frame.
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            EcgBrowserView.this.flingScroller.updateSpeed(velocityX);
            return false;
        }

        public final boolean onDown(MotionEvent e) {
            return false;
        }
    };
    TouchCallback gestureCallback = new TouchCallback() {
        // Inside the callback, this refers to the callback object, so both axis methods below run,
        // each with its own checks.
        @Override
        public final void zoomOut() {
            this.zoomOutX();
            this.zoomOutY();
        }

        @Override
        public final void zoomIn() {
            this.zoomInX();
            this.zoomInY();
        }

        @Override
        public final void zoomInX() {
            // A busy view ignores the request entirely, so the speed does not change either.
            if (busy) {
                return;
            }
            // A new speed changes how many samples fall on a pixel, so the stored columns are
            // rebuilt. When frozen the replay is rebuilt; otherwise the live wave buffer is
            // refreshed under the buffer's own monitor.
            scale.increaseSpeed();
            refreshLabels();
            if (frozen) {
                // busy brackets the rebuild so touch, freeze and other zoom requests are refused
                // meanwhile; afterwards the view jumps to the end of the replay. replayLock keeps
                // the draw thread off the replay while it is rebuilt.
                synchronized (replayLock) {
                    if (replay == null || busy)
                        return;

                    busy = true;
                    replay.init();
                    clampRollToEnd();
                    busy = false;
                }
            } else {
                synchronized (waveBuffer) {
                    busy = true;
                    waveBuffer.refresh();
                    busy = false;
                }
            }
        }

        // Vertical zoom changes scaledRate, so row spacing is recomputed and the vertical scroll
        // is reset. No buffer is rebuilt, and busy is not checked.
        @Override
        public final void zoomInY() {
            scale.zoomIn();
            updateRowOffsets();
            refreshLabels();
        }

        // Mirrors zoomInX with a slower speed. Inside replayLock it rebuilds whenever a replay
        // exists, without rechecking busy.
        @Override
        public final void zoomOutX() {
            if (busy)
                return;
            else {
                scale.decreaseSpeed();
                refreshLabels();
                if (frozen) {
                    synchronized (replayLock) {
                        if (replay != null) {
                            busy = true;
                            replay.init();
                            clampRollToEnd();
                            busy = false;
                        }
                    }
                } else {
                    synchronized (waveBuffer) {
                        busy = true;
                        waveBuffer.refresh();
                        busy = false;
                    }
                }

            }
        }

        @Override
        public final void zoomOutY() {
            scale.zoomOut();
            updateRowOffsets();
            refreshLabels();
        }
    };
    boolean replayPending = false;
    boolean replayStartPending = false;
    int replayRemaining = 0;
    /**
     * Installed as the listener of each replay; its redraw clears busy under replayLock so touch
     * and zoom are accepted again. drawContent calls the replay's notifyListener on every frame
     * while frozen and busy.
     */
    RedrawListener replayFinishCallback = new RedrawListener() {
        @Override
        public final void redraw() {
            synchronized (replayLock) {
                busy = false;
                Log.e("ecgbrowser", "FreezeRollingFinishCallBack finish");
            }
        }
    };
    boolean annotationsEnabled = false;
    boolean showEvents = true;
    boolean showMarkers = false;
    ChartTouchHandler annotationDrawer = new ChartTouchHandler();
    /**
     * Display modes cycled by switchMode and chosen by setMode. setMode accepts only the
     * contiguous range 80 to 82.
     */
    public static final int MODE_NORMAL = 80;
    public static final int MODE_PAUSE = 81;
    public static final int MODE_SIMPLE = 82;
    boolean hideWaves = false;
    int currentMode = MODE_NORMAL;
    /**
     * Positions for vertical marker lines. drawTimeMarkers multiplies them by
     * scale.getPixelLength() and shifts them by offsetX; null draws none.
     */
    long[] markerTimes = null;
    String titleText = null;
    /**
     * Time base for event placement. dispatchData adds one per live packet, and addEvent raises it
     * to a positive event time; drawEvents measures each event's age from it.
     */
    long latestTime = 0L;
    LinkedList eventList = new LinkedList();
    /**
     * Held for a whole frame in drawContent and throughout resetWithCollector, so a reset never
     * runs while a frame is being drawn.
     */
    Object drawLock = new Object();
    public static final boolean DEBUG_MODE = true;
    /**
     * Last value passed to setAutoGain. updateWave and startReplayPending reapply it to every new
     * WaveBuffer.
     */
    boolean autoGain = true;

    public final void setEcgBrowserInteractive(BrowserCallback callback) {
        interactive = callback;
    }

    @Override
    public final DeviceConfig getmCollector() {
        return collector;
    }

    @Override
    public final int getmOffsetY() {
        return offsetY;
    }

    public final void setFontSizeMm(float size) {
        fontSizeMm = size;
    }

    private boolean isEcgAnalysis() {
        return ecgAnalysis;
    }

    public final void setEcgAnalysis(boolean flag) {
        ecgAnalysis = flag;
    }

    public final void setConnectState(String state) {
        connectState = state;
    }

    public final void setDemo(boolean flag) {
        demo = flag;
    }

    /**
     * getScreen and getRender return private instances in simple mode. The scale built by initView
     * keeps whichever calculator it was given, so it follows the change only at the next initView.
     */
    public final void setSimple(boolean flag) {
        simple = flag;
        if (simple) {
            hideWaveOff();
        }
    }

    /**
     * The singleton ScaleCalculator gets the display size and density before anything else,
     * because initView builds the scale from it. Lead mode, channel names and count come from the
     * default DeviceConfig, so the EcgBuffer and later WaveBuffers match that lead layout.
     */
    public EcgBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
        ScaleCalculator.getInstance().computeRatio(screen.widthPixels, screen.heightPixels, screen.xdpi, screen.ydpi);
        setFPS(30);
        self = this;
        collector = DeviceConfig.getDefault();
        ecgType = collector.lead;
        channelNames = DeviceSession.LeadMode.getLeadNames(ecgType);
        channelCount = DeviceSession.LeadMode.getLeadCount(ecgType);
        dataFilter = new EcgBuffer(collector);
        initView();
        // The fling controller scrolls the replay through scrollReplay and takes its speed from
        // the scale's pixel length.
        flingScroller = new ScrollController(new ScrollController.ScrollListener() {
            @Override
            public final void onStart() {
            }

            @Override
            public final void onScroll(float val) {
                scrollReplay(val);
            }

            @Override
            public final float getSpeed() {
                return scale.getPixelLength();
            }

            @Override
            public final void onStop() {
            }

            @Override
            public final void onPause() {
            }
        });
        // ready is set only after the scale, buffers, detectors and fling controller all exist.
        ready = true;
    }

    /**
     * Clears stored samples and events, then rebuilds the scale, layout rectangles, wave buffer
     * and annotations for the current collector. Unlike resetWithCollector it does not take
     * drawLock.
     */
    private void reset() {
        if (dataFilter != null) {
            synchronized (dataFilter) {
                dataFilter.reset();
            }
        }

        initView();
        latestTime = 0L;
        synchronized (eventList) {
            eventList.clear();
        }
        updateLayoutRects();
        updateWave();
        updateAnnotations();
    }

    /**
     * Cycles NORMAL to PAUSE to SIMPLE and back to NORMAL, and is ignored while frozen. Entering
     * SIMPLE only records the mode and leaves the display flags as they were.
     */
    private void switchMode() {
        if (frozen) {
            return;
        }
        int m = 0;
        switch (currentMode) {
            case MODE_NORMAL:
                m = MODE_PAUSE;
                break;
            case MODE_PAUSE:
                m = MODE_SIMPLE;
                break;
            case MODE_SIMPLE:
                m = MODE_NORMAL;
                break;
            default:
                break;
        }

        if (m >= MODE_NORMAL && m != currentMode) {
            switch (m) {
                case MODE_NORMAL:
                    hideWaves = false;
                    hideWaveOff();
                    currentMode = MODE_NORMAL;
                    return;
                case MODE_PAUSE:
                    hideWaves = false;
                    setNormalWave();
                    currentMode = MODE_PAUSE;
                    break;
                default:
                    currentMode = m;
                    break;
            }
        }
    }

    private void refreshScale() {
        scale.refresh();
    }

    /**
     * The order of steps matters: the scale must exist before updateRowOffsets and refreshLabels
     * read it, and getDisplayData refreshes it last. The GestureDetector is created once and
     * survives resets, while each call replaces the SampleFeeder and clears fileName.
     */
    private void initView() {
        fileName = null;
        ScaleCalculator screen = getScreen();
        WavePainter render = getRender();
        scale = new WaveformScale(screen, collector, render);
        updateRowOffsets();
        refreshLabels();
        touchHandler.listener = gestureCallback;
        dispatcher = new SampleFeeder(this);
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(gestureListener);
            gestureDetector.setOnDoubleTapListener(doubleTapListener);
        }

        getDisplayData();
    }

    /**
     * In simple mode this returns a private calculator whose point is copied from the singleton's
     * offsets on every call, with the third value fixed at 10. Otherwise it returns the shared
     * singleton.
     */
    public final ScaleCalculator getScreen() {
        if (simple) {
            if (screenInfo == null) {
                screenInfo = new ScaleCalculator();
            }

            ScaleCalculator info = ScaleCalculator.getInstance();
            screenInfo.setPoint(info.offsetX, info.offsetY, 10.0F);
            return screenInfo;
        } else {
            return ScaleCalculator.getInstance();
        }
    }

    public final WavePainter getRender() {
        if (simple) {
            if (renderInfo == null) {
                renderInfo = new WavePainter();
            }

            return renderInfo;
        } else {
            return WavePainter.getInstance();
        }
    }

    public final WaveformScale getmScale() {
        return scale;
    }

    @Override
    public final int getEcgNum() {
        return channelCount;
    }

    public final Rect getRect() {
        return new Rect(0, 0, this.getWidth(), this.getHeight());
    }

    public final Rect getBound() {
        return new Rect(
                this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

    public final String getCurrentFileName() {
        return fileName;
    }

    public final void setCurrentFileName(String name) {
        fileName = name;
    }

    @Override
    public final float getOnePixelPackageNum() {
        return scale.normFactor;
    }

    @Override
    public final float getmEcgSamplingFrequency() {
        return collector.sampleRate;
    }

    private boolean isFrozen() {
        synchronized (replayLock) {
            return frozen;
        }
    }

    /**
     * Every packet goes into the EcgBuffer, even while frozen, so the stored history keeps growing
     * under a replay; only the live feed and the latestTime counter stop. For the 8-lead mode the
     * limb leads are derived first, so both paths receive the same channel set.
     */
    private void dispatchData(short[] data) {
        if (data == null) {
            return;
        }
        short[] samples = data;
        if (ecgType == DeviceSession.LeadMode.ECG_8) {
            samples = DeviceSession.deriveLimbLeads(data);
        }
        synchronized (dataFilter) {
            dataFilter.write(samples);
        }

        if (frozen)
            return;
        latestTime++;
        dispatcher.feed(samples);
    }

    /**
     * Samples are dropped while frozen, so the live buffer stays as it was when the freeze began.
     * They are also dropped before updateWave has created a buffer.
     */
    @Override
    public final void onSamplesReady(short[] samples) {
        if (frozen)
            return;
        else {
            if (samples == null)
                return;
            else if (this.waveBuffer == null)
                return;

            this.waveBuffer.write(samples);
        }
    }

    public final void setmHeartRate(int rate) {
        heartRate = rate;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        getDisplayData();
    }

    /**
     * Bounds are rebuilt only when they actually changed, because updateWave discards the buffered
     * live wave; measure and surface changes only refresh the scale.
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed)
            return;
        else {
            this.getDisplayData();
            this.updateLayoutRects();
            this.updateWave();
            this.updateAnnotations();
        }
    }

    /**
     * Sizes a new WaveBuffer to the wave area width minus offsetX, discarding everything the old
     * buffer held. With offsetX 0 and an 800-pixel area it holds 800 columns. A width of 0 keeps
     * the old buffer, and the autoGain setting is reapplied to the new one.
     */
    private void updateWave() {
        waveWidth = this.waveRect.width() - this.offsetX;
        if (waveWidth == 0) {
            return;
        } else {
            waveBuffer = new WaveBuffer(ecgType, waveWidth);
            setAutoGain(autoGain);
        }
    }

    /**
     * The header band's height is the inherited sampleRate field, and the wave area fills the rest
     * of the view below it. The grid bitmap is rebuilt for the new wave size, and the FocusFrame
     * bounds follow the whole view.
     */
    private void updateLayoutRects() {
        int topInset = sampleRate;
        int w = getWidth();
        int h = getHeight();
        headerRect.set(0, 0, w - 0, 0 + topInset);
        waveRect.set(0, 0 + topInset, w - 0, h);
        defaultHeight = h;
        buildBitmap(waveRect.width(), waveRect.height());
        if (hideWaves) {
            hideWaves = true;
        }
        FocusFrame frame = FocusFrame.getInstance();
        Rect rect = getRect();
        frame.updateBounds(rect);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getDisplayData();
    }

    public final void getDisplayData() {
        scale.refresh();
    }

    /**
     * Per-frame work, in order: paint the live wave and its events, or else paint the replay and
     * its annotations, then take one fling step and one automatic scroll step. Next, nudge the
     * replay listener while a rebuild is busy. Last, turn a pending freeze request into a replay,
     * so the replay is first painted on the following frame. The demo mark and FocusFrame are
     * drawn outside drawLock and even when hideWaves is set.
     */
    @Override
    public final void drawContent(Canvas canvas) {
        synchronized (this.drawLock) {
            // frameCount wraps to 0 once it passes 1000.
            frameCount++;
            if (this.frameCount > 1000) {
                this.frameCount = 0;
            }

            if (!hideWaves) {
                if (!this.frozen) {
                    drawLiveWave(canvas);
                    drawEvents(canvas);
                } else {
                    synchronized (this.replayLock) {
                        drawReplayWave(canvas);
                    }

                    if (this.annotationsEnabled) {
                        this.annotationDrawer.draw(canvas);
                    }

                    flingScroller.step();
                    advanceReplay();
                }

                synchronized (this.replayLock) {
                    if (frozen && busy && replay != null) {
                        replay.notifyListener();
                    }
                }

                startReplay();
            }
        }
        if (demo) {
            drawDemoMark(canvas);
        }

        FocusFrame.getInstance().draw(canvas);
    }

    /**
     * Fills a band one grid cell wide beside the write head at getHead() + shift. When isFlagged()
     * the band starts there and extends right, up to waveWidth; otherwise it ends there and
     * extends left, down to 0. With head 300, shift -1 and a 20-pixel cell, left is 299 and right
     * 319, and the filled rectangle stops 6 pixels earlier at 313.
     */
    private void drawSelection(Canvas canvas, int shift) {
        int cursor = this.waveBuffer.getHead();
        boolean full = this.waveBuffer.isFlagged();
        int gap = (int) this.getScreen().getScaleX();
        int left;
        int right;
        if (full) {
            left = shift + cursor;
            right = Math.min(left + gap, this.waveWidth);
        } else {
            right = shift + cursor;
            left = Math.max(right - gap, 0);
        }

        this.freezeRect.set(left, 0, right - 6, this.defaultHeight);
        this.paint.setColor(-546645);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(this.freezeRect, this.paint);
    }

    /**
     * Holds offsetLock for the whole pass, so offsetY cannot change between the trace loop and the
     * label loop. Channel i's baseline is (i + 1) * rowHeight + waveRect.top + offsetY: with
     * rowHeight 120, top 40 and no scroll, the three baselines are 160, 280 and 400.
     */
    private void drawLiveWave(Canvas canvas) {
        synchronized (this.offsetLock) {
            this.paint.reset();
            int background = -1;
            int waveColor = -16777216;
            if (this.simple) {
                background = -11944500;
                waveColor = -1;
            }
            canvas.drawColor(background);

            WavePainter painter = this.getRender();
            WaveBuffer buffer = this.waveBuffer;
            ShortFixedBuffer[] buffers = buffer.buffers;
            int count = this.channelCount;
            int rowHeight = this.channelHeight;
            int top = rowHeight + this.waveRect.top;
            int visibleTop = this.offsetY + this.waveRect.top + 10;
            int visibleBottom = this.offsetY + this.waveRect.bottom;
            int left = this.waveRect.left;
            if (this.showGrid) {
                this.paint.setColor(-8355712);
                this.drawCachedBitmap(canvas, this.waveRect.left, this.waveRect.top);
            }

            this.paint.setColor(waveColor);
            this.paint.setStyle(Paint.Style.STROKE);

            for (int i = 0; i < count; i++) {
                int baseline = i * rowHeight + top + this.offsetY;
                // A channel is skipped only when its band of plus or minus scaledRate around the
                // baseline lies wholly above 0 or wholly below the wave height minus 10. For a
                // 600-pixel area the limit is 590, so a baseline of 700 with scaledRate 60 (lower
                // edge 640) is skipped.
                if (!(baseline + this.scale.scaledRate < 0.0) && !(baseline - this.scale.scaledRate > visibleBottom - visibleTop)) {
                    painter.drawWave(canvas, buffers[i], left, baseline, this.paint);
                }
            }

            // The selection band is painted after the traces and before the labels, so the labels
            // sit on top of it.
            if (!this.frozen && buffer.isFlagged()) {
                this.drawSelection(canvas, -1);
            }

            this.paint.setColor(-65536);
            this.paint.setStyle(Paint.Style.STROKE);
            // Label size and marker indent scale with the grid cell: labels are fontSizeMm cells
            // tall and sit one cell in from the left edge.
            float textSize = this.fontSizeMm * this.getmScale().source.getScaleX();
            int markerX = (int) (1.0F * this.getmScale().source.getScaleX());

            for (int i = 0; i < count; i++) {
                int baseline = i * rowHeight + top + this.offsetY;
                if (!(baseline + this.scale.scaledRate < 0.0) && !(baseline - this.scale.scaledRate > visibleBottom - visibleTop)) {
                    if (this.showWave) {
                        WavePainter.drawMarker(canvas, this.paint, left + markerX, baseline, this.scale.scaledRate);
                    }

                    if (!this.simple) {
                        WavePainter.drawLabel(canvas, this.paint, left + markerX, baseline, this.channelNames[i], this.scale.scaledRate, textSize);
                    }
                }
            }
        }
    }

    /**
     * offsetY is copied once under offsetLock, so a concurrent drag cannot shift rows mid-frame;
     * offsetX is read without a lock. The replay buffers are drawn through drawSegments between
     * the wave area's edges and shifted by offsetX. Labels sit at x 0 with a size of three grid
     * cells.
     */
    private void drawReplayWave(Canvas canvas) {
        if (this.replay == null) {
            return;
        } else {
            int offset;
            synchronized (this.offsetLock) {
                offset = this.offsetY;
            }

            canvas.drawColor(-1);
            WavePainter painter = this.getRender();
            ShortFixedBuffer[] buffers = this.replay.waveBuffer.buffers;
            int count = this.channelCount;
            int rowHeight = this.channelHeight;
            int top = rowHeight + this.waveRect.top;
            int visibleTop = offset + this.waveRect.top;
            int visibleBottom = offset + this.waveRect.bottom;
            if (this.showGrid) {
                this.paint.setColor(-7829368);
                this.drawCachedBitmap(canvas, this.waveRect.left, this.waveRect.top);
            }

            this.paint.setColor(-16777216);
            this.paint.setStyle(Paint.Style.STROKE);

            for (int i = 0; i < count; i++) {
                int baseline = i * rowHeight + top + offset;
                if (!(baseline + this.scale.scaledRate < 0.0) && !(baseline - this.scale.scaledRate > visibleBottom - visibleTop)) {
                    painter.drawSegments(canvas, buffers[i], this.waveRect.left, this.waveRect.right, this.offsetX, baseline, this.paint);
                }
            }

            if (!this.frozen && buffers[0].full) {
                this.drawSelection(canvas, this.offsetX - 1);
            }

            this.paint.setColor(-16777216);
            this.paint.setStyle(Paint.Style.STROKE);
            float textSize = 3.0F * this.getmScale().source.getScaleX();

            for (int i = 0; i < count; i++) {
                int baseline = i * rowHeight + top + offset;
                if (!(baseline + this.scale.scaledRate < 0.0) && !(baseline - this.scale.scaledRate > visibleBottom - visibleTop)) {
                    if (this.showWave) {
                        WavePainter.drawMarker(canvas, this.paint, 0, baseline, this.scale.scaledRate);
                    }

                    WavePainter.drawLabel(canvas, this.paint, 0, baseline, this.channelNames[i], this.scale.scaledRate, textSize);
                }
            }
        }
    }

    /**
     * Draws thin lines every grid cell and bold lines every fifth cell, using the screen's scale
     * as the cell size. With a height of 600 and scaleY 6 there are 100 thin and 20 bold
     * horizontal lines. Horizontal lines outside top to bottom are skipped, while vertical lines
     * always span top to bottom. The paint is left at FILL with stroke 0.
     */
    private void drawGrid(Canvas canvas, int width, int height, int top, int bottom, Paint gridPaint) {
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setStrokeWidth(0.0F);
        ScaleCalculator screen = this.getScreen();
        float scaleX = screen.getScaleX();
        float scaleY = screen.getScaleY();
        int rows = (int) (height / scaleY);
        int columns = (int) (width / scaleX);
        gridPaint.setColor(-404534);
        gridPaint.setStrokeWidth(0.0F);

        for (int i = 1; i <= rows; i++) {
            float y = i * scaleY + top;
            if (y >= top && y <= bottom) {
                canvas.drawLine(0.0F, y, width, y, gridPaint);
            }
        }

        for (int i = 1; i <= columns; i++) {
            float x = i * scaleX;
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }

        // Every fifth line is drawn bold
        gridPaint.setColor(-546645);
        gridPaint.setStrokeWidth(2.0F);

        for (int i = 1; i <= rows / 5; i++) {
            float y = i * 5 * scaleY + top;
            if (y >= top && y <= bottom) {
                canvas.drawLine(0.0F, y, width, y, gridPaint);
            }
        }

        for (int i = 1; i <= columns / 5; i++) {
            float x = i * 5 * scaleX;
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }

        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStrokeWidth(0.0F);
    }

    /**
     * The cached grid is rebuilt whenever the current screen ratio differs from the one it was
     * built for, then drawn unscaled at the given corner. If no bitmap exists, for example because
     * the wave area was empty, nothing is drawn.
     */
    private void drawCachedBitmap(Canvas canvas, int left, int top) {
        synchronized (this.cacheLock) {
            ScaleCalculator screen = this.getScreen();
            if (this.cacheInch > screen.ratio || this.cacheInch < screen.ratio) {
                this.buildBitmap(this.waveRect.width(), this.waveRect.height());
            }

            if (this.cacheBitmap != null) {
                canvas.drawBitmap(this.cacheBitmap, left, top, null);
            }
        }
    }

    /**
     * An existing bitmap is kept only if it is at least as large as requested and was built for
     * the current ratio; otherwise it is recycled before a new one is made. Non-positive sizes
     * leave the cache untouched.
     */
    private void buildBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        synchronized (this.cacheLock) {
            ScaleCalculator sizeCalculator = this.getScreen();

            if (cacheBitmap != null) {
                if (cacheBitmap.getHeight() >= height && cacheBitmap.getWidth() >= width) {
                    if (!(cacheInch > sizeCalculator.ratio)
                            && !(cacheInch < sizeCalculator.ratio)) {
                        return;
                    }

                    cacheBitmap.recycle();
                    cacheBitmap = null;
                } else {
                    cacheBitmap.recycle();
                    cacheBitmap = null;
                }
            }

            new StringBuilder("---buildBitmap--- s.getmInchSize():")
                    .append(sizeCalculator.ratio)
                    .append(",bitmapScreenInch:")
                    .append(cacheInch);
            // cacheInch records the ratio this bitmap is built for, and drawCachedBitmap compares
            // against it.
            cacheInch = sizeCalculator.ratio;
            cacheBitmap = GridRenderer.createGridBitmap(width, height, sizeCalculator.getScaleX(), sizeCalculator.getScaleY());
        }
    }

    /**
     * Rebuilds the header and footer texts from the scale's current speed and gain, so it has to
     * run after any speed or gain change.
     */
    final void refreshLabels() {
        StringBuilder builder = new StringBuilder();
        headerText = builder.append(this.scale.speed).append(" MM/S").toString();
        builder = new StringBuilder();
        footerText = builder.append(this.scale.gain).append(" MM/mV").toString();
    }

    private static void emptyStatic() {
    }

    @Override
    public final void drawBackground() {
    }

    /**
     * In simple mode every touch is consumed without being acted on.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (this.simple) {
            return true;
        }

        return touchListener.onTouch(this, event);
    }

    /**
     * Height of all rows plus one scaledRate margin above and below: 3 channels of 120 with
     * scaledRate 60 give 360 + 120 = 480.
     */
    final int getChannelsHeight() {
        return (int) (this.channelHeight * this.channelCount + scale.scaledRate * 2.0);
    }

    /**
     * Subtracts delta from offsetX and clamps the result between -maxOffset and 0, where maxOffset
     * is waveRect.left plus the replay width minus the wave width. Hitting either end stops any
     * running fling. With left 0, a 2000-column replay and an 800-pixel area, offsetX stays
     * between -1200 and 0, and -1200 shows the last 800 columns.
     */
    final void scrollReplay(float delta) {
        if (replay == null)
            return;
        int totalWidth = replay.waveBuffer.offset;
        int maxOffset = waveRect.left + totalWidth - waveRect.width();
        if (delta < 0.0F) {
            offsetX = (int) (offsetX - delta);
            if (offsetX > 0) {
                offsetX = 0;
                flingScroller.reset();
                return;
            }
        } else {
            offsetX = (int) (offsetX - delta);
            if (offsetX < -maxOffset) {
                offsetX = -maxOffset;
                flingScroller.reset();
            }
        }
    }

    private void zoomScale(float scaleX, float scaleY) {
        scale.setScale(scaleX, scaleY);
    }

    private static void emptyStaticR() {
    }

    /**
     * Rows are two scaledRate tall, so each channel's plus or minus scaledRate band fits its row.
     * offsetY is reset because the old scroll amount no longer matches the new row height.
     */
    final void updateRowOffsets() {
        channelHeight = (int) (scale.scaledRate * 2.0);
        offsetY = 0;
    }

    // Requests a freeze; the replay is created on the next frame
    private void hideWave() {
        if (hideWaves) {
            return;
        }
        // The request is ignored while busy, while a start or stop is already pending, or when
        // already frozen; the replay itself is built on the draw thread.
        synchronized (replayLock) {
            if (busy) {
                return;
            }
            if (replayStartPending) {
                return;
            }
            if (replayPending) {
                return;
            }
            if (!frozen) {
                replayStartPending = true;
            }
        }
    }

    /**
     * Leaves replay mode at once and drops the replay. offsetX is reset to 0 before updateWave, so
     * the new live buffer is exactly the wave width, and the buffer gets a fresh SampleFeeder.
     * Annotation flags return to their defaults. frozen is cleared before setAutoGain, which
     * ignores calls while frozen.
     */
    private void startReplayPending() {
        if (hideWaves) {
            return;
        }
        synchronized (replayLock) {
            if (busy) {
                return;
            }
            if (replayStartPending) {
                return;
            }
            if (replayPending) {
                return;
            }
            if (frozen) {
                replayPending = true;
                offsetX = 0;
                replayRemaining = 0;
                replay = null;
                updateWave();
                dispatcher = new SampleFeeder(this);
                flingScroller.reset();
                showEvents = true;
                showMarkers = false;
                annotationsEnabled = false;
                frozen = false;
                replayPending = false;
                setAutoGain(autoGain);
            }
        }
    }

    /**
     * Acts only on a pending request. frozen is set first, so onSamplesReady stops writing, then
     * the replay is built from the live buffer and the stored samples and offsetX is placed from
     * the replay width. Without isFlagged() the last wave-width columns show: a 2000-column replay
     * in an 800-pixel area gives -1200. With it, the live head shifts the view further left: head
     * 300 gives -(1200 + 500) = -1700.
     */
    private void startReplay() {
        if (!replayStartPending) {
            return;
        }
        frozen = true;
        offsetX = 0;
        replay = new EcgPresenter(waveBuffer, dataFilter, self);
        replay.listener = replayFinishCallback;
        if (this.waveBuffer.isFlagged()) {
            offsetX = -(replay.waveBuffer.offset - waveRect.width() + (waveRect.width() - waveBuffer.getHead()));
            replayRemaining = -(replay.waveBuffer.offset - waveRect.width());
        } else {
            replayRemaining = 0;
            offsetX = -(replay.waveBuffer.offset - waveRect.width());
        }
        replayRemaining = 0;
        replayStartPending = false;
    }

    private void updateReplayOffset() {
        if (this.waveBuffer.isFlagged()) {
            offsetX = -(replay.waveBuffer.offset - waveRect.width() + (waveRect.width() - waveBuffer.getHead()));
            replayRemaining = -(replay.waveBuffer.offset - waveRect.width());
        } else {
            replayRemaining = 0;
            offsetX = -(replay.waveBuffer.offset - waveRect.width());
        }
        replayRemaining = 0;
    }

    /**
     * Moves offsetX toward replayRemaining by scaleX * 25 / 30 pixels per frame, which is 25 grid
     * cells per second at 30 frames per second, and stops exactly on the target. With a 6-pixel
     * cell each frame adds 5. Nothing moves while replayRemaining is 0.
     */
    private void advanceReplay() {
        if (replayRemaining == 0) {
            return;
        }

        double step = this.getScreen().getScaleX() * 25.0F / 30.0F;
        offsetX = (int) (offsetX + step);
        if (offsetX >= replayRemaining) {
            offsetX = replayRemaining;
            replayRemaining = 0;
        }
    }

    /**
     * Jumps a rebuilt replay to its end, showing its last wave-width columns, instead of keeping
     * the old offsetX; it needs a non-null replay.
     */
    final void clampRollToEnd() {
        offsetX = -(replay.waveBuffer.offset - waveRect.width());
    }

    private void createReplay() {
        replay = new EcgPresenter(waveBuffer, dataFilter, self);
        replay.listener = replayFinishCallback;
    }

    /**
     * The three annotation setters act only while frozen and not busy. Each stops a running fling
     * first, then updateAnnotations prepares the editor that matches the new flags.
     */
    private void disableAnnotations() {
        if (busy) {
            return;
        } else {
            if (frozen) {
                flingScroller.reset();
                showEvents = false;
                showMarkers = false;
                annotationsEnabled = false;
                updateAnnotations();
            }
        }
    }

    private void enableAnnotations() {
        if (busy) {
            return;
        } else if (this.frozen) {
            flingScroller.reset();
            showEvents = true;
            showMarkers = false;
            annotationsEnabled = true;
            updateAnnotations();
        }
    }

    /**
     * Turning showMarkers on also makes getMeasureChannelsNum, getMeasureSingleChannelWidth and
     * readValue expose the replay's data.
     */
    private void enableMarkers() {
        if (busy) {
            return;
        } else if (frozen) {
            flingScroller.reset();
            annotationsEnabled = true;
            showEvents = false;
            showMarkers = true;
            updateAnnotations();
        }
    }

    /**
     * Does nothing unless annotations are enabled. Otherwise it sets up the range editor when
     * showEvents is on and the point editor, which is also given this view, when showMarkers is
     * on, both over the current scale and wave area.
     */
    private void updateAnnotations() {
        if (!annotationsEnabled) {
            return;
        }
        if (showEvents) {
            annotationDrawer.initRangeEditor(this.scale, waveRect);
        }
        if (showMarkers) {
            annotationDrawer.initPointEditor(this.scale, waveRect, this);
        }
    }

    @Override
    public final int getmOffsetLeft() {
        return offsetX;
    }

    private static void emptyStaticC() {
    }

    /**
     * Accepts only 80 to 82, and only a mode different from the current one. NORMAL turns markers
     * and grid off and PAUSE turns them on; a SIMPLE request returns without recording the mode.
     */
    private void setMode(int mode) {
        if (mode < MODE_NORMAL || mode > MODE_SIMPLE || mode == currentMode) {
            return;
        } else {
            switch (mode) {
                case MODE_NORMAL:
                    hideWaves = false;
                    hideWaveOff();
                    break;
                case MODE_PAUSE:
                    hideWaves = false;
                    setNormalWave();
                    break;
                default:
                    return;
            }
            currentMode = mode;
        }
    }

    private void setNormalWave() {
        showWave = true;
        showGrid = true;
    }

    private void hideWaveOff() {
        showWave = false;
        showGrid = false;
    }

    /**
     * While hideWaves is set, drawContent skips all wave drawing and freeze requests are ignored.
     */
    private void freezeDisplay() {
        hideWaves = true;
    }

    private void unfreezeDisplay() {
        hideWaves = false;
    }

    /**
     * Each time becomes x = getPixelLength() * time + offsetX and is drawn as a full-height line
     * only inside the wave area. With a pixel length of 0.5, a time of 3000 and offsetX -1200, the
     * line lands at 300.
     */
    private void drawTimeMarkers(Canvas canvas) {
        if (markerTimes == null) {
            return;
        }
        int top = this.waveRect.top;
        int bottom = this.waveRect.bottom;
        int left = this.waveRect.left;
        int right = this.waveRect.right;
        this.paint.setColor(-1);
        long[] marks;
        int markCount = (marks = this.markerTimes).length;

        for (int i = 0; i < markCount; ++i) {
            long mark = marks[i];
            int x;
            if ((x = (int) (this.scale.getPixelLength() * mark + this.offsetX)) >= left && x <= right) {
                canvas.drawLine(x, top, x, bottom, this.paint);
            }
        }
    }

    private void drawTitle(Canvas canvas) {
        if (this.titleText == null) {
            return;
        } else {
            this.paint.setTextSize(20.0F);
            this.paint.setTextAlign(Paint.Align.CENTER);
            this.paint.setColor(-1);
            canvas.drawText(this.titleText, this.headerRect.centerX(), this.headerRect.top + 20, this.paint);
        }
    }

    /**
     * Renders one frame into a new bitmap the size of the view by calling drawContent directly.
     * The call therefore also runs that method's per-frame steps: the frame counter, the fling and
     * scroll steps and any pending freeze.
     */
    public final Bitmap getCache() {
        int width = getWidth();
        int height = this.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(-1, PorterDuff.Mode.CLEAR);
        this.drawContent(cv);
        return bmp;
    }

    @Override
    public final int getMeasureChannelsNum() {
        // Both measurement sizes are 0 unless marker editing is on and a replay exists.
        return showMarkers && replay != null ? replay.waveBuffer.buffers.length : 0;
    }

    @Override
    public final int getMeasureSingleChannelWidth() {
        return showMarkers && replay != null ? replay.waveBuffer.offset : 0;
    }

    /**
     * idx counts columns from the left edge of the visible window: x = max(waveRect.left -
     * offsetX, 0) + idx. With left 0 and offsetX -1200, idx 10 reads column 1210. 5000 is returned
     * when marker mode is off, the channel is missing, or x passes the stored data or the window's
     * right edge (2000 here).
     */
    @Override
    public final short readValue(int ch, int idx) {
        if (showMarkers && replay != null) {
            ShortFixedBuffer[] channels = replay.waveBuffer.buffers;
            if (channels == null || channels[ch] == null)
                return 5000;
            else {
                int max = channels[ch].data.length;
                int start = waveRect.left - offsetX;
                int end = waveRect.right - offsetX;
                if (start < 0)
                    start = 0;
                int x = start + idx;
                if (x >= start && x < max && x <= end)
                    return channels[ch].get(x);
                else
                    return 5000;
            }
        }
        else
            return 5000;
    }

    /**
     * latestTime moves only to positive event times; an event with time 0 is still kept.
     */
    private void addEvent(EventMarker event) {
        synchronized (eventList) {
            eventList.add(event);
            if (event.time > 0L)
                latestTime = event.time;
        }
    }

    private void clearEvents() {
        latestTime = 0L;
        synchronized (eventList) {
            eventList.clear();
            return;
        }
    }

    /**
     * Places each event at its age, measured back from the reference column and wrapped into the
     * wave width. The window covers width * normFactor packets, so width 800 with normFactor 2
     * gives 1600, and at latestTime 5000 events older than 3400 are removed. An event at 4200 is
     * 800 packets old, which puts it 400 pixels behind: head 600 gives x 200, and head 100 wraps
     * to 500.
     */
    private void drawEvents(Canvas canvas) {
        int width = this.waveRect.width();
        float visiblePackages = width * this.scale.normFactor;
        int cursor = this.waveBuffer.getHead();
        // Without isFlagged(), the right edge of the wave area replaces the write head as the
        // reference column.
        if (!this.waveBuffer.isFlagged()) {
            cursor = this.waveRect.right;
        }

        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(25.0F);
        this.paint.setColor(-16777216);
        LinkedList expired = new LinkedList();
        synchronized (this.eventList) {
            long latest = this.latestTime;
            for (EventMarker marker : (LinkedList<EventMarker>) this.eventList) {
                float start = latest - visiblePackages;
                float oldest = start < 0.0F ? 0.0F : start;
                long age = latest - marker.time;
                // Events that scrolled out of the visible window are dropped
                if (marker.time < oldest) {
                    expired.add(marker);
                    continue;
                }
                float x = ((cursor - age / visiblePackages * width) % width + width) % width;
                // Type 100 is always drawn with its fixed text and a triangle; other events show
                // their label only when ecgAnalysis is on.
                if (marker.type == 100) {
                    canvas.drawText("打标事件", x, this.waveRect.top + 20, this.paint);
                    TriangleDrawer.drawRedLeft(canvas, x - 5.0F, this.waveRect.top + 50, x + 5.0F, this.waveRect.top + 50 + 10, this.paint);
                    continue;
                }
                if (this.ecgAnalysis) {
                    canvas.drawText(marker.label, x, this.waveRect.top + 50, this.paint);
                }
            }

            // Expired events are removed after the loop, because removing from the list during the
            // for-each iteration would throw ConcurrentModificationException.
            for (EventMarker marker : (LinkedList<EventMarker>) expired) {
                this.eventList.remove(marker);
            }
        }
    }

    /**
     * Runs under drawLock, so no frame is drawn halfway through. The first half resets with the
     * old collector. The second half switches the lead mode, channel names and count, sample
     * store, scale and feeder to the new collector, then recomputes layout, the wave buffer and
     * annotations so that they follow the new lead mode and channel count.
     */
    private void resetWithCollector(DeviceConfig collector) {
        synchronized (this.drawLock) {

            if (this.dataFilter != null) {
                synchronized (this.dataFilter) {
                    this.dataFilter.reset();
                }
            }

            this.initView();
            this.latestTime = 0L;
            synchronized (this.eventList) {
                this.eventList.clear();
            }
            this.updateLayoutRects();
            this.updateWave();
            this.updateAnnotations();
            this.collector = collector;
            this.ecgType = this.collector.lead;
            this.channelNames = DeviceSession.LeadMode.getLeadNames(this.ecgType);
            this.channelCount = DeviceSession.LeadMode.getLeadCount(this.ecgType);
            this.dataFilter = new EcgBuffer(collector);
            ScaleCalculator screen = this.getScreen();
            WavePainter render = this.getRender();
            this.scale = new WaveformScale(screen, this.collector, render);
            this.updateRowOffsets();
            this.refreshLabels();
            this.dispatcher = new SampleFeeder(this);
            this.getDisplayData();
            this.updateLayoutRects();
            this.updateWave();
            this.updateAnnotations();
        }
    }

    /**
     * textY centers the 80-pixel text vertically in the wave area: height 600 and top 40 give a
     * baseline of 40 + 260 + 80 = 380.
     */
    private void drawDemoMark(Canvas canvas) {
        int height = waveRect.height();
        int textY = waveRect.top + (height - 80) / 2 + 80;
        paint.setARGB(128, 255, 0, 0);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(80.0F);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawText("DEMO", waveRect.centerX(), textY, paint);
    }

    /**
     * Ignored while frozen. Otherwise the value is stored and passed to the live buffer's flag,
     * which drawSelection and drawEvents read through isFlagged().
     */
    private void setAutoGain(boolean enabled) {
        if (frozen) {
            return;
        } else {
            autoGain = enabled;
            if (waveBuffer != null) {
                waveBuffer.setFlag(enabled);
            }
        }
    }

    /**
     * These superclass drawing hooks are left empty; this view does its painting in drawContent.
     */
    @Override
    public final void onDrawStart() {
    }

    @Override
    public final void drawGrid() {
    }

    @Override
    public final void drawTrace() {
    }

    @Override
    public final void drawOverlay() {
    }
}
