/*
 * Listener with one no-argument method, onDone, for completion notification.
 */
package com.dallatec.waveform;

public interface Callback {

	public void onDone();

}
