/*
 * Receives ECG frames, single values and acceleration triples through listener callbacks, and
 * passes each payload to a shared DataStructBuffer with the current packageNum and a numeric type
 * code. ECG frames are filtered by the configured lead mode and run through DebugLog's analyzer; a
 * non-null result is converted and stored, and after more than 5000 ms without one a null result
 * is stored instead. Acceleration triples feed the SignalAnalyzer, whose results come back through
 * onResult and are stored too. Each ECG-frame path advances sampleIndex and packageNum, counts
 * file seconds once per sampleRate frames, and ends with endFile; start and stop open and close a
 * RecordInfo session.
 */
package com.data.buffer;

import com.b.device.DeviceConfig;
import com.b.device.EcgTypeMapper;
import com.dallatec.reader.RecordInfo;
import com.dallatec.waveform.EcgResult;
import com.callalio.ucarerg.process.SignalAnalyzer;
import com.calnenex.algorithm.AlgorithmEngine;
import com.calnenex.ecg.EcgManager;

import java.util.LinkedList;

import test.com.TestCallEcgActivity;
import test.com.DebugLog;

/**
 * One instance both receives device data and SignalAnalyzer results; its counters are plain fields
 * shared by all callbacks, and only beginFile and endFile are synchronized.
 */
public final class EcgMonitor implements Listeners.CombinedListener, SignalAnalyzer.ResultListener {
    /**
     * Type code sent with each filtered ECG frame; -1 until the constructor maps config.lead, and
     * remapped by reloadConfig.
     */
    byte sensorType = -1;
    /**
     * Counts ECG frames; endFile zeroes it while a file is being written, and it is copied into
     * analyzer.sampleIndex when a null result is forced.
     */
    long sampleIndex = 0;
    long frameCount = 0;
    boolean fileWriting = false;
    public Callback callback;
    boolean collecting = false;
    long startTime = 0;
    /**
     * Running ECG frame counter used as the key for every buffer write; nothing here resets it, so
     * packageNum % sampleRate == 0 marks each whole second, e.g. every 500th frame at a sample
     * rate of 500.
     */
    long packageNum = 0;
    /**
     * Wall-clock time of the last stored analyzer result, or 0 before any; drives the 5000 ms
     * timeout.
     */
    long lastResultTime = 0;
    /**
     * Seconds counted into the current file; above 3600 it wraps to 0 and beginFile runs again.
     */
    int fileSeconds = 0;
    long lastSampleTime = 0;
    boolean streaming = false;
    short[] lastSamples = null;
    long lastSecondTime = 0;
    /**
     * Flipped after each alternating-mode frame, switching between three and two analyze calls per
     * frame.
     */
    boolean alternate = false;
    private boolean enableBandpass = false;
    private boolean enableNotch = false;
    private boolean enableBaseline = false;
    /**
     * Mode passed to DebugLog.filter; starts at NO and is replaced by loadSettings.
     */
    TestCallEcgActivity.PowerLineFrequency leadMode = TestCallEcgActivity.PowerLineFrequency.NO;

    ChannelReader sink;
    public DataStructBuffer buffer;
    SignalAnalyzer processor;
    DebugLog analyzer = null;
    DeviceConfig config;
    RecordInfo session;
    /**
     * Reused by the alternating paths to collect one frame's non-null results; cleared before each
     * use, and only its last entry is read.
     */
    LinkedList pendingResults = new LinkedList();

    /**
     * Set from each result emitResult stores and reset to 0 when it stores null.
     */
    private int lastHeartRate = 0;
    /**
     * Latest values taken in onResult; metricFour keeps its previous value when intValues[1] is 0.
     */
    private int metricOne = 0;
    private int metricTwo = 0;
    private int metricThree = 0;
    private int metricFour = 0;

    int[] scratchInts = new int[1];

    /**
     * Order matters: the processor's listener is set to this so onResult fires, config loads
     * before sensorType and the analyzer rate are derived from it, the buffer of size 60000 is
     * also used as sink, and loadSettings runs last to fill the flags and leadMode.
     */
    public EcgMonitor() {
        super();
        this.processor = new SignalAnalyzer();
        this.processor.reset();
        this.processor.listener = this;
        this.config = DeviceConfig.getDefault();
        this.sensorType = EcgTypeMapper.toTypeCode(this.config.lead);
        this.buffer = new DataStructBuffer(60000);
        this.sink = this.buffer;
        this.analyzer = DebugLog.getInstance();
        this.analyzer.setSampleRate(this.config.sampleRate);
        this.loadSettings();
    }

