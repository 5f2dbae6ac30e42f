/*
 * Drives a device attached through the headset jack as a single shared instance that wires three
 * parts together. A HeadsetMonitor reports plug changes, an AudioConnection exchanges command
 * frames, and a ParseListener stores the decoded type and SN bytes into shared fields. When the
 * monitor reports both flags set, the queue starts, the music volume is set and the device
 * connects; a successful connect hands discovery to DeviceInfoHandler, which uses sendAndWait,
 * readAllSn and verifySn. Commands are serialized on lock, SN bytes are guarded by snLock, and
 * status goes to the optional handler as messages.
 */
package com.velraria.protocol;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.dallatec.audio.EcgConfig;
import com.dalravik.io.stream.DeviceProfile;
import com.dalravik.io.stream.DeviceRegistry;
import com.dalravik.io.stream.TimedEntry;

import java.io.Closeable;
import java.io.IOException;

/**
 * Device manager for devices attached through the headset jack.
 * Combines audio queue communication, headset monitoring,
 * and reading of the device's type and serial number.
 *
 * Lifecycle: call close() when done.
 */
public final class HeadsetDeviceManager implements AudioCommands, Closeable {

    /**
     * Created lazily by getInstance; later calls reuse it.
     */
    private static HeadsetDeviceManager instance;

    /**
     * Serializes sendAndWait so that only one DeviceSession is installed as the queue's level
     * listener at a time.
     */
    private Object lock = new Object();
    public AudioConnection commandQueue;
    public HeadsetMonitor headsetMonitor;

    Context context;
    public Handler handler;

    /**
     * A type of -1 is treated as not yet received by every polling loop here.
     */
    public DeviceInfo deviceState = new DeviceInfo();
    public DataListener listener;
    /**
     * Read by DeviceInfoHandler; when false, a connect still posts its status but no discovery
     * runs.
     */
    public boolean enabled = true;

    /**
     * Handler's no-argument constructor binds to the Looper of the thread that builds the manager,
     * so the first getInstance call must run on a thread that has one.
     */
    private Handler infoHandler = new DeviceInfoHandler(this);

    private final AudioListener queueCallback = new AudioListener() {

        @Override
        public final void onStart() {
        }

        @Override
        public final void onConnectFailed() {
            // A failed connect posts CODE_UNSUPPORTED with arg1 CODE_TIMEOUT.
            if (handler != null)
                handler.obtainMessage(
                        AudioStatusCodes.CODE_UNSUPPORTED, AudioStatusCodes.CODE_TIMEOUT,
                        0).sendToTarget();
        }

        @Override
        public final void onReset() {
        }

        @Override
        public final void onStop() {
        }

        @Override
        public final void onDeviceConnected(DeviceProfile paramAudioSet) {
            if (handler != null) {
                long millis = System.currentTimeMillis() - startTime;
                new StringBuilder("\u8fde\u63a5\u68c0\u6d4b\u65f6\u95f4\uff1a").append(millis)
                        .append("(ms)");
                // The connected DeviceProfile travels as the message's obj.
                handler.obtainMessage(
                        AudioStatusCodes.CODE_UNSUPPORTED, AudioStatusCodes.CODE_RETRY,
                        0, paramAudioSet).sendToTarget();
            }
            // Discovery is triggered even when no status handler is set; the message carries no
            // data.
            infoHandler.obtainMessage().sendToTarget();
        }

        @Override
        public final void onDisconnected() {
            // A disconnect posts CODE_UNSUPPORTED with arg1 CODE_DENIED and does not stop the
            // queue.
            if (handler != null)
                handler.obtainMessage(
                        AudioStatusCodes.CODE_UNSUPPORTED, AudioStatusCodes.CODE_DENIED,
                        0).sendToTarget();
        }

        @Override
        public final void onResume() {
        }
    };

