/*
 * Presents an audio-connected ECG device through the DeviceBase interface, with channelCount
 * 200000, the code DeviceConnector.start uses to create it. The constructor takes a
 * HeadsetDeviceManager for the application context and installs listener2 on it. It keeps the
 * manager as the data source and the manager's device state as the sampler. listener2 stores text
 * and flag events and forwards audio buffers and levels to the inherited listener. setHandler
 * shares the Handler with the manager, and setFastStart posts a 1004 message carrying a
 * DeviceConfig built from the sampler.
 */
package com.dallatec.device;

import com.dallatec.waveform.DeviceSession;
import android.os.Handler;

import com.dalravik.io.stream.DeviceProfile;
import com.velraria.protocol.AudioStatusCodes;
import com.velraria.protocol.DataListener;
import com.velraria.protocol.AudioCommands;
import com.velraria.protocol.DeviceInfo;
import com.velraria.protocol.HeadsetDeviceManager;
import com.velraria.protocol.HeadsetMonitor;
import com.b.device.CollectorFlags;
import com.b.device.DeviceBase;
import com.b.device.DeviceConfig;
import com.data.buffer.Listeners;
import com.calnenex.ecg.EcgManager;

/**
 * Handles data from an audio ECG device and relays it to the
 * registered listener.
 */
public final class EcgSession extends DeviceBase {
	/**
	 * Filled by listener2.onText; getDeviceModel reads the sampler instead.
	 */
	String serialNumber = "";
	/**
	 * Handles all operations on the audio device, including transport and
	 * data acquisition.
	 */
	public HeadsetDeviceManager audioSettings;
	DeviceInfo sampler;
	AudioCommands dataSource;
	/**
	 * Listener which receives event notifications from the audio device manager.
	 */
	DataListener listener2 = new DataListener() {
		public void onText(String text) {
			serialNumber =text;
		}
		public void onFlag(boolean flag) {
			EcgSession.this.flag =flag;
		}
		@Override
		public final void onAudioData(short[] buffer) {
			// The inherited listener is null until attach sets it and after release clears it, so
			// data arriving in those windows is dropped.
			if (listener != null) {
				listener.onShortArray(buffer);
			}
		}
		@Override
		public final void onLevel(int level) {
			if (listener != null) {
				listener.setIntervalMs(level);
			}
		}
	};
	boolean flag = false;

	public EcgSession() {
		// DeviceConnector.finish also compares against 200000 to recognize this device.
		channelCount = 200000;

		audioSettings = HeadsetDeviceManager.getInstance(EcgManager
				.getInstance().context);
		audioSettings.listener = listener2;
		dataSource = audioSettings;
		// sampler is the manager's own device state, so the serial and type that setFastStart
		// writes through the manager are visible through sampler.
		sampler = audioSettings.deviceState;
	}

	private boolean getChannelCount() {
		final HeadsetMonitor monitor = audioSettings.headsetMonitor;
		return monitor.micPresent && monitor.connected;
	}

	@Override
	public final boolean isReady3() {
		return this.audioSettings.commandQueue.isConnected();
	}

	/**
	 * Fetches the manager again and rebinds listener2, dataSource and sampler, so all three refer
	 * to the same manager.
	 */
	private void releaseResources() {

		audioSettings = HeadsetDeviceManager.getInstance(EcgManager
				.getInstance().context);
		audioSettings.listener = listener2;

		dataSource = audioSettings;
		sampler = audioSettings.deviceState;
	}

	@Override
	public final void setHandler(final Handler handler) {
		super.setHandler(handler);
		// The manager gets the same Handler as the base class, and both are cleared together when
		// release passes null.
		this.audioSettings.handler = handler;
	}

	private void resetState() {
		audioSettings.registerReceivers();
	}

	private void configureAudio(final boolean eandMode, final boolean outCtl,
			final int volume) {
		final HeadsetDeviceManager manager = this.audioSettings;
		manager.audioSet = DeviceProfile.fromCurrentDevice();
		new StringBuilder("setConnect    ----    AudioSet.getDefault  def:").append(manager.audioSet == null);
		manager.audioSet.inputHigh = eandMode;
		manager.audioSet.outputHigh = outCtl;
		manager.audioSet.volume = volume;
	}

