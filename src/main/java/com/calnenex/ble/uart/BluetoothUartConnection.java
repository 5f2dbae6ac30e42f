/*
 * Manages one Bluetooth LE GATT link to a peripheral that exposes a UART-style service, with UUIDs
 * from a UartUuidSource. connect opens or reuses a GATT client. The callback then discovers
 * services, checks for the UART service and subscribes to the TX characteristic before reporting
 * onConnected, and TX reads and notifications reach listener.onData. write splits outgoing bytes
 * into 20-byte chunks written to the RX characteristic. connectionState, bluetoothGatt and
 * deviceAddress are shared by the public calls and the callback; connect must come before write,
 * and close releases the client.
 */
package com.calnenex.ble.uart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.calnenex.ble.BleTransport;
import com.calnenex.bluetooth.UartListener;
import com.calnenex.bluetooth.UartListener.UartErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Encapsulates connection status and RX/TX operations.
 */
public class BluetoothUartConnection implements BleTransport{
	private final static String TAG = BluetoothUartConnection.class
			.getSimpleName();

	/**
	 * connectionState goes to CONNECTING on connect and on link-up, and only reaches CONNECTED
	 * once notifications are configured, which is the only state isReady accepts.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Null until connect creates a client, and null again after close.
	 */
	BluetoothGatt bluetoothGatt;
	int connectionState = STATE_DISCONNECTED;

	// Context used to pass to Gatt.
	private Context context;
	/**
	 * Address of the last client created; a repeat connect to the same address reuses that client,
	 * and close clears it.
	 */
	private String deviceAddress;

	// Current UUID implementation.
	UartUuidSource uuidSource;

	UartListener listener;

