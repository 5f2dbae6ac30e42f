/*
 * Plays back a stored ECG record as if it were a live device. plugInData loads the record through
 * RecordFacade, posts the same status pair as a Bluetooth connection, then releaseResources builds
 * a DeviceConfig from the record header and posts it. isRunning2 starts playback with a listener
 * that shifts each sample by 2048 and forwards it to the combined listener; isConnected and
 * releaseDevice stop playback. Each message is preceded by a 100 ms sleep, so these methods block
 * their caller for the time.
 */
package com.dallatec.device;

import com.dallatec.waveform.DeviceSession;
import android.os.Handler;

import com.b.device.CollectorFactory;
import com.b.device.CollectorFlags;
import com.b.device.DeviceBase;
import com.b.device.DeviceConfig;
import com.data.buffer.Listeners;
import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordHeader;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.calnenex.sync.cache.PlaybackSession;
import com.calnenex.sync.cache.RecordFacade;
import com.calnenex.sync.cache.SampleListener;
import com.calnenex.sync.cache.SignalRecord;

import java.io.IOException;

/**
 * 记录数据回放设备
 */
public final class EcgPlugInDevice extends DeviceBase {
    /** 离线数据应用工具类 */
    public RecordFacade device;
    /** 起始时间 */
    private long lastTime = 0;

    public EcgPlugInDevice() {
        super();
        device = new RecordFacade();
    }

