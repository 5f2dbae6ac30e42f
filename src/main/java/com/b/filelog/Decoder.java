/*
 * Decodes a stream of two-sample bit pairs into bytes and serves them through InputStream.read.
 * feedSamples runs a two-state machine. While synchronizing, it looks for ten consecutive (false,
 * true) pairs; while reading, it takes 20-sample frames of a (true, false) start pair, eight data
 * pairs least significant bit first, and a (false, true) stop pair, appending each byte to a
 * timestamped ring buffer that read walks by readIndex and lastTimestamp. Samples too few to form
 * a frame are kept in samples and pending under lock and prepended on the next call. resetDecoder
 * returns to synchronizing and reports inactivity, while close also empties the buffer and
 * carry-over.
 */
package com.b.filelog;

import static com.b.filelog.AudioCodec.PATTERN_BOTH;
import static com.b.filelog.AudioCodec.PATTERN_HIGH;
import static com.b.filelog.AudioCodec.PATTERN_LOW;
import static com.b.filelog.AudioCodec.PATTERN_NONE;
import static com.b.filelog.AudioCodec.patternCode;

import com.dalravik.io.stream.RingBuffer;
import com.dalravik.io.stream.TimedEntry;
import com.b.filelog.AudioCodec.DecodeState;

import java.io.IOException;
import java.io.InputStream;

/**
 * 音频解码器
 */
public final class Decoder extends InputStream implements SampleSink {

    /**
     * Called through setActiveState with true once a sync header completes and false on reset.
     */
    public interface ActiveListener {
        public void onActiveChanged(final boolean active);
    }

    public boolean debugSync = false;
    public boolean debugRead = false;

    /**
     * Public, so AudioCodec can set it directly; while null, changes are tracked but not reported.
     */
    public ActiveListener listener;

    /**
     * Stores bytes that have been decoded but not read by the consumer.
     */
    public RingBuffer buffer = new RingBuffer(2048);

    /**
     * The index in the buffer at which to read the next byte.
     */
    public int readIndex = 0;

    /**
     * The timestamp of the last byte that was read.
     */
    public long lastTimestamp = 0;

    /**
     * The current decoder state.
     */
    public DecodeState state = DecodeState.STATE_SYNCHRONIZE;

    /**
     * A lock that must be held while accessing the underlying sample list.
     */
    public Object lock = new Object();

    /**
     * Buffers incoming samples for processing.
     */
    public boolean[] samples = null;

    /**
     * The number of input samples present in the sample array.
     */
    public int pending = 0;

    /**
     * The length in bits of a sync header.
     */
    static final int SYNC_LENGTH = 10;

    /**
     * The number of bit slots skipped while waiting for a read header.
     */
    public int missedBits = 0;

    /**
     * Whether a read header has been found since the last synchronization.
     */
    public boolean frameStarted = false;

    /**
     * Last value given to setActiveState, used to suppress repeated notifications; close clears it
     * without notifying.
     */
    private boolean activeState = false;

    private ActiveListener getListener() {
        return listener;
    }

    private void setListener(ActiveListener listener) {
        this.listener = listener;
    }

    /**
     * The carry-over never exceeds 19 samples, because feedSamples stores only runs shorter than
     * 20, so this array has ample room.
     */
    public Decoder() {
        samples = new boolean[10204];
    }

    /**
     * Moves the read position to the slot at buffer.latestIndex and adopts that slot's timestamp,
     * skipping older entries; an empty slot leaves both unchanged.
     */
    private void updateReadIndex() {
        int index = buffer.latestIndex;
        TimedEntry entry = buffer.get(index);
        if (entry != null) {
            lastTimestamp = entry.timestamp;
            readIndex = index;
        }
    }

