/*
 * Checks the reader cache behind RecordIo.loadRecord and loadRecordFromBytes. A reader loaded
 * under a tag comes back for the same tag when the source is null, and a null source for an
 * unknown tag gives null. fastChecks shortens the manager's check interval to 50 ms and expiry to
 * 100 ms once for the class. Sleeps of a few hundred milliseconds are then enough to see the file
 * reader dropped, while the byte-array reader is still returned after 400 ms.
 */
package com.zalratec.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.calnenex.record.RecordFile;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordFixture;
import com.dallatec.reader.RecordIo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LruReaderManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void fastChecks() {
		LruReaderManager.setCheckInterval(50);
		LruReaderManager.setExpireMillis(100);
	}

	@Test
	public void hitReturnsTheSameReaderAndExpiresAfterRelease() throws Exception {
		RecordFile file = RecordFixture.write(tmp.getRoot() + "/", "c", 2, -1, true);
		// Before anything is loaded, the tag alone yields nothing.
		assertNull(RecordIo.loadRecord("file-tag", null));
		EcgReader reader = RecordIo.loadRecord("file-tag", file.getMainPath());
		assertSame(reader, RecordIo.loadRecord("file-tag", null));

		RecordFixture.Collector sink = new RecordFixture.Collector();
		assertEquals(3, RecordIo.transferBlock(reader, (short) 1, (short) 1, sink));
		RecordIo.transferBlock(reader, (short) 0, (short) 1, sink);
		assertEquals(RecordFixture.second(1), sink.items.subList(0, 7));

		// 600 ms covers several 100 ms expiry periods and 50 ms checks, so the unused file reader
		// must be gone.
		Thread.sleep(600);
		assertNull(RecordIo.loadRecord("file-tag", null));
	}

	@Test
	public void byteArrayReaderIsCachedByTagAndKeptWhileInUse() throws Exception {
		RecordFile file = RecordFixture.write(tmp.getRoot() + "/", "b", 2, -1, true);
		byte[] bytes = Files.readAllBytes(Paths.get(file.getMainPath()));
		assertNull(RecordIo.loadRecordFromBytes("bytes-tag", null));
		EcgReader reader = RecordIo.loadRecordFromBytes("bytes-tag", bytes);
		assertSame(reader, RecordIo.loadRecordFromBytes("bytes-tag", null));
		Thread.sleep(400);
		assertSame(reader, RecordIo.loadRecordFromBytes("bytes-tag", null));
		// Block 5 is out of range for this two-part record, and transferBlock reports -1.
		assertEquals(-1, RecordIo.transferBlock(reader, (short) 5, (short) 1, new RecordFixture.Collector()));
	}
}
