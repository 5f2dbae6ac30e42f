package com.b.filelog;

import com.dalravik.io.stream.RingBuffer;
import com.dalravik.io.stream.TimedEntry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * 音频编码器
 */
public final class Encoder extends OutputStream implements FrameSource {

    static final int SLOT_BITS = 10 * 2 + 2;

    /**
     * The number of samples encoding one byte.
     */
    static final int FRAME_LENGTH = 20;

    /**
     * A template to use while filling the packet buffer.
     */
    public boolean[] template;

    /**
     * A frame represented as a (1, 0) voltage pair.
     */
    static final boolean[] PATTERN_ZERO = { true, false };

    /**
     * A frame represented as a (0, 1) voltage pair.
     */
    static final boolean[] PATTERN_ONE = { false, true };

    /**
     * Stores encoded blocks that have not been read yet.
     */
    public RingBuffer frameBuffer = new RingBuffer(20);

    /**
     * The index in the buffer at which to read the next block.
     */
    public int readIndex = 0;

    /**
     * The timestamp of the last block that was read.
     */
    public long lastTimestamp = 0;

    /**
     * The special value that queues a frame of template bits.
     */
    public static final int END_OF_FRAME = 0xFFFF;

    /**
     * 获取编码器
     */
    public Encoder() {
        // 50 one-pairs make 100 samples, enough for the 36-sample lead-in plus three 20-sample
        // blocks (96).
        this.template = Encoder.createTemplate(50);
        this.readIndex = 0;
        this.lastTimestamp = 0;
    }

    @Override
    public final void close() throws IOException {
        readIndex = 0;
        lastTimestamp = 0;
        frameBuffer.clear();
    }

    /**
     * Same layout as write(int): a zero start pair, 8 data pairs LSB first and a one stop pair, 20
     * samples. For example, 0x05 gives (T,F),(F,T),(T,F),(F,T), five (T,F), then (F,T).
     */
    private void encodeByte(byte inbyte) {
        byte b = inbyte;
        boolean[] block = new boolean[FRAME_LENGTH];
        int bit = 0;
        int value = ((int) b) & 0xFF;

        // 起始位写0
        writeZero(block, bit++ * 2);

        // 写入一个数据
        for (int k = 0; k < 8; ++k) {
            boolean val = (value >> k & 1) == 1;
            if (val) {
                writeOne(block, bit * 2);
            } else {
                writeZero(block, bit * 2);
            }
            bit++;
        }

        // 停止位写1
        writeOne(block, bit * 2);
        frameBuffer.add(block);
    }

    /**
     * Same encoding written into the caller's array from index 0, which needs at least 20 samples.
     */
    private static void fillByte(byte inbyte, boolean[] output) {
        byte b = inbyte;
        boolean[] block = output;
        int bit = 0;
        int value = ((int) b) & 0xFF;

        // 起始位写0
        writeZero(block, bit++ * 2);

        // 写入一个数据
        for (int k = 0; k < 8; ++k) {
            boolean val = (value >> k & 1) == 1;
            if (val) {
                writeOne(block, bit * 2);
            } else {
                writeZero(block, bit * 2);
            }
            bit++;
        }

        // 停止位写1
        writeOne(block, bit * 2);
    }

    /**
     * Writes the <code>1</code> bit to the output signal at the specified bit
     * offset.
     * 
     * @param output
     *            the array to write to
     * @param offset
     *            the write offset
     */
    private static void writeOne(boolean[] output, int offset) {
        // A one bit is (false,true), which patternCode reads as PATTERN_LOW.
        boolean[] pattern = PATTERN_ONE;
        output[offset] = pattern[0];
        output[offset + 1] = pattern[1];
    }

    /**
     * Writes the <code>0</code> bit to the output signal at the specified bit
     * offset.
     * 
     * @param output
     *            the array to write to
     * @param offset
     *            the write offset
     */
    private static void writeZero(boolean[] output, int offset) {
        // A zero bit is (true,false), which patternCode reads as PATTERN_HIGH.
        boolean[] pattern = PATTERN_ZERO;
        output[offset] = pattern[0];
        output[offset + 1] = pattern[1];
    }

    /**
     * Creates a template for a standard-sized packet.
     * 
     * @return the template array
     */
    public static boolean[] createTemplate(int bitsPerPacket) {
        // 不合理的参数
        if (bitsPerPacket <= 0)
            return null;

        // All one-pairs, the idle level the decoder takes as sync header and gap. bitsPerPacket of
        // 0 or less returns null.
        boolean[] template = new boolean[2 * bitsPerPacket];
        for (int i = 0; i < bitsPerPacket; ++i) {
            writeOne(template, 2 * i);
        }
        return template;
    }

    private void flushFrame() {
        // With pendingBits null, this queues the first 20 template samples, 10 idle one-pairs, as
        // one block.
        boolean[] rangeToEncode = getFrameBits();

        // 帧数据放入帧缓存
        frameBuffer.add(rangeToEncode);
    }

