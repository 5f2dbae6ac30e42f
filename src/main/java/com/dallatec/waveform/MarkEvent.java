/*
 * Mutable pair of a byte type, for which TYPE_ constants are declared, and a long ecgCount. set
 * overwrites both fields, and the copy constructor takes them from another event.
 */
package com.dallatec.waveform;

public final class MarkEvent {
    /**
     * 0xFF needs a byte cast, so TYPE_INVALID holds -1.
     */
    public final static byte TYPE_NONE = 0X0,
            TYPE_LOW = 0X10, TYPE_MID = 0X20, TYPE_HIGH = 0x30,
            TYPE_INVALID = (byte) 0xFF;

	byte type;

	long ecgCount;

	public MarkEvent() {
	}

	private MarkEvent(byte type, long ecgCount) {
		super();
		this.set(type, ecgCount);
	}

	public MarkEvent(MarkEvent markEvent) {
		this.set(markEvent.type, markEvent.ecgCount);
	}

	public final void set(byte type, long ecgCount) {
		this.type = type;
		this.ecgCount = ecgCount;
	}

	@Override
	public final String toString() {
		return "MarkEvent : " + "type=" + type + "," + "ecgCount=" + ecgCount;
	}

	private byte getType() {
		return type;
	}

	private long getEcgCount() {
		return ecgCount;
	}

}
