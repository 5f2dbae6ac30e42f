/*
 * Owns one native SignalProcessor object and forwards configuration and processing calls to it,
 * passing the handle cached when the object was created. init releases any existing object,
 * creates a fresh one and applies the default ECG rate of 200 and accelerometer rate of 50 with
 * its three default parameters; reset repeats exactly that. After release the processor is null,
 * so every forwarding method returns false or 0 instead of calling native code.
 */
package com.callalio.ucarerg.process;

public final class ProcessorSession {

    public static final int DEFAULT_ECG_RATE = 200;
    public static final int DEFAULT_ACC_RATE = 50;
    public static final int DEFAULT_ACC_PARAM2 = 60;
    public static final int DEFAULT_ACC_PARAM1 = 175;
    public static final int DEFAULT_ACC_PARAM3 = 60;
    public static final int DEFAULT_AF_RATE = 10;

    /**
     * Rate passed to the atrial fibrillation check; SignalAnalyzer reads and writes it directly.
     */
    public int afSampleRate = DEFAULT_AF_RATE;
    SignalProcessor processor;
    /**
     * Copy of the native handle, 0 when no object is held.
     */
    int handle = 0;

    public ProcessorSession() {
        afSampleRate = DEFAULT_AF_RATE;

        init();
    }

    private void setAfRate(int sampleRate) {
        afSampleRate = sampleRate;
    }


    private synchronized void init() {
        // Releasing first means a reset frees the previous native object before a new one replaces
        // it.
        release();

        processor = new SignalProcessor();
        handle = processor.handle;

        setEcgRate(DEFAULT_ECG_RATE);
        setAccRate(DEFAULT_ACC_RATE, DEFAULT_ACC_PARAM1, DEFAULT_ACC_PARAM2, DEFAULT_ACC_PARAM3);
    }


    public final synchronized void release() {
        if (processor != null) {
            if (processor.handle != 0) {
                processor.deleteObject(processor.handle);
            }
            handle = 0;
            processor = null;
        }
    }

    public final int version() {
        if (processor != null) {
            return processor.version(handle);
        }
        return 0;
    }

    public final boolean setEcgRate(int sampleRate) {
        if (processor != null) {
            return processor.ecgHZ(handle, sampleRate);
        }
        return false;
    }

    public final boolean setAccRate(int sampleRate, int p1, int p2, int p3) {
        if (processor != null) {
            return processor.accHZ(handle, sampleRate, p1, p2, p3);
        }
        return false;
    }

    private boolean processEcg(int[] input, int length, int[] outParams, int[] outBuf) {
        if (processor != null) {
            return processor.ecgProcessing(handle, input, length, outParams, outBuf);
        }
        return false;
    }

    private boolean processAccel(int[] input, int length, double[] output) {
        if (processor != null) {
            return processor.accProcessing(handle, input, length, output);
        }
        return false;
    }

    private boolean atrialFibrillation(int[] rr, int length) {
        if (processor != null) {
            double ret = processor.atrialFibrillation(handle, rr, length, afSampleRate);
            // Only an exact native result of 1.0 counts as detected; any other value, or no
            // processor, gives false.
            if (ret == 1.0f) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void reset() {
        init();
    }
}
