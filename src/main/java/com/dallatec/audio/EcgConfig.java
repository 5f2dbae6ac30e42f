package com.dallatec.audio;

/**
 * Build and version of the audio (headset-jack) module, the SDK's own.
 */
public final class EcgConfig {
    public static final String buildTime = "20161021";
    public static final String version = "1.3";

    public static String getVersion() {
        return version;
    }

    public static String getLastEdit() {
        return buildTime;
    }
}
