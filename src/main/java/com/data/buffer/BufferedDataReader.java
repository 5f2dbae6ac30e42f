/*
 * Runs a reader thread that pulls packets from a circular source buffer and hands them to
 * listeners by type code. On each cycle, processOnce counts how many sample periods have passed on
 * the wall clock and asks a BufferController how many packets to consume. setLoopRate then reads
 * up to that many through dispatch and adds the count to sampleCount. Waveform packets go to the
 * PCM listener and are the only ones counted. Other types update the key, speed, acceleration,
 * heart-rate, QT or stop callbacks. start loads the sample rate and resets the clocks before the
 * thread starts, and onClose restores the defaults.
 */
package com.data.buffer;

import com.b.device.DeviceConfig;
import com.dallatec.reader.event.EventSink;
import com.dallatec.waveform.EcgResult;

import java.io.IOException;

public class BufferedDataReader extends ReadThread {
    public Refreshable cycleListener;
    public Listeners.EndListener rateListener;
    public EventSink eventSink;
    public Listeners.IntListener keyListener;
    public Listeners.ShortArrayListener pcmListener;
    public Listeners.IndexedListener levelListener;
    public Listeners.StateListener rangeListener;
    public Listeners.ReadyListener statusListener;
    public Listeners.StatusListener flagListener;
    public Listeners.FloatValueListener accelListener;
    public Listeners.ShortListener speedListener;
    public Listeners.CloseListener closeListener;

    /**
     * Controller shared across cycles; start sets its sampleRate and bufferLength, and processOnce
     * sets its divisor every cycle.
     */
    private BufferController bufferState = new BufferController();

    long startMillis = 0L;
    long lastTickMillis = 0L;
    /**
     * Samples per second; getLastPackageNum turns it into a tick length of 1000 / sampleRate ms,
     * so the default 200 gives 5 ms ticks.
     */
    int sampleRate = 200;
    long sampleCount = 0L;

    public BufferedDataReader() {
        this.threadName = "DisplayReadMainBuffer";
        // loopRate is copied into the controller's divisor on every processOnce call.
        this.loopRate = 50;
    }

    @Override
    protected final void onClose() throws IOException {
        // Clocks and rate go back to their defaults, but sampleCount is left as is; start zeroes
        // it on the next run.
        super.onClose();
        this.lastTickMillis = 0L;
        this.startMillis = 0L;
        this.sampleRate = 200;
    }

    @Override
    public final void start() {
        this.sampleRate = DeviceConfig.getDefault().sampleRate;
        BufferController state = this.bufferState;
        state.sampleRate = this.sampleRate;
        // Raises bufferLength to at least one second of samples, e.g. 150 becomes 250 when the
        // rate is 250; a larger length is kept.
        if (state.bufferLength < state.sampleRate) {
            state.bufferLength = state.sampleRate;
        }
        // Counter and both clocks are reset before super.start() is called, so tick counting
        // starts from this moment.
        this.sampleCount = 0L;
        this.startMillis = System.currentTimeMillis();
        this.lastTickMillis = this.startMillis;
        super.start();
        new StringBuilder("start----  name=").append(this.threadName);
    }

    @Override
    public final void processOnce() {
        this.bufferState.divisor = this.loopRate;
        // Distance from lastPackageNum to the source's current timestamp, passed to the controller
        // as the backlog.
        long latestPackageNum = this.source.getPosition().timestamp - lastPackageNum;
        BufferedDataReader instance = this;
        int elapsedTicks = instance.getLastPackageNum();
        BufferController state = this.bufferState;
        // Passes the count as it was before this cycle; the field is increased only after the
        // packets are consumed.
        long sampleCount = this.sampleCount;
        // the controller decides how many packets are consumed in this cycle
        this.sampleCount += setLoopRate(state.process(latestPackageNum, sampleCount, elapsedTicks));
    }

    /**
     * Counts whole ticks since the last call and keeps the leftover. At 200 Hz with 23 ms elapsed:
     * 23 / 5 = 4 ticks, and lastTickMillis becomes now - 3 so those 3 ms count toward the next
     * tick.
     */
    private int getLastPackageNum() {
        long currentTimeMillis = System.currentTimeMillis();
        long j = currentTimeMillis - this.lastTickMillis;
        int i = 1000 / this.sampleRate;
        int i2 = (int) (j / ((long) i));
        this.lastTickMillis = currentTimeMillis - ((long) ((int) (j % ((long) i))));
        return i2;
    }

    /**
     * Reads ring entries until i waveform packets have been dispatched; returns 0 at once when i
     * is 0 or less.
     */
    private int setLoopRate(int i) {
        int i2 = 0;
        do {
            if (i2 >= i) {
                return i2;
            }
            // Buffer is cleared so each read fills only the current entry.
            this.buffer.clear();
            long nextTimestamp = this.source.nextTimestamp(this.readPosition, this.buffer);
            if (this.buffer.isEmpty()) {
                return i2;
            }
            // Stops on an entry older than the last one consumed, without advancing readPosition,
            // so the same slot is tried again next cycle.
            if (nextTimestamp < this.position.timestamp) {
                return i2;
            }
            boolean dispatch = dispatch(this.buffer);
            // Non-waveform entries are consumed but not counted, so one call may read more than i
            // entries.
            if (dispatch) i2++;
            this.position.timestamp = nextTimestamp;
            this.readPosition++;
            // Wraps the read index to 0 at the source's buffer size, which keeps it inside the
            // ring.
            if (this.readPosition >= this.source.getBufferSize()) {
                this.readPosition = 0;
            }
        } while (i2 < i);
        return i2;
    }

