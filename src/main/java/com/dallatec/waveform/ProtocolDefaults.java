/*
 * Mutable holder for a single short protocol code with a default value.
 */
package com.dallatec.waveform;

public final class ProtocolDefaults {
	
	public short protocolCode = 501;
	
}
