/*
 * A single shared manager that keeps ECG session settings and picks which acquisition device the
 * shared CollectorManager drives. setWorkMode maps a mode value to one of four devices and
 * attaches it to the collector: a Bluetooth device, an audio-jack session built from the stored
 * audio options and connection id, the held plug-in device, or a USB controller. The flag setters
 * make the collector's recorder config reload its settings. A static listener list, locked on
 * itself, carries state changes to callers through fireListeners. attachContext must run before
 * audio mode or loadAssetFile, since both read the context.
 */
package com.calnenex.ecg;

import android.content.Context;

import com.dallatec.audio.EcgConfig;
import com.velraria.protocol.HeadsetDeviceManager;
import com.dalravik.io.stream.DeviceProfile;
import com.b.device.CollectorManager;
import com.b.device.DeviceBase;
import com.b.device.DeviceConfig;
import com.dallatec.device.DeviceController;
import com.dallatec.device.EcgBluetoothDevice;
import com.dallatec.device.EcgPlugInDevice;
import com.dallatec.device.EcgSession;
import com.dallatec.device.SetFileLoader;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.calnenex.algorithm.AlgorithmEngine;
import com.calnenex.bluetooth.BluetoothScanner;
import com.callalio.ucarerg.process.ProcessorSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import test.com.TestCallEcgActivity;

public final class EcgManager
{
    public static final String VERSION = "20161031\uff081.2.2\uff09";

    public static boolean        debugEnabled   = false;

    public Context               context;
    static EcgManager      instance;

    /**
     * Starts at 200000, the value setWorkMode routes to audio mode. Setting this field alone
     * attaches nothing; only setWorkMode does.
     */
    int workMode = 200000;
    public String                statusText     = "";
    public long                  timestamp;
    public boolean               running        = false;
    public boolean               enabled        = true;
    public boolean               recording      = false;
    public boolean               audioEnabled   = false;
    public boolean               fileEnabled    = false;
    public TestCallEcgActivity.PowerLineFrequency deviceType     = TestCallEcgActivity.PowerLineFrequency.NO;
    /**
     * One plug-in device created with the manager and kept for its whole life. attachPlugIn
     * attaches this same object, and loadAssetFile loads records into it.
     */
    public EcgPlugInDevice ecgData        = new EcgPlugInDevice();

    public String                macAddress     = "";
    public String                deviceId       = "";

    public byte[]                assetData;
    public int                   connectType    = 0;

    /**
     * Read only when startAudioMode builds a session, so changing them later with setAudioOptions
     * does not touch a session that is already attached.
     */
    private boolean              audioLeft      = true;
    private boolean              audioRight     = true;
    private int                  audioGain      = 0;

    /**
     * Shared by every instance and used as its own lock by the add, remove, clear and fire
     * methods.
     */
    private static final LinkedList<StateListener> listeners = new LinkedList<StateListener>();

    private String getStatusText()
    {
        return statusText;
    }

    private void setStatusText(String text)
    {
        this.statusText = text;
    }

    private long getTimestamp()
    {
        return timestamp;
    }

    private void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * These helpers read CollectorManager.getInstance().device on each call, so they act on
     * whichever device was attached last.
     */
    private static void setDeviceOption(int option, boolean enabled)
    {
        CollectorManager.getInstance().device.setChannelEnabled(option, enabled);
    }

    private static float getDeviceFloat(int option)
    {
        return CollectorManager.getInstance().device.readValue(option);
    }

    private static String getDeviceInfo()
    {
        return CollectorManager.getInstance().device.getSourceName();
    }

    private static long getDeviceTime()
    {
        return CollectorManager.getInstance().device.getTimestamp();
    }

    public static CollectorManager getCore()
    {
        return CollectorManager.getInstance();
    }

    private boolean isRecording()
    {
        return recording;
    }

    /**
     * Sets the flag, then makes the recorder config reload; the other flag setters below follow
     * the same two steps.
     */
    private void setRecording(boolean recording)
    {
        this.recording = recording;
        notifyChanged();
    }

    private boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    private void setAudioEnabled(boolean audioEnabled)
    {
        this.audioEnabled = audioEnabled;
        notifyChanged();
    }

    private boolean isFileEnabled()
    {
        return fileEnabled;
    }

    private void setFileEnabled(boolean fileEnabled)
    {
        this.fileEnabled = fileEnabled;
        notifyChanged();
    }

    private TestCallEcgActivity.PowerLineFrequency getDeviceType()
    {
        return deviceType;
    }

