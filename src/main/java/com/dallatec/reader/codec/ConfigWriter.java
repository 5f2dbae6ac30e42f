/*
 * Reads blocks made of a type byte, an unsigned-short item count and that many items, and hands
 * each item to the WriteConfig sink for its type. Item sizes are fixed per type, so the loop stays
 * aligned only while every block matches its packer's layout.
 */
package com.dallatec.reader.codec;

import com.dallatec.reader.event.EcgEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Decodes the data blocks BlockPacker writes and hands each item to its sink.
 */
public final class ConfigWriter {
	final WriteConfig config;

	public ConfigWriter(WriteConfig config) {
		this.config = config;
	}

	/**
	 * Returns the number of ECG vectors decoded. An unknown block type throws.
	 */
	public int write(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int ecgCount = 0;
		while (in.available() > 0) {
			// readByte is signed, so a type byte of 200 arrives as -56 and falls to the default
			// branch.
			int type = in.readByte();
			int count = in.readUnsignedShort();
			// The switch sits inside this loop, so a block with a count of zero reads no items and
			// is skipped, even when its type is unknown.
			for (int i = 0; i < count; i++) {
				switch (type) {
					case 0:
					case 1:
					case 2:
						// Types 0, 1 and 2 index the channel table, giving vectors of 1, 3 or 8
						// shorts.
						short[] vector = new short[EcgProcessor.channels(type)];
						for (int c = 0; c < vector.length; c++) {
							vector[c] = in.readShort();
						}
						ecgCount++;
						if (config.reserveInfo != null) {
							config.reserveInfo.onFlags(vector);
						}
						break;
					case 21:
						short value = in.readShort();
						if (config.voltageTable != null) {
							config.voltageTable.onSensorValue(value);
						}
						break;
					case 22:
						short x = in.readShort(), y = in.readShort(), z = in.readShort();
						if (config.gainTable != null) {
							config.gainTable.onTimer(x, y, z);
						}
						break;
					case 23:
						EcgEvent event = new EcgEvent();
						event.mode = in.readShort();
						event.rrInterval = in.readShort();
						event.heartRate = in.readShort();
						event.qtInterval = in.readShort();
						event.duration = in.readShort();
						event.timestamp = in.readInt();
						if (config.channelInfo != null) {
							config.channelInfo.onEvent(event);
						}
						break;
					case 25:
						int con = in.readInt(), dur = in.readInt(), every = in.readInt(), gap = in.readInt(), feq = in.readInt();
						if (config.columnInfo != null) {
							config.columnInfo.onFrame(con, dur, every, gap, feq);
						}
						break;
					default:
						throw new IOException("unknown data block type " + type);
				}
			}
		}
		return ecgCount;
	}
}
