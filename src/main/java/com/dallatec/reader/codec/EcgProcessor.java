package com.dallatec.reader.codec;

/**
 * Packs ECG vectors of type 0, 1 or 2 (1, 3 or 8 channels), one 12-bit offset-binary short a
 * channel.
 */
public final class EcgProcessor extends BlockPacker {
	private static final int[] CHANNELS = { 1, 3, 8 };

	public EcgProcessor(byte ecgType) {
		super(ecgType);
	}

	static int channels(int ecgType) {
		return CHANNELS[ecgType];
	}

	public void append(short[] vector) {
		for (short v : vector) {
			putShort(v);
		}
		next();
	}
}
