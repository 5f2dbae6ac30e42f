/*
 * Routes touches and drawing to at most one of two marker editors over a waveform: a WaveView
 * point editor or a TimeScaleView range editor. Each init method calls reset first, so starting
 * one editor drops the other, and the visible flags say which editor handleTouch and draw act on.
 * A down event (action 0) picks the marker nearest the touch unless the view's containsPoint
 * accepts it. A move event (action 2) that containsPoint accepts drags the selected marker between
 * its neighbours, and the view then recalculates.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.renrolin.ChannelSource;
import com.renrolin.TimeScaleView;
import com.renrolin.WaveView;

public final class ChartTouchHandler
{
	WaveView pointEditor;
	TimeScaleView rangeEditor;
	boolean rangeVisible = false;
	boolean pointVisible = false;

	/**
	 * True while either editor is shown.
	 */
	public final boolean isActive()
	{
		return (this.rangeVisible) || (this.pointVisible);
	}

	public final void initRangeEditor(WaveformScale paramMPScaleHelper, Rect paramRect)
	{
		// Clearing first keeps a point editor from staying active alongside the new range editor.
		reset();
		this.rangeEditor = new TimeScaleView(paramMPScaleHelper, paramRect);
		this.rangeVisible = true;
	}

	public final void initPointEditor(WaveformScale paramMPScaleHelper, Rect paramRect, ChannelSource paramChannel)
	{
		reset();
		this.pointEditor = new WaveView(paramMPScaleHelper, paramRect, paramChannel);
		this.pointVisible = true;
	}

	/**
	 * Drops both editors and hides them; afterwards handleTouch and draw do nothing until an init
	 * method runs again.
	 */
	public final void reset()
	{
		this.pointEditor = null;
		this.rangeEditor = null;
		this.rangeVisible = false;
		this.pointVisible = false;
	}

	public final void handleTouch(MotionEvent e) {
		if (this.pointVisible) {
			WaveView view2 = this.pointEditor;
			MotionEvent e5 = e;
			WaveView view = view2;
			// Coordinates are truncated to whole pixels to match the integer marker positions and
			// Rect bounds.
			int j = (int)e5.getX();
			int i = (int)e5.getY();
			if(!view.bounds.contains(j, i)) {
				// a touch outside the editor selects marker 3
				view.selectedIndex = 3;
				int m = view.markers[view.selectedIndex].position;
				view.dragRect.set(m - view.markerWidth / 2,
						view.bounds.top,
						m + view.markerWidth / 2,
						view.bounds.bottom);
			}else {
				switch (e5.getAction()) {
				case 0: {
					if (!view.containsPoint(j, i)) {
						// select the marker nearest to the touch
						int nearest = -1;
						// The search starts with the view width as the best distance, so only
						// markers within that distance qualify. A tie does not skip, so the later
						// marker wins: markers at 100 and 140 with a touch at 120 both measure 20,
						// and index 1 is chosen.
						int k = view.bounds.width();
						for (int n = 0;n < view.markers.length; ++n) {
							int m = Math.abs((int)(j - view.markers[n].position));
							if (m > k)
								continue;
							k = m;
							nearest = n;
						}
						if (nearest != -1) {
							view.selectedIndex = nearest;
							int m = view.markers[view.selectedIndex].position;
							int w = view.markerWidth;
							view.dragRect.set(
								m - w / 2,
								view.bounds.top,
								m + w / 2,
								view.bounds.bottom);
						}
						// Recalculation runs even when no marker was near enough to be selected.
						view.recalculate();
					}
					break;
				}
				case 2: {
					if(!view.containsPoint(j, i)) {
						break;
					}
					if(view.hasSelection()) {
						int m = 0;
						int n = 0;
						// Each marker may only move between its neighbours. Indices 0 to 6 are
						// handled: index 0 is bounded on the left by the view edge plus half a
						// marker width, and index 6 on the right by the right edge plus half a
						// width.
						if (view.selectedIndex > 0 && view.selectedIndex < 6) {
							m = view.markers[view.selectedIndex - 1].position;
							n = view.markers[view.selectedIndex + 1].position;
						}else if(view.selectedIndex == 0) {
							m = view.bounds.left + view.markerWidth / 2;
							n = view.markers[view.selectedIndex + 1].position;
						}else if(view.selectedIndex == 6) {
							m = view.markers[view.selectedIndex - 1].position;
							n = view.bounds.right + view.markerWidth / 2;
						}

						// Touches outside those limits are ignored, so a marker cannot be dragged
						// past a neighbour.
						if (j >= m && j <= n) {
							if(view.selectedIndex != view.qrsIndex) {
								view.markers[view.selectedIndex].position = j;
							}else {
								// dragging the QRS marker moves all markers together
								int k = j - view.markers[view.qrsIndex].position;
								int i2 = view.bounds.left + view.markerWidth / 2;
								int q = view.bounds.right + view.markerWidth / 2;

								// The group shift is applied only if the first and last markers
								// stay within the edges. For example, QRS at 200 dragged to 210
								// gives a shift of 10 for every marker, and the shift is refused
								// if marker 6 would pass the right limit.
								if (view.markers[0].position + k >= i2 && view.markers[6].position + k <= q) {
									int i1 = 0;
									while (i1 < view.markers.length) {
										view.markers[i1].position += k;
										++i1;
									}
								}
							}
							int k = view.markers[view.selectedIndex].position;
							// j is reused here as the marker width, since the touch x is no longer
							// needed.
							j = view.markerWidth;
							view.dragRect.set(k - j / 2, view.bounds.top,
									k + j / 2, view.bounds.bottom);
							view.recalculate();
						}
					}
					break;
				}
				}
			}
		}
		if(this.rangeVisible) {
			TimeScaleView view2 = this.rangeEditor;
			MotionEvent e5 = e;
			TimeScaleView view = view2;
			int j = (int)e5.getX();
			int i = (int)e5.getY();
			if (view.bounds.contains(j, i)) {
				switch (e5.getAction()) {
				case 0: {
					if (!view.containsPoint(j, i)) {
						// select the marker nearest to the touch
						i = -1;
						int m = view.bounds.width();
						int k;
						for (int n = 0;n < view.markers.length; ++n) {
							k = Math.abs(j - view.markers[n].position);
							if(k > m) {
								continue;
							}
							m = k;
							i = n;
						}

						if (i != -1)
						{
							view.selectedIndex = i;
							k = view.markers[view.selectedIndex].position;
							// The range editor uses a fixed drag area 100 pixels wide, 50 on
							// either side of the marker, instead of a marker width.
							view.dragRect.set(k - 50, view.bounds.top,
									k + 50, view.bounds.bottom);
						}
						view.recalculate();
						// Returning ends handling for this event; the range block is the last step
						// anyway.
						return;
					}
					break;
				}
				case 2: {
					if (view.containsPoint(j, i)) {
						if(!view.hasSelection()) {
							break;
						}

						int m = 0;
						int n = 0;
						// Neighbour limits cover indices 0 to 4, with the outer ones bounded by
						// the view edges offset by 50 pixels.
						if (view.selectedIndex > 0 && view.selectedIndex < 4) {
							m = view.markers[view.selectedIndex - 1].position;
							n = view.markers[view.selectedIndex + 1].position;
						}else if(view.selectedIndex == 0) {
							m = view.bounds.left + 50;
							n = view.markers[view.selectedIndex + 1].position;
						}else if(view.selectedIndex == 4) {
							m = view.markers[view.selectedIndex - 1].position;
							n = view.bounds.right + 50;
						}

						if (j >= m && j <= n) {
							view.markers[view.selectedIndex].position = j;
							int k = view.markers[view.selectedIndex].position;
							view.dragRect.set(k - 50, view.bounds.top, k + 50, view.bounds.bottom);
							view.recalculate();
						}
					}
					break;
				}
				}
			}
		}
	}

	public final void draw(Canvas paramCanvas)
	{
		if ((this.rangeEditor != null) && (this.rangeVisible)) {
			TimeScaleView view = this.rangeEditor;
			Canvas canvas = paramCanvas;
				// Interval labels are staggered over four rows, each a quarter of the view height;
				// with a height of 400, label 0 sits at top + 70 and label 1 at top + 170.
				int height = view.bounds.height() / 4;

				int bottom = view.bounds.bottom;
				int top = view.bounds.top;
				// Marker lines use whatever colour the paint holds, which after an earlier draw is
				// the one left by the label step.
				for (int i = 0; i < view.markers.length; ++i) {
					int x = view.markers[i].position;
					canvas.drawLine(x, top, x,
							bottom, view.paint);
				}

				if(view.hasSelection()) {
					view.paint.setColor(-7829368);
					canvas.drawRect(view.dragRect,
							view.paint);
				}

				view.paint.setTextSize(20);
				view.paint.setTextAlign(Paint.Align.CENTER);
				view.paint.setColor(-16777216);
				// Each label is centred between marker j and marker j + 1, so intervals must have
				// fewer entries than markers.
				for (int j = 0; j < view.intervals.length; ++j) {
					canvas.drawText(new StringBuilder()
					.append(view.intervals[j])
					.append("ms").toString(),
					view.markers[j].position + (view.markers[j + 1].position - view.markers[j].position) / 2,
					view.bounds.top + j * height + 20 + height / 2,
					view.paint);
				}
			}
			// The point editor draws after the range editor, so it paints on top.
			if ((this.pointEditor != null) && (this.pointVisible)) {
			this.pointEditor.draw(paramCanvas);
			}
		}
}
