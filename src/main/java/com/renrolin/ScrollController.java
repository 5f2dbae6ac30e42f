/*
 * Turns signed scroll-speed updates into timed scrolling. updateSpeed tracks direction and starts
 * running after a second same-direction update within one second. Each step call turns elapsed
 * wall-clock time and the listener's speed into a pixel offset for onScroll. setMode starts
 * running directly, and reset returns to idle.
 */
package com.renrolin;

import android.util.Log;

public final class ScrollController {

private ScrollListener listener;

/**
 * STATE_LEFT records one accepted update; STATE_RIGHT is the running state that isRunning checks.
 */
private int scrollState = STATE_IDLE;
static final int STATE_IDLE = 0;
static final int STATE_LEFT = 1;
static final int STATE_RIGHT = 2;

static final int STEP_DELAY = 10;
static final int SPEED_WINDOW_MS = 1000;

private long lastUpdate = 0;

	
	public static final int MODE_NONE = 0;
	
	/** 正方向，坐标增长的方向 */
	public static final int MODE_LEFT = 1;
	
	public static final int MODE_RIGHT = 2;
	
	public static final int MODE_FAST = 3;
	
	public static final int MODE_SLOW = 4;
	
	/** 滚屏状态，默认为NONE状态 */
	private int direction = MODE_NONE;
	
	/**
	 * Wall-clock time of the previous step; 0 means the next step moves nothing.
	 */
	long lastFrameTime = 0;

	public ScrollController(ScrollListener l) {
		listener = l;
	}



	public final void updateSpeed(float xscrollSpeed) {
		int dir = MODE_RIGHT;
		if (xscrollSpeed < 0) {
			dir = MODE_LEFT;
		}
		long now = System.currentTimeMillis();
		long timeDiff = 0;
		// The first update after a reset counts as exactly one window, which is not stale, so it
		// still advances the state.
		if (lastUpdate == 0) {
			timeDiff = SPEED_WINDOW_MS;
		} else {
			timeDiff = (now - lastUpdate);
		}
		boolean staleData = (timeDiff > SPEED_WINDOW_MS);
		boolean directionChanged = (dir != direction);
		setDirection(dir);

		// 方向改变了，需要重新设定速度
		if (directionChanged) {
			// Runs before lastUpdate is stored, so the next update is timed from this one.
			reset();
		}
		lastUpdate = now;

		if (staleData) {
			reset();
			// 超过窗口，重新统计
			return;
		}
		// For two updates 400 ms apart with the same sign, the first moves IDLE to STATE_LEFT and
		// the second starts running.
		switch (scrollState) {
		case STATE_IDLE:
			scrollState = STATE_LEFT;
			break;
		case STATE_LEFT:
			setRunning();
			break;
		case STATE_RIGHT:
			setRunning();
			break;
		default:
			Log.e(getClass().getSimpleName(),
					"scrollXspeed 参数错误=" + scrollState);
			reset();
			break;
		}
	}

	private boolean isRunning() {
		return STATE_RIGHT == scrollState;
	}

	public final void step() {
		if (!isRunning()) {
			return;
		}
		
		// For example, speed 100 gives 130 px/s, and a 20 ms frame then yields 2.6 pixels.
		float pixelsPerSecond = listener.getSpeed() * 1.3f;
		
		long t = System.currentTimeMillis();
		// The first frame moves 0. setRunning clears lastFrameTime, so the first step after a
		// pause also moves 0.
		if (lastFrameTime == 0) {
			lastFrameTime = t;
		}
		float f = 0;
		float delta = t - lastFrameTime;
		float seconds = delta / 1000;
		f = (seconds * pixelsPerSecond);
		lastFrameTime = t;
		// MODE_RIGHT scrolls negative; any other direction keeps the sign.
		switch (direction) {
		case MODE_RIGHT:
			f *= -1;
			break;
		}
		listener.onScroll(f);
	}

	/**
	 * Calls reset in every state.
	 */
	private void resetIfRunning() {
			reset();
	}

	/**
	 * 更改模式
	 */
	public final void setMode(int direction) {
		switch (direction) {
		case MODE_LEFT:
		case MODE_RIGHT:
			setRunning();
			setDirection(direction);
			break;
		default:
			break;
		}
	}

	private synchronized void setDirection(int direction) {
		this.direction = direction;
	}

	private void setRunning() {
		if (scrollState != STATE_RIGHT) {
			scrollState = STATE_RIGHT;
			lastFrameTime = 0;
		}
	}

	private void setIdle() {
		if (scrollState != STATE_IDLE) {
			scrollState = STATE_IDLE;
		}
	}

	public final void reset() {
		if (scrollState != STATE_IDLE) {
			scrollState = STATE_IDLE;
		}
		// Clearing lastUpdate makes the next updateSpeed act as a first update.
		lastUpdate = 0;
	}

	public static interface ScrollListener {

		public void onScroll(float pixels);

		public void onStart();

		public void onStop();

		public void onPause();

		public float getSpeed();

	}

}