    private final HeadsetMonitor.HeadsetListener headsetCallback = new HeadsetMonitor.HeadsetListener() {

        @Override
        public final void onHeadsetChanged(boolean paramBoolean1,
                                           boolean paramBoolean2) {
            // Connects only when both flags are true; every other combination stops the queue.
            if (paramBoolean1 && paramBoolean2) {
                if (handler != null) {
                    handler.obtainMessage(
                            AudioStatusCodes.CODE_DEVICE_LOST,
                            AudioStatusCodes.CODE_OK, 0).sendToTarget();
                }
                // Start time of the connect attempt, used later to measure how long discovery
                // took.
                startTime = System.currentTimeMillis();
                commandQueue.start();
                syncVolume();
                // Passes on whether the device info is already valid, for example after
                // startWithSn, before the device connects.
                commandQueue.setAltPayload(HeadsetDeviceManager.this.deviceState.isValid());
                commandQueue.connectDevice(audioSet);
            } else {
                commandQueue.stop();
                if (handler != null) {
                    handler.obtainMessage(AudioStatusCodes.CODE_DEVICE_LOST,
                            AudioStatusCodes.CODE_BUSY, 0).sendToTarget();
                }
            }
        }
    };
    AudioManager audioManager;
    public DeviceProfile audioSet = null;
    long startTime = 0L;

    /**
     * Only the first call's Context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static HeadsetDeviceManager getInstance(Context paramContext) {
        StringBuilder localStringBuilder = new StringBuilder(
                "getInstence  Version:");
        localStringBuilder.append(EcgConfig.getVersion());
        localStringBuilder.append(",lastEdit:");
        localStringBuilder.append(EcgConfig.getLastEdit());
        if (instance == null)
            instance = new HeadsetDeviceManager(paramContext);
        return instance;

    }

    private Handler getHandler() {
        return this.handler;
    }

    /**
     * Enables reading the device info after the device has connected.
     * Enabled by default.
     */
    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Get the device info reading state, default true.
     *
     * @return enabled flag
     */
    private boolean isEnabled() {
        return enabled;
    }

    /**
     * Set audio output specs for connecting.
     *
     * @param isUseHeadphone headphone mode
     * @param isForceSound   force sound output
     * @param volumeOffset   offset added to the output volume
     */
    private void applyAudioSet(boolean isUseHeadphone, boolean isForceSound, int volumeOffset) {
        audioSet = DeviceProfile.fromCurrentDevice();
        StringBuilder localStringBuilder = new StringBuilder(
                "setConnect    ----    AudioSet.getDefault  def:");
        localStringBuilder.append(audioSet == null);
        audioSet.inputHigh = isUseHeadphone;
        audioSet.outputHigh = isForceSound;
        // The offset is added to the maximum volume minus one in syncVolume.
        audioSet.volume = volumeOffset;
    }

    /**
     * Set serial number and type.
     *
     * @param type device type
     * @param sn   serial number
     */
    private void startWithSn(int type, String sn) {
        // Presetting the type and SN makes isValid decide whether the next connect skips querying,
        // since DeviceInfoHandler reports success at once for valid info.
        deviceState.setSn(sn);
        deviceState.setType(type);
        new StringBuilder("setFastStart  sn :").append(sn).append(",type=")
                .append(type);
        this.commandQueue.setAltPayload(this.deviceState.isValid());

    }

    /**
     * Check whether the device info is valid.
     *
     * @return device ready status
     */

    private boolean isReady2() {
        return deviceState.isValid();
    }

    /**
     * Get SN number.
     *
     * @return SN
     */
    private String getSerial() {
        return deviceState.sn;
    }

    /**
     * Get device type code.
     *
     * @return device type
     */
    private int getDeviceType() {
        return deviceState.type;
    }


    private boolean sendOutputCommand() {
        return sendAndWait(COMMAND_QUERY, timeoutMs);
    }

    private boolean sendInputCommand() {
        return sendAndWait(COMMAND_SET_MODE, timeoutMs);
    }

    private void clearAudioSet() {
        this.audioSet = null;
    }

    private void setHandler(Handler str) {
        this.handler = str;
    }

    private boolean isHeadsetPlugged() {
        // Both flags must be true, the same condition that starts a connect in headsetCallback.
        if ((this.headsetMonitor.micPresent) && (this.headsetMonitor.connected))
            return true;
        return false;
    }

    private boolean isQueueBusy() {
        return this.commandQueue.isConnected();
    }

    private void setDelay(long val) {
        this.commandQueue.readIntervalMs = (val);
    }

    /**
     * Repeats the plug-in connect sequence: the queue must be started before the volume is set and
     * the device is connected.
     */
    private void updateVolume() {
        this.startTime = System.currentTimeMillis();
        this.commandQueue.start();
        syncVolume();
        this.commandQueue.setAltPayload(deviceState.isValid());
        this.commandQueue.connectDevice(audioSet);
    }

