package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dallatec.link.BaseTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for an ECG collector (a device, not to be had here), reached over classic Bluetooth
 * (ShadowCollectorSocket), Bluetooth LE (ShadowCollectorGatt) or the USB bridge socket
 * ({@link #serveUsb}). It answers the BaseTransport commands and, once asked for its version,
 * streams a one-lead synthetic ECG at 500 Hz (75 beats a minute) with a battery, temperature and
 * accelerometer packet every second, all from one writer thread.
 */
public final class StandInCollector {
    public interface Output {
        void send(byte[] frame) throws IOException;

        /** Ends the link from the collector's side. */
        default void close() throws IOException {
        }
    }

    /** The collector the next link reaches; a test sets it up. */
    public static volatile StandInCollector current;

    public String version = "1.7";
    /** The device-parameter text; null: the collector has none to give. */
    public String params = "B09-170001";
    /** One lead, 500 Hz, lead rate 200, work mode A04, record index 1. */
    public short[] deviceInfo = { 0, 4, 0, 0, 0, 1 };
    /** Answer nothing at all, as a collector that is off. */
    public volatile boolean silent;
    public volatile boolean filterOn;
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
    private volatile Output output;
    private volatile boolean streaming;
    private Thread writer;
    private ServerSocket server;

    /** The ECG value of sample i. */
    public static short ecg(long i) {
        double t = (i % 400) / 500.0;
        return (short) (2048 + 800 * Math.exp(-Math.pow((t - 0.1) / 0.012, 2)) + 200 * Math.exp(-Math.pow((t - 0.35) / 0.04, 2)));
    }

    public synchronized void attach(Output out) {
        output = out;
        streaming = false;
        if (writer == null) {
            writer = new Thread(this::write, "StandInCollector");
            writer.setDaemon(true);
            writer.start();
        }
    }

    /** The link drops, as when the collector goes out of range. */
    public synchronized void detach() throws IOException {
        Output out = output;
        output = null;
        streaming = false;
        if (out != null) {
            out.close();
        }
    }

    /** Takes command bytes from the link. */
    public void receive(byte[] data, int length) {
        for (int i = 0; i + 3 < length; ) {
            if ((data[i] & 0xFF) != BaseTransport.FRAME_START) {
                i++;
                continue;
            }
            int cmd = data[i + 1] & 0xFF;
            i += 4 + (data[i + 2] & 0xFF);
            commands.add(cmd);
            if (!silent) {
                answer(cmd);
            }
        }
    }

    private void answer(int cmd) {
        switch (cmd) {
            case BaseTransport.CMD_VERSION:
                // the answer to the handshake, then the collector announces itself
                replies.add(BaseTransport.frame(BaseTransport.KIND_VERSION, version.getBytes()));
                replies.add(BaseTransport.frame(BaseTransport.KIND_DEVICE_INFO, shorts(deviceInfo)));
                if (params != null) {
                    replies.add(BaseTransport.frame(BaseTransport.KIND_PARAMS, (params + "\0").getBytes()));
                }
                streaming = true;
                break;
            case BaseTransport.CMD_FILTER_ON:
            case BaseTransport.CMD_FILTER_OFF:
                filterOn = cmd == BaseTransport.CMD_FILTER_ON;
                replies.add(BaseTransport.frame(BaseTransport.KIND_FILTER_STATE, (byte) (filterOn ? 1 : 0)));
                break;
            case BaseTransport.CMD_FILTER_STATE:
                replies.add(BaseTransport.frame(BaseTransport.KIND_FILTER_STATE, (byte) (filterOn ? 1 : 0)));
                break;
            case BaseTransport.CMD_DEVICE_INFO:
                replies.add(BaseTransport.frame(BaseTransport.KIND_DEVICE_INFO, shorts(deviceInfo)));
                break;
            case BaseTransport.CMD_DEVICE_PARAMS:
                if (params != null) {
                    replies.add(BaseTransport.frame(BaseTransport.KIND_PARAMS, (params + "\0").getBytes()));
                }
                break;
            default:
                break;
        }
    }

    static byte[] shorts(short... values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            out[2 * i] = (byte) (values[i] >> 8);
            out[2 * i + 1] = (byte) values[i];
        }
        return out;
    }

    private void write() {
        long sample = 0;
        long start = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(20);
                Output out = output;
                if (out == null) {
                    replies.clear();
                    start = System.currentTimeMillis();
                    continue;
                }
                for (byte[] reply; (reply = replies.poll()) != null; ) {
                    out.send(reply);
                }
                if (!streaming) {
                    start = System.currentTimeMillis() - sample * 2;
                    continue;
                }
                for (long due = (System.currentTimeMillis() - start) / 2; sample < due; sample++) {
                    out.send(BaseTransport.frame(BaseTransport.KIND_ECG, shorts(ecg(sample))));
                    if (sample % 500 == 0) {
                        out.send(BaseTransport.frame(6, shorts((short) 87, (short) 365, (short) 10, (short) 20, (short) 256)));
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                output = null;
            }
        }
    }

    /**
     * Listens for the USB bridge socket on this machine and serves each connection.
     */
    public synchronized int serveUsb() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    OutputStream out = socket.getOutputStream();
                    attach(new Output() {
                        public void send(byte[] frame) throws IOException {
                            out.write(frame);
                        }

                        public void close() throws IOException {
                            socket.close();
                        }
                    });
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[256];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        receive(buffer, n);
                    }
                    output = null;
                    streaming = false;
                }
            } catch (IOException e) {
                // the server was closed
            }
        }, "StandInCollectorUsb");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public synchronized void close() throws IOException {
        detach();
        if (writer != null) {
            writer.interrupt();
            writer = null;
        }
        if (server != null) {
            server.close();
        }
    }

    /** Plugs the USB bridge in or out, and Android announces it when announce is set. */
    public static void plugUsb(Context context, boolean in, boolean announce) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        if (in) {
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
        } else {
            shadowOf(usb).removeUsbDevice(device);
        }
        if (announce) {
            context.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED));
        }
    }
}
