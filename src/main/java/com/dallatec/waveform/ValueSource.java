/*
 * Gives access to a count of values through getCount.
 */
package com.dallatec.waveform;

public interface ValueSource
{
	public abstract int getCount();

}
