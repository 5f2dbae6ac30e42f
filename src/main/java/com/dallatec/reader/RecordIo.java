package com.dallatec.reader;

import com.dallatec.reader.codec.ChannelInfo;
import com.dallatec.reader.codec.ColumnInfo;
import com.dallatec.reader.codec.ConfigWriter;
import com.dallatec.reader.codec.GainTable;
import com.dallatec.reader.codec.ReserveInfo;
import com.dallatec.reader.codec.VoltageTable;
import com.dallatec.reader.codec.WriteConfig;
import com.zalratec.cache.LruReaderManager;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;

/**
 * Loads records through the reader cache and decodes their data into sinks.
 */
public final class RecordIo {

	/**
	 * The cached reader under tag; on a miss it opens path, or gives null when path is null.
	 */
	public static EcgReader loadRecord(String tag, String path) throws UnknowFileException, UnknowVersionException, IOException {
		return LruReaderManager.openFile(tag, path);
	}

	public static EcgReader loadRecordFromBytes(String tag, byte[] bytes) throws UnknowFileException, UnknowVersionException, IOException {
		return LruReaderManager.openByteArray(tag, bytes);
	}

	/**
	 * Decodes count seconds from start into the sink and gives back the reference the load took.
	 * Returns the number of ECG vectors, or -1 when the seconds can't be read.
	 */
	public static int transferBlock(EcgReader reader, short start, short count, MedDataSink sink) throws IOException {
		try {
			return transferAllTo(reader.read2(start, count), sink, sink, sink, sink, sink);
		} catch (IOException | IllegalArgumentException e) {
			return -1;
		} finally {
			reader.release();
		}
	}

	public static int transferAllTo(byte[] data, ReserveInfo ecg, GainTable acc, VoltageTable temperature, ChannelInfo events, ColumnInfo results) throws IOException {
		WriteConfig config = new WriteConfig();
		config.reserveInfo = ecg;
		config.gainTable = acc;
		config.voltageTable = temperature;
		config.channelInfo = events;
		config.columnInfo = results;
		return new ConfigWriter(config).write(data);
	}
}
