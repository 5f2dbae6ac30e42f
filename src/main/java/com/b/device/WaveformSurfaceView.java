/*
 * Base SurfaceView that runs its own render thread, started on surfaceCreated and alive while
 * surfaceReady stays true. Each pass with a pending draw locks and posts a canvas and counts the
 * frame. After framesPerSecond frames it computes a one-decimal FPS, then sleeps to keep the
 * interval set by setFPS. surfaceDestroyed clears both flags under the holder's lock, which ends
 * the thread at its next check. drawFrame repeats one such pass.
 */
package com.b.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

public abstract class WaveformSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	// 绘图相关变量
	protected Paint paint = new Paint();

	// 尺寸相关常量
	protected int maxWidth = Integer.MAX_VALUE;

	protected int maxHeight = Integer.MAX_VALUE;
	protected int defaultWidth = 800;
	protected int defaultHeight = 480;
	protected int canvasWidth = 0;

	protected int canvasHeight;

	protected TextView titleView;
	protected TextView valueView;
	protected TextView unitView;

	SurfaceHolder surfaceHolder;
	/**
	 * Volatile because the render thread reads it while UI callbacks write it; it is the loop's
	 * only exit condition.
	 */
	volatile boolean surfaceReady = false;
	boolean drawRequested = false;

	long lastFpsTime = 0;
	long frameCounter = 0;
	long framesPerSecond = 25;
	long minFrameIntervalMs = 0;
	float currentFps = 0;
	private Thread renderThread; // 单线程渲染
	// FPS统计
	private boolean showFps = false;
	String name;
	long lastFrameTime = 0;
	int skippedFrames = 0;

	public String getName() {
		if (name == null) {
			return getClass().getSimpleName();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private void setLabels(TextView titleView, TextView valueView, TextView unitView) {
		this.titleView = titleView;
		this.valueView = valueView;
		this.unitView = unitView;
	}

	protected WaveformSurfaceView(Context context) {
		this(context, null, (byte) 0);
	}

	protected WaveformSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, (byte) 0);
	}

	private WaveformSurfaceView(Context context, AttributeSet attrs, byte unused) {
		super(context, attrs, 0);
		canvasWidth = 0;
		// 获取SurfaceHolder
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		// 设置保持屏幕常亮
		setKeepScreenOn(true);
		setFocusable(true);

		// 设置默认FPS
		setFPS(30);

		// 设置背景透明
		setZOrderOnTop(false);
		setZOrderMediaOverlay(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
	}

	public void setIsTop(boolean istop) {
		setZOrderOnTop(istop);
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		new StringBuilder("surfaceCreated_________threadIsAlive:").append(surfaceReady);
		// Guarded by surfaceReady, so a second create callback while the flag is still set starts
		// no extra thread.
		if (!surfaceReady) {
			surfaceReady = true;

			renderThread = new Thread(new Runnable() {
										  public final void run() {
											  while (true) {
												  if (!surfaceReady) {
													  return;
												  }
												  if (lastFpsTime == 0) {
													  lastFpsTime = System.currentTimeMillis();
												  }
												  if (lastFrameTime == 0) {
													  lastFrameTime = System.currentTimeMillis();
												  }

												  Canvas canvas = null;
												  long now;

												  if (drawRequested && surfaceReady) {
													  try {
														  if (surfaceReady) {
															  Surface holder = surfaceHolder.getSurface();
															  // lockCanvas is tried only on a valid Surface;
															  // otherwise canvas stays null and no frame is
															  // counted.
															  if (holder != null && holder.isValid()) {
																  canvas = surfaceHolder.lockCanvas(null);
															  }
														  }
														  if (canvas != null) {
															  canvas.save();
															  frameCounter++;
														  }
														  drawRequested = false;
													  } catch (Exception e) {
														  e.printStackTrace();
													  } finally {
														  if (canvas != null) {
															  // Holding the holder's lock pairs with
															  // surfaceDestroyed, and the canvas is released
															  // even after the surface was reported gone.
															  synchronized (surfaceHolder) {
																  surfaceHolder.unlockCanvasAndPost(canvas);
															  }
															  drawRequested = false;
														  } else {
															  drawRequested = false;
														  }
													  }
													  // Re-requesting after every pass keeps the thread
													  // drawing each interval until surfaceDestroyed
													  // clears the flag.
													  drawRequested = true;

													  now = System.currentTimeMillis();
													  // Example: at 30 fps the rate is recomputed every 30
													  // frames, and 30 frames over 1.2 s gives 25.0. A
													  // zero elapsed time counts as one second to avoid
													  // division by zero.
													  if (frameCounter >= framesPerSecond) {
														  // 计算竖屏的FPS
														  float deltaTime = (now - lastFpsTime) / 1000f;
														  if (deltaTime == 0) deltaTime = 1;
														  currentFps = frameCounter / deltaTime;

														  currentFps = roundToOneDecimal(currentFps);

														  lastFpsTime = now;
														  frameCounter = 0;
													  }


													  // lastFrameTime is reset after each sleep, so this
													  // delta measures only the pass's work. With a 33 ms
													  // minimum and 10 ms of work the thread sleeps 23 ms;
													  // a slower pass sleeps 1 ms.
													  long deltaFrameTime = now - lastFrameTime;
													  lastFrameTime = now;
													  long sleepTime = (deltaFrameTime < minFrameIntervalMs)
														  ? (minFrameIntervalMs - deltaFrameTime)
														  : 1;

													  try {
														  Thread.sleep(sleepTime);
													  } catch (InterruptedException e) {
														  e.printStackTrace();
													  }
													  lastFrameTime = System.currentTimeMillis();
												  }
											  }
										  }
									  }
				, getName());
			renderThread.start();


		}
	}

	private void markDirty() {
		// 仅标记“需要绘制”
		drawRequested = true;
	}

	private boolean isShowFps() {
		return showFps;
	}

	// ================== 公共接口 ==================
	public void setShowFPS(boolean show) {
		this.showFps = show;
	}

	public long getmFramePerSec() {
		return framesPerSecond;
	}

	/**
	 * fps must be positive, because zero makes the integer division throw ArithmeticException. For
	 * example, 30 gives a 33 ms interval (33.3 truncated).
	 */
	public void setFPS(long fps) {
		this.framesPerSecond = fps;
		this.minFrameIntervalMs = 1000L / fps;
	}

	/**
	 * Same as the thread's loop body, except the canvas is posted only while surfaceReady holds
	 * under the holder's lock, and the sleep blocks the calling thread.
	 */
	private void drawFrame() {
		if (lastFpsTime == 0) {
			lastFpsTime = System.currentTimeMillis();
		}
		if (lastFrameTime == 0) {
			lastFrameTime = System.currentTimeMillis();
		}

		Canvas canvas = null;
		long now;

		if (drawRequested && surfaceReady) {
			try {
				if (surfaceReady) {
					Surface holder = surfaceHolder.getSurface();
					if (holder != null && holder.isValid()) {
						canvas = surfaceHolder.lockCanvas(null);
					}
				}
				if (canvas != null) {
					canvas.save();
					frameCounter++;
				}
				drawRequested = false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					synchronized (surfaceHolder) {
						if (surfaceReady) {
							surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
					drawRequested = false;
				} else {
					drawRequested = false;
				}
			}
			drawRequested = true;

			now = System.currentTimeMillis();
			if (frameCounter >= framesPerSecond) {
				// 计算竖屏的FPS
				float deltaTime = (now - lastFpsTime) / 1000f;
				if (deltaTime == 0) deltaTime = 1;
				currentFps = frameCounter / deltaTime;

				currentFps = roundToOneDecimal(currentFps);

				lastFpsTime = now;
				frameCounter = 0;
			}


			long deltaFrameTime = now - lastFrameTime;
			lastFrameTime = now;
			long sleepTime = (deltaFrameTime < minFrameIntervalMs)
				? (minFrameIntervalMs - deltaFrameTime)
				: 1;

			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Example: 24.96 becomes round(249.6) = 250, then 25.0.
	 */
	private static float roundToOneDecimal(float value) {
		return Float.valueOf(Math.round(value * 10f) / 10f);
	}

	private static void onSurfaceReady() {
	}

	public float getFPS() {
		return currentFps;
	}

	public abstract void drawBackground();

	public abstract void drawContent();

	public abstract void drawOverlay();

	public abstract void drawTrace();

	public abstract void drawGrid();

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		getName();
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// Takes the lock the posting code uses, so the flags change between posts, not during one.
		synchronized (surfaceHolder) {
			surfaceReady = false;
			drawRequested = false;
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
	 * EXACTLY uses the spec size, AT_MOST the smallest of default, spec and max, and UNSPECIFIED
	 * the smaller of default and max.
	 */
	private static int measureDimension(int defaultSize, int maxSize, int measureSpec) {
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
}
