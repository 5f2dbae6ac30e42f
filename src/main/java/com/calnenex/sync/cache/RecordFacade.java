/*
 * Holds at most one PlaybackSession and manages its lifecycle. load stops and discards the current
 * session, parses the given bytes into a new SignalRecord and publishes a fresh session that holds
 * it. start and stop delegate to that session, and stop also drops it, so a new load is needed
 * before playing again. The private getters read record metadata through the session and return
 * null, 0 or false when no session is loaded.
 */
package com.calnenex.sync.cache;

import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.EcgReader;

import java.io.IOException;

public final class RecordFacade {

    /**
     * Null before the first load, after stop, and after a load whose parsing threw.
     */
    public PlaybackSession session;

    /**
     * load the record data for playback. Stops the current session and
     * creates a new one.
     *
     * @param fileName   the name of the binary record file
     * @param data       the content of the record file
     * @throws IOException                   if an IO error occurs.
     * @throws com.zalratec.exception.UnknowFileException   if the record file is not recognized.
     * @throws com.zalratec.exception.UnknowVersionException if the record file version is not recognized.
     */
    public void load(String fileName, byte[] data) throws UnknowFileException, UnknowVersionException, IOException {
        // Stopping first halts the old worker and nulls session, so if parsing below throws, no
        // stale session remains.
        stop();

        PlaybackSession s = new PlaybackSession();

        // The new record's fileName is null, so the parse branch always runs for it.
        SignalRecord record = new SignalRecord();

        final SignalRecord r = record;

        if (r.fileName == null || !r.fileName.equals(fileName)) {
            r.reset();
            r.data = new EcgReader();
            r.data.openBytes(data);
            r.fileName = fileName;
            r.parse();
        }

        // The record is attached before the session is published, so a session installed by load
        // always carries a record.
        s.record = r;

        session = s;
    }

    /**
     * Returns true only when a session exists, has a worker and that worker reports running.
     */
    private boolean hasData() {
        PlaybackSession s = session;

        if (s == null) {
            return false;
        }


        PlaybackSession s1 = session;


        TaskRunner worker = s1.worker;
        if (worker != null) {
            boolean b = s1.worker.isRunning();
            return b;
        } else {
            return false;
        }
    }

    /**
     * Start Playback
     *
     * @return the status of Playback.
     */
    public synchronized boolean start(SampleListener listener) {
        // Returns false without a session; otherwise it returns the session's own result, which is
        // false when its record has no accPackets.
        PlaybackSession s = session;
        if (s != null) {
            boolean ret = s.start(listener);
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Stop Playback
     */
    public synchronized void stop() {
        PlaybackSession s = session;
        if (s != null) {
            s.stop();

            // With the session dropped, start returns false until load runs again.
            session = null;
        }
    }

    /**
     * Each getter returns a default of null, 0 or false when there is no session; otherwise it
     * reads the field from the session's record.
     */
    private String getDeviceInfo() {
        RecordFacade recordPlayer = this;
        SignalRecord record = null;
        PlaybackSession s = recordPlayer.session;
        if (s != null) {
            record = s.record;
            return record.deviceInfo;
        } else {
            return null;
        }
    }

    private int getEcgRate() {
        RecordFacade recordPlayer = this;
        SignalRecord record = null;
        PlaybackSession s = recordPlayer.session;
        if (s != null) {
            record = s.record;
            return record.ecgRate;
        } else {
            return 0;
        }
    }

    private int getAccRate() {
        RecordFacade recordPlayer = this;
        SignalRecord record = null;
        PlaybackSession s = recordPlayer.session;
        if (s != null) {
            record = s.record;
            return record.accRate;
        } else {
            return 0;
        }
    }

    private boolean hasAccData() {
        RecordFacade p0 = this;
        SignalRecord signalRecord = null;
        PlaybackSession s = p0.session;
        if (s != null) {
            signalRecord = s.record;
            return signalRecord.hasAccData;
        } else {
            return false;
        }
    }

    private int getDefaultRate() {
        RecordFacade p0 = this;
        SignalRecord signalRecord = null;
        PlaybackSession s = p0.session;
        if (s != null) {
            signalRecord = s.record;
            return signalRecord.defaultRate;
        } else {
            return 0;
        }
    }

    private byte getEcgType() {
        RecordFacade p0 = this;
        SignalRecord signalRecord = null;
        PlaybackSession s = p0.session;
        if (s != null) {
            signalRecord = s.record;
            return signalRecord.ecgType;
        } else {
            return 0;
        }
    }

    private RecordHeader getRecordData() {
        RecordFacade p0 = this;
        SignalRecord signalRecord = null;
        PlaybackSession s = p0.session;
        if (s != null) {
            signalRecord = s.record;
            return signalRecord.recordData;
        } else {
            return null;
        }
    }


    /**
     * Joins the session's ECG and acc counter texts with a comma, or returns null without a
     * session.
     */
    private String describeCounters() {
        RecordFacade p0 = this;
        PlaybackSession s = p0.session;
        if (s != null) {
            PlaybackSession s1 = p0.session;
            String desc1 = s1.ecgCounter.toString();
            String desc2 = s1.accCounter.toString();
            String desc = desc1 + "," + desc2;
            return desc;
        } else {
            return null;
        }
    }
}
