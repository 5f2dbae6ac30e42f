/*
 * Loads a record written by RecordFixture into RecordFacade and plays it back. load parses the
 * main file's bytes, and start streams ECG vectors and accelerometer triples to a SampleListener
 * on its own timing until stop. The record is short, so about a second of playback shows it
 * looping.
 */
package com.calnenex.sync.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.record.RecordFile;
import com.dallatec.reader.RecordFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordFacadeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playbackLoopsEcgAndAccelerometerAtTheRecordRates() throws Exception {
		RecordFile file = RecordFixture.write(tmp.getRoot() + "/", "play", 2, -1, true);
		RecordFacade facade = new RecordFacade();
		facade.load("play", Files.readAllBytes(Paths.get(file.getMainPath())));
		assertEquals(500, facade.session.record.ecgRate);
		assertEquals(5, facade.session.record.accRate);

		final List<short[]> ecg = new ArrayList<>();
		final List<short[]> acc = new ArrayList<>();
		// The listener methods are synchronized because playback calls them from another thread
		// while the test later reads the lists.
		assertTrue(facade.start(new SampleListener() {
			@Override
			public synchronized void onPacket(short[] vector) {
				ecg.add(vector);
			}

			@Override
			public synchronized void onAxes(short x, short y, short z) {
				acc.add(new short[] { x, y, z });
			}
		}));
		Thread.sleep(1100);
		facade.stop();

		// About a second of 500 Hz ECG and 5 Hz acc, looping over the record's 6 vectors and 2 triples.
		assertTrue(ecg.size() > 400 && ecg.size() < 600);
		assertTrue(acc.size() >= 4 && acc.size() <= 6);
		assertArrayEquals(new short[] { 2048, 1000, 3000 }, ecg.get(0));
		assertArrayEquals(new short[] { 2060, 1002, 2999 }, ecg.get(5));
		// Six vectors in the record, so index 6 wraps to index 0; with two triples, index 2 wraps
		// to 0.
		assertArrayEquals(ecg.get(0), ecg.get(6));
		assertArrayEquals(new short[] { 1, -1, 512 }, acc.get(1));
		assertArrayEquals(acc.get(0), acc.get(2));
		// start(null) after stop returns false.
		assertFalse(facade.start(null));
	}
}
