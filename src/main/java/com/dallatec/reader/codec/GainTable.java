package com.dallatec.reader.codec;

/**
 * Receives the accelerometer triples of a record.
 */
public interface GainTable {
	void onTimer(short x, short y, short z);
}
