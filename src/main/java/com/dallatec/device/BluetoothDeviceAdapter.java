package com.dallatec.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dallatec.link.BaseTransport;
import com.calnenex.bluetooth.UartDeviceManager;
import com.calnenex.bluetooth.UartListener;
import com.calnenex.ble.uart.BluetoothUartConnection;
import com.calnenex.bluetooth.classic.ClassicUartConnection;

/**
 * Transport for Bluetooth electrocardiogram devices
 *
 */
public final class BluetoothDeviceAdapter extends BaseTransport {
	UartDeviceManager device;
	/**
	 * Errors, connection and discovery become messages 5, 6 and 4 on the inherited handler; a
	 * link that drops counts as an error. Connecting sends nothing.
	 */
	UartListener deviceListener = new UartListener() {
		@Override
		public void onError(UartErrorCode errorCode) {
			handler.sendEmptyMessage(5);
		}

		@Override
		public void onConnected(BluetoothDevice device) {
			handler.sendEmptyMessage(6);
		}

		@Override
		public void onDeviceFound(BluetoothDevice d1) {
			handler.sendEmptyMessage(4);
		}

		@Override
		public void onDisconnected() {
			handler.sendEmptyMessage(5);
		}

		@Override
		public void onConnecting() {
		}

		@Override
		public void onData(byte[] data, int channelCount) {
			dispatchData(data, channelCount);
		}
	};

	/**
	 * Creates the transport and its device manager.
	 * 
	 * @param context
	 *            Initialization information
	 */
	public BluetoothDeviceAdapter(final Context context) {
		super(context);

		device = new UartDeviceManager(context, deviceListener);
	}

	/**
	 * Connects to a device
	 * 
	 * @param port
	 *            device address
	 * @param configuration
	 *            connection type
	 */
	void connectWith(final String port, final int configuration) {
		final UartDeviceManager manager = this.device;
		// disconnect is called before a new connection is chosen. Types 1 and 3 share the classic
		// connection; type 0 and unknown types report an error and create none.
		manager.disconnect();
		switch (configuration) {
		case 0:
			manager.listener.onError(UartListener.UartErrorCode.BT_ERROR_DEVICE_UNKNOWN_TYPE);
			manager.disconnect();
			break;

		case 1:
		case 3:
			manager.connection = new ClassicUartConnection(manager.context, manager);
			break;

		case 2:
			manager.connection = new BluetoothUartConnection(manager.context, manager);
			break;

		default:
			manager.listener.onError(UartListener.UartErrorCode.BT_ERROR_DEVICE_UNKNOWN_TYPE);
			manager.disconnect();
			break;
		}
		// Connect is called only when a connection object exists.
		if (manager.connection != null) {
			manager.connection.connect(port);
		}
	}

	/**
	 * Closed device
	 */
	@Override
	public final void disconnect() {
		device.disconnect();
	}


	/**
	 * @return true if the device is connected
	 */
	@Override
	public final boolean isConnected() {
		return device.isConnected();
	}

	/**
	 * Ready device
	 * 
	 * @return true if the state is 0x10 and the device is connected
	 */
	@Override
	public final boolean isDeviceReady() {
		// Both the inherited state and the live connection must hold; a connected device in any
		// other state is not ready.
		return (state == 0x10) && device.isConnected();
	}

	@Override
	public final void sendData(byte[] bytes) {
		final UartDeviceManager manager = this.device;
		// Without a connection the bytes are dropped silently.
		if (manager.connection != null) {
			manager.connection.write(bytes);
		}
	}

}
