/*
 * Collects ECG samples and optional three-axis accelerometer samples into fixed-length windows,
 * runs them through the native processor owned by a ProcessorSession, and reports each result to a
 * listener. Samples enter through pushEcg or processAccSample, both of which call analyze; once
 * the ECG window (and, when enabled, the accelerometer window) is full, analyze packs it,
 * processes it, clears it and delivers the interval, metrics, running totals and atrial
 * fibrillation flag. Window lengths follow setTemplatesImagingSampleRate and setAccSampleRate, and
 * the arrays are reallocated on the next push after a length changes.
 */
package com.callalio.ucarerg.process;

import com.calnenex.algorithm.AccFilter;
import com.calnenex.algorithm.AlgorithmEngine;

public final class SignalAnalyzer {

    /**
     * Called once per processed ECG window: result carries the interval at index 1 in
     * milliseconds, values the five accelerometer metrics (all zero with the accelerometer off),
     * metric the scaled amount just added to ecgTotal, then the three running totals and the flag
     * as 0 or 1.
     */
    public interface ResultListener {
        void onResult(int[] result, double[] values, double metric, double ecgTotal, double accTotalA, double accTotalB, double af);
    }

    public ResultListener listener;
    public AccFilter ecgFilter=new AccFilter();
    public ProcessorSession processor=new ProcessorSession();
    static final int HR_HISTORY_LEN = 120;
    /**
     * Last 120 intervals in ECG samples, oldest first; slots not yet filled stay 0 and are still
     * passed to the atrial fibrillation check.
     */
    private int[] heartRateHistory=new int[HR_HISTORY_LEN];
    private int heartRateCount=0;
    static final int FEATURE_BUFFER_LEN = 112;
    // default window sizes at algorithm start
    static final int DEFAULT_ECG_LEN = 64;
    static final int DEFAULT_ACC_LEN = 16;

    /**
     * Sliding ECG window, oldest first, each sample stored with 2048 added; ecgCount counts filled
     * slots and is capped at the window length.
     */
    public short[] ecgBuffer=new short[DEFAULT_ECG_LEN];
    public int ecgCount = 0;

    private short[] accXBuffer=new short[DEFAULT_ACC_LEN];
    private short[] accYBuffer=new short[DEFAULT_ACC_LEN];
    private short[] accZBuffer=new short[DEFAULT_ACC_LEN];
    private int accCount = 0;

    private boolean accEnabled = false;

    public boolean rawMode=false;
    public boolean filterEnabled=false;
    private double ecgTotal=0;
    private double accTotalA =0;
    private double accTotalB =0;
    private double afFlag =0;
    private int accParam1 = ProcessorSession.DEFAULT_ACC_PARAM1;
    private int accParam2 = ProcessorSession.DEFAULT_ACC_PARAM2;
    private int accParam3 = ProcessorSession.DEFAULT_ACC_PARAM3;
    private int ecgSampleRate = ProcessorSession.DEFAULT_ECG_RATE;
    public int ecgBufferLen = DEFAULT_ECG_LEN;
    private int accSampleRate = ProcessorSession.DEFAULT_ACC_RATE;
    private int accBufferLen = DEFAULT_ACC_LEN;

