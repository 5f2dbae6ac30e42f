/*
 * Holds one ring-buffer entry: a package number, an int type code and an untyped payload whose
 * class depends on the type. The type value 16777215 (TYPE_MAX_INDEX) marks an empty slot, and
 * both the no-argument constructor and clear restore it.
 */
package com.data.buffer;

public final class DataObject {
	public static final int TYPE_CONTROL_BASE = -16777216; // 0xff000000
	public static final int TYPE_CONTROL_ACK = -16777215; // 0xff000001
	public static final int TYPE_CONTROL_STOP = -16777214; // 0xff000002
	public static final int TYPE_DATA_0 = 0x00;
	public static final int TYPE_DATA_1 = 0x01;
	public static final int TYPE_DATA_2 = 0x02;
	public static final int TYPE_SINGLE_SHORT = 0x15;
	public static final int TYPE_TRIPLE_SHORT = 0x16;
	public static final int TYPE_RESERVED_23 = 0x17;
	public static final int TYPE_RESERVED_25 = 0x19;
	public static final int TYPE_RESERVED_250 = 0xfa;
	public static final int TYPE_MAX_INDEX = 16777215;

	long packageNum = 0L;
	int type = 16777215;
	Object payload;

	private long getPackageNum() {
		return this.packageNum;
	}

	private int getType() {
		return this.type;
	}

	public DataObject() {
		this.packageNum = 0;
		this.type = 16777215;
		this.payload = null;
	}

	/**
	 * A null argument leaves the field defaults, giving an empty object; the payload reference is
	 * shared, not copied.
	 */
	public DataObject(DataObject dataObject) {
		if (dataObject != null)
			set(dataObject.packageNum, dataObject.type, dataObject.payload);
	}

	public final void set(long packageNum, int type, Object data) {
		this.packageNum = packageNum;
		this.type = type;
		this.payload = data;
	}

	private Object getPayload() {
		return this.payload;
	}

	public final boolean isEmpty() {
		if (this.type == 16777215){
			return true;
		}
		return false;
	}

	public final boolean isEndMarker() {
		// True only for the value of TYPE_CONTROL_ACK.
		if (this.type == -16777215)
			return true;
		return false;
	}

	public final void clear() {
		set(0, 16777215, null);
	}

	/**
	 * The payload is left out of the text.
	 */
	public final String toString() {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("DataObject:");
		localStringBuffer.append(" packageNum=" + this.packageNum);
		localStringBuffer.append(" type=" + this.type);
		return localStringBuffer.toString();
	}
}
