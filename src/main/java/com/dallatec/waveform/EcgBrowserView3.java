/*
 * Shows multi-channel ECG records on a drawing surface: openFile loads a record into an
 * EcgWaveformView, onLayout sizes the view and marker strip, builds the grid bitmap and centres
 * the starting second, and drawContent paints grid, traces, labels, ruler, marks and gesture
 * overlay. Drag and fling gestures only accumulate pixel deltas under stateLock, and drawContent
 * applies them after painting. clampOffset turns each new horizontal offset back into
 * currentSecond and refreshes the time label, motion check and visible marks. Zoom commands arrive
 * through dataCallback as flags for the next frame. openFile must run before layout, touch or
 * drawing, since all of them read ecgData.
 */
package com.dallatec.waveform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.dalravik.detect.Thresholds;
import com.dalravik.detect.SignalDetector;
import com.b.device.GridRenderer;
import com.b.device.ScaleCalculator;
import com.b.device.TriangleDrawer;
import com.b.device.WaveSurfaceView;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.renrolin.ChannelSource;
import com.dallatec.device.touch.TouchCallback;
import com.renrolin.ScrollController;
import com.renrolin.TouchGestureDetector;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Serves as the channel source for measurement code and as a frame listener whose background,
 * overlay, trace and grid hooks are empty, so all painting happens in drawContent.
 */
public final class EcgBrowserView3 extends WaveSurfaceView implements ChannelSource, FrameListener {

    /**
     * Upper bounds handed to measureDimension; at Integer.MAX_VALUE they never cap the result.
     */
    int maxWidth3;
    int maxHeight3;
    /**
     * Size requested when the measure spec is not EXACTLY.
     */
    int prefWidth;
    int prefHeight;

    /**
     * View bounds, reset to the full view on every onLayout; markRect is cut from their bottom
     * edge.
     */
    int viewLeft;
    int viewRight;
    int viewTop;
    int viewBottom;

    /**
     * Guards the pending scroll deltas, the fling scroller, drawPaused and setFile between the
     * gesture callbacks and drawContent.
     */
    Object stateLock;
    Context context;

    GestureDetector gestureDetector;
    TouchGestureDetector touchHelper;
    ScrollController flingScroller;

    /**
     * Decimal text of currentSecond, rewritten wherever currentSecond changes.
     */
    String timeLabel;
    MarkerOverlay markerSet;
    /**
     * Mark events in the visible range, refilled by ecgData.collectPoints; drawMarks clones it
     * under its own monitor before iterating.
     */
    LinkedList markItems;

    BrowserCallback interactiveListener;
    ValueSource moveCheckCallback;

    public String[] leadNames;
    EcgWaveformView ecgData;
    Rect layoutRect;

    /**
     * Set only by openFile.
     */
    RecordFileInfo recordFile;
    /**
     * Horizontal pixel shift of the traces: buffer index i is drawn at x = offsetLeft + i, which
     * readValue inverts.
     */
    int offsetLeft;
    /**
     * Vertical shift added to every channel baseline; set by onSurfaceRelease and by vertical
     * drags.
     */
    int offsetY;
    /**
     * Second shown at the view centre, counted from ecgData.timeOffset; -1 until the first
     * positioning.
     */
    int currentSecond;
    /**
     * Grid background drawn under the traces; replaced only when too small, always under
     * bitmapLock.
     */
    Bitmap cacheBitmap;
    Object bitmapLock;
    /**
     * onLayout also reads this as the starting second, with -1 meaning near the end of the data.
     */
    int fileIndex;
    /**
     * When true, drawContent returns before painting anything.
     */
    boolean drawPaused;
    /**
     * Makes the initial positioning in onLayout run only once.
     */
    boolean initialized;

    GestureDetector.OnGestureListener gestureListener;

    /**
     * Pixel deltas summed by onScroll and the fling listener, consumed and zeroed by drawContent.
     */
    int pendingScrollX;
    int pendingScrollY;

    boolean unusedFlag;
    boolean unusedFlag2;

    /**
     * visibleRect covers the whole view; markRect is the strip at its bottom where markerSet
     * hit-tests taps.
     */
    Rect visibleRect;
    Rect markRect;
    int markWidth;
    LoadingIndicator markState;

    /**
     * Receives zoom commands from touchHelper and turns them into scale changes and redraw flags.
     */
    TouchCallback dataCallback;
    /**
     * Set by any zoom command so the same touch event is not also sent to gestureDetector as a
     * scroll; cleared after every event.
     */
    boolean suppressTouch;

    /**
     * needsOffsetRefresh makes the next clampOffset recentre currentSecond with the new pixel
     * length; needsRedraw makes drawContent call clampOffset.
     */
    boolean needsOffsetRefresh;
    boolean needsRedraw;