    /**
     * Rereads the default DeviceConfig, pushes sampleRate to the analyzer and the processor's
     * templates and batchSize to the processor's acc rate; buffer contents and counters are left
     * as they are.
     */
    public final void reloadConfig() throws Exception {
        this.config = DeviceConfig.getDefault();
        this.analyzer.setSampleRate(this.config.sampleRate);
        this.processor.setTemplatesImagingSampleRate(this.config.sampleRate);
        this.processor.setAccSampleRate(this.config.batchSize);
        this.sensorType = EcgTypeMapper.toTypeCode(this.config.lead);
    }

    /**
     * Clears only buffer and processor; counters such as packageNum keep their values.
     */
    private void reset() {
        this.buffer.reset();
        this.processor.reset();
    }

    private void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * collecting is set before beginFile because beginFile returns early unless it is true;
     * timestamp and name only go into the new RecordInfo, while startTime uses the wall clock.
     */
    public final void start(long timestamp, String name) {
        this.collecting = true;
        this.startTime = System.currentTimeMillis();
        this.lastSecondTime = 0;
        this.session = new RecordInfo(timestamp, name);
        this.beginFile();
    }

    /**
     * Clears the session and collecting flag but leaves fileWriting and packageNum unchanged.
     */
    public final void stop() {
        this.startTime = 0;
        this.frameCount = 0;
        this.lastSecondTime = 0;
        this.collecting = false;
        this.session = null;
    }

    /**
     * Shares a lock with endFile so fileWriting changes under one monitor; fileSeconds restarts
     * only while collecting.
     */
    private synchronized void beginFile() {
        if (!this.collecting) {
            return;
        }
        this.fileSeconds = 0;
        if (!this.fileWriting) {
            this.fileWriting = true;
        }
    }

    /**
     * Does work only while fileWriting is set: it zeroes sampleIndex and frameCount, stores the
     * session under code -16777215, records packageNum and the returned count in a local Mark, and
     * clears fileWriting so later calls return at once until beginFile sets it again.
     */
    private synchronized void endFile() {
        if (!this.fileWriting) {
            return;
        }
        this.analyzer.setSampleRate(this.config.sampleRate);
        Mark mark = new Mark();
        this.sampleIndex = 0;
        this.frameCount = 0;
        int count = this.buffer.readSample(this.packageNum, -16777215, this.session);
        mark.timestamp = this.packageNum;
        mark.count = count;
        if (this.callback != null) {
            this.getClass().getSimpleName();
        }
        this.fileWriting = false;
    }

    private static void doNothing() {
    }

    private DataSource getBuffer() {
        return this.buffer;
    }

    /**
     * Copies EcgManager's recording, audioEnabled and fileEnabled into the bandpass, notch and
     * baseline flags, and deviceType into leadMode.
     */
    public final void loadSettings() {
        EcgManager manager = EcgManager.getInstance();
        this.enableBandpass = manager.recording;
        this.enableNotch = manager.audioEnabled;
        this.enableBaseline = manager.fileEnabled;
        this.leadMode = manager.deviceType;
    }