	/**
	 * Drives the setup sequence: link up, then service discovery, then notification setup;
	 * incoming data arrives through the last two methods.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// A live link is not yet usable, so the state stays CONNECTING until discovery and
			// subscription finish.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = STATE_CONNECTING;
				bluetoothGatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = STATE_DISCONNECTED;
				listener.onDisconnected();
			}
		}

		// A failed discovery status is ignored, so the state stays CONNECTING and isReady keeps
		// returning false.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (hasService(uuidSource.getServiceUuid())) {
					configureNotifications();
				} else {
					// The link itself is left open; only the state and the listener report the
					// missing service.
					connectionState = STATE_DISCONNECTED;
					listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleCharacteristic(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			handleCharacteristic(characteristic);
		}
	};

	/**
	 * Linear scan that returns on the first service whose UUID equals the requested one.
	 */
	private boolean hasService(UUID serviceUUID) {
		final List<BluetoothGattService> gattServices = getServices();

		for (BluetoothGattService gattService : gattServices) {
			if (gattService.getUuid().equals(serviceUUID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only values of the TX characteristic reach the listener, passed with their full length;
	 * values of other characteristics are dropped.
	 */
	private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (uuidSource.getTxCharacteristicUuid().equals(characteristic.getUuid())) {
			byte[] data = characteristic.getValue();
			if (data != null && listener != null) {
				listener.onData(data, data.length);
			}
		}
	}

	// Data accumulate.
	ArrayList pendingData = new ArrayList();
	/**
	 * Zero means no batch has started; otherwise it holds the start time of the current batch in
	 * milliseconds.
	 */
	long lastWriteTime = 0;

	/**
	 * Buffers fragments and returns them joined once 100 ms have passed since the batch began,
	 * otherwise null. Example: calls at t=1000, 1050 and 1120 return null, null, then all three
	 * fragments joined, and lastWriteTime becomes 1120. A batch is released only when another
	 * fragment arrives.
	 */
	private byte[] accumulate(byte[] data) throws IOException {
		pendingData.add(data);
		long now = System.currentTimeMillis();
		if (lastWriteTime == 0) {
			lastWriteTime = now;
		}
		long duration = now - lastWriteTime;
		if (duration < 100) {
			return null;
		}
		lastWriteTime = now;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Iterator it = pendingData.iterator();
		while (it.hasNext()) {
			byte[] part = (byte[]) it.next();
			stream.write(part);
		}
		byte[] result = stream.toByteArray();
		logData("read", result);
		pendingData.clear();
		return result;
	}

	/**
	 * Each byte is masked to unsigned and written as hex with no padding, so {0x0A, 0xFF} logs as
	 * "[a,ff,]", at error level.
	 */
	private static void logData(String tag, byte[] value) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("[");
		for (int i = 0; i < value.length; i++) {
			stringBuilder.append(Integer.toHexString(value[i] & 0xFF));
			stringBuilder.append(",");
		}
		stringBuilder.append("]");
		Log.e(TAG, "printData :" + tag + ":"
				+ stringBuilder.toString());
	}

	/**
	 * Keeps only the application context so the connection does not hold the caller's context. The
	 * result of initialize is ignored; if it fails the adapter stays null and connect silently
	 * does nothing.
	 */
	public BluetoothUartConnection(Context context,
			UartListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.uuidSource = new DefaultUartUuids();
		initialize();
	}

	/**
	 * The manager is fetched only once; the adapter is fetched again on every call. Returns false
	 * if either is unavailable.
	 */
	private boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Same decision path as connect, but reports through the return value whether a connection
	 * attempt was started.
	 */
	private boolean connectDevice(String address) {
		if (bluetoothAdapter == null || address == null) {
			return false;
		}

		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			if (bluetoothGatt.connect()) {
				connectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
		deviceAddress = address;
		connectionState = STATE_CONNECTING;
		return true;
	}

	@Override
	public final void connect(String address) {
		if (bluetoothAdapter == null || address == null) {
			return;
		}
		// For the same address with a live client, the client reconnects instead of a second one
		// being created.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& bluetoothGatt != null) {
			if (bluetoothGatt.connect()) {
				connectionState = STATE_CONNECTING;
			}
			return;
		}
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return;
		}
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
		deviceAddress = address;
		connectionState = STATE_CONNECTING;
	}
	
	@Override
	public final boolean isReady() {
		// Return the connected state.
		return (connectionState == STATE_CONNECTED);
	}

	/**
	 * Keeps the client so a later connect can reuse it; the callback then marks the state
	 * DISCONNECTED.
	 */
	private void disconnectGatt() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	@Override
	public final void close() {
		if (bluetoothGatt == null) {
			return;
		}
		deviceAddress = null;
		bluetoothGatt.close();
		bluetoothGatt = null;
		connectionState = STATE_DISCONNECTED;
	}

	private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * On failure it reports the error and closes. On success it enables local delivery and writes
	 * the client configuration descriptor if present, then marks the link CONNECTED right after
	 * issuing that write, without waiting for the descriptor write to complete.
	 */
	private void configureNotifications() {
		BluetoothGattService rxService = bluetoothGatt
				.getService(uuidSource.getServiceUuid());
		if (rxService == null) {
			logError("Rx service not found!");
			listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
			close();
			return;
		}
		BluetoothGattCharacteristic txCharacteristic = rxService
				.getCharacteristic(uuidSource.getTxCharacteristicUuid());
		if (txCharacteristic == null) {
			logError("Tx charateristic not found!");
			listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
			close();
			return;
		}
		// This enables delivery on the phone side; the descriptor write below is what asks the
		// peripheral to send notifications.
		bluetoothGatt.setCharacteristicNotification(txCharacteristic, true);
		BluetoothGattDescriptor descriptor = txCharacteristic
				.getDescriptor(uuidSource.getClientConfigUuid());
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}

		connectionState = STATE_CONNECTED;
		listener.onConnected(bluetoothGatt.getDevice());
	}

