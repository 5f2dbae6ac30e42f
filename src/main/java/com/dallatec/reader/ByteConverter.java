/*
 * Converts long, int and short values to and from little-endian byte arrays of 8, 4 and 2 bytes,
 * with the least significant byte at index 0; every method is private.
 */
package com.dallatec.reader;

/**
 * 进行字节与其它类型的转换
 */
public final class ByteConverter {

	/**
	 * Example: 0x0102 gives b[0] = 0x02, b[1] = 0x01 and zeros after; the arithmetic shift fills
	 * negative values with 0xff bytes.
	 */
	private static byte[] longToBytes(long n) {
		Long N = n;
		byte[] b = new byte[8];
		for (int i = 0; i < 8; ++i) {
			b[i] = new Long(N & 0xff).byteValue();
			N = N >> 8;
		}

		return b;
	}

	private static long bytesToLong(byte[] b) {
		long result = 0;
		result = b[0] & 0x00ff | ((long) b[1] & 0x00ff) << 8
				| ((long) b[2] & 0x00ff) << 16
				| ((long) b[3] & 0x00ff) << 24
				| ((long) b[4] & 0x00ff) << 32
				| ((long) b[5] & 0x00ff) << 40
				| ((long) b[6] & 0x00ff) << 48
				| ((long) b[7] & 0x00ff) << 56;

		return result;
	}

	private static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; ++i) {
			b[i] = new Integer(n & 0xff).byteValue();
			n = n >> 8;
		}

		return b;
	}

	private static int bytesToInt(byte[] b) {
		int result = 0;
		// Masking each byte with 0xff undoes sign extension; the array needs at least four
		// elements.
		result = b[0] & 0x00ff | (b[1] & 0x00ff) << 8 | (b[2] & 0x00ff) << 16
				| (b[3] & 0x00ff) << 24;

		return result;
	}

	private static byte[] shortToBytes(short n) {
		Integer N = (int) n;
		byte[] b = new byte[2];
		for (int i = 0; i < 2; ++i) {
			b[i] = new Integer(N & 0xff).byteValue();
			N = N >> 8;
		}

		return b;
	}

	private static short bytesToShort(byte[] b) {
		short result = 0;
		// The cast makes bit 15 the sign, so {0xff, 0xff} reads back as -1.
		result = (short)((b[0] & 0x00ff)
				| (b[1] & 0x00ff) << 8);

		return result;
	}
}
