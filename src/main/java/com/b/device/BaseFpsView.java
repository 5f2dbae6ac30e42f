/*
 * Abstract custom view that redraws itself continuously and measures the frame rate it actually
 * reaches. Each onDraw runs countFrame, which calls the subclass's drawContent and updates the fps
 * figure, then posts another invalidation 20 ms later, so drawing repeats for as long as the view
 * is drawn. onMeasure sizes the view from its default and maximum sizes through measureSize.
 * Subclasses supply the drawing and the loop, touch and update hooks.
 */
package com.b.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

public abstract class BaseFpsView extends View implements
		SurfaceHolder.Callback {
	public Paint paint = new Paint();
	public int flags;
	protected TextView labelFps;
	protected TextView labelFrames;
	protected TextView labelTime;
	protected int maxWidth = Integer.MAX_VALUE;
	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	public int defaultHeight = 480;
	String name;
	protected int pad;
	private long fpsStartTime = 0;
	private long frameCount = 0;
	private long targetFps = 25;
	private long framePeriodMs = 0;
	private boolean showFps = false;
	private long lastDrawTime = 0;
	int counter = 0;

	public String getName() {
		// Falls back to the runtime class's simple name until setName is called.
		if (name == null) {
			return getClass().getSimpleName();
		}
		return name;
	}

	private void setLabels(TextView labelFps, TextView labelFrames,
			TextView labelTime) {
		this.labelFps = labelFps;
		this.labelFrames = labelFrames;
		this.labelTime = labelTime;
	}

	private BaseFpsView(Context context) {
		this(context, null);
	}

	public BaseFpsView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		flags = 0;
		setBackgroundColor(Color.WHITE);
		setDrawingCacheEnabled(true);
	}

	public abstract void drawContent(Canvas canvas);

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing happens inside countFrame, so a frame is counted only when drawContent runs.
		countFrame(canvas);
		// Asks for the next frame about 20 ms later; this delay, not targetFps, sets the redraw
		// pace.
		postInvalidateDelayed(20);
	}

	private void invalidateView() {
		postInvalidate();
	}

	private boolean isShowFps() {
		return showFps;
	}

	public void setShowFPS(boolean showFPS) {
		showFps = showFPS;
	}

	public long getmFramePerSec() {
		return targetFps;
	}

	/**
	 * 设定帧率
	 * 
	 * @param fps
	 */
	public void setFPS(long fps) {
		targetFps = fps;
		// Integer division: 30 gives 33 ms, and 0 throws ArithmeticException.
		framePeriodMs = 1000 / fps;
	}

	private void countFrame(Canvas canvas) {
		if (fpsStartTime == 0)
			fpsStartTime = System.currentTimeMillis();
		if (lastDrawTime == 0)
			lastDrawTime = System.currentTimeMillis();
		frameCount++;
		drawContent(canvas);
		isDrawing = false;
		long now = System.currentTimeMillis();
		// The rate is recomputed every targetFps frames rather than every second; for example, 25
		// frames over 1.25 s gives 20.0.
		if (frameCount >= targetFps) {
			float mt = (now - fpsStartTime) / 1000f;
			// Prevents division by zero when every counted frame fell within the same millisecond.
			if (mt == 0)
				mt = 1;
			fps = frameCount / mt;
			fps = roundOneDecimal(fps);
			new StringBuilder("draw---------------mFPS=").append(fps)
					.append(",setfps").append(targetFps);
			// Starts a new measurement window from this frame.
			fpsStartTime = now;
			frameCount = 0;

		}
		lastDrawTime = now;
		lastDrawTime = System.currentTimeMillis();
	}

	private static float roundOneDecimal(float number) {
		return Math.round(number * 10.0f) / 10.0f;
	}

	private float fps = 0;

	public void onReady() {

	}

	public float getFPS() {
		return this.fps;
	}

	public abstract void startLoop();

	public abstract void stopLoop();

	public abstract void onTouch2();

	public abstract void onUpdate();

	private SurfaceHolder holder;
	boolean surfaceReady = false;
	boolean isDrawing = false;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		getName();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = holder;
		// Clears the ready and drawing flags under a lock on the holder passed in.
		synchronized (this.holder) {
			surfaceReady = false;
			isDrawing = false;
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The spec arguments are reused to hold the final pixel sizes.
		widthSpec = measureSize(defaultWidth, maxWidth, widthSpec);
		heightSpec = measureSize(defaultHeight, maxHeight, heightSpec);

		setMeasuredDimension(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

	}

	private static int measureSize(int wantedSize, int maxSize, int measureSpec) {
		int size = wantedSize;
		// Example: AT_MOST with a spec size of 600, a default of 800 and no maximum yields 600.
		// EXACTLY returns the spec size even when it is above maxSize.
		int mode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case MeasureSpec.UNSPECIFIED:
			// Client can have any size
			size = Math.min(wantedSize, maxSize);
			break;
		case MeasureSpec.AT_MOST:
			// Client can specify a size, but not bigger than mSpec
			size = Math.min(Math.min(wantedSize, specSize), maxSize);
			break;
		case MeasureSpec.EXACTLY:
			// client will be exactly the specified dimension
			size = specSize;
			break;
		}
		return size;

	}

	public void setName(String name) {
		this.name = name;
	}

}
