/*
 * Reads MED files opened read-only. open checks the sign bytes against "MED" and the version byte
 * against the known list. For version 0 it parses the header, then reads a short second count and,
 * when the header marks an index, scans the fixed index table to collect the seconds whose entries
 * carry the flag bit. Fields set by open (file, path, header, offsets, flagged seconds) are what
 * the later query methods read, and those methods return -1 or false when nothing is open.
 */
package com.dallatec.reader;

import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * MED文件读取类
 * 
 */
public final class MedFileReader {

	// 已知的版本号
	static final byte[] MAGIC = new byte[] { 0x00, 0x01 };
	static final int MAGIC_LENGTH = 4;
	/**
	 * Read from the short that follows the header; it bounds the index scan and the valid range
	 * [0, secondCount).
	 */
	short secondCount = 0;

	RecordHeader header;

	private RecordHeader getRecord() {
		return header;
	}

	RandomAccessFile file;
	File path;

	/**
	 * On a bad sign or version the file is closed before throwing, and path and file are only
	 * assigned once both checks pass.
	 */
	private void open(final String path) throws IOException, UnknowFileException, UnknowVersionException {
		File f = new File(path);
		RandomAccessFile raf = new RandomAccessFile(f, "r");

		// 先取文件类型标识
		byte[] fmt = new byte[RecordHeader.SIGN_LEN];
		raf.read(fmt);
		if (isMagic(fmt) == false) {
			raf.close();
			throw new UnknowFileException(f);
		}
		// 读取版本号
		byte version = raf.readByte();
		// 检查版本信息是否正确
		if (isKnownVersion(version) == false) {
			raf.close();
			throw new UnknowVersionException(version);
		}

		this.path = f;
		this.file = raf;

		RecordHeader record = null;
		// Only version 0 produces a header; version 1 passes isKnownVersion but leaves header
		// null, so hasIndex is false and no flags are read.
		switch (version) {
		case 0x00:
			record = readRecord(version);
			break;

		default:
			break;
		}
		this.header = record;
		// dataOffset is the position right after the header, where the second-count short sits;
		// indexOffset, taken after reading that short, is where the first index entry starts.
		this.dataOffset = (int) file.getFilePointer();
		this.secondCount = file.readShort();
		this.indexOffset = file.getFilePointer();
		if (hasIndex()) {
			readSecondFlags();
		}
	}

