/*
 * Callback that receives a byte array and an accompanying length.
 */
package com.dalravik.io.packet;

public interface DataListener {
	public void onBytes(byte[] bytes,int length);
}
