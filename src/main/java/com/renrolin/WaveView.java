/*
 * Overlays seven vertical markers on multi-channel waveform data and shows measurements taken from
 * them. recalculate turns marker spacing into three scaled intervals (markers 0–1, 0–2 and 2–4).
 * For each channel it also reads amplitude differences through ChannelSource, marker 3 minus 2 and
 * marker 5 minus 4, and converts them with toMillivolts. Touches select the nearest marker and
 * drag it between its neighbours; dragging the qrsIndex marker shifts all markers together. draw
 * paints the lines, the blue qrsIndex line and the text.
 */
package com.renrolin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.dallatec.waveform.DeviceSession;
import com.dallatec.waveform.WaveformScale;

/**
 * X轴波形控件
 */
public final class WaveView {
	static final int MARKER_COUNT = 7;
	
	static final int DEFAULT_WIDTH = 100;
	
	static final int STATE_IDLE = 0;
	
	static final int STATE_DRAG = 1;
	
	static final int STATE_MOVE = 2;
	
	static final int STATE_FIXED = 3;
	
	static final int STATE_ANY = 4;
	
	static final int STATE_NONE = 5;
	
	static final int STATE_LAST = 6;
	
	static final int COLOR_RED = 0xFFFF0000;

	public int selectedIndex = -1; 
	
	/**
	 * Index of the marker drawn in blue; dragging it moves the whole set.
	 */
	public int qrsIndex = 3;
	
	public Marker[] markers;
	
	WaveformScale ecgSettings;
	
	ChannelSource channelSource;
	
	public Rect bounds;
	
	public Rect dragRect;
	
	Paint paint = new Paint();
	
	/**
	 * Width of the drag box; the constructor replaces the default with five times the source's X
	 * scale.
	 */
	public int markerWidth = DEFAULT_WIDTH;
	
	String intervalLabel = "间期";
	
	/**
	 * pWave, prInterval and qrsDuration hold scaledDistance results refreshed by recalculate.
	 */
	int pWave = 0;
	
	int prInterval = 0;
	
	int qrsDuration = 0;
	
	/**
	 * One entry per measured channel, sized once from ChannelSource in the constructor.
	 */
	float[] qrsValues;
	
	float[] stValues;
	
	static final String unitLabel = "ms";
	
	public WaveView(WaveformScale c, Rect r, ChannelSource source)	{
		channelSource = source;
		bounds = r;
		dragRect = new Rect();
		ecgSettings = c;
		markers = new Marker[MARKER_COUNT];
		qrsValues = new float[ channelSource.getMeasureChannelsNum()];
		stValues = new float[channelSource.getMeasureChannelsNum()];
		// An X scale of 20 gives a 100 px box; the cast truncates fractions.
		markerWidth = (int) (ecgSettings.source.getScaleX() * 5.0F);
		for(int i = 0; i < markers.length; i++)	{
			markers[i] = new Marker();
		}
		int left = bounds.left;
		// With an 800 px width, step is 100 and the seven markers land at left+100 through
		// left+700.
		int step= bounds.width() / (MARKER_COUNT + 1);
		for(int i = 0; i < markers.length; i++)	{
			markers[i].position = (left + step + (step * i));
		}
		recalculate();
	}
	
	public final void draw(Canvas g)	{
		Canvas canvas = g;
		int y2 = bounds.bottom;

		int y1 = bounds.top;
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		for(int i = 0; i < markers.length; i++)	{
			int xPos = markers[i].position;
			canvas.drawLine(xPos, y1, xPos, y2, paint);
		}
		
		int xPos = markers[qrsIndex].position;
		paint.setColor(Color.BLUE);
		paint.setStyle(Style.STROKE);
		canvas.drawLine(xPos, y1, xPos, y2, paint);
		
		if(hasSelection())	{
			paint.setColor(Color.GRAY);
			canvas.drawRect(dragRect, paint);
		}
		paint.setColor(Color.CYAN);
		drawLabels(g);
	}
	
	public final boolean hasSelection() {
		return selectedIndex < MARKER_COUNT && selectedIndex >= 0;
	}
	
