/*
 * Holds one recording device's acquisition and storage settings (lead mode, sample rate, gain,
 * battery type, storage and page size) plus flags read from a CollectorFlags.Mode. The constructor
 * derives the sensor flags and the period from its inputs, and the storage helpers turn page
 * counts into megabytes and percentages. A static default instance is built at class load, and
 * applyToDefault overwrites its fields in place from another config, so holders of the instance
 * from getDefault see the change.
 */
package com.b.device;

import com.dallatec.waveform.DeviceSession;

import java.util.LinkedList;

public final class DeviceConfig
{
	 public int blockSize=4096;
	 public int leadCount=3;
	 public float period;
	 public int batchSize;
	 public int gain;
	 public int sampleRate;
	 public DeviceSession.LeadMode lead;
	 public boolean accel=false;
	 public boolean temp=false;
	 public int index=0;
	 public boolean locked=false;
	 public boolean active=false;
	 //设备电池的类型，到底有无温度或加速度寄存器
	 DeviceSession.BatteryType mode;
	 int storageMb;
	 int pageSize;
	 boolean clock=false;
	 boolean event=false;
	 CollectorFlags.Mode model=null;
	/**
	 * mode must not be null, since switching on a null enum throws NullPointerException. Field
	 * initializers run before this body, so computeInterval sees blockSize 4096 and leadCount 3.
	 */
	public DeviceConfig(DeviceSession.LeadMode leadToSet, int sampleRateToSet,
			int gainToSet, DeviceSession.BatteryType mode, int storageMb, int pageSize,CollectorFlags.Mode modelToSet) {
		lead=leadToSet;
	    sampleRate=sampleRateToSet;
		gain=gainToSet;
		this.mode=mode;
		switch(this.mode)
		{
		case BAT_TEMP:
			this.accel=false;
			this.temp=true;
			break;
		case BAT_TEMP_ACC:
			this.accel=true;
			this.temp=true;
			break;
		case BAT_ACC:
			this.accel=true;
			this.temp=false;
			break;
		}
		this.batchSize=5;
		this.period=computeInterval();
		this.storageMb=storageMb;
		this.pageSize=pageSize;
		// The model's flags are assigned after the battery-type switch, so accel and temp end up
		// as the model's accEnabled and tempEnabled whatever the switch chose; modelToSet must be
		// non-null.
		clock=modelToSet.config.batteryTemp;
		 event=modelToSet.config.batteryEnabled;
		 this.accel=modelToSet.config.accEnabled;
		 this.temp=modelToSet.config.tempEnabled;
		 this.model=modelToSet;		
		 this.toString();
	}
	private void setValues(DeviceSession.LeadMode leadToSet, int sampleRateToSet,
			int gainToSet, DeviceSession.BatteryType mode, int storageMb, int pageSize,CollectorFlags.Mode modelToSet) {
		lead=leadToSet;
	    sampleRate=sampleRateToSet;
		gain=gainToSet;
		this.mode=mode;
		switch(this.mode)
		{
		case BAT_TEMP:
			this.accel=false;
			this.temp=true;
			break;
		case BAT_TEMP_ACC:
			this.accel=true;
			this.temp=true;
			break;
		case BAT_ACC:
			this.accel=true;
			this.temp=false;
			break;
		}
		this.batchSize=5;
		this.period=computeInterval();
		this.storageMb=storageMb;
		this.pageSize=pageSize;
		clock=modelToSet.config.batteryTemp;
		 event=modelToSet.config.batteryEnabled;
		 this.accel=modelToSet.config.accEnabled;
		 this.temp=modelToSet.config.tempEnabled;
		 this.model=modelToSet;		
		 this.toString();
	}
	/**
	 * Copies all fields except blockSize and leadCount, which keep this instance's own values; a
	 * null argument throws NullPointerException.
	 */
	private void setValuesFromConfig(DeviceConfig config)
	{
		this.period = config.period;
		this.event = config.event;
		this.index = config.index;
		this.gain = config.gain;
		this.sampleRate = config.sampleRate;
		this.lead = config.lead;
		this.mode = config.mode;
		this.batchSize = config.batchSize;
		this.storageMb = config.storageMb;
		this.pageSize = config.pageSize;
		this.accel = config.accel;
		this.active = config.active;
		this.locked = config.locked;
		this.temp = config.temp;
		this.clock = config.clock;
		this.model = config.model;
	}