    @Override
    public final void close() {
        // Stops the queue, then does the same teardown as unregisterReceivers; the shared instance
        // stays set, so registerReceivers can start monitoring again.
        commandQueue.stop();
        HeadsetMonitor monitor = headsetMonitor;
        if (monitor.running) {
            monitor.micPresent = false;
            monitor.connected = false;
            monitor.running = false;
            monitor.context.unregisterReceiver(monitor.plugReceiver);
            monitor.context.unregisterReceiver(monitor.noisyReceiver);
        }
    }

    private void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * The monitor and queue callbacks are set before registerReceivers, so any broadcast delivered
     * as the receivers are registered already reaches headsetCallback.
     */
    private HeadsetDeviceManager(Context context) {
        this.context = context;
        DeviceRegistry.registerDevices();
        headsetMonitor = new HeadsetMonitor(context);
        headsetMonitor.listener = headsetCallback;
        commandQueue = new AudioConnection();
        commandQueue.listener = queueCallback;
        commandQueue.eventSink = (snCallback);
        registerReceivers();
    }

    public final void registerReceivers() {
        HeadsetMonitor monitor = headsetMonitor;
        // The running flag makes repeated calls do nothing; the check thread is started only when
        // threadDone is set.
        if (!monitor.running) {
            monitor.running = true;
            if (monitor.threadDone) {
                monitor.thread = new Thread(monitor.checkTask, "QX-Check-HeadsetPlug");
                monitor.thread.start();
            }
            // Clears the plug state before registering, so old flags cannot trigger a connect.
            monitor.lastEventTime = System.currentTimeMillis();
            monitor.micPresent = false;
            monitor.connected = false;
            IntentFilter plugFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            monitor.plugReceiver = monitor.new HeadsetPlugReceiver();
            monitor.context.registerReceiver(monitor.plugReceiver, plugFilter);
            IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
            monitor.noisyReceiver = monitor.new AudioNoisyReceiver();
            monitor.context.registerReceiver(monitor.noisyReceiver, noisyFilter);
        }
    }

    private void unregisterReceivers() {
        HeadsetMonitor monitor = headsetMonitor;
        if (monitor.running) {
            monitor.micPresent = false;
            monitor.connected = false;
            monitor.running = false;
            monitor.context.unregisterReceiver(monitor.plugReceiver);
            monitor.context.unregisterReceiver(monitor.noisyReceiver);
        }
    }

    private void syncVolume() {
        // "audio" is the AUDIO_SERVICE name, and stream 3 is STREAM_MUSIC.
        AudioManager audioManager = (AudioManager) this.context
                .getSystemService("audio");
        this.audioManager = audioManager;
        int mode = this.audioManager.getMode();
        int nowVolume = this.audioManager.getStreamVolume(3);
        boolean isWorking = this.audioManager.isMusicActive();
        boolean isMicrophoneMute = this.audioManager.isMicrophoneMute();
        int maxVolume = this.audioManager.getStreamMaxVolume(3);
        int offsetVolume = 0;
        if (audioSet != null) {
            offsetVolume = audioSet.volume;
        }
        // With a maximum of 15 and an offset of 0, the volume is set to 14; with an offset of -3
        // it is set to 11.
        int setVolume = maxVolume - 1 + offsetVolume;
        StringBuilder localStringBuilder = new StringBuilder("updateVolume -- streamMaxVolume=");
        localStringBuilder.append(maxVolume);
        localStringBuilder.append(",setVolume=");
        localStringBuilder.append(setVolume);
        localStringBuilder.append(",volume=");
        localStringBuilder.append(nowVolume);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
    }

    private void startQueue() {
        this.commandQueue.start();
    }

    private boolean isQueueRunning() {
        return this.commandQueue.running;
    }

    private void stopQueue() {
        this.commandQueue.stop();
    }

    private void refreshAudioSet() {
        // Moves the decoder's read position to the newest entry in the buffer and copies that
        // entry's timestamp, so decoding resumes from the latest data; nothing changes when that
        // slot is empty.
        int mWriteCursor = commandQueue.engine
                .decoder.decoder.buffer.latestIndex;
        TimedEntry data = commandQueue.engine
                .decoder.decoder.buffer.get(mWriteCursor);
        if (data != null) {
            commandQueue.engine
                    .decoder.decoder.lastTimestamp = data.timestamp;
            commandQueue.engine
                    .decoder.decoder.readIndex = mWriteCursor;
        }
    }

    @Override
    public final boolean isActive() {
        // Returns true only if the queue finishes a COMMAND_START session within timeoutMs.
        return this.sendAndWait(COMMAND_START, timeoutMs);
    }

