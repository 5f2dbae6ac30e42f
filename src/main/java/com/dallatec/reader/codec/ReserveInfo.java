package com.dallatec.reader.codec;

/**
 * Receives the ECG vectors of a record, one short per channel.
 */
public interface ReserveInfo {
	void onFlags(short[] ecg);
}
