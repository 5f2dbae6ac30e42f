/*
 * Bridges an ECG transport session to the DeviceBase API. The constructor creates an
 * EcgTransportDevice and wires the callbacks into it, and it also adds stateListener to
 * EcgManager. Incoming data flows through collectorCallback: raw samples are fed to processor,
 * filtered blocks pass through processor.filter to listener, and channel packets are split by
 * command into the notify methods. The fields version and filterEnabled are written by callbacks
 * and read by getChannelCount and isRunning after a short sleep, so those reads depend on the
 * callback arriving in time. Link and USB events become Handler messages.
 */
package com.dallatec.device;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.b.device.CollectorFactory;
import com.b.device.DeviceBase;
import com.b.device.DeviceConfig;
import com.dallatec.link.data.CollectorCallback;
import com.dallatec.link.data.CollectorListener;
import com.dallatec.link.data.EcgSignalProcessor;
import com.dallatec.link.state.DeviceStateListener;
import com.dallatec.transport.ActionUtil;
import com.dallatec.transport.BluetoothManager2;
import com.dallatec.transport.BluetoothManager2.ReceiverCallback;
import com.calnenex.ecg.EcgManager;

public class DeviceController extends DeviceBase {
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = STATE_OFF + 1;
    /**
     * State messages carry their code in arg1: onRetry sends STATE_OFF + 2 = 2, onLost sends
     * STATE_ON + 2 = 3 and onFail sends STATE_ON + 3 = 4, with arg2 always 0.
     */
    public static final int MSG_STATE = 1001;
    public static final int MSG_DEVICE_INFO = 1003;
    EcgSignalProcessor processor = new EcgSignalProcessor();
    EcgTransportDevice session;
    long startTime;
    /**
     * Holds the last string delivered by onVersion; getChannelCount clears it before asking the
     * session, and getDeviceId returns it as the id.
     */
    String version = "";
    /**
     * Mirrors the filter state last reported by onFilterState; isRunning clears it before each
     * query and isReady returns it.
     */
    boolean filterEnabled = false;
    boolean connected = false;
    boolean stopped = false;
    public static final String TAG = DeviceController.class.getSimpleName();

    /**
     * Set from the first non-null onDeviceInfo payload only; later payloads are ignored while this
     * is non-null.
     */
    DeviceConfig deviceInfo = null;

    /**
     * Runs DeviceInfoTask with this controller on a new named thread; dataListener.onRetry calls
     * this, so each retry event starts another thread.
     */
    private void startDeviceInfoThread() {
        // fetches the device info and the device parameters on a background thread
        Thread thread = new Thread(new DeviceInfoTask(this), TAG + " getDeviceInfo");
        thread.start();
    }

    @Override
    public String getDeviceId() {
        return version;
    }

    @Override
    public boolean isReady() {
        return filterEnabled;
    }

    /**
     * Clears version and asks the session for it. If hasVersion() returned true and onVersion has
     * not yet filled version, it sleeps 20 ms once; the result can still be empty if the callback
     * arrives later.
     */
    public String getChannelCount() {
        version = "";
        boolean ret = session.hasVersion();
        if (ret) {
            if (version.equals("")) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            new StringBuilder("get version:").append(version);
        }
        return version;
    }

    @Override
    public void setRunning(boolean running) {
        if (running) {
            if (!session.enableFilter()) {

            }
        } else {
            session.disableFilter();
        }
    }

