/*
 * A flag and a counter that reset to active and zero; copying from null resets instead, and
 * toString prints e.g. (1,n=3).
 */
package com.dalravik.io.stream;

public final class PairState {	
	boolean active = true;
	int count = 0;

	PairState() {
	}

	PairState(PairState p) {
		if (p == null) {
			reset();
		} else {
			active = p.active;
			count = p.count;
		}
		
	}
	
	private void copyFrom(PairState p) {
		if (p == null) {
			reset();
		} else {
			active = p.active;
			count = p.count;
		}
	}
	
	public final void reset() {
		active = true;
		count = 0;
	}
	
	@Override
	public final String toString() {
		return "("+ (active ? "1":"0") +",n="+count+")";
	}
}
