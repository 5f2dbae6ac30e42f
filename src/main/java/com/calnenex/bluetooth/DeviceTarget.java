package com.calnenex.bluetooth;

/**
 * The collector to connect to: its address and link type (1 or 3 classic, 2 LE).
 */
public final class DeviceTarget {
	public String address;
	public int type;

	@Override
	public String toString() {
		return address + "(" + type + ")";
	}
}
