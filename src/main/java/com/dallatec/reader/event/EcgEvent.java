package com.dallatec.reader.event;

/**
 * One ECG analysis result as a record stores it.
 */
public final class EcgEvent {
	public short mode;
	public short rrInterval;
	public short heartRate;
	public short qtInterval;
	public short duration;
	public int timestamp;
}
