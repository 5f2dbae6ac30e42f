package com.dallatec.device;

/**
 * 获取设备相关信息任务
 */
final class DeviceInfoTask implements Runnable {
    final EcgBluetoothDevice device;

    DeviceInfoTask(EcgBluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        // Same version read as readVersion(): clear, request, then wait once for 20 ms.
        device.version = "";
        // 尝试发送读取版本指令
        boolean issued = device.core.hasVersion();
        // 未发出指令，直接发后续结果为空
        if (issued) {
            if (device.version.equals("")) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            EcgBluetoothDevice.class.getSimpleName();
            new StringBuilder("get version:").append(device.version);
        } else {
            EcgBluetoothDevice.class.getSimpleName();
        }

        // 判断连接和控制模块可用
        boolean initializedAndPluggedIn = device.core.isInitialized() && device.core.isPluggedIn();

        // STATE_ON is sent only when core is both initialized and plugged in, which is the same
        // test as releaseResources2(). Otherwise STATE_OFF is sent. Both go as MSG_DEVICE_INFO.
        if (initializedAndPluggedIn == true) {
            // 显示连接时间
            long endTime = System.currentTimeMillis();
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
}
