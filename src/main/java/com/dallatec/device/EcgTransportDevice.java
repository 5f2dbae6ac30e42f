/*
 * Exposes the transport from BluetoothManager2.getInstance as a BaseTransport. The constructor
 * points the manager's data and state callbacks at this object. Received bytes then go to
 * dispatchData, and connect and disconnect events become handler messages 6 and 5. Writes,
 * disconnects and the connected check are handed to the manager.
 */
package com.dallatec.device;

import android.content.Context;

import com.dallatec.transport.BluetoothManager2;
import com.dallatec.transport.TransportDataListener;
import com.dallatec.link.BaseTransport;
import com.remote.client.SocketClient;

/**
 * 基于BluetoothManager2的传输设备
 */
public final class EcgTransportDevice extends BaseTransport {
    BluetoothManager2 transport;

    public EcgTransportDevice(Context context) {
        super(context);
        transport = BluetoothManager2.getInstance(context);
        // Field initializers run before the constructor body, so dataListener is already built
        // when it is assigned here.
        transport.dataCallback = dataListener;
        transport.stateListener = stateListener;
    }

    private void setConfig(BluetoothManager2.ReceiverCallback config) {
        transport.callback = config;
    }

    private BluetoothManager2 getTransport() {
        return transport;
    }

    private SocketClient getClient() {
        return transport.client;
    }

    TransportDataListener dataListener = new TransportDataListener() {

        @Override
        public void onData(byte[] data, int size) {
            EcgTransportDevice.this.dispatchData(data, size);
        }

        @Override
        public void onConnected() {
            // Message 6 marks a connection and message 5 below marks a disconnect.
            handler.sendEmptyMessage(6);
        }

        @Override
        public void onDisconnected() {
            handler.sendEmptyMessage(5);
        }
    };

    @Override
    public void disconnect() {
        transport.disconnect();
    }

    @Override
    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * 返回设备是否处于状态16且当前已连接<br>
     */
    @Override
    public boolean isDeviceReady() {
        // Both conditions must hold: the base state must be 16 and the manager must report a
        // connection.
        if (state != 16) {
            return false;
        } else if (transport.isConnected() == false) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void sendData(byte[] array) {
        transport.write(array);
    }

}
