package com.dallatec.collector.config;

/**
 * A collector's configuration as its device-info block describes it: ECG type, rates, resolution,
 * leads and the feature flags of its work mode.
 */
public final class CollectorConfig {
    public short ecgType;
    public int modeFlag;
    public int sampleRate;
    public int leadRate;
    public int stepUv;
    public int mvBits;
    public int accRate;
    public short workMode;
    public short recordIndex;
    public int leadCount;
    public String[] leadNames;
    public boolean valid;
    public boolean filterEnabled;
    public boolean wirelessEnabled;
    public boolean batteryEnabled;
    public boolean usbEnabled;
    public boolean ecgEnabled;
    public boolean tempEnabled;
    public boolean accEnabled;
    public boolean activeEnabled;
    public boolean storageEnabled;
    public boolean recordEnabled;
    public boolean realtimeEnabled;

    /**
     * total leads shown, channels recorded; with derived set the device derives the rest, so all
     * total leads count.
     */
    public void setLeads(int total, int channels, String[] names, boolean derived) {
        this.leadCount = derived ? total : channels;
        this.leadNames = names;
    }

    public void setLeads(int total, int channels, String[] names) {
        setLeads(total, channels, names, false);
    }

    public void setChannelOptions(boolean wireless, boolean battery, boolean usb) {
        this.wirelessEnabled = wireless;
        this.batteryEnabled = battery;
        this.usbEnabled = usb;
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    public void setExtOptions(boolean acc, boolean temp, boolean active) {
        this.accEnabled = acc;
        this.tempEnabled = temp;
        this.activeEnabled = active;
    }
}
