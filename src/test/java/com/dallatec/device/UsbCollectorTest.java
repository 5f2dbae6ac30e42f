package com.dallatec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.b.device.DeviceConfig;
import com.calnenex.ecg.EcgManager;
import com.dallatec.transport.BluetoothManager2;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInCollector;

@RunWith(RobolectricTestRunner.class)
public class UsbCollectorTest {
    StandInCollector collector;
    DeviceController device;
    CollectorWatch watch;
    Context context;

    @Before
    public void attach() throws Exception {
        context = RuntimeEnvironment.getApplication();
        collector = new StandInCollector();
        BluetoothManager2.host = "127.0.0.1";
        BluetoothManager2.port = collector.serveUsb();
        EcgManager manager = EcgManager.getInstance();
        manager.context = context;
        manager.setWorkMode(400000);
        device = (DeviceController) EcgManager.getCore().device;
        watch = new CollectorWatch(device);
    }

    @After
    public void detach() throws Exception {
        device.releaseDevice();
        collector.close();
    }

    @Test
    public void attachedCollectorStreamsAndGivesItsInfo() throws Exception {
        StandInCollector.plugUsb(context, true, true);
        CollectorWatch.waitFor(() -> watch.messages.contains("1003/1") && watch.ecg.size() > 600);
        assertEquals("1002/1", watch.messages.get(0));
        // The message list is the failure text, so a wrong order shows the whole sequence: 1001/2,
        // then the config 1004/0, then 1003/1.
        assertTrue(watch.messages.toString(), watch.messages.indexOf("1001/2") < watch.messages.indexOf("1004/0"));
        assertTrue(watch.messages.indexOf("1004/0") < watch.messages.indexOf("1003/1"));
        // The first 1004 config must report a sample rate of 500.
        assertEquals(500, ((DeviceConfig) watch.configs.get(0)).sampleRate);
        assertEquals("B09-170001", device.getDeviceModel());
        assertEquals("1.7", device.getDeviceId());
        assertTrue(collector.commands.contains(com.dallatec.link.BaseTransport.CMD_DEVICE_PARAMS));
        int top = 0;
        // A copy is taken because the watch's list keeps growing. The first 100 vectors are
        // skipped, and the largest first-channel value in the next 500 must exceed 600.
        for (short[] v : new ArrayList<>(watch.ecg).subList(100, 600)) {
            top = Math.max(top, v[0]);
        }
        assertTrue(top > 600);
        assertTrue(!watch.acc.isEmpty());
    }

    @Test
    public void noParametersReportNotReady() throws Exception {
        // With no parameters, the config message still arrives, but readiness is reported as
        // 1003/0 and never 1003/1.
        collector.params = null;
        StandInCollector.plugUsb(context, true, true);
        CollectorWatch.waitFor(() -> watch.messages.contains("1003/0"));
        assertTrue(watch.messages.toString(), watch.messages.contains("1004/0"));
        assertTrue(!watch.messages.contains("1003/1"));
    }

    @Test
    public void detachStopsTheStreamAndASecondAttachWorks() throws Exception {
        StandInCollector.plugUsb(context, true, true);
        CollectorWatch.waitFor(() -> watch.messages.contains("1003/1"));
        StandInCollector.plugUsb(context, false, true);
        // Detaching must give both 1002/2 and 1001/3.
        CollectorWatch.waitFor(() -> watch.messages.contains("1002/2") && watch.messages.contains("1001/3"));
        assertTrue(watch.messages.toString(), watch.messages.contains("1001/3"));
        // After 200 ms to settle, the count must not change over the next 300 ms.
        Thread.sleep(200);
        int seen = watch.ecg.size();
        Thread.sleep(300);
        assertEquals(seen, watch.ecg.size());

        watch.messages.clear();
        StandInCollector.plugUsb(context, true, true);
        // seen is effectively final, so the lambda can use it. More than 100 new vectors show that
        // streaming resumed after the second attach.
        CollectorWatch.waitFor(() -> watch.messages.contains("1003/1") && watch.ecg.size() > seen + 100);
        assertEquals("1002/1", watch.messages.get(0));
        assertTrue(watch.ecg.size() > seen + 100);
    }
}
