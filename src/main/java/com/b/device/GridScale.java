package com.b.device;

public abstract class GridScale {
	
	protected float scaleX;
	protected float scaleY;
	protected float gridSpacing;

	/**
	 * Get grid spacing
	 */
	public final float getGridSpacing() {
		return this.gridSpacing;
	}
	
	/**
	 * Get X scale factor
	 */
	public final float getScaleX() {
		return this.scaleX;
	}
	
	/**
	 * Get Y scale factor
	 */
	public final float getScaleY() {
		return this.scaleY;
	}
	
	/**
	 * Convert device X position to grid X units
	 */
	private float toGridX(float x) {
		// Float division: a zero scale yields Infinity or NaN instead of throwing.
		return x / this.scaleX;
	}
	
	/**
	 * Convert device Y position to grid Y units
	 */
	private float toGridY(float y) {
		return y / this.scaleY;
	}
	
	private static float toGrid(float value, float scale) {
		return value / scale;
	}
	
	private static float fromGrid(float value, float scale) {
		return value * scale;
	}
	
	/**
	 * Inverse of toGridX: with scaleX 2, x 10 gives 5, and 5 gives back 10.
	 */
	private float fromGridX(float gridX) {
		return gridX * this.scaleX;
	}
	
	private float fromGridY(float gridY) {
		return gridY * this.scaleY;
	}
	
	private static float scaleBy(float value, float factor) {
		return value * factor;
	}
	
}
