package com.dallatec.waveform;

/**
 * An event shown on the live trace: when it happened (in samples), its type (100 a manual mark)
 * and its text.
 */
public final class EventMarker {
	public long time;
	public int type;
	public String label;
}
