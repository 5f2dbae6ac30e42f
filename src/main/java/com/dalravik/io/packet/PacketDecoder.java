/*
 * Splits an incoming byte stream into packets that begin with SYNC_BYTE. Each packet goes to the
 * public handler with a type and shorts produced by the PacketParser. Bytes that cannot yet form a
 * packet are kept in a carry-over array and put in front of the next decode call, so a packet may
 * straddle two calls. The handler field must be set before decode reaches a sync byte.
 */
package com.dalravik.io.packet;

public final class PacketDecoder {

	public static final byte SYNC_BYTE = (byte) 0xFF;

	private PacketParser parser;

	private byte[] buffer=null;
	private int pendingLength=0;
	private int bufferCapacity=0;
	private Object lock=new Object();

	public PacketHandler handler;
	private long lostCount=0;
	private int skippedCount=0;

	public PacketDecoder(PacketParser parser) {
		bufferCapacity=10240;
		this.parser = parser;
		synchronized(lock){
			buffer=new byte[bufferCapacity];
			pendingLength=0;
		}
		
	}

	private void resetBuffer() {
		synchronized(lock){
			buffer=new byte[bufferCapacity];
			pendingLength=0;
		}
	}

	private void clearBuffer() {
		synchronized(lock){
			buffer=null;
			pendingLength=0;
		}
	}

	public final void decode(final byte[] inbuffer, int length) {
	 
			byte[] input = null;
			int ilength = -1;

			// A nonzero pendingLength means an earlier call left a tail; it is joined in front of
			// the new bytes and the count is cleared.
			if (pendingLength == 0) {
				input = inbuffer;
				ilength = length;
			}else{
				input = new byte[length + pendingLength];
				synchronized(lock){
					System.arraycopy(buffer, 0, input, 0, pendingLength);
					System.arraycopy(inbuffer, 0, input, pendingLength, length);
					pendingLength=0;
				}
				ilength = input.length;
			}

			// Two or fewer bytes are all stored for the next call.
			if(ilength <=2){
				synchronized(lock){
					System.arraycopy(input, 0, buffer, 0, ilength);
					pendingLength=ilength;
				}
				return;
			}

			int start = 0;
			int index = 0;
			while (index < ilength) {
				if (input[index] != SYNC_BYTE) {
					++skippedCount;
					index++;
					continue;
				}

				// Bytes skipped before this sync byte are reported once as type -1 (the
				// sign-extended SYNC_BYTE) with a one-element array.
				if (skippedCount > 0) {
					handler.onPacket(SYNC_BYTE, new short[1]);
					skippedCount = 0;
				}

				int remainder=ilength-index;
				// A sync byte with fewer than four bytes from it onward is kept whole, so the next
				// call restarts at that sync byte.
				if(remainder<4){
					synchronized(lock){
						System.arraycopy(input, index, buffer, 0, remainder);
						pendingLength=remainder;
					}
					return;
				}				
				start = index + 1+1;

				if(start+1>=ilength){
					synchronized(lock){
						System.arraycopy(input, index, buffer, 0, remainder);
						pendingLength=remainder;
					}
					return;
				}
				
				short[] data = parser.parseShorts(input, index + 1);
				// A null parse counts as lost; the scan moves on one byte and looks for the next
				// sync byte.
				if (data == null) {
					++skippedCount;
					index++;
					++lostCount;
					StringBuilder sb =new StringBuilder();
					sb.append("LOST PACKAGE---  type=").append(SYNC_BYTE).append(",countErrPackNum=").append(lostCount);
					
					continue;
				}
				
				int type = parser.parseByte(input, index + 1);
				
	
				handler.onPacket(type, data);
	
				// Each accepted packet consumes four bytes, so a sync byte at index 0 moves the
				// scan to index 4.
				index = start + 2;
			}
		
	}

	private PacketHandler getHandler() {
		return handler;
	}

	private void setHandler(PacketHandler h) {
		handler = h;
	}
}
