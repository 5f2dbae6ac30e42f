/*
 * Keeps the gain and paper speed of a waveform display and turns them into pixel factors, using
 * the screen scales from a ScaleCalculator and the device's sample rate and period. Speed changes
 * redo the horizontal factors and gain changes redo the vertical ones. Each vertical update is
 * pushed into the WavePainter's scale field. Both settings step through three fixed values and
 * stop at the ends.
 */
package com.dallatec.waveform;

import com.b.device.DeviceConfig;
import com.b.device.ScaleCalculator;

public final class WaveformScale
{
	public ScaleCalculator source;
	public DeviceConfig config;
	WavePainter holder;
	public double scaledRate;
	double pixelWidth;
	float normFactor;
	public double timeStep;
	float gain = DEFAULT_GAIN;

	/**
	 * Medium gain 10 MM/mV
	 */
	public static final float GAIN_MID = 10.0F;

	/**
	 * Low gain 5 MM/mV
	 */
	public static final float GAIN_LOW = 5.0F;

	/**
	 * High gain 20 MM/mV
	 */
	public static final float GAIN_HIGH = 20.0F;

	/**
	 * Low paper speed 12.5 MM/S
	 */
	public static final float SPEED_LOW = 12.5F;

	/**
	 * Medium paper speed 25 MM/S
	 */
	public static final float SPEED_MID = 25.0F;

	/**
	 * High paper speed 50 MM/S
	 */
	public static final float SPEED_HIGH = 50.0F;

	static final float DEFAULT_GAIN = GAIN_MID;
	static final float DEFAULT_SPEED = SPEED_MID;

	/**
	 * Unit of the paper speed.
	 */
	public static final String SPEED_UNIT = "MM/S";
	public static final String GAIN_UNIT = "MM/mV";

	float speed = DEFAULT_SPEED;

	/**
	 * All three arguments are used at once by the recalculations, so none may be null.
	 */
	public WaveformScale(ScaleCalculator source, DeviceConfig deviceConfig, WavePainter holder) {

		super();
		this.source = source;
		this.config = deviceConfig;
		this.holder = holder;
		recalcNorm();
		recalcPixels();
	}

	public final void refresh() {
		recalcNorm();
		recalcPixels();
	}

	public final void setScale(float gain, float speed) {
		this.gain = gain;
		this.speed = speed;
		recalcPixels();
		recalcNorm();
	}

	private void recalcNorm() {
		double scaleFactor = this.source.getScaleX();
		// normFactor is the sample rate divided by pixels per second (speed times horizontal
		// scale). timeStep is 1000 divided by that same product, so speed 25 with scale 4 gives
		// 1000 / 100 = 10.
		this.normFactor = (float)((double)this.config.sampleRate / this.speed / scaleFactor);
		this.timeStep = (1.0D / (this.speed * scaleFactor / 1000.0D));
	}

	private double getTimeStep()
	{
		return this.timeStep;
	}

	public final float getPixelLength() {
		return (float)(this.speed * this.source.getScaleX());
	}

	private void recalcPixels() {
		double scaleFactor = this.source.getScaleY();
		// scaledRate is gain times the vertical scale, and pixelWidth is period × scaledRate /
		// 1000; scale 4 and gain 10 give 40, and a period of 5 then gives 0.2.
		this.scaledRate = (scaleFactor * this.gain);
		this.pixelWidth = (this.config.period / (1000.0D / this.scaledRate));
		this.holder.scale = ((float)this.pixelWidth);
	}

	private double getScaledRate()
	{
		return this.scaledRate;
	}

	private double getSampleRate()
	{
		return this.config.period / 1000.0F;
	}

	private double getPixelWidth()
	{
		return this.pixelWidth;
	}

	private float getGain()
	{
		return this.gain;
	}

	public final void zoomIn()
	{
		// A gain not equal to one of the three constants is left unchanged, as is GAIN_HIGH here.
		if (this.gain == GAIN_MID) {
			this.gain = GAIN_HIGH;
		} else if (this.gain == GAIN_LOW) {
			this.gain = GAIN_MID;
		} 

		recalcPixels();
	}

	public final void zoomOut() {
		if (this.gain == GAIN_HIGH) {
			this.gain = GAIN_MID;
		} else if (this.gain == GAIN_MID) {
			this.gain = GAIN_LOW;
		}

		recalcPixels();
	}

	private void stepSpeedUp()
	{
		if (this.speed == SPEED_LOW) {
			this.speed = SPEED_MID;
		} else if (this.speed == SPEED_MID) {
			this.speed = SPEED_HIGH;
		}

		recalcNorm();
	}

	private float getSpeed()
	{
		return this.speed;
	}

	/**
	 * Only the horizontal factors depend on speed, so just recalcNorm runs.
	 */
	public final void increaseSpeed() {
		if (this.speed == SPEED_LOW) {
			this.speed = SPEED_MID;
		} else if (this.speed == SPEED_MID) {
			this.speed = SPEED_HIGH;
		} 

		recalcNorm();
	}

	public final void decreaseSpeed() {
		if (this.speed == SPEED_HIGH) {
			this.speed = SPEED_MID;
		} else if (this.speed == SPEED_MID) {
			this.speed = SPEED_LOW;
		}

		recalcNorm();
	}

	private ScaleCalculator getSource()
	{
		return this.source;
	}

	private DeviceConfig getConfig()
	{
		return this.config;
	}

	private float getNormFactor()
	{
		return this.normFactor;
	}

	private static void noOp() {}
}
