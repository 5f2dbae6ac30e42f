/*
 * Adapts a Bluetooth ECG device to the DeviceHandler interface. resetState builds the adapter
 * core, wires the data, control and state listeners into it, and creates a ConnectManager around
 * connectListener. connect() stores the target and starts the manager. On each attempt
 * connectListener reconnects core, and on success it posts MSG_STATE to the app handler and
 * MSG_DEVICE_INFO to handler2. handler2 then runs DeviceInfoTask on a new thread. Incoming data
 * goes through dataListener, where samples pass through the processor and channel packets are
 * split into battery, ECG and lead values for the listener.
 */
package com.dallatec.device;

import android.os.Handler;
import android.os.Message;

import com.b.device.CollectorFactory;
import com.b.device.DeviceConfig;
import com.dallatec.link.data.CollectorCallback;
import com.dallatec.link.data.CollectorListener;
import com.dallatec.link.data.EcgSignalProcessor;
import com.dallatec.link.state.DeviceStateListener;
import com.calnenex.algorithm.AlgorithmEngine;
import com.calnenex.bluetooth.ConnectManager;
import com.calnenex.bluetooth.DeviceTarget;
import com.calnenex.ecg.EcgManager;
import com.calnenex.ecg.handler.DeviceHandler;

import java.util.HashSet;

/**
 * 蓝牙传输模式设备
 */
public class EcgBluetoothDevice extends DeviceHandler {
    /** 蓝牙设备核心 */
    BluetoothDeviceAdapter core;
    /** 信号计算对象 */
    EcgSignalProcessor processor = new EcgSignalProcessor();
    /**
     * Created in resetState; connect() starts it only while its state is 0.
     */
    private ConnectManager connector = null;
    /** 消息类型，状态提示 */
    public static final int MSG_STATE = 1001;
    /** 消息类型，设备信息 */
    public static final int MSG_DEVICE_INFO = 1003;
    /** 状态，打开 */
    public static final int STATE_ON = 1;
    /** 状态，关闭 */
    public static final int STATE_OFF = 0;
    long startTime;
    boolean connecting = false;// 是否正在连接设备
    /**
     * Replaced on every accepted connect(); onAttempt reads its address and type on every try, so
     * the newest target is used.
     */
    private DeviceTarget targetDevice = null;
    ConnectManager.ConnectCallback connectListener = new ConnectManager.ConnectCallback() {

        @Override
        public void onAttempt(int count) {
            new StringBuilder("---doConnect--- count:").append(count).append(",max:3,mac:").append(targetDevice);
            // Each attempt, numbered by count, reconnects core to the current target.
            core.connectWith(targetDevice.address, targetDevice.type);// 实例化连接设备
        }

        @Override
        public void onResult(boolean success) {
            // MSG_STATE arg1 values sent here: 2 on success, 3 on failure, and 4 from onTimeout.
            if (success) {
                if (handler != null) {
                    // 发送连接状态消息
                    handler.obtainMessage(MSG_STATE, 2, 0).sendToTarget();
                }
                // handler2 is a final field set at construction, so the info task starts even when
                // no app handler is set.
                handler2.sendEmptyMessage(MSG_DEVICE_INFO);
            } else {
                if (handler != null) {
                    // 发送消息，提示用户
                    handler.obtainMessage(MSG_STATE, 3, 0).sendToTarget();
                }
            }
        }

        @Override
        public void onTimeout() {
            // 发送消息，提示超时
            if (handler != null) {
                handler.obtainMessage(MSG_STATE, 4, 0).sendToTarget();
            }
        }
    };
    static final int CODE_DISCONNECT = 100001;
    static final int CODE_RECONNECT = 100002;
    /**
     * Every callback does nothing; resetState installs this listener on core.
     */
    DeviceStateListener stateListener = new DeviceStateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onFilter() {
        }

