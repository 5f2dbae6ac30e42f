/*
 * Opens a recording from a file path or a byte array, checks its signature and version byte, and
 * parses the record header, the frame count and an optional per-second index table. It then serves
 * byte ranges of the sample data by second. open, openBytes and reopen all go through openSource,
 * which swaps the source only when it differs, raises the reference count and calls load. load
 * parses once and sets the open flag, which every read path checks, and each read opens a new
 * stream from the source and seeks to an offset from frameOffsets or startOffset.
 */
package com.dallatec.reader;

import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class EcgReader {
	public String name;
	/**
	 * Counts opens of the current source: openSource resets it to 0 when the source changes and
	 * adds one per call, and release subtracts one.
	 */
	public AtomicInteger refCount;
	public short[] markers;
	/**
	 * Byte offset of each second's data with bit 31 cleared, filled by readIndex only when the
	 * header says an index exists.
	 */
	int[] frameOffsets;
	public short frameCount;
	/**
	 * load sets this to the stream position just after the header, so it holds a byte count from
	 * the start of the stream, not a time.
	 */
	public int duration;

	/**
	 * startOffset starts at -1 so readAll2 finds no start before a load; header, source, markers
	 * and frameOffsets stay null until then.
	 */
	public EcgReader(){
		this.refCount = new AtomicInteger(0);

		this.lastAccess = 0;
		this.frameCount = 0;
		this.startOffset = -1;
		this.duration = 0;
		this.open = false;
		this.pending = 0;
		this.totalLength = 0;
	}

	private String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	private synchronized boolean isOpen() {
		return this.open;
	}

	public synchronized RecordHeader getRecord() {
		return this.header;
	}

	private DataSource getSource() {
		return this.source;
	}

	private AtomicInteger getRefCount() {
		return this.refCount;
	}

	private long getLastAccess() {
		return this.lastAccess;
	}

	/**
	 * A null path reuses the current source, which parses nothing again if it is already open;
	 * with no source yet the call does nothing.
	 */
	public void open(String path) throws IOException, UnknowFileException, UnknowVersionException {
		if (path != null) {
			openSource(new DataSource(path));
		} else {
			openSource(this.source);
		}
	}

	public void openBytes(byte[] bytes) throws IOException, UnknowFileException, UnknowVersionException {
		if (bytes != null) {
			openSource(new DataSource(bytes));
		} else {
			openSource(this.source);
		}
	}

	public void reopen() throws IOException, UnknowFileException, UnknowVersionException {
		openSource(this.source);
	}

	/**
	 * Passing a source equal to the current one keeps the open flag, so load returns at once and
	 * only the count and lastAccess change. A different source clears the flag and the count, so
	 * the count ends at 1 and the header is parsed again.
	 */
	private synchronized void openSource(DataSource newSource) throws IOException, UnknowFileException, UnknowVersionException {
		if (newSource == null) {
			return;
		} else {
			if (this.source != null) {
				if (!this.source.equals(newSource)) {
					this.open = false;
					this.source = newSource;
					this.refCount.set(0);
				}
			} else {
				this.source = newSource;
				this.open = false;
				this.refCount.set(0);
			}

			this.refCount.getAndIncrement();
			this.lastAccess = System.currentTimeMillis();
			this.load();
		}
	}


	/**
	 * The read order follows the file layout: signature, version byte, version-specific header,
	 * frame count as a short, then the index table if indexExist is 1. The stream is closed even
	 * when a check throws, and open is set only after every step succeeded, so a failed load is
	 * tried again on the next open.
	 */
	private synchronized void load() throws UnknowFileException, IOException, UnknowVersionException {
		if (this.isOpen()) {
			return;
		} else {
			ByteStream stream = this.source.openStream();
			try {
			this.totalLength = stream.length;
			byte[] sign = new byte[RecordHeader.SIGN_LEN];
			stream.read(sign);
			if (!isMagic(sign)) {
				throw new UnknowFileException(stream);
			}

			byte version;
			if (!isValidType(version = stream.readByte())) {
				throw new UnknowVersionException(version);
			}

			RecordHeader parsed = null;
			// isValidType has already limited version to 0 or 1, so one branch always runs.
			switch (version) {
				case 0:
					parsed = parseRecordType0(stream, version);
					break;
				case 1:
					parsed = parseRecordType1(stream, version);
			}

			this.header = parsed;
			this.duration = (int) stream.position();
			this.frameCount = stream.readShort();

			// Position just after the frame count; without an index, reads begin here.
			this.startOffset = stream.position();
			if (this.hasIndex()) {
				this.readIndex(stream);
			}

			} finally {
				stream.close();
			}
			this.open = true;
			return;
		}
	}

	private static boolean isMagic(byte[] sign) {
		byte[] magic;
		// A signature whose length differs from the "MED" bytes fails at once.
		if ((magic = "MED".getBytes()).length != sign.length) {
			return false;
		} else {
			for (int i = 0; i < sign.length; i++) {
				if (magic[i] != sign[i]) {
					return false;
				}
			}

			return true;
		}
	}

	private static boolean isValidType(byte version) {
		boolean valid = false;
		byte[] validTypes = getValidTypes();

		for (int i = 0; i < validTypes.length; i++) {
			if (version == validTypes[i]) {
				valid = true;
			}
		}

		return valid;
	}

	private static byte[] getValidTypes() {
		return VALID_TYPES;
	}

	/**
	 * Only lowers the count; the open flag, header and source are left as they are.
	 */
	public synchronized void release() throws IOException {
		AtomicInteger count = this.refCount;
		count.getAndDecrement();
	}

	private short getFrameCount() {
		return this.frameCount;
	}

	private int getDurationValue() {
		return this.duration;
	}

	public boolean hasIndex() {
		return this.header != null && this.header.indexExist == 1;
	}

	/**
	 * Same dispatch as the switch in load; any type other than 0 or 1 yields null.
	 */
	private static RecordHeader parseRecord(ByteStream stream, byte type) throws IOException {
		RecordHeader header = null;

		switch (type) {
			case 0:
				header = parseRecordType0(stream, type);
				break;
			case 1:
				header = parseRecordType1(stream, type);
		}

		return header;
	}

	private static RecordHeader parseRecordType0(ByteStream stream, byte type) throws IOException {
		// dev_info: 12 bytes
		byte devInfo[] = new byte[12];
		stream.read(devInfo);

		// record_time: 8 bytes
		long recordTime = stream.readLong();

		// data_type_num & array fields
		byte dataTypeNum = stream.readByte();
		// Masking reads the count as unsigned, so a byte of 0xFF gives 255 entries rather than a
		// negative array size.
		int dataTypeCount = dataTypeNum & 0xFF;
		byte dataTypes[] = new byte[dataTypeCount];
		stream.read(dataTypes);

		byte signalTypes[] = new byte[dataTypeCount];
		stream.read(signalTypes);

		byte eventTypes[] = new byte[dataTypeCount];
		stream.read(eventTypes);

		byte timeZones[] = new byte[dataTypeCount];
		stream.read(timeZones);

		byte hospitals[] = new byte[dataTypeCount];
		stream.read(hospitals);

		byte departments[] = new byte[dataTypeCount];
		stream.read(departments);

		long dataPtr = stream.readLong();
		byte indexExist = stream.readByte();
		byte customSize = stream.readByte();
		// Version 0 stores the custom size in one unsigned byte, and the custom bytes are read
		// only to move past them; they are not kept in the header.
		byte customData[] = new byte[customSize & 0xFF];
		stream.read(customData);

		RecordHeader header = new RecordHeader();
		header.initFields("MED".getBytes(), type, devInfo, recordTime, dataTypeNum, dataTypes, signalTypes, eventTypes, timeZones, hospitals, departments, dataPtr, indexExist, customSize);
		return header;
	}

	private static RecordHeader parseRecordType1(ByteStream stream, byte type) throws IOException {
		// dev_info: 12 bytes
		byte devInfo[] = new byte[12];
		stream.read(devInfo);

		// record_time: 8 bytes
		long recordTime = stream.readLong();

		// data_type_num & array fields
		byte dataTypeNum = stream.readByte();
		int dataTypeCount = dataTypeNum & 0xFF;
		byte dataTypes[] = new byte[dataTypeCount];
		stream.read(dataTypes);

		byte signalTypes[] = new byte[dataTypeCount];
		stream.read(signalTypes);

		byte eventTypes[] = new byte[dataTypeCount];
		stream.read(eventTypes);

		byte timeZones[] = new byte[dataTypeCount];
		stream.read(timeZones);

		byte hospitals[] = new byte[dataTypeCount];
		stream.read(hospitals);

		byte departments[] = new byte[dataTypeCount];
		stream.read(departments);

		long dataPtr = stream.readLong();
		byte indexExist = stream.readByte();
		short customSize = stream.readShort();
		// Version 1 widens the custom size to an unsigned short, up to 65535 bytes, and attaches
		// the bytes to the header with setExtension.
		byte customData[] = new byte[customSize & 0xFFFF];
		stream.read(customData);

		RecordHeader header = new RecordHeader();
		header.initFields("MED".getBytes(), type, devInfo, recordTime, dataTypeNum, dataTypes, signalTypes, eventTypes, timeZones, hospitals, departments, dataPtr, indexExist, customSize);
		header.setExtension(customData);
		return header;
	}

	long startOffset;
	/**
	 * The index table always holds 3600 four-byte entries, one per second, and only frameCount of
	 * them are used. Bit 31 marks a second, and the low 31 bits hold its offset. For example,
	 * 0x80001000 is marked with offset 4096.
	 */
	private void readIndex(ByteStream stream) throws IOException {
		// The frame count is a signed short and the table holds 3600 entries, so other values are
		// rejected before any array is sized.
		if (this.frameCount < 0 || this.frameCount > 3600) {
			throw new IOException("Reader err --- readIndex(): frameCount=" + this.frameCount + " not in [0,3600]");
		}
		short[] marked = new short[this.frameCount];
		this.frameOffsets = new int[this.frameCount];
		int markedCount = 0;

		short i;
		int entry;
		for(i = 0; i < this.frameCount; ++i) {
			if (isMarked(entry = stream.readInt())) {
				marked[markedCount] = i;
				++markedCount;
			}
			this.frameOffsets[i] = entry & Integer.MAX_VALUE;
		}

		// skip the unused rest of the 3600-entry index table
		int skipLength = (short)(3600 - i) * 4;
		stream.skipBytes(skipLength);
		// markers is assigned only when at least one second is marked.
		if (markedCount > 0) {
			this.markers = new short[markedCount];
			System.arraycopy(marked, 0, this.markers, 0, markedCount);
		}
	}

	private short[] getMarkers() {
		return this.markers;
	}

	private boolean isMarker(short second) {
		if (this.markers == null) {
			return false;
		} else {
			for(int index = 0; index < this.markers.length; ++index) {
				if (this.markers[index] == second) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Valid seconds run from 0 to frameCount - 1; failures are only printed, not thrown.
	 */
	private synchronized boolean hasIndexPoint(short second) {
		if (!this.isOpen()) {
			System.out.println("Reader err --- isExistIndexPoint() --- isOpen=false");
			return false;
		} else if (second >= 0 && second < this.frameCount) {
			return true;
		} else {
			System.out.println("Reader err --- isExistIndexPoint() --- second:" + second + ",size:" + this.frameCount);
			return false;
		}
	}

	/**
	 * Returns -1 when closed or without an index, but a second out of range throws instead, so
	 * read2 checks the range first through hasIndexPoint.
	 */
	private int getFramePosition2(short second) throws IOException {
		if (!isOpen()) {
			System.out.println("Reader err --- getFramePosition() --- isOpen=false");
			return -1;
		} else if (second >= 0 && second < this.frameCount) {
			if (this.hasIndex()) {
				return this.frameOffsets[second];
			} else {
				System.out.println("Reader err --- getFramePosition() --- isIndexExist=false");
				return -1;
			}
		} else {
			throw new IllegalArgumentException("second:" + second + "  not in [0," + frameCount + ")");
		}
	}

	private int getFrameOffset(int index) throws IOException {
		return this.frameOffsets[index];
	}

	private int getStartPosition() throws IllegalArgumentException, IOException {
		return this.hasIndex() ? this.getFramePosition2((short)0) : (int)this.startOffset;
	}

	public long getLength() {
		// read2 uses this value as its end when the end second has no index point.
		return !this.isOpen() ? -1L : totalLength;
	}

	/**
	 * Reads from the start of second up to the start of second + duration. If that end second lies
	 * past the last frame, for example second 58 and duration 5 with 60 frames, the range runs to
	 * the end of the stream instead. A start that cannot be found, including when there is no
	 * index, raises IOException.
	 */
	public byte[] read2(short second, short duration) throws IOException {
		int start = -1;
		if (this.hasIndexPoint(second)) {
			start = this.getFramePosition2(second);
		}

		if (start == -1) {
			throw new IOException("Reader err --- read():startSecond=" + second + ",len=" + duration + " did not get start");
		} else {
			// The sum is cast to short, so a large duration wraps negative and also falls back to
			// the stream end.
			short endSecond = (short)(second + duration);
			int end = -1;
			if (this.hasIndexPoint(endSecond)) {
				end = this.getFramePosition2(endSecond);
			}

			if (end == -1) {
				end = (int)this.getLength();
			}

			if (end - start <= 0) {
				throw new IOException("Reader err --- read():startSecond=" + second + ",len=" + duration + ",start>=end  (" + start + "," + end + ")");
			} else {
				byte[] data = new byte[end - start];
				this.readInto(start, data);
				return data;
			}
		}
	}

	public byte[] readAll2() throws IOException {
		int start;
		// A negative start here covers a reader that was never loaded and has no index, since
		// startOffset is still -1.
		if ((start = (int)(this.hasIndex() ? this.getFramePosition2((short)0) : startOffset)) < 0) {
			throw new IOException("Reader err --- readAll(): get no start");
		} else {
			int end;
			if ((end = (int)this.getLength()) - start <= 0) {
				throw new IOException("Reader err --- readAll(): start>=end  (" + start + "," + end + ")");
			} else {
				byte[] data = new byte[end - start];
				this.readInto(start, data);
				return data;
			}
		}
	}

	private byte[] readSecond(short second) throws IOException {
		return this.read2(second, (short)1);
	}

	/**
	 * Opens a fresh stream for each call and positions it: seek for file-backed random access,
	 * otherwise reset and skip on the input stream. The count comes from a single read call.
	 * Unlike readInto, a null buffer returns -1.
	 */
	private int readAt(int position, byte[] buffer) throws IOException {
		if (isOpen() && buffer != null) {
			if (buffer.length == 0L) {
				return 0;
			} else {
				ByteStream stream = this.source.openStream();
				long offset = position;
				if (stream.randomAccess) {
					if (stream.file != null) {
						stream.file.seek(offset);
					}
				} else if (stream.input != null) {
					stream.input.reset();
					stream.input.skip(offset);
				}
				int count = stream.read(buffer);
				stream.close();
				return count;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Same positioning as readAt; read2 and readAll2 call it and ignore the returned count.
	 */
	private int readInto(int position, byte[] buffer) throws IOException {
		if (!this.isOpen()) {
			return -1;
		} else if (buffer.length == 0L) {
			return 0;
		} else {
			ByteStream stream = this.source.openStream();
			long offset = position;
			if (stream.randomAccess) {
				if (stream.file != null) {
					stream.file.seek(offset);
				}
			} else if (stream.input != null) {
				stream.input.reset();
				stream.input.skip(offset);
			}
			int count = stream.read(buffer);
			stream.close();
			return count;
		}
	}

	public long lastAccess;
	int pending;
	long totalLength;
	DataSource source;
	boolean open;

	private static boolean isMarked(int entry) {
		// Integer.MIN_VALUE has only bit 31 set, so this tests that bit alone.
		return (entry & Integer.MIN_VALUE) == Integer.MIN_VALUE;
	}

	RecordHeader header;
	static final byte[] VALID_TYPES;
	static final int HEADER_LENGTH = 4;

	static {
		VALID_TYPES = new byte[]{(byte)0, (byte)1};
	}
}
