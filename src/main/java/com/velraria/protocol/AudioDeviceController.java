/*
 * Drives a device over a byte protocol: raw input passed to onBytes goes to a packet decoder built
 * on FrameDecoder, and the resulting packets reach frameListener, which completes the pending
 * command on answer frames and hands other types to parseListener. parseListener records SN bytes,
 * the device type, and text and flag arrivals in fields that the waiting methods poll, and
 * forwards audio, level, text and flag to the external DataListener when one is set. Every command
 * goes through sendAndWait, which lets one command at a time hold waitLock, registers a
 * DeviceSession as the pending callback, writes to outputStream and spins until an answer or a
 * timeout. The handshake first obtains the type via COMMAND_PAUSE, then the SN all at once via
 * COMMAND_SELECT or part by part, each step retrying up to three times with 200 ms follow-up
 * polls. Subclasses implement onTimeout, which the session thread calls while a command waits.
 */
package com.velraria.protocol;

import android.content.Context;
import android.util.Log;

import com.dalravik.io.packet.PacketDecoder;
import com.dalravik.io.packet.PacketHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * AudioDevice 协议层：协议处理 + 状态管理 + 命令应答等待。
 *
 * 职责分层：
 * - FrameDecoder 负责：字节流 → 帧类型 → 样本
 * - AudioDeviceController 负责：样本 → 协议语义（type、SN、level、flag等）
 * - ParseListener 作为中间抽象，将协议样本转发为高阶语义调用
 * - DataListener 由外部实现，处理最终数据
 */
