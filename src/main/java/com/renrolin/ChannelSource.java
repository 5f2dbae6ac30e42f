/*
 * Supplies per-channel sample values by position, the channel count, and layout offsets.
 */
package com.renrolin;

public interface ChannelSource {
	
	public short readValue(int ch, int position) ;
	
	public int getMeasureChannelsNum();

	public int getmOffsetLeft();

	public int getMeasureSingleChannelWidth();

	public int getmOffsetY();

}
