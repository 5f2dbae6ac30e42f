package com.b.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Grid Renderer - draws ECG paper background grid
 *
 * Features:
 * - Draw minor grid lines (1 small square spacing)
 * - Draw major grid lines (5 small square spacing)
 */
public final class GridRenderer {

	/**
	 * Draw grid on canvas
	 *
	 * @param canvas Canvas to draw on
	 * @param width  Grid width
	 * @param height Grid height
	 * @param yEnd   Y end position
	 * @param gridX  Horizontal grid spacing in pixels
	 * @param gridY  Vertical grid spacing in pixels
	 * @param paint  Paint for drawing (pre-configured)
	 */
	private static void drawGrid(Canvas canvas, int width, int height, int yEnd,
			float gridX, float gridY, Paint paint) {
		// Reset paint settings
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// A stroke width of 0 draws hairlines, one pixel wide regardless of canvas scale.
		paint.setStrokeWidth(0.0F);

		float xStep = gridX;
		float yStep = gridY;

		// Counts truncate and the loops start at 1, so no line is drawn at 0. For example, height
		// 100 with yStep 12 gives 8 lines, from 12 up to 96. A zero step makes the count
		// Integer.MAX_VALUE, so both steps must be positive.
		int yGridCount = (int) ((float) height / yStep);
		int xGridCount = (int) ((float) width / xStep);

		// Draw minor grid lines (small grid) - light pink
		paint.setColor(0xfff9d3ca);
		paint.setStrokeWidth(0.0F);

		// Horizontal small grid lines
		for (int i = 1; i <= yGridCount; i++) {
			float y = i * yStep;
			// Horizontal lines past yEnd are skipped, while vertical lines always span 0 to yEnd.
			if (y >= 0.0F && y <= (float) yEnd) {
				canvas.drawLine(0.0F, y, width, y, paint);
			}
		}

		// Vertical small grid lines
		for (int j = 1; j <= xGridCount; j++) {
			float x = j * xStep;
			canvas.drawLine(x, 0.0F, x, yEnd, paint);
		}

		// Draw major grid lines (large grid) - pink
		paint.setColor(0xfff7a8ab);
		// Major lines are drawn after the minor ones so that they cover them.
		paint.setStrokeWidth(2.0F);

		// Horizontal large grid lines (every 5 small grids)
		for (int i = 1; i <= yGridCount / 5; i++) {
			float y = i * 5 * yStep;
			if (y >= 0.0F && y <= (float) yEnd) {
				canvas.drawLine(0.0F, y, width, y, paint);
			}
		}

		// Vertical large grid lines (every 5 small grids)
		for (int j = 1; j <= xGridCount / 5; j++) {
			float x = j * 5 * xStep;
			canvas.drawLine(x, 0.0F, x, yEnd, paint);
		}

		// Restore paint
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.0F);
	}

	/**
	 * Create and return a bitmap with grid drawn
	 *
	 * @param width Bitmap width in pixels
	 * @param height Bitmap height in pixels
	 * @param gridX Horizontal grid spacing in pixels
	 * @param gridY Vertical grid spacing in pixels
	 * @return Bitmap with grid drawn, or null if a size is not positive
	 */
	public static Bitmap createGridBitmap(int width, int height, float gridX, float gridY) {
		if (width <= 0 || height <= 0) {
			return null;
		}

		// Create bitmap
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		// Fill background with white
		canvas.drawColor(0xffffffff);

		// Set up paint
		Paint paint = new Paint();
		paint.setColor(0xff808080); // Gray color

		// Draw grid
		drawGrid(canvas, width, height, height, gridX, gridY, paint);

		return bitmap;
	}

}