public abstract class AudioDeviceController
        implements com.dalravik.io.packet.DataListener, AudioCommands, Closeable {

    // ------------------------------------------------------------------
    // 内部依赖
    // ------------------------------------------------------------------

    private final FrameDecoder decoder = new FrameDecoder();
    /**
     * Built in the constructor around this class's FrameDecoder, with frameListener attached as
     * its handler.
     */
    private final PacketDecoder frameParser;

    /**
     * While this is null nothing is written, so sendAndWait still waits out its full timeout and
     * reports failure.
     */
    private OutputStream outputStream;

    Context context;

    // 外部数据消费者
    private DataListener listener;

    // ------------------------------------------------------------------
    // 设备状态
    // ------------------------------------------------------------------

    private volatile DeviceInfo deviceInfo = new DeviceInfo();

    // ------------------------------------------------------------------
    // 命令等待锁
    // ------------------------------------------------------------------

    /** 当前挂起的命令等待会话（null 表示无等待） */
    private CommandCallback pendingCallback = null;
    /**
     * Held for the whole of sendAndWait, so only one command is in flight at a time and concurrent
     * callers queue behind it.
     */
    private Object waitLock = new Object();
    /**
     * Answer timeout used by every send in this class; with DeviceSession polling every 400 ms,
     * onTimeout runs about three times within 1200 ms.
     */
    private int timeoutMs=1200;

    int state = 0;
    final long answerWaitMs = 200L;

    // ------------------------------------------------------------------
    // 状态访问
    // ------------------------------------------------------------------

    /** 是否已就绪（type 与 sn 均有效） */
    private boolean isDeviceReady() {
        return deviceInfo.isValid();
    }
    /** 获取序列号 */
    private String getSerialNumber() {
        return deviceInfo.sn;
    }
    /** 获取型号 */
    private int getDeviceType() {
        return deviceInfo.type;
    }
    private void setOutputStream(OutputStream out) {
        this.outputStream = out;
    }
    private void setListener(DataListener l) {
        this.listener = l;
    }

    // ------------------------------------------------------------------
    // 构造
    // ------------------------------------------------------------------
    public AudioDeviceController() {
        // The handler is attached here so that decoded packets reach frameListener.
        frameParser = new PacketDecoder(decoder);
        frameParser.handler = frameListener;
    }

    /** 发送 COMMAND_START 并等待应答。 */
    @Override
    public final boolean isActive(){
        return sendAndWait(COMMAND_START,timeoutMs);
    }
    /** 发送 COMMAND_STOP 并等待应答。 */
    @Override
    public final boolean isReady(){
        return sendAndWait(COMMAND_STOP,timeoutMs);
    }

    private DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
    // ------------------------------------------------------------------
    // 命令等待协议
    // ------------------------------------------------------------------

    long lastSendTime = 0;
    /** 等待应答期间由会话线程周期性调用。 */
  public  abstract  void onTimeout();

    /**
     * Returns true only if an answer frame (type 16) arrives before timeOut elapses; the session
     * is registered as pendingCallback before the write, then the caller spins until the session
     * finishes or its own clock exceeds timeOut.
     */
    private boolean sendAndWait(final byte[] data, long timeOut) {
        synchronized (waitLock) {
            long startTime = System.currentTimeMillis();
            //创建等待对象
            DeviceSession deviceSession = new DeviceSession(new Runnable() {
                @Override
                public void run() {
                    String className = this.getClass().getSimpleName();
                    AudioDeviceController.this.onTimeout();
                }
            },timeOut);
            // Registering before writing matters: a reply decoded between the write and the
            // registration would find no callback and be dropped.
            setPendingCallback(deviceSession);
            // A write failure is only logged; the method still waits and reports a timeout unless
            // an answer arrives anyway.
            if (outputStream != null) {
                try {
                    outputStream.write(data);
                    outputStream.flush();
                } catch (IOException e) {
                    Log.e("AudioService", "write failed", e);
                }
            }


            boolean isTimeOut = false;
            // Busy-waits without sleeping; the session ends through onAnswer or its own timer
            // thread, and the local time check bounds the wait even if that thread lags.
            while (true) {
                //1 如果任务完成
                boolean finish = deviceSession.isFinished();
                if (finish) {
                    break;
                }
                //2 判断时间是否超时
                long now = System.currentTimeMillis();
                if (now - startTime > timeOut) {
                    isTimeOut = true;
                    break;
                }

            }

            // Cleared before destroy, so answers arriving after this point go to no session.
            setPendingCallback(null);
            deviceSession.destroy();
            // A session counts as failed if the local clock ran out before it was seen as
            // finished.
            boolean isOk = !isTimeOut && deviceSession.isSuccess();
            return isOk;
        }
    }

    private void setPendingCallback(DeviceSession task) {
        // callbackLock is shared with frameListener, which reads pendingCallback on the decoding
        // side.
        synchronized (callbackLock) {
            pendingCallback = task;
        }
    }


    // ------------------------------------------------------------------
    // 协议设备握手
    // ------------------------------------------------------------------

    /**
     * 设备握手初始化（协议层）。
     *
     * 流程：
     *   Step1: 清除状态，发送 COMMAND_PAUSE 等待型号上报（最多 3 次）
     *   Step2: 清除 SN 数据，先一次性获取 SN，失败则分步获取
     *
     * @return true=握手成功（type + sn 均有效）
     */
    private boolean syncDevice() {
        // Step1：获取型号
        deviceInfo.reset();
        // Up to three attempts; once the type is known, the remaining iterations send nothing.
        for (int i = 0; i < 3; i++) {
            if (deviceInfo.type == -1) {
                boolean isOk = sendAndWait(COMMAND_PAUSE, timeoutMs);
                if (isOk) {
                    // After an acknowledged COMMAND_PAUSE, polls up to 200 ms for the type frame;
                    // setting needTime to 0 makes the next pass break as soon as the type has
                    // arrived.
                    long needTime = 200;
                    long startTime = System.currentTimeMillis();
                    boolean loop = true;
                    while (loop) {
                        long now = System.currentTimeMillis();
                        if (now - startTime >= needTime) {
                            break;
                        }
                        if (deviceInfo.type != -1) {
                            needTime = 0;
                        }
                    }
                }
            }
        }
        // Without a type the SN is never requested, since isValid stays false while type is -1.
        if (deviceInfo.type == -1) {
            return false;
        }
        //清除SN数据
        for (int i = 0; i < snBytes.length; i++) {
            // -1 marks an SN byte as not yet received; clearing first keeps bytes from an earlier
            // exchange from completing the new SN.
            snBytes[i] = -1;
        }
        // Falls back to per-part queries only when the all-at-once request did not yield a valid
        // SN.
        boolean flag1 = awaitSnAll();
        if (flag1 == false) {
            return checkAllSn();
        } else {
            return deviceInfo.isValid();
        }

    }


    /**
     * 重新初始化设备：清除状态后重新运行握手。
     */
    private  boolean reinitDevice() {
        // Step1：获取型号
        deviceInfo.reset();
        // Same sequence as syncDevice: the type via COMMAND_PAUSE with up to three tries, then the
        // SN all at once with a per-part fallback.
        for (int i = 0; i < 3; i++) {
            if (deviceInfo.type == -1) {
                boolean isOk = sendAndWait(COMMAND_PAUSE, timeoutMs);
                if (isOk) {
                    long needTime = 200;
                    long startTime = System.currentTimeMillis();
                    boolean loop = true;
                    while (loop) {
                        long now = System.currentTimeMillis();
                        if (now - startTime >= needTime) {
                            break;
                        }
                        if (deviceInfo.type != -1) {
                            needTime = 0;
                        }
                    }
                }
            }
        }
        if (deviceInfo.type == -1) {
            return false;
        }
        //清除SN数据
        for (int i = 0; i < snBytes.length; i++) {
            snBytes[i] = -1;
        }
        boolean flag1 = awaitSnAll();
        if (flag1 == false) {
            return checkAllSn();
        } else {
            return deviceInfo.isValid();
        }
    }

    /**
     * 清除状态（型号置 0）后重新获取序列号。
     *
     * @param force true=一次性获取全部 SN；false=分步获取 SN
     * @return true 表示设备信息有效（获取到序列号）
     */
    private  boolean resetAndSync(boolean force) {
        long startTime = System.currentTimeMillis();
        deviceInfo.reset();
        // Type is forced to 0 so isValid depends only on the SN; no COMMAND_PAUSE is sent.
        deviceInfo.setType(0);
        for (int i = 0; i < snBytes.length; i++) {
            snBytes[i] = -1;
        }

        // force picks the COMMAND_SELECT path; otherwise parts are queried one by one.
        boolean isSnOk = force == true ? awaitSnAll() : checkAllSn();
        long endTime = System.currentTimeMillis();
        return isSnOk;
    }


    private  boolean awaitSnAll() {
        // Each of up to three rounds first checks whether all four SN bytes are already present,
        // and only otherwise sends COMMAND_SELECT and polls 200 ms for all four.
        for (int i = 0; i < 3; i++) {
            //0：检测成功
            if (isSnComplete()) {
                int[] nums = FrameDecoder.parseSn(snBytes);
                deviceInfo.setSnParts(nums);
                return deviceInfo.isValid();
            }
            // 发送命令让设备上报SN信息
            boolean isok = sendAndWait(COMMAND_SELECT, timeoutMs);
            if (isok) {
                long needTime = 200;
                long startTime = System.currentTimeMillis();
                boolean loop = true;
                boolean sn4Ok = false;
                while (loop) {
                    long now = System.currentTimeMillis();
                    if (now - startTime >= needTime) {
                        break;
                    }
                    // All four bytes must be present; a partial SN leaves sn4Ok false and the
                    // round repeats.
                    if (snBytes[0] != -1 && snBytes[1] != -1 && snBytes[2] != -1 && snBytes[3] != -1) {
                        needTime = 0;
                        sn4Ok = true;
                    }
                }
                //1：SN一次性获取成功
                if (sn4Ok) {
                    int[] nums = FrameDecoder.parseSn(snBytes);
                    deviceInfo.setSnParts(nums);
                    return deviceInfo.isValid();
                }
            }
        }
        //2：SN一次性获取失败，需要分步获取
        return deviceInfo.isValid();
    }
    /**
     * Raw SN bytes, indexes 0..3 for SN1..SN4, written by parseListener and read by the polling
     * loops; -1 means not yet received.
     */
    volatile byte[] snBytes = new byte[]{-1, -1, -1, -1};
    Object snLock = new Object();
    /**
     * Attempts per SN frame in sendSerialNumber.
     */
    int retryCount = 3;

    private boolean checkAllSn() {

        DeviceInfo deviceInfo = this.deviceInfo;
        // Queries parts in the order 2, 1, 0, 3 and stops at the first part that cannot be
        // obtained.
        boolean isOk = checkSnPart(2) && checkSnPart(1) && checkSnPart(0) && checkSnPart(3);
        if (isOk == false) {
            return deviceInfo.isValid();
        }
        if (isSnComplete()) {
            int[] nums = FrameDecoder.parseSn(snBytes);
            deviceInfo.setSnParts(nums);
            return deviceInfo.isValid();

        } else {
            return deviceInfo.isValid();
        }
    }




    /**
     * Up to three tries to obtain SN byte n by sending CommandBuilder.getQueryBytes(n) and polling
     * 200 ms; returns true once byte n is present, but if all four bytes are already present it
     * stores the parsed SN and returns isValid instead.
     */
    private  boolean checkSnPart(final int n) {

        DeviceInfo deviceInfo = this.deviceInfo;
        //获取SN的第n部分
        boolean isOk = false;
        for (int i = 0; i < 3; i++) {
            //0:检测成功
            if (isSnComplete()) {
                int[] nums = FrameDecoder.parseSn(snBytes);
                deviceInfo.setSnParts(nums);
                return deviceInfo.isValid();
            }
            // A part already received is not queried again; the loop then spins through its
            // remaining iterations and the final check returns true.
            if (snBytes[n] == -1) {
                //1：发送查询命令
                byte[] data = CommandBuilder.getQueryBytes(n);
                isOk = sendAndWait(data, timeoutMs);
                if (isOk) {
                    long needTime = 200;
                    long startTime = System.currentTimeMillis();
                    boolean loop = true;
                    boolean sn4Ok = false;
                    while (loop) {
                        long now = System.currentTimeMillis();
                        if (now - startTime >= needTime) {
                            break;
                        }
                        if (snBytes[n] != -1) {
                            needTime = 0;
                            sn4Ok = true;
                            break;
                        }
                    }
                    //该部分获取成功
                    if (sn4Ok) {
                        return true;
                    }
                }
            }

        }

        // Covers a part that arrived after the last poll window closed.
        boolean flag = snBytes[n] != -1;
        return flag;

    }

    private boolean isSnComplete() {
        boolean isOk = true;
        for (int i = 0; i < snBytes.length; i++) {
            if (snBytes[i] == -1) {
                isOk = false;
            }
        }
        return isOk;
    }

    Object callbackLock = new Object();


    /**
     * Turns decoded packet values into state: SN bytes and the type update this controller for the
     * handshake loops, text and flag are recorded for the wait loops and forwarded, and audio and
     * level go only to the external listener when one is set.
     */
    ParseListener parseListener = new ParseListener() {
        @Override
        public  void onSn4(byte value) {
            // onSn1..onSn4 fill indexes 0..3, the byte order parseSn expects.
            snBytes[3] = value;
            snBytes = snBytes;
        }

        @Override
        public  void onSn3(byte value) {
            snBytes[2] = value;
            snBytes = snBytes;
        }

        @Override
        public  void onSn2(byte value) {
            snBytes[1] = value;
            snBytes = snBytes;
        }

        @Override
        public  void onSn1(byte value) {
            snBytes[0] = value;
            snBytes = snBytes;
        }

        @Override
        public void onType(int type) {
            // Only the low 8 bits are kept, so a decoded value of 300 is stored as 44, and a value
            // whose low byte is 0xFF stores -1, the same as no type.
            deviceInfo.type = (byte) (type & 0xff);
            deviceInfo = deviceInfo;
        }

        @Override
        public void onAudioData(short[] data) {
            if (listener != null) {
                listener.onAudioData(data);
            }

        }

        @Override
        public void onLevel(int level) {
            if (listener != null) {
                listener.onLevel(level);
            }
        }

        @Override
        public void onText(String data) {
            // Stored so that waitForTextAnswer can see that a text frame arrived.
            answer = data;
            if (listener != null) {
                listener.onText(data);
            }
        }

        @Override
        public void onFlag(boolean answer) {
            // Set for any flag frame regardless of its value; waitForFlag only checks arrival.
            answerFlag = true;
            if (listener != null) {
                listener.onFlag(answer);
            }
        }
    };

    /**
     * Dispatches packets by frame type; type 16 is handled here rather than in parseListener
     * because it completes the pending command.
     */
    PacketHandler frameListener = new PacketHandler() {

        // ---------- 数据回调 ----------

        @Override
        public void onReset() {
        }

        @Override
        public void onPacket(int type, short[] data) {
            if (type==16){
                Log.e("AudioService","splitedOne -- type="+type);
            }
            // FrameDecoder returns null on a checksum failure or an unhandled type, and such
            // packets are dropped here.
            if (data == null) {
                return;
            }
            if (parseListener != null) {
                switch (type) {
                    //音频数据
                    case  0:
                        parseListener.onAudioData(data);
                        break;
                    //对命令的答复
                    case  16:
                        //如果在等待命令
                        CommandCallback temp = null;
                        // Reads the callback under callbackLock and calls it outside the lock; an
                        // answer with no command waiting is ignored.
                        synchronized (callbackLock) {
                            temp = pendingCallback;
                        }
                        if (temp==null){
                            break;
                        }
                        // Only the first value is passed on, and DeviceSession treats any answer
                        // as success.
                        temp.onAnswer(data[0]);

                        break;
                    case  17:
                        parseListener.onLevel(data[0]);
                        break;
                    case  18:
                        parseListener.onSn1((byte)(data[0] & 0xff));
                        break;
                    case  19:
                        parseListener.onSn2((byte)(data[0] & 0xff));
                        break;
                    case  20:
                        parseListener.onSn3((byte)(data[0] & 0xff));
                        break;
                    case  21:
                        parseListener.onSn4((byte)(data[0] & 0xff));
                        break;
                    case  22: {
                        // 字符
                        int a = (data[0] & 0xff) % 10;
                        int b = (data[0] & 0x0f) % 10;
                        String msg = b + "." + a;
                        parseListener.onText(msg);
                    }
                    break;
                    //答案
                    case  23: {
                        boolean isOk = false;
                        // 0x00 gives true; 0x01 and any other value give false.
                        if ((data[0] & 0xff) == 0x00) {
                            isOk = true;
                        } else if ((data[0] & 0xff) == 0x01) {
                            isOk = false;
                        }
                        parseListener.onFlag(isOk);
                    }
                    break;
                    case  30:
                    // 型号
                    parseListener.onType(data[0]);
                    break;
                    default:
                        break;
                }
            }

        }
    };
    /**
     * Empty means no text received yet; cleared at the start of waitForTextAnswer.
     */
    volatile String answer = "";
    volatile boolean answerFlag = false;

    /**
     * Sends COMMAND_ACK_B up to three times, each time polling 200 ms for a text frame; answer is
     * cleared only once, so text arriving during an earlier attempt also counts.
     */
    private boolean waitForTextAnswer() {
        answer = "";
        for (int i = 0; i < 3; i++) {
            boolean isOk = sendAndWait(COMMAND_ACK_B, timeoutMs);
            if (isOk) {
                long needTime = 200;
                long startTime = System.currentTimeMillis();
                boolean loop = true;
                boolean sn4Ok = false;
                while (loop) {
                    long now = System.currentTimeMillis();
                    if (now - startTime >= needTime) {
                        break;
                    }
                    if (answer.equals("") == false) {
                        needTime = 0;
                        sn4Ok = true;
                        break;
                    }
                }
                //收到文本应答
                if (sn4Ok) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same pattern as waitForTextAnswer, using COMMAND_SET_LEVEL and the arrival of any flag
     * frame.
     */
    private boolean waitForFlag() {
        answerFlag = false;
        for (int i = 0; i < 3; i++) {
            boolean isOk = sendAndWait(COMMAND_SET_LEVEL, timeoutMs);
            if (isOk) {
                long needTime = 200;
                long startTime = System.currentTimeMillis();
                boolean loop = true;
                boolean sn4Ok = false;
                while (loop) {
                    long now = System.currentTimeMillis();
                    if (now - startTime >= needTime) {
                        break;
                    }
                    if (answerFlag) {
                        needTime = 0;
                        sn4Ok = true;
                        break;
                    }
                }
                //收到标记应答
                if (sn4Ok) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean sendQueryCommand() {
        boolean isOk = sendAndWait(COMMAND_QUERY, timeoutMs);
        return isOk;
    }

    private boolean sendSetModeCommand() {
        boolean isOk = sendAndWait(COMMAND_SET_MODE, timeoutMs);
        return isOk;
    }
    /**
     * Packs mode, year, month and num into four SN bytes and sends each as a [0xFF, 0x04..0x07,
     * byte] frame in order, stopping at the first frame not acknowledged within retryCount
     * attempts. Example: (1, 13, 6, 10050) packs to 0x11, 0x36, 78, 66, which parseSn decodes back
     * to {1, 13, 6, 10050}.
     */
    private boolean sendSerialNumber(int mode, int year, int month, int num) {

      byte[] data= CommandBuilder.buildCommand(mode,year,month,num);
        byte[] b = CommandBuilder.buildSnFrame((byte) 0x04, data[0]);
        byte[] c = CommandBuilder.buildSnFrame((byte) 0x05, data[1]);
        byte[] d = CommandBuilder.buildSnFrame((byte) 0x06, data[2]);
        byte[] f = CommandBuilder.buildSnFrame((byte) 0x07, data[3]);


        boolean isok = sendWithRetry(0,retryCount, b, timeoutMs);
        if (isok) {
            isok = sendWithRetry(1,retryCount, c, timeoutMs);
            if (isok) {
                isok = sendWithRetry(2,retryCount, d, timeoutMs);
                if (isok) {
                    isok = sendWithRetry(3,retryCount, f, timeoutMs);
                    return isok;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the result of the last attempt and stops at the first success; a count of 0 returns
     * false without sending.
     */
    private boolean sendWithRetry(int n,int count, byte[] data, long timeout) {
        boolean isok = false;
        for (int i = 0; i < count; i++) {
            isok = sendAndWait(data, timeout);

            if (isok) {
                break;
            }
        }
        return isok;
    }

    @Override
    public void close() throws IOException {

    }

    /**
     * Entry point for raw bytes from the device; they go to the packet decoder built in the
     * constructor.
     */
    @Override
    public final void onBytes(byte[] data, int len) {
        frameParser.decode(data, len);
    }


}