    private void setDeviceType(TestCallEcgActivity.PowerLineFrequency deviceType)
    {
        this.deviceType = deviceType;
        notifyChanged();
    }

    public static void setInputLevel(int level)
    {
        AlgorithmEngine.getInstance().setInputLevel(level);
    }

    /**
     * Does not call the StateListeners; it only makes the collector's recorder config load its
     * settings again. Callers who want listeners told must call fireListeners themselves.
     */
    private static void notifyChanged()
    {
        CollectorManager.getInstance().recorder.config.loadSettings();
    }

    /**
     * Sets the algorithm input level to the default DeviceConfig index, then reloads the recorder
     * config; any exception reaches the caller.
     */
    private static void startRecording() throws Exception
    {
        int index = DeviceConfig.getDefault().index;
        AlgorithmEngine.getInstance().setInputLevel(index);
        CollectorManager.getInstance().recorder.config.reloadConfig();
    }

    private String getMacAddress()
    {
        return macAddress;
    }

    /**
     * Stores mac even when it is null or empty, then returns without connecting in that case. A
     * connect is tried only when the collector's current device reports channelCount 100000 and is
     * an EcgBluetoothDevice; any other device is skipped without error. The type argument goes to
     * connect, and connectType is left as it was.
     */
    private void connectBluetooth(String mac, int type)
    {
        macAddress = mac;
        new StringBuilder("---connectBluetooth--- mac:").append(mac).append(",type:").append(connectType);
        if (mac == null || mac.equals("")) {
            return;
        }
        DeviceBase dev = CollectorManager.getInstance().device;
        switch (dev.channelCount) {
            case 100000: {
                if (dev instanceof EcgBluetoothDevice) {
                    ((EcgBluetoothDevice) dev).connect(mac, type);
                }
                break;
            }
        }
        return;
    }

    private BluetoothScanner newDataStore()
    {
        return new BluetoothScanner(context);
    }

    private String getDeviceId()
    {
        return deviceId;
    }

    private byte[] getAssetData()
    {
        return assetData;
    }

    private void setAssetData(byte[] assetData)
    {
        this.assetData = assetData;
    }

    private void setDeviceIdOnly(String deviceId)
    {
        this.deviceId = deviceId;
    }

    private void setDeviceConnection(String deviceId, int type)
    {
        this.deviceId = deviceId;
        this.connectType = type;
    }

    private void setAudioOptions(boolean left, boolean right, int gain)
    {
        this.audioLeft = left;
        this.audioRight = right;
        this.audioGain = gain;
    }

