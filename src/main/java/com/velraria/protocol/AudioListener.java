/*
 * Receives connection events; AudioConnection calls onDeviceConnected, onDisconnected and
 * onConnectFailed on it.
 */
package com.velraria.protocol;

import com.dalravik.io.stream.DeviceProfile;

public interface AudioListener {
    /**
     * 引擎事件监听接口
     */
    void onStart();

    void onResume();

    void onStop();

    void onDeviceConnected(DeviceProfile profile);

    void onDisconnected();

    void onConnectFailed();

    void onReset();

}