	private void onTouch(MotionEvent event)	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		// A touch outside bounds does not drag; it selects the middle marker (index 3 of seven)
		// and centres the box on it.
		if(!bounds.contains(x, y))	{
			selectedIndex = MARKER_COUNT / 2;
			int pos = markers[selectedIndex].position;
			dragRect.set(pos - markerWidth / 2, bounds.top, pos + markerWidth / 2, bounds.bottom);
			return;
		}
		switch(event.getAction())	{
		case MotionEvent.ACTION_DOWN:
			if(!containsPoint(x, y))	{
				selectNearest(x);
			}
			break ;
		case MotionEvent.ACTION_MOVE:
			// Moves count only inside the current box, which follows the marker, so a drag must
			// start on the selected marker.
			if(!containsPoint(x, y))	{
				break ;
			}
			if(hasSelection())	{
				int lMin = 0;
				int lMax = 0;
				if(selectedIndex > 0 && selectedIndex < MARKER_COUNT - 1)	{
					lMin = markers[selectedIndex - 1].position;
					lMax = markers[selectedIndex + 1].position;
				} else if(selectedIndex == 0)	{
					// For the first marker the lower limit is half a box inside the left edge; for
					// the last, the upper limit is half a box past the right edge.
					lMin = bounds.left + markerWidth / 2;
					lMax = markers[selectedIndex + 1].position;
					
				} else if(selectedIndex == MARKER_COUNT - 1)	{
					lMin = markers[selectedIndex - 1].position;
					lMax = bounds.right + markerWidth / 2;
				}
				if(x < lMin || x > lMax)	{
					// ignore drags beyond the bounds of this marker
					break ;
				}
				
				// Dragging the qrsIndex marker translates every marker by the same offset, but
				// only while the first stays at or right of left plus half a box and the last at
				// or left of right plus half a box; moving it 10 px right shifts all seven by 10.
				if(selectedIndex == qrsIndex)	{
					int offset = x - markers[qrsIndex].position;
					int min = bounds.left + markerWidth / 2;
					int max = bounds.right + markerWidth / 2;
					if(markers[0].position + offset >= min && markers[MARKER_COUNT - 1].position + offset <= max)	{
						for(int i = 0; i < markers.length; i++)	{
							markers[i].position += offset;
						}
					}
				} else	{
					markers[selectedIndex].position = x;
				}
				int pos = markers[selectedIndex].position;
				dragRect.set(pos - markerWidth / 2, bounds.top, pos + markerWidth / 2, bounds.bottom);
				recalculate();
			}
			break ;
		default:
			break ;
		}
	}

	
	
	
	public final boolean containsPoint(int x, int y)	{
		if(dragRect == null)	{
			return false;
		}
		return dragRect.contains(x, y);
	}
	
	
	private void selectNearest(int x)	{
		// Ties go to the later marker because of <=.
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
			dragRect.set(pos - markerWidth / 2, bounds.top, pos + markerWidth / 2, bounds.bottom);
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
				lMin = bounds.left + markerWidth / 2;
				lMax = markers[selectedIndex + 1].position;
				
			} else if(selectedIndex == MARKER_COUNT - 1)	{
				lMin = markers[selectedIndex - 1].position;
				lMax = bounds.right + markerWidth / 2;
			}
			if(x < lMin || x > lMax)	{
				return ;
			}
			
			if(selectedIndex == qrsIndex)	{
				int offset = x - markers[qrsIndex].position;
				int min = bounds.left + markerWidth / 2;
				int max = bounds.right + markerWidth / 2;
				if(markers[0].position + offset >= min && markers[MARKER_COUNT - 1].position + offset <= max)	{
					for(int i = 0; i < markers.length; i++)	{
						markers[i].position += offset;
					}
				}
			} else	{
				markers[selectedIndex].position = x;
			}
			int pos = markers[selectedIndex].position;
			dragRect.set(pos - markerWidth / 2, bounds.top, pos + markerWidth / 2, bounds.bottom);
			recalculate();
		}
	}
	
	// the gray box surrounding an active marker
	private void drawSelection(Canvas g)	{
		if(hasSelection())	{
			paint.setColor(Color.GRAY);
			g.drawRect(dragRect, paint);
		}
		paint.setColor(Color.CYAN);
	}
	
	private void drawLabels(Canvas g)	{
		Canvas canvas = g;
		// Rows are spaced two scaledRate units apart, and the first row sits one spacing below the
		// top.
		int lineOffset = (int)(ecgSettings.scaledRate * 2.0);
		int yOffset = bounds.top + lineOffset;
		paint.setTextSize(30);
		paint.setTextAlign(Align.CENTER);	
		// The source's Y offset shifts both the row positions and the visible range.
		int startX = channelSource.getmOffsetY();
		int startY = 10;
		int maxY = 0;
		startY = (startY + bounds.top) + startX;
		maxY = maxY + bounds.height() + startX;
		
		int length = stValues.length;
		String[] labels = ((DeviceSession.LeadMode) null).getLeadNames(ecgSettings.config.lead);
		for(int i = 0; i < length; i++)	{
			int y = yOffset + i * lineOffset + startX;
			// Skips rows whose text band, one scaledRate above and below y, falls entirely outside
			// 0..maxY-startY.
			if(y + ecgSettings.scaledRate < 0 || y - ecgSettings.scaledRate > maxY - startY)	{
				continue;
			}	
			String msg = new StringBuilder().append(labels[i])
					.append(": QRS[").append(qrsValues[i]).append("mV],ST[")
					.append(stValues[i]).append("mV]").toString();
			// Each string is drawn twice, white one pixel right and down, then red on top, giving
			// a shadow.
			paint.setColor(Color.WHITE);
			canvas.drawText(msg, 
					bounds.left + 1 + bounds.width() / 2,
					y + 1, paint);

			paint.setColor(0xFFFF0000);
			canvas.drawText(msg, 
					bounds.left + bounds.width() / 2,
					y, paint);
		}
		
		// Summary of the three interval values, drawn on the bottom edge of bounds with the same
		// shadow.
		String msg = new StringBuilder().append("P").append(intervalLabel).append("：" ).append(pWave)
		.append(",PR").append(intervalLabel).append(":" ).append(prInterval)
		.append(",QRS").append(intervalLabel).append("："  ).append(qrsDuration).toString();
		float x = bounds.left + bounds.width() / 2;
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.STROKE);
		canvas.drawText(msg, x + 1, bounds.bottom + 1, paint);

		paint.setColor(0xFFFF0000);
		canvas.drawText(msg, x, bounds.bottom, paint);

	}
	
	private void setIntervalLabel(String val)	{
		intervalLabel = val;
	}
	
	public final void recalculate()	{
		pWave = Marker.scaledDistance(markers[0], markers[1], ecgSettings);
		prInterval = Marker.scaledDistance(markers[0], markers[2], ecgSettings);
		qrsDuration = Marker.scaledDistance(markers[2], markers[4], ecgSettings);
		int length = stValues.length;
		for(int i = 0; i < length; i++)	{
			int qrsInterval0 = channelValue(markers[3], i);
			int qrsInterval1 = channelValue(markers[2], i);
			int stInterval0 = channelValue(markers[5], i);
			int stInterval1 = channelValue(markers[4], i);
			
			int qrsResult = 0;
			// 5000 from channelValue marks a position outside the channel; any such pair yields 0.
			if(qrsInterval0 != 5000 && qrsInterval1 != 5000)	{
				qrsResult = (qrsInterval0 - qrsInterval1);
			}
			int stResult = 0;
			if(stInterval0 != 5000 && stInterval1 != 5000)	{
				stResult = (stInterval0 - stInterval1);
			}
			// Truncates toward zero to three decimals: 1.23456 becomes 1.234 and -0.0019 becomes
			// -0.001.
			qrsValues[i] = ( (int)( toMillivolts(qrsResult) * 1000) / 1000F);
			stValues[i] = ( (int)( toMillivolts(stResult) * 1000) / 1000F);
		}
	}
	
	private int channelValue(Marker m, int i)	{
		int index = 5000;
		int position = m.position;
		// Reads only for positions from 0 up to but not including the channel width; otherwise
		// returns the 5000 sentinel.
		if(position < channelSource.getMeasureSingleChannelWidth() && position >= 0)	{
			index = channelSource.readValue(i, position);
		}
		return index;
	}
	
	/**
	 * Clears the selection; dragRect becomes null, which containsPoint treats as outside.
	 */
	private void reset()	{
		dragRect = null;
		selectedIndex = -1;
	}
	
	private float toMillivolts(int mvDots)	{
		// Multiplies sample units by config.period/1000; period 5 and a difference of 200 give
		// 1.0.
		float mvPerDot = ecgSettings.config.period / 1000F; 
		double d = (double) mvDots * mvPerDot;
		return (float) d;
	}
}
