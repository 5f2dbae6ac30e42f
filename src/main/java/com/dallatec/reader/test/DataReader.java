/*
 * Reads one block of a record on its own thread and discards every decoded value, so only loading
 * and transfer are exercised. The fields describe a single request, set either by a caller or by
 * one of the start methods. readSegment then tries the cache and, if needed, loads from the path
 * or the bytes before calling RecordIo.transferBlock.
 */
package com.dallatec.reader.test;

import com.dallatec.reader.EcgReader;
import com.dallatec.reader.MedDataSink;
import com.dallatec.reader.RecordIo;
import com.dallatec.reader.event.EcgEvent;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;

/**
 * @实现功能： 该类用于多线程读取文件
 */
public final class DataReader {

	int sid = 0;
	/**
	 * Name passed to every RecordIo load call; readSegment probes with it before loading.
	 */
	String tag;
	byte[] data;// one of data & path must not be null
	short start;
	short count;
	String path;// if data is null, then read file from path

	// 监听器：不处理解析后的数据
	MedDataSink listener = new MedDataSink() {

		@Override
		public void onEvent(EcgEvent ev) {
		}

		@Override
		public void onFlags(short[] shorts) {
		}

		@Override
		public void onTimer(short item1, short item2, short item3) {
		}

		@Override
		public void onSensorValue(short dotValue) {

		}

		@Override
		public void onFrame(int ecgHr, int modeHr, int staticHr, int hrvalue1,
				int normalPace) {

		}

	};

	/**
	 * @实现功能：该方法用于多线程读取文件,是直接通过文件路径，读取文件。
	 * @param sid
	 * @param tag
	 * @param path
	 * @param pos
	 * @throws UnknowFileException
	 * @throws UnknowVersionException
	 * @throws IOException
	 */
	private void startReadFromPath(final int sid, final String tag,
									final String path, final short pos)
			throws UnknowFileException, UnknowVersionException, IOException {
		this.sid = sid;
		this.tag = tag;
		// data is cleared, though readSegment checks path first anyway.
		this.data = null;
		this.path = path;
		this.start = pos;
		this.count = 1;
		System.out.println("Datasid=" + sid + ":read--  tag=" + tag + ",start="
				+ pos + ",len=" + 1);
		// The thread is named with sid's decimal text and reads this object's fields when it runs.
		new Thread(new Runnable() {

			public void run() {
				readSegment();
			}

		}, String.valueOf(sid)).start();
	}

	/**
	 * @实现功能：该方法用于多线程读取文件,是直接通过二进制数组，读取文件。 相较上面一个函数，这个用byte
	 *         data的参数代替path参数
	 * @param sid
	 * @param tag
	 * @param data
	 * @param pos
	 * @throws UnknowFileException
	 * @throws UnknowVersionException
	 * @throws IOException
	 */
	private void startReadFromBytes(final int sid, final String tag,
									final byte[] data, final short pos)
			throws UnknowFileException, UnknowVersionException, IOException {
		this.sid = sid;
		this.tag = tag;
		this.data = data;
		// path is left as it was; if it is still set from an earlier call, readSegment takes the
		// path route instead of these bytes.
		this.start = pos;
		this.count = 1;
		System.out.println("Datasid=" + sid + ":read--  tag=" + tag + ",start="
				+ pos + ",len=" + 1);
		new Thread(new Runnable() {

			public void run() {
				readSegment();
			}

		}, String.valueOf(sid)).start();
	}

	/**
	 * @实现功能：读取文件片段数据的提供者方法
	 */
	public void readSegment() {
		try {
			EcgReader reader = null;
			// path is tested before data, so a request with both set loads from the path.
			if (path != null) {// path不为null，代表本次读取使用的是路径参数
				reader = RecordIo.loadRecord(this.tag, null);
				if (reader == null) {// 从缓存管理器中没有获得文件句柄，则直接用其对应的文件路径解析文件重新获取
					reader = RecordIo.loadRecord(this.tag, path);
				}
			} else if (data != null) {// data不为null，代表本次读取使用的是直接字节数据
				reader = RecordIo.loadRecordFromBytes(tag, null);
				if (reader == null) {// 从缓存管理器中没有获得文件句柄，则直接用字节数据重新解析
					reader = RecordIo.loadRecordFromBytes(tag, this.data);
				}
			}
			// Transfers count blocks from start. Because the listener ignores every value, only
			// the returned count and any exception matter, and exceptions are only printed.
			RecordIo.transferBlock(reader, start, count, listener);
		} catch (UnknowFileException e) {
			e.printStackTrace();
		} catch (UnknowVersionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
