/*
 * Reads a type byte and a short array at a buffer offset.
 */
package com.dalravik.io.packet;

public interface PacketParser {
	byte parseByte(byte[] buffer, int offset);
	short[] parseShorts(byte[] buffer, int offset);
}
