/*
 * Holds the fields of a record header and serializes them with toBytes into a big-endian layout:
 * three signature bytes, version, a 12-byte device id, record time, type count, the six per-type
 * arrays each written whole, serial, index flag, then the extension length and bytes. The type
 * table is kept as parallel arrays, where index i of every array describes one data type;
 * getTypeInfo reads them back into an EcgCommand. setExtension keeps extLen in step with the
 * extension, while toBytes writes the length of the extension actually present.
 */
package com.dallatec.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The header of a "MED" record file: signature, version, 12-byte device id, record time, the type
 * table (six arrays of dataTypeNum bytes), serial, index flag and extension. Big-endian.
 */
public final class RecordHeader {
	public static final int SIGN_LEN = 3;

	public byte[] sign = "MED".getBytes();
	public byte version = 1;
	public byte[] deviceId = new byte[12];
	public long recordTime;
	public byte dataTypeNum;
	/**
	 * These start empty rather than null, so a header with no types writes nothing here and the
	 * arrays can grow one type at a time.
	 */
	public byte[] typeIds = new byte[0];
	public byte[] compressTypes = new byte[0];
	public byte[] sampleRates = new byte[0];
	public byte[] precisions = new byte[0];
	public byte[] voltages = new byte[0];
	public byte[] gains = new byte[0];
	public long serialNo;
	public byte indexExist;
	public short extLen;
	public byte[] extension;

	public RecordHeader() {
	}

	public RecordHeader(byte[] sign, byte version, byte[] deviceId, long recordTime, long serialNo, byte indexExist) {
		this.sign = sign;
		this.version = version;
		this.deviceId = deviceId;
		this.recordTime = recordTime;
		this.serialNo = serialNo;
		this.indexExist = indexExist;
	}

	public RecordHeader(byte[] sign, byte version, byte[] deviceId, long recordTime, byte dataTypeNum, byte[] typeIds, byte[] compressTypes, byte[] sampleRates,
			byte[] precisions, byte[] voltages, byte[] gains, long serialNo, byte indexExist, short extLen) {
		initFields(sign, version, deviceId, recordTime, dataTypeNum, typeIds, compressTypes, sampleRates, precisions, voltages, gains, serialNo, indexExist, extLen);
	}

	public void initFields(byte[] sign, byte version, byte[] deviceId, long recordTime, byte dataTypeNum, byte[] typeIds, byte[] compressTypes, byte[] sampleRates,
			byte[] precisions, byte[] voltages, byte[] gains, long serialNo, byte indexExist, short extLen) {
		this.sign = sign;
		this.version = version;
		this.deviceId = deviceId;
		this.recordTime = recordTime;
		this.dataTypeNum = dataTypeNum;
		this.typeIds = typeIds;
		this.compressTypes = compressTypes;
		this.sampleRates = sampleRates;
		this.precisions = precisions;
		this.voltages = voltages;
		this.gains = gains;
		this.serialNo = serialNo;
		this.indexExist = indexExist;
		this.extLen = extLen;
	}

	public void setExtension(byte[] extension) {
		this.extension = extension;
		this.extLen = (short) (extension == null ? 0 : extension.length);
	}

	/**
	 * The info of the first type with this id, or null.
	 */
	public EcgCommand getTypeInfo(byte typeId) {
		// dataTypeNum is a byte, so masking with 0xFF reads it as 0..255; a count of 200, stored
		// as -56, still loops 200 times. Each array must hold at least that many entries.
		for (int i = 0; i < (dataTypeNum & 0xFF); i++) {
			if (typeIds[i] == typeId) {
				EcgCommand cmd = new EcgCommand();
				cmd.typeId = typeIds[i];
				cmd.compressType = compressTypes[i];
				cmd.sampleRate = sampleRates[i];
				cmd.precision = precisions[i];
				cmd.voltage = voltages[i];
				cmd.gain = gains[i];
				return cmd;
			}
		}
		return null;
	}

	/**
	 * The header as EcgReader parses it; version 0 has a one-byte extension length.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			byte[] ext = extension == null ? new byte[0] : extension;
			// Only the first three signature bytes are written; a shorter sign array throws
			// IndexOutOfBoundsException.
			out.write(sign, 0, SIGN_LEN);
			out.writeByte(version);
			// Arrays.copyOf pads a short id with zeros or cuts a long one, so the id always takes
			// exactly 12 bytes.
			out.write(Arrays.copyOf(deviceId, 12));
			out.writeLong(recordTime);
			out.writeByte(dataTypeNum);
			out.write(typeIds);
			out.write(compressTypes);
			out.write(sampleRates);
			out.write(precisions);
			out.write(voltages);
			out.write(gains);
			out.writeLong(serialNo);
			out.writeByte(indexExist);
			// writeByte keeps only the low eight bits of the length; later versions write it as a
			// short.
			if (version == 0) {
				out.writeByte(ext.length);
			} else {
				out.writeShort(ext.length);
			}
			out.write(ext);
			return bytes.toByteArray();
		} catch (IOException e) {
			// A ByteArrayOutputStream does not fail on write, so the checked exception is only
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
