package com.b.filelog;

/**
 * Encoder returns false, writing nothing, until three blocks are queued.
 */
public interface FrameSource {
    /**
     * Reads a series of samples from the front of the sample list and stores
     * them in the specified output buffer.
     */
    public boolean readFrame(boolean[] output);
}
