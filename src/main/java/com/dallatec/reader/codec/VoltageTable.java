package com.dallatec.reader.codec;

/**
 * Receives the temperatures of a record.
 */
public interface VoltageTable {
	void onSensorValue(short value);
}
