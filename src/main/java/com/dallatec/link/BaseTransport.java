/*
 * Frames commands for a collector and decodes its replies over a byte link that a subclass
 * supplies through sendData, isConnected, isDeviceReady and disconnect. Incoming bytes enter
 * through dispatchData, which buffers them across calls, cuts out each checksummed frame and
 * passes it to onFrame. onFrame drops disabled kinds, decodes the shorts, remembers the first
 * value per kind, turns the first version reply into the ready state, then routes the frame to the
 * attached CollectorCallback. The state field is shared: the handler, stopStream and onFrame all
 * write it, and the query methods read it.
 */
package com.dallatec.link;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallatec.link.data.CollectorCallback;
import com.dallatec.link.data.CollectorListener;
import com.dallatec.link.state.DeviceStateListener;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The collector protocol over any byte link. Both ways a frame is 0xAA, a kind byte, a length
 * byte, the payload and a checksum (the low byte of the sum of kind, length and payload). Payload
 * values are big-endian shorts, except the version text and the one-byte filter state.
 * <p>
 * The link reports itself on {@link #handler}: 6 connected (the handshake asks for the version;
 * its answer makes the link ready, state 0x10), 5 error, 4 device found.
 */
public abstract class BaseTransport {
    public static final int FRAME_START = 0xAA;
    public static final int KIND_ECG = 0x01;
    public static final int KIND_PARAMS = 0x02;
    public static final int KIND_DEVICE_INFO = 0x10;
    public static final int KIND_VERSION = 0x11;
    public static final int KIND_FILTER_STATE = 0x12;
    public static final int KIND_DEVICE_INDEX = 0x13;
    public static final int KIND_STOP = 0x14;
    public static final int CMD_VERSION = 0x81;
    public static final int CMD_FILTER_STATE = 0x82;
    public static final int CMD_FILTER_ON = 0x83;
    public static final int CMD_FILTER_OFF = 0x84;
    public static final int CMD_DEVICE_INFO = 0x86;
    public static final int CMD_DEVICE_PARAMS = 0x87;
    /**
     * State 0 means down, 1 means connected and waiting for the version reply, and this value
     * means ready.
     */
    public static final int STATE_READY = 0x10;

    public final Context context;
    public int state;
    public CollectorListener controlListener;
    public DeviceStateListener stateListener;
    private CollectorCallback callback;
    /**
     * Holds the bytes of an unfinished frame between dispatchData calls; its own monitor guards
     * it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final HashSet<Integer> disabled = new HashSet<Integer>();
    /**
     * Keyed by frame kind, filled in onFrame and read by readValue.
     */
    private final HashMap<Integer, Float> lastValues = new HashMap<Integer, Float>();
    private long readySince;
    private int frames;
    private int badFrames;

    /**
     * Bound to the main looper, so messages sent from any thread are handled on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    state = 1;
                    if (stateListener != null) {
                        stateListener.onConnected();
                    }
                    // The reply to this request, handled in onFrame, is what moves state from 1 to
                    // ready.
                    hasVersion();
                    break;
                case 5:
                    // Read before state is cleared, so the listener can tell a drop after ready
                    // (onLost) from a failed start (onFail).
                    boolean wasReady = state == STATE_READY;
                    state = 0;
                    if (stateListener != null) {
                        stateListener.onError();
                    }
                    if (controlListener != null) {
                        if (wasReady) {
                            controlListener.onLost();
                        } else {
                            controlListener.onFail();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public BaseTransport(Context context) {
        this.context = context;
    }

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isDeviceReady();

    public abstract void sendData(byte[] bytes);

    public void attach(CollectorCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends a command when the link is up; returns whether it went out.
     */
    final boolean command(int cmd, byte... payload) {
        // No frame is built when the link is down, so the caller learns from false that nothing
        // went out.
        if (!isConnected()) {
            return false;
        }
        sendData(frame(cmd, payload));
        return true;
    }

