package com.calnenex.sync.cache;

/**
 * Counts the samples due at a rate since the last call, carrying the remainder to the next call.
 * The first call starts the clock and counts none.
 */
public final class SampleScheduler {
    private static final long SECOND_NANOS = 1000000000L;
    private long last;
    private boolean started;

    public int countDue(int rateHz) {
        long now = System.nanoTime();
        if (!started) {
            started = true;
            last = now;
            return 0;
        }
        if (rateHz <= 0) {
            last = now;
            return 0;
        }
        int count = (int) ((now - last) * rateHz / SECOND_NANOS);
        last += count * SECOND_NANOS / rateHz;
        return count;
    }
}
