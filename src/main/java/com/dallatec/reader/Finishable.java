/*
 * Declares one finish() callback that takes no arguments and returns nothing.
 */
package com.dallatec.reader;

public interface Finishable {
	public void finish();
}
