/*
 * Appends each x, y, z reading as three big-endian shorts, one item of a type-22 block.
 */
package com.dallatec.reader.codec;

/**
 * Packs accelerometer triples (type 22).
 */
public final class AccelerateProcessor extends BlockPacker {

	public AccelerateProcessor() {
		super(22);
	}

	public void append(short x, short y, short z) {
		putShort(x);
		putShort(y);
		putShort(z);
		next();
	}
}
