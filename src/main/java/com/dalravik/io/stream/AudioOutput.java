/*
 * Generates a stereo PCM stream. The left channel carries bits fetched from a BitGate, each drawn
 * as part of a 613 Hz sine from precomputed tables; the right channel optionally carries a sine at
 * toneFrequency. start() builds the tables once, waits for any previous playback thread, creates a
 * fresh AudioTrack and output buffer, and starts a maximum-priority thread that loops fillBuffer()
 * and then a blocking write. stop() only sets a volatile flag; the playback thread releases the
 * track after its current write returns.
 */
package com.dalravik.io.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.b.filelog.LogFileWriter;

/**
 * Encodes a bit sequence into tones on the left channel, optionally adds a sine
 * on the right channel, and writes the result to an AudioTrack.
 */
public final class AudioOutput {
    private final int SAMPLE_RATE = 44100;
    int toneFrequency = 21000;
    private final int carrierHz = 613;
    AudioTrack track;
    Thread thread;
    short[] zeroTone;
    short[] doubleTone;
    short[] shiftedDoubleTone;
    short[] shiftedTone;
    int toneIndex;
    int carrierPhase;
    private final int BIT_COUNT = 100;
    boolean[] bitBuffer;
    short[] outBuffer;
    private boolean tablesReady = false;
    boolean threadRunning;
    volatile boolean stopRequested;
    boolean carrierEnabled;
    boolean invertSamples;
    BitGate gate;
    ShortDataListener leftSink;
    ShortDataListener rightSink;
    long startTimeMs;
    static final long TIMEOUT_MS = 1000L;