    @Override
    public final boolean isReady() {
        return this.sendAndWait(COMMAND_STOP, timeoutMs);
    }

    private DeviceInfo getDeviceState() {
        return deviceState;
    }

    /**
     * Builds a DeviceSession whose runnable writes data to the queue, installs it as the level
     * listener, and spins until it finishes or timeOut passes. A finished session returns its own
     * success flag; a timeout returns false. With no reply and a timeOut of 1200, the call returns
     * false after about 1200 ms. A write IOException is only printed, so the session ends by
     * timeout.
     */
    final boolean sendAndWait(final byte[] data, final long timeOut) {
        synchronized (lock) {
            final long cost = System.currentTimeMillis();
            DeviceSession connectCallback = new DeviceSession(
                    new Runnable() {

                        @Override
                        public final void run() {
                            try {
                                commandQueue.sendBytes(data);
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, timeOut);
            commandQueue.setLevelListener(connectCallback);
            // Busy-wait until the session finishes or the timeout passes
            while (true) {
                if (connectCallback.isFinished()) {
                    long costTotal = (System.currentTimeMillis() - cost);
                    new StringBuilder("tryCommand cost:").append(costTotal)
                            .append(",timeOut=").append(timeOut);
                    // The listener is cleared before the session is destroyed, so the queue stops
                    // calling into it.
                    commandQueue.setLevelListener((CommandCallback) null);
                    connectCallback.destroy();
                    return connectCallback.isSuccess();
                }
                if (System.currentTimeMillis() - cost > timeOut) {
                    commandQueue.setLevelListener((CommandCallback) null);
                    connectCallback.destroy();
                } else {
                    continue;
                }
                return false;
            }
        }
    }

    /**
     * Per-command wait in milliseconds, and the number of tries for each SN write in sendSn.
     */
    int timeoutMs = 1200;
    int retryCount = 3;

    /**
     * Returns on the first success; after tryCount failures it returns false, and a tryCount of 0
     * returns false without sending. The type argument only labels the log text.
     */
    private boolean sendSnRetry(int type, int tryCount, byte[] data, long timeOut) {
        int count = 0;
        boolean result = false;
        while (count < tryCount) {
            result = sendAndWait(data, timeOut);
            new StringBuilder("setSn:").append(type).append(",isok:")
                    .append(result);
            if (result)
                return result;
            count++;
        }
        return result;
    }

    /**
     * Turns the four values into four bytes and sends each in its own frame built with 4 to 7. The
     * && chain stops at the first byte that fails every retry, so later bytes are not sent.
     */
    private boolean sendSn(int sn1, int sn2, int sn3, int sn4) {
        byte[] snBytes = CommandBuilder.buildCommand(sn1, sn2, sn3, sn4);
        byte[] addr1sn = CommandBuilder.buildSnFrame((byte) 4, snBytes[0]);
        byte[] addr2sn = CommandBuilder.buildSnFrame((byte) 5, snBytes[1]);
        byte[] addr3sn = CommandBuilder.buildSnFrame((byte) 6, snBytes[2]);
        byte[] addr4sn = CommandBuilder.buildSnFrame((byte) 7, snBytes[3]);
        if (sendSnRetry(0, retryCount, addr1sn, timeoutMs)
                && sendSnRetry(1, retryCount, addr2sn, timeoutMs)
                && sendSnRetry(2, retryCount, addr3sn, timeoutMs)
                && sendSnRetry(3, retryCount, addr4sn, timeoutMs))
            return true;
        return false;
    }

    /**
     * Follows the same steps as DeviceInfoHandler's discovery: up to three type queries with a 200
     * ms wait after each answered one, then the bulk SN read with a per-byte fallback. Returns
     * false when no type arrived.
     */
    private boolean initDevice() {
        deviceState.reset();
        for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
            if (deviceState.type == -1 && sendAndWait(COMMAND_PAUSE, timeoutMs)) {
                long begin = System.currentTimeMillis();
                long waitInterval = 200L;
                // Wait up to 200 ms for the type to arrive
                while (System.currentTimeMillis() - begin < waitInterval) {
                    if (deviceState.type != -1)
                        waitInterval = 0L;
                }
            }
        }

        if (deviceState.type == -1)
            return false;
        for (int i = 0; i < this.snBytes.length; ++i)
            this.snBytes[i] = -1;
        if (!readAllSn())
            return verifySn();
        return deviceState.isValid();
    }

    /**
     * Takes the same steps as initDevice.
     */
    private boolean initDeviceRetry() {
        deviceState.reset();
        for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
            if (deviceState.type == -1 && sendAndWait(COMMAND_PAUSE, timeoutMs)) {
                long begin = System.currentTimeMillis();
                long waitInterval = 200L;
                while (System.currentTimeMillis() - begin < waitInterval) {
                    if (deviceState.type != -1)
                        waitInterval = 0L;
                }
            }
        }

        if (deviceState.type == -1)
            return false;
        for (int i = 0; i < this.snBytes.length; ++i)
            this.snBytes[i] = -1;
        if (!readAllSn())
            return verifySn();
        return deviceState.isValid();
    }

    /**
     * Sets the type to 0 directly instead of querying it, empties the SN slots, then reads them in
     * bulk when the flag is true and byte by byte otherwise.
     */
    private boolean resetAndRead(boolean serialBusState) {
        long r = System.currentTimeMillis();
        deviceState.reset();
        deviceState.setType(0);
        int i = 0;
        while (true) {
            if (i >= this.snBytes.length) {
                boolean result;
                if (serialBusState) {
                    result = readAllSn();
                } else {
                    result = verifySn();
                }
                System.currentTimeMillis();
                return result;
            } else {
                this.snBytes[i] = -1;
            }
            ++i;
        }
    }

    /**
     * Guards snBytes between the frame callbacks, which write it, and isSnComplete, which reads
     * it.
     */
    Object snLock = new Object();
    int counter = 0;
    /**
     * -1 marks an empty slot; the SN is complete when no slot holds -1.
     */
    byte[] snBytes = {-1, -1, -1, -1};

    /**
     * Sends up to three COMMAND_SELECT requests and waits up to 200 ms after each answered one. As
     * soon as all four bytes are present, it parses them into deviceState and returns whether that
     * info is valid. A window that ends with bytes missing moves on to the next try. After three
     * tries it returns the current validity.
     */
    public final boolean readAllSn() {
        for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
            if (isSnComplete()) {
                int[] sn = FrameDecoder.parseSn(snBytes);
                deviceState.setSnParts(sn);
                return deviceState.isValid();
            }
            if (sendAndWait(COMMAND_SELECT, timeoutMs)) {
                long begin = System.currentTimeMillis();
                long waitInterval = 200L;
                boolean complete = true;
                while (true) {
                    if (System.currentTimeMillis() - begin >= waitInterval) {
                        if (complete) {
                            int[] sn = FrameDecoder.parseSn(snBytes);
                            deviceState.setSnParts(sn);
                            return deviceState.isValid();
                        }
                        break;
                    }
                    // Stop waiting as soon as all parts have arrived
                    if (complete = isSnComplete()) {
                        waitInterval = 0L;
                    }
                }
            }
        }
        return deviceState.isValid();
    }

