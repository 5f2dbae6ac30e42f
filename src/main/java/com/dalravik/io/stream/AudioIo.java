/*
 * Turns captured audio samples into bytes and monitors whether data is arriving. AudioInput pushes
 * PCM through sampleSink into the UartDecoder ring. A worker thread running processLoop takes bits
 * from that ring, joins them with the Decoder's leftover bits, and decodes bit pairs into bytes
 * appended to the Decoder's buffer. frameChecker is installed as the AudioOutput gate and passes
 * Encoder frame-buffer entries to assembleFrame. Decoder activity events raise dataEventCount, and
 * about every three seconds the worker reports flowing or stalled data to the callback. start and
 * stop toggle running, which gates the sink and ends the worker.
 */
package com.dalravik.io.stream;

import com.b.filelog.AudioCodec;
import com.b.filelog.Decoder;
import com.b.filelog.Encoder;
import com.velraria.protocol.AudioListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public final class AudioIo {

	private AudioInput framer;
	/**
	 * The worker judges data flow over windows of this length; fewer than MIN_DATA_EVENTS activity
	 * events in a window means no data is flowing.
	 */
	static final int CHECK_INTERVAL_MS = 3000;
	static final int MIN_DATA_EVENTS = 10;
	UartDecoder writer;
	public DeviceProfile deviceProfile;
	AudioOutput detector;
	private AudioListener ioBuffer;
	public AudioCodec decoder = new AudioCodec();
	/**
	 * volatile because the worker thread and the sample sink read it while start and stop write it
	 * from other threads.
	 */
	volatile boolean running = false;
	public StateCallback callback;
	public long lastDataTime = 0;
	long lastCheckTime = 0;
	int dataEventCount = 0;
	public long callbackTime = 0;

	/**
	 * Each change to active stamps lastDataTime and adds one to the event count. The three-second
	 * check reads and resets that count under the same lock.
	 */
	Decoder.ActiveListener ioListener = new Decoder.ActiveListener() {
		@Override
		public final void onActiveChanged(boolean active) {
			synchronized (lock) {
				if (active) {
					lastDataTime = System.currentTimeMillis();
					++dataEventCount;
				}

			}
		}
	};

	Object lock = new Object();
	/**
	 * Guarded by the AudioIo monitor, this keeps start from launching a second worker while one is
	 * still in its loop.
	 */
	boolean workerStarted = false;
	private Thread worker;
	/**
	 * While running, the ring receives its own copy of the first length samples, so it never
	 * shares the caller's array; when stopped, samples are dropped.
	 */
	private ShortDataListener sampleSink = new ShortDataListener() {

		@Override
		public final void onShortData(short[] pcm, int length) {
			short[] data;

			if (running) {
				UartDecoder target = writer;
				data = pcm;
				
				short[] copy = new short[length];
				System.arraycopy(data, 0, copy, 0, length);
				target.micRing.addShorts(copy);
			}
		}
	};

	/**
	 * Accepts a bit frame only when three entries can be read from the Encoder's frame buffer
	 * starting at readIndex. On success it assembles the frame and moves readIndex and
	 * lastTimestamp past those entries. On failure nothing moves, so the same entries are tried
	 * next time. A null input is refused.
	 */
	private BitGate frameChecker = new BitGate() {
		@Override
		public final boolean acceptBits(boolean[] input) {
			boolean chainValid = false, inSync;
			Encoder encoder = decoder.encoder;
			if (input == null) {
				return false;
			}
			
			// A template shorter than the input is replaced by one built for half the input
			// length, e.g. 64 bits give createTemplate(32).
			if(input.length>encoder.template.length){
				encoder.template = Encoder.createTemplate(input.length / 2);
			}
			
			Encoder frameEncoder = encoder;
			boolean[] bits = input;
			int gateCheckIndex = frameEncoder.readIndex;
			long syncPkt = frameEncoder.lastTimestamp;
			
			LinkedList<TimedEntry> flags = new LinkedList<TimedEntry>();
			
			// three consecutive entries with non-decreasing timestamps are required
			int i = 0;
			TimedEntry timedEntry;
			while (i < 3) {
				
				if ((timedEntry = frameEncoder.frameBuffer.get(gateCheckIndex)) == null
						|| timedEntry.timestamp < syncPkt) {
					
					inSync = false;
					chainValid = false;
					break;
					
				} else {
					syncPkt = timedEntry.timestamp;
					// The frame buffer is circular, so reading past capacity wraps to slot 0.
					if (++gateCheckIndex >= frameEncoder.frameBuffer.capacity) {
						gateCheckIndex = 0;
					}
					flags.add(timedEntry);
					i++;
					continue;
				}
			}
			if(flags.size()==3){
				inSync=true;
			}else{
				inSync = chainValid;
			}
			
			if (!inSync) {
				return false;
			}
			
			frameEncoder.assembleFrame(bits, flags);
			frameEncoder.readIndex = gateCheckIndex;
			frameEncoder.lastTimestamp = syncPkt;		
			return true;
		}
	};

	/**
	 * Each pass decodes whatever bits are available, runs the flow check, then sleeps 5 ms; the
	 * loop ends once running is false.
	 */
	private Runnable processLoop = new Runnable() {
		@Override
		public final void run() {
			boolean[] ibits;

			while (running) {
				boolean isDataFlowing;
				AudioCodec decoder = AudioIo.this.decoder;
				ibits = AudioIo.this.writer.takeBits();
				
				Decoder dec = decoder.decoder;
				if (ibits != null) {
					
					boolean[] newInput = null;
					int total = 0;
					boolean[] bitsToParse;
					// Leftover bits from the last pass sit in dec.samples; under dec.lock they are
					// copied in front of the new bits and the count is cleared.
					if (dec.pending == 0) {
						bitsToParse = ibits;
						total = ibits.length;
					} else {
						total = dec.pending + ibits.length;
						newInput = new boolean[total];
						synchronized (dec.lock) {
							System.arraycopy(dec.samples, 0, newInput, 0,
									dec.pending);
							System.arraycopy(ibits, 0, newInput, dec.pending,
									ibits.length);
							dec.pending = 0;
						}
						bitsToParse = newInput;
					}
					
					// 20 bits is one full frame (start pair, eight data pairs, stop pair), so
					// anything shorter is kept for the next pass rather than read past its end.
					if (total < 20) {
						synchronized (dec.lock) {
							dec.pending = total;
							System.arraycopy(bitsToParse, 0, dec.samples, 0,
									dec.pending);
						}
					} else {
						int fromIndex = 0;
						while (true) {
							if (fromIndex < total) {
								// The same rule applies within a batch: a tail under 20 bits is
								// saved, so either state below may read up to fromIndex + 19.
								if (total - fromIndex < 20) {
									synchronized (dec.lock) {
										dec.pending = total - fromIndex;
										System.arraycopy(bitsToParse,
												fromIndex, dec.samples, 0,
												dec.pending);
									}
									break;
								}

								switch (dec.state) {
								// Looks for a sync pair, then counts further pairs with pattern
								// code 1. The head plus nine more (syncCount 10) switches to
								// STATE_READ and marks the decoder active. Example: the head and
								// three matching pairs followed by a mismatch give syncCount 4, so
								// fromIndex moves 8 bits and the search continues in this state.
								case STATE_SYNCHRONIZE:
								{

									boolean findhead = Decoder
											.isSyncPair(
													bitsToParse[fromIndex],
													bitsToParse[(fromIndex + 1)]);						
									if (dec.debugSync) {
										new StringBuilder(
												"addVoltageArray--------   STATE_SYNCHRONIZE   findhead=")
												.append(findhead)
												.append(",countDataPoint=")
												.append(fromIndex);
									}
									if (findhead) {
										int syncCount = 1;
										boolean syncDone = false;
										int endIndex;
										while (syncCount < 10) {
											endIndex = (fromIndex + (syncCount * 2));

											if (AudioCodec.patternCode(
													bitsToParse[endIndex],
													bitsToParse[(endIndex + 1)]) == 1) {
												syncCount++;
												if ((endIndex + 2) <= total) {
													continue;
												}
												syncDone = true;
												break;

											}
											syncDone = true;
											break;
										}

										fromIndex += syncCount * 2;
										if (syncCount >= 10) {
											dec.state = AudioCodec.DecodeState.STATE_READ;
											dec.setActiveState(true);
										}

									} else {
										// Without a head pair the search slides by one bit, so
										// pairs can realign to odd offsets.
										fromIndex++;

									}

									break;
								}

								// A frame starts with a pair whose first bit is true and whose
								// pattern code is 2.
								case STATE_READ: {
									boolean syncDone = bitsToParse[fromIndex];
									boolean startRead = bitsToParse[(fromIndex + 1)];
									boolean findhead = (syncDone)
											&& (AudioCodec.patternCode(
													syncDone, startRead) == 2);

									if (dec.debugRead) {
										new StringBuilder(
												"addVoltageArray--------   STATE_READ   findhead=")
												.append(findhead)
												.append(",countDataPoint=")
												.append(fromIndex);
									}

									if (findhead) {
										dec.frameStarted = true;
										int bitValue = 0;

										// eight data bit pairs follow the start pair, then a stop pair
										int bitCount = 0;
										int bitIndex = fromIndex;
										int endBit;
										boolean failedDecode = false;
										while ((bitCount < 8)
												&& (!failedDecode)) {
											bitIndex += 2;
											// Data pairs arrive least significant bit first: code
											// 1 sets bit bitCount, code 2 leaves it 0, and codes 0
											// and 3 abort. Example: pairs coded 1,2,1,2,2,2,2,2
											// give 1 + 4 = 5.
											switch (AudioCodec.patternCode(
													bitsToParse[bitIndex],
													bitsToParse[(bitIndex + 1)])) {
											case 1:
												bitValue += (1<<bitCount);
												bitCount++;
												break;
											case 2:
												bitCount++;
												break;
											case 0:
											case 3:
												failedDecode = true;
												break;
											}

										}

										if (failedDecode) {
											dec.resetDecoder();

										} else {
											// The stop pair sits 18 bits past the frame start;
											// only a sync pair there commits the byte to
											// dec.buffer.
											endBit = bitIndex + 2;
											if (Decoder
													.isSyncPair(
															bitsToParse[(endBit + 0)],
															bitsToParse[(endBit + 1)])) {
												dec.buffer.add(Byte
														.valueOf((byte) bitValue));
											} else {
												dec.resetDecoder();
											}
										}
										// The 20-bit advance happens on success and on failure
										// alike, so a bad frame is skipped whole.
										fromIndex += 20;
										break;

									} else {
										// Once a frame has begun, a missing start pair resets the
										// decoder. Otherwise each missing pair adds to missedBits,
										// and reaching 10 also resets.
										if (dec.frameStarted) {
											dec.resetDecoder();
											break;
										}

										fromIndex += 2;
										dec.missedBits++;
											if (dec.missedBits >= 10) {
												dec.resetDecoder();
												break;
											}
									}
									break;
								}
								default:
									break;
								}

							} else {
								break;
							}
						}
					}
				}

				// The first pass only opens a window. Once more than CHECK_INTERVAL_MS has passed,
				// ten or more events report onDataFlowing. Fewer events report onDataStalled only
				// if the AudioOutput started at least 1000 ms ago; otherwise the window stays open
				// and keeps counting. Example: 7 events over 3.2 s with output started 500 ms ago
				// gives no callback. Callbacks run on the worker thread while holding lock.
				if (lastCheckTime == 0) {
					dataEventCount = 0;
					lastCheckTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - lastCheckTime > CHECK_INTERVAL_MS) {
					synchronized (lock) {
						if (dataEventCount < MIN_DATA_EVENTS) {
							isDataFlowing = false;
						} else {
							isDataFlowing = true;
						}

						if (isDataFlowing
								|| (System.currentTimeMillis() - detector.startTimeMs >= 1000)) {
							if (isDataFlowing) {
								if (callback != null) {
									callback.onDataFlowing();
								}
							} else if (callback != null) {
								callback.onDataStalled();
							}

							dataEventCount = 0;
							lastCheckTime = System.currentTimeMillis();
						}

					}

				}
				// An interrupted sleep is printed and the loop carries on.
				try {
					Thread.sleep(5);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			// If start ran while this loop was ending, it saw workerStarted still true and skipped
			// spawning, so the exiting worker launches the replacement itself.
			synchronized (AudioIo.this) {
				workerStarted = false;
				if (running) {
					workerStarted = true;
					worker = new Thread(processLoop, "YK-AudioIo-pcm2uart");
					worker.start();
				}
			}
		}
	};

	/**
	 * Wires decoder activity to ioListener, captured samples to sampleSink and the output gate to
	 * frameChecker. It then applies the device's own profile to set both polarities and enable the
	 * carrier.
	 */
	public AudioIo() {
		deviceProfile = DeviceProfile.fromCurrentDevice();

			decoder = new AudioCodec();
			decoder.decoder.listener = ioListener;

		writer = new UartDecoder(deviceProfile.inputHigh);		
		framer = new AudioInput();		
		detector = new AudioOutput();
		

		framer.sink = sampleSink;
		
		detector.gate = frameChecker;

		applyProfile(deviceProfile);
	}
	
	/**
	 * Both flags are stored in the profile. The output flag becomes the AudioOutput inversion, and
	 * the input flag becomes the UartDecoder polarity after that decoder is reset.
	 */
	public final void setSignalFlags(boolean outputFlag,boolean inputFlag){
		deviceProfile.outputHigh=outputFlag;
		deviceProfile.inputHigh=inputFlag;
		detector.invertSamples = outputFlag;
		writer.reset();
		writer.setPolarity(inputFlag);
	}
	/**
	 * Copies field values rather than keeping dp, so later changes to dp do not reach this
	 * instance; null is ignored.
	 */
	public final synchronized void applyProfile(DeviceProfile dp) {
		if (dp == null) {
			return;
		}
		
		deviceProfile.copyFrom(dp);
	
		setSignalFlags(deviceProfile.outputHigh, deviceProfile.inputHigh);

		detector.carrierEnabled = true;
	}

	private DeviceProfile getDeviceProfile() {
		return deviceProfile;
	}

	
	/**
	 * Moves the decoder's read position to its buffer's latest slot and takes that entry's
	 * timestamp; an empty slot leaves both unchanged.
	 */
	private void pollTimedEntry(){
		int index;
		TimedEntry tb;

			Decoder dec = decoder.decoder;
			
			index = dec.buffer.latestIndex;		
			tb = dec.buffer.get(index);			
			if(tb!=null){	
				dec.lastTimestamp=tb.timestamp;
				dec.readIndex=index;
			}			
	
	}

	/**
	 * Also stamps callbackTime when the callback is set.
	 */
	private void setCallback(StateCallback scb) {
		callbackTime = System.currentTimeMillis();
		this.callback = scb;
	}

	private InputStream getInput() {
		return decoder.decoder;
	}

	private OutputStream getOutput() {
		return decoder.encoder;
	}

	/**
	 * running is set before the worker check, so a worker that is just exiting restarts itself.
	 * The flow window is reopened and the decoder reset to the profile's input polarity before
	 * capture and output start.
	 */
	public final synchronized void start() {
		running = true;
		
		dataEventCount = 0;
		lastCheckTime = 0;
		
		writer.reset();
		writer.setPolarity(deviceProfile.inputHigh);

		
		framer.start();
		detector.start();
		
		if (!workerStarted){
			workerStarted = true;
			worker = new Thread(processLoop, "YK-AudioIo-pcm2uart");
			worker.start();	
		}

	}

	/**
	 * Clearing running makes the sink drop samples and the worker leave its loop after the current
	 * pass; the codec is then closed, and an IOException is only printed.
	 */
	public final synchronized void stop() {
		running = false;

		lastCheckTime = 0;
		dataEventCount = 0;
		
		framer.stop();
		detector.stop();
		
		writer.reset();
		try {
			decoder.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the flow check's verdicts; processLoop calls it on the worker thread with lock
	 * held.
	 */
	public interface StateCallback {
		public void onDataFlowing();
		public void onDataStalled();
	}

	/**
	 * Runs the same window test as processLoop's inline check on this instance.
	 */
	private void checkConnection() {
		if (lastCheckTime == 0) {
			dataEventCount = 0;
			lastCheckTime = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - lastCheckTime > CHECK_INTERVAL_MS) {
			synchronized (lock) {
				boolean isDataFlowing;
				if (dataEventCount < MIN_DATA_EVENTS) {
					isDataFlowing = false;
				} else {
					isDataFlowing = true;
				}

				if (isDataFlowing
						|| (System.currentTimeMillis() - detector.startTimeMs >= 1000)) {
					if (isDataFlowing) {
						if (callback != null) {
							callback.onDataFlowing();
						}
					} else if (callback != null) {
						callback.onDataStalled();
					}

					dataEventCount = 0;
					lastCheckTime = System.currentTimeMillis();
				}

			}

		}
	}

	 private static Object getLock(AudioIo i) {
	        return i.lock;
	    }

	    private static void setLastDataTime(AudioIo i, long l) {
	        i.lastDataTime = l;
	    }

	    private static int getDataEventCount(AudioIo i) {
	        return i.dataEventCount;
	    }

	    private static void setDataEventCount(AudioIo i, int r) {
	        i.dataEventCount = r;
	    }

	    private static boolean isRunning(AudioIo i) {
	        return i.running;
	    }

	    private static UartDecoder getWriter(AudioIo i) {
	        return i.writer;
	    }

	    private static AudioCodec getDecoder(AudioIo i) {
	        return i.decoder;
	    }

	    /**
	     * Runs the same window test for the given instance.
	     */
	    private static void checkConnectionFor(AudioIo i) {
	        if (i.lastCheckTime == 0) {
	            i.dataEventCount = 0;
	            i.lastCheckTime = System.currentTimeMillis();
	        } else if (System.currentTimeMillis() - i.lastCheckTime > CHECK_INTERVAL_MS) {
	            synchronized (i.lock) {
	            	boolean isDataFlowing = i.dataEventCount >= MIN_DATA_EVENTS;

	                if ((isDataFlowing) || (System.currentTimeMillis() - i.detector.startTimeMs >= 1000)) {
	                    if(isDataFlowing){
	                    	 if (i.callback != null) {
		                            i.callback.onDataFlowing();
		                        }
	                    }else{
	                    	 if (i.callback != null) {
		                            i.callback.onDataStalled();
		                        }
	                    }                   
	                    i.dataEventCount = 0;
	                    i.lastCheckTime = System.currentTimeMillis();
	                }
	            }
	        }
	    }
	    
	    private static void clearWorkerStarted(AudioIo i) {
	        i.workerStarted = false;
	    }
}
