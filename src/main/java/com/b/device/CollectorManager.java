package com.b.device;

import android.os.Handler;

import com.data.buffer.BufferedDataReader;
import com.data.buffer.ReadThread;
import com.data.buffer.RecordListener;
import com.data.buffer.SignalRecorder;

import java.io.IOException;

/**
 * Singleton that binds the active {@link DeviceBase} to a {@link Recorder}
 * and forwards recording and sampling calls to it.
 */
public final class CollectorManager {
    // Instance members
    public Recorder recorder = new Recorder();
    /**
     * Only one device is held. attachDevice and setDevice release the previous one before
     * replacing it.
     */
    public DeviceBase device;
    static CollectorManager instance;

    public Handler handler;

    CollectorManager() {
    }

    private static void initHook() {
    }

    private static void releaseHook() {
    }

    private static void startHook() {
    }

    private static void stopHook() {
    }

    /**
     * Get singleton instance of CollectorManager
     *
     * @return The CollectorManager singleton instance
     */
    public static CollectorManager getInstance() {
        if (instance == null) {
            instance = new CollectorManager();
        }
        return instance;
    }

    /**
     * Get the recorder
     *
     * @return The Recorder
     */
    private Recorder getRecorder() {
        return recorder;
    }

    /**
     * Reloads the configuration of the recorder's monitor
     *
     * @throws Exception if an error occurs
     */
    private void stopSampling() throws Exception {
        recorder.config.reloadConfig();
    }

    /**
     * Start data recording: replaces the writer and starts the monitor
     *
     * @param timer    value passed to the monitor
     * @param basePath Base file path for recording
     * @throws IllegalArgumentException if parameters are invalid
     * @throws IOException              if file I/O error occurs
     */
    private void startRecording(long timer, String basePath) throws IllegalArgumentException, IOException {
        // stopRecording also stops the monitor, so a running recording is fully stopped before the
        // monitor is reloaded and restarted below.
        if (recorder.writer != null) {
            recorder.stopRecording();
        }
        // Create new writer
        recorder.writer = new SignalRecorder();
        // The writer is wired to the monitor's buffer, given the stored listener and started
        // before the monitor starts.
        recorder.writer.setSource(recorder.config.buffer);
        recorder.writer.setListener(recorder.listener);
        recorder.writer.start();

        // Start config acquisition
        recorder.config.loadSettings();
        recorder.config.start(timer, basePath);
    }

    /**
     * Stop data recording
     *
     * @throws IOException if file I/O error occurs
     */
    private void finishRecording() throws IOException {
        recorder.stopRecording();
    }

    /**
     * Register callback listener for data events
     *
     * @param listener The callback listener to be notified of data events
     */
    private void setListener(RecordListener listener) {
        // Stored so that a writer created later by startRecording receives it too.
        recorder.listener = listener;
        if (recorder.writer != null) {
            recorder.writer.setListener(listener);
        }
    }

    /**
     * Connects a processor to the monitor's buffer and starts it
     *
     * @param processor The processor, ignored if null
     */
    private void applyFilterSettings(ReadThread processor) {
        if (processor == null) {
            return;
        }
        if (processor != null) {
            processor.setSource(recorder.config.buffer);
            processor.start();
        }
    }

    /**
     * Check if device is currently running
     *
     * @return the device's running state
     */
    private boolean isConnected() {
        // Requires an attached device. With none set, this throws NullPointerException.
        return device.isRunning2();
    }

    /**
     * Check if device is currently connected
     *
     * @return the device's connected state
     */
    private boolean isRecording() {
        return device.isConnected();
    }

    /**
     * Register one listener for all sampler events
     *
     * @param listener The callback listener for sampler events
     */
    private void setDeviceListener(BufferedDataReader.ListenerHub listener) {
        // One object receives all twelve sampler callbacks. Passing null clears them all.
        BufferedDataReader sampler = recorder.sampler;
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
     * Replace the current device, releasing the previous one
     *
     * @param device The device to attach
     * @return The attached device
     */
    public final DeviceBase attachDevice(DeviceBase device) {
        // device must not be null. The old device is already released and the field replaced
        // before the dereference below throws.
        if (this.device != null) {
            this.device.releaseDevice();
            this.device = null;
        }
        this.device = device;
        device.listener = recorder.config;
        // A handler set earlier is passed on to each newly attached device.
        if (handler != null) {
            device.setHandler(handler);
        }
        return device;
    }

    /**
     * Release the device, stop the sampler and stop recording
     */
    public final void stopCollection() throws IOException {
        // The device is released first, then the sampler, then the monitor and writer. With no
        // device attached, nothing is stopped because this call throws first.
        device.releaseDevice();
        reset();
        finishRecording();
    }

    /**
     * Stop the sampler
     */
    public final void reset() {
        recorder.sampler.stop();
    }

    /**
     * Replace the current device, releasing the previous one
     *
     * @param device The device to attach
     * @return The attached device
     */
    private DeviceBase setDevice(DeviceBase device) {
        if (this.device != null) {
            this.device.releaseDevice();
            this.device = null;
        }
        this.device = device;
        this.device.listener = recorder.config;
        if (handler != null) {
            this.device.setHandler(handler);
        }
        return this.device;
    }

    /**
     * Set a handler for callbacks or messages
     *
     * @param handler The handler to receive callbacks or messages
     */
    private void setHandler(Handler handler) {
        this.handler = handler;
        // Requires an attached device. The handler is stored before this call, so it is kept for
        // later devices even if the call throws.
        device.setHandler(handler);
    }

    /**
     * Get the handler
     *
     * @return The handler
     */
    private Handler getHandler() {
        return handler;
    }

    /**
     * Get the device
     *
     * @return The device
     */
    private DeviceBase getDevice() {
        return device;
    }

    /**
     * Connect the sampler to the monitor's buffer and start it
     */
    private void detachDevice() {
        recorder.sampler.setSource(recorder.config.buffer);
        recorder.sampler.start();
    }
}
