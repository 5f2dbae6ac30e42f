package com.calnenex.sync.cache;

import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;
import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.RecordIo;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.MedDataSink;
import com.dallatec.reader.event.EcgEvent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds one parsed record in memory: header fields plus every decoded packet, replayed in a loop
 * by the next...Packet methods and PlaybackSession.
 */
public final class SignalRecord {

    public EcgReader data;

    public String fileName;

    boolean hasAccData = false;


    private long startTime = 0;
    int ecgRate = 0;
    int accRate = 0;
    private int bufferSize = 3;
    private int bufferCapacity = 4096;

    int defaultRate = 200;
    private int dataLength = 0;
    private long duration = 0;

    public RecordHeader recordData;

    public String deviceInfo;

    byte ecgType = 0;

    ArrayList<short[]> accPackets = new ArrayList<short[]>();
    int accIndex = 0;
    ArrayList<short[]> ecgPackets = new ArrayList<short[]>();
    int ecgIndex = 0;


    /**
     * load the record file for reading. Initialize {@link #data} and data parsing
     * information.
     *
     * @param fileName   the name of the binary record file
     * @throws IOException                   if an IO error occurs.
     * @throws com.zalratec.exception.UnknowFileException   if the record file is not recognized.
     * @throws com.zalratec.exception.UnknowVersionException if the record file version is not recognized.
     */
    private void load(String fileName) throws UnknowFileException, UnknowVersionException, IOException {
        // Loading the same file name again does nothing. A new name clears all state first, so
        // packets from two files are never mixed.
        if (this.fileName == null || !this.fileName.equals(fileName)) {
            reset();
            this.data = new EcgReader();
            this.data.open(fileName);
            this.fileName = fileName;
            parse();
        }

    }

    /**
     * Same as load(String), but reads the record from the given bytes instead of opening the file.
     */
    private void load(String fileName, byte[] data) throws UnknowFileException, UnknowVersionException, IOException {
        if (this.fileName == null || !this.fileName.equals(fileName)) {
            reset();
            this.data = new EcgReader();
            this.data.openBytes(data);
            this.fileName = fileName;
            parse();
        }

    }

