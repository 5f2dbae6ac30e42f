/*
 * Robolectric tests of the acquisition path, driving the shared EcgManager core three ways. First,
 * a playback device is fed a record's bytes and checked for its posted messages and decoded
 * samples. Second, the recorder's sampler is fed a synthetic signal and checked for samples,
 * triples and values passed through, plus a derived heart rate and interval. Third, a recording is
 * made and read back through EcgReader and RecordIo. The ecg helper builds a repeatable signal,
 * and waitFor lets the main looper run while other threads deliver.
 */
package com.calnenex.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.device.CollectorManager;
import com.b.device.DeviceConfig;
import com.b.device.Recorder;
import com.calnenex.record.RecordFile;
import com.dallatec.reader.RecordFixture;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordIo;
import com.data.buffer.Listeners;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import test.com.TestCallEcgActivity;

@RunWith(RobolectricTestRunner.class)
public class AcquisitionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A synthetic ECG at 75 beats a minute: a narrow R wave and a broad T wave. */
    static short ecg(int i, int rate) {
        // The period is rate*4/5 samples, which is 400 at 500 Hz: 0.8 s, or 75 beats a minute. t
        // is the time within the current beat, in seconds.
        double t = (i % (rate * 4 / 5)) / (double) rate;
        // A peak of 1000 at 0.1 s, 10 ms wide, and a peak of 250 at 0.4 s, 40 ms wide. At i=50,
        // t=0.1 gives 1000, and the T term is negligible.
        return (short) (1000 * Math.exp(-Math.pow((t - 0.1) / 0.01, 2)) + 250 * Math.exp(-Math.pow((t - 0.4) / 0.04, 2)));
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each pass
        // so that posted messages are handled. On timeout it returns quietly and leaves the
        // assertions to fail.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void playbackDeviceAttachesAnnouncesItselfAndFeedsTheMonitor() throws Exception {
        EcgManager manager = EcgManager.getInstance();
        manager.context = RuntimeEnvironment.getApplication();
        // Mode 100000 must install a Bluetooth device wired to the recorder's config. Switching to
        // 500000 must replace it with the device held in ecgData, wired the same way.
        manager.setWorkMode(100000);
        assertTrue(EcgManager.getCore().device instanceof com.dallatec.device.EcgBluetoothDevice);
        assertSame(EcgManager.getCore().recorder.config, EcgManager.getCore().device.listener);
        manager.setWorkMode(500000);
        CollectorManager core = EcgManager.getCore();
        assertSame(manager.ecgData, core.device);
        assertSame(core.recorder.config, core.device.listener);

        final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
        core.device.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is copied because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        RecordFile file = RecordFixture.write(tmp.getRoot() + "/", "play", 2, -1, true);
        manager.ecgData.device.load("play", Files.readAllBytes(Paths.get(file.getMainPath())));
        manager.ecgData.getChannelCount();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, messages.size());
        assertEquals(1002, messages.get(0).what);
        assertEquals(1, messages.get(0).arg1);
        assertEquals(1001, messages.get(1).what);
        assertEquals(2, messages.get(1).arg1);
        assertEquals(1004, messages.get(2).what);
        DeviceConfig config = (DeviceConfig) messages.get(2).obj;
        assertEquals(500, config.sampleRate);
        assertEquals(1003, messages.get(3).what);
        assertEquals(1, messages.get(3).arg1);

        final List<short[]> ecg = Collections.synchronizedList(new ArrayList<short[]>());
        final List<short[]> acc = Collections.synchronizedList(new ArrayList<short[]>());
        // Replacing the listener sends the device's decoded output into these lists. The lists are
        // synchronized because the test reads them while the device fills them.
        core.device.listener = new Listeners.CombinedListener() {
            public void onShortArray(short[] v) { ecg.add(v); }
            public void onTriple(short x, short y, short z) { acc.add(new short[] { x, y, z }); }
            public void onShort(short s) { }
            public void setIntervalMs(int n) { }
            public void requestStop() { }
        };
        assertTrue(core.device.isRunning2());
        waitFor(() -> ecg.size() > 6 && acc.size() > 2);
        core.device.releaseDevice();
        // the plug-in device shifts the record's offset-binary samples down by 2048
        assertArrayEquals(new short[] { 0, 1000 - 2048, 3000 - 2048 }, ecg.get(0));
        assertArrayEquals(new short[] { 0, 0, 512 }, acc.get(0));
    }

    @Test
    public void monitorSamplesReachTheSamplerListeners() throws Exception {
        Recorder recorder = EcgManager.getCore().recorder;
        final List<short[]> ecg = Collections.synchronizedList(new ArrayList<short[]>());
        final List<Integer> heartRates = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Integer> intervals = Collections.synchronizedList(new ArrayList<Integer>());
        final List<short[]> acc = Collections.synchronizedList(new ArrayList<short[]>());
        final List<Integer> battery = Collections.synchronizedList(new ArrayList<Integer>());
        recorder.sampler.pcmListener = v -> ecg.add(v);
        recorder.sampler.levelListener = new Listeners.IndexedListener() {
            public void onIndex(int index) { heartRates.add(index); }
            public void onReset() { }
        };
        recorder.sampler.accelListener = new Listeners.FloatValueListener() {
            public void onFloat(float g) { }
            public void onTriple(short x, short y, short z) { acc.add(new short[] { x, y, z }); }
        };
        recorder.sampler.keyListener = n -> battery.add(n);
        recorder.sampler.rangeListener = new Listeners.StateListener() {
            public void onStart() { }
            public void onPause() { }
            public void onCount(int ms) { intervals.add(ms); }
        };
        com.calnenex.algorithm.AlgorithmEngine.getInstance().setInputLevel(0);
        recorder.startSampler();

        // 2500 samples at 500 Hz make five seconds, or six and a quarter beats of 400 samples.
        // Every hundredth sample also sends a triple and the value 87, 25 of each.
        for (int i = 0; i < 2500; i++) {
            recorder.config.onShortArray(new short[] { ecg(i, 500) });
            if (i % 100 == 0) {
                recorder.config.onTriple((short) 10, (short) 20, (short) 256);
                recorder.config.setIntervalMs(87);
            }
        }
        waitFor(() -> ecg.size() >= 2500);
        recorder.stopSampler();

        // the sampler starts at the newest packet already in the ring
        int skip = ecg.size() - 2500;
        // At most one extra leading packet is allowed; sample 1234 must then sit unchanged at
        // skip+1234.
        assertTrue(skip <= 1);
        assertEquals(ecg(1234, 500), ecg.get(skip + 1234)[0]);
        assertTrue(acc.size() >= 20);
        assertArrayEquals(new short[] { 10, 20, 256 }, acc.get(0));
        assertEquals(Integer.valueOf(87), battery.get(0));
        assertTrue(heartRates.size() >= 3);
        // At 400 samples a beat, 500*60/400 gives 75 bpm (within 2), and 400 samples *1000/500
        // gives an 800 ms interval (within 20).
        assertEquals(75, heartRates.get(heartRates.size() - 1), 2);
        assertEquals(800, intervals.get(intervals.size() - 1), 20);
    }

    @Test
    public void recordingWritesFilesThatReadBack() throws Exception {
        Recorder recorder = EcgManager.getCore().recorder;
        String dir = tmp.getRoot() + "/session";
        recorder.startRecording(1480000000000L, dir);
        for (int i = 0; i < 1250; i++) {
            recorder.config.onShortArray(new short[] { ecg(i, 500) });
        }
        // the writer takes one second of packets a pass, once a second; stopping mid-second
        // finishes the files with the whole seconds written
        Thread.sleep(3500);
        recorder.stopRecording();
        File[] main = new File(dir).listFiles((d, name) -> name.endsWith("_main.MED"));
        assertEquals(1, main.length);
        EcgReader reader = new EcgReader();
        reader.open(main[0].getPath());
        // The record holds two whole seconds of 500 samples, so 1000 ECG items come back below;
        // the trailing 250 samples are dropped.
        assertEquals(2, reader.frameCount);
        RecordFixture.Collector sink = new RecordFixture.Collector();
        RecordIo.transferAllTo(reader.readAll2(), sink, sink, sink, sink, sink);
        List<String> ecgItems = new ArrayList<>();
        for (String item : sink.items) {
            if (item.startsWith("ecg")) {
                ecgItems.add(item);
            }
        }
        // every second that was flushed holds the samples that went in, in order
        assertEquals(1000, ecgItems.size());
        boolean inOrder = false;
        // The first stored sample may lag the first one sent by up to nine positions, so each
        // offset from 0 to 9 is tried. Stored values are the test signal plus 2048, the
        // offset-binary form that the playback device shifts back.
        for (int offset = 0; offset < 10 && !inOrder; offset++) {
            inOrder = true;
            for (int i = 0; i < ecgItems.size() && inOrder; i++) {
                // An item reads as ecg[value]; for example, a sample of 1000 is stored as 3048 and
                // reads ecg[3048].
                inOrder = ecgItems.get(i).equals("ecg[" + (ecg(i + offset, 500) + 2048) + "]");
            }
        }
        assertTrue(inOrder);
        assertTrue(sink.items.stream().anyMatch(item -> item.startsWith("event")));
        // The analysis log sits beside the record, with .log in place of .MED, and must not be
        // empty.
        assertTrue(new File(main[0].getPath().replace(".MED", ".log")).length() > 0);
    }
}
