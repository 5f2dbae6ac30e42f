/*
 * Receives decoded packets by type, plus a reset notification.
 */
package com.dalravik.io.packet;

public interface PacketHandler {
	public void onPacket(int type, short[] data);

	public void onReset();
}
