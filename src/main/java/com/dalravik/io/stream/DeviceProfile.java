/*
 * Holds per-device audio settings: two polarity flags, a power flag, model and manufacturer
 * strings, volume and channel count. The package constructor always sets two channels. copyFrom
 * copies every field through assign, and fromCurrentDevice describes the running device with all
 * flags true and volume 0.
 */
package com.dalravik.io.stream;

import android.os.Build;


public final class DeviceProfile {
	public boolean inputHigh;
	public boolean outputHigh;
	
	public boolean powerOutput;
	public String model = "";
	public String manufacturer = "";
	public int volume = 0;
	public int channels;
	
	DeviceProfile(String model, String manu, boolean inputHigh,
			boolean outputHigh, boolean powerOutput, int volume) {
		assign(model, manu, inputHigh, outputHigh, powerOutput, volume,
				2);
	}
	
	private void assign(String model, String manu, boolean inputHigh,
			boolean outputHigh, boolean powerOutput, int volume, int channels) {
		this.inputHigh = inputHigh;
		this.outputHigh = outputHigh;
		this.powerOutput = powerOutput;
		this.model = model;
		this.manufacturer = manu;
		this.volume = volume;
		this.channels = channels;
	}

	/**
	 * Unlike the package constructor, this keeps the source's channel count.
	 */
	private DeviceProfile(DeviceProfile dp) {
		copyFrom(dp);
	}
	
	public final void copyFrom(DeviceProfile p) {
		assign(p.model, p.manufacturer, p.inputHigh, p.outputHigh,
				p.powerOutput, p.volume, p.channels);
	}	

	@Override
	public final String toString() {
		// Lists every field except channels, comma separated as name:value pairs.
		StringBuffer sb=new StringBuffer();
		sb.append("inputhigh:"+inputHigh);
		sb.append(",");
		sb.append("outhigh:"+outputHigh);
		sb.append(",");
		sb.append("powerOutput:"+powerOutput);
		sb.append(",");
		sb.append("model:"+model);
		sb.append(",");
		sb.append("manufacturer:"+manufacturer);
		sb.append(",");
		sb.append("volume:"+volume);
		
		return sb.toString();		
	}
	
	public static DeviceProfile fromCurrentDevice() {
		return new DeviceProfile(Build.MODEL, Build.MANUFACTURER, true, true, true, 0);
	}

}