    private boolean[] pendingBits = null;

    /**
     * Returns a fresh copy, so later template growth does not change queued blocks. A non-null
     * pendingBits is returned as-is.
     */
    private boolean[] getFrameBits() {
        if (pendingBits == null) {
            boolean[] frame = new boolean[FRAME_LENGTH];
            System.arraycopy(template, 0, frame, 0, frame.length);
            return frame;
        }

        return pendingBits;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // 0xFFFF lies outside 0 to 255, so it never clashes with a data byte, and it queues an
        // idle block instead.
        if (END_OF_FRAME == b) {
            flushFrame();
            return;
        }

        // Only the low 8 bits of other values are encoded.
        byte inbyte = (byte) (b & 0xFF);

        byte output = inbyte;
        boolean[] block = new boolean[FRAME_LENGTH];
        int bit = 0;
        int value = ((int) output) & 0xFF;

        // 起始位写0
        writeZero(block, bit++ * 2);

        // 写入一个数据
        for (int k = 0; k < 8; ++k) {
            boolean val = (value >> k & 1) == 1;
            if (val) {
                writeOne(block, bit * 2);
            } else {
                writeZero(block, bit * 2);
            }
            bit++;
        }

        // 停止位写1
        writeOne(block, bit * 2);

        // Each byte becomes one block, and readFrame takes blocks three at a time.
        frameBuffer.add(block);
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        // A non-null array goes through write(int) byte by byte. null queues three idle blocks,
        // one frame of silence.
        if (b != null) {
            super.write(b);
        } else {
            write(END_OF_FRAME);
            write(END_OF_FRAME);
            write(END_OF_FRAME);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len)
            throws IOException {
        if (b != null) {
            super.write(b, off, len);
        } else {
            write(END_OF_FRAME);
            write(END_OF_FRAME);
            write(END_OF_FRAME);
        }
    }

    @Override
    public boolean readFrame(boolean[] samples) {
        boolean[] output = samples;
        if (output == null) {
            return false;
        }

        // assembleFrame copies output.length samples from template, so template must be at least
        // that long.
        if (output.length > template.length) {
            template = createTemplate((output.length + 1) / 2);
        }

        int index = readIndex;
        long time = lastTimestamp;
        LinkedList<TimedEntry> newSamples = new LinkedList<TimedEntry>();
        // 一帧由三个字节块组成
        for (int i = 0; i < 3; ++i) {
            // Returns false with readIndex unchanged on a gap or an older entry, so a partial
            // frame is retried later.
            TimedEntry sample = frameBuffer.get(index);
            if (sample == null) {
                return false;
            }

            if (sample.timestamp < time)
                return false;

            time = sample.timestamp;
            if (++index >= frameBuffer.capacity) {
                index = 0;
            }
            newSamples.add(sample);
        }

        if (newSamples.size() == 3) {
            // 完整的一帧数据则转换为协议数据
            assembleFrame(output, newSamples);

            // Update the read index and timestamp.
            readIndex = index;
            lastTimestamp = time;
            return true;
        }

        return false;
    }

    /**
     * Like readFrame but with no null check or template growth. output must hold at least 96
     * samples and be no longer than template.
     */
    private boolean readFrameInternal(boolean samples[]) {

        boolean[] output = samples;
        int index = readIndex;
        long time = lastTimestamp;
        LinkedList<TimedEntry> newSamples = new LinkedList<TimedEntry>();
        for (int i = 0; i < 3; ++i) {
            TimedEntry sample = frameBuffer.get(index);
            if (sample == null)
                return false;

            if (sample.timestamp < time)
                return false;

            time = sample.timestamp;
            if (++index >= frameBuffer.capacity) {
                index = 0;
            }
            newSamples.add(sample);
        }

        if (newSamples.size() == 3) {
            // 完整的一帧数据则转换为协议数据
            assembleFrame(output, newSamples);

            // Update the read index and timestamp.
            readIndex = index;
            lastTimestamp = time;
            return true;
        }

        return false;
    }

    /**
     * Fills output with idle one-pairs, then lays the three blocks from sample 36. 36 samples are
     * 18 idle pairs: 10 for the sync header, leaving 8 as a gap, under the 10 misses that force a
     * resync. output needs at least 96 samples.
     */
    public void assembleFrame(boolean[] output, LinkedList<TimedEntry> samples) {
        // 根据模型先填充
        System.arraycopy(template, 0, output, 0, output.length);

        int offset = 0;
        for (TimedEntry e : samples) {
            boolean[] inbool = (boolean[]) e.payload;
            int len = inbool.length;
            // Blocks are placed back to back, since the decoder resyncs on any gap after the first
            // byte.
            System.arraycopy(inbool, 0, output, 36 + offset, len);
            offset += len;
        }
    }

    static enum Direction {
        Read, Write;
    }
}
