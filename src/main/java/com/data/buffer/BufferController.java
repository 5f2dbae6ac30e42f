/*
 * Adapts how many packets a consumer should handle per call so that the gap between a write cursor
 * and a read cursor stays near a target buffer length. process feeds each cursor advance to a
 * RateChecker, and values the checker reports come back through its listener to updateMaxLength,
 * which widens bufferLength from the spread of those values. process then runs a three-state
 * machine: WAIT returns nothing until the backlog reaches bufferLength, NORMAL passes the
 * requested count through, and OUTPUT adds extra packets at a rate from updateAddSpeed until the
 * backlog falls back. The ratios use sampleRate and divisor, which both start at 0.
 */
package com.data.buffer;

import com.calnenex.monitor.RateChecker;

public final class BufferController {
    // 缓冲长度上限相对包大小的倍数
    public static int multiplier = 1;

    RateChecker checker;

    public BufferController() {
        // Values the checker reports are fed to updateMaxLength, and process supplies the
        // checker's input through addCount.
        this.checker = new RateChecker("CheckOutputAndInput");
        this.checker.setMode(1);
        this.checker.listener = new RateChecker.Listener() {
            public final void onValue(float value) {
                // 根据检测结果更新最大缓冲长度
                updateMaxLength((int) value);
            }
        };
    }

    /**
     * Also raises bufferLength to at least one packet, so a controller whose bufferLength is still
     * 0 gets a target equal to the packet size.
     */
    private void setPacketSize(int packetSize) {
        this.sampleRate = packetSize;
        if (this.bufferLength < this.sampleRate)
            this.bufferLength = this.sampleRate;
    }

    private void setDivisor(int divisor) {
        this.divisor = divisor;
    }

    private int getBufferLength() {
        return this.bufferLength;
    }

    /**
     * Target backlog; this class only ever raises it, in setPacketSize and updateMaxLength, and
     * never lowers it.
     */
    int bufferLength = 0;
    int sampleRate = 0;         // 包大小、即取样频率
    int divisor = 0;            // 分频系数
    int outputStep = 0;
    float addSpeed = 0.0F; //补点速度
    /**
     * Fractional part of addSpeed carried between OUTPUT calls so that non-integer speeds average
     * out over several calls.
     */
    float fraction = 0.0F;
    long stateStartTime = 0L; // 输出模式开始的时间
    long lastWriteCursor = 0L; //上一次写入指针
    /**
     * Peak backlog seen in the current OUTPUT episode; it is cleared when entering or leaving
     * OUTPUT.
     */
    long lastBufferedNum = 0L; // 上一次缓冲池最大值
    long writeCursor = 0L; //当前写入指针
    long readCursor = 0L; //当前读取指针
    /**
     * Starts in WAIT, so process returns 0 until a backlog of bufferLength has built up.
     */
    int state = 2; //当前状态

    static final int STATE_OUTPUT = 1; // 通过计算不断补充包数来调节

    static final int STATE_WAIT = 2; // 直到缓冲区大小达到预定值才开始输出

    static final int STATE_NORMAL = 0; // 缓冲区大小小于预设值+一个队列大小

    int maxLength = 0;
    /**
     * Running extremes of the checker's values; minLength starts at 0, so only negative values
     * ever lower it, and neither is ever reset.
     */
    int minLength = 0;

    // 检测并更新输出缓冲池中最大长度值
    private void updateMaxLength(int max) {
        if (max > this.maxLength) {
            this.maxLength = max;
        }
        if (max < this.minLength) {
            this.minLength = max;
        }
        // The target is twice the spread of values seen, capped at multiplier packets; e.g. max 30
        // and min 0 give diff 30 and length 60, which with sampleRate 50 and multiplier 1 is cut
        // to 50.
        int diff = Math.abs(this.maxLength - this.minLength);
        int maxBufferLength = multiplier * this.sampleRate;
        int length = diff * 2;
        // 取较小值
        if (length > maxBufferLength) {
            length = maxBufferLength;
        }
        // The target only grows: a smaller computed length leaves bufferLength unchanged.
        if (length > this.bufferLength) {
            this.bufferLength = length;
            StringBuilder localStringBuilder = new StringBuilder()
                    .append("---checkMaxBufferLength--- bufferLength:")
                    .append(this.bufferLength).append(",").append("diff=")
                    .append(diff);
        }
    }

