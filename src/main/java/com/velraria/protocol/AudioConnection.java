/*
 * Manages a connection to an audio device through an AudioIo engine, whose decoder and encoder
 * streams serve as input and output. start launches a read thread that pulls bytes and feeds them
 * to a PacketDecoder; between reads it sends keep-alives or checks handshake timeouts, and writes
 * are queued to a Handler. connectDevice sets STATE_STARTING, the engine's data-flowing callback
 * moves to STATE_HANDSHAKE, timeouts step through STATE_ESTABLISHED, and a qualifying packet
 * reaches STATE_CONNECTED. From then on, packets go to eventSink and levelListener. Timeout checks
 * run only on the read thread, so the handshake advances only after start.
 */
package com.velraria.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalravik.io.stream.AudioIo;
import com.dalravik.io.stream.DeviceProfile;
import com.dalravik.io.stream.TimedEntry;
import com.dalravik.io.packet.PacketDecoder;
import com.dalravik.io.packet.PacketHandler;
import com.b.filelog.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 音频设备连接管理类
 * 负责与音频设备的通信，包括握手流程、状态管理、数据收发等
 */
public final class AudioConnection {
   

    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * 数据包解码器
     * 用于将接收到的字节流解析成不同类型的数据包
     */
    private PacketDecoder decoder;
    /**
     * 音频状态监听器
     * 接收连接状态变化和事件通知
     */
    AudioListener listener;
    private AudioListener getListener() {
        return listener;
    }
    private void setListener(AudioListener listener) {
        this.listener = listener;
    }
    /**
     * 连接状态相关常量
     * 定义了连接建立过程中的各个状态
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_HANDSHAKE = 2;
    public static final int STATE_SENDING = 3;
    public static final int STATE_WAITING = 4;
    public static final int STATE_CONNECTING = 5;
    public static final int STATE_ESTABLISHED= 6;
    public static final int STATE_CONNECTED  = 7;
    /**
     * States are ordered numerically: isConnecting treats STATE_HANDSHAKE through
     * STATE_ESTABLISHED as in progress, and checkConnectionTimeout ignores anything at or below
     * STATE_STARTING.
     */
    private int state = STATE_STOPPED;

    public static final int MODE_NONE = 0;
    public static final int MODE_DEVICE = 1;
    /**
     * Decides what a 3000 ms handshake timeout does: MODE_DEVICE fails the connection, and
     * MODE_NONE advances to the next handshake step.
     */
    private int deviceMode = MODE_NONE;

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_RETRY = 1;
    
    /**
     * 连接相关常量
     * 定义了连接重试的超时时间
     */

    public static final int CONNECT_TIMEOUT_MS = 3000;
    public static final int RETRY_TIMEOUT_MS = 3000;
    /**
     * Start of the current handshake step's 3000 ms window; it is reset whenever the handshake
     * starts or advances.
     */
    private long lastAttemptTime = 0;
    private long connectStartTime = 0;
    /**
     * 运行状态标志
     */
    volatile boolean running = false;
    /**
     * 读取间隔时间(毫秒)
     */
    long readIntervalMs = 50;

    private void setReadIntervalMs(long readIntervalMs) {
        this.readIntervalMs = readIntervalMs;
    }

    /**
     * 核心组件
     */
    AudioIo engine;
    /**
     * The read loop keeps going only while this still names its own thread, and only that thread
     * runs the exit cleanup. A thread left over from before a stop and restart therefore exits
     * quietly.
     */
    private volatile Thread readThread;
    private CommandCallback getLevelListener() {
        return levelListener;
    }
    public final void setLevelListener(CommandCallback levelListener) {
        synchronized (callbackLock) {
            this.levelListener = levelListener;
        }
    }

    private ParseListener getEventSink() {
        return eventSink;
    }
    private void setEventSink(ParseListener eventSink) {
        this.eventSink = eventSink;
    }

    // 嵌套类/接口实例
    private FrameDecoder wakeSignal = new FrameDecoder();
    /**
     * Selects both the handshake command (COMMAND_START when true, COMMAND_STOP when false) and
     * the rule that completes the connection in onPacket.
     */
    boolean altPayload = false;
    /**
     * Index of the LEVEL_PAIRS pair that the first handshake step uses.
     */
    int startPoint = 0;
    // 每两项为一组：输出高电平、输入高电平
    static final boolean[] LEVEL_PAIRS = {true, true, true, false, false, true, false, false};
    /**
     * True only while the last packet handled in the connected state was audio (type 0x00); it
     * gates the 500 ms keep-alive.
     */
    boolean audioReady = false;
    long lastKeepAliveTime = 0;
    int[] channelLimits = {65535, 65535, 65535};
    /**
     * A stall during STATE_STARTING counts as a failed connect and a stall after connecting counts
     * as a disconnect. A stall in mid-handshake is ignored, which leaves the timeout checks in
     * charge.
     */
    AudioIo.StateCallback engineCallback = new AudioIo.StateCallback() {
        @Override
        public void onDataStalled() {
            if (state == STATE_STARTING) {
                disconnectWithFailure();
            } else if (isConnected()) {
                disconnectAndNotify();
            } else if (isConnecting()) {
            }
        }

        @Override
        public void onDataFlowing() {
            // Flowing data is what moves a pending connect from STATE_STARTING to the first
            // handshake step.
            if (state == STATE_STARTING) {
                lastAttemptTime = System.currentTimeMillis();
                setStateAndSend(STATE_HANDSHAKE, getCommandBytes());
            }
        }
    };

