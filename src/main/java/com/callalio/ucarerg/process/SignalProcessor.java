/*
 * Binds the native library's ECG and accelerometer functions, loading it once when the class is
 * first used; each instance creates one native object and every call takes its handle.
 */
package com.callalio.ucarerg.process;

/**
 * JNI wrapper for ECG / ACC processing algorithm
 */
public class SignalProcessor {

    static {
        System.loadLibrary("ucareRG");
    }

    public native int createObject();

    public native void deleteObject(int handle);

    public native int version(int handle);

    public native boolean ecgHZ(int handle, int nParam);

    public native boolean accHZ(int handle, int hz, int range, int ath, int slp);

    public native boolean ecgProcessing(
            int handle,
            int[] data,
            int dataLen,
            int[] result,
            int[] features);

    public native boolean accProcessing(int handle, int[] xyzData, int xyzLen, double[] result);

    public native float atrialFibrillation(int handle, int[] rrSamples, int count, int sampleRateHz);


    /**
     * Handle from createObject; ProcessorSession treats 0 as holding no native object.
     */
    int handle = 0;

    public SignalProcessor() {
        handle = createObject();
    }

    private int getHandle() {
        return handle;
    }

    private void releaseHandle() {
        if (handle != 0)
            deleteObject(handle);
    }
}
