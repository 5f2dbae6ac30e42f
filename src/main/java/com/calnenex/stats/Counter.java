package com.calnenex.stats;

/**
 * A named running total, shown as "name:total".
 */
public final class Counter {
    private final String name;
    private long total;

    public Counter(String name) {
        this.name = name;
    }

    public synchronized void add(int n) {
        total += n;
    }

    @Override
    public synchronized String toString() {
        return name + ":" + total;
    }
}
