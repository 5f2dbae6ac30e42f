/*
 * Draws five vertical time markers across a rectangle and labels the scaled time between each
 * neighbouring pair. Markers start evenly spaced. A press outside the gray drag box selects the
 * nearest marker, and moves inside the box drag that marker between its neighbours. recalculate
 * then refreshes the intervals through Marker.scaledDistance.
 */
package com.renrolin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.dallatec.waveform.WaveformScale;

public final class TimeScaleView {

	public static final int DEFAULT_WIDTH = 100;
	
	static final int PREVIEW_HEIGHT = 380;
	
	static final int MARKER_COUNT = 5;
	
	static final String timeUnit = "ms";
	
	static final int COLOR_BLACK = 0xFF000000;
	
	
	/**
	 * -1 means no marker is selected; hasSelection accepts 0 through MARKER_COUNT-1.
	 */
	public int selectedIndex = -1;
	
	public Marker[] markers;
	
	/**
	 * intervals[i] is the scaled distance between markers i and i+1, so it has one entry fewer
	 * than markers.
	 */
	public int[] intervals;
	
	WaveformScale ecgConfig;
	
	
	public Rect bounds;
	
	public Rect dragRect;
	
	public Paint paint = new Paint();
	
	
	public TimeScaleView(WaveformScale c, Rect r)	{
		bounds = r;
		dragRect = new Rect();
		ecgConfig = c;
		markers = new Marker[MARKER_COUNT];
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		for(int i = 0; i < markers.length; i++)	{
			markers[i] = new Marker();
		}
		int left = bounds.left;
		// Divides the width into MARKER_COUNT+1 gaps so the markers sit inside both edges; a 600
		// px wide rect gives step 100 and markers at left+100 through left+500.
		int step= bounds.width() / (markers.length + 1);
		for(int i = 0; i < markers.length; i++)	{
			markers[i].position = (left + step + (step * i));
		}
		intervals = new int[markers.length - 1];
		recalculate();
	}
	
	private void draw(Canvas g)	{
		Canvas canvas = g;
		int y2 = bounds.bottom;
		int y1 = bounds.top;
		for(int i = 0; i < markers.length; i++)	{
			int xPos = markers[i].position;
			canvas.drawLine(xPos, y1, xPos, y2, paint);
		}
		if(hasSelection())	{
			paint.setColor(Color.GRAY);
			canvas.drawRect(dragRect, paint);
		}
		drawIntervalLabels(g);
	}
	
	public final boolean hasSelection() {
		return selectedIndex < MARKER_COUNT && selectedIndex >= 0;
	}
	
	private void onTouch(MotionEvent event)	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Touches outside bounds are ignored entirely.
		if(!bounds.contains(x, y))	{
			return ;
		}
		switch(event.getAction())	{
		case MotionEvent.ACTION_DOWN:
			// A press inside the current drag box keeps the selection; anywhere else reselects.
			if(!containsPoint(x, y))	{
				selectNearest(x);
			}
			break ;
		case MotionEvent.ACTION_MOVE:
			if(!containsPoint(x, y))	{
				break ;
			}
			if(hasSelection())	{
				int lMin = 0;
				int lMax = 0;
				// Inner markers stay between their neighbours; the first and last stay at least
				// half a drag-box width inside the left and right edges.
				if(selectedIndex > 0 && selectedIndex < MARKER_COUNT - 1)	{
					lMin = markers[selectedIndex - 1].position;
					lMax = markers[selectedIndex + 1].position;
				} else if(selectedIndex == 0)	{
					lMin = bounds.left + DEFAULT_WIDTH / 2;
					lMax = markers[selectedIndex + 1].position;
					
				} else if(selectedIndex == MARKER_COUNT - 1)	{
					lMin = markers[selectedIndex - 1].position;
					lMax = bounds.right - DEFAULT_WIDTH / 2;
				}
				if(x < lMin || x > lMax)	{
					break ;
				}
				// Moving the box with the marker keeps later move events inside containsPoint.
				markers[selectedIndex].position = x;
				int pos = markers[selectedIndex].position;
				dragRect.set(pos - DEFAULT_WIDTH / 2, bounds.top, pos + DEFAULT_WIDTH / 2, bounds.bottom);
				recalculate();
			}
			break ;
		default:
			break ;
		}
	}
	
	
	public final boolean containsPoint(int x, int y)	{
		// dragRect is null after reset, which counts as no box.
		if(dragRect == null)	{
			return false;
		}
		return dragRect.contains(x, y);
	}
	
	
	private void selectNearest(int x)	{
		// Starting at the full width and using <= makes ties go to the later marker, so a point 50
		// px from markers 1 and 2 selects 2.
		int proximity = bounds.width();
		int index = -1;
		for(int i = 0; i < markers.length; i++)	{
			int dis = Math.abs(x - markers[i].position);
			if(dis <= proximity)	{
				proximity = dis;
				index = i;
			}
		}
		if(index != -1)	{
			selectedIndex = index;
			int pos = markers[selectedIndex].position;
			dragRect.set(pos - DEFAULT_WIDTH / 2, bounds.top, pos + DEFAULT_WIDTH / 2, bounds.bottom);
		}
		recalculate();
	}
	
	private void dragTo(int x)	{
		if(hasSelection())	{
			int lMin = 0;
			int lMax = 0;
			if(selectedIndex > 0 && selectedIndex < MARKER_COUNT - 1)	{
				lMin = markers[selectedIndex - 1].position;
				lMax = markers[selectedIndex + 1].position;
			} else if(selectedIndex == 0)	{
				lMin = bounds.left + DEFAULT_WIDTH / 2;
				lMax = markers[selectedIndex + 1].position;
				
			} else if(selectedIndex == MARKER_COUNT - 1)	{
				lMin = markers[selectedIndex - 1].position;
				// Here the last marker may go up to half a box width past the right edge.
				lMax = bounds.right + DEFAULT_WIDTH / 2;
			}
			if(x < lMin || x > lMax)	{
				return ;
			}
			markers[selectedIndex].position = x;
			int pos = markers[selectedIndex].position;
			dragRect.set(pos - DEFAULT_WIDTH / 2, bounds.top, pos + DEFAULT_WIDTH / 2, bounds.bottom);
			recalculate();
		}
	}
	
	// the gray box surrounding an active marker
	private void drawSelection(Canvas g)	{
		if(hasSelection())	{
			paint.setColor(Color.GRAY);
			g.drawRect(dragRect, paint);
		}
	}
	
	private void drawIntervalLabels(Canvas g)	{
		Canvas canvas = g;
		final int yStart = 20;
		// Bounds height is split into MARKER_COUNT-1 rows, and label i is drawn in row i at the
		// midpoint between markers i and i+1.
		int yOffset = bounds.height() / (MARKER_COUNT - 1);
		paint.setTextSize(20);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Color.BLACK);
		for(int i = 0; i < intervals.length; i++)	{
			canvas.drawText(new StringBuilder().append(intervals[i]).append(timeUnit).toString(),
					markers[i].position + (markers[i + 1].position - markers[i].position) / 2,
					bounds.top + i * yOffset + yStart + yOffset / 2, paint);
		}
	}
	
	public final void recalculate()	{
		for(int i = 0; i < intervals.length; i++)	{
			intervals[i] = Marker.scaledDistance(markers[i], markers[i + 1], ecgConfig);
		}
	}
	
	private void reset()	{
		dragRect = null;
		selectedIndex = -1;
	}
	
}
