package com.calnenex.sync.cache;

/**
 * Receives what a playback sends: ECG vectors and accelerometer triples.
 */
public interface SampleListener {
    void onPacket(short[] ecg);

    void onAxes(short x, short y, short z);
}
