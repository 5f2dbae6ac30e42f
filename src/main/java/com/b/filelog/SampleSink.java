package com.b.filelog;

/**
 * Decoder implements this and keeps leftover samples between calls.
 */
public interface SampleSink {
    /**
     * Adds a new sequence of samples to the end of the sample buffer.
     */
    public void feedSamples(boolean[] newSamples);
}