    // 载入数据,传入记录名称和record二进制数据
    private void plugInData(String name, byte[] record) throws UnknowFileException, UnknowVersionException, IOException {
        // 停止当前回放
        // A parse exception propagates after the stop, so playback stays stopped and
        // device.session stays null.
        device.load(name, record);

        // 模拟蓝牙传入的状态，模式
        lastTime = System.currentTimeMillis();// 设备开始正常返回成功
        // Read once into a local variable and read again before the second message, so each send
        // uses the handler current at that moment.
        Handler handler = this.handler;
        new StringBuilder("---devicePlugIn---  handler != null :").append(handler != null);
        // 传入设备状态
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 1002 with arg1 1, then 1001 with arg1 2; 1001 with arg1 2 is what EcgBluetoothDevice
            // posts as MSG_STATE after a successful connect.
            handler.obtainMessage(1002, 1, 0).sendToTarget();
        }
        // 传入蓝牙连接状态
        handler = this.handler;
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1001, 2, 0).sendToTarget();
        }
        // Runs only after the status pair, so the config arrives after the connect messages.
        releaseResources();
    }

    private boolean registerCallback(SampleListener listener) {
        return device.start(listener);

    }

    private void stopPlayback() {
        device.stop();
    }

    /**
     * 根据记录头中的数据类型生成设备配置并发送
     */
    private void releaseResources() {
        // 设备记录头
        RecordHeader record_data = null;
        PlaybackSession pb = device.session;
        if (pb != null) {
            record_data = pb.record.recordData;
        }

        EcgCommand modeInfo = null, tempInfo = null, accInfo = null;
        // Sized by the header's dataTypeNum and filled by looking up each entry of typeIds in
        // order.
        EcgCommand[] array = new EcgCommand[record_data.dataTypeNum];
        // 循环获得数据类型，处理不同数据类型
        int length = array.length; // 获得数据的类型数
        for (int i = 0; i < length; i++) {
            array[i] = record_data.getTypeInfo(record_data.typeIds[i]); // 获得各模块ID类型
        }
        // 选择类型
        for (int i = 0; i < array.length; i++) {
            EcgCommand type_info = array[i];
            if (type_info != null) {
                int type = type_info.typeId;
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                        modeInfo = type_info;
                        break;
                    case 21:
                        tempInfo = type_info;
                        break;
                    case 22:
                        accInfo = type_info;
                        break;
                }
            }
        }
        DeviceConfig Collector;
        // 没有导联模式信息时不生成配置
        if (modeInfo == null) {
            Collector = null;
        } else {
            // 设置参数
            DeviceSession.LeadMode mode = null;
            // 进入模式判断
            switch (modeInfo.typeId) {
                case 0:
                    mode = mode.ECG_1;
                    break;
                case 1:
                    mode = mode.ECG_3;
                    break;
                case 2:
                    mode = mode.ECG_8;
                    break;
            }
            // 未知参数时保留原值
            int resolution = modeInfo.sampleRate;
            // 参数数据模式选择
            switch (modeInfo.sampleRate) {
                case 0:
                    resolution = 100;
                    break;
                case 1:
                    resolution = 128;
                    break;
                case 2:
                    resolution = 200;
                    break;
                case 3:
                    resolution = 256;
                    break;
                case 4:
                    resolution = 500;
                    break;
                case 5:
                    resolution = 512;
                    break;
            }
            // 体温是否启用
            boolean temp = tempInfo != null;
            // The chain below covers all four combinations, so this default is always replaced.
            DeviceSession.BatteryType enabled = DeviceSession.BatteryType.BAT_TEMP_ACC;
            // 加速度是否启用
            boolean accel = accInfo != null;
            // 进行传感器类型判断，并设置
            if (accel == false && temp == true)
                enabled = DeviceSession.BatteryType.BAT_TEMP;// 只使用温度传感器
            else if (accel == true && temp == false)
                enabled = DeviceSession.BatteryType.BAT_ACC;// 只使用加速度传感器
            else if (accel == true && temp == true)
                enabled = DeviceSession.BatteryType.BAT_TEMP_ACC;// 两个都使用
            else if (accel == false && temp == false)
                enabled = DeviceSession.BatteryType.BAT;
            // Acceleration rate code 1, 2 or 3 gives batch 5, 25 or 50; any other code, or no
            // acceleration data, leaves 0.
            int batchSize = 0;
            // 根据加速度参数确定批量
            if (accel) {
                switch (accInfo.sampleRate) {
                    case 1:
                        batchSize = 5;
                        break;
                    case 2:
                        batchSize = 25;
                        break;
                    case 3:
                        batchSize = 50;
                        break;
                }
            }
            // 模式
            CollectorFlags.Mode calibration = CollectorFlags.Mode.A05;
            // 生成设备配置
            DeviceConfig conf = new DeviceConfig(mode, resolution, 200, enabled, 0, 0, calibration);
            // 设置加速度是否启用
            conf.accel = accel;
            // 是否主动传输数据
            conf.active = false;
            // 设置体温计启用状态
            conf.temp = temp;
            // 设置预置设备索引
            conf.index = 0;
            // 设置批量
            conf.batchSize = batchSize;

            Collector = conf;// 保存数据用于绘图信息
        }
        // 发送消息
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Message 1004 carries the config (null allowed), then 1003 with arg1 1, the value
            // EcgBluetoothDevice sends as MSG_DEVICE_INFO with STATE_ON.
            handler.obtainMessage(1004, Collector).sendToTarget();
        }
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1003, 1, 0).sendToTarget();
        }
    }

    /**
     * 发送断开连接的状态消息
     */
    private void resetState() {
        // 向主线程发送断开连接提示信息
        if (handler != null) {
            // The same pair releaseDevice() sends: 1002 with arg1 2, then 1001 with arg1 3.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1002, 2, 0).sendToTarget();
        }
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1001, 3, 0).sendToTarget();
        }
    }

    /**
     * The same status sequence as plugInData, without loading a record. The config comes from
     * CollectorFactory.createFromModule, which is given a null header when no session is loaded.
     */
    public void getChannelCount() {
        // 模拟蓝牙传入的状态，模式
        lastTime = System.currentTimeMillis();// 设备开始正常返回成功
        Handler handler = this.handler;
        new StringBuilder("---devicePlugIn---  handler != null :").append(handler != null);
        // 传入设备状态
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1002, 1, 0).sendToTarget();
        }
        // 传入蓝牙连接状态
        handler = this.handler;
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1001, 2, 0).sendToTarget();
        }
        // 读取记录头生成设备配置
        PlaybackSession pb = device.session;
        RecordHeader record_data = null;
        if (pb != null) {
            record_data = pb.record.recordData;
        }
        DeviceConfig Collector = CollectorFactory.createFromModule(record_data);
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1004, Collector).sendToTarget();
        }

        // 发送消息，提示连接状态
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1003, 1, 0).sendToTarget();
        }

    }

    @Override
    public boolean isRunning2() {
        // An interrupted wait restores the interrupt flag and returns false without starting
        // playback.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        SampleListener eListener = new SampleListener() {

            @Override
            public void onPacket(short[] data) {
                if (data == null) {
                    return;
                }
                // Samples go into a new array, so the incoming packet is left as it is; 2048
                // becomes 0, 4095 becomes 2047 and 0 becomes -2048.
                short[] samples = new short[data.length];
                // 数据调整
                for (int i = 0; i < data.length; i++) {
                    samples[i] = (short) (data[i] - 2048);
                }

                Listeners.CombinedListener callback = null;
                // The listener is looked up on each packet, so one set after playback starts still
                // gets later packets.
                callback = getCallback(EcgPlugInDevice.this);
                if (callback != null) {
                    callback.onShortArray(samples);
                }
            }

            @Override
            public void onAxes(short lead1, short lead2, short lead3) {
                Listeners.CombinedListener callback = null;
                callback = getCallback(EcgPlugInDevice.this);
                if (callback != null) {
                    callback.onTriple(lead1, lead2, lead3);
                }
            }

        };
        boolean res = device.start(eListener);
        return res;
    }

    @Override
    public boolean isConnected() {
        // Stops playback and always returns true once the 100 ms wait is over, even if that wait
        // was interrupted.
        device.stop();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String getDeviceModel() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // null until a record has been loaded into a session.
        if (device.session != null)
            return device.session.record.deviceInfo;
        return null;
    }

    @Override
    public void stopAcquisition() {

    }

    @Override
    public void releaseDevice() {
        // Playback stops before the disconnect pair is posted; 1001 with arg1 3 is the value
        // EcgBluetoothDevice sends for a failed connect.
        device.stop();
        // 发送消息，提示断开
        Handler handler = this.handler;
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1002, 2, 0).sendToTarget();
        }
        handler = this.handler;
        if (handler != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(1001, 3, 0).sendToTarget();
        }
    }

    @Override
    public void initSensors() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initBuffers() {

    }

    @Override
    public String getSourceName() {
        if (device.session != null) {
            PlaybackSession pb = device.session;
            // Joins the ECG and acceleration counters with a comma.
            return pb.ecgCounter.toString() + "," + pb.accCounter.toString();
        }
        return null;
    }

    @Override
    public boolean isReady3() {
        // true only while a session exists and its worker reports running.
        if (device.session == null) {
            return false;
        }
        PlaybackSession pb = device.session;
        if (pb.worker != null) {
            return pb.worker.isRunning();
        }
        return false;

    }

    @Override
    public long getTimestamp() {
        // Milliseconds since the last status sequence began.
        return System.currentTimeMillis() - lastTime;
    }

    @Override
    public float readValue(int key) {
        return 0;
    }

    @Override
    public void setChannelEnabled(int key, boolean enabled) {

    }

    private static Listeners.CombinedListener getCallback(EcgPlugInDevice plugInDevice) {
        // The static helper gives the anonymous listener the device's current listener field.
        return plugInDevice.listener;
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String getDeviceId() {
        // A fixed id, whatever record is loaded.
        return "1.0";
    }

    @Override
    public void setRunning(boolean running) {

    }

}
