package com.dallatec.reader;

import com.data.buffer.TrackInfo;

import java.util.ArrayList;

public final class RecordInfo {

	public RecordInfo(long timeMillis, String label) {
		startTime = timeMillis;
		this.label = label;
	}

	public long startTime;
	/** The SDK's user the record belongs to. */
	public long userId;
	public long endTime;
	public long duration;
	public String label;
	public int sampleCount;
	public int heartRate;
	public boolean hasEcg;

	public boolean hasTemp;

	public boolean hasSpo2;

	public boolean hasPulse;

	public ArrayList entries = new ArrayList();

	/**
	 * Returns null when empty. Entries that are not TrackInfo throw ClassCastException here.
	 */
	private TrackInfo lastEntry() {
		int size = entries.size();
		if (size <= 0) {
			return null;
		} else {
			return (TrackInfo) entries.get(size - 1);
		}
	}

}
