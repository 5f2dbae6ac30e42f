/*
 * Wraps a PdfRenderer and feeds it ECG data and scale settings. setSamples builds an EcgPage with
 * one Lead per sample row, plus a fixed amplitude calibration, and stores both on the renderer.
 * print then renders them to a PDF stream at the current gain (mm/mV), speed (mm/s) and lead
 * height. setSamples must run before print, because the renderer draws only what setSamples left
 * on it. The static factories build a flat 12-lead trace for trying the output.
 */
package com.calnenex.print;

import android.content.Context;
import android.print.PrintAttributes;

import com.pelveno.export.AmplitudeCalibration;
import com.calnenex.chart.render.EcgPage;
import com.calnenex.chart.render.Lead;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public final class EcgPrinter {
	public EcgPrinter(Context context) {
		renderer = new PdfRenderer(context);
		this.dpi = defaultDpi;
		
		resetScale();
	}

	private static final int defaultDpi = 72;
	private PdfRenderer renderer;
	private int dpi = defaultDpi;
	public float gainMmPerMv = 10.f;
	public float speedMmPerS = 25.f;
	private float customHeight = 0.f;

	/**
	 * Builds a label from the locale-formatted current time followed by gain and speed. With the
	 * default scale it ends in "-10.0-25.0".
	 */
	private String buildFileName() {
		Date now = new Date(System.currentTimeMillis());
		String label = now.toLocaleString();
		label += "-" + gainMmPerMv + "-" + speedMmPerS;
		return label;
	}

	private void resetScale() {
		gainMmPerMv = 10.f;
		speedMmPerS = 25.f;
	}

	private void setCustomHeight(float customHeight) {
		this.customHeight = customHeight;
	}

	private void resetDpi() {
		this.dpi = defaultDpi;
	}

	public void setSamples(long timestamp, int sampleRate,
			short[][] samples,	String[] labels) {
		EcgPage data = new EcgPage();
		AmplitudeCalibration settings = new AmplitudeCalibration();
		// With gainMv 3, maxBit 4096 and amplifierGain 200, uvPerBit works out to 3,000,000 / 4096
		// / 200 ≈ 3.66. baselineBit 2048 is half of maxBit.
		settings.gainMv = 3;
		settings.maxBit = 4096;
		settings.baselineBit = 2048;
		settings.amplifierGain = 200;
		settings.rateHz = sampleRate;
		// microvolts per ADC step
		settings.uvPerBit = (float) (settings.gainMv * 1000 * 1000) / settings.maxBit / settings.amplifierGain;
			
		data.startTime = timestamp;
		data.sampleRate = sampleRate;
		data.startIndex = 0;
		data.baseline = settings.baselineBit;
		// Each row of samples becomes one lead, so labels needs at least samples.length entries;
		// otherwise the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < samples.length; i++) {
			Lead lead = new Lead();
			lead.setSamples(samples[i]);
			lead.setLabel(labels[i]);
			data.addLead(lead);
		}

		this.renderer.settings = settings;
		this.renderer.data = data;
	}

	private void setSamplesFromList(long timestamp, int sampleRate,
			ArrayList<short[]> listSamples, String[] labels) {
		int k = listSamples.size();
		// transpose: one row per sample index, one column per list entry
		short[][] data = new short[listSamples.get(0).length][k];
		
		for (int i = 0; i < k; i++) {
			short[] list = listSamples.get(i);
			if(list == null) continue;
			for (int j = 0; j < list.length; j++) {
				data[j][i] = list[j];
			}
		}
		setSamples(timestamp, sampleRate, data,labels);
	}

	/**
	 * save pdf create file.
	 * @param stream 目标文件输出流
	 */
	private void writePdf(FileOutputStream stream) throws FileNotFoundException, IOException {
		// A null paper makes the renderer fall back to A4 with 5 mm margins.
		print(stream, null);
	}

	public final void print(FileOutputStream stream, PrintAttributes paper) throws FileNotFoundException, IOException {
		// Without a custom height each lead row is twice the gain, so 10 mm/mV gives 20 mm rows.
		float leadHeight = (customHeight <= 0) ? gainMmPerMv*2 : customHeight;
		renderer.renderPdf(stream, dpi, gainMmPerMv, speedMmPerS, leadHeight,paper);
	}
	
    /**
     * 目前测试使用的数据。
     */
	private static EcgPrinter createSample(Context context) {
		// Twelve leads of 3500 samples, all at the 2048 baseline, give a flat 7-second trace at
		// 500 Hz.
		long now = System.currentTimeMillis();
		int sampleCount = 3500;
		short[][] samples = new short[12][];
		for (int i = 0, l=samples.length;i < l;i++) {
			short[] point = new short[sampleCount];
			for (int j=0;j < sampleCount;j++) {
				point[j] = 2048;
			}
			samples[i] = point;
		}
		EcgPrinter printer = new EcgPrinter(context);
		printer.setSamples(now, 500, samples,new String[]{"I", "II", "III", "aVR", "aVL","aVF", "V1", "V2", "V3", "V4", "V5", "V6"});

		// Restores the default 10 mm/mV and 25 mm/s and the gain-based lead height.
		printer.resetScale();
		printer.customHeight = 0.f;

		return printer;
	}

	/**
	 * Builds the same flat 12-lead trace as createSample.
	 */
	private static EcgPrinter createDemo(Context context) {
		long now = System.currentTimeMillis();
		int sampleCount = 3500;
		short[][] samples = new short[12][];
		for (int i = 0, l=samples.length;i < l;i++) {
			short[] point = new short[sampleCount];
			for (int j=0;j < sampleCount;j++) {
				point[j] = 2048;
			}
			samples[i] = point;
		}
		EcgPrinter printer = new EcgPrinter(context);
		printer.setSamples(now, 500, samples, new String[]{"I", "II", "III", "aVR", "aVL","aVF", "V1", "V2", "V3", "V4", "V5", "V6"});

		printer.resetScale();
		printer.customHeight = 0.f;

		return printer;
	}
}
