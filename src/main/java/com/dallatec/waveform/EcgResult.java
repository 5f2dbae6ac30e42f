/*
 * Carries one ECG measurement: timestamp, duration, heart rate, QT and RR values and mode, plus an
 * optional waveform. applyWaveform copies the scalar fields into a new EcgEvent report, and
 * setQtInterval then keeps the report's QT in step; other fields changed later do not reach the
 * report.
 */
package com.dallatec.waveform;

import com.dallatec.reader.event.EcgEvent;

public final class EcgResult {
	public long timestamp		= 0;
	public long duration		= 0;
	public short heartRate		= 0;
	public short qtInterval		= 0;
	public short rrInterval		= 0;
	public String description	= "";
	public short mode			= 0;
	public boolean valid;	
	public boolean abnormal;	
	
	public short[] waveform		= null;
	public EcgEvent report		= null;
	
	public EcgResult(long time,short microbpm,short qt,short microrr)
	{
		timestamp       = time;
		heartRate 		= microbpm;
		qtInterval		= qt;
		rrInterval		= microrr;
	}

	public EcgResult(long time,long timelen,short bpm,short qt,short microrr,short mode)
	{
		timestamp 	= time;
		duration = timelen;
		heartRate 	= bpm;
		qtInterval		= qt;
		rrInterval     = microrr;
		this.mode		= mode;
	}

	private EcgResult(short timelen)
	{
		heartRate 	= timelen;
	}

	private EcgResult(long time,short bpm,short qt,short microrr,short mode)
	{
		timestamp 	= time;
		heartRate 	= bpm;
		qtInterval		= qt;
		rrInterval     = microrr;
		this.mode		= mode;
	}

	/**
	 * A null waveform leaves both waveform and report untouched, so report stays null. DebugLog.analyze
	 * applies the analysed samples.
	 */
	public void applyWaveform(short[] wf) {
		
		if (wf == null) 
			return;
		
		waveform = wf;

		// Each non-null call replaces any earlier report with a fresh one.
		report = new EcgEvent();
		
		report.mode = mode;
		report.rrInterval = rrInterval;
		// The narrowing cast keeps only the low 32 bits of the long timestamp.
		report.timestamp = (int)timestamp;
		report.heartRate = heartRate;
		report.qtInterval = qtInterval;
	}
	
	public final void setQtInterval(short qt)
	{
		this.qtInterval = qt;
		if(report != null) report.qtInterval = qtInterval;
	}
	
	public final String toString(){
		StringBuilder strb = new StringBuilder();
        // Yields e.g. "result:1000,72,400,833" for timestamp, heart rate, QT and RR; duration,
        // mode and description are left out.
        strb.append("result:").append(timestamp).append(",").append(heartRate).append(",").append(qtInterval).append(",").append(rrInterval);
		return strb.toString();
	}
}