    private static void initialize() {
    }

    /**
     * 构造函数
     * 初始化音频引擎、解码器等核心组件
     
     */
    AudioConnection() {
        // 初始化音频引擎
        engine = new AudioIo();
        engine.lastDataTime = System.currentTimeMillis();
        engine.callback = engineCallback;

        // 设置输入输出流
        inputStream = engine.decoder.decoder;
        outputStream = engine.decoder.encoder;

        // 初始化数据包解码器
        decoder = new PacketDecoder(wakeSignal);
        decoder.handler = dataCallback;
        state = STATE_STOPPED;
    }
    ParseListener eventSink;
    private CommandCallback levelListener;
    private int pendingFrames = 0;
    private int pendingAction = 0;
    private long bytesRead = 0;

    // 同步锁对象
    Object callbackLock = new Object();
    /**
     * Each pass reads up to 1024 bytes and decodes them. While still running, it then sends a
     * keep-alive if connected or runs the timeout check if handshaking, and finally sleeps to fill
     * out readIntervalMs.
     */
    Runnable readLoop = new Runnable() {
        @Override
        public void run() {
            long lastTime = System.currentTimeMillis();
            bytesRead = 0;
            byte[] readBuffer = new byte[1024 * 1]; // 1KB缓冲区

            while (running && readThread == Thread.currentThread()) {
                long loopStart = System.currentTimeMillis();

                try {
                    // 读取可用数据
                    int available = inputStream.read(readBuffer);
                    if (available > 0) {
                        // 拷贝有效数据
                        byte[] data = new byte[available];
                        // The decoder gets a new array holding exactly the bytes read, so the next
                        // read into readBuffer cannot alter data already passed on.
                        System.arraycopy(readBuffer, 0, data, 0, available);
                        // 更新读取统计
                        bytesRead += available;

                        // 解析数据包
                        decoder.decode(data, available);
                    }

                    // 超过1秒时更新计时起点
                    long currentTime = System.currentTimeMillis();
                    if (((currentTime - lastTime) / 1000.0f) > 1) {
                        lastTime = currentTime;
                    }
                } catch (IOException e) {
                    // A failed read is only printed; the loop still runs its state checks and
                    // sleep.
                    e.printStackTrace();
                }

                // 连接状态检查
                if (running) {
                    if (isConnected()) { // STATE_CONNECTED
                        if (audioReady && System.currentTimeMillis() - lastKeepAliveTime >= 500) {
                            try {
                                sendBytes(null);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            lastKeepAliveTime = System.currentTimeMillis();
                        }
                    } else if (isConnecting()) {
                        // Runs on every pass, so during a handshake step the current command is
                        // resent about every 50 ms until that step's 3000 ms window ends.
                        checkConnectionTimeout();
                    }
                }

                // 计算需要等待的时间
                if (running) {
                    long processingTime = System.currentTimeMillis() - loopStart;
                    // Example: a pass that took 12 ms sleeps 38 ms, while one that took 50 ms or
                    // more goes straight on to the next pass.
                    long waitTime = readIntervalMs - processingTime;
                    if (waitTime > 0) {
                        try {
                            Thread.sleep(waitTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                    }
                }
            }

            // 线程结束后清理
            synchronized (AudioConnection.this) {
                if (readThread == Thread.currentThread()) {
                    engine.stop();
                    state = STATE_STOPPED;
                    dataCallback.onReset();
                    pendingFrames = 0;
                }
            }
        }
    };
    long lastTickTime = 0;

    /**
     * Writes run one message at a time on the Looper of the thread that built this object. Callers
     * do not wait for the output stream, and write errors are only printed.
     */
    Handler writeHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            byte[] data = (byte[]) message.obj;
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private boolean isRunning() {
        return running;
    }

    /**
     * Does nothing if already running. Otherwise it resets the state, starts the engine and
     * launches a fresh read thread, which replaces any earlier one.
     */
    public final synchronized void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        state = STATE_STOPPED;
        engine.start();
        readThread = new Thread(readLoop, "YK-AudioService-readBytes");
        readThread.start();
    }

    /**
     * Clearing running makes the read loop exit and run its cleanup; a connected link also gets an
     * onDisconnected notice.
     */
    public final synchronized void stop() {
        if (!this.running) {
            return;
        }
        this.running = false;
        engine.stop();

        if (isConnected()) {
            disconnectAndNotify();
        }
    }

    public final synchronized boolean isConnected() {
        if (state == STATE_CONNECTED) {
            return true;
        }
        return false;
    }


    final synchronized boolean isConnecting() {
        if (state > STATE_STARTING && state < STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Sets STATE_STOPPED before calling stop, so stop's isConnected check is false and the
     * listener hears only this notice. If running is already false, stop returns at once.
     */
    private synchronized void disconnectAndNotify() {
        state = STATE_STOPPED;
        stop();
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    private synchronized void disconnectWithFailure() {
        state = STATE_STOPPED;
        stop();
        if (listener != null) {
            listener.onConnectFailed();
        }
    }

    /**
     * Returns early for STATE_STOPPED, STATE_STARTING or connected. Once 3000 ms have passed since
     * lastAttemptTime, deviceMode chooses between advancing and failing. Until then it re-applies
     * the current step's levels and resends its command.
     */
    private synchronized void checkConnectionTimeout() {
        if (state <= STATE_STARTING) {
            return;
        }
        if (isConnected()) {
            return;
        }
        if (System.currentTimeMillis() - lastAttemptTime >= 3000L) {
            switch (deviceMode) {
                case MODE_NONE:
                    advanceHandshake();
                    return;
                case MODE_DEVICE:
                    disconnectWithFailure();
                    return;
                default:
                    return;
            }
        }
        if (isConnecting()) {
            setStateAndSend(state, getCommandBytes());
        }
    }

    /**
     * From STATE_HANDSHAKE through STATE_CONNECTING it moves up one step and restarts the window;
     * from STATE_ESTABLISHED it gives up. In MODE_NONE a handshake therefore fails after five
     * windows, about 15000 ms, unless a packet connects it first.
     */
    private void advanceHandshake() {
        if (state == STATE_ESTABLISHED) {
            disconnectWithFailure();
            return;
        }
        if (state > STATE_STARTING && state < STATE_ESTABLISHED) {
            new StringBuilder("checkConnectingState----state=").append(state);
            setStateAndSend(++state, getCommandBytes());
            lastAttemptTime = System.currentTimeMillis();
        }
    }

    /**
     * Queues data for writeHandler and returns at once; the actual write, and any IOException,
     * happen later on the Handler's thread.
     */
    public final void sendBytes(byte[] data) throws IOException {
        writeHandler.obtainMessage(0, data).sendToTarget();
    }

    /**
     * Passes the engine's current profile to copyFrom on a fresh DeviceProfile from
     * fromCurrentDevice, then reports that profile to the listener.
     */
    private synchronized void onConnected() {
        state = STATE_CONNECTED;
        DeviceProfile current = engine.deviceProfile;
        DeviceProfile profile = DeviceProfile.fromCurrentDevice();
        profile.copyFrom(current);
        new StringBuilder("connected----deviceinfo:").append(profile.toString());
        if (listener != null) {
            listener.onDeviceConnected(profile);
        }
    }

    private void startHandshake() {
        lastAttemptTime = System.currentTimeMillis();
        setStateAndSend(STATE_HANDSHAKE, getCommandBytes());
    }

    /**
     * When connected, the packet type picks the eventSink or levelListener call. While
     * handshaking, a packet may complete the connection. In STATE_STOPPED or STATE_STARTING
     * packets are dropped.
     */
    PacketHandler dataCallback = new PacketHandler() {
        @Override
        public final void onReset() {
        }

        @Override
        public final void onPacket(int type, short[] data) {
            if (type == 0x10) {
                Log.e("AudioService", "splitedOne -- type=" + type);
            }
            if (data == null) {
                return;
            }

            if (isConnected()) {
                // Reset on every packet, even when eventSink is null, so only an audio packet
                // re-enables the keep-alive.
                audioReady = false;
                if (eventSink != null) {
                    switch (type) {
                        case 0x00: // 音频数据
                            eventSink.onAudioData(data);
                            audioReady = true;
                            break;
                        case 0x10: {
                            CommandCallback callback;
                            // Reads the listener under callbackLock but calls it outside the lock,
                            // so a slow callback does not block setLevelListener.
                            synchronized (callbackLock) {
                                callback = levelListener;
                            }
                            if (callback != null) {
                                callback.onAnswer(data[0]);
                            }
                            break;
                        }
                        case 0x11:
                            eventSink.onLevel(data[0]);
                            break;
                        case 0x12:
                            // The cast keeps only the low 8 bits of the short.
                            eventSink.onSn1((byte) (data[0] & 0xff));
                            break;
                        case 0x13:
                            eventSink.onSn2((byte) (data[0] & 0xff));
                            break;
                        case 0x14:
                            eventSink.onSn3((byte) (data[0] & 0xff));
                            break;
                        case 0x15:
                            eventSink.onSn4((byte) (data[0] & 0xff));
                            break;
                        case 0x16:
                            // Example: data[0] of 0x25 gives 5 from its low nibble and 37 % 10 = 7
                            // from its low byte, so the text is "5.7".
                            String text = (data[0] & 0xf) % 10 + "." + (data[0] & 0xff) % 10;

                            eventSink.onText(text);
                            break;
                        case 0x17:
                            eventSink.onFlag((data[0] & 0xff) == 0);
                            break;
                        case 0x1e:
                            eventSink.onType(data[0]);
                            break;
                        default:
                            break;
                    }
                }
            } else if (isConnecting()) {
                // With altPayload set, any non-null packet completes the handshake; otherwise only
                // a type 0x10 packet does.
                if (altPayload) {
                    onConnected();
                } else {
                    if (type == 0x10) {
                        onConnected();
                    }
                }
            }
        }
    };
    public final void setAltPayload(boolean isSave4Send) {
        this.altPayload = isSave4Send;
    }


    private byte[] getCommandBytes() {
        if (altPayload) {
            return AudioCommands.COMMAND_START;
        } else {
            return AudioCommands.COMMAND_STOP;
        }
    }

    /**
     * Example: outputHigh false and inputHigh true match pair 2.
     */
    private void findStartPoint(boolean outputHigh, boolean inputHigh) {
        for (int i = 0; i < 4; i++) {
            if (LEVEL_PAIRS[i * 2] == outputHigh && LEVEL_PAIRS[i * 2 + 1] == inputHigh) {
                startPoint = i;
                return;
            }
        }
    }

    // 握手各步骤依次切换输出/输入电平组合
    private void applyStep(int newState) {
        // Maps steps 2 to 5 onto the four pairs, starting at startPoint. Example with startPoint
        // 2: STATE_HANDSHAKE uses pair 2, then 3, 0 and 1, so each step tries a different
        // combination. STATE_ESTABLISHED applies no pair.
        if (newState >= STATE_HANDSHAKE && newState <= STATE_CONNECTING) {
            int index = (newState - 2 + startPoint) % 4;
            engine.setSignalFlags(LEVEL_PAIRS[index * 2], LEVEL_PAIRS[index * 2 + 1]);
            new StringBuilder("getStep----newstate=").append(newState).append(",startPoint=").append(startPoint).append(",index=")
                    .append(index);
            new StringBuilder("getStep----output_high:").append(LEVEL_PAIRS[index * 2]).append(",input_high:").append(LEVEL_PAIRS[index * 2 + 1]);
        }
    }

    private synchronized void setStateAndSend(int newState, byte[] command) {
        state = newState;
        applyStep(newState);
        if (command != null) {
            sendSafely(command);
        }
    }

    private void sendSafely(byte[] data) {
        try {
            sendBytes(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendKeepAlive() {
        if (!audioReady) {
            return;
        }
        if (System.currentTimeMillis() - lastKeepAliveTime >= 500) {
            try {
                sendBytes(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lastKeepAliveTime = System.currentTimeMillis();
        }
    }

    /**
     * Points the decoder stream's read position at the newest ring-buffer slot and takes that
     * entry's timestamp; if the slot is empty, nothing changes.
     */
    private void syncReadPosition() {
        Decoder stream = engine.decoder.decoder;
        int latest = stream.buffer.latestIndex;
        TimedEntry entry = stream.buffer.get(latest);
        if (entry != null) {
            stream.lastTimestamp = entry.timestamp;
            stream.readIndex = latest;
        }
    }

    /**
     * A profile selects MODE_DEVICE, configures the engine and sets the starting pair; null
     * selects MODE_NONE and leaves startPoint as it was. In both cases the handshake begins once
     * the engine's onDataFlowing callback fires.
     */
    public final synchronized void connectDevice(DeviceProfile profile) {
        if (profile != null) {
            deviceMode = MODE_DEVICE;
            state = STATE_STARTING;
            new StringBuilder("connectAudioDevice--------------audioDevice:").append(profile.toString());
            engine.applyProfile(profile);
            findStartPoint(profile.outputHigh, profile.inputHigh);
            state = STATE_STARTING;
        }else {
            deviceMode = MODE_NONE;
            state = STATE_STARTING;
        }

        connectStartTime = System.currentTimeMillis();
        new StringBuilder("connectAudioDevice connectStartTime=").append(connectStartTime);
    }

}
