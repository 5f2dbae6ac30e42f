/*
 * Gathers device information on a background thread and reports each result to a Handler. The
 * constructor used picks the path: a non-null controller runs the USB steps, and otherwise the
 * Bluetooth device is used. Both paths share state with their owner by field. The task clears a
 * field (version, deviceInfo or the processor's deviceParams), sends a request, sleeps 20 ms and
 * reads the field again. The reply must therefore arrive on another thread inside that window.
 */
package com.dallatec.device;

import android.os.Message;
import android.util.Log;

/**
 * 获取设备相关信息任务. For a Bluetooth device it reads the version and reports whether the link
 * is up; for the USB controller it runs off the calling thread, checks the connection, reads the
 * version, polls device info, then polls device parameters, and reports each outcome to the
 * controller's handler.
 */
final class DeviceInfoTask implements Runnable {
    /**
     * Set only by the Bluetooth constructor and null on the USB path.
     */
    final EcgBluetoothDevice device;
    /**
     * A non-null value sends run() to the USB path; the Bluetooth constructor leaves it null.
     */
    final DeviceController controller;

    DeviceInfoTask(EcgBluetoothDevice device) {
        this.device = device;
        this.controller = null;
    }

    DeviceInfoTask(DeviceController controller) {
        this.device = null;
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller != null) {
            runUsb();
        } else {
            runBluetooth();
        }
    }

    private void runBluetooth() {
        // Cleared first so an older version is not taken for the reply; the device's onVersion
        // callback writes this field.
        device.version = "";
        // 尝试发送读取版本指令
        boolean issued = device.core.hasVersion();
        // 未发出指令，直接发后续结果为空
        if (issued) {
            // Waits a single 20 ms when no reply has come yet and never checks again, so a slower
            // reply leaves version empty for this run.
            if (device.version.equals("")) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            new StringBuilder("get version:").append(device.version);
        } else {
            EcgBluetoothDevice.class.getSimpleName();
        }

        // 判断连接和控制模块可用
        boolean initializedAndPluggedIn = device.core.isInitialized() && device.core.isPluggedIn();

        // Only isInitialized and isPluggedIn choose STATE_ON or STATE_OFF; whether the version
        // read worked has no effect on the message.
        if (initializedAndPluggedIn == true) {
            // 显示连接时间
            long endTime = System.currentTimeMillis();
            // Milliseconds between device.startTime and now.
            long time = endTime - device.startTime;
            new StringBuilder("获得设备参数时间：").append(time).append("(ms)");
            if (device.handler != null) {
                // 发送消息，提示连接状态
                device.handler.obtainMessage(EcgBluetoothDevice.MSG_DEVICE_INFO, EcgBluetoothDevice.STATE_ON, 0).sendToTarget();
            }
        } else {
            if (device.handler != null) {
                // 发送消息，提示连接状态
                device.handler.obtainMessage(EcgBluetoothDevice.MSG_DEVICE_INFO, EcgBluetoothDevice.STATE_OFF, 0).sendToTarget();
            }
        }
    }

    private void runUsb() {
        // Cleared so the null check after the polls only passes on a reply to this run.
        controller.deviceInfo = null;
        boolean sent = false;
        // Start point for the elapsed time measured once the parameters arrive.
        controller.startTime = System.currentTimeMillis();
        //设置命令发送间隔时间
        int intervalTime = 20;

        // Asks isAttached at most three times and stops at the first true answer.
        for (int i = 0; i < 3; ++i) {
            if (sent) {
                break;
            } else {
                sent = controller.session.isAttached();
            }
        }
        controller.getChannelCount();
        //请求获取设备信息
        String TAG = DeviceController.TAG;
        String tag = TAG;
        // polling device information
        for (int i = 0; i < 3; ++i) {
            // Each of up to three rounds sends a poll; a false return skips the 20 ms wait and
            // tries again at once. After a successful poll and wait, a non-null deviceInfo is
            // posted as message 1004 with the info as obj, and the loop ends.
            if (controller.session.pollDeviceInfo()) {
                try {
                    Thread.sleep(intervalTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (controller.deviceInfo != null) {
                    if (controller.handler != null) {
                        Message msg = controller.handler.obtainMessage(1004, controller.deviceInfo);
                        msg.sendToTarget();
                    }
                    break;
                }
            }
        }

        // After three rounds without deviceInfo, failure goes out as MSG_DEVICE_INFO with arg1 0
        // and the parameter polls are skipped.
        if (controller.deviceInfo == null) {
            if (controller.handler != null) {
                Message msg = controller.handler.obtainMessage(DeviceController.MSG_DEVICE_INFO, 0, 0);
                msg.sendToTarget();
            }
            Log.e(DeviceController.TAG, "has no DeviceInfo");
            return;
        }

        controller.processor.reset();

        //请求获取设备系数
        boolean mSuccess = false;

        for (int i = 0; i < 3; ++i) {
            if (controller.session.pollDeviceParams()) {
                try {
                    Thread.sleep(intervalTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String config = controller.processor.deviceParams;

                // A null or empty deviceParams counts as no answer, so the loop polls again.
                if (config != null && !config.equals("")) {
                    long endTime = System.currentTimeMillis();
                    long useTime = endTime - controller.startTime;
                    new StringBuilder("获得设备参数时间：").append(useTime).append("(ms)");
                    mSuccess = true;
                    if (controller.handler != null) {
                        Message msg = controller.handler.obtainMessage(DeviceController.MSG_DEVICE_INFO, 1, 0);
                        msg.sendToTarget();
                    }
                    break;
                }
            }

        }

        // When a handler is set, each USB run sends exactly one MSG_DEVICE_INFO: arg1 0 at the
        // early return, arg1 1 from the loop, or arg1 0 here.
        if (!mSuccess) {
            if (controller.handler != null) {
                Message msg = controller.handler.obtainMessage(DeviceController.MSG_DEVICE_INFO, 0, 0);
                msg.sendToTarget();
            }
        }

    }
}