        @Override
        public void onSync() {
        }
    };
    /**
     * A lost link or a failure restarts the connector; a retry only marks it running again.
     */
    CollectorListener controlListener = new CollectorListener() {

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
        public void onLost() {
            connector.start();
        }

        @Override
        public void onRetry() {
            connector.setRunning(true);
        }

        @Override
        public void onFail() {
            connector.start();
        }
    };
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * object, so the device must be built on a thread with a Looper. The task then runs on a new
     * thread so its sleeps do not block that Looper.
     */
    final Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICE_INFO: {
                    // 获取设备连接相关信息的线程
                    new Thread(new DeviceInfoTask(EcgBluetoothDevice.this), "EcgBluetoothDevice  getDeviceInfo").start();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The order matters: core is built and given its listeners before the connector exists,
     * because connector callbacks call core.
     */
    private void resetState() {
        // 重新初始化连接管理器
        core = new BluetoothDeviceAdapter(EcgManager.getInstance().context);
        // 连接模块添加信息回掉化接口
        core.attach(dataListener);
        // 控制模块初始化
        core.controlListener = controlListener;
        core.stateListener = stateListener;
        core.setChannelEnabled(30, false);
        connecting = false;// 是否正在连接设备
        connector = new ConnectManager(connectListener);
    }

    /**
     * 判断核心模块已初始化且设备已插入
     */
    private boolean releaseResources2() {
        if (core.isInitialized() && core.isPluggedIn()) {
            return true;
        }
        return false;
    }

    /**
     * 构造函数
     */
    public EcgBluetoothDevice() {
        // resetState runs in the constructor, so core and connector exist before any other method
        // is called.
        channelCount = 100000;
        // 重置状态值
        resetState();
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void initSensors() {
    }

    @Override
    public void initListeners() {
    }

    /**
     * 开始连接蓝牙设备和获取设备型号
     * 
     * @param targetAddress,String,目标设备的MAC地址
     * @param deviceType,int型，目标设备的类型
     */
    public void connect(String targetAddress, int deviceType) {
        // 没有指定设备，即返回
        if (targetAddress == null || targetAddress.equals("")) {
            return;
        }
        // 根据targetAddress,type设置目标设备
        targetDevice = new DeviceTarget();
        targetDevice.address = targetAddress;
        targetDevice.type = deviceType;
        // 已重置状态，则开始连接，否则不作其他处理
        if (connector.state == 0) {
            // The state is set to 1 before start(), so a repeated connect() only replaces
            // targetDevice. The next attempt then reads the new address. releaseDevice() puts
            // the state back to 0, which lets connect() start again.
            connector.state = 1;
            connector.start();
        }
    }

    @Override
    public void connectDevice(String targetAddress) {
        // Plain connects always use device type 1.
        connect(targetAddress, 1);
    }

    @Override
    public String getDeviceModel() {
        // The model string is the processor's deviceParams, the same field the parameter polls in
        // DeviceInfoTask wait for.
        return processor.deviceParams;
    }

    /**
     * The battery value is passed on through the listener's setIntervalMs.
     */
    void notifyBattery(int battery) {
        if (listener != null)
            listener.setIntervalMs(battery);
    }

    void notifyLeads(short lead1, short lead2, short lead3) {
        if (listener != null)
            listener.onTriple(lead1, lead2, lead3);
    }

    void notifyEcgData(short ecgData) {
        // Each ECG sample goes through processor.adjust and is narrowed back to short before
        // reaching the listener.
        ecgData = (short) processor.adjust(ecgData);
        if (listener != null)
            listener.onShort(ecgData);
    }

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
    }

    @Override
    public boolean isRunning2() {
        return core.isStarted();
    }

    private void getChannelCount() {
        // 获取设备驱动模型，并广播
        new Thread(new DeviceInfoTask(this), "EcgBluetoothDevice  getDeviceInfo").start();
    }

    @Override
    public boolean isConnected() {
        return core.isAttached();
    }

    @Override
    public void releaseDevice() {
        // 1.置数据采集状态
        closed = true;
        connecting = false;
        // 2.关闭流输出
        core.stopStream();
        // 3.重置连接
        if (connector.state != 0) {
            connector.target = 0;
            connector.state = 0;
        }
    }

    @Override
    public void stopAcquisition() {
        processor.reset();
    }

    CollectorCallback dataListener = new CollectorCallback() {

        @Override
        public void onRawData(short[] data) {
            // Raw blocks only feed the processor and are not passed to the listener here.
            processor.feed(data);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
            if (listener != null) {
                listener.requestStop();
            }
        }

        @Override
        public void onDeviceInfo(short[] config) {
            // A null config, or one the factory turns into null, is ignored. Otherwise its index
            // goes to the AlgorithmEngine and the config is posted as message 1004.
            if (config == null)
                return;
            DeviceConfig deviceConfig = CollectorFactory.createFromConfig(config);
            if (deviceConfig != null) {
                AlgorithmEngine.getInstance().setIndex(deviceConfig.index);
                new StringBuilder("deviceInfo --- Collector=").append(deviceConfig.toString());
                if (handler != null) {
                    handler.obtainMessage(1004, deviceConfig).sendToTarget();
                }
            }
        }

        @Override
        public void onSyncStart() {

        }

        @Override
        public void onSyncEnd() {

        }

        @Override
        public void onFault() {
        }

        @Override
        public void onFaultEnd() {
        }

        @Override
        public void onConfigChange() {
        }

        @Override
        public void onStatusChange() {

        }

        @Override
        public void onChannelData(int package1, short[] data) {
            // data[0] is always the battery value, and package1 picks the rest: 4 adds ECG at
            // data[1], 5 adds leads at data[1..3], 6 adds ECG at data[1] and leads at data[2..4].
            // For example, package 6 with {80, 512, 1, 2, 3} gives battery 80, ECG 512 and leads
            // 1, 2, 3. Other package values are dropped.
            switch (package1) {
                case 3:
                    notifyBattery(data[0]);
                    break;
                case 4:
                    notifyBattery(data[0]);
                    notifyEcgData(data[1]);
                    break;
                case 5:
                    notifyBattery(data[0]);
                    notifyLeads(data[1], data[2], data[3]);
                    break;
                case 6:
                    notifyBattery(data[0]);
                    notifyEcgData(data[1]);
                    notifyLeads(data[2], data[3], data[4]);
                    break;
            }
        }

        @Override
        public void onNoop() {
        }

        @Override
        public void onFiltered(short[] data) {
            // 滤波
            data = processor.filter(data);
            if (listener != null) {
                listener.onShortArray(data);
            }
        }

        @Override
        public void onModeChange() {

        }

        @Override
        public void onFilterChange() {

        }

        @Override
        public void onFilterState(boolean on) {
            // Written on the callback thread; isRunning and checkFilter read it after their 20 ms
            // wait.
            EcgBluetoothDevice.this.filterOn = on;
        }

        @Override
        public void onVersion(String ver) {
            // Written on the callback thread; readVersion and DeviceInfoTask read it after their
            // 20 ms wait.
            EcgBluetoothDevice.this.version = ver;
        }

        @Override
        public void onLeadChange() {

        }

        @Override
        public void onBatteryChange() {

        }

        @Override
        public long getTime() {
            return 0;
        }

        @Override
        public void onDeviceIndex(int index) {
            DeviceConfig.getDefault().setIndex(index);
        }
    };
    boolean closed = false;
    HashSet deviceSet = new HashSet();
    /**
     * Returned by getDeviceId and cleared by each version read.
     */
    String version = "";
    /**
     * Returned by isReady and cleared by each filter query.
     */
    boolean filterOn = false;

    @Override
    public boolean isReady3() {
        return core.device.isReady();
    }

    @Override
    public void setChannelEnabled(int key, boolean on) {
        // 是否接收通道数据
        core.setChannelEnabled(key, on);
    }

    @Override
    public float readValue(int key) {
        return core.readValue(key);// 读取传感器
    }

    @Override
    public String getSourceName() {
        return core.describeSource();
    }

    @Override
    public long getTimestamp() {
        return core.getTimestamp();
    }

    /**
     * The version read from DeviceInfoTask's Bluetooth path; the result is left in version and not
     * returned.
     */
    private void readVersion() {
        version = "";
        // 尝试发送读取版本指令
        boolean issued = core.hasVersion();
        // 未发出指令，直接发后续结果为空
        if (issued) {
            if (version.equals("")) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            new StringBuilder("get version:").append(version);
        } else {
            EcgBluetoothDevice.class.getSimpleName();
        }
    }

    /**
     * Despite its name, this queries the filter state. It returns whether the query was sent, not
     * whether the filter is on. Example: the query is sent but no reply comes within 20 ms, so it
     * returns true while filterOn is still false.
     */
    @Override
    public boolean isRunning() {
        filterOn = false;
        // 尝试发送滤波查询指令
        boolean issued = core.isFilterOn();
        // 未发出指令，直接发后续结果为否
        if (issued) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new StringBuilder("readFilterState:").append(filterOn);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes the filter follow EcgManager.running, and does nothing while EcgManager.enabled is set
     * or the first query can't be sent. Each branch queries again, then turns the filter on when
     * running but off, or off when not running but on.
     */
    private void checkFilter() {
        if (EcgManager.getInstance().enabled)
            return;
        if (!isRunning())
            return;
        if (EcgManager.getInstance().running) {
            isRunning();
            if (!filterOn) {
                setRunning(true);
            }
        } else {
            isRunning();
            if (filterOn) {
                setRunning(false);
            }
        }
    }

    @Override
    public void setRunning(boolean running) {
        // 使用core模块进行滤波
        if (running) {
            boolean issued = core.enableFilter();
            if (issued) {
                EcgBluetoothDevice.class.getSimpleName();
            }
        } else {
            boolean issued = core.disableFilter();
            if (issued) {
                EcgBluetoothDevice.class.getSimpleName();
            }
        }
    }

    @Override
    public boolean isReady() {
        return filterOn;
    }

    @Override
    public String getDeviceId() {
        return version;
    }

}
