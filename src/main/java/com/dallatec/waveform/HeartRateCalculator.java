/*
 * Turns a LinkedList of Short interval values into a per-minute rate, computed as 1000 divided by
 * their mean, times 60, truncated; a sum of zero or less gives 0.
 */
package com.dallatec.waveform;

import java.util.Iterator;
import java.util.LinkedList;

public final class HeartRateCalculator
{
	static final int SAMPLE_WINDOW = 10;

	public static int calculateHeartRate(LinkedList queue) {
		// The first two entries are removed from the caller's queue, and below all but the last
		// ten, so the list is changed in place.
		queue.poll();
		queue.poll();
		if (queue.isEmpty()) {
			return 0;
		} 
		int j = queue.size() - SAMPLE_WINDOW;
		if(j <= 0) {
			j = 0;
		}
		int i = 0;
		while (i < j) {
			queue.poll();
			++i;
		}

		int order = queue.size();
		float sum = 0.0F;
		short k;

		for (Short sh : (LinkedList<Short>) queue) { 
			k = ((Short)sh).shortValue();
			sum += k;
		}
		if(sum <= 0.0F) {
			new StringBuilder("calculateHr---size=").append(order)
			.append(",sum=").append(sum);

			return 0;
		}

		// For example, ten values of 800 sum to 8000 with a mean of 800, and 1000 / 800 × 60 gives
		// 75.
		int heartRate = (int)(1000.0F / (sum / order) * 60.0F);

		return heartRate;
	}

	private static int computeHeartRate(LinkedList queue)
	{
		int k = queue.size();
		float sum = 0.0F;
		Short value;

		for (Iterator iterator = queue.iterator(); iterator.hasNext(); sum += (float)value.shortValue()) {
			value = (Short)iterator.next();
		}

		if (sum <= 0.0F) {
			new StringBuilder("calculateHr---size=").append(k)
			.append(",sum=").append(sum);
			return 0;
		}

		int j = (int)(1000.0F / (sum / k) * 60.0F);
		return j;
	}
}
