package com.dallatec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.device.DeviceConfig;
import com.b.device.Recorder;
import com.b.filelog.LogFileWriter;
import com.calnenex.ecg.EcgManager;
import com.data.buffer.Listeners;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInJackCollector;

@RunWith(RobolectricTestRunner.class)
public class JackCollectorTest {
    StandInJackCollector collector;
    EcgSession device;
    Context context;

    /**
     * The broadcast is sticky, so a receiver registered later still gets the last plug state; the
     * state extra is 1 for in and 0 for out.
     */
    private void plug(boolean in) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
    }

    /**
     * One application's life, since the jack manager is one per process: plug detection, the
     * handshake, serial and samples, and the rules, in one run.
     */
    @Test
    public void jackCollectorConnectsGivesItsSerialAndStreams() throws Exception {
        context = RuntimeEnvironment.getApplication();
        collector = new StandInJackCollector();
        StandInJackCollector.install(collector);
        // The serial check below expects model 1 to map to H10, which is the second line here,
        // counting from zero.
        Files.write(new File(context.getFilesDir(), "set.txt").toPath(), "ECG-B09\nECG-H10\n\n".getBytes());
        EcgManager manager = EcgManager.getInstance();
        manager.context = context;
        // the host takes a collector's config (1004) to the monitor, as the SDK does
        EcgManager.getCore().handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1004) {
                    DeviceConfig.applyToDefault((DeviceConfig) msg.obj);
                    try {
                        EcgManager.getCore().recorder.config.reloadConfig();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        // 200000 selects jack mode and 500000 leaves it, as the later re-selection shows. The
        // core's device is replaced on each switch, so it is read again after every switch.
        manager.setWorkMode(200000);
        device = (EcgSession) EcgManager.getCore().device;
        CollectorWatch watch = new CollectorWatch(device);
        List<String> messages = watch.messages;
        try {
            // a collector that says nothing never connects; unplugged, it is reported out
            collector.silent = true;
            plug(true);
            CollectorWatch.waitFor(() -> messages.contains("1002/1"));
            // The collector stays plugged in and silent for half a second, giving a connect
            // message time to appear if one were going to.
            Thread.sleep(500);
            plug(false);
            CollectorWatch.waitFor(() -> messages.contains("1002/2"));
            // The exact list shows that neither 1001 nor 1003 was sent.
            assertEquals("[1002/1, 1002/2]", messages.toString());

            // a burst of plug events is taken once; then the handshake, type and serial
            collector.silent = false;
            messages.clear();
            // Five plug-in broadcasts are sent with the looper idled after each, yet the assertion
            // below expects only one 1002/1.
            for (int i = 0; i < 5; i++) {
                plug(true);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Waiting for more than 100 vectors leaves enough samples for the 80-sample order
            // check.
            CollectorWatch.waitFor(() -> messages.contains("1003/1") && watch.ecg.size() > 100);
            assertEquals("[1002/1, 1001/2, 1003/1]", messages.toString());
            // model 1 (H10 in set.txt), 2016, December, number 345
            assertEquals("H10161200345", device.getDeviceModel());
            List<Short> got = watch.firstChannel();
            boolean inOrder = false;
            for (int offset = 0; offset < 400 && !inOrder; offset++) {
                inOrder = true;
                for (int i = 0; i < 80 && inOrder; i++) {
                    inOrder = got.get(i + 10) == StandInJackCollector.ecg(offset + i);
                }
            }
            assertTrue(inOrder);

            // the ends of the range decode, and a packet with a bad checksum is dropped
            collector.script.add((short) -2048);
            collector.script.add(StandInJackCollector.CORRUPT);
            collector.script.add((short) 2047);
            CollectorWatch.waitFor(() -> watch.firstChannel().contains((short) 2047));
            List<Short> ecg = watch.firstChannel();
            int low = ecg.indexOf((short) -2048);
            assertTrue(low >= 0);
            assertEquals(Short.valueOf((short) 2047), ecg.get(low + 1));

            // the monitor runs at the collector's 200 Hz: its heart rate follows the rhythm
            final List<Integer> rates = Collections.synchronizedList(new ArrayList<Integer>());
            Recorder recorder = EcgManager.getCore().recorder;
            recorder.sampler.levelListener = new Listeners.IndexedListener() {
                public void onIndex(int rate) { rates.add(rate); }
                public void onReset() { }
            };
            // From here on, samples go to the recorder's config instead of to the watch's
            // listener.
            device.listener = recorder.config;
            recorder.startSampler();
            for (int beat : new int[] { 80, 100 }) {
                StandInJackCollector.beatSamples = beat;
                Thread.sleep(4000);
                // At 200 Hz, one beat every N samples gives 12000/N beats per minute: 80 gives 150
                // and 100 gives 120, each within 3, after four seconds to settle.
                assertEquals(12000 / beat, rates.get(rates.size() - 1), 3);
            }
            recorder.stopSampler();

            plug(false);
            CollectorWatch.waitFor(() -> messages.contains("1002/2"));
            Thread.sleep(300);
            // Two counts taken 300 ms apart must be equal, so nothing arrives after the unplug.
            int seen = watch.ecg.size();
            Thread.sleep(300);
            assertEquals(seen, watch.ecg.size());

            // leaving jack mode and selecting it again, the collector is heard when plugged in
            manager.setWorkMode(500000);
            manager.setWorkMode(200000);
            device = (EcgSession) EcgManager.getCore().device;
            // A new watch is needed because the re-selected mode created a new device.
            CollectorWatch again = new CollectorWatch(device);
            plug(true);
            CollectorWatch.waitFor(() -> again.messages.contains("1003/1") && again.ecg.size() > 100);
            assertEquals("[1002/1, 1001/2, 1003/1]", again.messages.toString());
        } finally {
            // These settings are per process, so they are reset even when an assertion fails.
            EcgManager.getCore().handler = null;
            manager.setWorkMode(500000);
            com.velraria.protocol.DeviceInfo.setSnPrefixes(null);
        }
    }

    @Test
    public void logFileStartsWithTheUtf8Mark() throws Exception {
        File file = new File(Files.createTempDirectory("log").toFile(), "audio.log");
        LogFileWriter log = new LogFileWriter(file.getPath());
        log.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // An empty log holds only the three-byte UTF-8 byte order mark, EF BB BF.
        assertEquals(3, bytes.length);
        assertEquals((byte) 0xEF, bytes[0]);
        assertEquals((byte) 0xBB, bytes[1]);
        assertEquals((byte) 0xBF, bytes[2]);
    }
}
