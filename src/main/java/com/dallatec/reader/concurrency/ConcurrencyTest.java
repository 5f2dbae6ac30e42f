/*
 * Stresses parsing of one record file from many threads: the launch methods start 200 daemon
 * threads, each keyed in threadData by its own name with the file name as value. Each thread's run
 * passes that value to test. test loads the record from cache or from file bytes, transfers 30
 * blocks into a ResultCollector, and hands the first column to compareFileHeader, where the first
 * thread's text becomes the reference for all later ones.
 */
package com.dallatec.reader.concurrency;

import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.RecordIo;
import com.zalratec.cache.LruReaderManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * @实现功能： 测试在多线程的情况下文件读取的稳定性。
 */

public class ConcurrencyTest {

	/**
	 * Reference text; null until the first compareFileHeader call sets it.
	 */
	public static String fileHeaderSrc = null;
	/**
	 * Maps thread name to file name; each entry is put before its thread starts and removed after
	 * test returns.
	 */
	public static ConcurrentMap threadData = new ConcurrentHashMap();

	static String dir = "src/com/acme/file/testj2se/";

	/**
	 * Synchronized on the class so the null check and the first assignment cannot interleave
	 * between threads; the outcome is printed with lengths only.
	 */
	private static synchronized void compareFileHeader(String tname, String newFileHeaderSrc) {
		if (fileHeaderSrc == null) {
			fileHeaderSrc = newFileHeaderSrc;
		} else {
			if (fileHeaderSrc.equals(newFileHeaderSrc)) {
				System.out.println("thread " + tname + " 's data is equals " + "----data.len=" + fileHeaderSrc.length() + " and str.len="
						+ newFileHeaderSrc.length());
			} else {
				System.out.println("thread " + tname + " 's data is not equals " + "----data.len=" + fileHeaderSrc.length() + " and str.len="
						+ newFileHeaderSrc.length());
			}
		}
	}

	/**
	 * 启动大量线程读取同一文件 Title: startThreads
	 */
	private static void startThreads() {
		LruReaderManager.setCheckInterval(200000L);
		LruReaderManager.setExpireMillis(10000000L);
		LruReaderManager.setCapacity(10);

		String key1 = "12-48-45_main.med";
		final Thread[] threads = new Thread[200];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread thread = Thread.currentThread();
					String fileHeaderSrc = (String) threadData.get(thread.getName());
					test(fileHeaderSrc);
					threadData.remove(thread.getName());
				}
			});
			// Index plus file name gives 200 distinct names, and each name is also the thread's
			// threadData key.
			String threadName = "testThread" + i + "__@_" + key1;

			threads[i].setName(threadName);

			threadData.put(threadName, key1);
			threads[i].setDaemon(true);
			threads[i].start();

		}

		try {
			// Daemon threads do not keep the JVM alive, so this 100 second wait holds the caller
			// while they run.
			Thread.sleep(100000);
		} catch (Exception e) {
		}

	}

	/**
	 * Same launch as startThreads, but it leaves cache settings unchanged and returns without
	 * waiting.
	 */
	private static void startThreadsFor(String key1) {
		final Thread[] threads = new Thread[200];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread thread = Thread.currentThread();
					String fileHeaderSrc = (String) threadData.get(thread.getName());
					test(fileHeaderSrc);
					threadData.remove(thread.getName());
				}
			});
			String threadName = "testThread" + i + "__@_" + key1;

			threads[i].setName(threadName);
			threadData.put(threadName, key1);
			threads[i].setDaemon(true);
			threads[i].start();

		}
	}

	/**
	 * 在当前线程中读取文件并比较解析结果
	 */
	public static void test(String key1) {

		try {

			// Probes with no bytes first; a null result falls back to reading the file and parsing
			// its bytes.
			EcgReader reader = RecordIo.loadRecordFromBytes(key1, null);

			if (reader == null) { // 缓存中没有，读取文件字节后再次解析
				File file = new File(dir + key1);
				FileInputStream fin = new FileInputStream(file);
				int available = fin.available();
				byte[] bs = new byte[available];
				int d = fin.read(bs);
				System.out.println(ConcurrencyTest.class.getSimpleName() + " available=" + available + ",get=" + d);
				fin.close();
				reader = RecordIo.loadRecordFromBytes(key1, bs);
			}

			RecordHeader fileHeader = reader.getRecord();
			if (fileHeader == null) {
				System.out.println("read fileHeader failed");
			} else {
				byte[] extension = fileHeader.extension;
			}
			Thread thread = Thread.currentThread();
			StringBuffer printInfo = new StringBuffer();
			int failCount = 0, count = 0, totalDot = 0;
			printInfo.append(thread.getName());
			Random r = new Random();

			ResultCollector sl = new ResultCollector();

			// Reads blocks 0 to 29, one block each. Negative counts are logged rather than summed,
			// and failCount is post-incremented, so the first failure prints as 0.
			for (int i = 0; i < 30; i++) {
				count = RecordIo.transferBlock(reader, (short) i, (short) 1, sl.listener);

				if (count >= 0) {
					totalDot += count;
				} else {
					printInfo.append("   第" + (failCount++) + "次读文件   dotCount=" + count + "   totalDot=" + totalDot);
				}

				try {
					int l = r.nextInt();
					// Keeps the remainder below in Thread.sleep's 0..999999 nanosecond range; e.g.
					// -2500001 becomes 2500001, giving a sleep of 500001 ns.
					if (l < 0) {
						l = -l;
					}
					Thread.sleep(0, l % 1000000);
				} catch (Exception e) {
					System.out.println("thread sleep exception");
				}
			}
			// Index 0 is column1, the first value of each onFlags array, so threads are compared
			// on that channel only.
			StringBuffer column1 = (StringBuffer) sl.columns.get(0);
			compareFileHeader(thread.getName(), column1.toString());

			System.out.println(printInfo.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Yields 0 to limit-1; Random.nextInt throws IllegalArgumentException when limit is not
	 * positive.
	 */
	private static int randomIndex(int limit) {
		return r.nextInt(limit);
	}

	/**
	 * Does one read into a buffer sized by available(); both numbers are printed so a short read
	 * is visible.
	 */
	private static byte[] readFileBytes(String name) throws IOException {
		File file = new File(dir + name);
		FileInputStream fin = new FileInputStream(file);
		int available = fin.available();
		byte[] bs = new byte[available];
		int d = fin.read(bs);
		System.out.println(ConcurrencyTest.class.getSimpleName() + " available=" + available + ",get=" + d);
		fin.close();
		return bs;
	}

	public static Random r = new Random();
}
