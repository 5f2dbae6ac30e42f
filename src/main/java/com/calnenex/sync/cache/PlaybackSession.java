/*
 * Replays a parsed SignalRecord to a SampleListener on a TaskRunner worker. Once a record is
 * installed, start checks that it has packets in accPackets, replaces any existing worker and
 * submits a task. On each run, the task asks each SampleScheduler how many samples are due and
 * delivers that many packets, wrapping each list index back to zero at its end. The task reads the
 * record, the listener and both schedulers from this instance, so state set by stop or load
 * affects it. The counters accumulate how many packets were due for each stream.
 */
package com.calnenex.sync.cache;

import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.EcgReader;
import com.calnenex.stats.Counter;

import java.io.IOException;
import java.util.ArrayList;

public final class PlaybackSession {


    /**
     * Set by load or assigned directly by RecordFacade; start refuses to play while it is null.
     */
    public SignalRecord record;

    /**
     * Both schedulers are created once per session, and every worker that start creates reads
     * these same instances, so their state carries over across restarts.
     */
    SampleScheduler ecgScheduler = new SampleScheduler();
    SampleScheduler accScheduler = new SampleScheduler();

    /**
     * Running totals of the due counts passed to add; describeCounters prints them as ECG first,
     * then acc.
     */
    public Counter accCounter = new Counter("accCounter");
    public Counter ecgCounter = new Counter("ecgCounter");

    SampleListener listener;
    public TaskRunner worker;

    /**
     * load the record data and use it as the record of this session.
     *
     * @param fileName   the name of the binary record file
     * @param data       the content of the record file
     * @throws IOException                   if an IO error occurs.
     * @throws com.zalratec.exception.UnknowFileException   if the record file is not recognized.
     * @throws com.zalratec.exception.UnknowVersionException if the record file version is not recognized.
     */
    private void load(String fileName, byte[] data) throws UnknowFileException, UnknowVersionException, IOException {
        // A freshly built record has a null fileName, so the parse branch always runs; if parsing
        // throws, this.record is left unchanged.
        SignalRecord record = new SignalRecord();

        SignalRecord s = record;
        if (s.fileName == null || !s.fileName.equals(fileName)) {
            s.reset();
            s.data = new EcgReader();
            s.data.openBytes(data);
            s.fileName = fileName;
            s.parse();
        }

        this.record = record;
    }

