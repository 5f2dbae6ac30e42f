/*
 * Runs a frame loop on its own thread, calling the listener's onFrame at a steady pace and
 * measuring the rate it reaches. start stores the listener and launches loopTask, which calls tick
 * until stop clears running. Each tick dispatches one frame, updates fps about once a second, then
 * sleeps for what remains of framePeriodMs. A handler on the main looper also dispatches frames
 * through the same notifyFrame, so the frame count includes both paths.
 */
package com.b.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 帧循环器
 * 
 */
public final class FrameLoop {
	private Context context;
	private Handler handler;
	float fps = 0;
	private long fpsstarttime = 0;
	private long framecount = 0;
	long targetFps = 25;
	protected long framePeriodMs = 0;
	private long lastDrawTime = 0;
	Thread thread = null;
	AtomicBoolean running = new AtomicBoolean(false);
	String threadName = getClass().getSimpleName();
	FrameListener listener = null;
	public interface FrameListener {
		void onStop();

		void onFrame();

		void onStart();
	}

	Runnable loopTask = new Runnable() {

		@Override
		public final void run() {
			while (running.get()) {
				tick();
			}
			// The listener is dropped once the loop ends, so later dispatches do nothing.
			listener = null;
		}
	};

	private long getFramePeriodMs() {
		return framePeriodMs;
	}

	private float getFps() {
		return fps;
	}

	public final void setFramePeriodMs(long framePeriodMs) {
		this.framePeriodMs = framePeriodMs;
	}

	private void start(FrameListener listener) {
		if (running.get()) {
			return;
		}
		this.listener = listener;
		running.set(true);
		thread = new Thread(loopTask, threadName);
		thread.start();
	}

	private boolean isRunning() {
		return running.get();
	}

	private long getTargetFps() {
		return targetFps;
	}

	public final void setTargetFps(int fps) {
		this.targetFps = fps;
		// Integer division truncates: 30 gives 33 ms, and 0 throws ArithmeticException.
		this.framePeriodMs = 1000 / fps;
	}

	public final void stop() {
		if (!running.get()) {
			return;
		}
		if (thread != null) {
			thread.interrupt();
		}
		thread = null;
		running.set(false);

	}

	private void clearListener() {
		listener = null;
	}

	private void tick() {
		if (fpsstarttime == 0) {
			fpsstarttime = System.currentTimeMillis();
		}
		if (lastDrawTime == 0) {
			lastDrawTime = System.currentTimeMillis();
		}

		notifyFrame();
		long now = System.currentTimeMillis();
		long mt = now - fpsstarttime;
		// Example: 50 frames over 2000 ms gives 25.0.
		if (mt >= 1000) {
			float seconds = mt / 1000f;
			if (seconds == 0) {
				seconds = 1;
			}
			fps = framecount / seconds;
			fps = roundOneDecimal(fps);

			fpsstarttime = now;
			framecount = 0;
		}
		// lastDrawTime was set after the previous sleep, so dframe is the time this tick spent
		// dispatching. With a 40 ms period, 15 ms of work leads to a 25 ms sleep; 40 ms of work or
		// more leads to a 1 ms sleep.
		long dframe = now - lastDrawTime;
		lastDrawTime = now;
		if (dframe < this.framePeriodMs) {
			dframe = this.framePeriodMs - dframe;
		} else {
			dframe = 1;
		}
		try {
			Thread.sleep(dframe);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		lastDrawTime = System.currentTimeMillis();
	}

	private void dispatchFrame() {
		notifyFrame();
	}

	final void notifyFrame() {
		FrameListener callback = listener;
		if (callback != null) {
			// Frames are delivered and counted only while running is set.
			if (running.get()) {
				callback.onFrame();
				framecount++;
			}
		}
	}

	private static float roundOneDecimal(float number) {
		return Math.round(number * 10.0f) / 10.0f;
	}

	public FrameLoop(Context context) {

		// The application context's main looper backs the handler below.
		this.context = context.getApplicationContext();
		Looper looper = this.context.getMainLooper();
		this.handler = new Handler(looper) {
			@Override
			public final void handleMessage(Message msg) {
				notifyFrame();
			}
		};
	}

	private static AtomicBoolean getRunningOf(FrameLoop f) {
		return f.running;
	}

	private static void clearListenerOf(FrameLoop f) {
		f.listener = null;
	}

	private static void notifyFrameOf(FrameLoop f) {
		f.notifyFrame();
	}
}