    /**
     * parse meta data in the file.
     *
     * @throws IOException                   if an IO error occurs.
     * @throws com.zalratec.exception.UnknowFileException   if the record file is not recognized.
     * @throws com.zalratec.exception.UnknowVersionException if the record file version is not recognized.
     */
    public void parse() throws UnknowFileException, UnknowVersionException,
            IOException {

        // Fills the rate, type and device fields from the header, then reads every frame into
        // accPackets and ecgPackets. Packets are only appended, so reset() must run before a
        // second parse or both files' packets would be replayed together.
        this.recordData = this.data.getRecord();


        final SignalRecord rec = this;
        final RecordHeader header = this.recordData;

        // 类型0、1、2为ecg类型，22为acc类型，未找到时为-1
        byte ecgTypeField = -1;
        byte accTypeField = -1;
        int accTypeIndex = 0;

        //根据typeIds获取ecgType、accType
        byte[] typeIds = header.typeIds;
        // If several ids match, the last one wins. accTypeIndex keeps the position of id 22 so the
        // matching entry of the parallel sampleRates array can be read.
        for (int i = 0; i < typeIds.length; ++i) {
            boolean ecgValid = isValidType(typeIds[i]);
            if (ecgValid) {
                ecgTypeField = typeIds[i];
            }

            if ((typeIds[i]) == 22) {
                accTypeField = typeIds[i];
                accTypeIndex = i;
            }

        }

        //获取ecg的相关信息
        EcgCommand ecgInfo = header
                .getTypeInfo(ecgTypeField);
        rec.ecgType = ecgTypeField;
        // The sample code maps to a rate in Hz, for example 4 gives 500. An unknown code gives 0.
        rec.ecgRate = ecgRateForType(ecgInfo.sampleRate);

        //获取acc的相关信息
        EcgCommand accInfo = header
                .getTypeInfo(accTypeField);

        // Without an acc type, hasAccData stays false and accRate stays 0.
        if (accInfo != null) {
            rec.hasAccData = true;

            byte accType = header.sampleRates[accTypeIndex];

            new StringBuilder("---readEcgTypeInfo--- getAccSampleType:").append(accType).append(",accInfo.sampleRate:")
                    .append(accInfo.sampleRate);

            rec.accRate = accRateForType(accInfo.sampleRate);

            new StringBuilder("---readEcgTypeInfo--- accSample:").append(rec.accRate);
        }


        rec.deviceInfo = new String(header.deviceId);
        rec.startTime = header.recordTime;
        // duration comes from getLength() and dataLength from the frame count. Both are kept
        // separately from the packet lists.
        this.duration = this.data.getLength();
        this.dataLength = this.data.frameCount;

        final ArrayList<short[]> accPackets = this.accPackets;
        final ArrayList<short[]> ecgPackets = this.ecgPackets;
        // Only onFlags and onTimer keep data. accPackets receives the ECG vectors, and ecgPackets
        // receives each axis triple as a 3-element array. Info, event and value callbacks are
        // dropped.
        MedDataSink sink = new MedDataSink() {
            @Override
            public void onFrame(int i, int i1, int i2, int i3, int i4) {

            }

            @Override
            public void onEvent(EcgEvent event) {

            }

            @Override
            public void onSensorValue(short s) {

            }

            @Override
            public void onFlags(short[] data) {
                accPackets.add(data);

            }

            @Override
            public void onTimer(short s0, short s1, short s2) {
                short[] ecgData = {s0, s1, s2};
                ecgPackets.add(ecgData);
            }
        };

        //解析数据流，保存ecg和acc数据
        EcgReader reader = this.data;
        if (reader != null) {

            reader.reopen();
            // The same sink serves all five callback roles.
            RecordIo.transferAllTo(reader.readAll2(), sink, sink, sink, sink, sink);
        }


    }

    /**
     * Reads the same header fields as parse() without reading frames, duration or length.
     */
    private void readEcgTypeInfo(RecordHeader header) {
        byte ecgTypeField = -1;
        byte accTypeField = -1;
        int accTypeIndex = 0;

        byte[] typeIds = header.typeIds;
        for (int i = 0; i < typeIds.length; ++i) {
            if (isValidType(typeIds[i])) {
                ecgTypeField = typeIds[i];
            }

            if ((typeIds[i]) == 22) {
                accTypeField = typeIds[i];
                accTypeIndex = i;
            }
        }

        EcgCommand ecgInfo = header.getTypeInfo(ecgTypeField);
        this.ecgType = ecgTypeField;
        this.ecgRate = ecgRateForType(ecgInfo.sampleRate);

        EcgCommand accInfo = header.getTypeInfo(accTypeField);
        if (accInfo != null) {
            this.hasAccData = true;

            byte accType = header.sampleRates[accTypeIndex];

            new StringBuilder("---readEcgTypeInfo--- getAccSampleType:").append(accType).append(",accInfo.sampleRate:")
                    .append(accInfo.sampleRate);

            this.accRate = accRateForType(accInfo.sampleRate);

            new StringBuilder("---readEcgTypeInfo--- accSample:").append(this.accRate);
        }

        this.deviceInfo = new String(header.deviceId);
        this.startTime = header.recordTime;
    }

