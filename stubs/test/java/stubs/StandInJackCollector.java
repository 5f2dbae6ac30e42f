package stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for an ECG collector on the headset jack (a device, not to be had here). It feeds the
 * phone's AudioRecord, in real time at 44.1 kHz, with what such a collector sends by the jack
 * modem: Manchester half-bits of two samples (a positive sample is high), one-pairs as sync and
 * idle, bytes with a zero start pair, eight data pairs LSB first and a one stop pair, and 4-byte
 * packets FF, header, low, checksum. It answers the handshake in the order the phone waits for it
 * (an answer, its device type, the four serial-number parts), over and over, each time followed
 * by a second's worth of ECG sample packets.
 */
public final class StandInJackCollector implements ShadowAudioRecord.AudioRecordSource {
    static final short HIGH = 12000;
    public int deviceType = 1;
    /** The four serial-number parts the collector holds, as CommandBuilder.buildCommand packs them. */
    public byte[] serial = com.velraria.protocol.CommandBuilder.buildCommand(1, 16, 12, 345);
    /** Sends nothing, as a collector that is off. */
    public volatile boolean silent;
    /** Values (-2048..2047) to send before the synthetic ECG; CORRUPT sends one packet with a bad checksum. */
    public static final short CORRUPT = Short.MIN_VALUE;
    /** Samples from beat to beat of the synthetic ECG (80 at 200 Hz: 150 a minute). */
    public static volatile int beatSamples = 80;
    public final java.util.concurrent.ConcurrentLinkedQueue<Short> script = new java.util.concurrent.ConcurrentLinkedQueue<Short>();

    private final java.util.ArrayDeque<Boolean> halfBits = new java.util.ArrayDeque<Boolean>();
    private long sent;
    private long start;
    private int sample;

    public static void install(final StandInJackCollector collector) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return collector;
            }
        });
    }

    /** The ECG value (-2048..2047) the collector sends as sample n. */
    public static short ecg(long n) {
        double t = (n % beatSamples) / 100.0;
        return (short) (700 * Math.exp(-Math.pow((t - 0.1) / 0.012, 2)));
    }

    private void pair(boolean one) {
        halfBits.add(!one);
        halfBits.add(one);
    }

    private void idle(int pairs) {
        for (int i = 0; i < pairs; i++) {
            pair(true);
        }
    }

    private void packet(int header, int low) {
        packet(header, low, false);
    }

    private void packet(int header, int low, boolean corrupt) {
        int check = (header + low + (corrupt ? 1 : 0)) & 0xFF;
        for (int b : new int[] { 0xFF, header & 0xFF, low & 0xFF, check == 0xFF ? 0xFE : check }) {
            pair(false);
            for (int i = 0; i < 8; i++) {
                pair(((b >> i) & 1) == 1);
            }
            pair(true);
        }
    }

    private void refill() {
        idle(12);
        packet(0x80, 0);
        idle(12);
        packet(0xF0, deviceType);
        idle(12);
        packet(0x90, serial[0]);
        packet(0x98, serial[1]);
        packet(0xA0, serial[2]);
        packet(0xA8, serial[3]);
        for (int i = 0; i < 100; i++) {
            idle(12);
            boolean scripted = !script.isEmpty();
            short value = scripted ? script.poll() : ecg(sample++);
            int x = (value == CORRUPT ? 0 : value) + 2048;
            packet((x >> 7) & 0x1F, x & 0x7F, value == CORRUPT);
        }
    }

    @Override
    public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
        if (start == 0) {
            start = System.currentTimeMillis();
        }
        long due = (System.currentTimeMillis() - start) * 44100 / 1000;
        while (due - sent < size) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            due = (System.currentTimeMillis() - start) * 44100 / 1000;
        }
        for (int i = 0; i < size; i += 2) {
            if (halfBits.isEmpty()) {
                refill();
            }
            short level = silent ? 0 : (halfBits.poll() ? HIGH : (short) -HIGH);
            buffer[offset + i] = level;
            if (i + 1 < size) {
                buffer[offset + i + 1] = level;
            }
        }
        sent += size;
        return size;
    }
}
