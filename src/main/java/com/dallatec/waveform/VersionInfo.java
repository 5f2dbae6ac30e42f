/*
 * Exposes a fixed version label string as a public constant.
 */
package com.dallatec.waveform;

public final class VersionInfo {

	public static final String VERSION = "ver20161018";
	
}