    @Override
    public boolean isRunning() {
        filterEnabled = false;
        boolean ret = session.isFilterOn();

        if (ret) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new StringBuilder("readFilterState:").append(filterEnabled);

        }
        // Returns the outcome of the isFilterOn() call rather than filterEnabled; the state itself
        // is left in filterEnabled for callers such as updateFilterState.
        return ret;
    }


    /**
     * Brings the device filter in line with EcgManager.running. It returns early when
     * EcgManager.enabled is set or the query fails, and otherwise calls setRunning only on a
     * mismatch; for example, running true with filterEnabled false leads to setRunning(true) and
     * so to session.enableFilter().
     */
    private void updateFilterState() {
        if (EcgManager.getInstance().enabled) {
            return;
        }

        if (!isRunning())
        // the filter state could not be read
        {
            return;
        }

        // switch the device to match the expected state
        if (EcgManager.getInstance().running) {
            if (!filterEnabled) {
                setRunning(true);
            }
        } else {
            if (filterEnabled) {
                setRunning(false);
            }
        }
    }


    /**
     * Registers two receivers on the transport's context: usbReceiver for USB attach and detach
     * broadcasts at priority 500, and actionReceiver for the action string ActionUtil derives from
     * that context.
     */
    public void registerReceivers() {
        // registers the transport's broadcast receivers
        BluetoothManager2 transport = session.transport;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.setPriority(500);
        transport.context.registerReceiver(transport.usbReceiver, filter);
        String action = ActionUtil.getReceiverAction(transport.context);
        IntentFilter actionFilter = new IntentFilter(action);
        transport.context.registerReceiver(transport.actionReceiver, actionFilter);
    }

    /**
     * Runs from stateListener on every EcgManager state change until releaseDevice removes that
     * listener.
     */
    public void resetState() {
        session.transport.refresh();
    }


    @Override
    public String getDeviceModel() {
        return processor.deviceParams;
    }

    /**
     * CollectorCallback
     */
    CollectorCallback collectorCallback = new CollectorCallback() {
        @Override
        public void onSyncStart() {
        }

        @Override
        public void onSyncEnd() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {

            if (listener != null)
                listener.requestStop();

        }

        @Override
        public void onPause() {
        }

        @Override
        public void onFault() {
        }

        @Override
        public void onFaultEnd() {
        }

        @Override
        public long getTime() {
            return 0;
        }

        @Override
        public void onConfigChange() {
        }

        @Override
        public void onStatusChange() {
        }

        @Override
        public void onNoop() {
        }

        @Override
        public void onModeChange() {
        }

        @Override
        public void onRawData(short[] samples) {
            String tag = TAG;
            processor.feed(samples);
        }

        @Override
        public void onFilterChange() {
        }

        @Override
        public void onLeadChange() {
        }

        // Dispatches by packet command: 3 sends data[0] as the interval; 4 adds data[1] as an
        // adjusted sample; 5 adds data[1..3] as a triple; 6 sends data[0], data[1] and data[2..4];
        // 14 sends only data[0..2] as a triple; other commands are dropped. Command 6 therefore
        // needs at least five elements.
        @Override
        public void onChannelData(int command, short[] data) {
            switch (command) {
                case 3:
                    notifyValue((short) data[0]);
                    break;
                case 4:
                    notifyValue((short) data[0]);
                    notifyShort((short) data[1]);
                    break;
                case 5:
                    notifyValue((short) data[0]);
                    notifyTriple((short) data[1], (short) data[2], (short) data[3]);
                    break;
                case 6:
                    notifyValue((short) data[0]);
                    notifyShort((short) data[1]);
                    notifyTriple((short) data[2], (short) data[3], (short) data[4]);
                    break;
                case 14:
                    notifyTriple((short) data[0], (short) data[1], (short) data[2]);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFiltered(short[] samples) {
            short[] output;
            // The block from the session is passed through processor.filter, and only that output
            // reaches listener.
            output = processor.filter(samples);

            if (listener != null)
                listener.onShortArray(output);

        }

        @Override
        public void onDeviceIndex(int value) {
            // Forwards the value to percentUsed on the shared default DeviceConfig, not on
            // deviceInfo.
            DeviceConfig.getDefault().percentUsed(value);
        }

        @Override
        public void onVersion(String value) {
            version = value;
        }

        @Override
        public void onFilterState(boolean enabled) {
            filterEnabled = enabled;
        }

        @Override
        public void onDeviceInfo(short[] data) {
            if (data != null && deviceInfo == null) {
                deviceInfo = CollectorFactory.createFromConfig(data);

                new StringBuilder("deviceInfo --- Collector=").append(deviceInfo.toString());
            }
        }

        @Override
        public void onBatteryChange() {
        }
    };

    /**
     * Sets channelCount to 400000, builds a session on the EcgManager context and wires every
     * callback before adding stateListener.
     */
    public DeviceController() {
        channelCount = 400000;
        session = new EcgTransportDevice(EcgManager.getInstance().context);
        session.attach(collectorCallback);
        session.controlListener = dataListener;
        session.stateListener = sessionListener;
        session.transport.callback = receiverCallback;

        EcgManager.addListener(stateListener);
        connected = false;
    }

    /**
     * Builds a fresh session with the same wiring as the constructor and replaces the field; each
     * call also adds stateListener to EcgManager again.
     */
    private void reinitialize() {
        session = new EcgTransportDevice(EcgManager.getInstance().context);
        session.attach(collectorCallback);
        session.controlListener = dataListener;
        session.stateListener = sessionListener;
        session.transport.callback = receiverCallback;

        EcgManager.addListener(stateListener);
        connected = false;
    }

    /**
     * Added in the constructor and in reinitialize, and removed in releaseDevice; each EcgManager
     * state change calls resetState, which refreshes the transport.
     */
    private EcgManager.StateListener stateListener = new EcgManager.StateListener() {
        @Override
        public void onStateChanged() {
            resetState();
        }
    };

    @Override
    public boolean isReady3() {
        return session.transport.isUsbReady();
    }

    DeviceStateListener sessionListener = new DeviceStateListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onFilter() {
        }

        @Override
        public void onSync() {
        }

    };

    /**
     * Turns link events into MSG_STATE messages when a handler is set; onRetry also starts the
     * device info thread even when no handler is set.
     */
    CollectorListener dataListener = new CollectorListener() {

        @Override
        public void onRetry() {
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_STATE, STATE_OFF + 2, 0);
                msg.sendToTarget();
            }
            // when device is ready
            startDeviceInfoThread();
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onFail() {
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_STATE, STATE_ON + 3, 0);
                msg.sendToTarget();
            }
        }

        @Override
        public void onLost() {
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_STATE, STATE_ON + 2, 0);
                msg.sendToTarget();
            }
        }
    };

    @Override
    public boolean isRunning2() {
        return session.isStarted();
    }

    @Override
    public boolean isConnected() {
        return session.isAttached();
    }

    @Override
    public void initSensors() {

    }

    @Override
    public void initBuffers() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void releaseDevice() {
        // Removing stateListener first stops resetState from refreshing the transport during
        // shutdown.
        EcgManager.removeListener(stateListener);
        stopped = true;
        connected = false;
        boolean succeed = false;
        // Polls isAttached up to three times, stopping early once it returns true; stopStream
        // below runs whatever the result.
        for (int i = 0; i < 3; ++i) {
            if (succeed) {
                break;
            } else {
                succeed = session.isAttached();
            }
        }

        session.stopStream();

    }

    @Override
    public void stopAcquisition() {
        processor.reset();
    }


    @Override
    public void setChannelEnabled(int which, boolean enabled) {
        session.setChannelEnabled(which, enabled);
    }

    @Override
    public String getSourceName() {
        return session.describeSource();
    }

    @Override
    public long getTimestamp() {
        return session.getTimestamp();
    }

    @Override
    public float readValue(int which) {
        return session.readValue(which);
    }

    /**
     * Channel value packets are passed on to the listener as its interval in milliseconds, through
     * setIntervalMs.
     */
    void notifyValue(int value) {
        if (listener != null) {
            listener.setIntervalMs(value);
        }
    }

    void notifyTriple(short min, short values, short avg) {
        if (listener != null) {
            listener.onTriple(min, values, avg);
        }
    }

    void notifyShort(short s) {
        // filter the sample
        s = (short) processor.adjust(s);

        if (listener != null) {
            listener.onShort(s);
        }
    }

    @Override
    public void setHandler(Handler handle) {
        super.setHandler(handle);
    }

    /**
     * USB events are posted as message 1002, with arg1 set to 1 for attach and 2 for detach, and
     * only when a handler is set.
     */
    private ReceiverCallback receiverCallback = new ReceiverCallback() {

        @Override
        public void onUsbAttached() {
            if (handler != null) {
                Message msg = handler.obtainMessage(1002, 1, 0);
                msg.sendToTarget();
            }
        }

        @Override
        public void onUsbDetached() {
            if (handler != null) {
                Message msg = handler.obtainMessage(1002, 2, 0);
                msg.sendToTarget();
            }
        }
    };

}
