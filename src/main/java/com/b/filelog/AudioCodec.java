/*
 * Holds a Decoder and an Encoder as one CodecStreams pair, along with static helpers for the
 * two-sample bit encoding that both use. patternCode maps a sample pair to one of four codes, and
 * the sync and read checks compare against PATTERN_LOW and PATTERN_HIGH. The private decodeSamples
 * and readFrame methods follow the same steps as Decoder.feedSamples and Encoder.readFrame. They
 * work directly on the public fields of the held decoder and encoder, so they share those objects'
 * buffers, indices and lock. close closes the decoder and then the encoder.
 */
package com.b.filelog;

import com.dalravik.io.stream.TimedEntry;

import java.io.IOException;
import java.util.LinkedList;

public final class AudioCodec implements CodecStreams {
    public static final boolean DEBUG_ENABLED = true;

    public static final boolean DEBUG_VERBOSE = false;

    public static final boolean CHECKSUM_ENABLED = true;

    /**
     * The reserved bit.
     */
    public static final boolean RESERVED_FLAG = false;

    /**
     * Public and also returned by getDecoder, so outside callers and decodeSamples change the same
     * decoder state.
     */
    public Decoder decoder;

    public Encoder encoder;

    private final int sampleRate;

    /**
     * Equals the length of the carry-over sample array that each Decoder allocates.
     */
    private final int sampleBufferSize;

    /**
     * Bit pattern: 00.
     */
    public static final int PATTERN_NONE = 0;

    /**
     * Bit pattern: 01.
     */
    public static final int PATTERN_LOW = 1;

    /**
     * Bit pattern: 10.
     */
    public static final int PATTERN_HIGH = 2;

    /**
     * Bit pattern: 11.
     */
    public static final int PATTERN_BOTH = 3;

    /**
     * The number of bits in a sync header.
     */
    public static final int SYNC_BITS = 10;

    /**
     * Represents the current interpretation state.
     */
    public static enum DecodeState {
        /**
         * STATE_SYNCHRONIZE scans for ten consecutive sync pairs; STATE_READ decodes 20-sample
         * byte frames until a reset sends it back.
         */
        STATE_SYNCHRONIZE, STATE_READ
    }

    /**
     * A packet containing a single false bit.
     */
    static final boolean[] SINGLE_FALSE = new boolean[] { false };

    /**
     * A packet containing two false bits.
     */
    static final boolean[] DOUBLE_FALSE = new boolean[] { false, false };

    /**
     * A packet containing a single true bit.
     */
    static final boolean[] SINGLE_TRUE = new boolean[] { true };

    /**
     * A packet containing two true bits.
     */
    static final boolean[] DOUBLE_TRUE = new boolean[] { true, true };

    /**
     * The constructor body runs after the field initializers at the end of the class, so enabled
     * ends up true whatever those initializers say.
     */
    public AudioCodec() {
        this.sampleRate = 44100;
        this.sampleBufferSize = 10204;
        this.enabled = true;
        this.readCount = 0;
        decoder = new Decoder();
        encoder = new Encoder();
    }

    /**
     * 设置解码器变化的监听器
     */
    private void setDecoderListener(Decoder.ActiveListener listener) {
        // The listener hears Decoder.setActiveState changes, but only when the active flag
        // actually flips.
        decoder.listener = listener;
    }

    /**
     * 解码器更新buffer读取位置
     */
    private void updateDecoderIndex() {
        // Moves the decoder's read position to the slot at buffer.latestIndex and adopts that
        // slot's timestamp, so the next Decoder.read starts there and earlier entries are passed
        // over. If that slot holds no entry, nothing changes.
        int index = decoder.buffer.latestIndex;
        TimedEntry entry = decoder.buffer.get(index);
        if (entry != null) {
            decoder.lastTimestamp = entry.timestamp;
            decoder.readIndex = index;
        }
    }

    @Override
    public void close() throws IOException {
        // If decoder.close throws, the exception leaves the method before encoder.close runs.
        decoder.close();
        encoder.close();
    }

