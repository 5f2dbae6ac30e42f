/*
 * Wraps the adapter's discovery in a broadcast receiver. startDiscovery registers the receiver for
 * the started, found and finished actions and then asks the adapter to discover; the receiver
 * turns those broadcasts into calls on the listener. end() is the only place that unregisters the
 * receiver and reports finished, and the registered flag makes it act once per registration,
 * whether discovery ends by its own broadcast, by stopDiscovery, or because the adapter refused to
 * start.
 */
package com.calnenex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Looks for Bluetooth collectors through the adapter's discovery and reports its start, each
 * device found with its signal strength, and its end.
 */
public final class BluetoothScanner {
	public interface ScanCallback {
		void start();

		void foundNewDevice(BluetoothDevice device, int rssi);

		void finished();
	}

	/**
	 * May be null, and each callback checks for that; set it before startDiscovery to hear
	 * start().
	 */
	public ScanCallback listener;
	public final BluetoothAdapter adapter;
	private final Context context;
	private boolean registered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				if (listener != null) {
					listener.start();
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The signal strength comes as a short extra; a broadcast without it reports
				// Short.MIN_VALUE.
				int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				if (listener != null && device != null) {
					listener.foundNewDevice(device, rssi);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				end();
			}
		}
	};

	public BluetoothScanner(Context context) {
		// Holding the application context keeps registerReceiver and unregisterReceiver on the
		// same long-lived context.
		this.context = context.getApplicationContext();
		BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the system gives no Bluetooth manager or adapter; isSupported reports this,
		// and the other methods then do nothing.
		this.adapter = manager == null ? null : manager.getAdapter();
	}

	public boolean isSupported() {
		return adapter != null;
	}

	public boolean isRunning() {
		return adapter != null && adapter.isDiscovering();
	}

	/**
	 * Returns whether discovery started.
	 */
	public synchronized boolean startDiscovery() {
		// A disabled adapter fails before the receiver is registered, so no finished() follows.
		if (adapter == null || !adapter.isEnabled()) {
			return false;
		}
		// A second call while registered reuses the receiver instead of registering it twice.
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			registered = true;
		}
		boolean started = adapter.startDiscovery();
		// A refused start unregisters at once and reports finished(), so the listener may see
		// finished() without start().
		if (!started) {
			end();
		}
		return started;
	}

	public void stopDiscovery() {
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
		// Reports finished() right away; after unregistering, the adapter's own finished broadcast
		// no longer arrives, so it is not reported twice.
		end();
	}

	private synchronized void end() {
		if (!registered) {
			return;
		}
		registered = false;
		context.unregisterReceiver(receiver);
		if (listener != null) {
			listener.finished();
		}
	}
}
