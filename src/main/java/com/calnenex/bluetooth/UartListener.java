/*
 * Callbacks a UART transport makes as its link goes through connecting, connected, data and
 * disconnected, or fails with an error code.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a Bluetooth UART link.
 */
public interface UartListener {
	enum UartErrorCode {
		BT_ERROR_DEVICE_UNKNOWN_TYPE, BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART, BT_ERROR_CONNECT_FAILED
	}

	void onError(UartErrorCode errorCode);

	void onConnected(BluetoothDevice device);

	void onDeviceFound(BluetoothDevice device);

	void onDisconnected();

	void onConnecting();

	void onData(byte[] data, int length);
}