    /**
     * The length is one byte, so the payload must stay within 255 bytes. Example: frame(0x81)
     * gives AA 81 00 81, because the checksum is the low byte of 0x81 + 0.
     */
    public static byte[] frame(int kind, byte... payload) {
        byte[] out = new byte[payload.length + 4];
        out[0] = (byte) FRAME_START;
        out[1] = (byte) kind;
        out[2] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 3, payload.length);
        int sum = 0;
        // The sum covers the kind, length and payload bytes and skips the start and checksum
        // bytes. Adding signed bytes still yields the correct low byte.
        for (int i = 1; i < out.length - 1; i++) {
            sum += out[i];
        }
        out[out.length - 1] = (byte) sum;
        return out;
    }

    /**
     * This only sends the request and returns whether it was sent. The version itself arrives
     * later through onVersion.
     */
    public boolean hasVersion() {
        return command(CMD_VERSION);
    }

    /**
     * The answer comes back later through onFilterState. The return value says only that the
     * request was sent.
     */
    public boolean isFilterOn() {
        return command(CMD_FILTER_STATE);
    }

    public boolean enableFilter() {
        return command(CMD_FILTER_ON);
    }

    public boolean disableFilter() {
        return command(CMD_FILTER_OFF);
    }

    public boolean pollDeviceInfo() {
        return command(CMD_DEVICE_INFO);
    }

    public boolean pollDeviceParams() {
        return command(CMD_DEVICE_PARAMS);
    }

    /**
     * This and isInitialized turn true only after a version reply arrives on a connected link.
     */
    public boolean isStarted() {
        return state == STATE_READY;
    }

    public boolean isAttached() {
        return isConnected();
    }

    public boolean isInitialized() {
        return state == STATE_READY;
    }

    public boolean isPluggedIn() {
        return isDeviceReady();
    }

    /**
     * Ends the stream: the link closes and the protocol starts over.
     */
    public void stopStream() {
        // The buffer is cleared so a partial frame from the old stream can't join bytes from the
        // next one.
        state = 0;
        synchronized (received) {
            received.reset();
        }
        disconnect();
        if (stateListener != null) {
            stateListener.onStop();
        }
    }

    /**
     * Packets of a disabled kind are dropped.
     */
    public void setChannelEnabled(int kind, boolean enabled) {
        synchronized (disabled) {
            if (enabled) {
                disabled.remove(kind);
            } else {
                disabled.add(kind);
            }
        }
    }

    /**
     * The first value of the last packet of that kind, or 0.
     */
    public float readValue(int kind) {
        synchronized (lastValues) {
            Float value = lastValues.get(kind);
            return value == null ? 0 : value;
        }
    }

    public String describeSource() {
        return "frames:" + frames + ",bad:" + badFrames;
    }

    /**
     * Milliseconds since the link became ready, 0 while it is not.
     */
    public long getTimestamp() {
        // Example: 1500 ms after the version reply made the link ready, this returns 1500.
        return state == STATE_READY ? System.currentTimeMillis() - readySince : 0;
    }

    /**
     * Takes bytes from the link and hands on every whole frame; a frame with a wrong checksum is
     * skipped a byte at a time until the next good one.
     */
    public void dispatchData(byte[] data, int length) {
        // The lock is held while onFrame runs, so callbacks run inside it and concurrent calls are
        // handled one after another.
        synchronized (received) {
            received.write(data, 0, length);
            byte[] buf = received.toByteArray();
            int pos = 0;
            // Four bytes is the smallest frame, one with an empty payload.
            while (buf.length - pos >= 4) {
                // Bytes in front of a start byte are noise and are skipped.
                if ((buf[pos] & 0xFF) != FRAME_START) {
                    pos++;
                    continue;
                }
                int len = buf[pos + 2] & 0xFF;
                // The frame is incomplete, so the loop stops and the bytes from pos on are kept
                // for the next call.
                if (buf.length - pos < len + 4) {
                    break;
                }
                int sum = 0;
                for (int i = pos + 1; i < pos + 3 + len; i++) {
                    sum += buf[i];
                }
                // Moving on by one byte lets a real frame start inside the rejected bytes.
                if ((byte) sum != buf[pos + 3 + len]) {
                    badFrames++;
                    pos++;
                    continue;
                }
                byte[] payload = new byte[len];
                System.arraycopy(buf, pos + 3, payload, 0, len);
                pos += len + 4;
                frames++;
                // Now that pos is past the frame, pos - len - 3 points back at its kind byte. A
                // frame at p with len 2 gives pos = p + 6 and kind index p + 1.
                onFrame(buf[pos - len - 3] & 0xFF, payload);
            }
            // Only the unconsumed tail stays buffered, so a frame split across reads is joined on
            // the next call.
            received.reset();
            received.write(buf, pos, buf.length - pos);
        }
    }

    private void onFrame(int kind, byte[] payload) {
        synchronized (disabled) {
            if (disabled.contains(kind)) {
                return;
            }
        }
        // If the payload has an odd length, its last byte goes into no short.
        short[] values = new short[payload.length / 2];
        for (int i = 0; i < values.length; i++) {
            // The high byte keeps its sign and the low byte is masked. For example, 01 2C gives
            // 300 and FF FE gives -2.
            values[i] = (short) ((payload[2 * i] << 8) | (payload[2 * i + 1] & 0xFF));
        }
        if (values.length > 0) {
            synchronized (lastValues) {
                lastValues.put(kind, (float) values[0]);
            }
        }
        // Only the first version frame on a connected link does this. readySince is the base for
        // getTimestamp.
        if (kind == KIND_VERSION && state != STATE_READY && isConnected()) {
            state = STATE_READY;
            readySince = System.currentTimeMillis();
            if (stateListener != null) {
                stateListener.onReady();
            }
            if (controlListener != null) {
                controlListener.onRetry();
            }
        }
        // A local copy stays the same even if attach runs between the null check and the calls
        // below.
        CollectorCallback cb = callback;
        if (cb == null) {
            return;
        }
        switch (kind) {
            case KIND_ECG:
                cb.onFiltered(values);
                break;
            case KIND_PARAMS:
                // The parameter text is passed byte by byte as unsigned values rather than as
                // shorts.
                short[] chars = new short[payload.length];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (short) (payload[i] & 0xFF);
                }
                cb.onRawData(chars);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                cb.onChannelData(kind, values);
                break;
            case KIND_DEVICE_INFO:
                cb.onDeviceInfo(values);
                break;
            case KIND_VERSION:
                // Decoded with the platform's default charset.
                cb.onVersion(new String(payload));
                break;
            case KIND_FILTER_STATE:
                // An empty payload counts as filter off.
                cb.onFilterState(payload.length > 0 && payload[0] != 0);
                break;
            case KIND_DEVICE_INDEX:
                // An empty payload gives index 0.
                cb.onDeviceIndex(values.length > 0 ? values[0] : 0);
                break;
            case KIND_STOP:
                cb.onStop();
                break;
            default:
                break;
        }
    }
}
