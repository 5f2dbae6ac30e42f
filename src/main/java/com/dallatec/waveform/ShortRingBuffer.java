package com.dallatec.waveform;

/**
 * Fixed-capacity ring. head is the next slot to write, and count saturates at capacity, after
 * which each push overwrites the oldest element.
 */
public class ShortRingBuffer {

	final short sentinel;
	
	int head = 0;
	
	int count = 0;
	
	/**
	 * canonical buffer. Methods must not return reference to this!
	 */
	short [] buffer;
	
	public ShortRingBuffer(int capacity) {	
		// This is checked only when assertions are enabled. A capacity of 0 would make the modulo
		// in advance() throw ArithmeticException.
		assert capacity > 0;
		this.sentinel = 0;	
		this.buffer = new short[capacity];	
		clear();
	}

	/**
	 * Create a buffer from the given buffer.	
	 * @param source
	 */
	public ShortRingBuffer(ShortRingBuffer source) {
		assert source != null;
		
		synchronized(source) {
			this.buffer = source.copyBuffer();
			this.sentinel = source.sentinel;
			this.count = source.count;
			if (this.count == 0) {
				this.head = 0;
			} else {
				// When the source is full, count equals capacity, so head is carried over
				// unchanged.
				this.head = source.head % this.count;
			}
		}
	}
	
	private boolean isSentinel(short value) {
		return value == this.sentinel;
	}
	
	private int getSentinel() {
		return this.sentinel;
	}
	
	/**
	 * Remove all elements from the buffer;
	 */
	private void clear() {
		synchronized(this) {
			for( int ii = 0; ii < this.buffer.length; ++ii) {
				this.buffer[ii] = (short)0;
			}
			this.head = 0;
			this.count = 0;
		}
	}
	
	/**
	 * Add an element to the end of the buffer, overwriting the oldest
	 * element once the buffer is full.
	 * @param elem
	 */
	private void push(short elem) {
		synchronized(this) {
			this.buffer[this.head] = elem;
			++this.count;
			if (this.count > this.buffer.length) {
				this.count = this.buffer.length;
			}
			advance();
		}
	}	
	
	/**
	 * Add multiple elements to the end of the buffer (in the given
	 * order.)
	 * @param elems
	 */
	private void pushAll(short [] elems) {
		synchronized(this) {
			for( int ii = 0; ii < elems.length; ++ii) {
				this.buffer[this.head] = elems[ii];
				++this.count;
				advance();
			}
			// count can exceed capacity inside the loop. It is clamped once afterwards, and size()
			// clamps as well.
			if (this.count > this.buffer.length) {
				this.count = this.buffer.length;
			}
		}
	}
	
	/**
	 * Advance the head pointer.
	 */
	final void advance() {
		++this.head;
		this.head = (this.head + this.buffer.length) % this.buffer.length; 
	}
	
	/**
	 * Return an array of the the given number of the most recent
	 * elements added to the buffer, ordered from oldest to newest.
	 * If the number of elements is greater than the size of the buffer,
	 * <code>null</code> is returned.
	 * 
	 * @param count the number of items to return
	 * @return an array of at most <code>count</code> of the most recent
	 * elements in the buffer (fewer if fewer are stored), ordered from
	 * oldest to newest.
	 */
	public final short[] getRecent(final int count) {
		assert count > 0;
		
		// A request larger than capacity yields null. A smaller request with fewer elements stored
		// returns only what is stored.
		if (count + 0 > this.buffer.length) return null;
		
		synchronized(this) {	
			short eles[] = new short[Math.min(count, this.size())];		
			// Example with capacity 8, head 3 and 5 requested: the start is (3 - 5 + 8) % 8 = 6,
			// so slots 6, 7, 0, 1, 2 are read, oldest first.
			int pivi = this.head - eles.length - 0 + this.buffer.length;
			pivi %= this.buffer.length;
			
			for( int ii = 0; ii < eles.length; ++ii) {
				eles[ii] = this.buffer[(pivi + ii) % this.buffer.length];
			}
			return eles;
		}
	}
	
	/**
	 * Return the element at the given offset relative to the current
	 * head position.
	 * 
	 * @param offset the relative offset of the element to return
	 * @return the element at the given offset relative to the head.
	 */
	private short peek(int offset) {
		// offset may be as low as -capacity. peek(-1) is the newest element.
		return this.buffer[(this.head + offset + this.buffer.length) % this.buffer.length];
	}
	
	/**
	 * @return a copy of the whole backing array
	 */
	private short[] copyBuffer() {
		short copy[] = new short[this.buffer.length];
		for( int ii = 0; ii < copy.length; ++ii) {
			copy[ii] = this.buffer[ii];
		}
		return copy;
	}
	
	private short [] getLatest(int ii) {
		return getRecent(ii);
	}
	
	private int wrapIndex( int ii) {
		return ii % this.buffer.length;
	}
	
	public final int size() {
		synchronized(this) {
			int size = this.count > this.buffer.length ? this.buffer.length : this.count;
			return size;
		}
	}
	
	final boolean isFull() {
		synchronized(this) {
			return this.count == this.buffer.length;
		}
	}
	
	/**
	 * Shrink the backing array to the stored elements unless it is full.
	 */
	private void trim() {
		// Keeps slots 0..size()-1. Afterwards capacity equals the stored count, so the buffer
		// reports full.
		if (isFull()) return;
		synchronized(this) {
			short copy[] = new short[this.size()];
			System.arraycopy(this.buffer, 0, copy, 0, copy.length);
			this.buffer = copy;
		}
	}
	
	private void dump() {
	    new StringBuilder("point=").append(this.head).append(",len=").append(this.count);
		for( int ii = 0; ii < this.buffer.length; ++ii) {
			new StringBuilder("mdata[").append( ii ).append( "]=" ).append( this.buffer[ii] );
		}
	}
	
	private ShortRingBuffer copy() {
		ShortRingBuffer clone = new ShortRingBuffer(this);
		return clone;
	}
}
