package com.dallatec.waveform;

/**
 * One accelerometer sample, in g on each axis.
 */
public final class SamplePoint {
	public float x;
	public float y;
	public float z;
}
