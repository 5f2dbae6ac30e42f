package com.dallatec.reader.codec;

import java.io.ByteArrayOutputStream;

/**
 * Collects one type's items into a data block: type id (1 byte), item count (unsigned short),
 * then the items, big-endian. ConfigWriter reads the same layout.
 */
public abstract class BlockPacker {
	public final int dataType;
	private int count;
	private final ByteArrayOutputStream items = new ByteArrayOutputStream();

	BlockPacker(int dataType) {
		this.dataType = dataType;
	}

	final void putShort(int value) {
		items.write(value >> 8);
		items.write(value);
	}

	final void putInt(int value) {
		putShort(value >> 16);
		putShort(value);
	}

	final void next() {
		count++;
	}

	/**
	 * The block of the items added since the last pack, or null when there are none.
	 */
	public final byte[] pack() {
		if (count == 0) {
			return null;
		}
		byte[] body = items.toByteArray();
		byte[] block = new byte[3 + body.length];
		block[0] = (byte) dataType;
		block[1] = (byte) (count >> 8);
		block[2] = (byte) count;
		System.arraycopy(body, 0, block, 3, body.length);
		items.reset();
		count = 0;
		return block;
	}

	/**
	 * As pack, with no bytes instead of null.
	 */
	public final byte[] toBytes() {
		byte[] block = pack();
		return block == null ? new byte[0] : block;
	}
}