    /**
     * Returns true only for types 0 to 2, even when no PCM listener is set or the payload is not a
     * short array, so waveform packets are always counted.
     */
    private boolean dispatch(DataObject dataObject) {
        BufferedDataReader instance = this;
        boolean z = false;
        switch (dataObject.type) {
            case -16777216:
                if (instance.keyListener != null) {
                    // This type's payload must be a Short; the cast fails on any other payload.
                    short shortValue = (Short) dataObject.payload;
                    instance.keyListener.setIntervalMs(shortValue);
                    break;
                }
                break;
            case -16777214:
                if (instance.eventSink != null) {
                    instance.eventSink.requestStop();
                    break;
                }
                break;
            case 0:
            case 1:
            case 2:
                if (instance.pcmListener != null && (dataObject.payload instanceof short[])) {
                    instance.pcmListener.onShortArray((short[]) dataObject.payload);
                }
                z = true;
                break;
            case 21:
                if (instance.speedListener != null) {
                    short shortValue = (Short) dataObject.payload;
                    float v = 0.0F;
                    // Both ranges end in tenths: 250 gives 25.0 and sends 250, and 2500 also gives
                    // 25.0 and sends 250. Negative values and values above 5010 send 0.
                    if (shortValue >= 0 && shortValue < 1000) {
                        v = shortValue / 10.0F;
                    } else if (shortValue >= 1000 && shortValue <= 5010) {
                        v = shortValue / 100.0F;
                    }
                    instance.speedListener.onShort((short) (int) (v * 10.0F));
                    break;
                }
                break;
            case 22:
                if (instance.accelListener != null) {
                    short[] shortValue = (short[]) dataObject.payload;
                    // Each axis is scaled by 0.0039 and the magnitude is reported; (256, 0, 0)
                    // gives about 0.998. The raw axes follow in onTriple.
                    float value = shortValue[0] * 0.0039F;
                    float value1 = shortValue[1] * 0.0039F;
                    float value2 = shortValue[2] * 0.0039F;
                    float sqrt = (float) Math.sqrt(value * value + value1 * value1 + value2 * value2);
                    instance.accelListener.onFloat(sqrt);
                    instance.accelListener.onTriple(shortValue[0], shortValue[1], shortValue[2]);
                    break;
                }
                break;
            case 23:
                // A null payload sends 0 as the level and 10000 as the range.
                if (dataObject.payload == null) {
                    if (instance.levelListener != null) {
                        instance.levelListener.onIndex(0);
                    }
                    if (instance.rangeListener != null) {
                        instance.rangeListener.onCount(10000);
                    }
                    if (instance.flagListener != null) {
                        // the flag listener is not notified here
                    }
                } else {
                    // Non-null payloads of any other type are skipped.
                    if (!(dataObject.payload instanceof EcgResult)) {
                        break;
                    }
                    EcgResult ecgResult = (EcgResult) dataObject.payload;
                    if (instance.levelListener != null) {
                        instance.levelListener.onIndex(ecgResult.heartRate);
                    }
                    if (instance.rangeListener != null) {
                        instance.rangeListener.onCount(ecgResult.qtInterval);
                    }
                    if (instance.flagListener != null && ecgResult.valid) {
                        // the flag listener is not notified here
                    }
                }
                break;
            default:
                break;
        }
        return z;
    }

    private void setPcmListener(Listeners.ShortArrayListener shortArrayListener) {
        this.pcmListener = shortArrayListener;
    }

    private void setLevelListener(Listeners.IndexedListener indexedListener) {
        this.levelListener = indexedListener;
    }

    private void setStatusListener(Listeners.ReadyListener readyListener) {
        this.statusListener = readyListener;
    }

    private void setKeyListener(Listeners.IntListener intListener) {
        this.keyListener = intListener;
    }

    private void setRangeListener(Listeners.StateListener stateListener) {
        this.rangeListener = stateListener;
    }

    private void setFlagListener(Listeners.StatusListener statusListener) {
        this.flagListener = statusListener;
    }

    private void setRateListener(Listeners.EndListener endListener) {
        this.rateListener = endListener;
    }

    private void setSpeedListener(Listeners.ShortListener shortListener) {
        this.speedListener = shortListener;
    }

    private void setAccelListener(Listeners.FloatValueListener floatValueListener) {
        this.accelListener = floatValueListener;
    }

    private void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    private void setCycleListener(Refreshable refreshable) {
        this.cycleListener = refreshable;
    }

    /**
     * One hub object fills all twelve listener slots, so a single implementation receives every
     * callback.
     */
    public final void setAllListeners(ListenerHub listenerHub) {
        this.accelListener = listenerHub;
        this.keyListener = listenerHub;
        this.pcmListener = listenerHub;
        this.cycleListener = listenerHub;
        this.levelListener = listenerHub;
        this.rateListener = listenerHub;
        this.rangeListener = listenerHub;
        this.statusListener = listenerHub;
        this.flagListener = listenerHub;
        this.speedListener = listenerHub;
        this.eventSink = listenerHub;
        this.closeListener = listenerHub;
    }

    private void setCloseListener(Listeners.CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Combines every listener interface so that setAllListeners can accept one object.
     */
    public interface ListenerHub extends Listeners.CloseListener, Listeners.FloatValueListener, Listeners.IntListener, Listeners.EndListener, Listeners.ShortArrayListener, Listeners.IndexedListener, Listeners.ShortListener, Listeners.StateListener, Listeners.ReadyListener, Listeners.StatusListener, Refreshable, EventSink {
    }

    /**
     * Single-method callback stored in cycleListener.
     */
    public interface Refreshable {
        void refresh();
    }
}
