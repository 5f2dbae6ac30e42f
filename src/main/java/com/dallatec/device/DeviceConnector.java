/*
 * Attaches one device chosen by a numeric code and follows its status messages to decide when the
 * connection attempt has finished. start creates the device, and attach gives it a listener that
 * discards all data plus this class's Handler, through which the device reports status. Each
 * message is logged, then mapped by its what and arg1 codes to finish or pause, which move the
 * shared state field from idle to paused or finished. release detaches the listener and Handler
 * and releases the device.
 */
package com.dallatec.device;

import android.os.Handler;
import android.os.Message;

import com.b.device.DeviceBase;
import com.data.buffer.Listeners;

/**
 * <p>Connects to an ECG device and tracks the connection state</p>
 */
public class DeviceConnector {

	static final boolean LOG_ENABLED = true;
	/**
	 * Initial state
	 */
	static final int STATE_IDLE = 0;
	/**
	 * Acquisition has been stopped
	 */
	static final int STATE_PAUSED = 1;
	/**
	 * The connection attempt has finished
	 */
	static final int STATE_FINISHED = 2;
	
	/**
	 * Device connection callback
	 */
	public static interface ConnectionCallback{
		void onPrevious();
		void onNext();
	}
	/**
	 * Current connection state
	 */
	int state = STATE_IDLE;
	/**
	 * The attached device
	 */
	DeviceBase controller;
	/**
	 * Callback passed to {@link #start(int, ConnectionCallback)}
	 */
	ConnectionCallback callback;

	/**
	 * Listener that ignores all device data
	 */
	Listeners.CombinedListener nullListener = new Listeners.CombinedListener() {
		@Override
		public final void requestStop() { }
		@Override
		public final void setIntervalMs(final int i) { }
		@Override
		public final void onShortArray(short[] t) { }

		@Override
		public final void onShort(short item) { }

		@Override
		public final void onTriple(short item, short item2, short item3) {}
	};

	/**
	 * Handles the status messages of the attached device
	 */
	protected Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			final int what = msg.what;
			final int arg1 = msg.arg1;

			logMessage(what, arg1);

			// Codes not listed, for what or arg1, are only logged. For example, what 1003 with
			// arg1 1 calls finish(true); a later 1001 with arg1 4 then changes nothing, since
			// finish returns early once the state is finished.
			switch (what) {
			case 1001:
				switch (arg1) {
				case 3:
				case 4:
					finish(false);
					break;
				}
				return;

			case 1002:
				switch (arg1) {
				case 1:
					pause();
					break;
				case 2:
				case 3:
					finish(false);
					break;
				}
				return;

			case 1003:
				switch (arg1) {
				case 0:
					finish(false);
					break;
				case 1:
					finish(true);
					break;
				}
				return;

			// A 1004 message carries a device parameter object, such as the DeviceConfig that
			// EcgSession.setFastStart posts; it is logged and read here but not acted on.
			case 1004:
				final Object data = msg.obj;
				return;
			}
		}
	};

	/**
	 * Construction state
	 */
	public DeviceConnector() {
		state = STATE_IDLE;
	}
	/**
	 * @return controller the attached device
	 */
	private DeviceBase getController() {
		return controller;
	}
	private void markFinished() {
		state = STATE_FINISHED;
	}
	/**
	 * Releases the attached device and clears its listener and Handler
	 */
	private void release() {
		// The state is marked finished first, so a finish message that arrives later returns
		// without effect.
		state = STATE_FINISHED;
		if (controller != null) {
			controller.listener = null;
			controller.setHandler(null);
			controller.releaseDevice();
			controller = null;
		}
	}

	private boolean start(int channelCount, final ConnectionCallback callback) {
		// state is only mutated when new device is set
		if (this.controller != null) {
			this.controller.releaseDevice();
			controller.listener = null;
			controller.setHandler(null);
			return false;
		}
		state = STATE_IDLE;
		this.callback = callback;

		// 100000, 200000 and 400000 select the three device types; any other code attaches
		// nothing, and the method returns false. The audio and controller types register receivers
		// only after attach has set their Handler.
		switch (channelCount) {
		case 100000:
			attach(new EcgBluetoothDevice());
			break;
		case 200000:
			final EcgSession session = new EcgSession();
			attach(session);
			session.audioSettings.registerReceivers();
			break;

		case 400000:
			final DeviceController tmp = new DeviceController();
			attach(tmp);
			tmp.registerReceivers();
			tmp.resetState();
			break;
		}

		return controller != null;
	}
	/**
	 * Attaches the device and registers the listener and Handler
	 */
	private void attach(final DeviceBase device) {
		this.controller = device;
		this.controller.listener = nullListener;
		this.controller.setHandler(handler);
	}
	/**
	 * Marks the connection attempt as finished
	 */
	private void finish(final boolean isOk) {
		// Only the first result counts: once the state is finished, later success or failure
		// messages return here.
		if (state == STATE_FINISHED) {
			return;
		}
		new StringBuilder("log:  msgFinish  isOk:").append(isOk).append(",callback:").append(callback);

		state = STATE_FINISHED;
		if (callback != null && isOk) {
			controller.getDeviceModel();
		}

		if (isOk && controller != null
				&& controller.channelCount ==200000) {
			DeviceConnector.class.getSimpleName();
		}

		state = STATE_FINISHED;
	}

	private void pause() {
		// Repeated pause messages stop acquisition only once; without a device, the state still
		// becomes paused.
		if (state == STATE_PAUSED)
			return;
		state = STATE_PAUSED;
		if (controller == null)
			return;
		controller.stopAcquisition();
	}

	private void resume() {
		if (controller == null)
			return;
		controller.stopAcquisition();
	}
	/**
	 * Builds a log text from the same what and arg1 codes the Handler switches on; unknown pairs
	 * keep an empty text.
	 */
	static void logMessage(final int what, final int arg1) {
		if (!LOG_ENABLED)
			return;

		String msg = "";

		switch (what) {
		case 1001:
			switch (arg1) {
			case 1:
				msg = "连接中……";
				break;
			case 2:
				msg = "连接成功";
				break;
			case 3:
				msg = "连接中断";
				break;
			case 4:
				msg = "连接失败";
				break;
			}
			break;
		case 1002:
			switch (arg1) {
			case 1:
				msg = "插入设备";
				break;
			case 2:
				msg = "拔出设备";
				break;
			case 3:
				msg = "蓝牙设备未绑定，连接失败";
				break;
			}
			break;
		case 1003:
			switch (arg1) {
			case 0:
				msg = "初始化失败";
				break;
			case 1:
				msg = "初始化成功";
				break;
			}
			break;
		case 1004:
			msg = "设备参数";
			break;
		}
		new StringBuilder("log:  what:").append(what).append(",type:").append(arg1).append(",msg:").append(msg);
	}

}
