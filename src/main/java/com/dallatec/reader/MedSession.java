/*
 * Records a session into two MED files, "main" and "trend", each with its own writer and header.
 * Callbacks only append samples to processors. writePending serializes the processors, sending ECG
 * bytes to main only and the rest to both files; a flag write then adds one index entry per file
 * carrying the flag raised by requestStop. onEvent and onFrame write their analyzer bytes at once.
 * A start method must run first, because it creates the processors and writers.
 */
package com.dallatec.reader;

import com.dallatec.reader.codec.AccelerateAnalyzer;
import com.dallatec.reader.codec.AccelerateProcessor;
import com.dallatec.reader.codec.ChannelInfo;
import com.dallatec.reader.codec.ColumnInfo;
import com.dallatec.reader.codec.EcgAnalyzer;
import com.dallatec.reader.codec.EcgProcessor;
import com.dallatec.reader.codec.GainTable;
import com.dallatec.reader.codec.ReserveInfo;
import com.dallatec.reader.codec.TemperatureProcessor;
import com.dallatec.reader.codec.VoltageTable;
import com.dallatec.reader.event.EcgEvent;
import com.dallatec.reader.event.EventSink;

import java.io.IOException;

/**
 * MED录制类
 * 
 */
public final class MedSession implements EventSink, ReserveInfo, GainTable, VoltageTable, ChannelInfo, ColumnInfo {

	MedFileWriter mainWriter;
	MedFileWriter trendWriter;

	EcgProcessor dataBuffer;
	AccelerateProcessor timer;
	TemperatureProcessor sensor;
	EcgAnalyzer status;
	AccelerateAnalyzer event;

	private byte[] userKey;

	private long startTime;

	private long sessionId;

	private String userId;
	private String deviceName;

	/**
	 * userKey must be exactly 12 bytes, checked before any field changes. Names are
	 * device+user+"_main"/"_trend", so "devA" and "42" give "devA42_main.MED".
	 */
	private void startSession(String deviceName, String userId, long sessionId, byte[] userKey, byte type) throws IOException, IllegalArgumentException {
		long now = System.currentTimeMillis();
		if (userKey == null || userKey.length != 12) {
			throw new IllegalArgumentException("USER_ID_EXCEPTION");
		}
		this.userId = userId;
		this.deviceName = deviceName;
		this.userKey = userKey;
		this.startTime = now;
		this.sessionId = sessionId;

		dataBuffer = new EcgProcessor(type);
		timer = new AccelerateProcessor();
		sensor = new TemperatureProcessor();
		status = new EcgAnalyzer();
		event = new AccelerateAnalyzer();

		RecordHeader rh = newSampleHeader(sessionId, userKey, now, type);
		mainWriter = new MedFileWriter(rh);
		mainWriter.name = "main";
		mainWriter.createFile(deviceName + userId + "_" + "main");

		rh = newTrendHeader(sessionId, userKey, now);
		trendWriter = new MedFileWriter(rh);
		trendWriter.name = "trend";
		trendWriter.createFile(deviceName + userId + "_" + "trend");
	}

	/**
	 * Unlike startSession it neither checks userKey nor stores userKey, startTime or sessionId.
	 * Main lists ecg, tmpr, acc, spO2 in that order, not parameter order; trend is the same
	 * without ecg.
	 */
	private void startSessionCustom(String deviceName, String userId, long sessionId, byte[] userKey, byte hrType, EcgCommand ecg, EcgCommand tmpr, EcgCommand spO2, EcgCommand acc, byte[] status)
			throws IOException, IllegalArgumentException {
		long now = System.currentTimeMillis();

		this.userId = userId;
		this.deviceName = deviceName;

		dataBuffer = new EcgProcessor(ecg.typeId);
		timer = new AccelerateProcessor();
		sensor = new TemperatureProcessor();
		this.status = new EcgAnalyzer();
		event = new AccelerateAnalyzer();

		RecordHeader rh = new RecordHeader("MED".getBytes(), (byte) 1, userKey, now, sessionId, hrType);
		HeaderDemo.addTypeInfo(rh, ecg);
		HeaderDemo.addTypeInfo(rh, tmpr);
		HeaderDemo.addTypeInfo(rh, acc);
		HeaderDemo.addTypeInfo(rh, spO2);
		HeaderDemo.setHeaderExtension(rh, status);
		mainWriter = new MedFileWriter(rh);
		mainWriter.name = "main";
		mainWriter.createFile(deviceName + userId + "_" + "main");

		rh = new RecordHeader("MED".getBytes(), (byte) 1, userKey, now, sessionId, hrType);
		HeaderDemo.addTypeInfo(rh, tmpr);
		HeaderDemo.addTypeInfo(rh, acc);
		HeaderDemo.addTypeInfo(rh, spO2);
		HeaderDemo.setHeaderExtension(rh, status);
		trendWriter = new MedFileWriter(rh);
		trendWriter.name = "trend";
		trendWriter.createFile(deviceName + userId + "_" + "trend");

	}