	private float computeInterval()
	{
		
		// The int product is cast to float first, so both divisions are floating point:
		// 3000000/4096/200 ≈ 3.662 with the defaults, and a gain of 0 yields Infinity rather than
		// an exception.
		return (float) (leadCount * 1000 * 1000) / this.blockSize/this.gain;
	}
	private float getPeriod() {
		return period;
	}
	private int getSampleRate() {
		return sampleRate;
	}
	private int getBatchSize() {
		return batchSize;
	}
	private DeviceSession.LeadMode getLead() {
		return lead;
	}
	private DeviceSession.BatteryType getMode() {
		return mode;
	}
	private int getGain() {
		return gain;
	}
	private int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	private boolean isLocked() {
		return locked;
	}
	private boolean isActive() {
		return active;
	}
	private boolean isAccel() {
		return accel;
	}
	private boolean isTemp() {
		return temp;
	}
	private boolean hasEvent() {
		return event;
	}
	private CollectorFlags getSpec() {
		return model.config;
	}
	private String getModelName() {
		return model.name();
	}
	private int getStorageMb() {
		return storageMb;
	}
	private int getPageSize() {
		return pageSize;
	}
	// 页数换算成 MB
	private float pagesToMb(int pages) {
		// Casting pages first keeps the multiply in float; for example, 32768 pages of 256 bytes
		// give 8388608/1048576 = 8.0.
		return (float) pages * pageSize / 1048576f;
	}
	// 存储容量可容纳的页数
	private int getPageCount() {
		// Integer arithmetic: 8 MB with 256-byte pages gives 8388608/256 = 32768; storageMb of
		// 2048 or more overflows int before dividing, and pageSize 0 throws ArithmeticException.
		return storageMb * 1048576 / pageSize;
	}
	private boolean hasClock() {
		return clock;
	}
	/**
	 * Built during class initialization; applyToDefault mutates this object and getDefault returns
	 * it, not a copy.
	 */
	static DeviceConfig defaultConfig=new DeviceConfig(DeviceSession.LeadMode.ECG_1,500,200,DeviceSession.BatteryType.BAT_TEMP_ACC,8,256,CollectorFlags.Mode.A04);
	public static void applyToDefault(DeviceConfig config)
	{
		defaultConfig.setValuesFromConfig(config);
	}
	public static DeviceConfig getDefault()
	{
		return defaultConfig;
	}
	public final int percentUsed(int i)
	{
		// Uses the same page count as getPageCount, with truncation: 16384 used pages of 32768
		// give 1638400/32768 = 50.
		return i*100/(storageMb*1024*1024/pageSize);
	}
	@Override
	 public final String toString()
	{
		// The output ends the event field with a comma in every case, and model.config.mode is
		// appended only when a model is set.
		StringBuffer sb=new StringBuffer();
		sb.append(lead.name());
		sb.append(',');
		sb.append(mode.name());
		sb.append(',');
		sb.append(sampleRate);
		sb.append(',');
		sb.append(gain);
		sb.append(',');
		sb.append(storageMb);
		sb.append(',');
		sb.append(pageSize);
		sb.append(',');
		sb.append(clock);
		sb.append(',');
		sb.append(event);
		sb.append(',');
		if(model!=null)
			sb.append(model.config.mode);
		return sb.toString();
	}
	/**
	 * model.name() is called without the null check that toString uses, so this requires a model;
	 * lead modes other than the three listed add no line.
	 */
	private LinkedList<String> getDescription()
	{
		LinkedList<String> list=new LinkedList<>();
		if(event)
			list.add("\u4e8b\u4ef6id\uff1a\u6709");
		else
			list.add("\u4e8b\u4ef6id\uff1a\u65e0");
		switch(lead)
		{
		case ECG_1:
			list.add("ECG:\u5355\u5bfc\u8054");
			break;
		case ECG_3:
			list.add("ECG:\u4e09\u5bfc\u8054");
			break;
		case ECG_8:
			list.add("ECG:\u5341\u4e8c\u5bfc\u8054");
			break;
		}
		list.add("ECG\u91c7\u6837\u7387\uff1a"+sampleRate+" Hz");
		list.add("ECG\u589e\u76ca\uff1a"+gain);
		list.add("\u8bbe\u5907\u5b58\u50a8\u5bb9\u91cf\uff1a"+storageMb+" MB");
		list.add("\u8bbe\u5907\u5b58\u50a8\u5206\u9875\u5927\u5c0f\uff1a"+pageSize+" B");
		if(clock)
			list.add("\u8bbe\u5907\u65f6\u949f\uff1a\u6709");
		else
			list.add("\u8bbe\u5907\u65f6\u949f\uff1a\u65e0");
		list.add("\u8bbe\u5907\u578b\u53f7\uff1a"+model.name());
		switch(mode)
		{
		case BAT_TEMP:
			list.add("\u4f53\u6e29\u4f20\u611f\u5668");
			break;
		case BAT_ACC:
			list.add("\u52a0\u901f\u5ea6\u4f20\u611f\u5668");
			break;
		case BAT_TEMP_ACC:
			list.add("\u4f53\u6e29\u4f20\u611f\u5668");
			list.add("\u52a0\u901f\u5ea6\u4f20\u611f\u5668");
			break;
		}
		return list;
	}
}