    // 控制输出处理--处理状态校正-自适应补点
    // 返回本次应处理的包数
    int process(long writeCursor, long readCursor, int count) {
        // Cursor advance since the previous call, which becomes the checker's input; on the first
        // call it is measured from 0.
        int diff = (int) (writeCursor - this.writeCursor);
        this.checker.addCount(diff);

        this.writeCursor = writeCursor;// 写入头
        this.readCursor = readCursor; // 读取尾

        int size = this.sampleRate;
        int max = 0;// 准备最大处理包数

        // 更新当前缓冲池大小
        long buffered = this.writeCursor - this.readCursor;
        // Hysteresis: NORMAL enters OUTPUT only above bufferLength plus one packet, and OUTPUT
        // drops back once the backlog is at or below bufferLength, so the state does not flip on
        // every small fluctuation.
        switch (state) {
            case STATE_OUTPUT:// 输出
                if (buffered <= bufferLength) {
                    this.changeState(STATE_NORMAL); //切换到无补点状态
                    // 切换到缺省状态-停止补点
                    this.outputStep = 0;
                    this.fraction = 0.0F;
                    this.addSpeed = 0.0F;
                    this.stateStartTime = 0L;
                    this.lastWriteCursor = 0;
                    this.lastBufferedNum = 0L;
                } else { //没有超过, 维持在补点
                    this.updateAddSpeed(buffered);
                    long durationLength = System.currentTimeMillis()
                            - this.stateStartTime;
                    if (durationLength > 60000) {
                        StringBuilder localStringBuilder = new StringBuilder()
                                .append("---缓冲积压超过60秒--- lastBufferedNum:")
                                .append(this.lastBufferedNum).append(",bufferedNum:")
                                .append(buffered).append(",addSpeed:")
                                .append(this.addSpeed);
                    }
                    // Accumulates fractional speed: with addSpeed 2.5 and fraction 0, n is 2.5,
                    // giving step 2 and fraction 0.5; the next call gives n 3.0, step 3 and
                    // fraction 0, so on average 2.5 extra packets are added per call.
                    float n = this.fraction + this.addSpeed;
                    this.outputStep = ((int) n);
                    this.fraction = (n - this.outputStep); //更新小数
                }
                // After falling back to NORMAL, outputStep is 0, so this returns exactly count.
                max = count + this.outputStep; // 返回处理后的包数
                break;
            case STATE_NORMAL:
                max = count;
                // 缓冲点数目超过预设值+一个包大小时切换到补点状态
                if (buffered > size + this.bufferLength) {
                    // Clears any stale compensation state before starting a new OUTPUT episode
                    // with a fresh start time and speed.
                    this.outputStep = 0;
                    this.fraction = 0.0F;
                    this.addSpeed = 0.0F;
                    this.stateStartTime = 0L;
                    this.lastWriteCursor = 0;
                    this.lastBufferedNum = 0L;
                    // 切换到补点状态
                    this.stateStartTime = System.currentTimeMillis();
                    this.updateAddSpeed(buffered);
                    this.changeState(STATE_OUTPUT);
                } else if (buffered <= 0) { //缓冲区已空
                    this.changeState(STATE_WAIT);
                    // An empty backlog yields no packets, and the controller waits for the buffer
                    // to refill.
                    max = 0;
                }
                break;
            case STATE_WAIT:
                // 缓冲点数目达到缓冲长度时恢复输出
                if (this.bufferLength > 0) {
                    // While bufferLength is still 0 this check is never reached and WAIT never
                    // ends, so a target must first come from the checker or the packet size.
                    if (buffered >= bufferLength) {
                        this.changeState(STATE_NORMAL);
                    }
                }
                max = 0;
                break;
        }
        // 计算完毕---返回应该处理的包数
        return max;
    }

    final void updateAddSpeed(long bufferedLength) {
        // 更新lastBufferedNum的值等于bufferNum
        if (this.lastBufferedNum < bufferedLength) {
            this.lastBufferedNum = bufferedLength;
        }
        // 超出缓冲长度的倍数(整数除法)
        float bufferNum = (lastBufferedNum - this.bufferLength) / this.bufferLength;
        // The speed comes from the peak, not the current backlog: bufferLength 100 and peak 350
        // give bufferNum 2, and with sampleRate 200 and divisor 50 the local speed is 2 * 200 / 50
        // = 8 extra packets per process call.
        float localityAddSpeed = bufferNum * this.sampleRate / this.divisor;
        float overallAddSpeed = bufferNum * this.sampleRate;
        StringBuilder localStringBuilder = new StringBuilder()
                .append("---").append(overallAddSpeed).append(" p/s ")
                .append("补点---");
        // Within an OUTPUT episode addSpeed only rises; it is reset to 0 on entering or leaving
        // OUTPUT.
        if (localityAddSpeed > this.addSpeed)
            this.addSpeed = localityAddSpeed;
    }

    private float scale(float value) {
        return value / divisor;
    }

    // 状态切换
    public final void changeState(int newState) {
        // A request for the current state does nothing; only a real transition builds diagnostic
        // messages and updates state.
        if (this.state != newState) {
            long bufferedLength = (this.writeCursor - this.readCursor);
            StringBuilder localStringBuilder = new StringBuilder()
                    .append("---changeState--- bufferLength:")
                    .append(this.bufferLength).append(",").append("bufferedNum:")
                    .append(bufferedLength);
            localStringBuilder = new StringBuilder()
                    .append("---changeState--- oldstate:")
                    .append(describeState(this.state))
                    .append(",newstate:")
                    .append(describeState(newState));
            this.state = newState;
        }
    }

    /**
     * Maps a state code to a label for messages, tagging any other code as unknown.
     */
    private static String describeState(int i) {
        String str;
        switch (i) {
            case STATE_OUTPUT:
                str = "STATE_OUTPUT(" + i + ")";
                break;
            case STATE_WAIT:
                str = "STATE_WAIT(" + i + ")";
                break;
            case STATE_NORMAL:
                str = "STATE_NORMAL(" + i + ")";
                break;
            default:
                str = "UNKNOWN-STATE(" + i + ")";
                break;
        }
        return str;
    }

    private int getState() {
        return this.state;
    }

}
