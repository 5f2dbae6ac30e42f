/*
 * Tracks headset plug and audio-becoming-noisy broadcasts and reports their settled result to a
 * listener. Both receivers update connected and micPresent and call recordEvent, which stamps the
 * time and counts events under the monitor's lock. A background thread polls every 500 ms; once
 * more than timeoutMs has passed since the last event and at least one event is pending, it clears
 * the count and calls onHeadsetChanged with the current flags. startMonitoring registers both
 * receivers and starts the thread if the previous one has finished. stopMonitoring unregisters
 * them and clears running so the loop exits.
 */
package com.velraria.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * 监测耳机插拔状态
 */
public final class HeadsetMonitor {

    /** 已经连接 */
    public static final int STATE_CONNECTED = 1;

    /** 未连接 */
    public static final int STATE_DISCONNECTED = 2;

    public interface HeadsetListener {
        public void onHeadsetChanged(final boolean connected,
                                     final boolean micPresent);
    }

    /**
     * Used to register and unregister the two receivers.
     */
    Context context;

    /** 是否检测到mic */
    public boolean micPresent = false;

    /** 是否已连接 */
    public boolean connected = false;

    HeadsetPlugReceiver plugReceiver;

    AudioNoisyReceiver noisyReceiver;

    /**
     * Cleared by stopMonitoring, which makes the polling loop exit after its current sleep.
     */
    boolean running = false;

    Thread thread;

    /**
     * True when no polling thread is inside run; startMonitoring creates a new thread only then.
     */
    boolean threadDone = true;

    /**
     * Quiet time in milliseconds after the last event before the listener is told.
     */
    long timeoutMs = 1000;

    Runnable checkTask = new Runnable() {
        @Override
        public final void run() {
            threadDone = false;

            while (running) {
                long now = System.currentTimeMillis();
                boolean fire;
                synchronized (HeadsetMonitor.this) {
                    // Example: events at 0 ms and 300 ms, then a poll at 1400 ms. Since 1400 - 300
                    // = 1100 > 1000, one callback covers both events and the count returns to 0.
                    fire = now - lastEventTime > timeoutMs && eventCount > 0;
                    if (fire)
                        eventCount = 0;
                }
                // The listener runs on the polling thread, outside the lock, and sees the flags as
                // they are at that moment.
                if (fire && listener != null)
                    listener.onHeadsetChanged(connected, micPresent);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps going until running is false.
                    e.printStackTrace();
                }
            }

            threadDone = true;
        }
    };

    /**
     * 当前检测周期中事件触发次数
     */
    int eventCount = 0;

    /**
     * 上一次事件触发时间
     */
    long lastEventTime = 0;

    HeadsetListener listener;

    public HeadsetMonitor(Context context) {
        this.context = context;
    }

    private void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    /** 是否检测到插入Mic插头 */
    private boolean isMicConnected() {
        return micPresent && connected;
    }

    /**
     * 开始监测
     */
    private void startMonitoring() {
        if (running)
            return;

        running = true;

        // If monitoring restarts before the old thread has left its loop, that thread sees running
        // true again and keeps polling, so no second thread starts.
        if (threadDone) {
            thread = new Thread(checkTask, "YK-Check-HeadsetPlug");
            thread.start();
        }

        // The flags start false and the quiet period is measured from now.
        lastEventTime = System.currentTimeMillis();
        micPresent = false;
        connected = false;

        IntentFilter headsetPlugFilter = new IntentFilter(
                Intent.ACTION_HEADSET_PLUG);
        plugReceiver = new HeadsetPlugReceiver();
        context.registerReceiver(plugReceiver, headsetPlugFilter);

        IntentFilter noisyFilter = new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiver = new AudioNoisyReceiver();
        context.registerReceiver(noisyReceiver, noisyFilter);
    }

    private void stopMonitoring() {
        if (!running)
            return;

        micPresent = false;
        connected = false;
        running = false;

        // Both receivers are registered here only after a matching startMonitoring, which the
        // running check ensures.
        context.unregisterReceiver(plugReceiver);
        context.unregisterReceiver(noisyReceiver);
    }

    /**
     * Synchronized on the monitor, the same lock checkTask takes, so an event cannot slip in
     * between its check and the count reset.
     */
    private synchronized void recordEvent() {
        lastEventTime = System.currentTimeMillis();
        eventCount++;
    }

    public final class AudioNoisyReceiver extends BroadcastReceiver {
        private static final String TAG = "NoisyReceiver";

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Audio becoming noisy is treated as an unplug, so both flags are cleared.
            micPresent = false;
            connected = false;

            recordEvent();
        }
    }

    public final class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String name = intent.getStringExtra("name");
            // A missing extra reads as 0, which counts as disconnected.
            int state = intent.getIntExtra("state", 0);
            int microphone = intent.getIntExtra("microphone", 0);

            new StringBuilder("state=").append(state).append(",microphone=").append(microphone);

            StringBuffer buffer = new StringBuffer();
            buffer.append("检测到耳机口[" + name + "]设备插入:");

            // State values other than 0 and 1 leave connected as it was.
            switch (state) {
                case 0:
                    connected = false;
                    buffer.append("未连接");
                    break;

                case STATE_CONNECTED:
                    connected = true;
                    buffer.append("已经连接");
                    break;
            }

            // micPresent is only updated while connected, so after an unplug it may keep its old
            // value; isMicConnected also requires connected.
            if (connected) {
                switch (microphone) {
                    case 0:
                        micPresent = false;
                        break;

                    case 1:
                        micPresent = true;
                        buffer.append("有mic的设备，");
                        break;
                }
            }

            // Every broadcast counts as an event, even one that changes neither flag.
            recordEvent();
        }
    }
}
