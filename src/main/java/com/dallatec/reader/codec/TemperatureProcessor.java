/*
 * Each temperature becomes one big-endian short item of a type-21 block.
 */
package com.dallatec.reader.codec;

/**
 * Packs temperatures (type 21).
 */
public final class TemperatureProcessor extends BlockPacker {

	public TemperatureProcessor() {
		super(21);
	}

	public void append(short value) {
		putShort(value);
		next();
	}
}
