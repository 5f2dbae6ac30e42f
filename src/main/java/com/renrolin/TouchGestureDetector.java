package com.renrolin;

import com.dallatec.device.touch.TouchCallback;

import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Recognizes two-finger pinch and spread gestures and taps inside a touch area.
 */
public final class TouchGestureDetector {
	static final int BACKWARD = -1;
	static final int STEP_NONE = 0;
	static final int FORWARD = 1;
	static final int STEP_TWO = 2;
	static final int STEP_THREE = 3;
	
	static final int ACTION_BACK = BACKWARD;
	static final int ACTION_HOLD = -2;
	static final int ACTION_RESET = -3;

	/**
	 * Minimum time in ms between two reported gestures
	 */
	static final long DEBOUNCE_MS = 300;
	static final long LONG_WAIT_MS = 900;
	/**
	 * Last position of the first pointer on the x-axis
	 */
	private float startX = -1;
	/**
	 * Last position of the first pointer on the y-axis
	 */
	private float startY = -1;
	/**
	 * Last position of the second pointer on the x-axis
	 */
	private float lastX = -1;
	/**
	 * Last position of the second pointer on the y-axis
	 */
	private float lastY = -1;
	/**
	 * Receives the detected gestures
	 */
	public TouchCallback listener;
	/**
	 * Time of the last reported gesture
	 */
	long lastGestureTime = 0;
	/**
	 * Area in which a tap triggers a zoom
	 */
	private RectF touchArea = new RectF();
	/**
	 * Enables the detection of gesture controls
	 */
	boolean enabled = true;

	/**
	 * Sets the listener for detected events.
	 * @param listener The listener to trigger for detected events
	 */
	private void setListener(TouchCallback listener) {
		// Must be set before any gesture is reported, because every report calls the listener
		// without a null check.
		this.listener = listener;
	}

	/**
	 * Checks whether the given value equals {@link #BACKWARD}.
	 */
	private static boolean isBackward(int sequence) {
		return sequence == BACKWARD;
	}

	/**
	 * Checks whether the given value equals {@link #FORWARD}.
	 */
	private static boolean isForward(int sequence) {
		return sequence == FORWARD;
	}

	/**
	 * Handles a touch event.
	 * @return true when a gesture was reported to the listener
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			// A negative start position means no touch is tracked, so moves are ignored until
			// ACTION_DOWN or ACTION_UP sets it again.
			if (startX >= 0 || startY >= 0) {
				final float firstX = event.getX(0);
				final float firstY = event.getY(0);
				if (event.getPointerCount() > 1) {
					// The second pointer has no previous position to compare against yet, so both
					// pointers are only recorded.
					if (lastX < 0 && lastY < 0) {
						startX = firstX;
						startY = firstY;
						lastX = event.getX(1);
						lastY = event.getY(1);
						return false;
					}
					if (enabled) {
						// Moves inside the debounce window return without updating any stored
						// position.
						if (System.currentTimeMillis() - lastGestureTime < DEBOUNCE_MS) {
							return false;
						}

						final float secondX = event.getX(1);
						final float secondY = event.getY(1);
						final float firstDeltaX = Math.abs(firstX - secondX);
						final float firstDeltaY = Math.abs(firstY - secondY);
						final float secondDeltaX = Math.abs(startX - lastX);
						final float secondDeltaY = Math.abs(startY - lastY);
						// Slope of each pointer's movement. Division by zero x movement gives
						// Infinity, which counts as vertical. No movement at all gives NaN, which
						// fails every branch below.
						final float angleLine = Math.abs(firstY - startY)
								/ Math.abs(firstX - startX);
						final float lineStart = Math.abs(secondY - lastY)
								/ Math.abs(secondX - lastX);
						// slopes below tan(30°) count as horizontal, above tan(60°) as vertical
						if (angleLine <= 0.577 && lineStart <= 0.577) {
							// Ratio of current to previous pointer spacing; only changes of about
							// ten percent are reported. Spacing 105 against 100 gives 1.05 and
							// zooms in, 120 against 100 gives 1.2 and is ignored, and exactly 1
							// reports nothing.
							final float otherAngle = firstDeltaX / secondDeltaX;
							if (otherAngle > 0.909 && otherAngle < 1.1) {
								if (otherAngle > 1) {
									this.listener.zoomInX();
									lastGestureTime = System.currentTimeMillis();
									return true;
								} else if (otherAngle < 1) {
									this.listener.zoomOutX();
									lastGestureTime = System.currentTimeMillis();
									return true;
								}
							}
						} else if (angleLine >= 1.732 && lineStart >= 1.732) {

							final float verticalDelta = firstDeltaY
									/ secondDeltaY;
							if (verticalDelta > 0.909 && verticalDelta < 1.1) {
								if (verticalDelta > 1) {
									this.listener.zoomInY();
									lastGestureTime = System.currentTimeMillis();
									return true;
								} else if (verticalDelta < 1) {
									this.listener.zoomOutY();
									lastGestureTime = System.currentTimeMillis();
									return true;
								}
							}
						} else if (angleLine > 0.577 && angleLine < 1.732
								&& lineStart > 0.577 && lineStart < 1.732) {
							// Diagonal moves use the axis along which the first pointer moved
							// further.
							float delta = Math.abs(firstX - startX) >= Math
									.abs(firstY - startY) ? firstDeltaX
									/ secondDeltaX : firstDeltaY
									/ secondDeltaY;
							if (delta > 0.909 && delta < 1.1) {
								if (delta > 1) {
									this.listener.zoomIn();
									lastGestureTime = System.currentTimeMillis();
									return true;
								} else if (delta < 1) {

									this.listener.zoomOut();
									lastGestureTime = System.currentTimeMillis();
									return true;
								}
							}
						}
						// The second pointer is stored only when nothing was reported, so after a
						// report the next move compares against the older spacing.
						lastX = secondX;
						lastY = secondY;
					}
				}
				startX = firstX;
				startY = firstY;
				return false;
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			startX = event.getX(0);
			startY = event.getY(0);
			if (enabled && this.touchArea.contains(startX, startY)) {
				// The left third zooms out and the middle third zooms in. A tap in the right third
				// reports nothing but still returns true.
				if (startX < touchArea.left + touchArea.width() / 3) {
					this.listener.zoomOut();
				} else if (startX < touchArea.left + 2 * touchArea.width() / 3) {
					this.listener.zoomIn();
				}
				return true;
			}
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP) {
			// Zero passes the non-negative check, so moves are tracked again after ACTION_UP.
			// ACTION_POINTER_UP sets -1, so moves are ignored until the next ACTION_DOWN.
			startX = 0;
			startY = 0;
			lastX = 0;
			lastY = 0;
			if (action == MotionEvent.ACTION_POINTER_UP) {
				startX = -1;
				startY = -1;
			}
		}
		return false;
	}
}
