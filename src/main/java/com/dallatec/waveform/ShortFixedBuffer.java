package com.dallatec.waveform;

/**
 * Fixed array with a write index that wraps to 0. Once wrapped, add() overwrites from the start.
 */
public final class ShortFixedBuffer {

	/**
	 * the location where the next data element will be placed.
	 */
	int writeIndex = 0;
	
	/**
	 * if true, get() indexes from the start of the data block,
	 * otherwise relative to the write index.
	 */
	boolean circular = true;

	/**
	 * Data block
	 */
	final short[] data;	
	
	/**
	 * Length of data block
	 */
	int capacity = 0;

	/** 
	 * The value used to fill the buffer when it is cleared.
	 */
	 final short fillValue;

	/** 
	 * we have filled the buffer
	 */
	boolean full = false;

	private boolean isCircular() {
		return this.circular;
	}

	private int getWriteIndex() {
		return this.writeIndex;
	}

	/**
	 * Create a fixed size buffer.
	 * @param cap
	 */
	public ShortFixedBuffer(int cap) {
		this.data = new short[cap];
		this.capacity = cap;
		this.fillValue = (short)0;
		this.circular = true;
		fill( (short)0 );
	}
	
	/**
	 * Copy constructor: Create a new fixed size buffer, that
	 * contains the data from the parameter buffer.
	 * @param source
	 */
	public ShortFixedBuffer(ShortFixedBuffer source) {
		this.data = source.copyData();
		this.capacity = this.data.length;
		this.fillValue = source.fillValue;
		this.circular = source.circular;
		// The copy is always marked full with writeIndex on its last slot. Its length is the
		// source's size(), not necessarily the source's capacity.
		this.writeIndex = this.capacity - 1;
		this.full = true;
	}
	
	/**
	 * Clear the contents of this buffer using the fill value.
	 */
	private void clear() {
		fill(this.fillValue);
	}
	
	/**
	 * Fill the buffer with the given value
	 * @param value
	 */
	final void fill(short value) {
		synchronized(this) {
			for( int ii = 0; ii < this.data.length; ++ii) {
				this.data[ii] = value;
			}
			this.writeIndex = 0;
		}
	}
	
	/**
	 * Get the short at the given index
	 * @param index the index of the sample to get
	 * @return the short at the given index
	 */
	public final short get(int index) {
		// index must be non-negative, or the remainder is negative and the array access throws. In
		// relative mode with capacity 5 and writeIndex 2, get(0) reads data[2] and get(4) reads
		// data[1].
		int pos = this.circular ? index % this.capacity : (this.writeIndex + index) % this.capacity;
		return this.data[pos];
	}
 
	/**
	 * Create a copy of this buffer.
	 * @return a copy of this buffer.
	 * @see #ShortFixedBuffer(ShortFixedBuffer)
	 */
	private ShortFixedBuffer copy() {
		return new ShortFixedBuffer(this);
	}
	
	/**
	 * Create a deep copy of the data in this buffer. The data
	 * will be copied up to the current point.
	 */
	private short[] copyData() {
		int count;
		short[] copy;
		if (this.full) {
			count = this.capacity;
			copy = new short[count];
		} 
		else {
			// When not full, this copies writeIndex + 1 slots, matching size(). With writeIndex 3,
			// four elements are copied.
			copy = new short[count = this.full ? this.data.length : this.writeIndex + 1];
		}
		if (count <= 0) return null;
		
		for( int ii = 0; ii < copy.length; ++ii ) {
			copy[ii] = this.data[ii];
		}
		return copy;
	}
	
	/**
	 * Set whether get() indexes from the start of the data block
	 * (<code>true</code>) or relative to the write index.
	 * @param circular
	 */
	private void setCircular(boolean circular) {
		this.circular = circular;
	}
	
	/**
	 * Append an element to the end of the data in the buffer.
	 * Does nothing if the write index is past the end.
	 * @param elem
	 */
	private void add(short elem) {
		if ( this.writeIndex >= this.data.length) return;
		this.data[this.writeIndex] = elem;
		++this.writeIndex;
		
		// full turns true when writeIndex reaches length - 1, one slot before wrapping. With
		// capacity 4, that happens after the third add.
		if (this.writeIndex >= this.data.length - 1) {
			this.full = true;
		}

		this.writeIndex %= this.data.length;
	}

	/**
	 * Insert a sample in front of the current first sample. some data will
	 * be lost.
	 * @param value
	 */
	private void pushFront(short value) {
		// The slot just before writeIndex is overwritten. full is left unchanged.
		--this.writeIndex;
		this.writeIndex = (this.writeIndex + this.data.length) % this.data.length; 
		this.data[this.writeIndex] = value;
	}

	/**
	 * Back up the current point by one data slot.
	 */
	private void retreat() {
		--this.writeIndex;
		this.writeIndex = (this.writeIndex + this.data.length) % this.data.length;
	}
	
	/**
	 * Advance the current point by one data slot.
	 */
	private void advance() {
		++this.writeIndex;
		if (this.writeIndex >= this.data.length - 1) {
			this.full = true;
		}
		this.writeIndex %= this.data.length;	
	}
	
	/**
	 * Get this buffer's backing array (not a copy).
	 */
	private short[] getData() {
		return this.data;
	}
	
	/**
	 * Get the total allocation capacity of the buffer.
	 */
	private int getCapacity() {
		return this.data.length;
	}
	
	/**
	 * Get the number of samples in the buffer
	 */
	private int size() {
		return this.full ? this.data.length : this.writeIndex + 1;
	}

	private void dump() {
		for( int ii = 0; ii < this.data.length; ++ii) {
			new StringBuilder("data[").append( ii ).append( "]=" ).append( this.data[ii] );
		}
		new StringBuilder("point=").append(this.writeIndex);
	}
	
}