	/**
	 * Pending samples go out before finish, so they come before the count and the index table are
	 * filled in.
	 */
	private void stopSession() throws IOException {
		// 终止采集

		// 清空数据到文件
		writePending();

		mainWriter.finish();
		trendWriter.finish();
	}

	/**
	 * After writing pending data, sync on each writer deletes that writer's files.
	 */
	private void flushSession() throws IOException {
		writePending();
		mainWriter.sync();
		trendWriter.sync();
	}

	private long totalLength() {
		return mainWriter.getFileLength() + trendWriter.getFileLength();
	}

	/**
	 * Data is written before the flag, so the index entry records the position after this batch.
	 */
	private void writeFlagged() throws IOException {
		writePending();
		mainWriter.writeFlag(flagPending);
		trendWriter.writeFlag(flagPending);
		flagPending = false;
	}

	/**
	 * Fixed order: ECG (main only), then acceleration, temperature and frame-analyzer bytes to
	 * both files, then a flush of each.
	 */
	private void writePending() throws IOException {
		byte[] ecg = dataBuffer.toBytes();
		mainWriter.writeData(ecg);

		byte[] ac = timer.toBytes();
		mainWriter.writeData(ac);
		trendWriter.writeData(ac);

		byte[] temp = sensor.toBytes();
		mainWriter.writeData(temp);
		trendWriter.writeData(temp);

		byte[] eve = event.toBytes();
		mainWriter.writeData(eve);
		trendWriter.writeData(eve);

		mainWriter.flushData();
		trendWriter.flushData();
	}

	/**
	 * Set by requestStop and reset by the next flag write, so it marks exactly one index entry.
	 */
	private boolean flagPending = false;

	private void writeFlagPending() throws IOException {
		mainWriter.writeFlag(flagPending);
		trendWriter.writeFlag(flagPending);
		flagPending = false;
	}

	@Override
	public final void onSensorValue(short value) {
		sensor.append(value);
	}

	@Override
	public final void onTimer(short xAcc, short yAcc, short zAcc) {
		timer.append(xAcc, yAcc, zAcc);
	}

	@Override
	public final void onFlags(short[] flags) {
		dataBuffer.append(flags);
	}

	private static void noop() {
	}

	@Override
	public final void requestStop() {
		flagPending = true;
	}

	/**
	 * The arrays are parallel, with index i describing channel i, and the count byte 4 matches
	 * their length. The trend header below repeats the last three entries of TYPES, SAMPJS and
	 * RESOLUTIONS.
	 */
	private static RecordHeader newSampleHeader(long sessionId, byte[] userKey, long timeMillis, byte type) {
		byte[] TYPES = { type, 0x15, 0x16, 0x17 };
		byte[] GAINS = new byte[4];
		byte[] SAMPJS = { 4, 1, 1, 4 };
		byte[] RESOLUTIONS = { 12, 0, 1, 0 };
		byte[] VOLTAGES = { 3, 0, 0, 0 };
		byte[] EXTENDS = { 1, 0, 0, 0 };

		RecordHeader header = new RecordHeader("MED".getBytes(), (byte) 1, userKey, timeMillis, (byte) 4, TYPES, GAINS, SAMPJS, RESOLUTIONS, VOLTAGES, EXTENDS, sessionId, (byte) 1, (byte) 10);
		return header;

	}

	private static RecordHeader newTrendHeader(long sessionId, byte[] userKey, long timeMillis) {
		byte[] TYPES = { 0x15, 0x16, 0x17 };
		byte[] GAINS = { 0, 0, 0 };
		byte[] SAMPJS = { 1, 1, 4 };
		byte[] RESOLUTIONS = { 0, 1, 0 };
		byte[] VOLTAGES = { 0, 0, 0 };
		byte[] EXTENDS = new byte[3];

		RecordHeader header = new RecordHeader("MED".getBytes(), (byte) 1, userKey, timeMillis, (byte) 3, TYPES, GAINS, SAMPJS, RESOLUTIONS, VOLTAGES, EXTENDS, sessionId, (byte) 1, (byte) 10);
		return header;
	}

	/**
	 * Bypasses writePending and writes straight to both files; an IOException is printed and
	 * swallowed, so callers never see it.
	 */
	@Override
	public final void onEvent(EcgEvent event) {
		status.append(event);
		byte[] bs = status.toBytes();
		try {
			mainWriter.writeData(bs);
			trendWriter.writeData(bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This analyzer's bytes are also written again by writePending.
	 */
	@Override
	public final void onFrame(int con, int dur, int every, int gap, int feq) {
		event.append(con, dur, every, gap, feq);
		byte[] bs = event.toBytes();
		try {
			mainWriter.writeData(bs);
			trendWriter.writeData(bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
