/*
 * Keeps the most recent objects in a fixed number of slots. add wraps each object in a TimedEntry
 * with a running sequence count and overwrites the slots in circular order. get reads one slot and
 * returns null when the index is out of range or the slot has not been filled yet.
 */
package com.dalravik.io.stream;

public final class RingBuffer
{
  private int head = 0;
  private TimedEntry[] slots;
  private long sequence = 0;

  public int capacity = -1;
  public int latestIndex = 0;  // Initialize to 0

  public RingBuffer(int capacity)
  {
    reset(capacity);
  }

  private void reset(int capacity)
  {
    head = 0;
    sequence = 0;
    slots = new TimedEntry[capacity];
    this.capacity = capacity;
  }

  private int getLatestIndex()
  {
    return this.latestIndex;
  }
  
  private boolean isFull()
  {
    if(this.sequence >= this.capacity)
    {
      return true;
    }
    return false;
  }

  private int getCapacity()
  {
    return this.capacity;
  }

  private void addByte(byte b)
  {
    add(Byte.valueOf(b));
  }

  void addShorts(short[] shorts)
  {
    add(shorts);
  }

  public final void add(Object entry)
  {
    // Example with capacity 3: after four adds, head is 1, latestIndex is 0 and slot 0 holds
    // sequence 3. Capacity must be at least 1.
    slots[head] = new TimedEntry(sequence, entry);
    latestIndex = head;  // Update latestIndex when adding new entry
    ++head;
    if (head >= capacity) {
      head = 0;
    }
    ++sequence;
  }

  public final TimedEntry get(int index)
  {
    if (index >= 0 && index <= slots.length - 1){
      return slots[index];
    }
    return null;
  }

  public final void clear(){
    reset(capacity);
  }
}
