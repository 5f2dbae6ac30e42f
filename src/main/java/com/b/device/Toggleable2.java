/*
 * Declares two no-argument callbacks, onShow and onHide, for implementers.
 */
package com.b.device;

public interface Toggleable2 {
	void onShow();
	void onHide();
}
