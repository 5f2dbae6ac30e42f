/*
 * Holds one public string constant that gives the build version name.
 */
package com.pelveno.export;

/**
 * Version information constant.
 */
public final class VersionInfo {
    public static final String VERSION_NAME = "20160720（1.0）";
}
