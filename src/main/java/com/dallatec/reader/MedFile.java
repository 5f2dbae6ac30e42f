package com.dallatec.reader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A record file or its .index side file, written and read big-endian through a RandomAccessFile.
 */
public final class MedFile {
	public String name;
	public File file;
	private RandomAccessFile raf;

	/**
	 * Creates the file, empty, and returns whether it was new.
	 */
	public boolean createFile(String path) throws IOException {
		file = new File(path);
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		boolean created = file.createNewFile();
		if (!created) {
			try (RandomAccessFile truncate = new RandomAccessFile(file, "rw")) {
				truncate.setLength(0);
			}
		}
		return created;
	}

	/**
	 * Opens the file for reading and writing at its start.
	 */
	public void open() throws IOException {
		raf = new RandomAccessFile(file, "rw");
	}

	public void openFile(File f) throws IOException {
		file = f;
		open();
	}

	public void writeEmptyShort() throws IOException {
		raf.writeShort(0);
	}

	public void writeEmptyInt() throws IOException {
		raf.writeInt(0);
	}

	public void writeShort(short value) throws IOException {
		raf.writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		raf.writeInt(value);
	}

	public void write(byte[] bytes) throws IOException {
		raf.write(bytes);
	}

	public void write(byte[] bytes, int count) throws IOException {
		raf.write(bytes, 0, count);
	}

	public int read(byte[] buffer) throws IOException {
		return raf.read(buffer);
	}

	public void seek(long position) throws IOException {
		raf.seek(position);
	}

	public long getPosition() throws IOException {
		return raf.getFilePointer();
	}

	public long length() {
		return file.length();
	}

	/**
	 * Forces what was written to the device, so that a record survives a crash up to here.
	 */
	public void flush() throws IOException {
		raf.getFD().sync();
	}

	public void close() throws IOException {
		if (raf != null) {
			raf.close();
			raf = null;
		}
	}

	public void delete() throws IOException {
		close();
		file.delete();
	}
}
