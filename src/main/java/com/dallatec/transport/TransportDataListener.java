package com.dallatec.transport;

/**
 * Receives what the USB link carries, and when it comes up or goes down.
 */
public interface TransportDataListener {
    void onData(byte[] data, int size);

    void onConnected();

    void onDisconnected();
}