    /**
     * While active, takes every touch event and draws its own overlay on top of the frame.
     */
    ChartTouchHandler gestureState;

    public final int getmCurrentFileIndex() {
        return fileIndex;
    }

    public final void setEcgBrowserInteractive(BrowserCallback listener) {
        interactiveListener = listener;
    }

    public final void setMoveCheckLevelCallback(ValueSource callback) {
        moveCheckCallback = callback;
    }

    /**
     * Needs a live Context; all fields get defaults here, but ecgData stays null until openFile.
     */
    public EcgBrowserView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // Primes the shared ScaleCalculator with screen size and density; onLayout later reads its
        // scale for the marker strip height.
        ScaleCalculator.getInstance().computeRatio(screen.widthPixels, screen.heightPixels, screen.xdpi, screen.ydpi);
        maxWidth3 = Integer.MAX_VALUE;
        maxHeight3 = Integer.MAX_VALUE;
        prefWidth = 800;
        prefHeight = 50;

        markerSet = null;
        markItems = new LinkedList();
        stateLock = new Object();
        touchHelper = new TouchGestureDetector();
        timeLabel = "";
        recordFile = null;
        interactiveListener = null;
        moveCheckCallback = null;
        // Placeholder names for three channels; openFile replaces them from the record's ECG type.
        leadNames = new String[] {"I","II", "III"};
        offsetLeft = 0;
        offsetY = 0;
        // -1 makes getmTimeIndex2PackageNum report no position yet.
        currentSecond = -1;
        bitmapLock = new Object();
        fileIndex = 0;
        drawPaused = false;
        initialized = false;

        gestureListener = new GestureDetector.OnGestureListener() {
            public final boolean onDown(MotionEvent event) {
                return false;
            }

            public final void onLongPress(MotionEvent event) {
            }

            public final void onShowPress(MotionEvent event) {
            }

            public final boolean onSingleTapUp(MotionEvent event) {
                handleMarkTap(event);
                return false;
            }

            public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // Multi-finger moves are consumed without scrolling, so pinches affect only the
                // zoom path in touchHelper.
                if ((event1.getPointerCount() > 1) || (event2.getPointerCount() > 1))
                    return true;
                synchronized (stateLock) {
                    // Android gives distanceX as previous minus current x, so a leftward drag adds
                    // a positive delta, and drawContent subtracts it from offsetLeft so the traces
                    // follow the finger.
                    pendingScrollX = (int)(pendingScrollX + distanceX);
                    pendingScrollY = (int)(pendingScrollY + distanceY);
                }
                return true;
            }

