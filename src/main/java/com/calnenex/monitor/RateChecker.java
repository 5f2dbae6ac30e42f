package com.calnenex.monitor;

/**
 * Measures how many counts arrive in each period (mode 1: a second, otherwise a tenth of a
 * second) and reports each period's count to its listener.
 */
public final class RateChecker {
    public interface Listener {
        void onValue(float value);
    }

    public Listener listener;
    private final String name;
    private long periodMs = 100;
    private long periodStart;
    private int count;

    public RateChecker(String name) {
        this.name = name;
    }

    public void setMode(int mode) {
        this.periodMs = mode == 1 ? 1000 : 100;
    }

    public synchronized void addCount(int n) {
        long now = System.currentTimeMillis();
        if (periodStart == 0) {
            periodStart = now;
        }
        count += n;
        if (now - periodStart >= periodMs) {
            float value = count * (float) periodMs / (now - periodStart);
            count = 0;
            periodStart = now;
            if (listener != null) {
                listener.onValue(value);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
