package com.dallatec.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.dallatec.link.state.DeviceStateListener;
import com.remote.client.SocketClient;

/**
 * Despite its name, the USB link: a collector on the USB port is reached through a socket on this
 * machine (host and port below), brought up when a USB device is attached or the app's action
 * asks for it, and closed when the device is detached.
 */
public final class BluetoothManager2 {
    public interface ReceiverCallback {
        void onUsbAttached();

        void onUsbDetached();
    }

    /** Where the USB bridge listens: a setting the host app (or a test) gives; no link without it. */
    public static String host;
    public static int port;

    private static BluetoothManager2 instance;

    public final Context context;
    public ReceiverCallback callback;
    public TransportDataListener dataCallback;
    public DeviceStateListener stateListener;
    public SocketClient client;

    public final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                if (callback != null) {
                    callback.onUsbAttached();
                }
                refresh();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                disconnect();
                if (callback != null) {
                    callback.onUsbDetached();
                }
            }
        }
    };

    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refresh();
        }
    };

    private BluetoothManager2(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager2(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Whether a USB device is attached.
     */
    public boolean isUsbReady() {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usb != null && !usb.getDeviceList().isEmpty();
    }

    /**
     * Brings the link up when a USB device is attached and the link is down.
     */
    public synchronized void refresh() {
        if (client != null || host == null || !isUsbReady()) {
            return;
        }
        client = new SocketClient(host, port, new SocketClient.Listener() {
            @Override
            public void onConnected() {
                if (dataCallback != null) {
                    dataCallback.onConnected();
                }
            }

            @Override
            public void onData(byte[] data, int length) {
                if (dataCallback != null) {
                    dataCallback.onData(data, length);
                }
            }

            @Override
            public void onClosed() {
                synchronized (BluetoothManager2.this) {
                    client = null;
                }
                if (dataCallback != null) {
                    dataCallback.onDisconnected();
                }
            }
        });
        client.connect();
    }

    public synchronized void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    public synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void write(byte[] data) {
        SocketClient c = client;
        if (c != null) {
            c.write(data);
        }
    }
}
