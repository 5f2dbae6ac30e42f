/*
 * Turns microphone PCM into bits by run-length decoding the sign of each sample. Chunks are copied
 * into micRing, and takeBits() consumes at most one new entry per call. Each sample maps to
 * polarity or its opposite, and a run closes whenever the level changes. mergeRuns() repairs runs
 * of invalid length from their neighbours, and emitBits() turns each run of 2–3 samples into one
 * bit and 4–5 samples into two, queueing them in bitQueue for takeBits(). drainMicRing() and
 * chunkToFrames() instead regroup samples into 1200-sample frames in frameRing for
 * consumeFrameRing().
 */
package com.dalravik.io.stream;

import android.text.format.Time;

import com.dalravik.io.StorageApp;
import com.b.filelog.LogFileWriter;

import java.util.ArrayList;
import java.util.LinkedList;

public final class UartDecoder {

    RingBuffer frameRing;
    /**
     * Holds the tail of the last regroup that did not fill a whole 1200-sample frame, at most 1199
     * samples.
     */
    final short[] pending;
    int pendingCount;
    /**
     * Run still being extended by decodeSample; it enters runs only when the level changes.
     */
    private PairState currentRun;
    /**
     * Closed runs not yet judged; mergeRuns leaves the last two here as context.
     */
    private ArrayList runs;
    int pendingZeroCount;
    boolean polarity;
    boolean opposite;
    int minBitLen;
    int shortMax;
    int mediumMax;
    int longMax;
    /**
     * Decoded Boolean bits; every access locks on the list itself.
     */
    LinkedList bitQueue;
    RingBuffer micRing;
    int micIndex;
    long micLastTime;
    int frameIndex;
    long frameLastTime;
    static final int FRAME_SIZE = 1200;
    static final Boolean[] HIGH_BIT = { true };
    static final Boolean[] HIGH_PAIR = { true, true };
    static final Boolean[] LOW_BIT = { false };
    static final Boolean[] LOW_PAIR = { false, false };

    boolean decoding;
    LogFileWriter micLog;
    LogFileWriter ioLog;

    UartDecoder(boolean polarity) {
        // Run lengths below minBitLen (2) or above longMax (5) are invalid; lengths up to shortMax
        // (3) give one bit, and 4 to 5 give two.
        this.shortMax = 3;
        this.mediumMax = 4;
        this.longMax = 5;
        this.decoding = false;
        this.minBitLen = 2;
        this.shortMax = 3;
        this.micRing = new RingBuffer(200);
        this.micIndex = 0;
        this.micLastTime = 0L;
        this.frameRing = new RingBuffer(200);
        this.frameIndex = 0;
        this.frameLastTime = 0L;
        this.pending = new short[1200];
        this.pendingCount = 0;
        this.currentRun = new PairState();
        this.runs = new ArrayList();
        this.pendingZeroCount = 0;
        this.bitQueue = new LinkedList();
        this.setPolarity(polarity);
    }

    private void openLogs() {
        Time now = new Time();
        now.setToNow();
        this.ioLog = new LogFileWriter(StorageApp.storageRoot + now.format2445() + "_uart_io.txt");
        this.micLog = new LogFileWriter(StorageApp.storageRoot + now.format2445() + "_uart_mic.txt");
    }

    /**
     * Copies the samples, so the caller may reuse its buffer after the call.
     */
    private void pushMicChunk(short[] buffer, int offset, int count) {
        short[] chunk = new short[count];
        System.arraycopy(buffer, offset, chunk, 0, count);
        this.micRing.addShorts(chunk);
    }


    private void consumeMicRing() {
        TimedEntry result = this.micRing.get(this.micIndex);
        if (result == null) {
            return;
        }
        // An entry older than the last one consumed is treated as not yet refilled, so the index
        // stays put and the next call retries the same slot.
        if (result.timestamp < this.micLastTime) {
            return;
        }
        this.micLastTime = result.timestamp;
        this.micIndex += 1;
        if (this.micIndex >= this.micRing.capacity) {
            this.micIndex = 0;
        }
        short[] chunk = (short[]) result.payload;
        for (int idx = 0; idx < chunk.length; ++idx) {
            short sample = chunk[idx];
            this.decodeSample(sample);
        }
        this.mergeRuns();
    }

