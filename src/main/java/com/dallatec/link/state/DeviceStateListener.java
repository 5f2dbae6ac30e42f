/*
 * Callbacks for a transport's life; BaseTransport calls onConnected, onError, onReady and onStop.
 */
package com.dallatec.link.state;

/**
 * Steps of a transport's life.
 */
public interface DeviceStateListener {
    void onStart();

    void onStop();

    void onReady();

    void onError();

    void onConnected();

    void onDisconnected();

    void onFilter();

    void onSync();
}
