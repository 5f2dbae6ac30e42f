/*
 * Declares the abstract contract for an acquisition device: subclasses supply sensor, buffer and
 * listener setup plus readiness, reading, identity and shutdown methods, while the base holds the
 * shared listener, channel count and Android Handler. Construction runs the three setup hooks, and
 * integer constants give codes for states, priorities, channel offsets and messages.
 */
package com.b.device;

import android.os.Handler;

import com.data.buffer.ChannelReader;
import com.data.buffer.Listeners;

public abstract class DeviceBase implements Toggleable {



	/**
	 * State codes run 1 to 4 in lifecycle order: idle, starting, running, stopped.
	 */
	public static final int STATE_STOPPED = 4;

	public static final int STATE_IDLE = 1;
	public static final int STATE_STARTING = 2;
	public static final int STATE_RUNNING = 3;


	public static final int PRIORITY_HIGH = 3;
	public static final int PRIORITY_NORMAL = 2;
	public static final int PRIORITY_LOW = 1;
	public static final int ECG_CHANNEL_BASE = 100000;
	public static final int ECG_ANALYSIS_BASE = 200000;
	public static final int ACCELERATE_CHANNEL_BASE = 100000;
	public static final int ACCELERATE_ANALYSIS_BASE = 400000;
	public static final int TEMPERATURE_BASE = 500000;


	public static final int MSG_STOP = 1003;
	public static final int MSG_START = 1004;

	public static final int RESULT_OK = 0;

	public static final int RESULT_WARN = 1;


	public static final int MSG_DATA = 1002;
	public static final int MSG_ERROR = 1001;
	public Listeners.CombinedListener listener;
	public int channelCount;
	public Handler handler;

	private ChannelReader worker;

	/**
	 * The hooks run in a fixed order (sensors, then buffers, then listeners). They are called from
	 * the base constructor, so a subclass override runs before that subclass's own field
	 * initializers and constructor body. Such fields still hold default values inside the hooks,
	 * and an initializer later overwrites whatever a hook assigned.
	 */
	public DeviceBase() {
		initSensors();
		initBuffers();
		initListeners();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private void setWorker(ChannelReader paramDeviceSession) {
		this.worker = paramDeviceSession;
	}

	private void setListener(Listeners.CombinedListener paramCombinedListener) {
		this.listener = paramCombinedListener;
	}

	private int getChannelCount() {
		return this.channelCount;
	}

	private static void resetState() {
	}


	private static void releaseResources() {
	}

	public abstract void initSensors();

	public abstract void initBuffers();

	public abstract void initListeners();

	public abstract boolean isReady3();

	public abstract boolean isRunning2();

	public abstract void releaseDevice();

	public abstract void stopAcquisition();

	public abstract float readValue(int paramInt);

	public abstract long getTimestamp();

	public abstract boolean isConnected();

	public abstract String getDeviceModel();

	public abstract String getDeviceId();

	public abstract void setChannelEnabled(int paramInt, boolean paramBoolean);

	public abstract String getSourceName();
}
