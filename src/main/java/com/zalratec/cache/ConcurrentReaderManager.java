/*
 * Shares EcgReader instances by tag. Two ConcurrentHashMaps, one for readers fed from byte arrays
 * and one for readers opened from a file name, each map a tag to a single reader. Every open
 * reuses or creates that reader and then calls startCheckThread. The check thread repeatedly drops
 * entries that have no references left and have sat unused longer than expireMillis, sleeping
 * checkIntervalMillis between passes. When both maps are empty it stops itself under the class
 * monitor, which startCheckThread also holds, so a later open starts a fresh thread; threadRunning
 * and threadIdle carry that handoff.
 */
package com.zalratec.cache;

import com.dallatec.reader.EcgReader;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConcurrentReaderManager
{

    /**
     * Tag to EcgReader for readers fed from byte arrays. Inserts and clears synchronize on this
     * map, so concurrent opens of one new tag end up sharing the same reader.
     */
    static final ConcurrentHashMap byteArrayCache = new ConcurrentHashMap();
    /**
     * Same as byteArrayCache, but for readers opened from a file name.
     */
    static final ConcurrentHashMap fileCache = new ConcurrentHashMap();

    /**
     * Body of the check thread. It marks itself busy, then loops while threadRunning is set. When
     * both maps look empty, it re-tests them under the class monitor, the one startCheckThread
     * synchronizes on, before clearing threadRunning and marking itself idle. An open that inserts
     * and then calls startCheckThread is therefore either seen here, or finds the thread idle and
     * starts a new one.
     */
    static final Runnable checkRunnable = new Runnable()
    {

        public final void run()
        {
            threadIdle.set(false);
            for(; threadRunning.get();)
                if (fileCache.isEmpty() && byteArrayCache.isEmpty())
                    synchronized (ConcurrentReaderManager.class)
                    {
                        // The re-test inside the monitor catches an entry added after the unlocked
                        // test. If the entry comes later still, its startCheckThread waits for
                        // this monitor and then finds the thread idle.
                        if (fileCache.isEmpty() && byteArrayCache.isEmpty())
                        {
                            stopCheckThread();
                            threadIdle.set(true);
                            return;
                        }
                    }
                else
                {
                    checkCaches();
                    try
                    {
                        // An interrupt only prints the trace; the loop goes on and tests
                        // threadRunning again.
                        Thread.sleep(checkIntervalMillis);
                    }
                    catch (InterruptedException e)
                    {
					e.printStackTrace();
                    }
                }

            // Reached only when threadRunning was cleared from another thread, for example by a
            // stopCheckThread call, because the in-loop stop returns early. Both caches are
            // emptied before the thread reports idle.
            ConcurrentReaderManager.clearCaches();
            threadIdle.set(true);
        }

    };
    /**
     * An entry counts as stale only after it has sat unused, with refCount at zero or below, for
     * longer than this many milliseconds.
     */
    public static long expireMillis = 30000L;
    /**
     * The pause between passes; it is read at each sleep, so a change applies from the next pause.
     */
    public static long checkIntervalMillis = 30000L;
    public static long cacheCapacity = 30L;
    /**
     * True while no thread is inside run; startCheckThread launches a thread only when this is
     * set.
     */
    static AtomicBoolean threadIdle = new AtomicBoolean(true);
    /**
     * Requested state of the check thread; clearing it ends the loop in run at its next test.
     */
    static AtomicBoolean threadRunning = new AtomicBoolean(false);


    private static EcgReader openByteArray(String tag, byte[] bytes)
            throws UnknowFileException, UnknowVersionException, IOException
    {
        return loadByteArray(tag, bytes);
    }

    private static EcgReader openFile(String tag, String filename)
            throws UnknowFileException, UnknowVersionException, IOException
    {
        return loadFile(tag, filename);
    }

    /**
     * Returns the reader for tag, creating and caching one on a miss, then passes bytes to
     * openBytes whether the reader is new or cached. A null tag returns null before anything is
     * cached or started. The unlocked get is the fast path; the second get under the map's monitor
     * makes callers racing on a new tag share the first reader put.
     */
    private static EcgReader loadByteArray(String tag, byte[] bytes)
            throws UnknowFileException, UnknowVersionException, IOException
    {
        if (tag == null)
            return null;
        long s = System.currentTimeMillis();
        System.out.println((new StringBuilder("ReaderManager  --  openByteArray  tag=")).append(tag).toString());
        EcgReader store;
            store = (EcgReader)byteArrayCache.get(tag);
        if (store == null)
            synchronized (byteArrayCache)
            {
                store = (EcgReader)byteArrayCache.get(tag);
                if (store == null)
                {
                    store = new EcgReader();
                    store.name = tag;
                    byteArrayCache.put(tag, store);
                    System.out.println((new StringBuilder("ReaderManager  --  openByteArray  put tag=")).append(tag).toString());
                }
            }
        // Runs outside the map's monitor, so opens of different tags do not wait on each other
        // here.
        store.openBytes(bytes);
        // Called after every successful open, so a reader just added is covered by a running
        // sweep.
        startCheckThread();
        System.out.println((new StringBuilder("ReaderManager  --  openByteArray  ")).append("count=").append(store.refCount).append(",time=").append(System.currentTimeMillis() - s).toString());
        return store;
    }

    /**
     * Same lookup as loadByteArray, but keyed in fileCache and followed by open(filename) on the
     * reader each time.
     */
    private static EcgReader loadFile(String tag, String filename)
            throws UnknowFileException, UnknowVersionException, IOException
    {
        if (tag == null)
            return null;
        System.out.println((new StringBuilder("ReaderManager  --  openFile  ")).append("openFile=").append(tag).append(",filename=").append(filename).toString());
        EcgReader store;
        store = (EcgReader)fileCache.get(tag);
        if (store == null)
            synchronized (fileCache)
            {
            	  store = (EcgReader)fileCache.get(tag);
                if (store == null)
                {
                    store = new EcgReader();
                    store.name = tag;
                    fileCache.put(tag, store);
                    System.out.println((new StringBuilder("ReaderManager  --  openFile  ")).append("put openFile=").append(tag).append(",filename=").append(filename).toString());
                }
            }
        store.open(filename);

        startCheckThread();

        return store;
    }

    /**
     * Synchronized on the class, the same monitor run holds while stopping on empty maps. If
     * threadRunning is already set it returns at once. Otherwise it sets the flag and starts a
     * thread only when threadIdle shows no thread inside run.
     */
    private static synchronized void startCheckThread()
    {
        if (threadRunning.get())
            return;
        threadRunning.set(true);
        if (threadIdle.get())
        {
            System.out.println("ReaderManager  open--  checkThread  start");
            (new Thread(checkRunnable, "check--")).start();
        }
    }

    /**
     * Removes stale readers from fileCache, then from byteArrayCache via checkByteArrays. Stale
     * tags are gathered first; each is then fetched again and re-tested before removal, so a
     * reader whose refCount or lastAccess changed in between stays. Example: with expireMillis
     * 30000, a reader at refCount 0 last used 45 s ago is removed, while one used 10 s ago, or
     * held at refCount 1, is kept.
     */
    static void checkCaches()
    {
        System.out.println("ReaderManager  --  check  ");
        System.out.println((new StringBuilder("ReaderManager  fileDataMap--  size:")).append(fileCache.size()).toString());
        if (!fileCache.isEmpty())
        {
            Set set = fileCache.entrySet();
            LinkedList tagList = new LinkedList();
            for (Iterator it = set.iterator(); it.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                String tag = (String)entry.getKey();
                if (isExpired((EcgReader)entry.getValue()))
                {
                    tagList.add(tag);
                }
            }

            for (Iterator it = tagList.iterator(); it.hasNext();)
            {
                String tag = (String)it.next();
                EcgReader st = (EcgReader)fileCache.get(tag);
                if (st != null && isExpired(st))
                {
                    fileCache.remove(tag);
                    System.out.println((new StringBuilder("ReaderManager  check--  removefile tag:")).append(tag).toString());
                }
            }

        }
        checkByteArrays();
    }

    /**
     * The same two-pass sweep as checkCaches, applied to byteArrayCache; an empty map returns at
     * once.
     */
    private static void checkByteArrays()
    {
        System.out.println((new StringBuilder("ReaderManager  checkByteArrays--  size:")).append(byteArrayCache.size()).toString());
        if (byteArrayCache.isEmpty())
            return;
        Set set = byteArrayCache.entrySet();
        LinkedList tagList = new LinkedList();
        for (Iterator it = set.iterator(); it.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
            String tag = (String)entry.getKey();
            if (isExpired((EcgReader)entry.getValue()))
            {
                tagList.add(tag);
            }
        }

        for (Iterator it = tagList.iterator(); it.hasNext();)
        {
            String tag = (String)it.next();
            EcgReader st = (EcgReader)byteArrayCache.get(tag);
            if (st != null && isExpired(st))
            {
                byteArrayCache.remove(tag);
                System.out.println((new StringBuilder("ReaderManager  check--  removebyte[] tag:")).append(tag).toString());
            }
        }

    }

    /**
     * The fileCache half of checkCaches, on its own.
     */
    private static void checkFiles()
    {
        System.out.println((new StringBuilder("ReaderManager  fileDataMap--  size:")).append(fileCache.size()).toString());
        if (fileCache.isEmpty())
        {
            return;
        } else
        {
            Set set = fileCache.entrySet();
            LinkedList tagList = new LinkedList();
            for (Iterator it = set.iterator(); it.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                String tag = (String)entry.getKey();
                if (isExpired((EcgReader)entry.getValue()))
                    tagList.add(tag);
            }

            for (Iterator it = tagList.iterator(); it.hasNext();)
            {
                String tag = (String)it.next();
                EcgReader st = (EcgReader)fileCache.get(tag);
                if (st != null && isExpired(st))
                {
                    fileCache.remove(tag);
                    System.out.println((new StringBuilder("ReaderManager  check--  removefile tag:")).append(tag).toString());
                }
            }

            return;
        }
    }

    /**
     * Both tests must hold: refCount at or below zero, and lastAccess older than expireMillis. The
     * time test is strict, so an age of exactly expireMillis is not yet stale.
     */
    private static boolean isExpired(EcgReader ecgstore)
    {
        if (ecgstore.refCount.get() <= 0 && System.currentTimeMillis() - ecgstore.lastAccess > expireMillis)
            return true;
        else
            return false;
    }


    /**
     * Empties each map while holding that map's monitor, so a clear cannot interleave with an
     * open's create-and-put step. The two maps are cleared one after the other, not together.
     */
    public static void clearCaches()
    {
        synchronized (fileCache)
        {
            fileCache.clear();
        }
        synchronized (byteArrayCache)
        {
            byteArrayCache.clear();
        }
    }

    /**
     * Only lowers the flag. The thread notices at its next loop test, which may come after a full
     * checkIntervalMillis sleep.
     */
    static void stopCheckThread()
    {
        threadRunning.set(false);
        System.out.println("ReaderManager  --  stopThread  ");
    }

    final class ThreadHolder
    {

        Thread thread;

        private ThreadHolder()
        {
            thread = null;
        }

    }

}
