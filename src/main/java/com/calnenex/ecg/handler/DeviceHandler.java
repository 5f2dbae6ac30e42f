/*
 * Abstract device type that extends DeviceBase with a connect-by-address step.
 */
package com.calnenex.ecg.handler;

import com.b.device.DeviceBase;

public abstract class DeviceHandler extends DeviceBase
{
    public abstract void connectDevice(String address);
}
