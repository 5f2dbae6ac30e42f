/*
 * Adapts the packet rate so the sink gets one packet per pixel. When a pixel spans several
 * packets, they are queued and averaged; when it spans less than one, each packet is repeated. A
 * float carry keeps the fractional remainder so the long-run rate matches. feed runs under one
 * lock guarding pending and carry.
 */
package com.dallatec.waveform;

import java.util.LinkedList;

public final class SampleFeeder {

	public interface SampleSink {
		
		int getEcgNum();
		
		float getOnePixelPackageNum();

		float getmEcgSamplingFrequency();
		
		void onSamplesReady(short[] samples);
	}


	SampleSink listener;

	LinkedList pending;
	float carry;

	private void reset() {
		carry = 0;
		pending.clear();
	}

	public SampleFeeder(SampleSink listener) {
		this.pending = new LinkedList();
		this.listener = listener;
		this.carry = 0;
	}
	
	Object lock = new Object();
	
	// Averages or repeats packets so one packet is delivered per pixel
	public final void feed(short[] samples) {
		
		if (samples == null)
			return;
		
		synchronized(lock){
		
			float onePixel = listener.getOnePixelPackageNum();
			
			if (onePixel == 1.0f) {
				listener.onSamplesReady(samples);
				return;
			}
			
			if (onePixel > 1.0f) {
				pending.add(samples);
				int sz = pending.size();
				int avgCount = (int) onePixel;
				// With onePixel 2.5, groups of 2, 2, 3, 2, 3 packets are averaged while carry
				// after each is 0.5, 1.0, 0.5, 1.0, 0.5, giving 2.5 packets per pixel over time.
				if (carry >= 1.0f) {
					avgCount += 1;
					if (sz >= avgCount) {
						listener.onSamplesReady(averageSamples(pending, avgCount));
						carry -= 1.0f;
						carry += onePixel - avgCount + 1;
					}
				} else {
					if (sz >= avgCount) {
						listener.onSamplesReady(averageSamples(pending, avgCount));
						carry += onePixel - avgCount;
					}
				}
				return;
			}
			
			if (onePixel < 1.0f) {
				// With onePixel 0.4, each packet is sent twice and every second one a third time,
				// as carry gains 0.5 per packet.
				float timesPerPackage = 1.0f / onePixel;
				int cnt = (int) timesPerPackage;
				for (int i = 0; i < cnt; i++) {
					listener.onSamplesReady(samples);
				}
				carry += timesPerPackage - cnt;
				if (carry >= 1.0f) {
					carry -= 1.0f;
					listener.onSamplesReady(samples);
				}
			}
		
		}
	}

	private static short[] averageSamples(LinkedList pending, int avgCount) {
		short ret[] = null;
		int acc[] = null;
		//s+=a;s/=n
		for (int i = 0; i < avgCount; i++) {
			if (ret != null) {
				short[] core = (short[]) pending.poll();
				for (int j = 0; j < ret.length; j++) {
					acc[j] += core[j];
				}
			} else {
				ret = (short[]) pending.poll();
				// The sum is kept in int so adding several shorts cannot overflow; the first
				// polled array is then overwritten in place with the truncated averages.
				acc = new int[ret.length];
				for (int j = 0; j < ret.length; j++) {
					acc[j] = ret[j];
				}
			}
		}
		if (avgCount > 1) {
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (short) (acc[i] / avgCount);
			}
		}
		return ret;
	}
}
