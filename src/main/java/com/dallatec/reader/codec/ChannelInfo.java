package com.dallatec.reader.codec;

import com.dallatec.reader.event.EcgEvent;

/**
 * Receives the ECG analysis events of a record.
 */
public interface ChannelInfo {
	void onEvent(EcgEvent event);
}
