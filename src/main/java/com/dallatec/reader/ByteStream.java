/*
 * Wraps either a RandomAccessFile or an in-memory ByteArrayInputStream behind one set of
 * big-endian reads. The typed reads go through a single DataInput chosen at construction, while
 * read, position and close pick the file or the stream by the randomAccess flag. In memory,
 * position is derived as length minus input.available(): for a 100-byte array with 60 bytes left,
 * it gives 40.
 */
package com.dallatec.reader;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Big-endian reads over a record held in a file (random access) or in memory (an input that
 * supports reset and skip).
 */
public final class ByteStream {
	public long length;
	public boolean randomAccess;
	public RandomAccessFile file;
	public InputStream input;
	private final DataInput in;

	ByteStream(RandomAccessFile file) throws IOException {
		this.file = file;
		this.randomAccess = true;
		this.length = file.length();
		this.in = file;
	}

	ByteStream(byte[] bytes) {
		this.input = new ByteArrayInputStream(bytes);
		this.length = bytes.length;
		// The DataInputStream wraps the same input, so bulk reads and typed reads advance one
		// shared position.
		this.in = new DataInputStream(input);
	}

	public int read(byte[] buffer) throws IOException {
		return randomAccess ? file.read(buffer) : input.read(buffer);
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public int skipBytes(int n) throws IOException {
		return in.skipBytes(n);
	}

	public long position() throws IOException {
		return randomAccess ? file.getFilePointer() : length - input.available();
	}

	public void close() throws IOException {
		if (randomAccess) {
			file.close();
		} else {
			input.close();
		}
	}
}
