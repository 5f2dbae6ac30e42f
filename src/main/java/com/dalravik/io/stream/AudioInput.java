/*
 * Captures mono 16-bit PCM at 44100 Hz from the default audio source and hands each filled buffer
 * to the sink on a dedicated maximum-priority thread. start() opens and starts the AudioRecord
 * under the object lock and launches the reader thread if none is active. stop() only sets the
 * volatile stopped flag. The reader thread leaves its loop at the next check, releases the
 * recorder itself, and restarts if start() was called again in the meantime.
 */
package com.dalravik.io.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records mono 16-bit PCM from the microphone on a background thread
 * and forwards every read buffer to a listener.
 */
public final class AudioInput {
    public static final int SAMPLE_RATE = 44100;

    AudioRecord recorder;
    short[] buffer;
    boolean threadActive;
    private Thread thread;
    private boolean initialized;
    ShortDataListener sink;
    /**
     * Volatile because the reader thread polls it without holding the lock; true means idle or
     * stopping.
     */
    volatile boolean stopped;

    private long readStartMs;
    private long lastReadMs;
    long loopStartMs;
    long lastLoopMs;

    private Runnable readLoop;

    public AudioInput() {
        initialized = false;
        threadActive = false;
        stopped = true;
        readStartMs = 0L;
        lastReadMs = 0L;
        loopStartMs = 0L;
        lastLoopMs = 0L;
        readLoop = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                long startMs = System.currentTimeMillis();
                loopStartMs = startMs;
                lastLoopMs = startMs;
                while (!stopped) {
                    long now1 = System.currentTimeMillis();
                    // Blocks until data arrives. The sink always receives the same shared array,
                    // which the next read overwrites, and only its first readCount samples are
                    // valid; reads with no sink are discarded.
                    int readCount = recorder.read(buffer, 0, buffer.length);
                    if (readCount > 0 && sink != null) {
                        sink.onShortData(buffer, readCount);
                    }

                    long now2 = System.currentTimeMillis();
                    lastLoopMs = now2;
                }
                // start() may run after stop() but before this block. It then finds threadActive
                // still true, so it spawns no thread and leaves stopped false. The exiting thread
                // therefore releases the recorder and calls start() itself, which reopens the
                // recorder because releaseRecorder cleared initialized.
                synchronized (AudioInput.this) {
                    releaseRecorder();
                    threadActive = false;
                    if (!stopped) {
                        stopped = true;
                        start();
                    }
                }
            }
        };
    }

    public synchronized void start() {
        if (!stopped) {
            return;
        }
        stopped = false;
        initRecorder();
        if (!threadActive) {
            thread = new Thread(readLoop, "YK-IOinput");
            threadActive = true;
            thread.start();
        }
    }

    public synchronized void stop() {
        stopped = true;
    }

    private void markInitialized() {
        initialized = true;
    }

    /**
     * Sizes both the recorder and the short buffer from getMinBufferSize; does nothing while a
     * recorder is already open.
     */
    private void initRecorder() {
        if (initialized) {
            return;
        }

        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        buffer = new short[bufferSize];
        recorder.startRecording();
        initialized = true;
    }

    synchronized void releaseRecorder() {
        recorder.release();
        recorder = null;
        buffer = null;
        initialized = false;
    }

    private ShortDataListener getSink() {
        return sink;
    }

    private void setSink(ShortDataListener listener) {
        sink = listener;
    }
}
