/*
 * Tests the Bluetooth collector path of EcgManager. attach enables the shadow adapter, points
 * StandInCollector.current at a new collector, sets the work mode that makes the core's device an
 * EcgBluetoothDevice, and wraps it in CollectorWatch, which records its messages, configs, ECG,
 * battery and accelerometer data. The tests connect with types 1, 2 and 3 and check the stream,
 * link loss and retries. Separate tests check frame decoding in BluetoothDeviceAdapter, the
 * accelerometer rate from a config array and BluetoothScanner's broadcast handling.
 */
package com.dallatec.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.b.device.CollectorFactory;
import com.b.device.DeviceConfig;
import com.calnenex.bluetooth.BluetoothScanner;
import com.calnenex.ecg.EcgManager;
import com.dallatec.link.BaseTransport;
import com.data.buffer.Listeners;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowCollectorGatt;
import stubs.StandInCollector;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCollectorTest {
    static final String MAC = "00:11:22:33:44:55";
    StandInCollector collector;
    EcgBluetoothDevice device;
    CollectorWatch watch;

    @Before
    public void attach() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        collector = new StandInCollector();
        // Connects made by the device code reach this collector through the static field, so it
        // must be set before any connect.
        StandInCollector.current = collector;
        EcgManager manager = EcgManager.getInstance();
        manager.context = context;
        // The cast on the next line relies on this work mode making the core's device an
        // EcgBluetoothDevice.
        manager.setWorkMode(100000);
        device = (EcgBluetoothDevice) EcgManager.getCore().device;
        watch = new CollectorWatch(device);
    }

    @After
    public void detach() throws Exception {
        // The device is released before its collector closes.
        device.releaseDevice();
        collector.close();
    }

    private void assertStreams() throws Exception {
        // Waits for a 1003/1 message, more than 600 ECG vectors and a battery reading, then checks
        // that 1001/2 came before 1003/1.
        CollectorWatch.waitFor(() -> watch.messages.contains("1003/1") && watch.ecg.size() > 600 && !watch.battery.isEmpty());
        assertTrue(watch.messages.toString(), watch.messages.indexOf("1001/2") >= 0);
        assertTrue(watch.messages.indexOf("1001/2") < watch.messages.indexOf("1003/1"));
        assertEquals(500, ((DeviceConfig) watch.configs.get(0)).sampleRate);
        assertEquals("B09-170001", device.getDeviceModel());
        assertEquals("1.7", device.getDeviceId());
        // the baseline is taken out: an R wave stands 800 above a flat trace near 0
        int top = 0;
        // A copy of the list, since callbacks keep adding to it. The first 100 vectors are skipped
        // so the peak is read from the settled trace.
        for (short[] v : new ArrayList<>(watch.ecg).subList(100, 600)) {
            top = Math.max(top, v[0]);
        }
        assertTrue(top > 600);
        // The battery level and first triple that the collector sends.
        assertEquals(Integer.valueOf(87), watch.battery.get(0));
        assertArrayEquals(new short[] { 10, 20, 256 }, watch.acc.get(0));
    }

    @Test
    public void classicCollectorConnectsStreamsAndTakesCommands() throws Exception {
        device.connect(MAC, 1);
        assertStreams();

        // setRunning(true) has to make the collector turn its filter on, and the device becomes
        // ready after that.
        device.setRunning(true);
        CollectorWatch.waitFor(() -> collector.filterOn);
        assertTrue(device.isRunning());
        CollectorWatch.waitFor(() -> device.isReady());
        assertTrue(device.isReady());
        assertTrue(device.getSourceName().startsWith("frames:"));
    }

    @Test
    public void leCollectorConnectsAndStreams() throws Exception {
        device.connect(MAC, 2);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // connectGatt runs on another thread, so the test waits until the shadow remote has a GATT
        // before ShadowCollectorGatt.connect completes the link.
        CollectorWatch.waitFor(() -> !shadowOf(remote).getBluetoothGatts().isEmpty());
        ShadowCollectorGatt.connect(remote);
        assertStreams();
    }

    @Test
    public void lostLinkReportsAndReconnects() throws Exception {
        device.connect(MAC, 1);
        CollectorWatch.waitFor(() -> watch.messages.contains("1003/1"));
        // After the collector drops the link, 1001/3 has to come first and a newer 1001/2 after
        // it, from the reconnect.
        collector.detach();
        CollectorWatch.waitFor(() -> watch.messages.contains("1001/3") && watch.messages.lastIndexOf("1001/2") > watch.messages.indexOf("1001/3"));
        assertTrue(watch.messages.toString(), watch.messages.lastIndexOf("1001/2") > watch.messages.indexOf("1001/3"));
    }

    @Test
    public void threeFailedAttemptsReportFailureAndAnotherConnectRetries() throws Exception {
        // With the collector silent, the attempts end in a single 1001/4 and no other message.
        collector.silent = true;
        device.connect(MAC, 3);
        CollectorWatch.waitFor(() -> watch.messages.contains("1001/4"));
        assertEquals("[1001/4]", watch.messages.toString());

        // the collector in range again: a new connect starts a new cycle
        collector.silent = false;
        // A later connect starts again from scratch and reaches 1001/2 and streaming.
        device.connect(MAC, 3);
        CollectorWatch.waitFor(() -> watch.messages.contains("1001/2") && watch.ecg.size() > 100);
        assertTrue(watch.messages.toString(), watch.messages.contains("1001/2"));
        assertTrue(watch.ecg.size() > 100);
    }

    @Test
    public void badOrSplitFramesDecodeWhatIsWhole() {
        BluetoothDeviceAdapter adapter = new BluetoothDeviceAdapter(RuntimeEnvironment.getApplication());
        final List<String> got = new ArrayList<>();
        adapter.attach(device.dataListener);
        device.listener = new Listeners.CombinedListener() {
            public void onShortArray(short[] v) { got.add("ecg"); }
            public void onTriple(short x, short y, short z) { got.add("acc" + x); }
            public void onShort(short s) { }
            public void setIntervalMs(int n) { got.add("bat" + n); }
            public void requestStop() { got.add("stop"); }
        };
        // The last byte is bumped so the frame fails its check; it is dropped and counted in
        // describeSource's "bad:1".
        byte[] bad = BaseTransport.frame(3, (byte) 0, (byte) 50);
        bad[bad.length - 1]++;
        byte[] good = BaseTransport.frame(5, (byte) 0, (byte) 60, (byte) 0, (byte) 7, (byte) 0, (byte) 8, (byte) 0, (byte) 9);
        adapter.dispatchData(bad, bad.length);
        // Only the first 5 bytes of the good frame arrive, so nothing is dispatched until the rest
        // comes in.
        adapter.dispatchData(good, 5);
        assertTrue(got.isEmpty());
        byte[] rest = new byte[good.length - 5];
        System.arraycopy(good, 5, rest, 0, rest.length);
        adapter.dispatchData(rest, rest.length);
        byte[] stop = BaseTransport.frame(BaseTransport.KIND_STOP);
        adapter.dispatchData(stop, stop.length);
        // The good frame's 16-bit pairs decode big-endian, (0, 60) to 60 and (0, 7) to 7, giving
        // bat60 and acc7; then the stop frame gives stop.
        assertEquals("[bat60, acc7, stop]", got.toString());
        assertTrue(adapter.describeSource().endsWith("bad:1"));
    }

    @Test
    public void workModeSetsTheAccelerometerRateWithIt() {
        // a single-lead type in the wireless mode, bit 4 of byte 3 set: the accelerometer at 25 Hz
        assertEquals(25, CollectorFactory.createFromConfig(new short[] { 3, 4, 0, 0x10, 0, 1 }).batchSize);
        // a type with an accelerometer in the USB mode: none, so no rate
        assertEquals(0, CollectorFactory.createFromConfig(new short[] { 0, 4, 0, 0, 2, 1 }).batchSize);
    }

    @Test
    public void scannerReportsDiscovery() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothScanner scanner = new BluetoothScanner(context);
        final List<String> events = new ArrayList<>();
        scanner.listener = new BluetoothScanner.ScanCallback() {
            public void start() { events.add("start"); }
            public void foundNewDevice(BluetoothDevice d, int rssi) { events.add(d.getAddress() + " " + rssi); }
            public void finished() { events.add("finished"); }
        };
        // Starting discovery succeeds only with Bluetooth support, and isRunning is true until
        // stopDiscovery.
        assertTrue(scanner.isSupported());
        assertTrue(scanner.startDiscovery());
        assertTrue(scanner.isRunning());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts reach the scanner's receiver only when the looper idles, and they arrive
        // as start, the device with its RSSI, then finished.
        shadowOf(Looper.getMainLooper()).idle();
        scanner.stopDiscovery();
        assertFalse(scanner.isRunning());
        assertEquals("[start, " + MAC + " -60, finished]", events.toString());
    }
}
