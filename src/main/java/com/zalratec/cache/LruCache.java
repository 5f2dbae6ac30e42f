/*
 * An access-ordered LinkedHashMap that drops its least recently used entry whenever an insertion
 * leaves more than capacity entries. LruReaderManager reads capacity to decide when to rebuild a
 * map.
 */
package com.zalratec.cache;

import java.util.LinkedHashMap;

public final class LruCache extends LinkedHashMap
{
    int capacity;

    public LruCache(int size)
    {
        super(size, 0.75f, true);
        capacity = 20;
        capacity = size;
    }

    private int getCapacity()
    {
        return capacity;
    }

    protected final boolean removeEldestEntry(java.util.Map.Entry entry)
    {
        if (size() > capacity)
            return true;
        else
            return false;
    }
}
