/*
 * Converts layout coordinates to device pixels by multiplying with separate x and y scale factors,
 * which subclasses set along with dpi. Example: an x scale of 6 maps layout x 10 to pixel 60.
 */
package com.pelveno.export;

public abstract class ScaleBase {

	protected int dpi;
	protected float xScale;
	protected float yScale;

	public final int getDpi() {
		return dpi;
	}

	public final float getXScale() {
		return xScale;
	}

	private float getYScale() {
		return yScale;
	}

	private float unscaleX(float x) {
		return x / xScale;
	}

	private float unscaleY(float y) {
		return y / yScale;
	}

	private static float divide(float value, float divisor) {
		return value / divisor;
	}

	private static float multiply(float value, float factor) {
		return value * factor;
	}

	public final float toDeviceY(float y) {
		return y * yScale;
	}

	public final float toDeviceX(float x) {
		return x * xScale;
	}

	private static float product(float value, float factor) {
		return value * factor;
	}
}