	private DeviceInfo getSampler() {
		return this.sampler;
	}

	private static DeviceConfig toDeviceInfo(final DeviceInfo input) {
		if (input == null)
			return null;
		else {
			// Only the read timeout and the interval come from the input; lead mode, battery type,
			// the two zeros and collector mode are fixed. A null input yields null, and
			// setFastStart then posts nothing.
			return new DeviceConfig(DeviceSession.LeadMode.ECG_1,
					input.readTimeoutMs, input.intervalMs,
					DeviceSession.BatteryType.BAT, 0, 0,
					CollectorFlags.Mode.A04);
		}
	}

	public final void setFastStart(int port, String line) {
		final HeadsetDeviceManager manager = this.audioSettings;
		manager.deviceState.setSn(line);
		manager.deviceState.setType(port);
		new StringBuilder("setFastStart  sn :").append(line).append(",type=").append(port);
		// The alternate payload flag follows whether the serial and type just set make the device
		// state valid.
		manager.commandQueue.setAltPayload(manager.deviceState.isValid());
		final DeviceConfig config = toDeviceInfo(sampler);
		if (config != null && handler != null) {
			handler.obtainMessage(1004, config).sendToTarget();
		}
	}

	private void setDebug(final boolean standby) {
		this.audioSettings.enabled = standby;
	}

	private void clearAudioSet() {
		this.audioSettings.audioSet = null;
	}

	/**
	 * Start and stop do nothing, and isRunning is always false, so DeviceCommands.queryStatus
	 * returns -1 for this device even when isReady3 passes.
	 */
	@Override
	public void setRunning(boolean running) {
	}
	@Override
	public boolean isRunning() {
		return false;
	}
	@Override
	public void releaseDevice() {
		audioSettings.close();
	}
	@Override
	public boolean isRunning2() {
		return dataSource.isActive();
	}
	@Override
	public boolean isConnected() {
		return dataSource.isReady();
	}
	@Override
	public boolean isReady() {
		return flag;
	}
	@Override
	public void initSensors() {
		// The codes assigned here and in initBuffers and initListeners use the what values 1001 to
		// 1003 and the arg1 values that DeviceConnector's Handler switches on. For example, a 1003
		// message with arg1 1, the values given to CODE_NOT_FOUND and CODE_ACTIVE, leads to
		// finish(true).
		AudioStatusCodes.CODE_DEVICE_LOST = 1002;
		AudioStatusCodes.CODE_OK = 1;
		AudioStatusCodes.CODE_BUSY = 2;
	}
	@Override
	public void initBuffers() {
		AudioStatusCodes.CODE_UNSUPPORTED = 1001;
		AudioStatusCodes.CODE_TIMEOUT = 4;
		AudioStatusCodes.CODE_DENIED = 3;
		AudioStatusCodes.CODE_RETRY = 2;
		AudioStatusCodes.CODE_PENDING = 1;
	}
	@Override
	public void setChannelEnabled(int channel, boolean enabled) {
		
	}
	@Override
	public float readValue(int sensor) {
		return 0;
	}
	@Override
	public long getTimestamp() {
		return 0;
	}
	@Override
	public void initListeners() {
		AudioStatusCodes.CODE_NOT_FOUND = 1003;
		AudioStatusCodes.CODE_NONE = 0;
		AudioStatusCodes.CODE_ACTIVE = 1;
	}
	@Override
	public String getSourceName() {
		return null;
	}
	@Override
	public String getDeviceModel() {
		return sampler.sn;
	}
	@Override
	public void stopAcquisition() {
		// DeviceConnector.pause calls this when a 1002 message with arg1 1 arrives.
		sampler.reset();
	}
	@Override
	public String getDeviceId() {
		return null;
	}

	private static Listeners.CombinedListener getListener(final EcgSession session) {
		return session.listener;
	}

}