    /**
     * Returns false when no worker exists, for example after stop has cleared it.
     */
    private boolean isWorkerRunning() {
        PlaybackSession p = this;
        if (p.worker != null) {
            boolean ret = p.worker.isRunning();
            return ret;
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
        PlaybackSession p0 = this;

        SignalRecord record = p0.record;
        boolean valid = false;
        // Playback requires a record with at least one packet in accPackets; ecgPackets may be
        // empty, in which case the second loop sends nothing.
        if (record != null) {
            ArrayList<short[]> accPackets = record.accPackets;
            if (accPackets.size() > 0) {
                valid = true;
            }
        }
        if (!valid) {
            return false;
        }

        // The listener is stored before the worker starts so that the task finds it on its first
        // run.
        p0.listener = listener;

        // A previous worker is stopped before its replacement is created, since both would share
        // this record's indices and these schedulers.
        if (p0.worker != null) {
            p0.worker.stop();
            p0.worker = null;
        }

        p0.worker = new TaskRunner();

        final PlaybackSession p = p0;
        p0.worker.start(new Runnable() {

            @Override
            public void run() {
                SignalRecord s = p.record;

                // Without a record the run returns before delivering anything or touching the
                // counters.
                if (s == null) {
                    return;
                }
                //ecg
                SampleScheduler ecgScheduler1 = ecgScheduler;
                // countDue with the ECG rate sets how many packets this run sends; this loop draws
                // from accPackets, the vectors collected from onFlags, and passes each to
                // onPacket.
                int ecgSkip = ecgScheduler1.countDue(s.ecgRate);
                for (int i2 = 0; i2 < ecgSkip; ++i2) {
                    short[] data = null;
                    if (!s.accPackets.isEmpty()) {
                        // The index wraps after the last packet: with 3 packets and accIndex 3, it
                        // resets to 0, packet 0 is sent and accIndex becomes 1.
                        if (s.accIndex >= s.accPackets.size()) {
                            s.accIndex = 0;
                        }

                        short[] next = s.accPackets.get(s.accIndex);
                        s.accIndex++;
                        data = next;
                    }

                    short[] value1 = data;

                    // The listener is reread on every iteration; when it is null the send is
                    // skipped but the index still advances.
                    SampleListener listener1 = p.listener;

                    if (listener1 != null && value1 != null) {
                        listener1.onPacket(value1);
                    }
                }


                Counter ecgCounter1 = p0.ecgCounter;

                // The full due count is added even when nothing was sent because the list was
                // empty or the listener was null.
                ecgCounter1.add(ecgSkip);

                //acc
                SampleScheduler accScheduler2 = accScheduler;
                // The acc-rate loop draws from ecgPackets, which hold the three-value arrays built
                // in onTimer, and passes their three elements to onAxes.
                int accSkip = accScheduler2.countDue(s.accRate);
                for (int i2 = 0; i2 < accSkip; ++i2) {
                    short[] data = null;
                    if (!s.ecgPackets.isEmpty()) {
                        if (s.ecgIndex >= s.ecgPackets.size()) {
                            s.ecgIndex = 0;
                        }

                        short[] next = s.ecgPackets.get(s.ecgIndex);
                        s.ecgIndex++;
                        data = next;
                    }

                    short[] value1 = data;

                    SampleListener listener1 = p.listener;
                    if (listener1 != null && value1 != null) {
                        listener1.onAxes(value1[0], value1[1], value1[2]);
                    }
                }

                Counter accCounter1 = p0.accCounter;

                accCounter1.add(accSkip);


            }
        });

        // True means only that a worker was started, not that any packet has been delivered.
        return true;
    }

    /**
     * Stop Playback
     */
    public synchronized void stop() {
        PlaybackSession p0 = this;

        if (p0.worker != null) {
            p0.worker.stop();
            p0.worker = null;
        }

        // Because the listener is cleared, a later start must supply it again.
        p0.listener = null;
    }


    /**
     * These getters dereference record without a check, so they need a loaded record.
     */
    private String getDeviceInfo() {
        SignalRecord record = this.record;

        return record.deviceInfo;

    }

    private int getEcgRate() {
        SignalRecord record = this.record;

        return record.ecgRate;
    }

    private int getAccRate() {
        SignalRecord record = this.record;

        return record.accRate;
    }

    private boolean hasAccData() {

        SignalRecord record = this.record;
        return record.hasAccData;
    }

    private int getDefaultRate() {

        SignalRecord record = this.record;
        return record.defaultRate;
    }

    private byte getEcgType() {

        SignalRecord record = this.record;
        return record.ecgType;
    }

    private RecordHeader getRecordData() {

        SignalRecord record = this.record;
        return record.recordData;
    }


    /**
     * Produces the ECG counter's text and the acc counter's text joined by a comma.
     */
    private String describeCounters() {

        PlaybackSession s = this;
        Counter ecgCounter1 = s.ecgCounter;

        String value1 = ecgCounter1.toString();
        Counter accCounter1 = s.accCounter;
        String value2 = accCounter1.toString();
        String info = value1 + "," + value2;
        return info;
    }

    private static SignalRecord getRecord(PlaybackSession p0) {

        return p0.record;
    }

    private static SampleScheduler getEcgScheduler(PlaybackSession p0) {
        return p0.ecgScheduler;
    }

    private static SampleListener getListener(PlaybackSession p) {
        return p.listener;
    }

    private static SampleScheduler getAccScheduler(PlaybackSession p0) {
        return p0.accScheduler;
    }


}
