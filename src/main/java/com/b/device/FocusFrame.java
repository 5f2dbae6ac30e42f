/*
 * Shared overlay that draws an optional bitmap centred in a rectangle, plus a frame region twice
 * the image size. It hides itself when a touch lands inside that frame. updateBounds must run
 * before drawing so that the positions match the current bounds. updateVisibility shows the
 * overlay again 3 seconds after hideTime.
 */
package com.b.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public final class FocusFrame {
	public boolean visible = false;
	long hideTime = 0;
	Rect bounds = new Rect();
	Rect frameRect = new Rect();
	Bitmap bitmap;
	static FocusFrame instance;

	public static FocusFrame getInstance() {
		// Created lazily on first call, with no synchronization.
		if (instance == null) {
			instance = new FocusFrame();
		}
		return instance;
	}

	int bitmapX = 0;
	int bitmapY = 0;

	FocusFrame() {
	}

	private boolean isVisible() {
		return visible;
	}

	private void setVisible(boolean value) {
		visible = value;
	}

	public final void draw(Canvas canvas) {
		if (!visible) {
			return;
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, bitmapX, bitmapY, null);
		}

		Paint p = new Paint();
		p.setColor(Color.TRANSPARENT);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawRect(frameRect, p);
	}

	public final void updateBounds(Rect rect) {
		// Keeps a reference to the caller's Rect, not a copy.
		this.bounds = rect;
		int rw = bounds.width();
		int rh = bounds.height();

		// 80x80 is used when no bitmap is set; for example, bounds (0,0,400,300) put the bitmap at
		// (160,110) and frameRect at (120,100,280,230).
		int iw = 80, ih = 80;
		if (bitmap != null) {
			iw = bitmap.getWidth();
			ih = bitmap.getHeight();
		}
		int midY = (rh - ih * 2) / 2;
		int midX = (rw - iw * 2) / 2;
		int y = (rh - ih) / 2;
		int x = (rw - iw) / 2;
		bitmapX = bounds.left + x;
		bitmapY = bounds.top + y;
		frameRect.set(bounds.left + midX, bounds.top + midY + 30, bounds.left
				+ midX + iw * 2, bounds.top + midY + ih * 2);
	}

	public final void onTouch(int x, int y) {
		if (this.visible) {
			if (!visible) {
				updateVisibility();
				return;
			}
			if (frameRect.contains(x, y)) {
				visible = false;
				hideTime = System.currentTimeMillis();
			}
		} else {
			visible = false;
		}
	}

	private void autoHide() {
		if (this.visible) {
			if (!visible) {
				updateVisibility();
				return;
			}
		} else {
			visible = false;
		}
	}

	private void updateVisibility() {
		// Within 3000 ms, the timer restarts instead, so repeated calls keep the frame hidden.
		if (System.currentTimeMillis() - hideTime >= 3000) {
			visible = true;
		} else {
			hideTime = System.currentTimeMillis();
		}
	}

	private void resetTimer() {
		hideTime = System.currentTimeMillis();
	}

	private boolean isShown() {
		return visible;
	}
}