    /**
     * Created on first call with no context, so attachContext has to follow before any method that
     * reads context.
     */
    public static EcgManager getInstance()
    {
        if (instance == null) {
            instance = new EcgManager();
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to an Activity. A null argument throws NullPointerException.
     */
    private void attachContext(Context context)
    {
        this.context = context.getApplicationContext();
    }

    private Context getContext()
    {
        return context;
    }

    /**
     * Builds a multi-line report with one header line and then one value line per component. The
     * values are this SDK's VERSION, the result of TestCallEcgActivity.ECG_getVersion, the
     * ProcessorSession version, and EcgConfig's build time and version, with fixed strings for the
     * file, Bluetooth, USB, protocol and report parts. The last value ends without a newline.
     */
    private static String getVersionInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("----mhealth365-ECG-SDK-----");
        sb.append("\n");
        sb.append(VERSION);
        sb.append("\n");

        sb.append("----ecg-analyze-----");
        sb.append("\n");
        sb.append(TestCallEcgActivity.ECG_getVersion());
        sb.append("\n");

        sb.append("----acc-analyze-----");
        sb.append("\n");
        StringBuffer sb2 = new StringBuffer();
        sb2.append("ucareRG:");
        // The session is opened only to read its version and is released straight away.
        ProcessorSession session = new ProcessorSession();
        sb2.append(session.version()+"");
        session.release();
        sb.append(sb2.toString());

        sb.append("\n");
        sb.append("-----file-----");
        sb.append("\n");
        sb.append("20161010T2101(1.0.3)");
        sb.append("\n");

        sb.append("-----audio-----");
        sb.append("\n");
        sb.append(EcgConfig.buildTime + "(" + EcgConfig.version + ")");
        sb.append("\n");

        sb.append("-----bluetooth-----");
        sb.append("\n");
        sb.append("DUAL 20160902T1308(1.2)");
        sb.append("\n");

        sb.append("-----usb-----");
        sb.append("\n");
        sb.append("20150811T1116(2.0)");
        sb.append("\n");

        sb.append("-----protocol-----");
        sb.append("\n");
        sb.append("20160806(1.7)");
        sb.append("\n");

        sb.append("-----report-----");
        sb.append("\n");
        sb.append("20160720\uff081.0\uff09");

        return sb.toString();
    }

    /**
     * Duplicates, judged by equals, are ignored, so each listener is called once per
     * fireListeners.
     */
    public static void addListener(StateListener listener)
    {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(StateListener listener)
    {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private static void clearListeners()
    {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Calls listeners in registration order on the caller's thread while holding the lock. A
     * listener that adds or removes a listener inside onStateChanged changes the list during the
     * loop and gets a ConcurrentModificationException. Other threads block on add or remove until
     * every listener has returned.
     */
    public static void fireListeners()
    {
        synchronized (listeners) {
            for (StateListener listener : listeners) {
                listener.onStateChanged();
            }
        }
    }

    /**
     * Stores the mode first, then attaches the matching device; for example, 500000 attaches
     * ecgData. A value not in the switch is stored but attaches nothing, leaving the earlier
     * device in place.
     */
    public final void setWorkMode(final int workMode)
    {
        this.workMode = workMode;
        // attach the device matching the selected work mode
        switch (workMode) {
            case 100000:
                attachBluetooth();
                break;
            case 200000:
                startAudioMode();
                break;
            case 500000:
                attachPlugIn();
                break;
            case 400000:
                attachUsbDevice();
                break;
        }
    }

    /**
     * Reads the whole asset into one array sized from available() and hands it to the plug-in
     * device's loader. Needs context to be set. The stream is closed in the finally block even
     * when the load throws the unknown-file or unknown-version exception.
     */
    private void loadAssetFile(String assetFileName)
            throws IOException, UnknowFileException, UnknowVersionException
    {
        InputStream is = context.getAssets().open(assetFileName);
        try {
            byte[] data = new byte[is.available()];
            is.read(data);
            EcgPlugInDevice device = ecgData;
            // The record is loaded into the plug-in device's player, which then announces itself.
            device.device.load(assetFileName, data);
            device.getChannelCount();
        } finally {
            is.close();
        }
    }

    private static void attachBluetooth()
    {
        CollectorManager.getInstance().attachDevice(new EcgBluetoothDevice());
    }

    private void attachPlugIn()
    {
        CollectorManager.getInstance().attachDevice(ecgData);
    }

    private static void attachUsbDevice()
    {
        CollectorManager core = CollectorManager.getInstance();
        DeviceController dev = new DeviceController();
        // The controller registers its receivers before it is attached and is reset only after
        // attachDevice. Keep this order.
        dev.registerReceivers();
        core.attachDevice(dev);
        dev.resetState();
    }

    private void startAudioMode()
    {
        boolean left = audioLeft;
        boolean right = audioRight;
        int gain = audioGain;
        CollectorManager core = CollectorManager.getInstance();
        // the serial-number prefixes of the collector models, from the app's set.txt
        SetFileLoader.loadSetFile(context);

        EcgSession audioDevice = new EcgSession();

        boolean input = left;
        boolean output = right;

        HeadsetDeviceManager sym = audioDevice.audioSettings;
        sym.audioSet = DeviceProfile.fromCurrentDevice();
        boolean def = sym.audioSet == null;
        new StringBuilder("setConnect    ----    AudioSet.getDefault  def:").append(def);
        // Left and right become the profile's input and output high flags, and gain becomes its
        // volume. All three are set before the attach, so they are in place when the session is
        // attached.
        sym.audioSet.inputHigh = input;
        sym.audioSet.outputHigh = output;
        sym.audioSet.volume = gain;

        core.attachDevice(audioDevice);
        // The attach releases an earlier jack session, which unregisters the shared manager's plug
        // receivers; registered again here, as DeviceConnector does.
        sym.registerReceivers();

        // Uses connectType and deviceId from setDeviceConnection, so those must be set before
        // audio mode is selected. After the attach, so that the session's config (1004) has a
        // handler to go to.
        audioDevice.setFastStart(connectType, deviceId);
    }

    /**
     * Stops collection on the shared collector and lets IOException through; it neither detaches
     * the device nor clears listeners.
     */
    public static void stopSdk() throws IOException
    {
        CollectorManager.getInstance().stopCollection();
    }

    /**
     * Called with no arguments, so a listener must ask the manager for what changed.
     */
    public interface StateListener
    {
        void onStateChanged();
    }
}
