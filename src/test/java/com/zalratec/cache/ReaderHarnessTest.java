/*
 * Runs two stress harnesses from the reader library and judges them only by what they print and by
 * the cache state afterwards. capture swaps System.out or System.err for an in-memory stream, and
 * each test puts the original back before asserting. The first test starts eight threads decoding
 * the same record and expects no mismatch or negative dotCount lines, plus a header of 3000
 * comma-separated fields. The second starts the cached and plain readers, lets them run 3.5 s,
 * then expects an empty stderr and both caches non-empty.
 */
package com.zalratec.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dallatec.reader.concurrency.ConcurrencyTest;
import com.dallatec.reader.test.ReaderTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The reader stress harnesses on the shipped records; run in a JVM of their own (see pom.xml),
 * since ReaderTest keeps loading for five minutes.
 */
public class ReaderHarnessTest {

	private static ByteArrayOutputStream capture(boolean err) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush pushes each println from the harness threads into the byte buffer at once.
		PrintStream stream = new PrintStream(bytes, true);
		if (err) {
			System.setErr(stream);
		} else {
			System.setOut(stream);
		}
		return bytes;
	}

	@Test
	public void concurrentReadersDecodeTheSameText() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = capture(false);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> ConcurrencyTest.test("12-48-45_main.med"), "testThread" + i);
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		System.setOut(out);
		assertEquals(3000, ConcurrencyTest.fileHeaderSrc.split(",").length);
		assertFalse(printed.toString().contains("not equals"));
		assertFalse(printed.toString().contains("dotCount=-"));
	}

	@Test
	public void stressReadsRunOnTheShippedRecords() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = capture(true);
		for (Runnable run : new Runnable[] { ReaderTest::runTestCache, ReaderTest::runTest }) {
			Thread thread = new Thread(run);
			// Daemon threads let the JVM exit while these long harness loops are still running.
			thread.setDaemon(true);
			thread.start();
		}
		// The assertions sample the state mid-run; the harnesses are not stopped.
		Thread.sleep(3500);
		System.setErr(err);
		assertEquals("", printed.toString());
		assertFalse(LruReaderManager.byteArrayCache.isEmpty());
		assertFalse(LruReaderManager.fileCache.isEmpty());
	}
}
