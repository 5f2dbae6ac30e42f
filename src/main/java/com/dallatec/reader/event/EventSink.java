package com.dallatec.reader.event;

/**
 * Told of the stop/flag event, which marks the next second of a record.
 */
public interface EventSink {
	void requestStop();
}