    @Override
    public Decoder getDecoder() {
        return decoder;
    }

    @Override
    public Encoder getEncoder() {
        return encoder;
    }

    /**
     * Adds a new sequence of samples to the end of the sample buffer.
     */
    private void decodeSamples(boolean[] smpls) {
        // Same algorithm as Decoder.feedSamples, run from outside on the decoder's fields; decoded
        // bytes are added straight to decoder.buffer.
        Decoder self = decoder;
        boolean[] samples = smpls;
        if (samples == null)
            return;

        boolean[] ss = samples;
        int slen = ss.length;
        // Samples held back by the previous call go in front of the new ones, so a frame split
        // across two calls is still seen whole.
        if (self.pending != 0) {
            slen = samples.length + self.pending;
            ss = new boolean[slen];
            synchronized (self.lock) {
                System.arraycopy(self.samples, 0, ss, 0, self.pending);
                System.arraycopy(samples, 0, ss, self.pending, samples.length);
                self.pending = 0;
            }
        }

        // Fewer than 20 samples cannot hold a sync header or a byte frame, so all of them are held
        // for the next call.
        if (slen < 2 * Decoder.SYNC_LENGTH) {
            synchronized (self.lock) {
                self.pending = slen;
                System.arraycopy(ss, 0, self.samples, 0, self.pending);
            }
            return;
        }

        final int phaseoffset = 2 * Decoder.SYNC_LENGTH;
        // 从数据中开始分析
        for (int i = 0; i < slen;) {

            // Every step below reads at most 20 samples from i, so stopping when fewer remain
            // keeps the indices in range; the tail waits in decoder.samples.
            if (slen - i < phaseoffset) {
                synchronized (self.lock) {
                    self.pending = slen - i;
                    System.arraycopy(ss, i, self.samples, 0, self.pending);
                }
                break;
            }

            switch (self.state) {
                case STATE_SYNCHRONIZE: {
                    boolean syncPair = Decoder.isSyncPair(ss[i], ss[i + 1]);
                    if (self.debugSync) {
                        new StringBuilder(
                                "addVoltageArray--------   STATE_SYNCHRONIZE   findhead=")
                                .append(syncPair).append(",countDataPoint=")
                                .append(i);
                    }

                    if (syncPair) {
                        boolean broken = false;
                        int c = 1;
                        // Checks pairs 1 to 9 after the first sync pair, with c counting matches.
                        // Ten (false, true) pairs give c = 10, while a mismatch at the fourth pair
                        // leaves c = 3.
                        while (c < SYNC_BITS && !broken) {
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

                        // Skips the pairs already matched. With c = 3 the scan resumes 6 samples
                        // later and is still synchronizing; with c = 10 it moves past the
                        // 20-sample header into reading.
                        i += c * 2;
                        if (c >= SYNC_BITS) {
                            self.state = DecodeState.STATE_READ;
                            self.setActiveState(true);
                        }
                    } else {
                        // 为找到头则偏移一位
                        i++;
                    }
                    break;
                }

                case STATE_READ: {

                    // A frame starts with a (true, false) pair, code PATTERN_HIGH, which is the
                    // pair Encoder writes for its zero start bit.
                    boolean findhead = ss[i]
                            && patternCode(ss[i], ss[i + 1]) == PATTERN_HIGH;

                    if (self.debugRead) {
                        new StringBuilder(
                                "addVoltageArray--------   STATE_READ   findhead=")
                                .append(findhead).append(",countDataPoint=")
                                .append(i);
                    }

                    if (findhead) {
                        self.frameStarted = true;

                        // 开始读8个数据位
                        int val = 0;
                        boolean broken = false;

                        // Data bits arrive least significant first. A (false, true) pair adds 1 <<
                        // c, a (true, false) pair leaves a zero, and any other pair marks the
                        // frame broken. For byte 0x05, the pairs for c = 0 and c = 2 are (false,
                        // true).
                        for (int c = 0; c < 8 && !broken; ++c) {
                            int offset = i + (c + 1) * 2;
                            switch (patternCode(ss[offset],
                                    ss[offset + 1])) {
                                case PATTERN_BOTH:
                                    broken = true;
                                    continue;

                                case PATTERN_NONE:
                                    broken = true;
                                    continue;

                                case PATTERN_LOW:
                                    // No break here: control falls into the PATTERN_HIGH case,
                                    // whose continue moves on to the next bit.
                                    val += 1 << c;

                                case PATTERN_HIGH:
                                    continue;
                            }
                        }

                        // The stop pair at samples 18 and 19 of the frame must be a sync pair
                        // before the byte is stored.
                        int offset = i + (8 + 1) * 2;
                        if (!broken) {
                            boolean sp = Decoder.isSyncPair(ss[offset],
                                    ss[offset + 1]);
                            if (sp) {
                                self.buffer.add(Byte.valueOf((byte) val));
                            } else {
                                // 未检测到同步的停止位
                                self.resetDecoder();
                            }

                        } else {
                            // 不能完整读出数据位信息
                            self.resetDecoder();
                        }

                        // Advances a full 20-sample frame whether the byte was stored or the
                        // decoder was reset.
                        i += phaseoffset;
                    } else {
                        // Once a frame has been seen, a missing header resets to synchronizing
                        // without moving i, so the same samples are scanned again for a sync
                        // header.
                        if (self.frameStarted) {
                            // 读数据未完成时即未匹配出读取头信息
                            self.resetDecoder();
                        } else {
                            // 没有协议中规定的读取头，则偏移两位
                            i += 2;

                            // 累计未同步的数据点
                            self.missedBits++;
                            // After ten two-sample steps without a header, the decoder gives up
                            // and resynchronizes.
                            if (self.missedBits >= Decoder.SYNC_LENGTH) {
                                // 丢失同步，则需要重新进入同步阶段
                                self.resetDecoder();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fills an output frame from the next three encoded blocks in encoder.frameBuffer.
     */
    private boolean readFrame(boolean[] samples) {
        Encoder self = this.encoder;
        boolean[] output = samples;
        if (output == null) {
            return false;
        }

        // Grows the template to output.length / 2 pairs so assembleFrame can fill the whole
        // output. A 120-sample output against the initial 100-sample template yields a 60-pair
        // template.
        if (output.length > self.template.length) {
            self.template = Encoder.createTemplate(output.length / 2);
        }

        int index = self.readIndex;
        long time = self.lastTimestamp;
        LinkedList<TimedEntry> newSamples = new LinkedList<TimedEntry>();
        // 一帧由三个字节块组成
        for (int i = 0; i < 3; ++i) {
            TimedEntry sample = self.frameBuffer.get(index);
            if (sample == null) {
                break;
            }
            if (sample.timestamp < time)
                break;

            time = sample.timestamp;
            if (++index >= self.frameBuffer.capacity) {
                index = 0;
            }
            newSamples.add(sample);
        }

        // The read index and timestamp are committed only for a full set of three blocks.
        // Otherwise nothing changes, and a later call sees the same blocks again.
        if (newSamples.size() == 3) {
            // 完整的一帧数据则转换为协议数据
            self.assembleFrame(output, newSamples);

            // Update the read index and timestamp.
            self.readIndex = index;
            self.lastTimestamp = time;
            return true;
        }

        return false;
    }

    /**
     * The first sample weighs 2 and the second 1: (true, false) is PATTERN_HIGH, (false, true) is
     * PATTERN_LOW, both true is PATTERN_BOTH, and both false is PATTERN_NONE.
     */
    public static int patternCode(boolean firstHalf, boolean secondHalf) {
        int code = 0;
        if (firstHalf)
            code += PATTERN_HIGH;
        if (secondHalf)
            code += PATTERN_LOW;

        return code;
    }

    private static boolean requireLowByte(int code) {
        return code == PATTERN_LOW;
    }

    private static boolean requireHighByte(int code) {
        return code == PATTERN_HIGH;
    }

    /**
     * Overwritten by the constructor, which runs after this initializer.
     */
    private boolean enabled = false;

    private int readCount = 0;
}
