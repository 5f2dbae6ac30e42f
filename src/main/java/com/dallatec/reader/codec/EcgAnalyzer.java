package com.dallatec.reader.codec;

import com.dallatec.reader.event.EcgEvent;

/**
 * Packs ECG analysis events (type 23): mode, RR, heart rate, QT, duration, then the timestamp.
 */
public final class EcgAnalyzer extends BlockPacker {

	public EcgAnalyzer() {
		super(23);
	}

	public void append(EcgEvent event) {
		putShort(event.mode);
		putShort(event.rrInterval);
		putShort(event.heartRate);
		putShort(event.qtInterval);
		putShort(event.duration);
		putInt(event.timestamp);
		next();
	}
}
