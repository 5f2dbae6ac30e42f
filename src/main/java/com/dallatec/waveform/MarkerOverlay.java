/*
 * Draws a panel with a title strip and, below it, left and right mark events with their texts and
 * a one-based position label, and maps touches on that panel to the left or right side. setBounds
 * must run first: it splits the area into a 20-pixel title strip and the content below, and
 * hitTest needs the content area. setParams supplies the total count that labels show.
 * setLeftMarker and setRightMarker store an event with its index and rebuild the label, so
 * setParams should come before them for the count to appear.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.b.device.TriangleDrawer;

public final class MarkerOverlay
{
	Rect bounds = null;
	Rect contentArea = null;
	Rect titleArea = null;
	Rect leftSpare = null;
	Rect rightSpare = null;

	MarkEvent leftMarker = null;
	/**
	 * Index of the left event, or -1 when none is set.
	 */
	long leftIndex;
	long fileStartTime;
	MarkEvent rightMarker = null;
	long rightIndex;
	int maxCount = 0;
	String leftLabel = null;
	String rightLabel = null;

	String leftTopText = null;
	String leftBottomText = null;
	String rightTopText = null;
	String rightBottomText = null;

	float sampleRate = 1.0F;
	Paint paint;

	public static final int HIT_LEFT = 1;
	public static final int HIT_RIGHT = 2;
	public static final int HIT_NONE = -1;

	public MarkerOverlay()
	{
		this.leftIndex = -1L;
		this.rightIndex = -1L;
		this.leftLabel = null;
		this.rightLabel = null;

		this.leftTopText = null;
		this.leftBottomText = null;
		this.rightTopText = null;
		this.rightBottomText = null;
		this.paint = new Paint();
	}

	public void setBounds(Rect paramRect) {
		this.bounds = paramRect;
		if (this.bounds == null) {
			this.contentArea = null;
			this.titleArea = null;
			return;
		}
		this.titleArea = new Rect(this.bounds.left, this.bounds.top,
				this.bounds.right, 20 + this.bounds.top);
		this.contentArea = new Rect(this.bounds.left,
				this.bounds.top + 20, this.bounds.right,
				this.bounds.bottom);
	}

	private MarkEvent getLeftMarker()
	{
		return this.leftMarker;
	}

	private MarkEvent getRightMarker() {
		return this.rightMarker;
	}

	public void setParams(int CursorReturwnCount, long fileStartTime,
			float paramFloat2) {
		this.maxCount = CursorReturwnCount;
		this.fileStartTime = fileStartTime;
		this.sampleRate = paramFloat2;
		new StringBuilder("max=").append(this.maxCount)
		.append(",fileStartTime=").append(this.fileStartTime)
		.append(",sample=").append(this.sampleRate);
	}

	private String buildLeftLabel()
	{
		// The label reads index + 1 over the total, so index 0 of 12 gives 1/12; with no total or
		// no index there is no label.
		if ((this.maxCount != 0) && (this.leftIndex != -1L)) {
			return this.leftIndex + 1L + "/" + this.maxCount;
		} else {
			return null;
		}
	}

	private String buildRightLabel() {
		if ((this.maxCount != 0) && (this.rightIndex != -1L)) {
			return this.rightIndex + 1L + "/" + this.maxCount;
		} else {
			return null;
		}
	}

	public void setLeftMarker(MarkEvent mark, long index) {
		// Clearing an event also drops its two text lines, while setting one leaves the texts as
		// they were.
		if (mark == null) {
			this.leftMarker = null;
			this.leftIndex = -1L;
			this.leftTopText = null;
			this.leftBottomText = null;
		} else {
			this.leftMarker = mark;
			this.leftIndex = index;
		}
		this.leftLabel = buildLeftLabel();
	}

	public void setRightMarker(MarkEvent mark, int index) {
		if (mark == null) {
			this.rightMarker = null;
			this.rightIndex = -1L;
			this.rightTopText = null;
			this.rightBottomText = null;
		} else {
			this.rightMarker = mark;
			this.rightIndex = index;
		}
		this.rightLabel = buildRightLabel();
	}

	private void drawMarkers(Canvas paramCanvas) {
		if(titleArea != null) {
			int i = this.titleArea.width();
			int i1 = this.titleArea.height();

			this.paint.reset();
			// Text is as tall as the strip and starts one strip height in, leaving a square at the
			// left for the triangle.
			this.paint.setTextSize(this.titleArea.height());
			this.paint.setTextAlign(Paint.Align.LEFT);
			this.paint.setColor(-1);
			paramCanvas.drawText("打标事件", 
					i1 + this.titleArea.left, this.titleArea.bottom, this.paint);

			TriangleDrawer.drawRedRight(paramCanvas, 
					this.titleArea.left, this.titleArea.top,
					i1 + this.titleArea.left, this.titleArea.bottom, this.paint);
		}
		if (this.contentArea == null) {
			return;		
		}
		// After reset, the paint fills the content area in its default colour before anything is
		// drawn over it.
		this.paint.reset();
		this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paramCanvas.drawRect(this.contentArea, this.paint);
		int i = this.contentArea.width();
		int j = this.contentArea.height();
		// Triangles take a sixth of the width at each side, in the middle third of the height, and
		// texts use baselines at one and two thirds down and at the bottom. With width 600, k is
		// 100 and i2 is 200, so left texts centre at left + 200 and right texts at left + 400.
		int k = i / 6;
		int m = j / 3;
		int n = this.contentArea.top + j / 3;
		int i1 =  m + n;
		int i2 = i / 2 - k;
		int i3 = this.contentArea.centerX();
		// Nothing is drawn for either side until setParams gives a positive total.
		if (this.maxCount > 0) {
			if (this.leftMarker != null) {
				TriangleDrawer.drawTriangle(paramCanvas, 0,
						this.contentArea.left, n,
						this.contentArea.left + k, i1, -1, this.paint);

				this.paint.reset();
				// Text size is two thirds of a row, so three rows fit the content height.
				this.paint.setTextSize(2 * m / 3);
				this.paint.setTextAlign(Paint.Align.CENTER);
				this.paint.setColor(-1);
				int i4 = i3 - i2 / 2;
				paramCanvas.drawText(this.leftTopText, i4, n, this.paint);
				paramCanvas.drawText(this.leftBottomText, i4, i1, this.paint);
				paramCanvas.drawText(this.leftLabel, i4, this.contentArea.bottom, this.paint);
			}
			if (this.rightMarker != null) {
				TriangleDrawer.drawTriangle(paramCanvas, 2, 
						this.contentArea.right - k, n, 
						this.contentArea.right, i1, -1, this.paint);

				int i5 = i3 + i2 / 2;
				this.paint.reset();
				this.paint.setTextSize(2 * m / 3);
				this.paint.setTextAlign(Paint.Align.CENTER);
				this.paint.setColor(-1);
				paramCanvas.drawText(this.rightTopText, i5, n, this.paint);
				paramCanvas.drawText(this.rightBottomText, i5, i1, this.paint);
				paramCanvas.drawText(this.rightLabel, i5, this.contentArea.bottom, this.paint);
			}
		}

	}
	
	/**
	 * Draws the same title as the start of drawMarkers.
	 */
	private void drawTitle(Canvas paramCanvas) {
		if(titleArea == null) {
			return;
		}
		int i = this.titleArea.width();
		int i1 = this.titleArea.height();

		this.paint.reset();
		this.paint.setTextSize(this.titleArea.height());
		this.paint.setTextAlign(Paint.Align.LEFT);
		this.paint.setColor(-1);
		paramCanvas.drawText("打标事件", 
				i1 + this.titleArea.left, this.titleArea.bottom, this.paint);

		TriangleDrawer.drawRedRight(paramCanvas, 
				this.titleArea.left, this.titleArea.top,
				i1 + this.titleArea.left, this.titleArea.bottom, this.paint);
	}

	/**
	 * Returns HIT_LEFT or HIT_RIGHT by which half of the content area was touched and whether that
	 * side has an event. A touch exactly on the centre line, outside the area, or on an empty side
	 * gives HIT_NONE.
	 */
	public int hitTest(MotionEvent paramMotionEvent) {
		int i = -1;
		int j = (int)paramMotionEvent.getX();
		int k = (int)paramMotionEvent.getY();
		if(this.contentArea.contains(j, k)) {
			if ((j < this.contentArea.centerX()) && (this.leftMarker != null)) {
				i = HIT_LEFT;
			} else if ((j > this.contentArea.centerX()) && (this.rightMarker != null)) {
				i = HIT_RIGHT;
			}
		}

		return i;
	}
}
