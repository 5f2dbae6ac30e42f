package com.dallatec.waveform;

/**
 * Plain holder for one raw reading and its timestamp.
 */
public final class EcgSample {
	public int 	 	rawdata;
	public long		timestamp;

	// No text form is provided for a sample.
	public final String toString(){
	  return null;
	}
}
