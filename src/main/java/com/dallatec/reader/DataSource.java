package com.dallatec.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Where a record comes from: a file path or a byte array. Two sources are equal for the same path
 * or the same array, so a reader reopened on its own source is not parsed again.
 */
public final class DataSource {
	final String path;
	final byte[] bytes;

	public DataSource(String path) {
		this.path = path;
		this.bytes = null;
	}

	public DataSource(byte[] bytes) {
		this.path = null;
		this.bytes = bytes;
	}

	public ByteStream openStream() throws IOException {
		return path != null ? new ByteStream(new RandomAccessFile(path, "r")) : new ByteStream(bytes);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DataSource)) {
			return false;
		}
		DataSource other = (DataSource) o;
		return path != null ? path.equals(other.path) : bytes == other.bytes;
	}

	@Override
	public int hashCode() {
		return path != null ? path.hashCode() : System.identityHashCode(bytes);
	}
}
