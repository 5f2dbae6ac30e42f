/*
 * Base SurfaceView for waveform drawing, with frames driven by a FrameLoop thread. Each frame
 * locks the holder's canvas, passes it to the subclass's drawContent and posts it. The loop is
 * created and started when the surface appears, stopped when it is destroyed, and given the rate
 * stored by setFPS. getDrawingEcgImage renders the same content into an offscreen bitmap instead.
 */
package com.b.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	// 绘图相关变量
	public Paint paint = new Paint();

	// 采样相关常量
	public int sampleRate = 100;
	protected int sampleCapacity = 10;

	// 尺寸相关常量
	protected int maxWidth = Integer.MAX_VALUE;
	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	public int defaultHeight = 480;

	// 渲染线程相关变量
	SurfaceHolder surfaceHolder;
	String name;
	/**
	 * Drawing exceptions are printed and swallowed, and the finally block posts any canvas that
	 * was locked.
	 */
	FrameLoop.FrameListener renderCallback = new FrameLoop.FrameListener() {
		@Override
		public void onStart() {

		}

		@Override
		public void onStop() {

		}


		public final void onFrame() {
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas(null);
				if (canvas != null) {
					canvas.save();
					drawContent(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();


			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	};
	private int frameRate = 0;
	private FrameLoop renderThread;
	// FPS统计
	private boolean showFps = false;
	private Handler handler;

	public String getName() {
		if (name == null) {
			return getClass().getSimpleName();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private WaveSurfaceView(Context context) {
		this(context, null, (byte) 0);
	}

	public WaveSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, (byte) 0);
	}

	private WaveSurfaceView(Context context, AttributeSet attrs, byte unused) {
		super(context, attrs, 0);
		// This runs after the field initializers, so sampleRate ends up 0, not 100.
		sampleRate = 0;
		// 获取SurfaceHolder
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		setFocusable(true);

		// 设置默认FPS
		setFPS(50);

		// 设置背景透明
		setZOrderOnTop(false);
		setZOrderMediaOverlay(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	public void setIsTop(boolean istop) {
		setZOrderOnTop(istop);
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// Any earlier loop is stopped and replaced, so repeated create callbacks never leave two
		// loops. The stored rate (50 from the constructor unless changed) is applied here, because
		// setFPS cannot reach a loop that does not exist yet.
		if (renderThread != null) {
			renderThread.stop();
			renderThread = null;
		}
		renderThread = new FrameLoop(getContext());
		renderThread.setTargetFps(frameRate);
		// 渲染线程未运行时才启动
		if (!renderThread.running.get()) {
			renderThread.listener = renderCallback;
			renderThread.running.set(true);
			renderThread.thread = new Thread(renderThread.loopTask, renderThread.threadName);
			renderThread.thread.start();
		}
	}


	private static void onSurfaceReady() {
	}

	private static void onSurfaceReleased() {
	}

	private boolean isShowFps() {
		return showFps;
	}

	// ================== 公共接口 ==================
	public void setShowFPS(boolean show) {
		this.showFps = show;
	}

	public long getmFramePerSec() {
		// Returns 0 before the first surface; otherwise the target rate, not the measured one that
		// getFPS reports.
		if (renderThread == null) return 0;
		return renderThread.targetFps;
	}

	public void setFPS(int fps) {
		this.frameRate = fps;
		// Without a loop only the stored value changes; it takes effect at the next
		// surfaceCreated.
		if (renderThread != null) {
			renderThread.setTargetFps(fps);
		}
	}

	private void drawFrame() {

		Canvas canvas = null;
		try {

			canvas = surfaceHolder.lockCanvas(null);
			if (canvas != null) {
				canvas.save();
				drawContent(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);


			}
		}


	}


	protected void setmSetMaxSleepMS(long ms) {
		// Has no effect until a loop exists, and unlike setFPS the value is not kept for later
		// loops.
		if (renderThread != null) {
			renderThread.setFramePeriodMs(ms);
		}
	}

	public void onDrawStart() {
	}

	public float getFPS() {
		if (renderThread == null) return 0;
		return renderThread.fps;
	}

	public abstract void drawBackground();

	public abstract void drawOverlay();

	public abstract void drawTrace();

	public abstract void drawGrid();

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		getName();
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// The reference is kept, so getFPS and getmFramePerSec still read the stopped loop until
		// surfaceCreated replaces it.
		if (renderThread != null) {
			renderThread.stop();
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth = measureDimension(defaultWidth, maxWidth, widthMeasureSpec);
		int measureHeight = measureDimension(defaultHeight, maxHeight, heightMeasureSpec);
		setMeasuredDimension(measureWidth, measureHeight);
	}

	protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
	}

	/**
	 * Example: default 800 with AT_MOST 600 gives min(800, 600) = 600, capped again by maxSize.
	 * EXACTLY 1080 returns 1080 even above maxSize, and UNSPECIFIED returns 800.
	 */
	protected int measureDimension(int defaultSize, int maxSize, int measureSpec) {
		int result = defaultSize;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				result = Math.min(defaultSize, maxSize);
				break;
			case MeasureSpec.AT_MOST:
				result = Math.min(Math.min(defaultSize, specSize), maxSize);
				break;
			case MeasureSpec.EXACTLY:
				result = specSize;
				break;
		}

		return result;

	}
	public abstract void drawContent(Canvas canvas);

	public Bitmap getDrawingEcgImage() {
		try {
			// With zero width or height, createBitmap throws IllegalArgumentException, which is
			// not caught; running out of memory returns null.
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(-1, PorterDuff.Mode.CLEAR);
			drawContent(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

}
