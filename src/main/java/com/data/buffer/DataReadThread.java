/*
 * Bridges live callbacks to a timed reader. The CombinedListener methods store each incoming array
 * or control value as a packet in a 60000-slot ring buffer, and the read loop inherited from
 * ReadThread pulls packets back out at the device sample rate and dispatches them to an
 * EcgMonitor. Arrays get a fresh sequence number, while the other callbacks reuse the current one,
 * which ties them to the preceding array. processOnce converts elapsed wall time into a packet
 * count, and readPackets walks the ring until that many data packets have been delivered or it
 * catches up with the writer.
 */
package com.data.buffer;

import com.b.device.DeviceConfig;
import com.b.device.EcgTypeMapper;

import java.io.IOException;

public class DataReadThread extends ReadThread implements
        Listeners.CombinedListener {

    // 循环缓冲池
    DataStructBuffer ringBuffer;
    EcgMonitor reader = new EcgMonitor();

    /**
     * Type code stored with each array; it is -1 until initSource maps the configured lead.
     */
    byte channel = -1;
    long startTime;
    long lastTickTime;
    int sampleRate;

    long sentCount;
    /**
     * Last assigned package number; only onShortArray increments it.
     */
    private long sequence;

    @Override
    public final void setSource(DataSource source) {
        // 数据源固定为内部缓冲池
    }

    // 创建初始化
    public DataReadThread() {
        this.ringBuffer = null;
        this.channel = -1;
        this.startTime = 0L;
        this.lastTickTime = 0L;
        this.sampleRate = 200;
        this.sentCount = 0L;
        this.sequence = 0;

        this.threadName = "DataServiceThread";
        this.loopRate = 50;//循环读取频率50次/秒

        // 建立循环缓冲池
        this.ringBuffer = new DataStructBuffer(60000);
        // This has to go through super.setSource because this class's override discards its
        // argument.
        super.setSource(this.ringBuffer);
    }

    private Listeners.CombinedListener asListener() {
        return this;
    }

    private void initSource() throws Exception {
        this.reader.reloadConfig();
        // The configured lead's type code becomes the type of every stored array, so it decides
        // which dispatch case handles them.
        this.channel = EcgTypeMapper.toTypeCode(DeviceConfig.getDefault().lead);
    }

    private void releaseSource() {
        this.reader.loadSettings();
    }

    private DataSource getSource() {
        return this.reader.buffer;
    }

    private void write(long timeMillis, String name) {
        this.reader.start(timeMillis, name);
    }

    // 写入结束
    private void flushSource() {
        this.reader.stop();
    }

    private void setDataListener(EcgMonitor.Callback dataListener) {
        this.reader.callback = dataListener;
    }

    // 在config已经设置了相应的变量
    @Override
    public final void start() {
        // 设置相应的参数
        this.sampleRate = DeviceConfig.getDefault().sampleRate;
        // lastTickTime starts at the start time, so the first processOnce counts packets from the
        // moment of starting.
        this.sentCount = 0;
        this.startTime = System.currentTimeMillis();
        this.lastTickTime = this.startTime;

        // Starting the loop snapshots the ring's latest position, so packets written earlier are
        // skipped.
        super.start();

        StringBuilder localStringBuilder = new StringBuilder()
                .append("start----  name=").append(this.threadName);
    }

    // 按经过的时间计算应处理的包数并读取处理
    @Override
    public final void processOnce() {
        long now = System.currentTimeMillis();
        long diff = now - this.lastTickTime;// 处理间隔时间

        // With sampleRate 200 this is 5 ms; a diff of 23 ms gives count 4 and remain 3, and
        // lastTickTime is moved back by those 3 ms so they count toward the next tick.
        int intervalMs = 1000 / this.sampleRate;// 每包间隔毫秒数
        // 需要处理的包数
        int count = (int) (diff / intervalMs);
        int remain = (int) (diff % intervalMs);
        this.lastTickTime = (now - remain);
        readPackets(count);
    }

    // 计算自上次以来应处理的包数并刷新lastTickTime
    private int countDuePackets() {
        long now = System.currentTimeMillis();
        long diff = now - this.lastTickTime;
        int intervalMs = 1000 / this.sampleRate;
        int count = (int) (diff / intervalMs);
        this.lastTickTime = now - (int) (diff % intervalMs);
        return count;
    }

    // 从缓冲池读取并分发最多packetCount个数据包, 返回已处理的数据包数
    private int readPackets(int packetCount) {
        int count;
        // count only includes data packets, so control packets in between are consumed without
        // using up packetCount.
        for (count = 0; count < packetCount; ) {
            this.buffer.clear();//清除旧对象
            // 读取当前位置的包到临时对象中
            long timeMillis = this.source.nextTimestamp(this.readPosition, this.buffer);
            // An empty slot means nothing has been written there yet.
            if (this.buffer.isEmpty()) {//缓冲区中没有数据
                return count;
            }
            // A lower number means the slot still holds an older lap of the ring, so the reader
            // has caught up with the writer; control packets share their array's number and so
            // pass this check.
            if (timeMillis < this.position.timestamp) { // 比已处理的包更旧
                return count;
            }
            if (dispatch(this.buffer)) {
                // 只计数数据包
                count++;
            }
            this.position.timestamp = timeMillis; //最新处理包的编号
            this.readPosition += 1;

            // 队列循环
            if (this.readPosition >= this.source.getBufferSize()) {
                this.readPosition = 0;
            }
        }
        return count;
    }

    private boolean dispatch(DataObject dataObject) {
        boolean flag = false;
        short[] values;
        short signal;
        // Only types 0 to 2 return true; the other known types are forwarded but not counted, and
        // unknown types are dropped.
        switch (dataObject.type) {
            case DataObject.TYPE_DATA_0:
            case DataObject.TYPE_DATA_1:
            case DataObject.TYPE_DATA_2:
                values = (short[]) dataObject.payload;
                reader.onShortArray(values);
                flag = true;
                break;
            case DataObject.TYPE_CONTROL_BASE:
                // TYPE_CONTROL_BASE carries the interval value stored by setIntervalMs.
                signal = (Short) dataObject.payload;
                reader.pushSample(signal);
                break;
            case DataObject.TYPE_SINGLE_SHORT:
                signal = (Short) dataObject.payload;
                reader.onShort(signal);
                break;
            case DataObject.TYPE_TRIPLE_SHORT:
                values = (short[]) dataObject.payload;
                reader.onTriple(values[0], values[1], values[2]);
                break;
            case DataObject.TYPE_CONTROL_STOP:
                reader.requestStop();
                break;
            default:
                break;
        }
        return flag;
    }

    @Override
    protected final void onClose() throws IOException { //循环读取关闭处理
        super.onClose();

        // Resets timing and numbering so that a later start begins from an empty ring at sequence
        // 0; the ring, the monitor's buffer and its processor are cleared below.
        this.lastTickTime = 0L;
        this.startTime = this.lastTickTime;
        this.sampleRate = 200;
        this.sequence = 0;

        this.ringBuffer.reset();//清空环形读取数据
        EcgMonitor ecgSource = this.reader;
        // 清除读取端的缓冲池
        ecgSource.buffer.reset();
        ecgSource.processor.reset();
    }

    // 数据接收监听接口: 写入循环缓冲池
    @Override
    public final void onShortArray(short[] values) {
        // Incremented before storing, so the first array is package 1.
        sequence += 1;
        this.ringBuffer.readSample(sequence, channel, values);
    }

    @Override
    public final void setIntervalMs(int paramInt) {
        // Control values are tagged with the current sequence rather than a new one.
        this.ringBuffer.readSample(sequence, DataObject.TYPE_CONTROL_BASE,
                new Short((short) paramInt));
    }

    @Override
    public final void onShort(short paramShort) {
        this.ringBuffer.readSample(sequence, DataObject.TYPE_SINGLE_SHORT,
                new Short(paramShort));
    }

    @Override
    public final void onTriple(short x, short y, short z) {
        this.ringBuffer.readSample(sequence, DataObject.TYPE_TRIPLE_SHORT,
                new short[]{x, y, z});
    }

    @Override
    public final void requestStop() {
        this.ringBuffer.readSample(sequence, DataObject.TYPE_CONTROL_STOP,
                null);
    }
}