    private void drainMicRing() {
        TimedEntry result = this.micRing.get(this.micIndex);
        if (result == null) {
            return;
        }
        if (result.timestamp < this.micLastTime) {
            return;
        }
        this.micLastTime = result.timestamp;
        this.micIndex += 1;
        if (this.micIndex >= this.micRing.capacity) {
            this.micIndex = 0;
        }
        short[] chunk = (short[]) result.payload;
        // Example: 500 pending samples plus a 2000-sample chunk make 2500, giving two 1200-sample
        // frames and 100 samples carried back into pending.
        short[] merged = new short[chunk.length + this.pendingCount];
        int writeIndex = 0;
        if (this.pendingCount > 0) {
            System.arraycopy(this.pending, 0, merged, 0, this.pendingCount);
            writeIndex = this.pendingCount;
            this.pendingCount = 0;
        }
        System.arraycopy(chunk, 0, merged, writeIndex, chunk.length);

        int offset = 0;
        int frameCount = merged.length / 1200;
        for (int idx = 0; idx < frameCount; ++idx) {
            short[] frame = new short[1200];
            System.arraycopy(merged, offset, frame, 0, frame.length);
            offset += 1200;
            this.frameRing.addShorts(frame);
        }

        int remaining = merged.length % 1200;
        if (remaining > 0) {
            System.arraycopy(merged, offset, this.pending, 0, remaining);
            this.pendingCount = remaining;
        }
    }

    private void consumeFrameRing() {
        TimedEntry result = this.frameRing.get(this.frameIndex);
        if (result == null) {
            return;
        }
        if (result.timestamp < this.frameLastTime) {
            return;
        }
        this.frameLastTime = result.timestamp;
        this.frameIndex += 1;
        if (this.frameIndex >= this.frameRing.capacity) {
            this.frameIndex = 0;
        }
        short[] frame = (short[]) result.payload;
        for (int idx = 0; idx < frame.length; ++idx) {
            short sample = frame[idx];
            this.decodeSample(sample);
        }
        this.mergeRuns();
    }

    /**
     * Same regrouping as drainMicRing for a caller-supplied chunk; only its first sampleCount
     * samples are used.
     */
    private void chunkToFrames(short[] chunk, int sampleCount) {
        short[] merged = new short[sampleCount + this.pendingCount];
        int writeIndex = 0;
        if (this.pendingCount > 0) {
            System.arraycopy(this.pending, 0, merged, 0, this.pendingCount);
            writeIndex = this.pendingCount;
            this.pendingCount = 0;
        }
        System.arraycopy(chunk, 0, merged, writeIndex, sampleCount);

        int offset = 0;
        int frameCount = merged.length / 1200;
        for (int idx = 0; idx < frameCount; ++idx) {
            short[] frame = new short[1200];
            System.arraycopy(merged, offset, frame, 0, frame.length);
            offset += 1200;
            this.frameRing.addShorts(frame);
        }

        int remaining = merged.length % 1200;
        if (remaining > 0) {
            System.arraycopy(merged, offset, this.pending, 0, remaining);
            this.pendingCount = remaining;
        }
    }

    /**
     * Processes at most one micRing entry per call, then drains every queued bit. Returns null
     * rather than an empty array when nothing is queued. Bits from the last two runs stay pending
     * until later runs arrive.
     */
    public final synchronized boolean[] takeBits() {
        long start = System.currentTimeMillis();
        TimedEntry result = this.micRing.get(this.micIndex);
        if (result != null && result.timestamp >= this.micLastTime) {
            this.micLastTime = result.timestamp;
            this.micIndex += 1;
            if (this.micIndex >= this.micRing.capacity) {
                this.micIndex = 0;
            }

            short[] chunk = (short[]) result.payload;
            for (int idx = 0; idx < chunk.length; ++idx) {
                short sample = chunk[idx];
                this.decodeSample(sample);
            }

            this.mergeRuns();
        }

        LinkedList linkedList = this.bitQueue;
        synchronized(linkedList) {
            if (this.bitQueue.isEmpty()) {
                return null;
            }

            int size = this.bitQueue.size();
            boolean[] bits = new boolean[size];
            for (int idx = 0; idx < size; ++idx) {
                bits[idx] = (Boolean)this.bitQueue.poll();
            }

            long end = System.currentTimeMillis();
            return bits;
        }
    }
    /**
     * Closes both logs, then discards all run, bit and ring state, so decoding restarts from the
     * first ring slot.
     */
    public final synchronized void reset() {
        if (this.micLog != null) {
            this.micLog.close();
        }
        if (this.ioLog != null) {
            this.ioLog.close();
        }
        this.currentRun.reset();
        this.runs.clear();
        this.pendingZeroCount = 0;
        LinkedList linkedList = this.bitQueue;
        synchronized(linkedList) {
            this.bitQueue.clear();
        }
        this.pendingCount = 0;
        this.micIndex = 0;
        this.micLastTime = 0L;
        if (this.micRing != null) {
            this.micRing.clear();
        }
        this.frameIndex = 0;
        this.frameLastTime = 0L;
        if (this.frameRing != null) {
            this.frameRing.clear();
        }
    }