	/**
	 * Same sequence as configureNotifications, except that the client configuration descriptor is
	 * written unconditionally.
	 */
	private void enableNotifications() {
		BluetoothGattService rxService = bluetoothGatt
				.getService(uuidSource.getServiceUuid());
		if (rxService == null) {
			logError("Rx service not found!");
			listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
			close();
			return;
		}
		BluetoothGattCharacteristic txCharacteristic = rxService
				.getCharacteristic(uuidSource.getTxCharacteristicUuid());
		if (txCharacteristic == null) {
			logError("Tx charateristic not found!");
			listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
			close();
			return;
		}
		bluetoothGatt.setCharacteristicNotification(txCharacteristic,true);
		BluetoothGattDescriptor descriptor = txCharacteristic
				.getDescriptor(uuidSource.getClientConfigUuid());
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		bluetoothGatt.writeDescriptor(descriptor);

		connectionState = STATE_CONNECTED;
		listener.onConnected(bluetoothGatt.getDevice());
	}

	@Override
	public final void write(byte[] value) {
		logData("input", value);

		byte[] tempData = value;
		int remaining = tempData.length;
		int position = 0;
		while (remaining > 0) {
			byte[] dataToBeSent = null;

			if (remaining >= MAX_CHUNK_SIZE) {
				dataToBeSent = new byte[MAX_CHUNK_SIZE];
			} else {
				dataToBeSent = new byte[remaining];
			}

			for (int i = 0; i < dataToBeSent.length; i++) {
				dataToBeSent[i] = tempData[position];
				position++;
				remaining--;
			}

			logData("copydata", dataToBeSent);

			// The parameter now refers to the current chunk; tempData still holds the whole input.
			value = dataToBeSent;

			// The service and characteristic are looked up again for every chunk; if either is
			// missing, the error is reported, the client is closed and the remaining chunks are
			// dropped.
			final BluetoothGattService gattService = bluetoothGatt
					.getService(uuidSource.getServiceUuid());
			if (gattService == null) {
				logError("Rx service not found!");
				listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
				close();
				return;
			} else {
				BluetoothGattCharacteristic gattCharacteristic = gattService
						.getCharacteristic(uuidSource.getRxCharacteristicUuid());
				if (gattCharacteristic == null) {
					logError("Rx charateristic not found!");
					listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
					close();
					return;
				} else {
					gattCharacteristic.setValue(value);
					bluetoothGatt.writeCharacteristic(gattCharacteristic);
				}
			}

			// On interruption the interrupt flag is restored and the remaining chunks are
			// abandoned.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Writes one value to the RX characteristic. Returns the platform's result, or false after
	 * reporting the error and closing if the service or characteristic is missing.
	 */
	private boolean writeCharacteristic(byte[] data) {
		final BluetoothGattService gattService = bluetoothGatt
				.getService(uuidSource.getServiceUuid());
		if (gattService == null) {
			logError("Rx service not found!");
			listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
			close();
			return false;
		}
		BluetoothGattCharacteristic gattCharacteristic = gattService
				.getCharacteristic(uuidSource.getRxCharacteristicUuid());
		if (gattCharacteristic == null) {
			logError("Rx charateristic not found!");
			listener.onError(UartErrorCode.BT_ERROR_DEVICE_DOES_NOT_SUPPORT_UART);
			close();
			return false;
		}
		gattCharacteristic.setValue(data);
		return bluetoothGatt.writeCharacteristic(gattCharacteristic);
	}

	// Maximum number of bytes sent in one characteristic write.
	static final int MAX_CHUNK_SIZE = 20;

	@Override
	public final int getTransportType() {
		return 2;
	}


	static void logError(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Gives the same answer as isReady.
	 */
	private boolean isConnected() {
		// Return the connected state.
		if (connectionState == STATE_CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when no client exists, otherwise the services found by the last discovery.
	 */
	private List getServices() {
		if (bluetoothGatt == null) {
			return null;
		}
		return bluetoothGatt.getServices();
	}


}
