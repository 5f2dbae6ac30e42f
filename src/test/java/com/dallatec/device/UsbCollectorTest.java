package com.dallatec.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.device.DeviceConfig;
import com.calnenex.ecg.EcgManager;
import com.dallatec.transport.BluetoothManager2;
import com.data.buffer.Listeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInCollector;

@RunWith(RobolectricTestRunner.class)
public class UsbCollectorTest {
    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    final List<Object> configs = Collections.synchronizedList(new ArrayList<Object>());
    final List<short[]> ecg = Collections.synchronizedList(new ArrayList<short[]>());
    final List<short[]> acc = Collections.synchronizedList(new ArrayList<short[]>());
    StandInCollector collector;
    DeviceController device;
    Context context;

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        device.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + "/" + msg.arg1);
                if (msg.what == 1004) {
                    configs.add(msg.obj);
                }
            }
        });
        device.listener = new Listeners.CombinedListener() {
            public void onShortArray(short[] v) { ecg.add(v); }
            public void onTriple(short x, short y, short z) { acc.add(new short[] { x, y, z }); }
            public void onShort(short s) { }
            public void setIntervalMs(int n) { }
            public void requestStop() { }
        };
    }

    @After
    public void detach() throws Exception {
        device.startAcquisition();
        collector.close();
    }

    private void plug(boolean in) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usbDevice, "mName", "/dev/bus/usb/001/002");
        if (in) {
            shadowOf(usb).addOrUpdateUsbDevice(usbDevice, true);
        } else {
            shadowOf(usb).removeUsbDevice(usbDevice);
        }
        context.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    @Test
    public void attachedCollectorStreamsAndGivesItsInfo() throws Exception {
        plug(true);
        waitFor(() -> messages.contains("1003/1") && ecg.size() > 600);
        assertEquals("1002/1", messages.get(0));
        assertTrue(messages.toString(), messages.indexOf("1001/2") < messages.indexOf("1004/0"));
        assertTrue(messages.indexOf("1004/0") < messages.indexOf("1003/1"));
        assertEquals(500, ((DeviceConfig) configs.get(0)).sampleRate);
        assertEquals("B09-170001", device.getDeviceModel());
        assertEquals("1.7", device.getDeviceId());
        assertTrue(collector.commands.contains(com.dallatec.link.BaseTransport.CMD_DEVICE_PARAMS));
        int top = 0;
        for (short[] v : new ArrayList<>(ecg).subList(100, 600)) {
            top = Math.max(top, v[0]);
        }
        assertTrue(top > 600);
        assertTrue(!acc.isEmpty());
    }

    @Test
    public void noParametersReportNotReady() throws Exception {
        collector.params = null;
        plug(true);
        waitFor(() -> messages.contains("1003/0"));
        assertTrue(messages.toString(), messages.contains("1004/0"));
        assertTrue(!messages.contains("1003/1"));
    }

    @Test
    public void detachStopsTheStreamAndASecondAttachWorks() throws Exception {
        plug(true);
        waitFor(() -> messages.contains("1003/1"));
        plug(false);
        waitFor(() -> messages.contains("1002/2") && messages.contains("1001/3"));
        assertTrue(messages.toString(), messages.contains("1001/3"));
        Thread.sleep(200);
        int seen = ecg.size();
        Thread.sleep(300);
        assertEquals(seen, ecg.size());

        messages.clear();
        plug(true);
        waitFor(() -> messages.contains("1003/1") && ecg.size() > seen + 100);
        assertEquals("1002/1", messages.get(0));
        assertTrue(ecg.size() > seen + 100);
    }
}
