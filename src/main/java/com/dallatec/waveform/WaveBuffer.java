/*
 * Keeps one ShortFixedBuffer of display points per lead. write appends a value per lead, sets full
 * once writeIndex passes the last slot, and wraps the index to 0. writeBack steps back one slot
 * and overwrites it. getHead and isFlagged read lead 0 and fall back to 0 and true when it is
 * absent.
 */
package com.dallatec.waveform;

/**
 * One ShortFixedBuffer of display points per lead. offset is used as each ring's capacity.
 */
public final class WaveBuffer {
    int offset = 0;

    ShortFixedBuffer[] buffers;

    /**
     * offset becomes each lead's length; the number of leads comes from layout.
     */
    public WaveBuffer(DeviceSession.LeadMode layout, int offset) {
        this.offset = offset;

        int len = DeviceSession.LeadMode.getLeadCount(layout);
        buffers = new ShortFixedBuffer[len];

        if (buffers == null)
            return;

        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new ShortFixedBuffer(this.offset);
        }
    }

    /**
     * Swaps each lead for a copy and takes offset from lead 0's copied capacity.
     */
    private void duplicate() {
        ShortFixedBuffer[] buffers = new ShortFixedBuffer[this.buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            ShortFixedBuffer b = this.buffers[i];
            buffers[i] = new ShortFixedBuffer(b);
        }
        this.buffers = buffers;
        offset = buffers[0].capacity;
    }

    private int getBufferCount() {
        return buffers.length;
    }

    public final void refresh() {
        for (int i = 0; i < getBufferCount(); i++) {
            ShortFixedBuffer ring = buffers[i];
            ring.fill(ring.fillValue);
        }
    }

    private void toggleFlag() {
        boolean circular = !buffers[0].circular;
        setFlag(circular);
    }

    public final void setFlag(boolean scrollable) {
        for (int i = 0; i < getBufferCount(); i++) {
            buffers[i].circular = scrollable;
        }
    }

    public final int getHead() {
        if (null != buffers && null != buffers[0]) {
            return buffers[0].writeIndex;
        } else {
            return 0;
        }
    }

    public final boolean isFlagged() {
        if (null != buffers && null != buffers[0]) {
            return buffers[0].circular;
        } else {
            return true;
        }
    }

    public final void write(short[] data) {

        for (int bi = 0; bi < getBufferCount(); bi++) {
            ShortFixedBuffer ring = buffers[bi];
            short d = data[bi];

            // With 4 slots and writeIndex 3, the value lands in slot 3, writeIndex reaches 4, full
            // is set and the modulo returns it to 0. The circular flag is not read here, so later
            // writes overwrite from slot 0.
            if (ring.writeIndex < ring.data.length) {
                ring.data[ring.writeIndex] = d;
                ring.writeIndex++;
                // marked full once the write position has passed the last slot
                if (ring.writeIndex >= ring.data.length) {
                    ring.full = true;
                }
                ring.writeIndex %= ring.data.length;
            }

        }

    }

    private void writeBack(short[] data) {

        for (int bi = 0; bi < getBufferCount(); bi++) {
            ShortFixedBuffer ring = buffers[bi];
            short d = data[bi];

            // Adding the length before the modulo turns -1 into the last slot, which is 3 with 4
            // slots.
            ring.writeIndex--;
            ring.writeIndex = (ring.writeIndex + ring.data.length)
                    % ring.data.length;

            ring.data[ring.writeIndex] = d;
        }
    }

    /**
     * rCount is passed unchanged to each lead's get.
     */
    private short[] readAt(int rCount) {
        short result[] = new short[getBufferCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = buffers[i].get(rCount);
        }

        return result;
    }

    private ShortFixedBuffer[] getBuffers() {
        return buffers;
    }

    private int getOffset() {
        return offset;
    }

    private static void noop() {
    }
}
