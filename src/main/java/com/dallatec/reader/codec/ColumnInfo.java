package com.dallatec.reader.codec;

/**
 * Receives the five values of each accelerometer analysis result of a record.
 */
public interface ColumnInfo {
	void onFrame(int con, int dur, int every, int gap, int feq);
}