	private static boolean isMagic(byte[] fmt) {
		byte[] bs = "MED".getBytes();
		if (fmt.length != bs.length) {
			return false;
		} else {
			for (int i = 0; i < fmt.length; i++) {
				if (bs[i] != fmt[i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Accepts exactly the bytes listed in MAGIC, here 0 and 1.
	 */
	private static boolean isKnownVersion(byte version) {
		boolean b = false;
		for (int i = 0; i < MAGIC.length; i++) {
			if (version == MAGIC[i]) {
				return true;
			}
		}
		return b;
	}

	private static byte[] getHeader() {
		return MAGIC;
	}

	/**
	 * Nulling file makes isOpen report false afterwards.
	 */
	private void close() throws IOException {
		file.close();
		file = null;
	}

	private short getSecondCount() {
		return secondCount;
	}

	int dataOffset = 0;

	private int getDataOffset() {
		return dataOffset;
	}

	private boolean isOpen() {
		if (path != null && file != null) {
			return true;
		} else {
			return false;
		}
	}

	private RecordHeader readRecord(byte version) throws IOException {
		switch (version) {
		case 0:
			return readRecordBody(version);

		default:
			return null;
		}
	}

	/**
	 * Layout read in order: a 12-byte prefix, a long time, a count byte n, then six n-byte arrays
	 * (type ids, compression, sampling, resolutions, voltages, gains), a long serial, a device
	 * byte, an extension length and the extension bytes. For n = 4 the six arrays take 24 bytes.
	 */
	private RecordHeader readRecordBody(byte version) throws IOException {
		RecordHeader rh;
		byte[] prefix = new byte[12];
		file.read(prefix);
		long dateTime = file.readLong();
		byte length = file.readByte();

		byte[] typeIds = new byte[length];
		file.read(typeIds);

		byte[] compress = new byte[length];
		file.read(compress);
		byte[] sampling = new byte[length];
		file.read(sampling);
		byte[] resolutions = new byte[length];
		file.read(resolutions);
		byte[] voltages = new byte[length];
		file.read(voltages);
		byte[] gains = new byte[length];
		file.read(gains);
		long serialNO = file.readLong();
		// 设备类别
		byte deviceId = file.readByte();
		// 扩展信息长度
		byte exLen = file.readByte();
		// 扩展信息
		byte[] exInfo = new byte[exLen];
		// The extension bytes are read even though only their length is passed on, so the file
		// pointer ends after the header and dataOffset lands on the second count.
		file.read(exInfo);

		rh = new RecordHeader();
		rh.initFields("MED".getBytes(), version, prefix, dateTime, length, typeIds, compress, sampling, resolutions, voltages, gains, serialNO, deviceId, exLen);

		return rh;
	}

	long indexOffset = -1L;

	private boolean hasIndex() {
		if (header != null && header.indexExist == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 读取秒标志
	 * 
	 * @throws IOException
	 */
	private void readSecondFlags() throws IOException {
		// Reads one int per recorded second and keeps the seconds whose entry has the top bit set.
		// For secondCount 5 with entries 1 and 3 flagged, the result is {1, 3} and (3600-5)*4 =
		// 14380 bytes are skipped.
		short[] tempFlagSeconds = new short[secondCount];
		short flagSecCount = 0;
		short i = 0;

		for (i = 0; i < secondCount; i++) {
			int index = file.readInt();
			boolean hasFlag = hasFlagBit(index);
			if (hasFlag) {
				tempFlagSeconds[flagSecCount++] = i;
			}
		}

		// Skipping the unused remainder of the fixed 3600-entry table leaves the pointer at the
		// first data byte; RandomAccessFile.skipBytes skips nothing for a negative count.
		file.skipBytes((3600 - i) * 4);

		// flaggedSeconds stays null when no second is flagged, which isFlagged treats as "not
		// flagged".
		if (flagSecCount > 0) {
			flaggedSeconds = new short[flagSecCount];
			System.arraycopy(tempFlagSeconds, 0, flaggedSeconds, 0, flagSecCount);
		}
	}

	short[] flaggedSeconds;

	private short[] getFlaggedSeconds() {
		return flaggedSeconds;
	}

	private boolean isFlagged(short sec) {
		if (flaggedSeconds == null) {
			return false;
		}
		boolean findSec = false;
		for (int i = 0; i < flaggedSeconds.length; i++) {
			if (flaggedSeconds[i] == sec) {
				return true;
			}
		}
		return findSec;
	}

	private boolean isValidSecond(short second) {
		if (isOpen() == false) {
			return false;
		} else if (second < 0 || second >= secondCount) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The top bit of an index int marks a flagged second; the lower 31 bits hold the data position
	 * that MedFileWriter.writeFlag recorded.
	 */
	private static final int FLAG_BIT = 0x80000000;

	private static boolean hasFlagBit(int index) {
		if (((index & FLAG_BIT) == FLAG_BIT)) {
			return true;
		}
		return false;
	}

	/**
	 * Always reads entry 0 (offset indexOffset + 0) and clears the flag bit, giving the data
	 * position stored for the first second.
	 */
	private int readIndexEntry() throws IOException {
		if (isOpen() == false) {
			return -1;
		}
		if (secondCount <= 0) {
			throw new IllegalArgumentException("second:" + 0 + "  not in [0," + secondCount + ")");
		}
		if (hasIndex()) {
			long off = indexOffset + 0 * 4l;
			file.seek(off);
			int index = file.readInt();

			index &= ~FLAG_BIT;
			return index;
		} else {
			return -1;
		}
	}

	/**
	 * Without an index it returns indexOffset itself, the position just after the second-count
	 * short; with an index it reads entry 0 the same way as readIndexEntry.
	 */
	private int readNextIndexEntry() throws IllegalArgumentException, IOException {
		if (!hasIndex()) {
			return (int) indexOffset;
		}
		if (isOpen() == false) {
			return -1;
		}
		if (secondCount <= 0) {
			throw new IllegalArgumentException("second:" + 0 + "  not in [0," + secondCount + ")");
		}
		if (hasIndex()) {
			long off = indexOffset + 0 * 4l;
			file.seek(off);
			int index = file.readInt();

			index &= ~FLAG_BIT;
			return index;
		} else {
			return -1;
		}
	}

	private long getFileLength() throws IOException {
		if (isOpen() == false) {
			return -1;
		} else {
			return file.length();
		}
	}

	/**
	 * 读取数据
	 * 
	 * @throws IOException
	 */
	private int readBytes(int startBytes, byte[] buffer) throws IOException {
		// Returns -1 when nothing is open or buffer is null, and 0 for an empty buffer; otherwise
		// it returns the RandomAccessFile.read count, which can be shorter than the buffer, or -1
		// at end of file.
		if (isOpen() == false || buffer == null) {
			return -1;
		}
		if (buffer.length == 0) {
			return 0;
		}
		System.out.println("Reader  read() --- startBytes=" + startBytes + ",file.length=" + file.length());
		file.seek(startBytes);
		int read = file.read(buffer);

		return read;
	}
}
