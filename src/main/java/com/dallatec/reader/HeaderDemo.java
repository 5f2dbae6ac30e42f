package com.dallatec.reader;

/**
 * Fills a RecordHeader type by type.
 */
public final class HeaderDemo {

	/**
	 * Appends the command's six fields to the header's arrays and counts one more type.
	 */
	public static void addTypeInfo(RecordHeader header, EcgCommand cmd) {
		header.typeIds = append(header.typeIds, cmd.typeId);
		header.compressTypes = append(header.compressTypes, cmd.compressType);
		header.sampleRates = append(header.sampleRates, cmd.sampleRate);
		header.precisions = append(header.precisions, cmd.precision);
		header.voltages = append(header.voltages, cmd.voltage);
		header.gains = append(header.gains, cmd.gain);
		header.dataTypeNum++;
	}

	public static void setHeaderExtension(RecordHeader header, byte[] extension) {
		header.setExtension(extension);
	}

	private static byte[] append(byte[] bytes, byte b) {
		byte[] out = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, out, 0, bytes.length);
		out[bytes.length] = b;
		return out;
	}
}
