package com.remote.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the socket client library the USB link is built on (not to be had here): a TCP
 * client that connects on its own thread, hands each read to its listener and writes what it is
 * given.
 */
public final class SocketClient {
    public interface Listener {
        void onConnected();

        void onData(byte[] data, int length);

        void onClosed();
    }

    private final String host;
    private final int port;
    private final Listener listener;
    private volatile Socket socket;

    public SocketClient(String host, int port, Listener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket(host, port);
                    socket = s;
                    listener.onConnected();
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        listener.onData(buffer.clone(), n);
                    }
                } catch (IOException e) {
                    // the connection failed or ended
                }
                socket = null;
                listener.onClosed();
            }
        }, "SocketClient").start();
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void write(byte[] data) {
        Socket s = socket;
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