    Runnable playLoop = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (!stopRequested) {
                fillBuffer();
                track.write(outBuffer, 0, outBuffer.length);
            }
            releaseAudio();
        }
    };

    /**
     * SINGLE draws one bit over 17 samples at 1226 Hz; DOUBLE draws two equal adjacent bits over
     * 34 samples at 613 Hz, so every bit takes 17 samples either way.
     */
    enum ToneMode {
        SINGLE,
        DOUBLE
    }

    boolean defaultOff;
    boolean defaultOn;
    boolean[] initialBits;
    LogFileWriter logWriter;

    public AudioOutput() {
        toneIndex = 0;
        carrierPhase = 0;
        threadRunning = false;
        stopRequested = true;
        carrierEnabled = false;
        invertSamples = false;
        startTimeMs = 0L;
        defaultOff = false;
        defaultOn = true;
        initialBits = new boolean[]{defaultOff, defaultOff, defaultOn};
        bitBuffer = new boolean[BIT_COUNT];
    }

    private ShortDataListener getLeftSink() {
        return leftSink;
    }

    private ShortDataListener getRightSink() {
        return rightSink;
    }

    public synchronized void start() {
        startTimeMs = System.currentTimeMillis();
        if (!tablesReady) {
            initTables();
        }

        // Already playing: the tables and start time are refreshed, but no second thread or track
        // is created.
        if (!stopRequested) {
            return;
        }

        new StringBuilder("----------_high=").append(invertSamples);
        boolean interrupted = false;
        // Waits for the old playback thread so that its releaseAudio() cannot null the track
        // created below; an interrupt is remembered and re-asserted after the wait instead of
        // aborting it.
        while (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        stopRequested = false;
        attachAudioResources();
        track.play();
        if (!threadRunning) {
            thread = new Thread(playLoop, "YK-IOoutput");
            threadRunning = true;
            thread.start();
        }
    }

    private boolean isTimedOut() {
        long now = System.currentTimeMillis();
        // True once 1000 ms have passed since the last start(); releaseAudio() zeroes startTimeMs,
        // so it is also true after playback ends.
        return (now - startTimeMs) >= TIMEOUT_MS;
    }

    private void enableCarrier() {
        carrierEnabled = true;
    }

    private void setInvertSamples(boolean invert) {
        invertSamples = invert;
    }

    private void attachAudioResources() {
        // 34 samples per bit times 100 bits gives 3400 shorts, i.e. 1700 interleaved stereo frames
        // per fillBuffer pass.
        outBuffer = new short[bufferSize() * BIT_COUNT];
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
        float maxVolume = AudioTrack.getMaxVolume();
        float minVolume = AudioTrack.getMinVolume();
        float volume = ((float) 0.93333334f) * maxVolume;
        new StringBuilder("attachAudioResources  ---  maxvolume=").append(maxVolume).append(",minvolume=").append(minVolume).append(",volume=").append(volume).append(",aa=0.93333334");
        track.setStereoVolume(volume, volume);
    }

    private void releaseAudio() {
        // Runs on the playback thread after its loop ends; clearing threadRunning lets the next
        // start() spawn a new thread.
        threadRunning = false;
        track.release();
        track = null;
        outBuffer = null;
        toneIndex = 0;
        startTimeMs = 0L;
    }

    private void setLeftSink(ShortDataListener listener) {
        leftSink = listener;
    }

    private void setRightSink(ShortDataListener listener) {
        rightSink = listener;
    }

    private void setGate(BitGate gate) {
        this.gate = gate;
    }

    static double clampSample(double value) {
        double max = 32786.0;
        double min = -32786.0;
        return value >= max ? max : (value <= min ? min : value);
    }

    /**
     * Math.round(17.000002f) is 17, so every table holds 34 samples and each half holds 17.
     */
    private static int bufferSize() {
        int baseSize = Math.round(17.000002f);
        return 2 * baseSize;
    }

    /**
     * Each table spans about half a sine cycle: 34 × 613 / 44100 ≈ 0.47 cycles, and 17 samples at
     * 1226 Hz cover the same fraction. zeroTone and doubleTone start at phase zero with a positive
     * lobe. shiftedTone continues zeroTone from sample 34, and shiftedDoubleTone continues
     * doubleTone from sample 17, giving the following, mostly negative part of the cycle.
     */
    private void initTables() {
        int size = bufferSize();
        zeroTone = new short[size];
        doubleTone = new short[size];
        shiftedDoubleTone = new short[size];
        shiftedTone = new short[size];

        for (int i = 0; i < size; i++) {
            zeroTone[i] = (short) clampSample(Math.sin(((i * 2.0) * 3.141592653589793) * (double) 613f / (double) SAMPLE_RATE) * 32767.0);
            doubleTone[i] = (short) clampSample(Math.sin((((i) * 4.0) * 3.141592653589793) * (double) 613f / (double) SAMPLE_RATE) * 32767.0);
            int offset = i + size;
            shiftedTone[i] = (short) clampSample(Math.sin(((offset * 2.0) * 3.141592653589793) * (double) 613f / (double) SAMPLE_RATE) * 32767.0);
            int halfOffset = i + (size / 2);
            shiftedDoubleTone[i] = (short) clampSample(Math.sin(((halfOffset * 4.0) * 3.141592653589793) * (double) 613f / (double) SAMPLE_RATE) * 32767.0);
        }
        tablesReady = true;
    }

    // Left channel: bits as tone periods (two equal bits share one full period); right channel: optional sine.
    private void fillBuffer() {
        // toneIndex restarts at zero for each new set of 100 bits. carrierPhase is not reset, so
        // the right-channel sine continues across passes.
        toneIndex = 0;
        // The gate receives bitBuffer; when it returns false, the whole left channel of this pass
        // is Short.MIN_VALUE.
        boolean hasBits = gate.acceptBits(bitBuffer);
        int bitIndex = 0;
        // Radians per sample for the right-channel sine: 2π × 21000 / 44100 ≈ 2.99 at the default
        // frequency.
        double phaseStep = (3.141592653589793 * (double) toneFrequency / (double) SAMPLE_RATE) * 2.0;
        int tableLength = zeroTone.length;
        int halfTableLength = tableLength / 2;
        ToneMode mode = ToneMode.SINGLE;
        long toneStart = System.currentTimeMillis();

        for (int i = 0; i < (outBuffer.length / 2); i++) {
            if (hasBits) {
                // Two equal bits form a pair unless bitIndex is the last index 99, where no
                // bitIndex + 1 exists. Example: bits 1,1,0,1 draw 34 zeroTone samples for the
                // pair, then 17 shiftedDoubleTone samples for the lone 0.
                boolean hasPair = (bitIndex != (BIT_COUNT - 1)) && (bitBuffer[bitIndex] == bitBuffer[bitIndex + 1]);
                if (hasPair) {
                    mode = ToneMode.DOUBLE;
                } else {
                    mode = ToneMode.SINGLE;
                }

                if (mode == ToneMode.DOUBLE) {
                    if (bitBuffer[bitIndex]) {
                        outBuffer[i * 2] = zeroTone[toneIndex++];
                    } else {
                        outBuffer[i * 2] = shiftedTone[toneIndex++];
                    }

                    if (toneIndex > (tableLength - 1)) {
                        // The guard keeps bitIndex within 0..99. A pair at 98–99 ends exactly at
                        // the last frame, since 98 bits × 17 + 34 = 1700.
                        if (bitIndex < (BIT_COUNT - 2)) {
                            bitIndex += 2;
                        }
                        toneIndex = 0;
                    }
                } else if (mode == ToneMode.SINGLE) {
                    if (bitBuffer[bitIndex]) {
                        outBuffer[i * 2] = doubleTone[toneIndex++];
                    } else {
                        outBuffer[i * 2] = shiftedDoubleTone[toneIndex++];
                    }

                    if (toneIndex > (halfTableLength - 1)) {
                        toneIndex = 0;
                        if (bitIndex < (BIT_COUNT - 1)) {
                            bitIndex++;
                        }
                    }
                }
            } else {
                // Short.MIN_VALUE also passes the sign flip below unchanged, because Math.abs
                // gives 32768 and the short cast wraps it back to -32768.
                outBuffer[i * 2] = Short.MIN_VALUE;
            }

            if (carrierEnabled) {
                double carrierValue = (Math.sin(phaseStep * carrierPhase++) * 32760.0);
                outBuffer[i * 2 + 1] = (short) clampSample(carrierValue);
            } else {
                outBuffer[i * 2 + 1] = Short.MIN_VALUE;
            }

            // Without invertSamples the left sample's sign is flipped, so the positive lobes of 1
            // bits come out negative and vice versa; zero stays zero.
            if (!invertSamples) {
                if (outBuffer[i * 2] > 0) {
                    outBuffer[i * 2] = (short) (-Math.abs(outBuffer[i * 2]));
                } else if (outBuffer[i * 2] < 0) {
                    outBuffer[i * 2] = (short) Math.abs(outBuffer[i * 2]);
                }
            }
        }

        long toneEnd = System.currentTimeMillis();
        // 44100 × 21000 = 926,100,000 fits in an int. phaseStep times that count is 2π × 21000², a
        // whole number of turns, so the reduction bounds the counter without a phase jump.
        carrierPhase %= SAMPLE_RATE * toneFrequency;
    }

    public synchronized void stop() {
        stopRequested = true;
    }

    private void openLog(String path) {
        logWriter = new LogFileWriter(path);
    }

    private void closeLog() {
        // Does nothing without an open log; nulling the writer makes repeat calls no-ops.
        if (logWriter == null) {
            return;
        }
        logWriter.close();
        logWriter = null;
    }

    /**
     * Writes table segments for bits into out without a BitGate. bits must be non-empty and out
     * large enough, or System.arraycopy throws. Example: {true, false} copies 17 doubleTone
     * samples, then, because false is the last bit, 17 shiftedDoubleTone samples. {true, true}
     * copies the 34 zeroTone samples once.
     */
    private void fillFromBits(boolean[] bits, short[] out) {
        int offset = 0;
        boolean current = bits[0];

        int i = 1;
        while (i < bits.length) {
            if (current == bits[i]) {
                if (current) {
                    int length = zeroTone.length;
                    System.arraycopy(zeroTone, 0, out, offset, length);
                    offset += length;
                } else {
                    int length = zeroTone.length;
                    System.arraycopy(shiftedTone, 0, out, offset, length);
                    offset += length;
                }
                i++;
            } else {
                if (current) {
                    int length = zeroTone.length / 2;
                    System.arraycopy(doubleTone, 0, out, offset, length);
                    offset += length;
                } else {
                    int length = zeroTone.length / 2;
                    System.arraycopy(shiftedDoubleTone, 0, out, offset, length);
                    offset += length;
                }

                current = bits[i];
                if (i == (bits.length - 1)) {
                    if (current) {
                        int length = zeroTone.length / 2;
                        System.arraycopy(doubleTone, 0, out, offset, length);
                        offset += length;
                    } else {
                        int length = zeroTone.length / 2;
                        System.arraycopy(shiftedDoubleTone, 0, out, offset, length);
                        offset += length;
                    }
                }
            }
            i++;
        }
    }
}
