package com.calnenex.ble;

/**
 * A byte link to a collector: classic serial (type 1) or Bluetooth LE (type 2).
 */
public interface BleTransport {
	void connect(String address);

	boolean isReady();

	void close();

	void write(byte[] data);

	int getTransportType();
}
