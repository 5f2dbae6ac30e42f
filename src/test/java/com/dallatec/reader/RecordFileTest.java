/*
 * Writes records into a temporary folder with RecordFixture, reads them back with EcgReader and
 * RecordIo, and compares the decoded items with the strings RecordFixture.second gives for the
 * same seconds. It covers the header and markers, reads of a range, the trend file,
 * AbstractMedRecorder, repair of an unfinished record from its index file, and three ways opening
 * fails.
 */
package com.dallatec.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.record.RecordFile;
import com.zalratec.exception.NoIndexFileException;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir() {
		// A trailing slash is added because the fixture and the tests append file names straight
		// onto this path.
		return tmp.getRoot().getAbsolutePath() + "/";
	}

	/**
	 * Expected items for seconds from up to but not including to. With trendOnly set, the ecg
	 * items are dropped, matching the trend file, which holds no type-1 blocks.
	 */
	private static List<String> seconds(int from, int to, boolean trendOnly) {
		List<String> all = new ArrayList<>();
		for (int s = from; s < to; s++) {
			for (String item : RecordFixture.second(s)) {
				if (!trendOnly || !item.startsWith("ecg")) {
					all.add(item);
				}
			}
		}
		return all;
	}

	@Test
	public void recordingReadsBackWithHeaderMarksAndEveryKind() throws Exception {
		RecordFile file = RecordFixture.write(dir(), "rec", 3, 1, true);

		EcgReader reader = new EcgReader();
		reader.open(file.getMainPath());
		RecordHeader header = reader.getRecord();
		assertArrayEquals(new byte[] { 1, 21, 22, 23, 25 }, header.typeIds);
		assertEquals(1480000000000L, header.recordTime);
		assertEquals(77L, header.serialNo);
		assertEquals("A07130601001", new String(header.deviceId));
		assertEquals("ext", new String(header.extension));
		// The fixture registers the ECG type with sampleRate 4.
		assertEquals(4, header.getTypeInfo((byte) 1).sampleRate);
		assertEquals(3, reader.frameCount);
		// With markAfter 1, the marker falls on second 2.
		assertArrayEquals(new short[] { 2 }, reader.markers);

		RecordFixture.Collector all = new RecordFixture.Collector();
		// The return value of 9 equals three ECG vectors in each of three seconds; the trend file,
		// which has no ECG, returns 0.
		assertEquals(9, RecordIo.transferAllTo(reader.readAll2(), all, all, all, all, all));
		assertEquals(seconds(0, 3, false), all.items);

		RecordFixture.Collector one = new RecordFixture.Collector();
		// read2 takes a start second and a count, so (1, 1) gives only second 1, and (0, 3) in the
		// repair test gives seconds 0 to 2.
		RecordIo.transferAllTo(reader.read2((short) 1, (short) 1), one, one, one, one, one);
		assertEquals(seconds(1, 2, false), one.items);
	}

	@Test
	public void trendFileHoldsOnlyTypesAboveTwenty() throws Exception {
		RecordFixture.write(dir(), "rec", 2, -1, true);
		EcgReader reader = new EcgReader();
		reader.openBytes(Files.readAllBytes(new File(dir() + "rec_trend.MED").toPath()));
		assertArrayEquals(new byte[] { 21, 22, 23, 25 }, reader.getRecord().typeIds);
		// The file was written with markAfter -1, so no second is flagged and markers stays null.
		assertEquals(null, reader.markers);
		RecordFixture.Collector trend = new RecordFixture.Collector();
		assertEquals(0, RecordIo.transferAllTo(reader.readAll2(), trend, trend, trend, trend, trend));
		assertEquals(seconds(0, 2, true), trend.items);
	}

	@Test
	public void recorderDecodesTheSecondsAskedFor() throws Exception {
		RecordFile file = RecordFixture.write(dir(), "rec", 3, -1, true);
		final RecordFixture.Collector sink = new RecordFixture.Collector();
		AbstractMedRecorder recorder = new AbstractMedRecorder() {
			@Override
			public void onTimer(short x, short y, short z) {
				sink.onTimer(x, y, z);
			}

			@Override
			public void onSensorValue(short value) {
				sink.onSensorValue(value);
			}

			@Override
			public void onFlags(short[] ecg) {
				sink.onFlags(ecg);
			}

			@Override
			public void onFrame(int con, int dur, int every, int gap, int feq) {
				sink.onFrame(con, dur, every, gap, feq);
			}

			@Override
			public void onEvent(com.dallatec.reader.event.EcgEvent event) {
				sink.onEvent(event);
			}
		};
		recorder.start(file.getMainPath());
		// writeRange(1, 2) decodes seconds 1 and 2 into the overridden callbacks, which forward
		// them to sink.
		assertTrue(recorder.writeRange((short) 1, (short) 2) > 0);
		recorder.stop();
		assertEquals(seconds(1, 3, false), sink.items);
	}

	@Test
	public void crashedRecordIsRepairedFromItsIndexFile() throws Exception {
		RecordFile file = RecordFixture.write(dir(), "crash", 3, 0, false);
		String path = file.getMainPath();
		// Writing with finish false leaves the index file in place.
		assertTrue(new File(dir() + "crash_main.index").exists());

		// Repair rebuilds the record from the index file and deletes it. Afterwards all three
		// seconds read back, with the marker on second 1 (markAfter 0).
		MedFileWriter.buildIndexFile(path);

		assertFalse(new File(dir() + "crash_main.index").exists());
		EcgReader reader = new EcgReader();
		reader.open(path);
		assertTrue(reader.frameCount >= 3);
		assertArrayEquals(new short[] { 1 }, reader.markers);
		RecordFixture.Collector sink = new RecordFixture.Collector();
		RecordIo.transferAllTo(reader.read2((short) 0, (short) 3), sink, sink, sink, sink, sink);
		assertEquals(seconds(0, 3, false), sink.items);
	}

	@Test(expected = NoIndexFileException.class)
	public void repairWithoutIndexFileFails() throws Exception {
		RecordFile file = RecordFixture.write(dir(), "done", 1, -1, true);
		// A finished record has no index file, so repair throws NoIndexFileException.
		MedFileWriter.buildIndexFile(file.getMainPath());
	}

	@Test(expected = UnknowFileException.class)
	public void wrongSignatureIsUnknownFile() throws Exception {
		// These bytes do not begin with the signature the reader expects.
		new EcgReader().openBytes("MEX\1xxxxxxxxxxxxxxxxxxxxxxxx".getBytes());
	}

	@Test(expected = UnknowVersionException.class)
	public void unknownVersionIsRejected() throws Exception {
		RecordFile file = RecordFixture.write(dir(), "v", 1, -1, true);
		try (RandomAccessFile raf = new RandomAccessFile(file.getMainPath(), "rw")) {
			// The byte at offset 3 is replaced with 7, and the reader must reject the file with
			// UnknowVersionException.
			raf.seek(3);
			raf.writeByte(7);
		}
		new EcgReader().open(file.getMainPath());
	}
}