            public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                synchronized (stateLock) {
                    // Only horizontal velocity feeds the scroller; vertical flings are dropped.
                    flingScroller.updateSpeed(velocityX);
                }
                return false;
            }
        };
        // Starting at 1 makes the first drawContent pass run both scroll branches, which scans the
        // marks for the initial offset.
        pendingScrollX = 1;
        pendingScrollY = 1;

        unusedFlag = false;
        unusedFlag2 = false;

        visibleRect = new Rect();
        markRect = new Rect();
        markWidth = 20;
        markState = new LoadingIndicator();

        dataCallback = new TouchCallback() {
            @Override
            public final void zoomOut() {
                suppressTouch = true;
                // zoomInX and zoomInY also set suppressTouch, so both combined commands suppress
                // the event.
                zoomOutX();
                zoomOutY();
            }

            @Override
            public final void zoomIn() {
                zoomInX();
                zoomInY();
            }

            @Override
            public final void zoomOutX() {
                suppressTouch = true;
                // Changes the horizontal scale; the flags make the next frame recentre on the same
                // currentSecond at the new pixel length.
                ecgData.viewState.decreaseSpeed();
                ecgData.refreshLabels();
                needsOffsetRefresh = true;
                needsRedraw = true;
            }

            @Override
            public final void zoomInX() {
                suppressTouch = true;
                ecgData.viewState.increaseSpeed();
                ecgData.refreshLabels();
                needsOffsetRefresh = true;
                needsRedraw = true;
            }

            @Override
            public final void zoomOutY() {
                suppressTouch = true;
                ecgData.viewState.zoomOut();
                ecgData.refreshLabels();
                // A vertical zoom changes segment spacing, so the channel block is recentred
                // vertically right away.
                onSurfaceRelease();
            }

            @Override
            public final void zoomInY() {
                suppressTouch = true;
                ecgData.viewState.zoomIn();
                ecgData.refreshLabels();
                onSurfaceRelease();
            }
        };
        suppressTouch = false;

        needsOffsetRefresh = false;
        needsRedraw = false;

        this.context = context;

        gestureState = new ChartTouchHandler();

        setShowFPS(false);
        gestureDetector = new GestureDetector(gestureListener);
        setName(getClass().getSimpleName());
        flingScroller = new ScrollController(new ScrollController.ScrollListener() {
            @Override
            public final void onScroll(float distance) {
                // Fling distances land in the same pending delta as drag scrolls and are applied
                // by the next frame.
                pendingScrollX = (int)(pendingScrollX + distance);
            }

            @Override
            public final void onStart() {
            }

            @Override
            public final void onPause() {
            }

            @Override
            public final void onStop() {
            }

            @Override
            public final float getSpeed() {
                // The fling scaled by the current pixels per second.
                return ecgData.viewState.getPixelLength();
            }
        });
    }

    /**
     * True only after openFile with at least one loaded point; onLayout reserves the marker strip
     * only then.
     */
    private boolean hasData()
    {
        if ((ecgData != null) && (ecgData.hasPoints()))
            return true;
        return false;
    }

    private LinkedList getRecordList() {
        if (hasData()) {
            return ecgData.copyPoints();
        }
        return null;
    }
    /**
     * Converts the centre second back to an absolute sample number: with currentSecond 10,
     * timeOffset 30 and 250 Hz it yields (10 + 30) * 250 = 10000.
     */
    public final long getmTimeIndex2PackageNum() { if (currentSecond == -1)
            return -1L;
        return (long) ((currentSecond + ecgData.timeOffset) * ecgData.getmEcgSamplingFrequency()); }

    public final int getRecordSize() {
        // Zero when the record has no file info.
        if (ecgData.recordInfo == null) {
            return 0;
        }
        return ecgData.recordInfo.getFileCount();
    }

    private void drawEcg(Canvas canvas) {
        Paint paint = new Paint();
        canvas.drawColor(-1);

        WavePainter painter = ecgData.wavePainter;
        ShortFixedBuffer[] buffers = ecgData.buffer2.buffers;
        int channelCount = ecgData.getEcgNum();
        int segmentWidth = (int)(2.0D * ecgData.viewState.scaledRate);
        int refW = visibleRect.left;
        int refH = visibleRect.top;
        drawCache(canvas, refW, refH);

        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.STROKE);
        for (int chIdx = 0; chIdx < channelCount; chIdx++) {
            int segY = chIdx * segmentWidth + segmentWidth + offsetY;
            painter.drawSegments(canvas, buffers[chIdx], visibleRect.left, visibleRect.right, offsetLeft - 0, segY, paint);
        }
        paint.setColor(-65536);
        paint.setStyle(Paint.Style.STROKE);
        float segHeight = 3.0F * ecgData.viewState.source.getScaleX();
        for (int i = 0; i < channelCount; i++) {
            int segY = i * segmentWidth + segmentWidth + offsetY;
            WavePainter.drawMarker(canvas, paint, visibleRect.left, segY, ecgData.viewState.scaledRate);
            WavePainter.drawLabel(canvas, this.paint, visibleRect.left, segY, leadNames[i], ecgData.viewState.scaledRate, segHeight);
        }
    }

    private void drawCache(Canvas canvas, int x, int y)
    {
        synchronized (bitmapLock) {
            if (cacheBitmap != null)
                canvas.drawBitmap(cacheBitmap, x, y, (Paint)null);
        }
    }

    /**
     * Non-positive sizes are skipped; an existing bitmap is rebuilt only if it is smaller in
     * either dimension, so shrinking the view keeps the larger one.
     */
    private void ensureCache(int width, int height) {
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        synchronized (bitmapLock) {
            if (cacheBitmap != null) {
                if ((cacheBitmap.getHeight() < height) || (cacheBitmap.getWidth() < width)) {
                    // Frees the old pixels before the replacement is allocated.
                    cacheBitmap.recycle();
                    cacheBitmap = null;
                    cacheBitmap = GridRenderer.createGridBitmap(width, height, ecgData.settings.getScaleX(), ecgData.settings.getScaleY());
                }
            }
            else
                cacheBitmap = GridRenderer.createGridBitmap(width, height, ecgData.settings.getScaleX(), ecgData.settings.getScaleY());
        }
    }

    /**
     * Builds the data view for segment offset, registers this view as its cursor and the
     * motion-level source, then sizes markerSet from point count, start time and sample rate.
     */
    public void openFile(RecordFileInfo recordFileInfo, int offset) throws IOException, UnknowFileException, UnknowVersionException {
        fileIndex = offset;
        recordFile = recordFileInfo;
        ecgData = new EcgWaveformView(recordFile, offset);
        ecgData.cursor = this;
        ecgData.valueSource = moveCheckCallback;
        leadNames = DeviceSession.LeadMode.getLeadNames(ecgData.ecgType);
        // Zoom gestures reach dataCallback only once a file is open.
        touchHelper.listener = dataCallback;
        float sampleRate = ecgData.getmEcgSamplingFrequency();
        markerSet = new MarkerOverlay();
        markerSet.setParams(ecgData.getPointCount(), ecgData.startTime, sampleRate);
        prepareNeighbors(offset);
    }

    private void prepareNeighbors(int center) {
        String tag = getClass().getSimpleName();
        if (ecgData.getSampleInfo(center - 1) == null) {
            EcgSample empty = new EcgSample();
            empty.rawdata = -1;
            empty.timestamp = 0L;
        }
        if (ecgData.getSampleInfo(center + 1) == null) {
            EcgSample empty = new EcgSample();
            empty.rawdata = -1;
            empty.timestamp = 0L;
        }
    }

    /**
     * Runs entirely under stateLock and only switches segment when index differs, but always
     * recentres and rescans marks. With a count of 5, -1 and 7 both become index 4 while 2 stays
     * 2; a count of -1 keeps the current buffers.
     */
    public final void setFile(int index) throws UnknowFileException, UnknowVersionException {
        synchronized (stateLock) {
            if (fileIndex != index) {
                fileIndex = index;
                int newIdx = index;
                int totalCount = ecgData.recordInfo.getFileCount();
                if (totalCount == -1) {
                    String recName = ecgData.recordInfo.name;
                }
                else {
                    int max = totalCount - 1;
                    if (newIdx == -1)
                        ecgData.index = max;
                    else if (newIdx >= max)
                        ecgData.index = max;
                    else
                        ecgData.index = newIdx;
                    fileIndex = ecgData.index;
                    // A new feeder and fresh buffers load the chosen segment's samples.
                    ecgData.painter = new SampleFeeder(ecgData);
                    ecgData.reinitBuffers();
                }
                // Each switched segment opens at second 0, which also resets the motion check.
                currentSecond = 0;
                currentSecond = currentSecond < 0 ? 0 : currentSecond;
                currentSecond = currentSecond > 60 ? 60 : currentSecond;
                timeLabel = String.valueOf((long)currentSecond);
                setExtDataPackage(currentSecond);
                prepareNeighbors(fileIndex);
            }
            // Centres currentSecond, which already has timeOffset removed: offsetLeft = width/2 -
            // currentSecond * pixelLength.
            offsetLeft = -((int)(currentSecond * ecgData.viewState.getPixelLength()) - visibleRect.width() / 2 - 0);
            // Refills markItems and markerSet for the new offset.
            ecgData.collectPoints(offsetLeft, visibleRect.left, visibleRect.right, markItems);
            ecgData.scanPoints(offsetLeft, visibleRect.left, visibleRect.right, markerSet);
        }
    }

    private void initPosition() {
        if (initialized) return;
        initialized = true;
        int targetSec = fileIndex;
        if (targetSec == -1) {
            targetSec = (int) (ecgData.lastTime - visibleRect.width() / 2 / ecgData.viewState.getPixelLength() - 1.0F);
        }
        currentSecond = (int)(targetSec - ecgData.timeOffset);
        currentSecond = currentSecond < 0 ? 0 : currentSecond;
        currentSecond = currentSecond > 60 ? 60 : currentSecond;
        int centered = -((int)(currentSecond * ecgData.viewState.getPixelLength()) - visibleRect.width() / 2);
        offsetLeft = centered;
        timeLabel = String.valueOf((long)currentSecond);

        setExtDataPackage(currentSecond);
    }

    private String formatTime(long sampleIndex) {
        long baseTime = ecgData.startTime;
        long offset = (long)(sampleIndex / ecgData.getmEcgSamplingFrequency());
        String format = "%Y/%m/%d %H:%M:%S";
        Time timeObj = new Time();
        timeObj.set(baseTime + offset * 1000L);
        return timeObj.format(format);
    }

    public final long getFileDataNum() {
        return ecgData.lastTime;
    }


    public final Bitmap getCache() {
        // Renders one frame off-surface into a view-sized bitmap, skipping the surface's own
        // drawing.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawContent(canvas);
        return bitmap;
    }
    @Override
    public final void setOnTouchListener(View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while the data loads.
        if (ecgData.loading) return false;
        if (gestureState.isActive()) {
            gestureState.handleTouch(event);
            return true;
        }
        // touchHelper sees every event first; gestureDetector gets it only if no zoom command
        // fired for it.
        touchHelper.onTouchEvent(event);
        if (!suppressTouch) gestureDetector.onTouchEvent(event);
        suppressTouch = false;
        return true;
    }

    /**
     * Hit code 1 steps to the previous mark, 2 to the next; other codes are ignored.
     */
    private void handleMarkTap(MotionEvent event) {
        if (markerSet == null) return;
        int hit = markerSet.hitTest(event);
        switch (hit) {
            case 1:
                // A visible indicator blocks a second jump until its reader thread finishes.
                if (!markState.isEmpty()) return;
                markState.show("\u8DF3\u8F6C\u5230\u4E0A\u4E00\u4E2A\u6807\u8BB0");
                (new Thread(new PreviousMarkReader(this), "read previous mark ")).start();
                break;

            case 2:
                if (!markState.isEmpty()) return;
                markState.show("\u8DF3\u8F6C\u5230\u4E0B\u4E00\u4E2A\u6807\u8BB0");
                (new Thread(new NextMarkReader(this), "read next mark ")).start();
                break;
        }
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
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

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getDisplayData();
        int w = measureDimension(prefWidth, maxWidth3, widthMeasureSpec);
        int h = measureDimension(prefHeight, maxHeight3, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * UNSPECIFIED gives min(preferred, max), AT_MOST also caps by the spec size, EXACTLY uses the
     * spec size; preferred 800 under AT_MOST 600 gives 600.
     */
    @Override
    protected final int measureDimension(int preferred, int max, int measureSpec) {
        int result = preferred;
        int specMode = android.view.View.MeasureSpec.getMode(measureSpec);
        int specSize = android.view.View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                result = Math.min(preferred, max);
                break;

            case View.MeasureSpec.AT_MOST:
                result = Math.min(Math.min(preferred, specSize), max);
                break;

            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            viewLeft = 0;
            viewRight = getWidth();
            viewTop = 0;
            viewBottom = getHeight();
        }
        viewLeft = 0;
        viewRight = getWidth();
        viewTop = 0;
        viewBottom = getHeight();
        getDisplayData();

        // The bottom strip is 10 times the shared scale, 60 px at scale 6, and zero height until
        // data exists.
        int markTrackHeight = 0;
        ScaleCalculator labelWidth = ScaleCalculator.getInstance();
        float labelHeight = labelWidth.offsetX;
        if (hasData()) {
            int mh = (int)(ScaleCalculator.getInstance().getScaleX() * 10.0F);
            markTrackHeight = mh;
        }
        visibleRect.set(0, 0, getWidth(), getHeight());
        markRect.set(viewLeft, viewBottom - markTrackHeight, viewRight, viewBottom);
        if (markerSet != null) {
            markerSet.setBounds(markRect);
        }
        int cacheWidth = visibleRect.width();
        int cacheHeight = visibleRect.height();
        ensureCache(cacheWidth, cacheHeight);

        // First layout only: a fileIndex of -1 aims half a view before lastTime minus one second,
        // so with lastTime 3600, width 1000 and 50 px/s the target is 3600 - 500/50 - 1 = 3589;
        // the result is then offset and clamped to 0..60.
        if (!initialized) {
            initialized = true;
            int targetSec = fileIndex;
            if (targetSec == -1) {
                targetSec = (int) (ecgData.lastTime - visibleRect.width() / 2 / ecgData.viewState.getPixelLength() - 1.0F);
            }
            currentSecond = (int)(targetSec - ecgData.timeOffset);
            currentSecond = currentSecond < 0 ? 0 : currentSecond;
            currentSecond = currentSecond > 60 ? 60 : currentSecond;
            // With second 20, 50 px/s and width 1000 the offset is 500 - 1000 = -500.
            int centered = -((int)(currentSecond * ecgData.viewState.getPixelLength()) - visibleRect.width() / 2);
            offsetLeft = centered;

            timeLabel = String.valueOf((long)currentSecond);

            setExtDataPackage(currentSecond);
        }
        // Syncs currentSecond, label and marks with the offset just set.
        clampOffset();
        layoutRect = new Rect(viewLeft, viewTop, viewRight, viewBottom);
    }

    public final void getDisplayData() {
    }

    @Override
    public final void drawContent(Canvas canvas) {
        synchronized (stateLock) {
            // Only the flag check is locked; the painting below runs outside stateLock.
            if (drawPaused) return;
        }
        Paint paint = new Paint();
        // -1 is opaque white; the grid bitmap is drawn over it at the view origin.
        canvas.drawColor(-1);

        WavePainter painter = ecgData.wavePainter;
        ShortFixedBuffer[] buffers = ecgData.buffer2.buffers;
        int channelCount = ecgData.getEcgNum();
        // Channel i has its baseline at (i + 1) * segmentWidth + offsetY; with scaledRate 40,
        // channel 2 sits at 240 + offsetY.
        int segmentWidth = (int)(2.0D * ecgData.viewState.scaledRate);
        int refW = visibleRect.left;
        int refH = visibleRect.top;
        drawCache(canvas, refW, refH);

        // Traces in opaque black, then calibration markers in red and lead names using the
        // inherited paint.
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.STROKE);
        for (int chIdx = 0; chIdx < channelCount; chIdx++) {
            int segY = chIdx * segmentWidth + segmentWidth + offsetY;
            painter.drawSegments(canvas, buffers[chIdx], visibleRect.left, visibleRect.right, offsetLeft - 0, segY, paint);
        }
        paint.setColor(-65536);
        paint.setStyle(Paint.Style.STROKE);
        float segHeight = 3.0F * ecgData.viewState.source.getScaleX();
        for (int i = 0; i < channelCount; i++) {
            int segY = i * segmentWidth + segmentWidth + offsetY;
            WavePainter.drawMarker(canvas, paint, visibleRect.left, segY, ecgData.viewState.scaledRate);
            WavePainter.drawLabel(canvas, this.paint, visibleRect.left, segY, leadNames[i], ecgData.viewState.scaledRate, segHeight);
        }
        // The ruler text is centred and sized 3 times the source scale.
        float labelSize = 3.0F * ecgData.viewState.source.getScaleX();
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(labelSize);
        this.paint.setColor(-16777216);
        ecgData.drawRuler(canvas, visibleRect, offsetLeft, labelSize);
        drawMarks(canvas);
        // Drawn last so the editing overlay stays on top.
        gestureState.draw(canvas);

        synchronized (stateLock) {
            // Deltas are applied after painting, so a scroll shows on the next frame; stepping the
            // fling may add to pendingScrollX first.
            flingScroller.step();
            if (pendingScrollX != 0) {
                // The offset moves only if canScrollX allows, but the marks are rescanned and the
                // delta dropped either way.
                if (canScrollX(pendingScrollX)) {
                    offsetLeft -= pendingScrollX;
                    clampOffset();
                }
                ecgData.scanPoints(offsetLeft, visibleRect.left, visibleRect.right, markerSet);
                ecgData.collectPoints(offsetLeft, visibleRect.left, visibleRect.right, markItems);
                pendingScrollX = 0;
            }
            if (pendingScrollY != 0) {
                // scroll vertically only while the channels stay within the view
                if (!canScrollY(pendingScrollY)) {
                    offsetY -= pendingScrollY;
                    clampOffset();
                }
                pendingScrollY = 0;
            }
        }
        synchronized (stateLock) {
            // Finishes a horizontal zoom by resyncing currentSecond after the frame.
            applyPendingRedraw();
        }
    }

    private static boolean isDebugMode()
    {
        return false;
    }

    /**
     * Tests the offset after the move: a rightward move (dx < 0) is allowed while it stays
     * negative; a leftward one while the width minus it stays below buffer2.offset. Width 1000,
     * offset -500, dx 100 gives a right edge of 1600. dx 0 is refused.
     */
    private boolean canScrollX(int dx) {
        int canvasLeft = offsetLeft - dx;
        int canvasRight = visibleRect.width() - canvasLeft;
        if (dx < 0) {
            if (canvasLeft < 0) {
                return true;
            }
        } else if ((dx > 0) && (canvasRight < ecgData.buffer2.offset)) {
            return true;
        }
        return false;
    }

    /**
     * True only if the move would push every baseline out of view: the first baseline below the
     * bottom edge for dy < 0, or the last above the top for dy > 0. With 3 channels, spacing 80,
     * offsetY 0 and height 600, dy -600 gives 680 > 600.
     */
    private boolean canScrollY(int dy) {
        int channelCount = ecgData.getEcgNum();
        int segmentWidth = (int)(2.0D * ecgData.viewState.scaledRate);
        int canvasTop = offsetY + segmentWidth - dy;
        int canvasBottom = offsetY + channelCount * segmentWidth - dy;
        boolean scrollable = false;
        if (dy < 0) {
            if (canvasTop > visibleRect.bottom) scrollable = true;
        } else if (dy > 0) {
            if (canvasBottom < visibleRect.top) scrollable = true;
        }
        return scrollable;
    }

    public final void setExtDataPackage(int second)
    {
        // Does nothing unless the data has acceleration samples and a level source.
        int startSecond = second;

        // feeds the acceleration samples around the given second to the motion detector
        if ((ecgData.accSamples != null) && (ecgData.valueSource != null)) {
            int callbackLevel = ecgData.valueSource.getCount();
            int level = callbackLevel;
            Thresholds.SensitivityLevel sensitivity = null;
            // Levels 1, 2 and 3 map to LOW, MID and HIGH sensitivity.
            switch (level) {
                case 1:
                    sensitivity = Thresholds.SensitivityLevel.LOW;
                    break;
                case 2:
                    sensitivity = Thresholds.SensitivityLevel.MID;
                    break;
                case 3:
                    sensitivity = Thresholds.SensitivityLevel.HIGH;
            }

            int centerStart = startSecond * ecgData.accStride;
            int centerEnd = startSecond * ecgData.accStride;
            // The window covers minPeaks seconds of samples around the second; stride 25, minPeaks
            // 4 and second 1 give 25 ± 50, clamped below to 0..100.
            int windowSize = sensitivity.minPeaks * ecgData.accStride;
            int start = centerStart - windowSize / 2;
            int end = centerEnd + windowSize / 2;

            if (start < 0)
            {
                start = 0;
                end = windowSize * 1;
            }

            // At the array end the window is shifted back to keep its length.
            if (end > ecgData.accSamples.length)
            {
                end = ecgData.accSamples.length - 1;
                start = end - windowSize;
            }

            SignalDetector detector = new SignalDetector(sensitivity, ecgData.accStride);
            // Null samples are skipped; feeding stops as soon as the detector reports a hit.
            while (start < end)
            {
                SamplePoint point = ecgData.accSamples[start];
                if (point == null) {
                    start++;
                    continue;
                }
                boolean feedResult = detector.feedVector(point.x, point.y, point.z);
                if (feedResult) {
                    break;
                }
                start++;
            }
        }
    }

    private void drawMarks(Canvas canvas) {
        LinkedList list = null;
        synchronized (markItems) {
            // Cloning under the list's monitor lets collectPoints refill markItems while this loop
            // runs.
            list = (LinkedList)markItems.clone();
        }
        if (list == null) return;
        if (list.isEmpty()) return;

        WaveformScale viewScale = ecgData.viewState;
        float ecgSamplingFrequency = ecgData.getmEcgSamplingFrequency();
        // Resets the inherited paint left configured for the ruler; drawContent sets its text
        // style again each frame.
        paint.reset();
        float markTop = visibleRect.bottom - 10;
        float markBottom = visibleRect.bottom;
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            MarkEvent markItem = (MarkEvent)iterator.next();
            // Sample count past the window start, scaled to pixels: ecgCount 30000, timeOffset 100
            // and 250 Hz give 5000 samples, normFactor 5 gives 1000 px, and offsetLeft -500 puts
            // the mark at 500.
            int x = (int)((markItem.ecgCount - ecgData.timeOffset * ecgSamplingFrequency) / viewScale.normFactor);
            x += offsetLeft - 0;
            // A 10 px wide triangle in the bottom 10 px of the view.
            TriangleDrawer.drawRedRight(canvas, visibleRect.left + x - 5, markTop, visibleRect.left + x + 5, markBottom, paint);
        }
    }

    private float pixelsToTime(int pixels, int offset) {
        int deltaPixels = offset - pixels;
        float sampleRate = ecgData.viewState.getPixelLength();
        return deltaPixels / sampleRate;
    }

    public final Rect getRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    private void refreshLayout() {
        int markTrackHeight = 0;
        ScaleCalculator labelWidth = ScaleCalculator.getInstance();
        float labelHeight = labelWidth.offsetX;
        if (hasData()) {
            int mh = (int)(ScaleCalculator.getInstance().getScaleX() * 10.0F);
            markTrackHeight = mh;
        }

        visibleRect.set(0, 0, getWidth(), getHeight());
        markRect.set(viewLeft, viewBottom - markTrackHeight, viewRight, viewBottom);
        if (markerSet != null) {
            markerSet.setBounds(markRect);
        }

        int cacheWidth = visibleRect.width();
        int cacheHeight = visibleRect.height();
        ensureCache(cacheWidth, cacheHeight);

        if (!initialized) {
            initialized = true;
            int targetSec = fileIndex;
            if (targetSec == -1) {
                targetSec = (int) (ecgData.lastTime - visibleRect.width() / 2 / ecgData.viewState.getPixelLength() - 1.0F);
            }
            currentSecond = (int)(targetSec - ecgData.timeOffset);
            currentSecond = currentSecond < 0 ? 0 : currentSecond;
            currentSecond = currentSecond > 60 ? 60 : currentSecond;
            int centered = -((int)(currentSecond * ecgData.viewState.getPixelLength()) - visibleRect.width() / 2);
            offsetLeft = centered;
            timeLabel = String.valueOf((long) currentSecond);
            setExtDataPackage(currentSecond);
        }

        clampOffset();
    }

    /**
     * Recentres first if a horizontal zoom is pending, then maps the offset at the view centre to
     * a second; the label, motion check and marks are refreshed only when that second changed.
     */
    private void clampOffset() {
        if (needsOffsetRefresh) {
            int centered = -((int)(currentSecond * ecgData.viewState.getPixelLength()) - visibleRect.width() / 2);
            offsetLeft = centered;
            needsOffsetRefresh = false;
        }
        int second = (int)ecgData.pixelsToSeconds(offsetLeft, visibleRect.centerX());
        if (second == currentSecond) return;
        currentSecond = second;
        timeLabel = String.valueOf((long)currentSecond);
        setExtDataPackage(currentSecond);
        ecgData.collectPoints(offsetLeft, visibleRect.left, visibleRect.right, markItems);
    }

    private void applyPendingRedraw() {
        if (!needsRedraw) return;
        clampOffset();
        needsRedraw = false;
    }

    private void suppressTouchOn() {
        suppressTouch = true;
    }

    private void suppressTouchOff() {
        suppressTouch = false;
    }

    private void applyPendingOffset() {
        if (!needsOffsetRefresh) return;
        int centered = -((int)(currentSecond * ecgData.viewState.getPixelLength()) - visibleRect.width() / 2);
        offsetLeft = centered;
        needsOffsetRefresh = false;
    }

    final void onSurfaceRelease() {
        int channelCount = ecgData.getEcgNum();
        int segmentWidth = (int)(2.0D * ecgData.viewState.scaledRate);
        // Sets offsetY = centerY - channelCount * segmentWidth / 2 - segmentWidth; 3 channels at
        // 80 px with centre 300 give 100.
        int zeroY = channelCount * segmentWidth / 2 - visibleRect.centerY() + segmentWidth + 0;
        offsetY = -zeroY;
    }

    @Override
    public final void drawBackground() {}
    @Override
    public final void drawOverlay() {}
    @Override
    public final void drawTrace() {}
    @Override
    public final void drawGrid() {}
    @Override
    public final void onSurfaceReset() {}

    @Override
    public final short readValue(int channel, int offset)
    {
        // Returned when the channel has no buffer or the index is outside the visible part.
        short defaultValue = 0x1388;
        ShortFixedBuffer[] buffers = ecgData.buffer2.buffers;

        if ((buffers != null) && (buffers[channel] != null))
        {
            int realSize = buffers[channel].data.length;
            // Converts view edges to buffer indices; with offsetLeft -500 the left edge maps to
            // index 500, so offset 10 reads index 510.
            int left = visibleRect.left - offsetLeft;
            int right = visibleRect.right - offsetLeft;

            if (left < 0) left = 0;

            int index = left + offset;

            // Valid indices run from the clamped left edge to the smaller of the right edge and
            // the last sample.
            if ((index < left) || (index > (right >= realSize ? realSize - 1 : right))) return defaultValue;

            return buffers[channel].get(index);
        }
        return defaultValue;
    }

    @Override
    public final int getMeasureChannelsNum() {
        int channelCount = ecgData.getEcgNum();
        return channelCount;
    }

    @Override
    public final int getmOffsetLeft() {
        return offsetLeft;
    }

    @Override
    public final int getMeasureSingleChannelWidth() {
        int width = visibleRect.width();
        return width;
    }
    @Override
    public final int getmOffsetY() {
        return offsetY;
    }

    private void updateGestures(boolean isMark) {
        flingScroller.reset();
        if (isMark)
            gestureState.initPointEditor(ecgData.viewState, visibleRect, this);
        else
            gestureState.initRangeEditor(ecgData.viewState, visibleRect);
    }

    private void resetGestures() {
        gestureState.reset();
    }

    private EcgSample getRecordAt(int index)
    {
        return ecgData.getSampleInfo(index);
    }

    public final int getFileSeconds()
    {
        // Truncates to whole seconds.
        return (int) (ecgData.ecgIndex / ecgData.getmEcgSamplingFrequency());
    }

    private static String formatDate(long time, String pattern) {
        Date date = new Date(time);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        String formattedTime = formatter.format(date);
        return formattedTime;
    }

    public final String getFileTimeInfo()
    {
        int index = getmCurrentFileIndex();
        int seconds = getFileSeconds();
        EcgSample recordIndex = getRecordAt(index);
        StringBuffer timeString = new StringBuffer();
        // Gives a start--end range only when the segment has a positive timestamp; the length in
        // seconds is always appended in parentheses.
        if (recordIndex.timestamp > 0L)
        {
            String startTime = formatDate(recordIndex.timestamp, "yyyy-MM-dd HH:mm:ss");
            String stopTime = formatDate(recordIndex.timestamp + seconds * 1000, "yyyy-MM-dd HH:mm:ss");
            timeString.append(startTime);
            timeString.append("--");
            timeString.append(stopTime);

        }

        timeString.append("(").append(seconds).append(")");
        return timeString.toString();
    }

    public final String getPosition()
    {
        int recordsCount = getRecordSize();
        int index = getmCurrentFileIndex();
        // Builds the position text with fixed wording around the 1-based segment index and total
        // count.
        return new StringBuilder("\u5F53\u524D").append(index + 1).append("\u6BB5/\u5171")
                .append(recordsCount).append("\u6BB5").toString();
    }
}
