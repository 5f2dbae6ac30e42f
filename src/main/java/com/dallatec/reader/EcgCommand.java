package com.dallatec.reader;

/**
 * One data type of a record, as the header stores it: the same index of the header's six arrays.
 */
public final class EcgCommand {
	public byte typeId;
	public byte compressType;
	public byte sampleRate;
	public byte precision;
	public byte voltage;
	public byte gain;
}
