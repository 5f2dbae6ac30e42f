/*
 * Plain holder of a name, offset, payload bytes and description.
 */
package com.dallatec.reader;

public final class RecordHeader2 {
	public String name;
	public long offset;
	public byte[] payload;
	public String description;
}
