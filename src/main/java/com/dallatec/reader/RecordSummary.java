/*
 * Holds summary fields for one recording. fillSummary opens a file with EcgReader and copies into
 * an EcgFileInfo the device id, the encoded serial number, the frame count as duration, the length
 * as file size, and a fixed resolution of 12.
 */
package com.dallatec.reader;

import com.data.buffer.TrackInfo;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.calnenex.common.EcgFileInfo;
import com.calnenex.common.EncodeUtil;

import java.io.IOException;
import java.util.ArrayList;

public final class RecordSummary {

	public long startTime;
	public long endTime;
	public long duration;
	public String label;
	public boolean startText;
	public int sampleCount;
	public int heartRate;

	public boolean hasEcg;

	public boolean recordType;

	public boolean hasPulse;

	public ArrayList entries = new ArrayList();

	private RecordSummary(long timeMillis, String label) {
		startTime = timeMillis;
		this.label = label;
	}

	/**
	 * Returns null when empty. Any entry that is not a TrackInfo throws ClassCastException.
	 */
	private TrackInfo lastEntry() {
		int size = entries.size();
		if (size <= 0) {
			return null;
		} else {
			return (TrackInfo) entries.get(size - 1);
		}
	}

	/**
	 * If open throws, there is nothing to release; once it succeeds, finally releases the reader
	 * even if a field read fails.
	 */
	private static void fillSummary(String path, EcgFileInfo summary) throws UnknowFileException, UnknowVersionException, IOException {
		EcgReader r = new EcgReader();
		r.open(path);
		try {
			RecordHeader rh = r.getRecord();
			summary.deviceId = "" + rh.deviceId;
			summary.serialNo = EncodeUtil.encode(rh.serialNo + "");
			// The short frame count becomes a decimal string, so 300 is stored as "300".
			short duration = r.frameCount;
			long size = r.getLength();
			summary.duration = String.valueOf(duration);
			summary.fileSize = String.valueOf(size);
			// Fixed at 12 whatever the file holds, the same value newSampleHeader gives its first
			// channel.
			summary.resolution = 12;
		} finally {
			r.release();
		}
	}
}
