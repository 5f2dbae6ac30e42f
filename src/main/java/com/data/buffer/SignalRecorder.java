/*
 * Background reader that drains timestamped packets from the inherited source, feeds them to
 * per-type processors and analyzers, and writes the packed chunks through its RecordManager. start
 * builds the processors from the device type map before the thread starts. Each processOnce pass
 * reads slots in order, wrapping around the buffer, and hands them to handlePacket. An end-marker
 * packet starts a recording, or opens the next slice if one is active. ECG packets accumulate
 * until flushThreshold of them arrive, and then every processor is packed and the file is flushed.
 * stop closes the debug log and the recording, and onClose resets processor state.
 */
package com.data.buffer;

import com.b.device.DeviceConfig;
import com.b.device.EcgTypeMapper;
import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.codec.AccelerateAnalyzer;
import com.dallatec.reader.codec.AccelerateProcessor;
import com.dallatec.reader.codec.EcgAnalyzer;
import com.dallatec.reader.codec.EcgProcessor;
import com.dallatec.reader.codec.TemperatureProcessor;
import com.dallatec.waveform.EcgResult;
import com.calnenex.ecg.EcgManager;
import test.com.DebugLog;
import test.com.LogWriter;

import java.io.IOException;
import java.util.HashMap;

public class SignalRecorder extends ReadThread {
    private AccelerateAnalyzer accelerateAnalyzer;
    private AccelerateProcessor accelerateProcessor;
    private EcgAnalyzer ecgAnalyzer;
    private EcgProcessor ecgProcessor;
    /**
     * Number of ECG packets per flush, and the per-pass limit in processOnce; 200 by default, and
     * start sets it from DeviceConfig.sampleRate.
     */
    private int flushThreshold;
    private HashMap configs;
    /**
     * ECG packets appended since the last flush; reaching flushThreshold triggers flushProcessors
     * and a reset to 0.
     */
    private int packetCounter;
    /**
     * Mode set by the latest type-250 packet and stamped onto each ECG analysis report; onClose
     * resets it to 0.
     */
    private short sampleMode;
    private TemperatureProcessor temperatureProcessor;
    RecordManager manager;
    Mark marker;

    /**
     * Counts constructed instances so that each thread gets a distinct name.
     */
    public static long instanceCount = 0L;
    boolean running2;

    public final void setListener(RecordListener listener) {
        this.manager.listener = listener;
    }

    /**
     * Stops the thread and then resets processor state through onClose.
     */
    private void getLastPackageNum() throws IOException {
        this.stop();
        this.onClose();
    }

    /**
     * Names the thread after the updated instance count, so the third instance is
     * SignalRecorder:3.
     */
    public SignalRecorder() {
        this.marker = null;
        this.manager = new RecordManager();
        this.flushThreshold = 200;
        this.packetCounter = 0;
        this.sampleMode = 0;
        this.running2 = true;
        ++instanceCount;
        this.threadName = SignalRecorder.class.getSimpleName() + ":" + instanceCount;
        this.loopRate = 1;
    }

