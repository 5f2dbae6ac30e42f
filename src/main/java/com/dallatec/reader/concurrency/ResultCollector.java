/*
 * Collects, as comma-separated text, everything a block transfer reports through its MedDataSink
 * listener. Per-channel flag values go into eight column buffers, and event, triple and single
 * values go into separate buffers. Callers pass listener to RecordIo.transferBlock and read the
 * buffers afterwards, for example columns.get(0) for the first channel.
 */
package com.dallatec.reader.concurrency;

import com.dallatec.reader.EcgReader;
import com.dallatec.reader.MedDataSink;
import com.dallatec.reader.RecordIo;
import com.dallatec.reader.event.EcgEvent;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @实现功能： 这个类是用于结果解析时，监听结果值
 */
public final class ResultCollector {
	StringBuffer column1 = new StringBuffer();
	StringBuffer column2 = new StringBuffer();
	StringBuffer column3 = new StringBuffer();
	StringBuffer column4 = new StringBuffer();
	StringBuffer column5 = new StringBuffer();
	StringBuffer column6 = new StringBuffer();
	StringBuffer column7 = new StringBuffer();
	StringBuffer column8 = new StringBuffer();
	public StringBuffer shortValues = new StringBuffer();
	public StringBuffer tripleValues = new StringBuffer();
	public StringBuffer headerValues = new StringBuffer();
	/**
	 * The constructor fills this list with column1 to column8 in order, so list index i is channel
	 * i.
	 */
	public List columns = new ArrayList();

	// 构造函数，实始化各种数据
	public ResultCollector() {
		//初始化列集合，以列StringBuffer来装解析的数据
		columns.add(column1);
		columns.add(column2);
		columns.add(column3);
		columns.add(column4);
		columns.add(column5);
		columns.add(column6);
		columns.add(column7);
		columns.add(column8);

	}

	/**
	 * An instance field, so each collector has its own listener writing into its own buffers.
	 */
	MedDataSink listener = new MedDataSink() {

		/**
		 * 记录事件数据
		 */
		@Override
		public void onEvent(EcgEvent ev) {
			// Each event is appended as "timestamp|duration|mode|heartRate,", for example "10|20|1|3,".
			headerValues.append(ev.timestamp);
			headerValues.append("|");
			headerValues.append(ev.duration);
			headerValues.append("|");
			headerValues.append(ev.mode);
			headerValues.append("|");
			headerValues.append(ev.heartRate);
			headerValues.append(",");
		}

		/**
		 * 记录三个一组的数值
		 */
		@Override
		public void onTimer(short a, short b, short c) {
			// Example: values 1, 2, 3 append "1|2|3,".
			tripleValues.append(a);
			tripleValues.append("|");
			tripleValues.append(b);
			tripleValues.append("|");
			tripleValues.append(c);
			tripleValues.append(",");

		}

		/**
		 * 记录单点数值
		 */
		@Override
		public void onSensorValue(short dotValue) {

			shortValues.append(dotValue);
			shortValues.append(",");

		}

		/**
		 * 各通道的数值依次追加到对应的列
		 */
		@Override
		public void onFlags(short[] dotValues) {
			// Value i goes to columns.get(i), so an array longer than eight makes List.get throw
			// IndexOutOfBoundsException; e.g. {5,7} appends "5," to column1 and "7," to column2.
			for (int i = 0; i < dotValues.length; i++) {
				((StringBuffer) columns.get(i)).append(dotValues[i]);
				((StringBuffer) columns.get(i)).append(",");
			}
		}

		// Frame values are dropped; nothing is recorded for them.
		@Override
		public void onFrame(int ecgHr, int modeHr, int staticHr, int hrvalue1, int normalPace) {
		}

	};

	/**
	 * @实现功能：该方法是用于获取读取文件，解析后的结果。
	 * @param reader
	 * @param start
	 * @return
	 * @throws UnknowFileException
	 * @throws UnknowVersionException
	 * @throws IOException
	 */
	private int readChunk(EcgReader reader, short start) throws UnknowFileException, UnknowVersionException, IOException {
		// Transfers exactly one block, beginning at start, into this collector's listener and
		// returns the count transferBlock reports.
		return RecordIo.transferBlock(reader, start, (short) 1, listener);
	}

}