    /**
     * polarity is the bit for positive samples, and opposite the bit for negative ones.
     */
    public final void setPolarity(boolean value) {
        this.polarity = value;
        this.opposite = !value;
    }

    // Zero samples are counted and added to the current run once the next non-zero sample arrives.
    private void decodeSample(short sample) {
        // Example with polarity true: samples 5, 7, -3 close a true run of 2 and open a false run
        // of 1. A zero stretch of any length adds just one sample, to whichever run the next
        // non-zero sample extends or opens.
        boolean bit = true;
        if (sample < 0) {
            bit = this.opposite;
        } else if (sample <= 0) {
            ++this.pendingZeroCount;
            return;
        } else {
            bit = this.polarity;
        }

        if (this.currentRun.active != bit) {
            // A copy is stored because currentRun itself is reused for the new run.
            this.runs.add(new PairState(this.currentRun));
            this.currentRun.active = bit;
            this.currentRun.count = 1;
        } else {
            this.currentRun.count++;
        }

        if (this.pendingZeroCount > 0) {
            this.currentRun.count++;
            this.pendingZeroCount = 0;
        }
    }


    private void mergeRuns() {
        int count = this.runs.size();
        if (count < 3) {
            return;
        }

        // Each closed run is judged once, as the first of a window; the last two are kept and
        // become the first two of the next call. Repairs change counts in place, so a run fixed as
        // second is judged later with its new length. Example: lengths 3, 1, 3 at levels high,
        // low, high set the 1 to 2, and the first 3 emits one bit.
        for (int idx = 0; idx < count - 2; ++idx) {
            PairState first = (PairState) this.runs.get(idx);
            PairState second = (PairState) this.runs.get(idx + 1);
            PairState third = (PairState) this.runs.get(idx + 2);
            if (this.mergeShortRun(first, second, third)) {
                this.emitBits(first);
            }
        }

        // Keep the last two runs as context for the next call.
        PairState last = (PairState) this.runs.get(count - 2);
        PairState tail = (PairState) this.runs.get(count - 1);
        this.runs.clear();
        this.runs.add(last);
        this.runs.add(tail);
    }

    // Returns false when the first run has an invalid length; otherwise repairs an invalid middle run.
    private boolean mergeShortRun(PairState first, PairState second, PairState third) {
        // An invalid first run is dropped: it is neither emitted nor repaired.
        if (this.isInvalidLength(first.count)) {
            return false;
        }

        if (!this.isInvalidLength(second.count)) {
            return true;
        }

        if (!this.isInvalidLength(third.count)) {
            // With third valid, a bad middle run between two runs of the other level is forced to
            // minBitLen. Otherwise it is folded into the shorter neighbour, which can then exceed
            // longMax and emit nothing. When third is also invalid, nothing changes.
            if (first.active == third.active && first.active != second.active) {
                second.count = this.minBitLen;
            } else if (first.count < third.count) {
                first.count += second.count;
            } else {
                third.count += second.count;
            }
        }

        return true;
    }

    private void emitBits(PairState run) {
        Boolean[] pattern = null;
        // Runs reaching here have at least minBitLen samples, so 2–3 give one bit and 4–5 give
        // two; longer runs emit nothing.
        if (run.count <= this.shortMax) {
            pattern = run.active ? HIGH_BIT : LOW_BIT;
        } else if (run.count <= this.longMax) {
            pattern = run.active ? HIGH_PAIR : LOW_PAIR;
        }

        if (pattern == null) {
            return;
        }

        LinkedList linkedList = this.bitQueue;
        synchronized(linkedList) {
            for (int idx = 0; idx < pattern.length; ++idx) {
                this.bitQueue.add(pattern[idx]);
            }
            return;
        }
    }

    private boolean isInvalidLength(int count) {
        return count < this.minBitLen || count > this.longMax;
    }

}
