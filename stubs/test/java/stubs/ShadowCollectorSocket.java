package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Joins a classic Bluetooth socket to the stand-in collector: once connected, the collector's
 * frames come in through the socket's input and what the app writes goes to the collector.
 */
@Implements(BluetoothSocket.class)
public class ShadowCollectorSocket extends ShadowBluetoothSocket {

    /**
     * The device shadow hands out one socket; once closed, the next connect gets a fresh one.
     */
    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        ShadowBluetoothDevice.reset();
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        final StandInCollector collector = StandInCollector.current;
        if (collector == null || collector.silent) {
            throw new IOException("no collector in range");
        }
        super.connect();
        collector.attach(new StandInCollector.Output() {
            public void send(byte[] frame) throws IOException {
                getInputStreamFeeder().write(frame);
            }

            public void close() throws IOException {
                getInputStreamFeeder().close();
            }
        });
        final PipedInputStream sink = getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (true) {
                try {
                    int n = sink.read(buffer);
                    if (n < 0) {
                        return;
                    }
                    collector.receive(buffer, n);
                } catch (IOException e) {
                    // a piped stream whose last writer thread ended: wait for the next write
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "ShadowCollectorSocket");
        reader.setDaemon(true);
        reader.start();
    }
}
