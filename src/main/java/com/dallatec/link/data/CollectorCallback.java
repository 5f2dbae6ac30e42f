package com.dallatec.link.data;

/**
 * What a collector's packets say, as BaseTransport decodes them.
 */
public interface CollectorCallback {
    /** A chunk of the device-parameter text, one character a value. */
    void onRawData(short[] data);

    void onStart();

    void onPause();

    /** The stop/flag event. */
    void onStop();

    /** The six-value device-info block. */
    void onDeviceInfo(short[] config);

    void onSyncStart();

    void onSyncEnd();

    void onFault();

    void onFaultEnd();

    void onConfigChange();

    void onStatusChange();

    /** Kinds 3 battery, 4 battery and temperature, 5 battery and accelerometer, 6 all three, 14 accelerometer. */
    void onChannelData(int kind, short[] data);

    void onNoop();

    /** One ECG sample vector. */
    void onFiltered(short[] data);

    void onModeChange();

    void onFilterChange();

    void onFilterState(boolean on);

    void onVersion(String version);

    void onLeadChange();

    void onBatteryChange();

    long getTime();

    void onDeviceIndex(int index);
}
