/*
 * Replays a recorded file through a writer. start opens the file with an EcgReader and builds a
 * WriteConfig whose five roles all point back at this recorder, with a ConfigWriter over that
 * config. writeRange reads a span of seconds and hands the bytes to that writer. Calls must come
 * between start and stop, because stop releases the reader and nulls the writer. Subclasses supply
 * the abstract callbacks that the config roles resolve to.
 */
package com.dallatec.reader;

import com.dallatec.reader.codec.ChannelInfo;
import com.dallatec.reader.codec.ColumnInfo;
import com.dallatec.reader.codec.GainTable;
import com.dallatec.reader.codec.ReserveInfo;
import com.dallatec.reader.codec.VoltageTable;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;

/**
 * 实现基本的回放，若有扩展可继承实现
 * 
 */

public abstract class AbstractMedRecorder implements ReserveInfo, GainTable, VoltageTable, ChannelInfo, ColumnInfo {

	/**
	 * Created once with the recorder and reused, so each start reopens the same reader instance.
	 */
	public EcgReader parser = new EcgReader();

	private EcgReader getParser() {
		return parser;
	}

	public com.dallatec.reader.codec.ConfigWriter writer;
	com.dallatec.reader.codec.WriteConfig buffer;

	public final void start(String filePath) throws IOException, UnknowFileException, UnknowVersionException {
		parser.open(filePath);

		buffer = new com.dallatec.reader.codec.WriteConfig();
		writer = new com.dallatec.reader.codec.ConfigWriter(buffer);

		// Every role of the config is this object, so the subclass's overrides of the abstract
		// callbacks below are what the writer reaches through the config.
		buffer.gainTable = this;
		buffer.reserveInfo = this;
		buffer.voltageTable = this;
		buffer.channelInfo = this;
		buffer.columnInfo = this;

	}

	public final void stop() throws IOException {
		parser.release();
		buffer = null;
		writer = null;
	}

	/**
	 * Returns how many bytes were handed to the writer, which is the length of whatever read2
	 * produced for that span; writeSecond is the case with a length of 1.
	 */
	public final int writeRange(short startSecond, short secondLength) throws IOException {
		byte[] bs = parser.read2(startSecond, secondLength);
		writer.write(bs);
		return bs.length;
	}

	private int writeAll() throws IOException {
		byte[] bs = parser.readAll2();
		writer.write(bs);
		return bs.length;
	}

	private int writeSecond(short second) throws IOException {
		return writeRange(second, (short) 1);
	}

	@Override
	public abstract void onTimer(short aver, short high, short low);

	@Override
	public abstract void onSensorValue(short pulse);

	@Override
	public abstract void onFlags(short[] eventBytes);

	@Override
	public abstract void onFrame(int con, int dur, int every, int gap, int feq);
}