    /**
     * Queries the bytes in the order 2, 1, 0, 3; any failure stops the chain, and only a complete
     * set is parsed into deviceState.
     */
    public final boolean verifySn() {
        DeviceInfo s = this.deviceState;
        if (checkSn(2) && checkSn(1) && checkSn(0) && checkSn(3) && isSnComplete()) {
            int arr[] = FrameDecoder.parseSn(this.snBytes);
            s.setSnParts(arr);
            return s.isValid();
        }
        return s.isValid();
    }

    /**
     * Makes up to three attempts. If all bytes are present, it parses them and returns their
     * validity. If byte n is empty and its query is answered, it polls up to 200 ms for that byte:
     * the byte arriving returns true, and the window ending jumps to the next attempt. A byte that
     * is already filled sends nothing, and the final check returns true.
     */
    private boolean checkSn(int n) {
        DeviceInfo info = this.deviceState;
        attempts:
        for (int i = 0; i < 3; i++) {
            StringBuilder localStringBuilder = new StringBuilder(
                    "checkSn ---------------------- n:");
            localStringBuilder.append(n);
            localStringBuilder.append(",i=");
            localStringBuilder.append(i);
            if (isSnComplete()) {
                info.setSnParts(FrameDecoder.parseSn(this.snBytes));
                return info.isValid();
            }
            if (this.snBytes[n] == -1 && sendAndWait(CommandBuilder.getQueryBytes(n), timeoutMs)) {
                StringBuilder localStringBuilder1 = new StringBuilder(
                        "checkSn ---------------------- tryCommand answer n:");
                localStringBuilder1.append(n);
                localStringBuilder1.append(",i=");
                localStringBuilder1.append(i);
                long begin = System.currentTimeMillis();
                do {
                    if (System.currentTimeMillis() - begin >= 200L) {
                        continue attempts;
                    }
                } while (this.snBytes[n] == -1);
                return true;
            }
        }
        if (this.snBytes[n] != -1) {
            return true;
        }
        return false;
    }

