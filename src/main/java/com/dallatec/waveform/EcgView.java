/*
 * Draws a scrollable, zoomable multi-channel ECG record on a surface view: a cached grid bitmap,
 * the lead traces, a time axis, red triangles for record marks and text annotations from analysis
 * results. openRecord builds the EcgWaveform model and loads the record's mark list. Layout then
 * sizes the grid cache and places the starting second at the view centre. Touch, fling and zoom
 * callbacks only write pending deltas and flags under scrollLock; drawContent draws the frame and
 * then applies them, asking the model for a new sample window when the loaded one no longer covers
 * the move. Seeks by second or by sample count go through setOffsetSeconds, which the mark-jump
 * worker threads also call.
 */
package com.dallatec.waveform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.dalravik.detect.SignalDetector;
import com.dalravik.detect.Thresholds;
import com.b.device.GridRenderer;
import com.b.device.ScaleCalculator;
import com.b.device.TriangleDrawer;
import com.b.device.WaveSurfaceView;
import com.renrolin.ChannelSource;
import com.dallatec.device.touch.TouchCallback;
import com.renrolin.ScrollController;
import com.renrolin.TouchGestureDetector;
import com.dallatec.reader.EcgReader;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public final class EcgView extends WaveSurfaceView implements ChannelSource, FrameListener {
	/**
	 * Upper limits for the measured width and height; onMeasure passes them to measureDimension as
	 * caps next to defaultWidth2 and defaultHeight2.
	 */
	int maxWidth2;
	int maxHeight2;
	int defaultWidth2;
	int defaultHeight2;
	/**
	 * Whole-view bounds, reset to 0..getWidth() and 0..getHeight() on every onLayout;
	 * refreshLayout places timelineRect along their bottom edge.
	 */
	int boundLeft;
	int boundRight;
	int boundTop;
	int boundBottom;
	/**
	 * Guards the pending scroll deltas, the scroller and the seek in setOffsetSeconds, so gesture
	 * callbacks and worker threads never touch them while drawContent is applying them.
	 */
	Object scrollLock;
	Context context;
	GestureDetector gestureDetector;
	TouchGestureDetector touchHandler;
	ScrollController scroller;
	String timeLabel;
	MarkerOverlay markSelector;
	/**
	 * Mark events inside the visible range, refilled by the model's collectMarkEvents and cloned
	 * under its own monitor by drawMarkers before drawing.
	 */
	LinkedList markEvents;
	/**
	 * Analysis results cached for the range between the model's rangeStart and rangeEnd;
	 * drawAnnotations rebuilds it only when the visible range moves past that span.
	 */
	LinkedList annotations;
	/**
	 * Set once drawFrame has loaded the record's marks; openRecord clears it first so each newly
	 * opened record loads its marks again.
	 */
	boolean initialized;
	float fontSizeMm;
	BrowserCallback browserCallback;
	ValueSource moveCheckCallback;
	public String[] leadNames;
	public EcgWaveform ecgModel;
	Rect layoutRect;
	RecordFileInfo ecgSource;
	/**
	 * Horizontal pixel offset of the loaded window against the view's left edge; a more negative
	 * value shows later samples.
	 */
	int pixelOffsetX;
	/**
	 * Vertical pixel offset added to every channel baseline; zoomInY and zoomOutY recompute it
	 * through onSurfaceRelease.
	 */
	int pixelOffsetY;
	/**
	 * Second at the view centre, counted from the model's offset and clamped to 0..60 when it is
	 * set from a seek; -1 until a position exists.
	 */
	int secondOffset;
	Bitmap cacheBitmap;
	Object bitmapLock;
	/**
	 * Second requested by openRecord or by the latest seek; -1 tells the first layout to start
	 * near the end of the record.
	 */
	long offsetSeconds;
	boolean drawingPaused;
	boolean positionInitialized;
	private boolean touchEnabled;
	Runnable previousMarkTask;
	GestureDetector.OnGestureListener gestureListener;
	/**
	 * Horizontal and vertical scroll distances gathered since the last frame; drawContent consumes
	 * them and sets them back to 0.
	 */
	int pendingDeltaX;
	int pendingDeltaY;
	boolean hasPendingSeek;
	boolean hasPendingRedraw;
	Rect viewBounds;
	Rect timelineRect;
	int timelinePadding;
	LoadingIndicator loadingState;
	boolean ecgAnalysisEnabled;
	TouchCallback dataListener;
	/**
	 * Set by each zoom callback so the gesture detector skips the touch event that caused the
	 * zoom; onTouchEvent clears it after every event.
	 */
	boolean ignoreTouch;
	/**
	 * Asks refreshPosition to recompute pixelOffsetX from secondOffset after a horizontal zoom, so
	 * the same second stays at the view centre.
	 */
	boolean resetOffsetPending;
	/**
	 * Asks refreshRange, run at the end of drawContent, to rebuild the sample window for the
	 * current offset after a horizontal zoom.
	 */
	boolean rangeRefreshPending;
	ChartTouchHandler cursorController;

	/**
	 * True only when a model is open and it reports mark events; refreshLayout reserves the
	 * timeline strip only in that case.
	 */
	private boolean isShowFps() {
		if ((this.ecgModel != null) && (this.ecgModel.hasMarkEvents())) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the record's mark list into the model once. It opens the file at position 0 under the
	 * model's markLock, and when the parser has an index with markers each marker becomes a type-0
	 * MarkEvent at marker × sampleRate, e.g. marker 12 at 250 Hz becomes sample 3000. The new list
	 * replaces model.markEvents as a whole.
	 */
	private void drawFrame()
			throws IOException, UnknowFileException, UnknowVersionException {
		if (this.initialized) {
			return;
		}
		EcgWaveform localEcgWaveform = this.ecgModel;
		if (localEcgWaveform.source != null) {
			synchronized (localEcgWaveform.markLock) {
				localEcgWaveform.openFile(0);
				EcgReader reader;
				short[] markers;
				if ((reader = localEcgWaveform.parser).hasIndex() && (markers = reader.markers) != null) {
					LinkedList newMarkEvents = new LinkedList<>();
					for (int i = 0; i < markers.length; i++) {
						MarkEvent markEvent = new MarkEvent();
						markEvent.set((byte) 0, markers[i] * localEcgWaveform.collector.sampleRate);
						newMarkEvents.add(markEvent);
					}
					localEcgWaveform.markEvents = newMarkEvents;
					new StringBuilder("mMarkEvent.size=").append(localEcgWaveform.markEvents.size())
							.append("list.len=").append(markers.length);
				}
			}
		}
		this.initialized = true;
	}

	/**
	 * Returns a copy of the model's mark events, or null when isShowFps is false, so callers can
	 * walk the list without locking the model.
	 */
	private LinkedList getRecordMarks() {
		if (isShowFps()) {
			return this.ecgModel.copyMarkEvents();
		}
		return null;
	}

	public final void setFontSizeMm(float paramFloat) {
		this.fontSizeMm = paramFloat;
	}

	public final void setEcgBrowserInteractive(BrowserCallback paramBrowserCallback) {
		this.browserCallback = paramBrowserCallback;
	}

	public final void setMoveCheckLevelCallback(ValueSource paramHasMessageCallback) {
		this.moveCheckCallback = paramHasMessageCallback;
	}

	/**
	 * Sets up the scale from the screen's pixel size and dpi, the default state and every
	 * callback. The view cannot draw or lay out until openRecord supplies ecgModel, because
	 * refreshLayout and drawContent read it without a null check.
	 */
	public EcgView(Context context, AttributeSet attr){
		super(context, attr);
		android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
		ScaleCalculator.getInstance().computeRatio(screen.widthPixels, screen.heightPixels, screen.xdpi, screen.ydpi);

		this.maxWidth2 = Integer.MAX_VALUE;
		this.maxHeight2 = Integer.MAX_VALUE;
		this.defaultWidth2 = 800;
		this.defaultHeight2 = 50;
		this.scrollLock = new Object();
		this.touchHandler = new TouchGestureDetector();

		this.timeLabel = "";
		this.markSelector = null;
		this.markEvents = new LinkedList<>();
		this.annotations = new LinkedList<>();
		this.initialized = false;
		this.fontSizeMm = 2.0F;
		this.browserCallback = null;
		// Default lead labels; openRecord replaces them with the names for the record's lead type.
		this.leadNames = new String[] {"I", "II", "III"};
		this.layoutRect = new Rect();
		this.ecgSource = null;
		this.pixelOffsetX = 0;
		this.pixelOffsetY = 0;
		this.secondOffset = -1;
		this.bitmapLock = new Object();
		this.offsetSeconds = 0L;
		this.drawingPaused = false;
		this.positionInitialized = false;
		this.touchEnabled = false;
		// Jump to the previous mark, run on its own thread: it seeks to the left marker's sample
		// count and then clears loadingState.active so a new jump can start. A failed read is only
		// printed.
		this.previousMarkTask = new Runnable() {
			@Override
			public final void run() {
				long l = EcgView.this.markSelector.leftMarker.ecgCount;
				try {
					EcgView.this.setOffsetPackageNum(l);
				} catch (UnknowFileException localIOException1) {
					localIOException1.printStackTrace();
				} catch (UnknowVersionException localIOException2) {
					localIOException2.printStackTrace();
				}
				EcgView.this.loadingState.active = false;
			}
		};
		this.gestureListener = new GestureDetector.OnGestureListener() {
			// A tap hit-tests the mark overlay: result 1 jumps to the previous mark and 2 to the
			// next one, each on a new thread behind a loading message. A tap is ignored while
			// loadingState is not empty, so jumps never overlap. It returns false in every case.
			public final boolean onSingleTapUp(MotionEvent paramMotionEvent) {
				EcgView localEcgView1 = EcgView.this;
				if (localEcgView1.markSelector == null) {
					return false;
				}
				EcgView localEcgView2 = EcgView.this;
				switch (localEcgView2.markSelector.hitTest(paramMotionEvent)) {
				default:
					break;
				case 1:
					if (!EcgView.this.loadingState.isEmpty()) {
						break;
					}
					EcgView.this.loadingState.show("跳转到上一个标记");
					new Thread(EcgView.this.previousMarkTask, "read previous mark ").start();
					break;
				case 2:
					if (!EcgView.this.loadingState.isEmpty()) {
						break;
					}
					EcgView.this.loadingState.show("跳转到下一个标记");
					new Thread(new Runnable() {
						public final void run() {
							long mark = EcgView.this.markSelector.rightMarker.ecgCount;
							try {
								EcgView.this.setOffsetPackageNum(mark);
							} catch (UnknowFileException localIOException1) {
								localIOException1.printStackTrace();
							} catch (UnknowVersionException localIOException2) {
								localIOException2.printStackTrace();
							}
							EcgView.this.loadingState.active = false;
						}
					}, "read next mark ").start();
					break;
				}
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			// Scrolls with more than one pointer are consumed but ignored. Single-finger distances
			// are added to the pending deltas under scrollLock; drawContent applies them on the
			// next frame.
			public final boolean onScroll(MotionEvent paramMotionEvent1,
										  MotionEvent paramMotionEvent2,
										  float paramFloat1, float paramFloat2) {
				int i = paramMotionEvent1.getPointerCount();
				int j = paramMotionEvent2.getPointerCount();
				int k = 1;
				if ((i > k) || (j > k))
					return true;
				synchronized (EcgView.this.scrollLock) {
					EcgView.this.pendingDeltaX = ((int) (EcgView.this.pendingDeltaX + paramFloat1));
					EcgView.this.pendingDeltaY = ((int) (EcgView.this.pendingDeltaY + paramFloat2));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling only sets the scroller's speed; the scroller then feeds pendingDeltaX
				// through its listener each time drawContent calls step().
				synchronized (EcgView.this.scrollLock) {
					EcgView.this.scroller.updateSpeed(velocityX);
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		};
		// Starting at 1 rather than 0 makes the first drawContent go through the scroll path once,
		// which loads the window and sets the mark lists.
		this.pendingDeltaX = 1;
		this.pendingDeltaY = 1;
		this.hasPendingSeek = false;
		this.hasPendingRedraw = false;
		this.viewBounds = new Rect();
		this.timelineRect = new Rect();
		this.timelinePadding = 20;
		this.loadingState = new LoadingIndicator();

		this.ecgAnalysisEnabled = true;
		this.dataListener = new TouchCallback() {
			@Override
			public final void zoomIn() {
				EcgView.this.ignoreTouch = true;
				zoomInX();
				zoomInY();
			}
			@Override
			public final void zoomOut() {
				zoomOutX();
				zoomOutY();
			}
			@Override
			public final void zoomInX() {
				// A horizontal zoom changes the renderer's speed, relabels and rebuilds the
				// window, then leaves the re-centring to refreshPosition and the window reload to
				// the next drawContent through the two flags.
				EcgView.this.ignoreTouch = true;

				EcgWaveform localEcgWaveform = EcgView.this.ecgModel;
				localEcgWaveform.renderer.increaseSpeed();
				localEcgWaveform.updateLabels();
				localEcgWaveform.rebuildWindow();

				EcgView.this.resetOffsetPending = true;
				EcgView.this.rangeRefreshPending = true;
			}
			@Override
			public final void zoomInY()  {
				// A vertical zoom changes the renderer's gain and relabels, then re-places the
				// channels vertically through onSurfaceRelease.
				EcgView.this.ignoreTouch = true;

				EcgWaveform localEcgWaveform = EcgView.this.ecgModel;
				localEcgWaveform.renderer.zoomIn();
				localEcgWaveform.updateLabels();
				EcgView.this.onSurfaceRelease();
			}
			@Override
			public final void zoomOutX() {
				EcgView.this.ignoreTouch = true;

				EcgWaveform localEcgWaveform = EcgView.this.ecgModel;
				localEcgWaveform.renderer.decreaseSpeed();
				localEcgWaveform.updateLabels();
				localEcgWaveform.rebuildWindow();

				EcgView.this.resetOffsetPending = true;
				EcgView.this.rangeRefreshPending = true;
			}
			@Override
			public final void zoomOutY() {
				EcgView.this.ignoreTouch = true;

				EcgWaveform localEcgWaveform = EcgView.this.ecgModel;

				localEcgWaveform.renderer.zoomOut();
				localEcgWaveform.updateLabels();
				EcgView.this.onSurfaceRelease();
			}
		};
		this.ignoreTouch = false;
		this.resetOffsetPending = false;
		this.rangeRefreshPending = false;

		this.cursorController = new ChartTouchHandler();
		this.context = context;
		setShowFPS(false);

		this.gestureDetector = new GestureDetector(context, this.gestureListener);
		setName(getClass().getSimpleName());
		// The scroller drives inertial scrolling: each step adds its distance to pendingDeltaX
		// without taking scrollLock, and getSpeed reports the renderer's pixels per second.
		this.scroller = new ScrollController(new ScrollController.ScrollListener() {
			@Override
			public final void onScroll(float paramFloat) {
				EcgView.this.pendingDeltaX += paramFloat;
			}

			@Override
			public final float getSpeed() {
				return EcgView.this.ecgModel.renderer.getPixelLength();
			}

			@Override
			public final void onStart() {
			}

			@Override
			public final void onStop() {
			}

			@Override
			public final void onPause() {
			}
		});
	}

	/**
	 * Converts the centred second to an absolute sample count, e.g. secondOffset 5, model offset
	 * 30 and 250 Hz give 8750. Returns -1 while no position is set.
	 */
	public final long getmTimeIndex2PackageNum() {
		if (this.secondOffset == -1) {
			return -1L;
		}
		return (long)((this.secondOffset + this.ecgModel.offset) * this.ecgModel.getmEcgSamplingFrequency());
	}

	/**
	 * Fills the canvas with -1 (opaque white as an ARGB int), lays the grid bitmap at the view's
	 * top-left, then draws each channel's buffer in black and its calibration marker and lead name
	 * in red. Channel j has its baseline at (j + 1) × spacing + pixelOffsetY, where spacing is
	 * twice scaledRate; with scaledRate 40 and offset 0 the baselines are 80, 160 and 240.
	 */
	private void drawEcgChannels(Canvas canvas){
		Paint localPaint = new Paint();
		canvas.drawColor(-1);
		WavePainter localWavePainter = this.ecgModel.timeline;
		ShortFixedBuffer[] localObject2 = this.ecgModel.window.buffers;
		int k = this.ecgModel.getEcgNum();
		int m = (int)(this.ecgModel.renderer.scaledRate * 2.0D);
		int l = this.viewBounds.left;
		int i1 = this.viewBounds.top;
		if ((this.cacheBitmap != null) && (!this.cacheBitmap.isRecycled())) {
			canvas.drawBitmap(this.cacheBitmap, l, i1, null);
		}

		localPaint.setColor(-16777216);
		localPaint.setStyle(Paint.Style.STROKE);
		for (int j = 0; j < k; j++) {
			int m1 = j * m + m + this.pixelOffsetY;
			localWavePainter.drawSegments(canvas, localObject2[j], this.viewBounds.left,
					this.viewBounds.right, this.pixelOffsetX, m1, localPaint);
		}
		localPaint.setColor(-65536);
		localPaint.setStyle(Paint.Style.STROKE);
		// Label size is fontSizeMm scaled to pixels by the vertical scale; the markers sit one
		// horizontal scale unit in from the left edge.
		float f = this.fontSizeMm * this.ecgModel.renderer.source.getScaleY();
		int i = (int)(1.0F * this.ecgModel.renderer.source.getScaleX());
		for (int j = 0; j < k; j++) {
			int m1 = j * m + m + this.pixelOffsetY;
			WavePainter.drawMarker(canvas, localPaint, this.viewBounds.left + i, m1, this.ecgModel.renderer.scaledRate);
			WavePainter.drawLabel(canvas, localPaint, this.viewBounds.left + i, m1, this.leadNames[j],
					this.ecgModel.renderer.scaledRate, f);
		}
	}

	private void drawCache(Canvas paramCanvas, int left, int top)
	{
		if ((this.cacheBitmap != null) && (!this.cacheBitmap.isRecycled())) {
			paramCanvas.drawBitmap(this.cacheBitmap, left, top, null);
		}
	}

	/**
	 * Keeps a grid bitmap at least width × height. A larger existing bitmap is reused; a smaller
	 * one is recycled before a new grid is drawn with the model's screen scale. Non-positive sizes
	 * return at once, and no bitmap is built before a model exists.
	 */
	private void ensureCacheBitmap(int width, int height) {
		int i = width;
		int j = height;
		if ((i <= 0) || (j <= 0)) {
			return;
		}
		synchronized (this.bitmapLock) {
			if (this.cacheBitmap != null) {
				if ((this.cacheBitmap.getHeight() >= j) && (this.cacheBitmap.getWidth() >= i))
					return;
				this.cacheBitmap.recycle();
				this.cacheBitmap = null;
			}
			if (this.ecgModel != null) {
				this.cacheBitmap = GridRenderer.createGridBitmap(i, j, this.ecgModel.screen.getScaleX(), this.ecgModel.screen.getScaleY());
			}
		}
	}

	/**
	 * Opens a record from offsetSeconds on: it builds the model, wires this view as its player,
	 * the move-check callback as its filter setting and dataListener as the zoom listener, then
	 * loads the marks and sets up the mark overlay. setMoveCheckLevelCallback has to be called
	 * before this for the filter to reach the model.
	 */
	public void openRecord(RecordFileInfo paramRecordFileInfo, long paramLong, Callback paramDrawCanvasCallback) throws IOException, UnknowFileException, UnknowVersionException {
		this.offsetSeconds = paramLong;
		this.ecgSource = paramRecordFileInfo;
		this.ecgModel = new EcgWaveform(this.ecgSource, paramLong, paramDrawCanvasCallback);
		this.ecgModel.player = this;
		this.ecgModel.filterSetting = this.moveCheckCallback;
		this.leadNames = DeviceSession.LeadMode.getLeadNames(this.ecgModel.leadType);
		this.touchHandler.listener = this.dataListener;
		// the record's marked seconds, for the triangles and the mark overlay
		this.initialized = false;
		this.drawFrame();
		float f = this.ecgModel.getmEcgSamplingFrequency();
		this.markSelector = new MarkerOverlay();
		this.markSelector.setParams(this.ecgModel.getMarkEventCount(), this.ecgModel.startTime, f);
	}

	/**
	 * Seeks so offsetTimer lands at the view centre. When the whole second changes, the model's
	 * window end becomes 30 s past it, capped at the record length (total 100 with seek 80 gives
	 * 100, seek 40 gives 70), and the window is reloaded. secondOffset is then clamped to 0..60.
	 * pixelOffsetX and both mark lists are updated on every call.
	 */
	public final void setOffsetSeconds(float offsetTimer) throws UnknowFileException, UnknowVersionException
    {
		synchronized (this.scrollLock) {
			if (this.ecgModel.totalSeconds != -1L && offsetTimer > this.ecgModel.totalSeconds) {
				// scrolling past the end stops at the end
				offsetTimer = this.ecgModel.totalSeconds;
			}
			if (this.offsetSeconds != (int)offsetTimer) {
				this.offsetSeconds = ((int)offsetTimer);
				EcgWaveform localEcgWaveform = this.ecgModel;
				long seconds = (int)offsetTimer;
				long total;
				if ((total = localEcgWaveform.totalSeconds) == -1L) {
					new StringBuilder("record name:").append(localEcgWaveform.source.name).append(",len=").append(total);
				} else {
					if (seconds == -1L) {
						seconds = total;
					}
					if (total <= seconds + 30L) {
						localEcgWaveform.endTime = total;
					} else {
						localEcgWaveform.endTime = seconds + 30L;
					}
					localEcgWaveform.refreshWindow();
				}
				// Example: seek 95 s with model offset 30 gives 65, which is clamped to 60.
				this.secondOffset = ((int)(offsetTimer - this.ecgModel.offset));
				int j1 = this.secondOffset;
				this.secondOffset = (j1 < 0 ? 0 : j1);
				int i2 = this.secondOffset;
				this.secondOffset = (i2 > 60 ? 60 : i2);

				this.timeLabel = this.ecgModel.formatTime((long)this.secondOffset);
				setExtDataPackage(this.secondOffset);
			}
			// Puts the seek time at the view centre: 10 s past the model offset at 50 px/s in an
			// 800 px view gives -(500 - 400) = -100.
			this.pixelOffsetX = (-((int)((offsetTimer - this.ecgModel.offset) * this.ecgModel.renderer.getPixelLength()) - this.viewBounds.width() / 2));

			this.ecgModel.collectMarkEvents(this.pixelOffsetX, this.viewBounds.left,
					this.viewBounds.right, this.markEvents);
			this.ecgModel.visitNeighborEvents(this.pixelOffsetX, this.viewBounds.left,
					this.viewBounds.right, this.markSelector);
		}
	}

	/**
	 * Second at the view's right edge: with pixelOffsetX -100, right 800 and 50 px/s it is (100 +
	 * 800) / 50 = 18 s past the model offset.
	 */
	public final float getScreenRightSeconds() {
		float l1 = (-this.pixelOffsetX + this.viewBounds.right) / this.ecgModel.renderer.getPixelLength() + this.ecgModel.offset;
		return l1;
	}

	/**
	 * Right edge as a window pixel, times the model's samples per pixel.
	 */
	public final float getScreenRightPoint() {
		int l = this.viewBounds.left - pixelOffsetX + this.viewBounds.width();
		float l1 = ecgModel.getOnePixelPackageNum() * l;
		return l1;
	}

	/**
	 * Seeks by sample count; at 250 Hz, sample 3000 gives second 12.
	 */
	public final void setOffsetPackageNum(long packageNum) throws UnknowFileException, UnknowVersionException {
		float sec = packageNum / ecgModel.getmEcgSamplingFrequency();
		setOffsetSeconds(sec);
	}

	/**
	 * Same first-time placement as the one in refreshLayout, guarded by the same
	 * positionInitialized flag, so only one of the two ever runs.
	 */
	private void initViewPosition() {
		if (this.positionInitialized) {
			return;
		}
		this.positionInitialized = true;
		int i = (int)this.offsetSeconds;
		if (i == -1) {
			float f = this.ecgModel.renderer.getPixelLength();
			int j = this.viewBounds.width() / 2;
			long l = this.ecgModel.totalSeconds;
			i = (int)(l - j / f - 1.0F);
		}

		this.secondOffset = (int)(i - this.ecgModel.offset);
		int j1 = this.secondOffset;
		this.secondOffset = (j1 < 0 ? 0 : j1);
		int i1 = this.secondOffset;
		this.secondOffset = (i1 > 60 ? 60 : i1);
		this.pixelOffsetX = (-((int)(this.secondOffset * this.ecgModel.renderer.getPixelLength()) - this.viewBounds.width() / 2));
		this.timeLabel = this.ecgModel.formatTime((long)this.secondOffset);
		setExtDataPackage(this.secondOffset);
	}

	/**
	 * Divides the argument by the sampling frequency and formats it against the record start time
	 * with the given date pattern.
	 */
	private String formatTime(long seconds) {
		EcgWaveform localEcgWaveform = this.ecgModel;
		return EcgWaveform.formatTimestamp(localEcgWaveform.startTime,
				(long)(seconds / localEcgWaveform.getmEcgSamplingFrequency()), "%Y/%m/%d %H:%M:%S");
	}

	public final long getFileDataNum()
	{
		long longVal = this.ecgModel.totalSeconds;
		return longVal;
	}

	/**
	 * Renders one frame into a new ARGB_8888 bitmap the size of the view and hands it to the
	 * caller.
	 */
	public final Bitmap getCache()
	{
		Bitmap localBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		drawContent(new Canvas(localBitmap));
		return localBitmap;
	}

	@Override
	public final void setOnTouchListener(View.OnTouchListener paramOnTouchListener) {
		super.setOnTouchListener(paramOnTouchListener);
	}

	@Override
	public final boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent){
		boolean bool = super.onKeyDown(paramInt, paramKeyEvent);
		return bool;
	}

	private boolean isTouchEnabled() {
		return this.touchEnabled;
	}

	private void enableTouch() {
		this.touchEnabled = true;
	}

	private void disableTouch() {
		this.touchEnabled = false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent evt) {
		if (!touchEnabled)
			return false;
		if (ecgModel.refreshing)
			return false;
		if (cursorController.isActive()) {
			cursorController.handleTouch(evt);
			return true;
		}
		touchHandler.onTouchEvent(evt);
		if (!ignoreTouch)
			gestureDetector.onTouchEvent(evt);
		ignoreTouch = false;

		return true;
	}

	/**
	 * Same mark hit-test as onSingleTapUp, with the same guard that allows only one jump at a
	 * time.
	 */
	private void handleMarkTap(MotionEvent event) {
		if (this.markSelector != null) {
			switch (this.markSelector.hitTest(event)) {
				case 1:
					if (!this.loadingState.isEmpty()) {
						return;
					}
					this.loadingState.show("跳转到上一个标记");
					(new Thread(this.previousMarkTask, "read previous mark ")).start();
					break;
				case 2:
					if (!this.loadingState.isEmpty()) {
						return;
					}
					this.loadingState.show("跳转到下一个标记");
					(new Thread(new Runnable() {
						public final void run() {
							long mark = markSelector.rightMarker.ecgCount;
							try {
								EcgView.this.setOffsetPackageNum(mark);
							} catch (UnknowFileException localIOException1) {
								localIOException1.printStackTrace();
							} catch (UnknowVersionException localIOException2) {
								localIOException2.printStackTrace();
							}

							EcgView.this.loadingState.active = false;
						}
					}, "read next mark ")).start();
					return;
				default:
					break;
			}
		}
	}

	@Override
	protected final void onSizeChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
	{
		super.onSizeChanged(paramInt1, paramInt2, paramInt3, paramInt4);
	}

	@Override
	protected final void onDraw(Canvas canvas){}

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
	protected final void onMeasure(int paramInt1, int paramInt2) {
		getDisplayData();
		setMeasuredDimension(measureDimension(this.defaultWidth2, this.maxWidth2, paramInt1),
				measureDimension(this.defaultHeight2, this.maxHeight2, paramInt2));
	}

	@Override
	protected final int measureDimension(int paramInt1, int paramInt2, int paramInt3) {
		int i = View.MeasureSpec.getMode(paramInt3);
		int j = View.MeasureSpec.getSize(paramInt3);
		int k = paramInt1;
		switch (i) {
			case View.MeasureSpec.UNSPECIFIED:
				k = Math.min(paramInt1, paramInt2);
				break;
			case View.MeasureSpec.AT_MOST:
				k = Math.min(Math.min(paramInt1, j), paramInt2);
				break;
			case View.MeasureSpec.EXACTLY:
				k = j;
				break;
			default:
				break;
		}
		return k;
	}

	@Override
	protected final void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
		if (paramBoolean) {
			this.boundLeft = 0;
			this.boundRight = getWidth();
			this.boundTop = 0;
			this.boundBottom = getHeight();
		}
		this.boundLeft = 0;
		this.boundRight = getWidth();
		this.boundTop = 0;
		this.boundBottom = getHeight();
		getDisplayData();
		refreshLayout();
		this.layoutRect.set(this.boundLeft, this.boundTop, this.boundRight, this.boundBottom);
	}

	public final void getDisplayData() {
	}

	/**
	 * Adds to the vertical delta for the next frame.
	 */
	private void addVerticalDelta(float delta) {
		synchronized (this.scrollLock) {
			this.pendingDeltaY = ((int) (this.pendingDeltaY + delta));
		}
	}

	/**
	 * Adds to the horizontal delta and sets the scroller's speed to the same value.
	 */
	private void addHorizontalDelta(int delta) {
		synchronized (this.scrollLock) {
			this.scroller.updateSpeed((float) delta);
			this.pendingDeltaX += delta;
		}
	}

	@Override
	public final void drawContent(Canvas canvas) {
		synchronized (this.scrollLock) {
			if (this.drawingPaused) {
				return;
			}
		}
		drawEcgChannels(canvas);
		float f2 = this.ecgModel.renderer.source.getScaleY();
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setColor(-16777216);
		this.ecgModel.drawTimeAxis(canvas, this.viewBounds, this.pixelOffsetX, f2, this.fontSizeMm);
		drawMarkers(canvas);
		drawAnnotations(canvas);
		this.cursorController.draw(canvas);
		synchronized (this.scrollLock) {
			this.scroller.step();
			if (this.pendingDeltaX != 0) {
				if (wouldOverflowX(this.pendingDeltaX)) {
					// still inside the loaded window: just move the view
					this.pixelOffsetX -= this.pendingDeltaX;
					refreshPosition();
				} else {
					try {
						if (applyHorizontalScroll(this.pendingDeltaX)) {
							refreshPosition();
						} else {
							this.scroller.reset();
						}
					} catch (UnknowFileException localUnknowFileException) {
						localUnknowFileException.printStackTrace();
						Toast.makeText(this.context, "未知文件格式！", 1).show();
					} catch (UnknowVersionException localUnknowVersionException) {
						localUnknowVersionException.printStackTrace();
						Toast.makeText(this.context, "不支持的文件版本！", 1).show();
					}
				}
				// Both mark lists are refreshed after any horizontal move, whichever branch moved
				// the view.
				this.ecgModel.visitNeighborEvents(this.pixelOffsetX, this.viewBounds.left, this.viewBounds.right, this.markSelector);
				this.ecgModel.collectMarkEvents(this.pixelOffsetX, this.viewBounds.left, this.viewBounds.right, this.markEvents);
				this.pendingDeltaX = 0;
			}
			if (this.pendingDeltaY != 0) {
				// A vertical move is dropped when it would push every channel out of view, but the
				// delta is still cleared.
				if (!wouldOverflowY(this.pendingDeltaY)) {
					this.pixelOffsetY -= this.pendingDeltaY;
					refreshPosition();
				}
				this.pendingDeltaY = 0;
			}
		}
		try
		{
			refreshRange();
		}
		catch (UnknowFileException localUnknowFileException2)
		{
			localUnknowFileException2.printStackTrace();
			Toast.makeText(this.context, "未知文件格式！", 1).show();
		}
		catch (UnknowVersionException localUnknowVersionException2)
		{
			localUnknowVersionException2.printStackTrace();
			Toast.makeText(this.context, "不支持的文件版本！", 1).show();
		}
	}

	/**
	 * Loads the neighbouring window when a scroll runs past the loaded one. Moving back is allowed
	 * only when the model offset is above 0 and the new offset is at or past 0: the window end
	 * steps back 30 s, or is set to 60 s when the offset is 30 s or less, and the view jumps to
	 * half the window width. Moving forward asks the model to scroll and keeps the view's right
	 * edge at half the window width. Returns whether a load happened.
	 */
	private boolean applyHorizontalScroll(int delta) throws UnknowFileException, UnknowVersionException {
		boolean moved = false;

		if (delta < 0) {
			int offset = ecgModel.offset > 0L ? 1 : 0;
			if ((pixelOffsetX - pendingDeltaX >= 0) && (offset != 0)) {
				if (ecgModel.offset > 30L) {
					ecgModel.endTime -= 30L;
				} else {
					ecgModel.endTime = 60L;
				}
				ecgModel.refreshWindow();
				moved = true;
			}
			if (moved) {
				pixelOffsetX = -(ecgModel.window.offset / 2);
			}
		} else if (delta > 0) {
			moved = ecgModel.scrollWindow(pixelOffsetX - pendingDeltaX, viewBounds.width());
			if (moved) {
				pixelOffsetX = -(ecgModel.window.offset / 2 - viewBounds.width());
			}
		}

		return moved;
	}

	/**
	 * The new offset is pixelOffsetX - deltaX. For a negative delta the result is true while that
	 * offset stays negative; for a positive delta, while width minus that offset stays under the
	 * window's offset field.
	 */
	private boolean wouldOverflowX(int deltaX) {
		int offset = pixelOffsetX;
		int width = viewBounds.width();
		int edge = offset - deltaX;

		return deltaX < 0 ? (edge < 0) : (deltaX > 0) && (width - edge < ecgModel.window.offset);
	}

	/**
	 * True when a negative delta would push the first baseline below the view's bottom, or a
	 * positive delta would leave the last baseline above its top.
	 */
	private boolean wouldOverflowY(int deltaY) {
		EcgWaveform model = ecgModel;
		int channelCount = model.getEcgNum();
		int channelSpacing = (int) (model.renderer.scaledRate * 2.0D);
		int canvasTop = pixelOffsetY;
		int topWithDelta = canvasTop - deltaY + channelSpacing;
		int bottomWithDelta = channelCount * channelSpacing + canvasTop - deltaY;

		return deltaY < 0 ? (topWithDelta > viewBounds.bottom) : (deltaY > 0) && (bottomWithDelta < viewBounds.top);

	}

	/**
	 * Runs the signal detector around a second of cached samples. The filter count chooses the
	 * sensitivity: 1 LOW, 2 MID, 3 HIGH. The window is minPeaks × multiplier samples centred on
	 * second × multiplier; with multiplier 25 and minPeaks 4, second 10 gives [200, 300), and
	 * second 1 is shifted to [0, 100). Feeding stops at the first vector the detector accepts. It
	 * returns early when either the cache or the filter setting is missing.
	 */
	public final void setExtDataPackage(int timeSeconds) {
		EcgWaveform localEcgWaveform = this.ecgModel;
		if ((localEcgWaveform.sampleCache == null) || (localEcgWaveform.filterSetting == null)) {
			return;
		}

		int k = localEcgWaveform.filterSetting.getCount();
		Thresholds.SensitivityLevel spikeCount = null;
		switch (k) {
			case 1:
				spikeCount = Thresholds.SensitivityLevel.LOW;
				break;
			case 2:
				spikeCount = Thresholds.SensitivityLevel.MID;
				break;
			case 3:
				spikeCount = Thresholds.SensitivityLevel.HIGH;
				break;
			default:
				break;
		}
		int m = timeSeconds * localEcgWaveform.sampleMultiplier;
		int n = timeSeconds * localEcgWaveform.sampleMultiplier;
		int i1 = spikeCount.minPeaks * localEcgWaveform.sampleMultiplier;
		int i4 = m - i1 / 2;
		int i5 = n + i1 / 2;
		if (i4 < 0) {
			i4 = 0;
			i5 = i1;
		}
		if (i5 > localEcgWaveform.sampleCache.length - 1) {
			i5 = localEcgWaveform.sampleCache.length - 1;
			i4 = i5 - i1;
			if (i4 < 0) {
				i4 = 0;
			}
		}
		SignalDetector localSignalDetector = new SignalDetector(spikeCount, localEcgWaveform.sampleMultiplier);
		while (i4 < i5) {
			SamplePoint point = localEcgWaveform.sampleCache[i4];
			if ((point != null) && localSignalDetector.feedVector(point.x, point.y, point.z)) {
				break;
			}
			i4++;
		}
	}

	/**
	 * Draws a 10 px wide red triangle along the bottom 10 px of the view for each cloned mark. x =
	 * (sample - offset × rate) / normFactor + pixelOffsetX, e.g. sample 10000 with offset 30, 250
	 * Hz and normFactor 5 gives 500 + pixelOffsetX.
	 */
	private void drawMarkers(Canvas canvas) {
		LinkedList localLinkedList;
		synchronized (this.markEvents) {
			localLinkedList = (LinkedList) this.markEvents.clone();
		}
		if (localLinkedList == null) {
			return;
		}
		if (localLinkedList.isEmpty()) {
			return;
		}
		WaveformScale localWaveformScale = this.ecgModel.renderer;
		float f1 = this.ecgModel.getmEcgSamplingFrequency();
		this.paint.reset();
		float top = this.viewBounds.bottom - 10;
		float bottom = this.viewBounds.bottom;
		for (MarkEvent markEvent : (LinkedList<MarkEvent>) localLinkedList) {
			int x = (int) ((markEvent.ecgCount - this.ecgModel.offset * f1) / localWaveformScale.normFactor) + this.pixelOffsetX;
			TriangleDrawer.drawRedRight(canvas, this.viewBounds.left + x - 5, top, this.viewBounds.left + x + 5, bottom, this.paint);
		}
	}

	private boolean isEcgAnalysisEnabled() {
		return this.ecgAnalysisEnabled;
	}

	public final void setEcgAnalysis(boolean b) {
		this.ecgAnalysisEnabled = b;
	}

	/**
	 * Refreshes the annotation cache only when the visible seconds leave the cached span. It walks
	 * the model's results in order, skips those with heart rate 0, gathers every QT value up to
	 * and including the first result past the view, and stops there. Results inside the view are
	 * kept only while analysis is enabled, so with it off the list stays empty and the scan runs
	 * on each frame.
	 */
	private void drawAnnotations(Canvas canvas) {
		EcgWaveform model = ecgModel;
		int offset = pixelOffsetX;
		int left = viewBounds.left;
		int right = viewBounds.right;
		LinkedList list = annotations;
		boolean enabled = ecgAnalysisEnabled;
		collect: {
			if (model.pendingEvents.isEmpty()) {
				if (model.listener != null && model.lastEventIndex != 0) {
					model.lastEventIndex = 0;
				}
			} else {
				float start = model.pixelToTime(offset, left) + model.offset;
				float end = model.pixelToTime(offset, right) + model.offset;
				float sampleRate = model.getmEcgSamplingFrequency();
				// the cached annotations still cover the visible range
				synchronized (list) {
					if (!list.isEmpty() && model.rangeStart <= start && model.rangeEnd >= end) {
						break collect;
					}
				}
				model.rangeStart = start;
				model.rangeEnd = end;
				LinkedList codes = new LinkedList<>();
				synchronized (list) {
					list.clear();
					synchronized (model.pendingEvents) {
						Iterator iterator = model.pendingEvents.iterator();
						while (iterator.hasNext()) {
							EcgResult result = (EcgResult) iterator.next();
							if (result.heartRate != 0) {
								float seconds = result.timestamp / sampleRate;
								codes.add(Short.valueOf(result.qtInterval));
								if (!(seconds < start)) {
									if (seconds > end) {
										break;
									}
									if (enabled) {
										list.add(result);
									}
								}
							}
						}
						int level;
						// The level from the gathered QT values is stored only when it is
						// non-negative, a listener exists and it differs from the last one.
						if ((level = HeartRateCalculator.calculateHeartRate(codes)) >= 0 && model.listener != null && level != model.lastEventIndex) {
							model.lastEventIndex = level;
						}
					}
				}
			}
		}
		if (!ecgAnalysisEnabled) {
			return;
		}
		if (annotations.isEmpty()) {
			return;
		}
		WaveformScale scale = ecgModel.renderer;
		float sampleRate = ecgModel.getmEcgSamplingFrequency();
		Paint localPaint = paint;
		localPaint.reset();
		localPaint.setTextSize(25.0F);
		localPaint.setTextAlign(Paint.Align.CENTER);
		// Each label is drawn four times in white, offset by one pixel in each direction, then
		// once in black, giving an outline that stays readable over the traces.
		for (EcgResult annotation : (LinkedList<EcgResult>) annotations) {
			int mapped = (int) ((annotation.timestamp - ecgModel.offset * sampleRate) / scale.normFactor) + pixelOffsetX;
			float tmpViewLeft = viewBounds.left + mapped;
			localPaint.setColor(-1);
			String text = annotation.description;
			canvas.drawText(text, tmpViewLeft + 1.0F, viewBounds.top + 100, localPaint);
			canvas.drawText(text, tmpViewLeft - 1.0F, viewBounds.top + 100, localPaint);
			canvas.drawText(text, tmpViewLeft, viewBounds.top + 100 + 1, localPaint);
			canvas.drawText(text, tmpViewLeft, viewBounds.top + 100 - 1, localPaint);
			localPaint.setColor(-16777216);
			canvas.drawText(text, tmpViewLeft, viewBounds.top + 100, localPaint);
		}
	}

	/**
	 * Second at a view pixel: with offset -100, pixel 400 and 50 px/s, (100 + 400) / 50 = 10.
	 */
	private float pixelToTime(int pixel, int absolutePixel) {
		return (-pixel + absolutePixel) / this.ecgModel.renderer.getPixelLength();
	}

	public final Rect getRect() {
		return new Rect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Reserves a timeline strip of ten horizontal scale units at the bottom only when the record
	 * has marks, passes it to the mark overlay, and sizes the grid cache to the view. On the first
	 * pass it centres the starting second; offsetSeconds -1 means the end, e.g. 3600 s total, 800
	 * px and 50 px/s give 3600 - 8 - 1 = 3591 before the 0..60 clamp.
	 */
	private void refreshLayout() {
		int timelineHeight = 0;
		if (this.isShowFps()) {
			timelineHeight = (int)(ScaleCalculator.getInstance().getScaleX() * 10.0F);
		}
		this.viewBounds.set(0, 0, this.getWidth(), this.getHeight());
		this.timelineRect.set(this.boundLeft, this.boundBottom - timelineHeight,
				this.boundRight, this.boundBottom);
		if(markSelector != null)
		{
			markSelector.setBounds(timelineRect);
		}

		int boundsWidth = this.viewBounds.width();
		this.ensureCacheBitmap(boundsWidth, this.viewBounds.height());

		if (!this.positionInitialized) {
			this.positionInitialized = true;
			int baseTime = (int) this.offsetSeconds;
			if (baseTime == -1) {
				long totalDuration = this.ecgModel.totalSeconds;
				float pixelsPerMs = this.ecgModel.renderer.getPixelLength();
				baseTime = (int) (totalDuration - this.viewBounds.width() / 2 / pixelsPerMs - 1.0F);
			}
			this.secondOffset = (int) (baseTime - this.ecgModel.offset);
			int clampedOffset = this.secondOffset;
			this.secondOffset = ((clampedOffset < 0) ? 0 : clampedOffset);

			clampedOffset = this.secondOffset;
			this.secondOffset = ((clampedOffset > 60) ? 60 : clampedOffset);

			float pixelsPerMs = this.ecgModel.renderer.getPixelLength();
			int offsetMs = (int) (this.secondOffset * pixelsPerMs);
			int halfWidth = this.viewBounds.width() / 2;
			this.pixelOffsetX = (-(offsetMs - halfWidth));
			this.timeLabel = this.ecgModel.formatTime((long) this.secondOffset);
			this.setExtDataPackage(this.secondOffset);
		}
		this.refreshPosition();
	}

	/**
	 * Applies a pending zoom re-centre, then reads the second at the view centre from the model.
	 * When it changed, the time label, the detector window and the visible mark list follow.
	 */
	private void refreshPosition() {
		EcgWaveform ecgWaveform = this.ecgModel;

		if (resetOffsetPending) {
			pixelOffsetX = -((int)(secondOffset * ecgWaveform.renderer.getPixelLength()) - viewBounds.width() / 2);
			resetOffsetPending = false;
		}

		int time = (int)ecgWaveform.pixelToTime(pixelOffsetX, viewBounds.centerX());
		if (time == secondOffset) {
			return;
		}
		secondOffset = time;
		timeLabel = ecgWaveform.formatTime((long)secondOffset);
		setExtDataPackage(secondOffset);
		ecgWaveform.collectMarkEvents(pixelOffsetX, viewBounds.left, viewBounds.right, markEvents);
	}

	/**
	 * Runs once after a horizontal zoom: it reloads the window for the current offset and
	 * re-centres before clearing the flag.
	 */
	private void refreshRange() throws UnknowFileException, UnknowVersionException {
		if (!rangeRefreshPending) {
			return;
		}
		EcgWaveform buffer = ecgModel;
		int off = pixelOffsetX;
		int width = viewBounds.width();
		buffer.scrollWindow(off, width);
		refreshPosition();
		rangeRefreshPending = false;
	}

	private void setIgnoreTouch() {
		ignoreTouch = true;
	}

	private void clearTouchBlock() {
		ignoreTouch = false;
	}

	/**
	 * The same re-centre refreshPosition applies, without its second-change check.
	 */
	private void resetOffsetPosition() {
		if (!resetOffsetPending) {
			return;
		} else {
			int offsetX = -((int)((float)secondOffset
					* ecgModel.renderer.getPixelLength())
					- viewBounds.width() / 2);
			pixelOffsetX = offsetX;
			resetOffsetPending = false;
		}
	}

	private void releaseRecord() throws IOException {
		EcgWaveform ecgWaveform = this.ecgModel;
		if (ecgWaveform != null) {
			ecgWaveform.stop();
		}
	}

	/**
	 * Sets the vertical offset from the channel count, spacing and view centre: 3 channels,
	 * spacing 80 and centre 300 give -(120 - 300 + 80) = 100, so the baselines sit at 180, 260 and
	 * 340.
	 */
	final void onSurfaceRelease() {
		EcgWaveform ecgWaveform = this.ecgModel;
		int channelCount = ecgWaveform.getEcgNum();
		int spacing = (int)(ecgWaveform.renderer.scaledRate * 2.0D);
		int centerY = viewBounds.centerY();
		pixelOffsetY = -(channelCount * spacing / 2 - centerY + spacing);
	}

	@Override
	public final void drawBackground() {
	}

	@Override
	public final void drawOverlay() {
	}

	@Override
	public final void drawTrace() {
	}

	@Override
	public final void drawGrid() {
	}

	@Override
	public final void onSurfaceReset() {
	}

	public final long getFileStartTimeInMillis() {	long startTime = this.ecgModel.startTime;
		return startTime;}

	@Override
	public final short readValue(int channel, int position) {
		ShortFixedBuffer[] data = ecgModel.window.buffers;
		if ((data != null) && (data[channel] != null)) {
			int length = data[channel].data.length;
			int left = viewBounds.left - pixelOffsetX;
			int right = viewBounds.right - pixelOffsetX;
			int start = left < 0 ? 0 : left;
			int index = start + position;
			if ((index >= start) && (index <= (right > length - 1 ? length - 1 : right))) {
				return data[channel].get(index);
			}
			return 5000;
		}
		return 5000;
	}

	@Override
	public final int getMeasureChannelsNum() {
		EcgWaveform ecgWaveform = this.ecgModel;
		int channelsNum = ecgWaveform.getEcgNum();
		return channelsNum;
	}

	@Override
	public final int getmOffsetLeft() {
		int pixelOffsetX = this.pixelOffsetX;
		return pixelOffsetX;
	}

	@Override
	public final int getMeasureSingleChannelWidth() {
		int width = viewBounds.width();
		return width;
	}

	@Override
	public final int getmOffsetY(){
		int offsetY = pixelOffsetY;
		return offsetY;
	}

	/**
	 * Stops any fling, then starts a point editor that reads samples back through this view, or a
	 * range editor when disabled.
	 */
	private void updateGestures(boolean enabled) {
		scroller.reset();
		if (enabled) {
			cursorController.initPointEditor(
					ecgModel.renderer, viewBounds, this);
			return;
		}
		cursorController.initRangeEditor(
				ecgModel.renderer, viewBounds);
	}

	private void clearCursor() {
		cursorController.reset();
	}

	public final Rect getBound()
	{
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * Scroller modes 1 and 2 start the left and right auto-scroll; reset stops either one.
	 */
	private void startScrollLeft() {
		scroller.setMode(1);
	}

	private void stopScroll() {
		scroller.reset();
	}

	private void startScrollRight() {
		scroller.setMode(2);
	}
}