    /**
     * Returns the next decoded byte as 0 to 255. An empty slot, or an entry older than the last
     * byte read, yields -1 and leaves the position unchanged, so a later call sees any byte added
     * since.
     */
    @Override
    public final int read() throws IOException {
        TimedEntry byteEntry = buffer.get(readIndex);
        if (byteEntry == null)
            return -1;

        if (byteEntry.timestamp >= lastTimestamp) {
            this.lastTimestamp = byteEntry.timestamp;
            this.readIndex++;
            // Wraps to slot 0 at buffer.capacity, following the ring.
            if (readIndex >= buffer.capacity)
                readIndex = 0;

            // Payloads are Byte objects because appendByte boxes each decoded value.
            return ((Byte) byteEntry.payload).byteValue() & 0xFF;
        }

        return -1;
    }

    /**
     * A sample array may end mid-frame; the unprocessed tail is carried in samples so the next
     * call continues from it.
     */
    @Override
    public void feedSamples(boolean[] smpls) {
        if (smpls == null)
            return;

        boolean[] ss = smpls;
        int slen = ss.length;
        // Prepends the carried tail; for example, 7 carried samples plus 100 new ones give a
        // 107-sample array scanned from the start.
        if (pending != 0) {
            slen = smpls.length + pending;
            ss = new boolean[slen];
            synchronized (lock) {
                System.arraycopy(samples, 0, ss, 0, pending);
                System.arraycopy(smpls, 0, ss, pending, smpls.length);
                pending = 0;
            }
        }

        // Below 20 samples neither a header nor a frame fits, so everything is carried.
        if (slen < 2 * SYNC_LENGTH) {
            synchronized (lock) {
                pending = slen;
                System.arraycopy(ss, 0, samples, 0, pending);
            }
            return;
        }

        final int phaseoffset = 2 * SYNC_LENGTH;
        // 从数据中开始分析
        for (int i = 0; i < slen; ) {

            // Each state looks at most 20 samples ahead of i, so a tail shorter than 20 is carried
            // rather than read past the end.
            if (slen - i < phaseoffset) {
                synchronized (lock) {
                    pending = slen - i;
                    System.arraycopy(ss, i, samples, 0, pending);
                }
                return;
            }

            switch (state) {
                case STATE_SYNCHRONIZE: {
                    // A miss advances only one sample, so a header can be found at either pair
                    // alignment.
                    boolean findhead = isSyncPair(ss[i], ss[i + 1]);
                    if (debugSync) {
                        new StringBuilder(
                                "addVoltageArray--------   STATE_SYNCHRONIZE   findhead=")
                                .append(findhead).append(",countDataPoint=")
                                .append(i);
                    }

                    if (findhead) {
                        boolean broken = false;
                        int c = 1;
                        // Counts further (false, true) pairs; c reaches 10 only when the whole
                        // 20-sample header matches.
                        while (c < SYNC_LENGTH && !broken) {
                            int offset = c * 2;
                            if (patternCode(ss[i + offset],
                                    ss[i + offset + 1]) == PATTERN_LOW) {
                                c++;

                                // 如果数据流比较短则中断此次执行
                                if (i + offset + 2 > slen)
                                    broken = true;

                            } else {
                                broken = true;
                            }
                        }

                        // Skips the matched pairs. With c = 4 the scan resumes 8 samples on, still
                        // synchronizing; with c = 10 it passes the header and switches to reading.
                        i += c * 2;
                        if (c >= SYNC_LENGTH) {
                            state = DecodeState.STATE_READ;
                            setActiveState(true);
                        }
                    } else {
                        // 为找到头则偏移一位
                        i++;
                    }
                    break;
                }

                case STATE_READ: {

                    boolean findhead = isReadPair(ss[i], ss[i + 1]);

                    if (debugRead) {
                        new StringBuilder(
                                "addVoltageArray--------   STATE_READ   findhead=")
                                .append(findhead).append(",countDataPoint=")
                                .append(i);
                    }

                    if (findhead) {
                        frameStarted = true;

                        // 开始读8个数据位
                        int val = 0;
                        boolean broken = false;

                        // Bit c sits at samples i + 2c + 2 and i + 2c + 3. A (false, true) pair
                        // sets it, (true, false) leaves it zero, and any other pair breaks the
                        // frame. For example, pairs one, zero, one followed by five zeros give 1 +
                        // 4 = 5.
                        for (int c = 0; c < 8 && !broken; ++c) {
                            int offset = i + (c + 1) * 2;
                            switch (patternCode(ss[offset], ss[offset + 1])) {
                                case PATTERN_BOTH:
                                    broken = true;
                                    continue;

                                case PATTERN_NONE:
                                    broken = true;
                                    continue;

                                case PATTERN_LOW:
                                    // No break here: control falls into the PATTERN_HIGH case and
                                    // continues with the next bit.
                                    val += 1 << c;

                                case PATTERN_HIGH:
                                    continue;
                            }
                        }

                        // The stop pair at i + 18 must be a sync pair; otherwise the byte is
                        // dropped and the decoder resynchronizes.
                        int offset = i + (8 + 1) * 2;
                        if (!broken) {
                            boolean sp = isSyncPair(ss[offset], ss[offset + 1]);
                            if (sp) {
                                appendByte((byte) val);
                            } else {
                                // 未检测到同步的停止位
                                resetDecoder();
                            }

                        } else {
                            // 不能完整读出数据位信息
                            resetDecoder();
                        }

                        // Moves past the 20-sample frame in all three outcomes.
                        i += phaseoffset;
                    } else {
                        // A missing header after at least one frame means sync was lost, so the
                        // decoder resets and rescans from the same i.
                        if (frameStarted) {
                            // 读数据未完成时即未匹配出读取头信息
                            resetDecoder();
                        } else {
                            // 没有协议中规定的读取头，则偏移两位
                            i += 2;

                            // 累计未同步的数据点
                            missedBits++;
                            // Before the first frame, up to ten two-sample steps may pass without
                            // a header before the decoder resynchronizes.
                            if (missedBits >= SYNC_LENGTH) {
                                // 丢失同步，则需要重新进入同步阶段
                                resetDecoder();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears frame progress and the miss count, then reports inactive; carried samples and already
     * decoded bytes are kept.
     */
    public void resetDecoder() {
        state = DecodeState.STATE_SYNCHRONIZE;
        frameStarted = false;
        missedBits = 0;

        if (debugSync)
            getClass().getSimpleName();

        setActiveState(false);
    }

    @Override
    public final void close() throws IOException {
        // InputStream.close does nothing, so the real work is the resets below. activeState is
        // cleared directly, so the listener hears nothing.
        super.close();

        readIndex = 0;
        lastTimestamp = 0;
        buffer.clear();

        synchronized (lock) {
            state = DecodeState.STATE_SYNCHRONIZE;
            pending = 0;
            missedBits = 0;
            frameStarted = false;
            activeState = false;
        }
    }

    /**
     * Only a change is reported: the sequence true, true, false calls the listener twice.
     */
    public final void setActiveState(final boolean state) {
        if (listener != null && activeState != state) {
            listener.onActiveChanged(state);
        }
        activeState = state;
    }

    @Override
    public final int available() throws IOException {
        // Reports 0 however many bytes are buffered, so availability can only be learned through
        // read.
        return 0;
    }

    private void appendByte(byte inbyte) {
        buffer.add(Byte.valueOf(inbyte));
    }

    /**
     * True only for (false, true), code PATTERN_LOW. Encoder writes this pair for a one bit, for
     * its stop bit and as template fill; ten in a row form the sync header.
     */
    public static boolean isSyncPair(boolean firstHalf, boolean secondHalf) {
        if (!firstHalf
                && patternCode(firstHalf, secondHalf) == PATTERN_LOW)
            return true;

        return false;
    }

    /**
     * True only for (true, false), the pair Encoder writes for a zero bit and for its start bit.
     */
    private static boolean isReadPair(boolean firstHalf, boolean secondHalf) {
        if (!firstHalf
                || patternCode(firstHalf, secondHalf) != PATTERN_HIGH)
            return false;

        return true;
    }
}
