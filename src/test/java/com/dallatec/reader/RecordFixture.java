/*
 * Builds small record files with fixed content for each second and records decoded items as
 * strings. second(s) gives the strings a sink should see for second s, and write packs the same
 * values into one block per packer per second. Because both sides use the same formats, a whole
 * record can be compared as two lists.
 */
package com.dallatec.reader;

import com.calnenex.record.RecordFile;
import com.dallatec.reader.codec.AccelerateAnalyzer;
import com.dallatec.reader.codec.AccelerateProcessor;
import com.dallatec.reader.codec.BlockPacker;
import com.dallatec.reader.codec.EcgAnalyzer;
import com.dallatec.reader.codec.EcgProcessor;
import com.dallatec.reader.codec.TemperatureProcessor;
import com.dallatec.reader.event.EcgEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes a small record the way RecordManager drives RecordFile, and collects what a decoder
 * hands to a sink as text, so that written and read data compare as lists.
 */
public final class RecordFixture {
	/**
	 * ECG is type 1, with sampleRate 4; types 21 to 25 have rate 1, and the tests expect only
	 * these in the trend file.
	 */
	public static final int[] TYPES = { 1, 21, 22, 23, 25 };

	/** One second's items, as the sink sees them. */
	public static List<String> second(int s) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// These values must match the ones write appends. For example, s 2 and i 1 give [2069,
			// 1001, 2998].
			items.add("ecg" + Arrays.toString(new short[] { (short) (2048 + s * 10 + i), (short) (1000 + i), (short) (3000 - s) }));
		}
		// Items come in packer order: ecg, acc, temp, event, result.
		items.add("acc" + s + "," + (-s) + "," + 512);
		items.add("temp" + (360 + s));
		items.add("event" + s + "," + 800 + "," + 75 + "," + 400 + "," + 120 + "," + (s * 1000));
		items.add("result" + s + "," + 1 + "," + 2 + "," + 3 + "," + 4);
		return items;
	}

	/**
	 * Writes seconds 0..seconds-1 into dir/name_main.MED (and _trend.MED), flagging the second
	 * after markAfter. With finish false the writer stops as if the app died.
	 */
	public static RecordFile write(String dir, String name, int seconds, int markAfter, boolean finish) throws IOException {
		LinkedList<EcgCommand> types = new LinkedList<>();
		for (int t : TYPES) {
			EcgCommand cmd = new EcgCommand();
			cmd.typeId = (byte) t;
			cmd.sampleRate = (byte) (t == 1 ? 4 : 1);
			types.add(cmd);
		}
		RecordFile file = new RecordFile();
		// The arguments are the start time, folder, name, serial 77, device id, one byte, the type
		// list and the extension. The reader test checks these values in the header.
		file.createRecord(1480000000000L, dir, name, 77L, "A07130601001".getBytes(), (byte) 1, types, "ext".getBytes());
		for (int s = 0; s < seconds; s++) {
			// Fresh packers are made for every second, so each block holds exactly one second's
			// data.
			EcgProcessor ecg = new EcgProcessor((byte) 1);
			for (int i = 0; i < 3; i++) {
				ecg.append(new short[] { (short) (2048 + s * 10 + i), (short) (1000 + i), (short) (3000 - s) });
			}
			AccelerateProcessor acc = new AccelerateProcessor();
			acc.append((short) s, (short) -s, (short) 512);
			TemperatureProcessor temp = new TemperatureProcessor();
			temp.append((short) (360 + s));
			EcgEvent event = new EcgEvent();
			event.mode = (short) s;
			event.rrInterval = 800;
			event.heartRate = 75;
			event.qtInterval = 400;
			event.duration = 120;
			event.timestamp = s * 1000;
			EcgAnalyzer analyzer = new EcgAnalyzer();
			analyzer.append(event);
			AccelerateAnalyzer results = new AccelerateAnalyzer();
			results.append(s, 1, 2, 3, 4);
			// The order of this array fixes the order in which items are decoded.
			for (BlockPacker packer : new BlockPacker[] { ecg, acc, temp, analyzer, results }) {
				byte[] block = packer.pack();
				// A block goes to each writer that accepts its type; the trend writer only takes
				// blocks when trend output is enabled.
				if (file.mainWriter.isValidByte((byte) packer.dataType)) {
					file.mainWriter.writeData(block);
				}
				if (file.trendEnabled && file.trendWriter.isValidByte((byte) packer.dataType)) {
					file.trendWriter.writeData(block);
				}
			}
			if (s == markAfter) {
				// flushPending is set before this second is saved, and the reader tests find the
				// marker on the next second.
				file.flushPending = true;
			}
			file.save();
		}
		// Without startRecording, the index file stays on disk, which the repair test depends on.
		if (finish) {
			file.startRecording();
		}
		return file;
	}

	/** Collects decoded items in arrival order. */
	public static final class Collector implements MedDataSink {
		/**
		 * Each callback uses the same text format as second().
		 */
		public final List<String> items = new ArrayList<>();

		@Override
		public void onFlags(short[] ecg) {
			items.add("ecg" + Arrays.toString(ecg));
		}

		@Override
		public void onTimer(short x, short y, short z) {
			items.add("acc" + x + "," + y + "," + z);
		}

		@Override
		public void onSensorValue(short value) {
			items.add("temp" + value);
		}

		@Override
		public void onEvent(EcgEvent e) {
			items.add("event" + e.mode + "," + e.rrInterval + "," + e.heartRate + "," + e.qtInterval + "," + e.duration + "," + e.timestamp);
		}

		@Override
		public void onFrame(int con, int dur, int every, int gap, int feq) {
			items.add("result" + con + "," + dur + "," + every + "," + gap + "," + feq);
		}
	}
}
