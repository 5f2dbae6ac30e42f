/*
 * Keeps a ring of float samples and, after every sample, decides whether enough of the stored
 * samples deviate from their mean. A sensitivity level sets three things: the ring size (its
 * minPeaks times samplesPerWindow), the per-sample deviation percent (its windowSize) and the
 * share of deviating samples needed (its holdTime). Changing the level reallocates the ring and
 * clears all history. feed and feedVector are synchronized, so one instance can be fed from
 * several threads.
 */
package com.dalravik.detect;

import android.util.FloatMath;

public final class SignalDetector {
	private Thresholds.SensitivityLevel sensitivity = Thresholds.SensitivityLevel.MID;
	private float[] samples;

	private int writeIndex = 0;
	private int windowCount = 1;
	private int samplesPerWindow = 5;

	private int peakThreshold = 10;
	private int peakCount = 0;
	private int passPercent = 0;
	int expected = 0;
	float lastSample = 0.0f;
	/**
	 * filled turns true on the first wrap; until then only the first writeIndex slots take part in
	 * evaluate.
	 */
	boolean filled = false;
	boolean detected = false;

	private SignalDetector(int windowCount, int samplesPerWindow) {
		this.samplesPerWindow = samplesPerWindow;
		allocateWindows(windowCount);
	}

	public SignalDetector(Thresholds.SensitivityLevel sensitivityLevel,
			int samplesPerWindow) {
		this.samplesPerWindow = samplesPerWindow;
		setSensitivity(sensitivityLevel);
	}

	/**
	 * Discards every stored sample through allocateWindows; e.g. HIGH with five samples per window
	 * gives a 5-slot ring, a 10 percent threshold and a 15 percent pass share.
	 */
	public final void setSensitivity(Thresholds.SensitivityLevel sensitivityLevel) {
		sensitivity = sensitivityLevel;
		allocateWindows(sensitivity.minPeaks);
		peakThreshold = sensitivity.windowSize;
		passPercent = sensitivity.holdTime;
	}

	private int getWindowCount() {
		return windowCount;
	}

	private int getPassPercent() {
		return passPercent;
	}

	private void setPassPercent(int percent) {
		passPercent = percent;
	}

	private int getPeakCount() {
		return peakCount;
	}

	private synchronized String peakStatus() {
		return String.valueOf(peakCount) + "/" + String.valueOf(samples.length);
	}

	private int getExpected() {
		return expected;
	}

	private int getPeakThreshold() {
		return peakThreshold;
	}

	private void setPeakThreshold(int percent) {
		peakThreshold = percent;
	}

	private synchronized void allocateWindows(int count) {
		windowCount = count;
		writeIndex = 0;
		filled = false;
		detected = false;
		// The ring holds windowCount * samplesPerWindow slots, e.g. MID with 5 gives 2 * 5 = 10.
		samples = new float[(windowCount * samplesPerWindow)];
	}

	/**
	 * Stores the value at writeIndex, wraps the index to 0 at the ring's end and returns
	 * evaluate's verdict for the ring as it now stands.
	 */
	public final synchronized boolean feed(float value) {
		samples[writeIndex] = value;
		lastSample = value;

		writeIndex++;
		if (writeIndex >= samples.length) {
			if (!filled)
				filled = true;
			writeIndex = 0;
		}

		return evaluate();
	}

	public final synchronized boolean feedVector(float x, float y, float z) {
		return feed(magnitude(x, y, z));
	}

	@SuppressWarnings("unused")
	private boolean isDetected() {
		return detected;
	}

	/**
	 * Averages the valid samples, then counts samples whose percentDeviation from that mean
	 * reaches peakThreshold. Example with HIGH and five per window: after one feed(1) the mean is
	 * 1, no sample deviates, and 0 * 100 / 1 = 0 < 15, so the result is false.
	 */
	private boolean evaluate() {
		float sum = 0;
		int count = samples.length;
		if (!filled)
			count = writeIndex;

		for (int index = 0; index < count; index++) {
			sum += samples[index];
		}

		// A zero sum is nudged so that the mean passed as the divisor to percentDeviation is not
		// exactly zero.
		if (sum == 0)
			sum = 0.0001f;
		sum = sum / count;

		expected = percentDeviation(sum, lastSample);

		peakCount = 0;
		for (int index = 0; index < count; index++) {
			if (percentDeviation(samples[index], sum) >= peakThreshold) {
				peakCount++;
			}
		}

		detected = (((peakCount * 100) / count) >= passPercent);
		return detected;
	}

	/**
	 * Divides by the first argument: (12, 10) gives round(2 / 12 * 100) = 17, while (10, 12) gives
	 * 20.
	 */
	private static int percentDeviation(float larger, float smaller) {
		return Math.round(Math.abs((larger - smaller)) / larger * 100.0f);
	}

	private static float magnitude(float x, float y, float z) {
		return FloatMath.sqrt(x * x + y * y + z * z);
	}

	@SuppressWarnings("unused")
	private static float scale(int val, float scale) {
		return ((float) val * scale);
	}
}
