package com.dallatec.link.data;

/**
 * Conditions what a collector sends: removes the baseline from each ECG channel, smooths the
 * temperature readings, and collects the device-parameter text.
 */
public final class EcgSignalProcessor {
    /** The device-parameter text, once its end has arrived; null before. */
    public String deviceParams;
    private final StringBuilder text = new StringBuilder();
    private float[] baseline;
    private final int[] readings = new int[8];
    private int readingCount;

    /**
     * Takes a chunk of parameter text; a 0 ends the text.
     */
    public synchronized void feed(short[] chunk) {
        for (short c : chunk) {
            if (c == 0) {
                deviceParams = text.toString();
                text.setLength(0);
            } else {
                text.append((char) c);
            }
        }
    }

    /**
     * The mean of the last eight temperature readings, this one included.
     */
    public synchronized int adjust(short reading) {
        readings[readingCount % readings.length] = reading;
        readingCount++;
        int n = Math.min(readingCount, readings.length);
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += readings[i];
        }
        return sum / n;
    }

    /**
     * The vector less each channel's slowly followed baseline (about 0.3 Hz at 500 samples a
     * second), so the trace is centred on 0.
     */
    public synchronized short[] filter(short[] vector) {
        if (baseline == null || baseline.length != vector.length) {
            baseline = new float[vector.length];
            for (int i = 0; i < vector.length; i++) {
                baseline[i] = vector[i];
            }
        }
        short[] out = new short[vector.length];
        for (int i = 0; i < vector.length; i++) {
            baseline[i] += (vector[i] - baseline[i]) / 256f;
            out[i] = (short) Math.round(vector[i] - baseline[i]);
        }
        return out;
    }

    public synchronized void reset() {
        deviceParams = null;
        text.setLength(0);
        baseline = null;
        readingCount = 0;
    }
}
