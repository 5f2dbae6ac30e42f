package com.calnenex.common;

/**
 * A record file's summary: device, serial, duration in seconds, size in bytes, bits a sample.
 */
public final class EcgFileInfo {
    public String deviceId;
    public String serialNo;
    public String duration;
    public String fileSize;
    public int resolution;
}