    /**
     * Ids 0, 1 and 2 count as ECG. Every other id, including the acc id 22, returns false.
     */
    private static boolean isValidType(byte value) {
        switch (value) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return true;

        }
        return false;
    }

    /**
     * Maps a sample code to an ECG rate in Hz. Codes 0 to 5 give 100, 128, 200, 256, 500 and 512.
     * Any other code gives 0.
     */
    private static int ecgRateForType(byte type) {
        int ecgRate = 0;

        switch (type) {
            case 0:
                ecgRate = 100;
                break;

            case 1:
                ecgRate = 128;
                break;

            case 2:
                ecgRate = 200;
                break;

            case 3:
                ecgRate = 256;
                break;

            case 4:
                ecgRate = 500;
                break;

            case 5:
                ecgRate = 512;
                break;
            default:
                break;
        }

        return ecgRate;
    }

    /**
     * Maps a sample code to an acc rate in Hz: 1 gives 5, 2 gives 25, 3 gives 50. Code 0 and all
     * others give 0.
     */
    private static int accRateForType(byte type) {
        int accRate = 0;

        switch (type) {
            case 1:
                accRate = 5;
                break;
            case 2:
                accRate = 25;
                break;
            case 3:
                accRate = 50;
                break;

            default:
                break;
        }

        return accRate;
    }

    /**
     * get the record time.
     *
     * @return the record time.
     */
    private long getStartTime() {
        return startTime;
    }

    /**
     * get the ecg frame data rate.
     *
     * @return the number of ecg frames per second.
     */
    private int getEcgRate() {
        return ecgRate;
    }

    /**
     * get the acc frame data rate.
     *
     * @return the number of acc frames per second.
     */
    private int getAccRate() {
        return accRate;
    }

    /**
     * whether the file has acc data or not
     *
     * @return true, if the file has acc data; otherwise, not.
     */
    private boolean hasAccRecords() {
        return hasAccData;
    }

    /**
     * get the default ecg rate.
     *
     * @return the default ecg frame rate.
     */
    private int getDefaultRate() {
        return defaultRate;
    }

    private String getDeviceInfo() {

        return this.deviceInfo;
    }

    private byte getEcgType() {
        return this.ecgType;
    }

    private RecordHeader getRecordData() {
        return this.recordData;
    }

    private int getDataLength() {
        return dataLength;
    }

    private void addAccPacket(short[] data) {
        this.accPackets.add(data);
    }

    /**
     * returns the next packet of {@link #accPackets}, starting over after the last one.
     *
     * @return the next packet, or null if there is none.
     */
    private short[] nextAccPacket() {
        if (accPackets.isEmpty()) {
            return null;
        }
        // Wrapping here also covers a list that shrank below the cursor. With 3 packets the
        // indexes go 0, 1, 2, 0, 1, and so on.
        if (accIndex >= accPackets.size()) {
            accIndex = 0;
        }

        short[] data = accPackets.get(accIndex);
        accIndex++;

        return data;
    }

    private void addEcgPacket(short[] data) {
        new StringBuilder("---writeAccPackage---  data.len:").append(data.length);
        this.ecgPackets.add(data);
    }

    /**
     * Cyclic like nextAccPacket. Returns null only when no packets were stored.
     */
    private short[] nextEcgPacket() {
        if (ecgPackets.isEmpty()) {
            return null;
        }
        if (ecgIndex >= ecgPackets.size()) {
            ecgIndex = 0;
        }

        short[] data = ecgPackets.get(ecgIndex);
        ecgIndex++;

        return data;
    }

    /**
     * reset the status of the record.
     */
    public void reset() {

        // recordData and bufferCapacity are not touched here. recordData keeps its old value until
        // the next parse overwrites it.
        accPackets.clear();
        accIndex = 0;


        ecgPackets.clear();
        ecgIndex = 0;

        data = null;
        fileName = null;
        startTime = 0;
        ecgRate = 0;
        accRate = 0;
        bufferSize = 4096;
        defaultRate = 200;
        dataLength = 0;
        duration = 0;
        deviceInfo = null;
        ecgType = 0;
        hasAccData = false;

    }

    private long getAccPacketCount() {
        return accPackets.size();
    }

    private static void addEcgPacketTo(SignalRecord recordData, short[] data) {
        new StringBuilder("---writeAccPackage---  data.len:").append(data.length);
        recordData.ecgPackets.add(data);
    }

    private static void addAccPacketTo(SignalRecord data, short[] value) {
        data.accPackets.add(value);
    }

}
