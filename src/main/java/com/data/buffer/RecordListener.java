/*
 * Receives RecordManager's recording events: start, new slice file, header update and finish, plus
 * a flush hook.
 */
package com.data.buffer;

import com.dallatec.reader.RecordInfo;

public interface RecordListener {
    void onRecordCreated(TrackInfo track);

    void onRecordUpdated(TrackInfo track);

    void onFlush();

    void onRecordFinished(RecordInfo info);

    void onRecordStarted(RecordInfo info);
}
