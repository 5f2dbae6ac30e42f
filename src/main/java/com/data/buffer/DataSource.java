/*
 * Ring of timestamped packets that SignalRecorder reads by slot index.
 */
package com.data.buffer;

public interface DataSource {
    long nextTimestamp(int index, DataObject target);

    int getBufferSize();

    Mark getPosition();

    DataObject[] getPackets();
}
