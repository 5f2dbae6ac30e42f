/*
 * Read accessors for a recording device's configuration and state: protocol flags, batch size,
 * lead layout, zoom, scale, speed, height and page count, sample rate, inversion, filter, battery
 * type, device name, and recording, connected and enabled flags.
 */
package com.dallatec.waveform;

import com.b.device.CollectorFlags;

/**
 * Read-only view of settings; DeviceSession.LeadMode.getLeadCount gives the lead count for a mode.
 */
public interface EcgSettings {

    public CollectorFlags getProtocol();

    public int getBatchSize();

    public int getLeadCount();

    public DeviceSession.LeadMode getLeadMode();

    public float getZoom();

    public float getScale();

    public int getSpeed();
    public int getSampleRate();

    public boolean isInverted();

    public int getFilter();

    
    public DeviceSession.BatteryType getBatteryType();

    public int getHeight();

    public int getPageCount();

    public boolean isRecording();

    public boolean isConnected();

    public boolean isEnabled();

    public String getDeviceName();

}
