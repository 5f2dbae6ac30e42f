/*
 * Callback interface whose single method signals a drawing surface reset.
 */
package com.dallatec.waveform;

public interface FrameListener {
	
	public abstract void onSurfaceReset();

}
