/*
 * Writes MED recordings. createFile writes the header, a placeholder second-count short and, when
 * the header has an index, 3600 placeholder ints, while per-second index ints go to a side
 * ".index" file. writeFlag appends one entry per second holding the current main-file position.
 * finish reopens the main file, writes the count at the saved offset, copies the side index into
 * the placeholder table and deletes the side file. buildIndexFile performs the same merge for a
 * pair already on disk.
 */
package com.dallatec.reader;

import com.zalratec.exception.NoIndexFileException;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * 
 * MED数据写入类
 * 
 */
public final class MedFileWriter {

	/**
	 * The index path replaces everything from the last dot: "a/rec.MED" becomes "a/rec.index"; a
	 * path with no dot makes subSequence throw.
	 */
	public static void buildIndexFile(String filePath) throws UnknowFileException, UnknowVersionException, IOException, NoIndexFileException {
		File file = new File(filePath);
		if (file.exists() == false) {
			throw new NoIndexFileException(file);
		}

		int dot = filePath.lastIndexOf('.');
		String indexPath = filePath.subSequence(0, dot) + ".index";
		File indexFile = new File(indexPath);
		if (indexFile.exists() == false) {
			throw new NoIndexFileException(indexFile);
		}

		EcgReader r = new EcgReader();
		r.open(filePath);
		int dataOffset = r.duration;
		r.release();

		long indexLength = indexFile.length();
		// Each index entry is 4 bytes, so a 40-byte index file gives 10 seconds; the result is
		// cast to short.
		short secondCount = (short) (indexLength / 4);

		MedFile mf = new MedFile();
		mf.openFile(file);
		mf.seek((long) dataOffset);
		mf.writeShort(secondCount);

		MedFile idx = new MedFile();
		idx.openFile(indexFile);

		long length = idx.length();
		long off = 0;
		// Copies in 1024-byte chunks right after the count short, writing only the c bytes
		// actually read, then deletes the side file.
		while (off < length) {
			byte[] buffer = new byte[1024];
			int c = idx.read(buffer);
			if (c == -1) {
				break;
			}
			off += c;
			mf.write(buffer, c);
			mf.flush();
		}
		idx.close();
		idx.delete();

		mf.close();
	}

	RecordHeader header;

	/**
	 * Holds the header's type ids as boxed Bytes; isValidByte boxes its argument too, so contains
	 * matches by value.
	 */
	HashSet validBytes = new HashSet();

	private void buildValidSet() {
		byte[] bs = header.typeIds;
		for (int i = 0; i < bs.length; i++) {
			validBytes.add(bs[i]);
		}
	}

	public final boolean isValidByte(byte b) {
		return validBytes.contains(b);
	}

	public MedFileWriter(RecordHeader hd) {
		this.header = hd;
		buildValidSet();
	}

	public MedFile mainFile;
	MedFile indexFile;
	public String name;

	private void setName(String name) {
		this.name = name;
	}

	static final int FLAG_BIT = 0x80000000;

	public final synchronized void createFile(String fileName) throws IOException {
		System.out.println("createFile  --name=" + fileName);
		mainFile = new MedFile();
		mainFile.name = name + " main ";
		boolean createok = mainFile.createFile(fileName + ".MED");
		System.out.println("createFile  --createok=" + createok);

		mainFile.open();
		byte[] bs = header.toBytes();
		mainFile.write(bs);
		// Header size, kept so finish can seek back to the placeholder short that follows it.
		dataLength = bs.length;
		mainFile.writeEmptyShort();

		if (header.indexExist == 1) {
			for (int i = 0; i < 3600L; i++) {
				mainFile.writeEmptyInt();
			}

			indexFile = new MedFile();
			indexFile.name = name + " index ";
			indexFile.createFile(fileName + ".index");
			indexFile.open();
		}

		mainFile.flush();
	}

	long dataLength;

	/**
	 * Starts at -1 and goes up once per writeFlag, so three calls leave 2, which finish writes as
	 * the count.
	 */
	short secondIndex = -1;

	private String getFilePath() {
		return mainFile.file.getAbsolutePath();
	}

	/**
	 * The index entry is the main file's current position cast to int, with the top bit set when
	 * flagged; without an index file only the counter moves.
	 */
	public final synchronized void writeFlag(boolean hasFlag) throws IOException {
		if (indexFile != null) {
			int index = (int) mainFile.getPosition();

			if (hasFlag) {
				index |= FLAG_BIT;
			}
			indexFile.writeInt(index);
		}
		secondIndex++;
	}

	public final synchronized void writeData(byte[] bytes) throws IOException {
		mainFile.write(bytes);
	}

	public final synchronized void flushData() throws IOException {
		mainFile.flush();
	}

	/**
	 * After the count short, writing continues into the placeholder table that follows it. At most
	 * 3600*4 bytes are copied, with c clamped to what remains, so a 14404-byte side file copies
	 * only 14400.
	 */
	public final synchronized void finish() throws IOException {
		mainFile.close();

		mainFile.open();
		mainFile.seek(dataLength);
		mainFile.writeShort(secondIndex);

		if (indexFile != null) {
			indexFile.close();
			indexFile.open();
			long off = 0;
			indexFile.seek(off);

			long length = Math.min(indexFile.length(), 3600L * 4);
			off = 0;
			while (off < length) {
				byte[] buffer = new byte[1024];
				int c = indexFile.read(buffer);
				if (c == -1) {
					break;
				}
				c = (int) Math.min(c, length - off);
				off += c;
				mainFile.write(buffer, c);
				mainFile.flush();
			}
			indexFile.close();
			indexFile.delete();

			indexFile = null;
		}
		mainFile.close();
	}

	public final long getFileLength() {
		return mainFile.file.length();
	}

	/**
	 * Deletes the main file and, if present, the side index file.
	 */
	public final synchronized void sync() throws IOException {
		mainFile.delete();
		if (indexFile != null) {
			indexFile.delete();
		}
	}
}
