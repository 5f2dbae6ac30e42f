/*
 * Mutable timestamp and count pair; copying from null yields zeros.
 */
package com.data.buffer;

public final class Mark {
    public long timestamp;
    public int count;

    public Mark() {
        this.timestamp = 0L;
        this.count = 0;
    }

    public Mark(Mark other) {
        this.timestamp = 0L;
        this.count = 0;
        if (other != null) {
            this.timestamp = other.timestamp;
            this.count = other.count;
        }
    }
}