    /**
     * One ECG frame: filter by leadMode, store the filtered frame under sensorType, analyze it,
     * store the result or a forced null, push the first filtered sample to the display buffer,
     * advance counters and check the per-second rollover.
     */
    private void processFrame(short[] data) {
        short[] filtered = DebugLog.filter(data, this.leadMode);
        this.buffer.readSample(this.packageNum, this.sensorType, filtered);
        EcgResult result = this.analyzer.analyze(filtered);

        if (result != null) {
            this.lastResultTime = System.currentTimeMillis();
            this.emitResult(result);
        } else {
            // A frame arriving before any result starts the timeout clock here; measuring from 0
            // would exceed 5000 at once.
            if (this.lastResultTime == 0) {
                this.lastResultTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - this.lastResultTime;
            // Example: last result at t=10000 and this frame at t=15001 give 5001 > 5000, so a
            // null is stored and the clock restarts at 15001, limiting forced nulls to about one
            // per 5 s.
            if (elapsed > 5000) {
                this.analyzer.setSampleRate(this.config.sampleRate);
                this.analyzer.sampleIndex = this.sampleIndex;
                this.emitResult(null);
                this.lastResultTime = System.currentTimeMillis();
            }
        }

        // Only element 0 reaches the display buffer; an empty filtered frame would throw here.
        short first = filtered[0];
        this.pushSample(first);

        this.sampleIndex += 1;
        this.lastSampleTime = System.currentTimeMillis();
        this.packageNum += 1;

        // Example at sampleRate 500: frames 500, 1000 and so on each add one second, and the
        // 3601st second resets fileSeconds to 0 and calls beginFile; a sampleRate of 0 would throw
        // ArithmeticException.
        if (this.packageNum % this.config.sampleRate == 0) {
            int seconds = this.fileSeconds + 1;
            this.fileSeconds = seconds;
            if (seconds > 3600) {
                this.fileSeconds = 0;
                this.beginFile();
            }
        }

        // Called after every frame; it acts only while fileWriting is set.
        this.endFile();
    }

    /**
     * Same flow as processFrame, except the analyzer gets a copy of the filtered frame, results go
     * through emitResultScaled with scale true, and no sample reaches the display buffer.
     */
    private void processFrameCopy(short[] data) {
        short[] converted = DebugLog.filter(data, this.leadMode);
        short[] bufferCopy = new short[converted.length];
        // The copy keeps the array given to the buffer separate from the one given to the
        // analyzer.
        System.arraycopy(converted, 0, bufferCopy, 0, converted.length);
        this.buffer.readSample(this.packageNum, this.sensorType, converted);
        EcgResult result = this.analyzer.analyze(bufferCopy);

        if (result != null) {
            this.lastResultTime = System.currentTimeMillis();
            this.emitResultScaled(result, true);
        } else {
            if (this.lastResultTime == 0) {
                this.lastResultTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - this.lastResultTime;
            if (elapsed > 5000) {
                this.analyzer.setSampleRate(this.config.sampleRate);
                this.analyzer.sampleIndex = this.sampleIndex;
                this.emitResultScaled(null, true);
                this.lastResultTime = System.currentTimeMillis();
                long ecgTime = this.lastResultTime - this.lastSampleTime;
                new StringBuilder("wait time=").append(elapsed).append(", data[0]=")
                        .append(converted[0]).append(",ecgtime=").append(ecgTime);
            }
        }

        this.sampleIndex += 1;
        this.lastSampleTime = System.currentTimeMillis();
        this.packageNum += 1;

        if (this.packageNum % this.config.sampleRate == 0) {
            this.fileSeconds += 1;
            new StringBuilder("writeOneEcgData200to500---fileSeconds=")
                    .append(this.fileSeconds).append(",packageNum=").append(this.packageNum);
            if (this.fileSeconds > 3600) {
                this.fileSeconds = 0;
                this.beginFile();
            }
        }

        this.endFile();
    }

    /**
     * Runs DebugLog.filter one, two or three times depending on alternate, using only the last
     * call's return, then analyzes a copy three or two times and keeps the last non-null result.
     */
    private void processAlternating(short[] data) {
        if (this.alternate) {
            DebugLog.filter(data, this.leadMode);
            DebugLog.filter(data, this.leadMode);
        } else {
            DebugLog.filter(data, this.leadMode);
        }
        EcgResult result;
        short[] filtered = DebugLog.filter(data, this.leadMode);
        short[] copy = new short[filtered.length];
        System.arraycopy(filtered, 0, copy, 0, filtered.length);
        this.buffer.readSample(this.packageNum, this.sensorType, filtered);
        this.pendingResults.clear();
        if (this.alternate) {
            result = this.analyzer.analyze(copy);
            if (result != null) this.pendingResults.add(result);
            result = this.analyzer.analyze(copy);
            if (result != null) this.pendingResults.add(result);
            result = this.analyzer.analyze(copy);
            if (result != null) this.pendingResults.add(result);
        } else {
            result = this.analyzer.analyze(copy);
            if (result != null) this.pendingResults.add(result);
            result = this.analyzer.analyze(copy);
            if (result != null) this.pendingResults.add(result);
        }

        // Flipping after analysis makes consecutive frames use 3, 2, 3, 2 analyze calls, five per
        // two frames.
        this.alternate = !this.alternate;

        EcgResult result_val = this.pendingResults.isEmpty() ? null : (EcgResult) this.pendingResults.getLast();

        if (result_val != null) {
            this.lastResultTime = System.currentTimeMillis();
            this.emitResultScaled(result_val, false);
        } else {
            if (this.lastResultTime == 0) {
                this.lastResultTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - this.lastResultTime;
            if (elapsed > 5000) {
                this.analyzer.setSampleRate(this.config.sampleRate);
                // Divides by 0.4; e.g. sampleIndex 1000 gives analyzer.sampleIndex 2500.
                this.analyzer.sampleIndex = (long) (this.sampleIndex / 0.4f);
                // Scale false here, so any stored result timestamp in this path is multiplied by
                // 0.4.
                this.emitResultScaled(null, false);
                this.lastResultTime = System.currentTimeMillis();
                long ecgTime = this.lastResultTime - this.lastSampleTime;
                new StringBuilder("wait time=").append(elapsed).append(", data[0]=")
                        .append(filtered[0]).append(",ecgtime=").append(ecgTime);
            }
        }

        this.sampleIndex += 1;
        this.lastSampleTime = System.currentTimeMillis();
        this.packageNum += 1;

        if (this.packageNum % this.config.sampleRate == 0) {
            this.fileSeconds += 1;
            new StringBuilder("writeOneEcgData200to500---fileSeconds=")
                    .append(this.fileSeconds).append(",packageNum=").append(this.packageNum);
            if (this.fileSeconds > 3600) {
                this.fileSeconds = 0;
                this.beginFile();
            }
        }

        this.endFile();
    }

    /**
     * Listener entry for an ECG frame; follows the same steps as processFrame, with QT converted
     * at config.sampleRate in emitResult.
     */
    @Override
    public final void onShortArray(short[] data) {
        short[] converted = DebugLog.filter(data, this.leadMode);
        this.buffer.readSample(this.packageNum, this.sensorType, converted);
        EcgResult result = this.analyzer.analyze(converted);

        if (result != null) {
            this.lastResultTime = System.currentTimeMillis();
            this.emitResult(result);
        } else {
            if (this.lastResultTime == 0) {
                this.lastResultTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - this.lastResultTime;
            if (elapsed > 5000) {
                this.analyzer.setSampleRate(this.config.sampleRate);
                this.analyzer.sampleIndex = this.sampleIndex;
                this.emitResult(null);
                this.lastResultTime = System.currentTimeMillis();
            }
        }

        short first = converted[0];
        this.pushSample(first);

        this.sampleIndex += 1;
        this.lastSampleTime = System.currentTimeMillis();
        this.packageNum += 1;

        if (this.packageNum % this.config.sampleRate == 0) {
            int seconds = this.fileSeconds + 1;
            this.fileSeconds = seconds;
            if (seconds > 3600) {
                this.fileSeconds = 0;
                this.beginFile();
            }
        }

        this.endFile();
    }

    @Override
    public final void setIntervalMs(int ms) {
        // Stores the interval boxed as a Short under code -16777216; values outside the short
        // range wrap, e.g. 40000 becomes -25536.
        this.buffer.readSample(this.packageNum, -16777216, new Short((short) ms));
    }

    /**
     * Converts qtInterval from samples to ms at a fixed rate of 500 rather than config.sampleRate;
     * with scale false the timestamp is multiplied by 0.4, e.g. 2500 becomes 1000. Both branches
     * store under code 23 and leave lastHeartRate untouched.
     */
    private void emitResultScaled(EcgResult result, boolean scale) {
        if (result != null) {
            result.setQtInterval((short) DebugLog.samplesToMs(result.qtInterval, 500));
            if (!scale) {
                result.timestamp = (long) (result.timestamp * 0.4f);
            }
            this.buffer.readSample(this.packageNum, 23, result);
        } else {
            new StringBuilder("addEcgAnalysisResult--  null   packageNum=").append(this.packageNum);
            this.buffer.readSample(this.packageNum, 23, null);
        }
    }

    /**
     * Like emitResultScaled but converts QT at config.sampleRate and tracks lastHeartRate; the
     * result object is changed in place before it is stored.
     */
    private void emitResult(EcgResult result) {
        if (result != null) {
            short qtInterval = (short) DebugLog.samplesToMs(result.qtInterval, this.config.sampleRate);
            this.lastHeartRate = result.heartRate;
            result.setQtInterval(qtInterval);
            this.buffer.readSample(this.packageNum, 23, result);
        } else {
            new StringBuilder("addEcgAnalysisResult--  null   packageNum=").append(this.packageNum);
            this.buffer.readSample(this.packageNum, 23, null);
            this.lastHeartRate = 0;
        }
    }

    @Override
    public final void onShort(short value) {
        // Boxed value stored under code 21 at the current packageNum, which this method does not
        // advance.
        this.buffer.readSample(this.packageNum, 21, new Short(value));
    }

    @Override
    public final void onTriple(short x, short y, short z) {
        // The converted raw triple is stored. The processor gets its own values below, filtered
        // first when filterEnabled is set.
        short[] converted = AlgorithmEngine.getInstance().convert(x, y, z);
        this.buffer.readSample(this.packageNum, 22, converted);

        // Optionally filter the acceleration sample, then feed it to the processor
        SignalAnalyzer target = this.processor;
        short accX = x;
        short accY = y;
        short accZ = z;
        // ecgFilter.output is read right after filter, so it has to hold this call's three
        // filtered values.
        if (target.filterEnabled) {
            target.ecgFilter.filter(accX, accY, accZ);
            short[] filtered = target.ecgFilter.output;
            accX = filtered[0];
            accY = filtered[1];
            accZ = filtered[2];
        }
        short[] accConverted = AlgorithmEngine.getInstance().convert(accX, accY, accZ);
        short[] scaled = new short[3];
        // rawMode chooses between the possibly filtered raw axes and their converted form; scaled
        // takes toUnsigned10 of the same choice that is pushed.
        if (target.rawMode) {
            scaled[0] = SignalAnalyzer.toUnsigned10(accX);
            scaled[1] = SignalAnalyzer.toUnsigned10(accY);
            scaled[2] = SignalAnalyzer.toUnsigned10(accZ);
            target.pushAcc(accX, accY, accZ);
        } else {
            scaled[0] = SignalAnalyzer.toUnsigned10(accConverted[0]);
            scaled[1] = SignalAnalyzer.toUnsigned10(accConverted[1]);
            scaled[2] = SignalAnalyzer.toUnsigned10(accConverted[2]);
            target.pushAcc(accConverted[0], accConverted[1], accConverted[2]);
        }
        // Results reach this class through onResult, since the constructor registered it as
        // processor.listener.
        target.analyze();

        this.frameCount += 1;

        long now = System.currentTimeMillis();
        // startTime is 0 after stop or before any start, so the first triple after that stamps it.
        if (this.startTime == 0) {
            this.startTime = now;
        }
        long delta = now - this.lastSecondTime;
        // lastSecondTime moves at most once per second of wall clock; start and stop reset it to 0
        // so the next triple updates it.
        if (delta > 1000) {
            this.lastSecondTime = now;
        }
    }

    @Override
    public final void requestStop() {
        // Stores a null payload under code -16777214 at the current packageNum.
        this.buffer.readSample(this.packageNum, -16777214, null);
    }

    /**
     * Same filter passes as the start of processAlternating; only the final call's return is used,
     * and alternate is read but not flipped.
     */
    private short[] filterByLead(short[] data) {
        if (this.alternate) {
            DebugLog.filter(data, this.leadMode);
            DebugLog.filter(data, this.leadMode);
        } else {
            DebugLog.filter(data, this.leadMode);
        }
        return DebugLog.filter(data, this.leadMode);
    }

    /**
     * Runs analyze three times on the same data when alternate is set, otherwise twice, and
     * returns the last non-null result, e.g. null, R, null gives R. It flips alternate, so it
     * belongs after filterByLead within a frame.
     */
    private EcgResult selectResult(short[] data) {
        this.pendingResults.clear();
        if (this.alternate) {
            EcgResult r1 = this.analyzer.analyze(data);
            if (r1 != null) this.pendingResults.add(r1);
            EcgResult r2 = this.analyzer.analyze(data);
            if (r2 != null) this.pendingResults.add(r2);
            EcgResult r3 = this.analyzer.analyze(data);
            if (r3 != null) this.pendingResults.add(r3);
        } else {
            EcgResult r1 = this.analyzer.analyze(data);
            if (r1 != null) this.pendingResults.add(r1);
            EcgResult r2 = this.analyzer.analyze(data);
            if (r2 != null) this.pendingResults.add(r2);
        }

        this.alternate = !this.alternate;

        return this.pendingResults.isEmpty() ? null : (EcgResult) this.pendingResults.getLast();
    }

    /**
     * Filters each row on its own into a new outer array; an empty input gives an empty result.
     */
    private static short[][] applyLeadMode(short[][] data, TestCallEcgActivity.PowerLineFrequency mode) {
        short[][] result = new short[data.length][];
        for (int i = 0; i < data.length; i++) {
            result[i] = DebugLog.filter(data[i], mode);
        }
        return result;
    }

    /**
     * Analyzes the blocks in order and returns the last non-null result, or null if all are null
     * or blocks is empty; e.g. R1, null, R2 gives R2.
     */
    private EcgResult analyzeBlocks(short[][] blocks) {
        EcgResult result = null;
        for (int i = 0; i < blocks.length; i++) {
            EcgResult r = this.analyzer.analyze(blocks[i]);
            if (r != null) {
                result = r;
            }
        }
        return result;
    }

    @Override
    public final void onResult(int[] intValues, double[] doubleValues, double first, double second, double third, double fourth, double fifth) {
        double firstValue = doubleValues[0];
        double thirdValue = doubleValues[2];
        double secondValue = doubleValues[1];
        // Stores doubleValues[0], [2], [1] in that order, then first through fourth, under code
        // 25; fifth goes into the code 250 record instead. doubleValues needs at least three
        // entries and intValues two.
        this.buffer.readSample(this.packageNum, 25, new double[]{firstValue, thirdValue, secondValue, first, second, third, fourth});
        metricOne = (int) firstValue;
        metricTwo = (int) thirdValue;
        metricThree = intValues[0];
        // A zero in intValues[1] keeps the previous metricFour, so the stored record repeats the
        // last non-zero value, e.g. 72 then 0 stores 72 both times.
        if(intValues[1] != 0){
            metricFour = intValues[1];
        }
        this.buffer.readSample(this.packageNum, 250, new int[]{metricThree, metricFour, (int) fifth});
    }

    // Shifts the sample into the processor's display buffer (offset by 2048), resizing it first if needed
    void pushSample(short value) {
        SignalAnalyzer target = this.processor;
        // ecgBufferLen can change inside the processor; on a mismatch the array is reallocated and
        // cleared, dropping earlier display samples.
        if (target.ecgBuffer.length != target.ecgBufferLen) {
            target.ecgBuffer = new short[target.ecgBufferLen];
            target.clearEcgBuffer();
            new StringBuilder("---checkEcgBufferLen--- ecgBufferLen:").append(target.ecgBufferLen);
        }
        int last = target.ecgBuffer.length - 1;
        // Shifts left by one so the newest sample sits in the last slot; each call costs time
        // proportional to the buffer length.
        for (int i = 0; i < target.ecgBuffer.length - 1; i++) {
            target.ecgBuffer[i] = target.ecgBuffer[i + 1];
        }
        // Example: -100 is stored as 1948; values above 30719 overflow the short and wrap to
        // negative.
        target.ecgBuffer[last] = (short) (value + 2048);
        target.ecgCount++;
        // ecgCount counts pushed samples and is capped at the buffer length.
        if (target.ecgCount > target.ecgBuffer.length) {
            target.ecgCount = target.ecgBuffer.length;
        }
        target.analyze();
    }

    // === 公开嵌套类型 ===

    public interface Callback {
        void onStart();
        void onStop();
    }
}
