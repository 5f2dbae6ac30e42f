/*
 * A bounded LRU map that several threads can use. The overridden get, put, remove, putAll, clear
 * and entrySet each run under one ReentrantLock. removeEldestEntry drops the least recently
 * accessed entry once size passes capacity.
 */
package com.zalratec.cache;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class LockedLruMap extends LinkedHashMap
{
    private int capacity = 20;
    private ReentrantLock lock = new ReentrantLock();

   public LockedLruMap(int size)
   {
       // Passing true orders entries by access, so get also moves an entry to the end, which is
       // why get takes the lock too. Example: with capacity 3 holding A, B, C, calling get(A) and
       // then put(D) evicts B.
       super(size, 0.75f, true);
       capacity = size;
   }

    private int getCapacity()
    {
        return capacity;
    }

    public final Object put(Object object, Object object1)
    {
        try
        {
            lock.lock();
            return super.put(object, object1);
        }
        catch (Exception exception)
        {
            // Any exception yields null, the same result as putting a new key.
            return null;
        }
        finally
        {
            lock.unlock();
        }
    }

    public final Set entrySet()
    {
        try
        {
            lock.lock();
            // Returns a copy taken under the lock, so callers can iterate it without holding the
            // lock; removing from the copy does not reach the map.
            return new LinkedHashSet(super.entrySet());
        }
        catch (Exception exception)
        {
            return null;
        }
        finally
        {
            lock.unlock();
        }
    }

    public final Object remove(Object object)
    {
        try
        {
            lock.lock();
            return super.remove(object);
        }
        catch (Exception exception)
        {
            return null;
        }
        finally
        {
            lock.unlock();
        }
    }

    public final Object get(Object object)
    {
        try
        {
            lock.lock();
            Object obj = super.get(object);
           return obj;
        }
        catch (Exception exception)
        {
            return null;
        }
        finally
        {
            lock.unlock();
        }

    }

    public final void putAll(Map map)
    {
        try
        {
            lock.lock();
            super.putAll(map);
        }
        catch (Exception exception)
        {
            return;
        }
        finally
        {
            lock.unlock();
        }
    }

    public final void clear()
    {
        try
        {
            lock.lock();
            super.clear();
        }
        catch (Exception exception)
        {
            return;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * LinkedHashMap calls this after each insertion, so each put evicts at most one entry and size
     * settles at capacity.
     */
    protected final boolean removeEldestEntry(java.util.Map.Entry entry)
    {
        if (size() > capacity)
            return true;
        else
            return false;
    }
}
