package com.b.device;

import com.data.buffer.BufferedDataReader;
import com.data.buffer.EcgMonitor;
import com.data.buffer.ReadThread;
import com.data.buffer.RecordListener;
import com.data.buffer.SignalRecorder;

import java.io.IOException;

/**
 * Holds the monitor, the sampler, the writer and the record listener
 * used by {@link CollectorManager}.
 */
public final class Recorder {
    // Instance members
    public EcgMonitor config = new EcgMonitor();
    /**
     * The monitor and sampler live as long as the Recorder. writer stays null until recording
     * starts and is cleared again by stopRecording.
     */
    public BufferedDataReader sampler = new BufferedDataReader();
    public SignalRecorder writer;
    public RecordListener listener;

    /**
     * Get the monitor
     *
     * @return The monitor
     */
    private EcgMonitor getConfig() {
        return config;
    }

    /**
     * Reload the monitor configuration
     *
     * @throws Exception if an error occurs
     */
    private void prepareConfig() throws Exception {
        config.reloadConfig();
    }

    /**
     * Load the monitor settings
     */
    private void resetConfig() {
        config.loadSettings();
    }

    /**
     * Start data recording: replaces the writer and starts the monitor
     *
     * @param timer    value passed to the monitor
     * @param basePath Base file path for recording
     * @throws IllegalArgumentException if parameters are invalid
     * @throws IOException              if file I/O error occurs
     */
    public final void startRecording(long timer, String basePath) throws IllegalArgumentException, IOException {
        // An existing writer is stopped together with the monitor before both are replaced or
        // restarted.
        if (writer != null) {
            stopRecording();
        }
        // Create new writer
        writer = new SignalRecorder();
        // The writer is attached and started before the monitor's loadSettings and start, in the
        // same order as CollectorManager.startRecording.
        this.writer.setSource(config.buffer);
        this.writer.setListener(listener);
        writer.start();

        // Start config acquisition
        config.loadSettings();
        config.start(timer, basePath);
    }

    /**
     * Stop the monitor and the writer
     *
     * @throws IOException if file I/O error occurs
     */
    public final void stopRecording() throws IOException {
        // The monitor is stopped before the writer, the reverse of the start order. config.stop()
        // runs even when no writer exists.
        config.stop();
        if (writer != null) {
            writer.stop();
            // Clearing the field lets a second call, or startRecording, skip the writer.
            writer = null;
        }
    }

    private static void initHook() {
    }

    private static void releaseHook() {
    }

    /**
     * Connect the sampler to the monitor's buffer and start it
     */
    public final void startSampler() {
        sampler.setSource(config.buffer);
        sampler.start();
    }

    /**
     * Stop the sampler
     */
    public final void stopSampler() {
        sampler.stop();
    }

    /**
     * Set the monitor callback
     *
     * @param callback The callback
     */
    private void setCallback(EcgMonitor.Callback callback) {
        config.callback = callback;
    }

    /**
     * Register one listener for all sampler events
     */
    private void setSamplerListeners(BufferedDataReader.ListenerHub listener) {
        sampler.accelListener = listener;
        sampler.keyListener = listener;
        sampler.pcmListener = listener;
        sampler.cycleListener = listener;
        sampler.levelListener = listener;
        sampler.rateListener = listener;
        sampler.rangeListener = listener;
        sampler.statusListener = listener;
        sampler.flagListener = listener;
        sampler.speedListener = listener;
        sampler.eventSink = listener;
        sampler.closeListener = listener;
    }

    /**
     * Register callback listener for data events
     *
     * @param listener The callback listener to be notified of data events
     */
    private void setListener(RecordListener listener) {
        // Stored so that a writer created later receives the same listener.
        this.listener = listener;
        if (writer != null) {
            writer.setListener(listener);
        }
    }

    /**
     * Connect a processor to the monitor's buffer and start it
     *
     * @param processor The processor, ignored if null
     */
    private void applyFilterSettings(ReadThread processor) {
        if (processor == null) {
            return;
        }
        processor.setSource(this.config.buffer);
        processor.start();
    }
}