    /**
     * Starts at 200 Hz ECG with the accelerometer off; an exception from a native rate call is
     * printed, not thrown, so construction still completes.
     */
    public SignalAnalyzer() {
        try {
            setTemplatesImagingSampleRate(ProcessorSession.DEFAULT_ECG_RATE);
            setAccSampleRate(0);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void setListener(ResultListener listener) {
        this.listener = listener;
    }

    private int readVersion() {
        return processor.version();
    }

    private void pushEcg(short value) {
        checkEcgBufferLen();
        // Every sample moves one slot left, dropping the oldest, so the newest lands at the end;
        // for example -100 is stored as 1948.
        for (int i = 0; i < ecgBuffer.length - 1; i++) {
            ecgBuffer[i] = ecgBuffer[i + 1];
        }
        ecgBuffer[ecgBuffer.length - 1] = (short) (value + 2048);
        ecgCount++;
        if (ecgCount > ecgBuffer.length) {
            ecgCount = ecgBuffer.length;
        }
        analyze();
    }

    /**
     * After optional filtering and the AlgorithmEngine step, rawMode picks whether the filtered or
     * the engine values go into the window and the returned display values, which toUnsigned10
     * maps into 0..1023.
     */
    private short[] processAccSample(short a, short b, short c) {
        short A = a;
        short B = b;
        short C = c;

        if (filterEnabled) {
            ecgFilter.filter(A, B, C);
            A = ecgFilter.output[0];
            B = ecgFilter.output[1];
            C = ecgFilter.output[2];
        }

        short[] cxyz05 = AlgorithmEngine.getInstance().process(A, B, C);
        short[] displayParams = new short[3];
        if (rawMode) {
            short[] d = displayParams;
            d[0] = toUnsigned10(A);
            d[1] = toUnsigned10(B);
            d[2] = toUnsigned10(C);
            pushAcc(A, B, C);
        } else {
            short[] d = displayParams;
            d[0] = toUnsigned10(cxyz05[0]);
            d[1] = toUnsigned10(cxyz05[1]);
            d[2] = toUnsigned10(cxyz05[2]);
            pushAcc(cxyz05[0], cxyz05[1], cxyz05[2]);
        }
        analyze();
        return displayParams;
    }

    public final void analyze() {
        boolean enoughData;
        if (accEnabled) {
            // With the accelerometer on both windows must be full, so one that fills first keeps
            // sliding until the other catches up.
            enoughData = accCount >= accBufferLen && ecgCount >= ecgBufferLen;
        } else {
            enoughData = ecgCount >= ecgBufferLen;
        }
        if (enoughData) {
            int[] ecgWindow = packEcgBuffer();
            int[] ret_params = new int[2];
            int[] ret_buf = new int[7];
            SignalProcessor signalProcessor = processor.processor;
            if (signalProcessor != null) {
                signalProcessor.ecgProcessing(processor.handle, ecgWindow, ecgWindow.length, ret_params, ret_buf);
            }
            // Clearing after processing makes windows non-overlapping: at 200 Hz a result arrives
            // every 64 samples.
            clearEcgBuffer();
            // the result is scaled in place, the unscaled interval goes into the history
            int rrInterval = ret_params[1];
            // Converts samples to milliseconds: at 200 Hz an interval of 160 samples becomes 160 ×
            // 5 = 800; at 500 Hz the factor is 2. A zero or negative interval is scaled but kept
            // out of the history.
            ret_params[1] = (int) (rrInterval * (1000.0f / ecgSampleRate));
            if (rrInterval > 0) {
                pushHeartRate(rrInterval);
            }
            double ecgDelta = 0.0D;
            double[] metricBuf = new double[5];
            if (accEnabled) {
                int[] accWindow = packAccBuffers();
                SignalProcessor accProcessor = processor.processor;
                if (accProcessor != null) {
                    accProcessor.accProcessing(processor.handle, accWindow, accWindow.length, metricBuf);
                }
                // Indexes 1, 3 and 4 of the accelerometer result feed the three running totals
                // before the accelerometer window is emptied.
                ecgDelta = accumulateEcg(metricBuf[1]);
                accumulateAccA(metricBuf[3]);
                accumulateAccB(metricBuf[4]);
                resetAccBuffers();
            }
            if (listener != null) {
                listener.onResult(ret_params, metricBuf, ecgDelta, ecgTotal, accTotalA, accTotalB, afFlag);
            }
        }
    }

    private int[] packAccBuffers() {
        // Native input is all X values, then all Y, then all Z, each masked to its low 10 bits.
        int[] buf = new int[accBufferLen * 3];
        int index = 0;

        for (int i = 0; i < accBufferLen; i++) {
            buf[index] = accXBuffer[i] & 0x3FF;
            index++;
        }
        for (int i = 0; i < accBufferLen; i++) {
            buf[index] = accYBuffer[i] & 0x3FF;
            index++;
        }
        for (int i = 0; i < accBufferLen; i++) {
            buf[index] = accZBuffer[i] & 0x3FF;
            index++;
        }
        return buf;
    }

    private int[] packEcgBuffer() {
        int[] buf = new int[ecgBufferLen];
        int index = 0;

        for (int i = 0; i < ecgBufferLen; i++) {
            // The mask reads the stored short as unsigned, so 1948 stays 1948 while a negative
            // short becomes its value plus 65536.
            buf[index] = ecgBuffer[i] & 0xFFFF;
            index++;
        }
        return buf;
    }

    /**
     * Adds 512 and keeps 10 bits: -512 gives 0, 0 gives 512, 511 gives 1023, and values outside
     * that range wrap, so 600 gives 88.
     */
    public static short toUnsigned10(short signed12BitNoise) {
        return (short) ((signed12BitNoise + 512) & 0x3FF);
    }

    private double accumulateEcg(double sample) {
        double value = scaleMetric(sample);
        ecgTotal += value;
        return value;
    }

    private double accumulateAccA(double sample) {
        double value = scaleMetric(sample);
        accTotalA += value;
        return value;
    }

    private double accumulateAccB(double sample) {
        double value = scaleMetric(sample);
        accTotalB += value;
        return value;
    }

    private double scaleMetric(double sample) {
        // At 200 Hz a sample of 300 gives 300 × 64 / 200 / 60 = 1.6; the ECG rate divides the
        // accelerometer totals too.
        return sample * 64.0 / ecgSampleRate / 60.0;
    }

    private void setAfSampleRate(int sampleRate) {
        processor.afSampleRate = sampleRate;
    }

    public final void setTemplatesImagingSampleRate(int sampleRate) throws Exception {
        // Only 200 and 500 are acted on, each with a window of 0.32 s of samples; any other rate
        // leaves the settings unchanged. A native failure throws after the fields have already
        // changed.
        switch (sampleRate) {
            case ProcessorSession.DEFAULT_ECG_RATE:
                /*Sample rate 200Hz, ECG samples per batch = 64*/
                ecgSampleRate = sampleRate;
                ecgBufferLen = 64;
                if(!processor.setEcgRate(ecgSampleRate)){
                    throw new Exception("ecgSampleSetError  ".concat(" ecgSample=").concat(ecgSampleRate + ""));
                }
                break;
            case 500:
                /*Sample rate 500Hz, ECG samples per batch = 160*/
                ecgSampleRate = sampleRate;
                ecgBufferLen = 160;
                if(!processor.setEcgRate(ecgSampleRate)){
                    throw new Exception("ecgSampleSetError  ".concat(" ecgSample=").concat(ecgSampleRate + ""));
                }
                break;
            default:
                break;
        }
    }

    private void setAccParams(int p1, int p2, int p3) {
        accParam1 = p1;
        accParam2 = p2;
        accParam3 = p3;
    }

    public final void setAccSampleRate(int sampleRate) throws Exception {
        // 0, 1 and 5 turn the accelerometer off with a zero-length window; 25 and 50 enable it
        // with windows of 8 and 16 samples (0.32 s each); other values throw before any field
        // changes.
        switch(sampleRate){
            case 0:
            case 1:
            case 5:
                //close Acc data
                accEnabled = false;
                accSampleRate = 0;
                accBufferLen = 0;
                break;
            case 25:
                accSampleRate = sampleRate;
                accBufferLen = 8;
                accEnabled = true;
                if(!processor.setAccRate(accSampleRate, accParam1, accParam2, accParam3)){
                    throw new Exception("accSampleSetError  ".concat(" accSample=").concat(accSampleRate + ""));
                }
                break;
            case 50:
                accSampleRate = sampleRate;
                accBufferLen = 16;
                accEnabled = true;
                if(!processor.setAccRate(accSampleRate, accParam1, accParam2, accParam3)){
                    throw new Exception("accSampleSetError  ".concat(" accSample=").concat(accSampleRate + ""));
                }
                break;
            default:
                throw new Exception("accSampleSetError ".concat(" unknow param accSample=").concat(accSampleRate+""));
        }
    }

    public final void pushAcc(short x, short y, short z) {
        // Only the 25 and 50 Hz settings give an accelerometer window; otherwise there is none to fill.
        if (accBufferLen < 1) {
            return;
        }
        // Reallocating when the length changed discards the old samples; pushAcc never calls
        // analyze, so processAccSample does that after pushing.
        checkAccBufferLen();
        for (int i = 0; i < accBufferLen - 1; i++) {
            accXBuffer[i] = accXBuffer[i + 1];
            accYBuffer[i] = accYBuffer[i + 1];
            accZBuffer[i] = accZBuffer[i + 1];
        }
        accXBuffer[accBufferLen - 1] = x;
        accYBuffer[accBufferLen - 1] = y;
        accZBuffer[accBufferLen - 1] = z;
        accCount ++;
        if (accCount > accBufferLen) {
            accCount = accBufferLen;
        }
    }

    private void resetAccBuffers() {
        for (int i = 0; i < accXBuffer.length; i++) {
            accXBuffer[i] = 0;
            accYBuffer[i] = 0;
            accZBuffer[i] = 0;
        }
        accCount = 0;
    }

    private void checkAccBufferLen() {
        if (accXBuffer.length != accBufferLen) {
            accXBuffer = new short[accBufferLen];
            accYBuffer = new short[accBufferLen];
            accZBuffer = new short[accBufferLen];
            resetAccBuffers();
        }
    }

    private void checkEcgBufferLen() {
        if (ecgBuffer.length != ecgBufferLen) {
            ecgBuffer = new short[ecgBufferLen];
            clearEcgBuffer();
        }
    }

    /**
     * Same storage as pushEcg but without calling analyze, so the caller must call analyze to get
     * results.
     */
    private void pushEcgRaw(short value) {
        checkEcgBufferLen();
        for (int i = 0; i < ecgBuffer.length - 1; i++) {
            ecgBuffer[i] = ecgBuffer[i + 1];
        }
        ecgBuffer[ecgBuffer.length - 1] = (short) (2048 + value);
        ecgCount += 1;
        if (ecgCount > ecgBuffer.length) {
            ecgCount = ecgBuffer.length;
        }
    }

    public final void clearEcgBuffer() {
        for (int i = 0; i < ecgBuffer.length; i++) {
            ecgBuffer[i] = 0;
        }
        ecgCount = 0;
    }

    private void clearBuffers() {
        resetAccBuffers();
        clearEcgBuffer();
        clearHeartRateHistory();
        // After this release native calls are skipped and analyze reports zeros until reset
        // creates a new native object.
        processor.release();
    }

    public final void reset(){
        // Recreates the native object with the session defaults, then reapplies the rate fields
        // here.
        processor.reset();
        processor.setEcgRate(ecgSampleRate);
        if (accEnabled) {
            processor.setAccRate(accSampleRate, accParam1, accParam2, accParam3);
        }
        // ProcessorSession.reset has already set the native accelerometer rate to 50 even when
        // disabled here, but accEnabled stays false so analyze ignores it; totals, windows,
        // history and filter state then start fresh.
        ecgTotal = 0;
        accTotalA =0;
        accTotalB =0;
        resetAccBuffers();
        clearEcgBuffer();
        clearHeartRateHistory();
        AccFilter filter = ecgFilter;
        filter.xFilter.reset();
        filter.yFilter.reset();
        filter.zFilter.reset();
        for (int i = 0; i < filter.output.length; i++) {
            filter.output[i] = 0;
        }

    }

    private static String describeVersion() {
        StringBuffer version = new StringBuffer();
        version.append("ucareRG:");
        // A temporary session creates and frees its own native object just to read the version.
        ProcessorSession processor = new ProcessorSession();
        version.append(processor.version() + "");
        processor.release();
        return version.toString();
    }

    private int getVersion() {
        return processor.version();
    }

    private void resetEcgTotal() {
        ecgTotal = 0.0;
    }

    private void pushHeartRate(int bpm) {
        if (bpm <= 0) {
            return;
        }
        // The newest interval goes at the end after the rest shift left; the whole 120-slot array
        // is then checked, and afFlag is 1 only when native returns exactly 1.0.
        for (int i = 0; i < heartRateHistory.length - 1; i++) {
            heartRateHistory[i] = heartRateHistory[i + 1];
        }
        heartRateHistory[heartRateHistory.length - 1] = bpm;
        SignalProcessor signalProcessor = processor.processor;
        if (signalProcessor != null
                && signalProcessor.atrialFibrillation(processor.handle, heartRateHistory, heartRateHistory.length, processor.afSampleRate) == 1.0f) {
            afFlag =1;
        } else {
            afFlag =0;
        }
        heartRateCount += 1;
    }


    private void clearHeartRateHistory() {
        for (int i = 0; i < heartRateHistory.length; i++) {
            heartRateHistory[i] = 0;
        }
        heartRateCount = 0;
        afFlag = 0;
    }
}
