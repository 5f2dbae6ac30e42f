/*
 * Builds a fixed display from recorded samples. The constructor copies and trims the live
 * EcgBuffer under its lock. init then replays every stored frame through a SampleFeeder, whose
 * onSamplesReady callback writes into a new WaveBuffer. Afterwards init swaps each lead for a copy
 * and sets offset to its capacity. notifyListener calls redraw only while drawCount is positive.
 */
package com.dallatec.waveform;

import com.b.device.DeviceConfig;

/**
 * Replays a snapshot of an EcgBuffer through a SampleFeeder into a fresh WaveBuffer.
 */
public final class EcgPresenter implements SampleFeeder.SampleSink {

	static public interface DataSource {
        DeviceConfig getmCollector();

		float getOnePixelPackageNum();
	}

	private EcgBuffer ecgBuffer;

	WaveBuffer waveBuffer;

	int drawCount = 0;

	SampleFeeder feeder;

	RedrawListener listener;

	private int ecgNum;

	boolean running;

	private DataSource source;

	int samplesPerPixel;

	public EcgPresenter(WaveBuffer waveBuffer, EcgBuffer ecgBuffer,
			DataSource source) {
        EcgBuffer temp = ecgBuffer;
		synchronized (temp) {
			long t0 = System.currentTimeMillis();

			this.source = source;
			// Copy and trim happen while the live buffer is locked, so its write calls cannot
			// split the snapshot, and trim shrinks only the copy.
			this.ecgBuffer = temp.copy();
			this.ecgBuffer.trim();

			long t1 = System.currentTimeMillis();

			this.ecgNum = waveBuffer.buffers.length;
		}

		init();
	}

	private void reload() {
		init();
	}

	final void init() {
		feeder = new SampleFeeder(this);

		// Truncated to int: a trimmed capacity of 1200 with 2.5 packages per pixel gives 480,
		// which becomes each WaveBuffer lead's length.
		samplesPerPixel = (int) (ecgBuffer.getCapacity() / source
				.getOnePixelPackageNum());

		this.waveBuffer = new WaveBuffer(source.getmCollector().lead,
				samplesPerPixel);

        EcgBuffer history = ecgBuffer;
		// For rings that trim shrank, head is 0, so readAt(i) reads slots in storage order.
		for (int i = 0; i < history.capacity; i++) {
			short[] data0 = history.readAt(i);

            feeder.feed(data0);
		}

        WaveBuffer buff = waveBuffer;
		ShortFixedBuffer[] buffers = new ShortFixedBuffer[buff.buffers.length];
		for (int i = 0; i < buffers.length; i++) {
			ShortFixedBuffer b = buff.buffers[i];
			buffers[i] = new ShortFixedBuffer(b);
		}
		
		buff.buffers = buffers;
		buff.offset = buffers[0].capacity;

	}
	
	private int getHead(){
		return this.waveBuffer.offset;
	}
	
	private int getPixelPackets(){
		return this.samplesPerPixel;
	}

    @Override
	public final float getmEcgSamplingFrequency() {
		// This reads the source's collector configuration.
		return source.getmCollector().sampleRate;

	}

    @Override
	public final void onSamplesReady(short[] data) {

            WaveBuffer buffer = this.getWaveBuffer();

            buffer.write(data);

	}

    public final void notifyListener() {
		if (hasPending()) {
            RedrawListener listener = this.listener;
			listener.redraw();
		}
	}

	private void setListener(RedrawListener syncRender) {
		this.listener = syncRender;
	}

	private boolean hasPending() {
		if (drawCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static void noop() {
	}

    @Override
	public final float getOnePixelPackageNum() {
		return this.source.getOnePixelPackageNum();
	}


	private WaveBuffer getWaveBuffer() {
		return waveBuffer;
	}

    @Override
	public final int getEcgNum() {
		return ecgNum;
	}
	
	private ShortFixedBuffer[] getWaveBuffers(){
		
		return this.waveBuffer.buffers;
	}

}
