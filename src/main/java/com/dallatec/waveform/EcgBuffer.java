/*
 * Keeps a rolling window of multi-lead samples, one ShortRingBuffer per lead, each sized to
 * sampleRate times a count of seconds. write advances every ring together, so all leads share one
 * head and count. Readers take a snapshot with copy, shrink it with trim and read frames through
 * readAt. Locks are taken on this instance before any ring.
 */
package com.dallatec.waveform;

import com.b.device.DeviceConfig;

/**
 * Holds raw samples per lead, one ShortRingBuffer per lead, with every ring sized to the same capacity.
 */
public final class EcgBuffer {
    /**
     * Seconds, not samples: at a sample rate of 250 this gives 7500 slots per lead.
     */
    static int defaultCapacity = 30;// 默认30秒

    int capacity = 0;

    ShortRingBuffer[] channels;

    DeviceSession.LeadMode layout;

    /**
     * Holds the seconds value passed to the constructor, not a sample count.
     */
    int packSize;

    private EcgBuffer(EcgBuffer src) {
        channels = src.cloneChannels();
        this.layout = src.layout;
        capacity = src.getCapacity();
        this.packSize = src.packSize;
    }

    public EcgBuffer(DeviceConfig collector) {
        this(defaultCapacity, collector);
    }

    private EcgBuffer(int capacity, DeviceConfig collector) {
        this.packSize = capacity;
        this.capacity = collector.sampleRate * capacity;

        layout = collector.lead;
        int len = DeviceSession.LeadMode.getLeadCount(layout);

        channels = new ShortRingBuffer[len];

        if (channels == null)
            return;

        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ShortRingBuffer(this.capacity);
        }
    }

    /**
     * 修剪无用数据
     */
    public final void trim() {
        // Rings that are not full get an array holding only slots 0 to size()-1, and head returns
        // to 0; a 7500-slot ring holding 1200 samples becomes 1200 slots.
        synchronized (this) {
            if (null != channels) {
                for (int i = 0; i < channels.length; i++) {
                    ShortRingBuffer channel = channels[i];
                    if (!channel.isFull()) {
                        synchronized (channel) {
                            short[] temp = new short[channel.size()];
                            System.arraycopy(channel.buffer, 0, temp, 0,
                                    channel.size());
                            channel.buffer = temp;
                            channel.head = 0;
                        }
                    }
                }

                // 甚至还缩少了
                this.capacity = channels[0].size();
            }
        }
    }

    /**
     * New empty rings use the current capacity, which after trim is the trimmed size rather than
     * the original one.
     */
    public final synchronized void reset() {
        if (null != channels) {
            for (int i = 0; i < channels.length; i++) {
                this.channels[i] = new ShortRingBuffer(this.capacity);
            }
        }
    }

    public final int getCapacity() {
        synchronized (this) {
            return capacity;
        }
    }

    private DeviceSession.LeadMode getLayout() {
        return this.layout;
    }

    /**
     * data needs one value per lead in lead order; a shorter array throws after earlier leads were
     * already written. count is capped at the array length once the ring has filled.
     */
    public final void write(short[] data) {
        synchronized (this) {
            for (int i = 0; i < channels.length; i++) {
                ShortRingBuffer ring = channels[i];
                short d = data[i];
                synchronized (ring) {
                    ring.buffer[ring.head] = d;
                    // in case overflow
                    ring.count++;
                    if (ring.count > ring.buffer.length) {
                        ring.count = ring.buffer.length;
                    }

                    ring.advance();
                }
            }
        }
    }

    private void describe() {
        for (int i = 0; i < channels.length; i++) {
            ShortRingBuffer fe = channels[i];
            new StringBuilder("point=").append(fe.head).append(",len=").append(fe.count);
            for (int j = 0; j < fe.buffer.length; j++) {
                new StringBuilder("mdata[").append(j).append("]=").append(fe.buffer[j]);
            }
        }
    }


    /**
     * The result is indexed [lead][sample], each row taken from that lead's getRecent(rCount).
     */
    private short[][] readAll(int rCount) {
        synchronized (this) {
            short result[][] = new short[this.channels.length][];
            for (int j = 0; j < channels.length; j++) {
                ShortRingBuffer ring = channels[j];
                result[j] = ring.getRecent(rCount);
            }

            return result;
        }
    }

    public final EcgBuffer copy() {
        synchronized (this) {
            EcgBuffer snapshot = new EcgBuffer(this);
            return snapshot;
        }
    }

    /**
     * idx counts from head: slot (idx + head + length) % length, so with 5 slots and head 3, idx 4
     * reads slot 2. A zero-length ring, which trim leaves when size() was 0, makes the modulo
     * throw ArithmeticException.
     */
    public final short[] readAt(int idx) {
        synchronized (this) {
            short rtn[] = new short[this.channels.length];
            for (int j = 0; j < channels.length; j++) {
                ShortRingBuffer ring = channels[j];
                rtn[j] = ring.buffer[(idx + ring.head + ring.buffer.length)
                        % ring.buffer.length];
            }
            return rtn;
        }
    }

    /**
     * Each ring is copied through the ShortRingBuffer copy constructor into a new array.
     */
    private ShortRingBuffer[] cloneChannels() {
        ShortRingBuffer[] source = getChannels();
        ShortRingBuffer[] newChannels = new ShortRingBuffer[source.length];
        for (int i = 0; i < newChannels.length; i++) {
            ShortRingBuffer ring = source[i];
            newChannels[i] = new ShortRingBuffer(ring);
        }

        return newChannels;
    }

    private ShortRingBuffer[] getChannels() {
        synchronized (this) {
            return channels;
        }
    }
}
