/*
 * Stands between a transport and the app's listener. As a UartListener it records link state from
 * the events it receives and passes each one on unchanged to the listener given at construction.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnenex.ble.BleTransport;

/**
 * Holds the one UART connection to a collector and relays its events to the listener.
 */
public final class UartDeviceManager implements UartListener {
	public final Context context;
	public final UartListener listener;
	public BleTransport connection;
	/**
	 * Follows events only: true from onConnected until an error, onDisconnected or disconnect().
	 */
	private volatile boolean connected;

	public UartDeviceManager(Context context, UartListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void disconnect() {
		connected = false;
		if (connection != null) {
			connection.close();
			// Dropping the reference makes isReady false even before any disconnect event arrives.
			connection = null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isReady() {
		// Unlike isConnected, this asks the transport itself, so the two can differ while events
		// are in flight.
		return connection != null && connection.isReady();
	}

	@Override
	public void onError(UartErrorCode errorCode) {
		connected = false;
		listener.onError(errorCode);
	}

	@Override
	public void onConnected(BluetoothDevice device) {
		connected = true;
		listener.onConnected(device);
	}

	@Override
	public void onDeviceFound(BluetoothDevice device) {
		listener.onDeviceFound(device);
	}

	@Override
	public void onDisconnected() {
		connected = false;
		listener.onDisconnected();
	}

	@Override
	public void onConnecting() {
		listener.onConnecting();
	}

	@Override
	public void onData(byte[] data, int length) {
		listener.onData(data, length);
	}
}