    @Override
    public final synchronized void stop() {
        super.stop();
        new StringBuilder("stop--").append(instanceCount);
        DebugLog log = DebugLog.getInstance();
        if (log.logWriter != null) {
            LogWriter debugLog = log.logWriter;
            // The worker is stopped before the writer is flushed and closed. The close happens
            // under the log's lock, so any other holder of that lock cannot write at the same
            // time.
            if (debugLog.worker != null) {
                debugLog.stopWorker();
            }

            synchronized (debugLog.lock) {
                try {
                    new StringBuilder("lastLineNum:").append(debugLog.lastLineNum).append(",Encoding").append(debugLog.writer.getEncoding());
                    debugLog.writer.flush();
                    debugLog.writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // These fields are cleared even if closing failed, which leaves the log with no
                // writer or worker.
                debugLog.lastLineNum = 0L;
                debugLog.file = null;
                debugLog.worker = null;
                debugLog.writer = null;
            }
        }
        try {
            this.manager.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected final void onClose() throws IOException {
        super.onClose();
        this.running2 = true;
        this.configs = null;
        this.ecgProcessor = null;
        this.accelerateProcessor = null;
        this.temperatureProcessor = null;
        this.ecgAnalyzer = null;
        this.accelerateAnalyzer = null;
        this.flushThreshold = 200;
        this.packetCounter = 0;
        this.sampleMode = 0;
    }

    @Override
    public final synchronized void start() {
        new StringBuilder("start--").append(instanceCount);
        if (this.running) {
            return;
        }
        this.running2 = true;
        DeviceConfig config = DeviceConfig.getDefault();
        this.flushThreshold = config.sampleRate;
        this.configs = EcgTypeMapper.buildTypeInfo(config);
        EcgCommand ecgCommand;
        // Only the ECG processor takes an argument, the typeId of its type entry.
        if ((ecgCommand = (EcgCommand) this.configs.get("KEY_TYPE_INFO_ECG")) != null) {
            this.ecgProcessor = new EcgProcessor(ecgCommand.typeId);
        }

        if ((ecgCommand = (EcgCommand) this.configs.get("KEY_TYPE_INFO_ECG_ANALYSIS")) != null) {
            this.ecgAnalyzer = new EcgAnalyzer();
        }

        if ((ecgCommand = (EcgCommand) this.configs.get("KEY_TYPE_INFO_ACCELERATE")) != null) {
            this.accelerateProcessor = new AccelerateProcessor();
        }

        if ((ecgCommand = (EcgCommand) this.configs.get("KEY_TYPE_INFO_ACCELERATE_ANALYSIS")) != null) {
            this.accelerateAnalyzer = new AccelerateAnalyzer();
        }

        if ((ecgCommand = (EcgCommand) this.configs.get("KEY_TYPE_INFO_TEMPERATURE")) != null) {
            this.temperatureProcessor = new TemperatureProcessor();
        }

        this.packetCounter = 0;
        super.start();
    }

    @Override
    public final void processOnce() {
        int maxPackets = this.flushThreshold;

        try {
            int loopCount=0;
            while (true) {
                if (loopCount < maxPackets) {
                    this.buffer.clear();
                    long timestamp = this.source.nextTimestamp(this.readPosition, this.buffer);
                    if (!this.buffer.isEmpty()) {
                        // An older timestamp ends the pass without advancing readPosition, so the
                        // same slot is read again on the next pass.
                        if (timestamp >= this.position.timestamp) {
                            boolean countsAsHandled=handlePacket(this.buffer);
                            if (countsAsHandled) {
                                ++loopCount;
                            }

                            // Records the newest timestamp taken and moves to the next slot,
                            // wrapping to 0 at the buffer end: with a size of 100, slot 99 is
                            // followed by slot 0.
                            this.position.timestamp = timestamp;
                            ++this.readPosition;
                            if (this.readPosition >= this.source.getBufferSize()) {
                                this.readPosition = 0;
                            }

                            if (loopCount < maxPackets) {
                                continue;
                            }
                            return;
                        }

                    }
                }

                return;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Same read loop as processOnce, but an IOException propagates, and the count of handled
     * packets is returned.
     */
    private int readPackets(int maxPackets) throws IOException {
        int count = 0;
        do {
            if (count >= maxPackets) {
                return count;
            }
            this.buffer.clear();
            long timestamp = this.source.nextTimestamp(this.readPosition, this.buffer);
            if (this.buffer.isEmpty()) {
                return count;
            }
            if (timestamp < this.position.timestamp) {
                return count;
            }
            if (handlePacket(this.buffer)) {
                ++count;
            }

            this.position.timestamp = timestamp;
            ++this.readPosition;
            if (this.readPosition >= this.source.getBufferSize()) {
                this.readPosition = 0;
            }
        } while (count < maxPackets);
        return count;
    }

    /**
     * Returns true only for ECG types 0 to 2 while recording, which is what processOnce counts
     * against its limit. When not recording, every packet except an end marker is ignored.
     */
    private boolean handlePacket(DataObject packet) throws IOException {
        boolean handled = false;
        int type = packet.type;
        if (this.manager.recording) {
            // An end marker while recording drops pending processor output and rolls the manager
            // to the next slice; in that case its payload header is not used.
            if (packet.isEndMarker()) {
                this.startReading();
                this.manager.configure((RecordInfo) packet.payload);
                DebugLog.getInstance();
                DebugLog.logFileCreated(this.manager.fileRecorder.getMainPath());
            } else {
                switch(type) {
                    // This type only marks a stop request on the current file.
                    case -16777214:
                        this.manager.requestStop();
                        break;
                    case 0:
                    case 1:
                    case 2:
                        // Counts as handled even when the packet cannot be used, so unusable ECG
                        // packets still use up the pass limit.
                        if (this.ecgProcessor == null || !(packet.payload instanceof short[])) {
                            handled = true;
                            break;
                        }

                        short[] samples = (short[]) packet.payload;
                        short[] shifted = new short[samples.length];

                        for(int i = 0; i < shifted.length; ++i) {
                            // Each sample is raised by 2048 before appending, e.g. -100 becomes
                            // 1948; the short cast wraps any result above 32767.
                            shifted[i] = (short)(samples[i] + 2048);
                        }

                        this.ecgProcessor.append(shifted);
                        ++this.packetCounter;
                        // With the default threshold of 200, the 200th ECG packet triggers packing
                        // every processor, writing the results and flushing the file.
                        if (this.packetCounter >= this.flushThreshold) {
                            this.flushProcessors();
                            this.packetCounter = 0;
                        }

                        handled = true;
                        break;
                    case 21:
                        // Temperature samples only accumulate here; they are written at the next
                        // ECG-driven flush.
                        if (this.temperatureProcessor != null && packet.payload instanceof Short) {
                            Short temperature = (Short) packet.payload;
                            this.temperatureProcessor.append(temperature.shortValue());
                        }
                        break;
                    //加速度
                    case 22:
                        // Raw acceleration is taken only in debug mode, the same condition under
                        // which RecordManager includes its type. The payload must hold at least
                        // three values.
                        if (this.accelerateProcessor != null && EcgManager.debugEnabled && packet.payload instanceof short[]) {
                            short[] axes = (short[]) packet.payload;
                            this.accelerateProcessor.append(axes[0], axes[1], axes[2]);
                        }
                        break;
                    //心电分析报告
                    case 23:
                        // Analysis reports are tagged with the current sampleMode, then packed and
                        // written at once instead of waiting for a flush.
                        if (this.ecgAnalyzer != null && packet.payload instanceof EcgResult) {
                            EcgResult result = (EcgResult) packet.payload;
                            result.report.mode = this.sampleMode;
                            this.ecgAnalyzer.append(result.report);
                            DebugLog.getInstance();
                            DebugLog.logAnalysis();
                            byte[] analysisData = this.ecgAnalyzer.pack();
                            this.writeChunk(this.ecgAnalyzer.dataType, analysisData);
                        }
                        break;
                    case 25:
                        // The payload needs at least five values, and each is truncated to an int
                        // (3.9 becomes 3); the packed result is written at once.
                        if (this.accelerateAnalyzer != null && packet.payload instanceof double[]) {
                            double[] values = (double[]) packet.payload;
                            this.accelerateAnalyzer.append((int)values[0], (int)values[1], (int)values[2], (int)values[3], (int)values[4]);
                            this.writeChunk(this.accelerateAnalyzer.dataType, this.accelerateAnalyzer.pack());
                        }
                        break;
                    // The payload's first int, truncated to a short, becomes sampleMode; the
                    // payload is cast without a type check.
                    case 250://数据类型
                        this.sampleMode = (short)((int[]) packet.payload)[0];
                }
            }

            return handled;
        } else {
            // An end marker starts the recording, with its payload as the header or a new header
            // if the payload is null, after pending processor output is dropped.
            if (packet.isEndMarker()) {
                new StringBuilder("dataCallBack---createfile    tdata.packageNum=").append(packet.packageNum);
                this.startReading();
                this.manager.configure((RecordInfo) packet.payload);
                DebugLog.getInstance();
                DebugLog.logFileCreated(this.manager.fileRecorder.getMainPath());
            }

            return false;
        }
    }

    /**
     * Packs each existing processor and analyzer and discards the result, so that data is never
     * written to the file being opened.
     */
    private void startReading() {
        if (this.ecgProcessor != null) {
            this.ecgProcessor.pack();
        }

        if (this.accelerateProcessor != null) {
            this.accelerateProcessor.pack();
        }

        if (this.temperatureProcessor != null) {
            this.temperatureProcessor.pack();
        }

        if (this.ecgAnalyzer != null) {
            this.ecgAnalyzer.pack();
        }

        if (this.accelerateAnalyzer != null) {
            this.accelerateAnalyzer.pack();
        }

    }

    /**
     * Packs every existing processor and analyzer in a fixed order and writes each non-null
     * result, then saves the file through RecordManager.flush.
     */
    private void flushProcessors() throws IOException {
        byte[] ecgData;
        if (this.ecgProcessor != null) {
            ecgData = this.ecgProcessor.pack();
            this.writeChunk(this.ecgProcessor.dataType, ecgData);
        }

        if (this.accelerateProcessor != null) {
            ecgData = this.accelerateProcessor.pack();
            this.writeChunk(this.accelerateProcessor.dataType, ecgData);
        }

        if (this.temperatureProcessor != null) {
            ecgData = this.temperatureProcessor.pack();
            this.writeChunk(this.temperatureProcessor.dataType, ecgData);
        }

        if (this.ecgAnalyzer != null) {
            ecgData = this.ecgAnalyzer.pack();
            this.writeChunk(this.ecgAnalyzer.dataType, ecgData);
        }

        if (this.accelerateAnalyzer != null) {
            ecgData = this.accelerateAnalyzer.pack();
            this.writeChunk(this.accelerateAnalyzer.dataType, ecgData);
        }

        this.manager.flush();

    }

    /**
     * Same steps as RecordManager.flush, done directly on the manager's fields.
     */
    private void flushRecord() throws IOException {
        if (manager.recording) {
            manager.fileRecorder.save();
            new StringBuilder("flush --- mRecord.duration=").append(manager.header.sampleCount);
            manager.flushCount++;
            manager.header.sampleCount++;
        }
    }

    /**
     * Null packed output is skipped; other bytes go to RecordManager, which drops them when not
     * recording.
     */
    private void writeChunk(int type, byte[] data) throws IOException {
        if (data != null) {
            this.manager.writeBytes(type, data);
        }

    }


}
