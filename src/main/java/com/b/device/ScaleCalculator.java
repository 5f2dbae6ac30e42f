/*
 * Derives per-axis scale factors and a grid spacing from a pixel size and a diagonal length,
 * storing them in the inherited scaleX, scaleY and gridSpacing. setPoint and computeRatio both end
 * in updateScale. getInstance returns one shared, eagerly created instance.
 */
package com.b.device;

import android.util.FloatMath;

public final class ScaleCalculator extends GridScale {
	
	public float offsetX;
	public float offsetY;
	public float ratio;
	public static final float MM_PER_INCH = 25.4f;

	public final void setPoint(float x, float y, float meters) {
		offsetX = x;
		offsetY = y;
		ratio = meters;
		updateScale();
	}

	private void toGridX( float ppmm) {
		this.ratio = ppmm;
		updateScale();
	}

	public void computeRatio( float x, float y, float ppX,
			float ppY) {
		offsetX = x;
		offsetY = y;

		float xm = x / ppX;
		float ym = y / ppY;

		// Example: x 300 and y 400 with both densities at 100 give 3 and 4, so ratio is 5.0.
		ratio = roundOneDecimal(Math.sqrt(xm * xm + ym * ym));
		updateScale();
	}

	private void quotient( float ppmmX, float ppmmY) {
		setPoint(ppmmX, ppmmY, ratio);
	}

	private float getRatio() {
		return ratio;
	}

	private float getOffsetX() {
		return offsetX;
	}

	private float getOffsetY() {
		return offsetY;
	}

	private void updateScale() {
		// The angle splits the diagonal into its y (cosine) and x (sine) parts in millimetres.
		// With 300, 400 and ratio 5, both scales come to about 3.94 and gridSpacing to 100.
		float sita = (float) Math.atan(offsetX / offsetY);
		float dis = FloatMath.cos(sita) * ratio * MM_PER_INCH;
		scaleY = offsetY / dis;
		dis = FloatMath.sin(sita) * ratio * MM_PER_INCH;
		scaleX = offsetX / dis;
		gridSpacing = FloatMath.sqrt(offsetX * offsetX + offsetY * offsetY)
				/ ratio;
	}

	private static float ratioOf( float offsetX, float offsetY,
			float ppmmX, float ppmmY) {
		float xm = offsetX / ppmmX;
		float ym = offsetY / ppmmY;
		return roundOneDecimal(Math.sqrt(xm * xm + ym * ym));
	}

	private static float roundOneDecimal(double number) {
		return (float) (Math.round(number * 10) / 10.0f);
	}
	
	static ScaleCalculator instance = new ScaleCalculator();
	
	public static ScaleCalculator getInstance() {
		return instance;
	}
	private static void updateInstance(ScaleCalculator calculator) {
		instance.setPoint(calculator.offsetX, calculator.offsetY, calculator.ratio);
	}

}
