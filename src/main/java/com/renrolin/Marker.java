/*
 * Holds one horizontal pixel position; scaledDistance multiplies the absolute pixel gap between
 * two markers by the scale's timeStep and rounds, so a 50 px gap at 4.0 gives 200.
 */
package com.renrolin;

import com.dallatec.waveform.WaveformScale;

public final class Marker {
	
	public int position;
	
	private void setPosition(int xPos)	{
		position = xPos;
	}
	
	private void offset(int pixels)	{
		position += pixels;
	}
	
	private int getPosition()	{
		return position;
	}
	
	private static int distance(Marker m1, Marker m2) {
		return Math.abs(m1.position - m2.position);
	}
	
	static int scaledDistance(Marker m1, Marker m2, WaveformScale c) {
		return (int)Math.round(Math.abs(m1.position - m2.position) * c.timeStep);
	}
	
}