    /**
     * Scans every slot instead of stopping early; {12, -1, 7, 3} gives false.
     */
    private boolean isSnComplete() {
        synchronized (snLock) {
            boolean result = true;
            int i = 0;
            while (i < this.snBytes.length) {
                if (this.snBytes[i] == -1) {
                    result = false;
                }
                ++i;
            }
            return result;
        }
    }

    /**
     * An empty string means no text has arrived; onText replaces it.
     */
    String response = "";

    /**
     * Clears response, then sends COMMAND_ACK_B up to three times and waits up to 200 ms after
     * each answered send for onText to store a non-empty text. An empty text from the device
     * counts as no reply.
     */
    private boolean queryResponse() {
        response = "";
        attempts:
        for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
            if (sendAndWait(COMMAND_ACK_B, timeoutMs)) {
                long begin = System.currentTimeMillis();
                do {
                    if (System.currentTimeMillis() - begin >= 200L) {
                        continue attempts;
                    }
                } while (response.equals(""));
                return true;
            }
        }
        return false;
    }

    boolean answered = false;

    /**
     * Follows the same pattern as queryResponse, waiting for onFlag to set answered; any flag
     * value counts as an answer.
     */
    private boolean queryAnswered() {
        answered = false;
        attempts:
        for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
            if (sendAndWait(COMMAND_SET_LEVEL, timeoutMs)) {
                long begin = System.currentTimeMillis();
                do {
                    if (System.currentTimeMillis() - begin >= 200L) {
                        continue attempts;
                    }
                } while (!answered);
                return true;
            }
        }
        return false;
    }

    private boolean sendOutputLevelCommand() {
        return sendAndWait(COMMAND_QUERY, timeoutMs);
    }

    // ## Frame event callback ##

    final long retryDelayMs = 200L;

    /**
     * Installed as the queue's eventSink; it writes the shared fields that the waiting loops poll,
     * from whatever thread the queue decodes on.
     */
    ParseListener snCallback = new ParseListener() {

        @Override
        public final void onSn1(byte sn) {
            // Each SN callback fills its own slot under snLock, so isSnComplete never sees a
            // half-updated array.
            synchronized (snLock) { snBytes[0] = sn; }
            new StringBuilder("addSn1--value=").append(sn)
                    .append(",bin=").append(Integer.toBinaryString(sn & 0xff));
        }

        @Override
        public final void onSn2(byte sn) {
            synchronized (snLock) { snBytes[1] = sn; }
            new StringBuilder("addSn2--value=").append(sn)
                    .append(",bin=").append(Integer.toBinaryString(sn & 0xff));
        }

        @Override
        public final void onSn3(byte sn) {
            synchronized (snLock) { snBytes[2] = sn; }
            new StringBuilder("addSn3--value=").append(sn)
                    .append(",bin=").append(Integer.toBinaryString(sn & 0xff));
        }

        @Override
        public final void onSn4(byte sn) {
            synchronized (snLock) { snBytes[3] = sn; }
            new StringBuilder("addSn4--value=").append(sn)
                    .append(",bin=").append(Integer.toBinaryString(sn & 0xff));
        }

        @Override
        public final void onType(int deviceType) {
            // Keeps the low eight bits as a signed byte, so 300 becomes 44 and 200 becomes -56.
            deviceState.type = (byte) (deviceType & 0xff);
        }

        @Override
        public final void onText(String text) {
            // Stored before forwarding, so queryResponse can see it even when no listener is set.
            response = text;
            if (listener != null) {
                listener.onText(text);
            }
        }

        @Override
        public final void onFlag(boolean flag) {
            // Set for either flag value; the value itself is only forwarded.
            answered = true;
            if (listener != null) {
                listener.onFlag(flag);
            }
        }

        @Override
        public final void onLevel(int level) {
            // Level and audio callbacks only forward their data and keep no state.
            if (listener != null) {
                listener.onLevel(level);
            }
        }

        @Override
        public final void onAudioData(short[] values) {
            if (listener != null) {
                listener.onAudioData(values);
            }
        }
    };

}
