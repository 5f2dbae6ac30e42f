/*
 * Callback that EcgPresenter.notifyListener uses to request a redraw.
 */
package com.dallatec.waveform;

public interface RedrawListener {

	public abstract void redraw();

}
