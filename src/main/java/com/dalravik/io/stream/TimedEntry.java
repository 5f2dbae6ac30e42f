/*
 * A timestamp paired with any payload; AudioIo's frame gate reads entries in non-decreasing
 * timestamp order.
 */
package com.dalravik.io.stream;

public final class TimedEntry {
	public long timestamp = 0;
	public Object payload;

	public TimedEntry(long ts,Object payload) {
		this.timestamp = ts;
		this.payload = payload;
	}
	
	private void update(long ts, Object payload) {
		this.timestamp = ts;
		this.payload = payload;
	}

}
