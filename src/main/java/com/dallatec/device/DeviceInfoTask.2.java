package com.dallatec.device;

import android.os.Message;
import android.util.Log;

/**
 * Runs off the calling thread. It checks the connection, reads the version, polls device info,
 * then polls device parameters, and reports each outcome to the controller's handler.
 */
final class DeviceInfoTask implements Runnable {
    final DeviceController controller;

    DeviceInfoTask(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Cleared so onDeviceInfo accepts a fresh reply during this run.
        controller.deviceInfo = null;
        boolean sent = false;
        controller.startTime = System.currentTimeMillis();
        //设置命令发送间隔时间
        int intervalTime = 20;

        for (int i = 0; i < 3; ++i) {
            if (sent) {
                break;
            } else {
                sent = controller.session.checkConnection();
            }
        }
        controller.getChannelCount();
        //请求获取设备信息
        String TAG = DeviceController.TAG;
        String tag = TAG;
        // polling device information
        for (int i = 0; i < 3; ++i) {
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

        // Without device info, MSG_DEVICE_INFO goes out with arg1 0 and parameters are never
        // requested.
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

        // Parameters count as received once processor.deviceParams is non-null and non-empty,
        // which sends arg1 1. Three tries without that send arg1 0.
        for (int i = 0; i < 3; ++i) {
            if (controller.session.pollDeviceParams()) {
                try {
                    Thread.sleep(intervalTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String config = controller.processor.deviceParams;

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

        if (!mSuccess) {
            if (controller.handler != null) {
                Message msg = controller.handler.obtainMessage(DeviceController.MSG_DEVICE_INFO, 0, 0);
                msg.sendToTarget();
            }
        }

    }
}
