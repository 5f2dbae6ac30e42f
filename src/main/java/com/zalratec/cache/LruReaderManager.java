/*
 * Caches EcgReader instances by tag in two bounded LRU maps, one for byte-array readers and one
 * for file readers. Each map has its own ReentrantLock, because LruCache takes none and its
 * access-ordered get reorders entries. An open looks up the tag, creates and inserts a reader on a
 * miss, prepares it, and starts the check thread if needed. That thread sweeps both maps for
 * unreferenced readers idle longer than expireMillis and stops once both are empty. The flags hand
 * the thread off by compare-and-set, so at most one runs the loop.
 */
package com.zalratec.cache;

import com.dallatec.reader.EcgReader;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class LruReaderManager
{

    /**
     * Idle time in milliseconds after which a reader with no references is removed; set through
     * setExpireMillis.
     */
    private static long expireMillis = 30000L;
    /**
     * Pause between sweeps; set through setCheckInterval.
     */
    private static long checkIntervalMillis = 30000L;
    /**
     * Maximum number of entries per map. It is declared before the caches, so their static
     * initializers build them with 30.
     */
    private static int capacity = 30;
    /**
     * Works as a token: whoever changes it from true to false owns the loop in run, so at most one
     * thread runs it.
     */
    private static AtomicBoolean threadIdle = new AtomicBoolean(true);
    /**
     * Whether a check thread is wanted; startCheckThread sets it and stopCheckThread clears it.
     */
    private static AtomicBoolean threadRunning = new AtomicBoolean(false);
    /**
     * The inner loop sweeps until both maps are empty, then clears threadRunning. After the loop
     * the caches are cleared only if no open has set threadRunning again, and the thread then
     * releases threadIdle.
     */
    private static final Runnable checkRunnable = new Runnable()
    {

        public final void run()
        {
            threadIdle.set(false);
            do
            {
            for(; threadRunning.get();)
                if (fileCache.isEmpty() && byteArrayCache.isEmpty())
                    stopCheckThread();
                else
                {
                    checkCaches();
                    try
                    {
                        // An interrupt only prints the trace; the sweep goes on.
                        Thread.sleep(checkIntervalMillis);
                    }
                    catch (InterruptedException e)
                    {
					e.printStackTrace();
                    }
                }

            // Skipped when an open set the flag again meanwhile, so that open's new entry is not
            // wiped.
            if (!threadRunning.get())
                clearCaches();
            // Releasing the token and then trying to retake it closes a race. An open that sets
            // threadRunning after the inner loop ends fails its own compare-and-set while
            // threadIdle is false, and starts nothing; this thread then retakes the token and
            // loops again. If the open wins the token first, it has started a new thread, and this
            // one exits.
            threadIdle.set(true);
            } while (threadRunning.get() && threadIdle.compareAndSet(true, false));
        }

    };
    /**
     * Replaced as a whole by setCapacity and the resize methods, so read the field each time
     * rather than keeping a reference.
     */
    static LruCache byteArrayCache = new LruCache(capacity);
    /**
     * Taken around gets, puts, removes, copies and clears of byteArrayCache, since even get
     * reorders an access-ordered map.
     */
    private static ReentrantLock byteArrayLock = new ReentrantLock();
    static LruCache fileCache = new LruCache(capacity);
    private static ReentrantLock fileLock = new ReentrantLock();

    public LruReaderManager()
    {
    }

    public static void setCheckInterval(long interv)
    {
        checkIntervalMillis = interv;
    }

    private static long getCheckInterval()
    {
        return checkIntervalMillis;
    }

    public static void setExpireMillis(long expmillis)
    {
        expireMillis = expmillis;
    }

    private static long getCapacity()
    {
        return (long)capacity;
    }

    /**
     * Sets the bound for both maps and swaps each one for a copy built at the new size. The copy
     * locks the same ReentrantLock again, which reentrancy allows. When shrinking, entries are
     * copied least recent first and the copy evicts as it overflows, so the most recently used
     * survive. For example, 25 entries cut to 10 keep the 10 last accessed.
     */
    public static void setCapacity(int size)
    {
        if (capacity == size)
        {
            return;
        } else
        {
            capacity = size;
            capacity = size;
            byteArrayLock.lock();
            try
            {
                if (capacity != byteArrayCache.capacity)
                    byteArrayCache = copyByteArrayCache();
            }
            finally
            {
                byteArrayLock.unlock();
            }
            fileLock.lock();
            try
            {
                if (capacity != fileCache.capacity)
                    fileCache = copyFileCache();
            }
            finally
            {
                fileLock.unlock();
            }
            return;
        }
    }

    private static long getExpireMillis()
    {
        return expireMillis;
    }

    /**
     * Sums getLength over a snapshot, so the lock is held only while copying; an empty map yields
     * 0.
     */
    private static long totalByteArraySize()
    {
        LruCache tmpMap = copyByteArrayCache();
        long bytes = 0L;
        System.out.println((new StringBuilder("ReaderManager  checkByteArrays--  size:")).append(tmpMap.size()).toString());
        if (tmpMap.isEmpty())
            return 0L;
        for (java.util.Map.Entry entry : (Set<java.util.Map.Entry>)tmpMap.entrySet())
            bytes += ((EcgReader)entry.getValue()).getLength();

        System.out.println((new StringBuilder("ReaderManager  checkByteArrays--  ")).append("mapSize:").append(tmpMap.size()).append(",bytes=").append(bytes).toString());
        return bytes;
    }

    public static EcgReader openByteArray(String tag, byte data[])
            throws UnknowFileException, UnknowVersionException, IOException
    {
        return loadByteArray(tag, data);
    }

    public static EcgReader openFile(String tag, String filename)
            throws UnknowFileException, UnknowVersionException, IOException
    {
        return loadFile(tag, filename);
    }

    /**
     * Looks up the tag under the lock. On a miss with non-null data it builds a reader, feeds it
     * the data through openBytes, then inserts it; on a hit, data is ignored. Any reader found or
     * made gets reopen. A null tag returns null at once. A miss with null data returns null, but
     * still calls startCheckThread. The lock is not held while openBytes runs.
     */
    private static EcgReader loadByteArray(String tag, byte data[])
            throws UnknowFileException, UnknowVersionException, IOException
    {
        if (tag == null)
            return null;
        System.currentTimeMillis();
        EcgReader EcgReader = null;
        try
        {
            byteArrayLock.lock();
            // Exceptions from the map in these locked blocks are discarded, so a failed lookup
            // acts as a miss.
            EcgReader = (EcgReader)byteArrayCache.get(tag);
        }
        catch (Exception exception) { }
        finally
        {
            byteArrayLock.unlock();
        }
        if (EcgReader == null&&data!=null)
        {
            EcgReader = new EcgReader();
            EcgReader.name = tag;
            EcgReader.openBytes(data);
            try
            {
                byteArrayLock.lock();
                byteArrayCache.put(tag, EcgReader);
            }
            catch (Exception exception1) { }
            finally
            {
                byteArrayLock.unlock();
            }
            System.out.println((new StringBuilder("ReaderManager  --  openByteArray  put tag=")).append(tag).toString());
        }
        if(EcgReader!=null)
        	EcgReader.reopen();
        startCheckThread();
        return EcgReader;
    }

    /**
     * Unlike loadByteArray, a new reader is inserted first, and open(filename) then runs on every
     * call, for a found or a new reader. A miss with a null filename returns null.
     */
    private static EcgReader loadFile(String tag, String filename)
            throws UnknowFileException, UnknowVersionException, IOException
    {
        if (tag == null)
            return null;
        EcgReader EcgReader = null;
        try
        {
            fileLock.lock();
            EcgReader = (EcgReader)fileCache.get(tag);
        }
        catch (Exception exception1) { }
        finally
        {
            fileLock.unlock();
        }
        if (EcgReader == null&&filename!=null)
        {
            EcgReader = new EcgReader();
            EcgReader.name = tag;
            try
            {
                fileLock.lock();
                fileCache.put(tag, EcgReader);
            }
            catch (Exception exception2) { }
            finally
            {
                fileLock.unlock();
            }
            System.out.println((new StringBuilder("ReaderManager  --  openFile  put ")).append("openFile=").append(tag).append(",filename=").append(filename).toString());
        }
        if(EcgReader!=null)
        	EcgReader.open(filename);
        startCheckThread();
        return EcgReader;
    }

    // Starts the check thread unless one is still inside run.
    private static void startCheckThread()
    {
        if (!threadRunning.compareAndSet(false, true))
            return;
        if (threadIdle.compareAndSet(true, false))
            (new Thread(checkRunnable, "check--")).start();
    }

    /**
     * Scans a copy of fileCache, so the lock is not held during the scan. Each stale tag is then
     * fetched from the live map and re-tested before removal, keeping readers whose refCount or
     * lastAccess changed meanwhile. Example: with expireMillis 30000, a reader at refCount 0 last
     * used 31 s ago is removed, while at refCount 1 it stays. Byte-array readers are swept
     * afterwards.
     */
    private static void checkCaches()
    {
        System.out.println("ReaderManager  --  check  ");
        LruCache tmpFileCache = copyFileCache();
        System.out.println((new StringBuilder("ReaderManager  fileDataMap--  size:")).append(tmpFileCache.size()).toString());
        if (!tmpFileCache.isEmpty())
        {
            Set set = tmpFileCache.entrySet();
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
                EcgReader EcgReader = null;
                try
                {
                    fileLock.lock();
                    // This get also marks the entry most recently used in the live map.
                    EcgReader = (EcgReader)fileCache.get(tag);
                }
                catch (Exception exception2) { }
                finally
                {
                    fileLock.unlock();
                }
                if (EcgReader != null && isExpired(EcgReader))
                {
                    try
                    {
                        fileLock.lock();
                        fileCache.remove(tag);
                    }
                    catch (Exception exception3) { }
                    finally
                    {
                        fileLock.unlock();
                    }
                    System.out.println((new StringBuilder("ReaderManager  check--  removefile tag:")).append(tag).toString());
                }
            }

        }
        checkByteArrays();
    }

    /**
     * The same snapshot-then-recheck sweep as checkCaches, applied to byteArrayCache.
     */
    private static void checkByteArrays()
    {
        LruCache tmpMap = copyByteArrayCache();
        System.out.println((new StringBuilder("ReaderManager  checkByteArrays--  size:")).append(tmpMap.size()).toString());
        if (tmpMap.isEmpty())
            return;
        Set set = tmpMap.entrySet();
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
            EcgReader EcgReader = null;
            try
            {
                byteArrayLock.lock();
                EcgReader = (EcgReader)byteArrayCache.get(tag);
            }
            catch (Exception exception2) { }
            finally
            {
                byteArrayLock.unlock();
            }
            if (EcgReader != null && isExpired(EcgReader))
            {
                try
                {
                    byteArrayLock.lock();
                    byteArrayCache.remove(tag);
                }
                catch (Exception exception3) { }
                finally
                {
                    byteArrayLock.unlock();
                }
                System.out.println((new StringBuilder("ReaderManager  check--  removebyte[] tag:")).append(tag).toString());
            }
        }

    }

    /**
     * The fileCache half of checkCaches, on its own.
     */
    private static void checkFiles()
    {
        LruCache tmpFileCache = copyFileCache();
        System.out.println((new StringBuilder("ReaderManager  fileDataMap--  size:")).append(tmpFileCache.size()).toString());
        if (tmpFileCache.isEmpty())
        {
            return;
        } else
        {
            Set set = tmpFileCache.entrySet();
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
                EcgReader EcgReader = null;
                try
                {
                    fileLock.lock();
                    EcgReader = (EcgReader)fileCache.get(tag);
                }
                catch (Exception exception2) { }
                finally
                {
                    fileLock.unlock();
                }
                if (EcgReader != null && isExpired(EcgReader))
                {
                    try
                    {
                        fileLock.lock();
                        fileCache.remove(tag);
                    }
                    catch (Exception exception3) { }
                    finally
                    {
                        fileLock.unlock();
                    }
                    System.out.println((new StringBuilder("ReaderManager  check--  removefile tag:")).append(tag).toString());
                }
            }

            return;
        }
    }

    /**
     * The comparison is strict: at refCount 0 with an age of exactly expireMillis, the reader is
     * kept until a later sweep.
     */
    private static boolean isExpired(EcgReader EcgReader)
    {
        if (EcgReader.refCount.get() <= 0 && System.currentTimeMillis() - EcgReader.lastAccess > expireMillis)
            return true;
        else
            return false;
    }

    /**
     * Clears the maps one after the other, each under its own lock, so the two locks are never
     * held together.
     */
    public static void clearCaches()
    {
        try
        {
            fileLock.lock();
            fileCache.clear();
        }
        catch (Exception exception)
        {
        }
        finally
        {
            fileLock.unlock();
        }
        try
        {
            byteArrayLock.lock();
            byteArrayCache.clear();
        }
        catch (Exception exception1) { }
        finally
        {
            byteArrayLock.unlock();
        }
    }

    /**
     * Only clears the flag; the loop in run sees it at its next test.
     */
    private static void stopCheckThread()
    {
        threadRunning.set(false);
        System.out.println("ReaderManager  --  stopThread  ");
    }

    /**
     * Rebuilds byteArrayCache at the current capacity only when its bound differs, keeping the
     * most recently used entries if it shrinks.
     */
    private static void resizeByteArrayCache()
    {
        if (capacity == byteArrayCache.capacity)
        {
            return;
        } else
        {
            byteArrayCache = copyByteArrayCache();
            return;
        }
    }

    /**
     * Returns the live map, not a copy; hold byteArrayLock while using it.
     */
    private static LruCache getByteArrayCache()
    {
        return byteArrayCache;
    }

    /**
     * Builds a new map bounded by the current capacity and fills it under byteArrayLock. The
     * result belongs to the caller alone, so it can be read without the lock.
     */
    private static LruCache copyByteArrayCache()
    {
        LruCache dst = new LruCache(capacity);
        try
        {
            byteArrayLock.lock();
            dst.putAll(byteArrayCache);
        }
        catch (Exception exception) { }
        finally
        {
            byteArrayLock.unlock();
        }
        return dst;
    }

    /**
     * The fileCache counterpart of resizeByteArrayCache.
     */
    private static void resizeFileCache()
    {
        if (capacity == fileCache.capacity)
        {
            return;
        } else
        {
            fileCache = copyFileCache();
            return;
        }
    }

    /**
     * Returns the live map, not a copy; hold fileLock while using it.
     */
    private static LruCache getFileCache()
    {
        return fileCache;
    }

    /**
     * Copies fileCache under fileLock into a new map bounded by the current capacity.
     */
    private static LruCache copyFileCache()
    {
        LruCache dst = new LruCache(capacity);
        try
        {
            fileLock.lock();
            dst.putAll(fileCache);
        }
        catch (Exception exception) { }
        finally
        {
            fileLock.unlock();
        }
        return dst;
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
