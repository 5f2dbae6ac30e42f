/*
 * Records what a device under test reports by putting its own handler and listener on it: each
 * handler message is stored as "what/arg1", the object of each 1004 message goes into configs, and
 * listener callbacks land in the ecg, acc and battery lists. All the lists are synchronized so
 * that a test can read them while callbacks add to them. waitFor idles Robolectric's main looper
 * in a loop so that posted handler messages get delivered while a test waits for a condition.
 */
package com.dallatec.device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.device.DeviceBase;
import com.data.buffer.Listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What an attached collector reports: its handler messages ("what/arg1"), the configs of its 1004
 * messages, and what reaches its listener.
 */
final class CollectorWatch {
    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    final List<Object> configs = Collections.synchronizedList(new ArrayList<Object>());
    final List<short[]> ecg = Collections.synchronizedList(new ArrayList<short[]>());
    final List<short[]> acc = Collections.synchronizedList(new ArrayList<short[]>());
    final List<Integer> battery = Collections.synchronizedList(new ArrayList<Integer>());

    CollectorWatch(DeviceBase device) {
        device.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The text form lets tests match whole sequences, e.g. what 1002 with arg1 1 is
                // stored as "1002/1".
                messages.add(msg.what + "/" + msg.arg1);
                if (msg.what == 1004) {
                    configs.add(msg.obj);
                }
            }
        });
        device.listener = new Listeners.CombinedListener() {
            public void onShortArray(short[] v) { ecg.add(v); }
            // Each triple is copied into a new three-element array, so a stored entry is never
            // changed by later callbacks.
            public void onTriple(short x, short y, short z) { acc.add(new short[] { x, y, z }); }
            public void onShort(short s) { }
            // Whatever the device passes to setIntervalMs is stored in battery.
            public void setIntervalMs(int n) { battery.add(n); }
            public void requestStop() { }
        };
    }

    /** The first channel of each ECG vector so far. */
    List<Short> firstChannel() {
        List<Short> values = new ArrayList<>();
        // A synchronizedList must be locked by hand while it is iterated, or a concurrent add can
        // break the loop.
        synchronized (ecg) {
            for (short[] v : ecg) {
                values.add(v[0]);
            }
        }
        return values;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // There are at most 500 rounds with a 20 ms sleep in each, about ten seconds in all. The
        // loop stops as soon as done returns true, and it returns without failing on timeout, so
        // the caller's assertions report the failure.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle delivers any message posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
