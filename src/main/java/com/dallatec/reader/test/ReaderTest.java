/*
 * Runs two five-minute load tests against the record cache, and startThread launches them side by
 * side. Each round picks one of six files at random and gets a reader from the cache or by
 * parsing. It then takes a random frame index below frameCount and starts ten DataReader threads
 * that all read that block, with rounds one second apart. runTestCache loads from byte arrays read
 * up front, while runTest loads from file paths.
 */
package com.dallatec.reader.test;

import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.RecordIo;
import com.zalratec.cache.LruReaderManager;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

public class ReaderTest {

	/**
	 * Directory prefix joined to each file name, both for byte reads and for runTest's path loads.
	 */
	static String path = "src/com/acme/file/test/";
	public static Random r = new Random();

	// 启动测试的线程
	private static void startThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				runTestCache();
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				runTest();
			}
		}).start();
	}

	/**
	 * 测试缓存读取的方法体
	 */
	public static void runTestCache() {
		// Both test methods apply the same cache settings, so running them together does not
		// change the values either one sees.
		LruReaderManager.setCheckInterval(1000);
		LruReaderManager.setExpireMillis(3000);
		LruReaderManager.setCapacity(3);

		System.out.println(ReaderTest.class.getSimpleName() + "--------------test--------------");
		System.out.println(ReaderTest.class.getSimpleName() + "--------------path:" + path);

		String names[] = { "12-48-45_main.med", "17-10-37_main.med", "17-10-38_main.med", "17-10-39_main.med", "17-10-40_main.med", "17-10-41_main.med" };
		byte[][] vs = new byte[names.length][];
		for (int i = 0; i < names.length; i++) {
			try {
				// A failed read is printed and leaves vs[i] null.
				vs[i] = readFileBytes(names[i]);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// The 1000 draws are discarded; they only advance the shared Random before the timed loop.
		for (int i = 0; i < 1000; i++) {
			// 在指定范围内生成伪随机整数
			randomIndex(names.length);
		}

		System.out.println(ReaderTest.class.getSimpleName() + " start   ==============");

		final long start = System.currentTimeMillis();
		// Elapsed time is compared to 300000 ms, so with the one second pause per round, roughly
		// 300 rounds of ten threads run.
		while (System.currentTimeMillis() - start <= 5 * 60 * 1000) { // test duration 5 min

			final int id = randomIndex(names.length); // 在指定范围内生成伪随机整数

			System.out.println(ReaderTest.class.getSimpleName() + "  ==============id=" + id);
			try {
				// Probes the cache with no bytes; the preloaded bytes for this name are parsed
				// only on a null result.
				EcgReader reader = RecordIo.loadRecordFromBytes(names[id], null);
				if (reader == null) { // 缓存中没有，从字节数组中再次解析
					reader = RecordIo.loadRecordFromBytes(names[id], vs[id]);
				}
				RecordHeader fileHeader = reader.getRecord();
				byte[] extension = fileHeader.extension;
				short frameCount = reader.frameCount;
				// Random.nextInt needs frameCount above zero; the result lies in 0..frameCount-1
				// and so fits back into a short as pos.
				int startIndex = randomIndex(frameCount);

				for (int t = 0; t < 10; t++) {
					final int sid = t;

					// Fields are set directly rather than through DataReader's private start
					// methods; with data set and path left null, readSegment takes the byte route.
					final DataReader dr = new DataReader();
					short pos = (short) startIndex;
					dr.sid = sid;
					dr.tag = names[id];
					dr.data = vs[id];
					dr.start = pos;
					dr.count = 1;
					System.out.println("Datasid=" + sid + ":read--  tag=" + names[id] + ",start="
							+ pos + ",len=" + 1);
					// All ten threads read the same block of the same file and are named "0" to
					// "9" from sid.
					new Thread(new Runnable() {
						@Override
						public void run() {
							dr.readSegment();
						}
					}, String.valueOf(sid)).start();
				}

			} catch (UnknowFileException e) {
				e.printStackTrace();
			} catch (UnknowVersionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Paces rounds one second apart; this loop never waits for the reader threads it
				// started.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @实现功能：该方法用于测试路径读取的过程
	 */
	public static void runTest() {
		LruReaderManager.setCheckInterval(1000);
		LruReaderManager.setExpireMillis(3000);
		LruReaderManager.setCapacity(3);

		System.out.println(ReaderTest.class.getSimpleName()
				+ "--------------test--------------");
		System.out.println(ReaderTest.class.getSimpleName()
				+ "--------------path:" + path);

		String names[] = { "12-48-45_main.med", "17-10-37_main.med",
				"17-10-38_main.med", "17-10-39_main.med", "17-10-40_main.med",
				"17-10-41_main.med" };

		for (int i = 0; i < 1000; i++) {
			randomIndex(names.length);
		}
		System.out.println(ReaderTest.class.getSimpleName()
				+ " start   ==============");

		final long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start <= 5 * 60 * 1000) { // test
																		// duration
																		// 5 min

			final int id = randomIndex(names.length);

			System.out.println(ReaderTest.class.getSimpleName()
					+ "  ==============id=" + id);
			try {
				// Path variant: probes the cache with a null path, then loads from path plus the
				// file name.
				EcgReader reader = RecordIo.loadRecord(names[id], null);
				if (reader == null) {
					reader = RecordIo.loadRecord(names[id], path + names[id]);
				}
				RecordHeader fileHeader = reader.getRecord();
				byte[] extension = fileHeader.extension;
				short frameCount = reader.frameCount;
				int startIndex = randomIndex(frameCount);

				for (int t = 0; t < 10; t++) {
					final int sid = t;

					final DataReader dr = new DataReader();
					short pos = (short) startIndex;
					dr.sid = sid;
					dr.tag = names[id];
					// With data null and path set, readSegment takes the path route.
					dr.data = null;
					dr.path = path + names[id];
					dr.start = pos;
					dr.count = 1;
					System.out.println("Datasid=" + sid + ":read--  tag=" + names[id] + ",start="
							+ pos + ",len=" + 1);
					new Thread(new Runnable() {
						@Override
						public void run() {
							dr.readSegment();
						}
					}, String.valueOf(sid)).start();
				}

			} catch (UnknowFileException e) {
				e.printStackTrace();
			} catch (UnknowVersionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Yields 0 to limit-1 from the shared Random; throws IllegalArgumentException when limit is
	 * not positive.
	 */
	private static int randomIndex(int limit) {
		return r.nextInt(limit);
	}

	/**
	 * Sizes the buffer from available() and fills it with one read call, printing both numbers.
	 */
	private static byte[] readFileBytes(String name) throws IOException {
		File file = new File(path + name);
		FileInputStream fin = new FileInputStream(file);
		int available = fin.available();
		byte[] bs = new byte[available];
		int d = fin.read(bs);
		System.out.println(ReaderTest.class.getSimpleName() + " available="
				+ available + ",get=" + d);
		fin.close();
		return bs;
	}
}
