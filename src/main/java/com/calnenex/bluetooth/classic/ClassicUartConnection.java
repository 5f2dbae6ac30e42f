/*
 * Opens an RFCOMM socket to the serial port service of the given address on a new thread, then
 * reads on that same thread until the stream ends or fails. The listener hears onConnecting on the
 * caller's thread, then onConnected, onData for each read and finally onDisconnected, or onError
 * when the connect itself fails. ready is true only from a successful connect to the end of
 * reading; close, from any thread, closes the socket, which ends the blocking read.
 */
package com.calnenex.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.calnenex.ble.BleTransport;
import com.calnenex.bluetooth.UartListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The classic Bluetooth serial link (RFCOMM, serial port profile): connects and reads on its own
 * thread, handing each read to the listener.
 */
public final class ClassicUartConnection implements BleTransport {
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private final Context context;
	private final UartListener listener;
	private volatile BluetoothSocket socket;
	private volatile OutputStream output;
	private volatile boolean ready;

	public ClassicUartConnection(Context context, UartListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void connect(final String address) {
		final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Fails at once on the caller's thread, before onConnecting.
		if (adapter == null || address == null) {
			listener.onError(UartListener.UartErrorCode.BT_ERROR_CONNECT_FAILED);
			return;
		}
		listener.onConnecting();
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothDevice device = adapter.getRemoteDevice(address);
				try {
					socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					socket.connect();
					InputStream input = socket.getInputStream();
					output = socket.getOutputStream();
					ready = true;
					listener.onConnected(device);
					byte[] buffer = new byte[1024];
					// Stops at end of stream (-1) or a zero read. Each read is cloned so the
					// listener keeps bytes the next read cannot overwrite; a 20-byte read gives a
					// 1024-byte copy with n = 20.
					for (int n; (n = input.read(buffer)) > 0; ) {
						listener.onData(buffer.clone(), n);
					}
					ready = false;
					close();
					listener.onDisconnected();
				} catch (IOException e) {
					// Whether the failure came after connecting decides the event: a dropped link
					// gives onDisconnected, a failed connect onError.
					boolean wasReady = ready;
					ready = false;
					// A null socket means close() already ran or the socket was never created; the
					// thread then ends without any event.
					if (socket == null) {
						return;
					}
					close();
					if (wasReady) {
						listener.onDisconnected();
					} else {
						listener.onError(UartListener.UartErrorCode.BT_ERROR_CONNECT_FAILED);
					}
				}
			}
		}, "ClassicUart").start();
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void close() {
		// Taking the socket and clearing the field first lets the reader thread's catch see null
		// and stay silent when the close came from outside.
		BluetoothSocket s = socket;
		socket = null;
		ready = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void write(byte[] data) {
		OutputStream out = output;
		// Before a connect succeeds there is no stream, and the data is dropped.
		if (out == null) {
			return;
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getTransportType() {
		return 1;
	}
}
