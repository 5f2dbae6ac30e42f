/*
 * Writes one recording as a series of slice files and keeps its RecordInfo header up to date.
 * configure starts a recording, or rolls an active one over to the next slice, and createFiles
 * builds a RecordFile for that slice. writeBytes and flush push data into the file, and close
 * finalises the header. updateHeader appends a TrackInfo for the current slice to header.entries
 * before each slice change and on close. writeBytes, flush and requestStop do nothing until
 * configure has set the recording flag.
 */
package com.data.buffer;

import com.b.device.DeviceConfig;
import com.b.device.EcgTypeMapper;
import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.RecordInfo;
import com.calnenex.ecg.EcgManager;
import com.calnenex.record.RecordFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

public class RecordManager implements Listeners.Transport {
    /**
     * Header shared by every slice of the current recording; set by configure and cleared by
     * close, so it is null while no recording is active.
     */
    RecordInfo header;
    /**
     * RecordFile for the current slice; createFiles replaces it on each new slice, and close
     * leaves it in place.
     */
    RecordFile fileRecorder;
    RecordListener listener;
    /**
     * Number of flushes into the current slice file; createFiles resets it, and buildRecordInfo
     * reports it in durationMillis.
     */
    int flushCount;
    boolean recording;
    /**
     * Zero-based slice number; each slice starts this many hours after the recording start.
     */
    int sliceIndex;

    public RecordManager() {
        this.flushCount = 0;
        this.recording = false;
        this.sliceIndex = 0;
        this.fileRecorder = null;
    }

    private void setListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public final void close() throws IOException {
        this.updateHeader();
        if (this.listener != null) {
            this.listener.onRecordFinished(this.header);
        }

        this.recording = false;
        this.header = null;
    }

    private boolean isRecording() {
        return this.recording;
    }

    @Override
    public final void configure(RecordInfo rinfo) throws IllegalArgumentException, IOException {
        if (this.recording) {
            this.updateHeader();
            ++this.sliceIndex;
            this.createFiles();
        } else {
            this.recording = true;
            this.sliceIndex = 0;
            this.flushCount = 0;
            long t = System.currentTimeMillis();
            // Without a caller-supplied header, one is built from the current time and
            // EcgManager's statusText.
            if (rinfo == null) {
                this.header = new RecordInfo(t, EcgManager.getInstance().statusText);
            } else {
                this.header = rinfo;
            }

            // Reset even on a supplied header: sampleCount counts flushes over the whole
            // recording, and duration holds the start time from which every slice start is
            // derived.
            this.header.sampleCount = 0;
            this.header.duration = t;
            this.createFiles();
            if (this.listener != null) {
                this.listener.onRecordStarted(this.header);
            }
        }

    }

    private void createFiles() throws IllegalArgumentException, IOException {
        this.flushCount = 0;
        // For a recording started at t, slice 0 starts at t and slice 2 at t + 2 * 3600 * 1000 = t
        // + 7200000.
        long sliceStart = this.header.duration + (long)(this.sliceIndex * 3600 * 1000);
        EcgTypeMapper.formatTime(sliceStart, "%Y-%m-%d");
        // Slice files go into a directory named after the header label, created if missing. The
        // file name is the slice's clock time plus a random UUID, so two slices starting in the
        // same second get distinct names.
        String dir = this.header.label + "/";
        ensureDir(dir);
        String fileName = EcgTypeMapper.formatTime(sliceStart, "%H-%M-%S");
        fileName = fileName + "-" + UUID.randomUUID().toString();
        HashMap typeInfo = EcgTypeMapper.buildTypeInfo(DeviceConfig.getDefault());
        EcgCommand accelerate = (EcgCommand)typeInfo.get("KEY_TYPE_INFO_ACCELERATE");
        EcgCommand accelerateAnalysis = (EcgCommand)typeInfo.get("KEY_TYPE_INFO_ACCELERATE_ANALYSIS");
        EcgCommand ecg = (EcgCommand)typeInfo.get("KEY_TYPE_INFO_ECG");
        EcgCommand ecgAnalysis = (EcgCommand)typeInfo.get("KEY_TYPE_INFO_ECG_ANALYSIS");
        EcgCommand temperature = (EcgCommand)typeInfo.get("KEY_TYPE_INFO_TEMPERATURE");
        // Types are listed in a fixed order: ECG, ECG analysis, temperature, acceleration,
        // acceleration analysis. Any type the device map lacks is skipped, and raw acceleration is
        // added only when EcgManager.debugEnabled is set, the same condition SignalRecorder checks
        // before feeding acceleration samples.
        LinkedList types = new LinkedList();
        if (ecg != null) {
            types.add(ecg);
        }

        if (ecgAnalysis != null) {
            types.add(ecgAnalysis);
        }

        if (temperature != null) {
            types.add(temperature);
        }

        if (accelerate != null && EcgManager.debugEnabled) {
            types.add(accelerate);
        }

        if (accelerateAnalysis != null) {
            types.add(accelerateAnalysis);
        }

        // A fresh RecordFile is made for each slice, and listeners learn of it through a TrackInfo
        // built from the new file and the shared header.
        this.fileRecorder = new RecordFile();
        this.fileRecorder.createRecord(sliceStart, dir, fileName, getSampleRate(), getFactoryId(), (byte)1, types, getKey());
        TrackInfo track = this.buildRecordInfo();
        if (this.listener != null) {
            this.listener.onRecordCreated(track);
        }

    }

    /**
     * Closes out the current slice in the header and opens the next, the same steps configure
     * takes while already recording.
     */
    private void rotateFile() throws IOException {
        this.updateHeader();
        ++this.sliceIndex;
        this.createFiles();
    }

    private static String getDeviceId() {
        return EcgManager.getInstance().statusText;
    }

    private static byte[] getFactoryId() throws IllegalArgumentException {
        // Builds a 12-byte ID from EcgManager.deviceId, using a fixed default when that is empty.
        // Each char is truncated to its low byte. Longer IDs are cut at 12 chars, and shorter ones
        // leave the remaining bytes zero, e.g. a 5-char ID fills bytes 0 to 4.
        byte[] id = new byte[12];
        String configured = EcgManager.getInstance().deviceId;
        String factoryId;
        if (configured.equals("")) {
            factoryId = "A07130601001";
        } else {
            factoryId = configured;
        }

        if (factoryId != null && !factoryId.equals("")) {
            char[] chars = factoryId.toCharArray();

            for(int i = 0; i < Math.min(chars.length, id.length); ++i) {
                id[i] = (byte)chars[i];
            }

            return id;
        } else {
            throw new IllegalArgumentException("no factoryid!");
        }
    }

    private static long getSampleRate() {
        // Returns EcgManager's timestamp field, which createFiles passes as the sample-rate
        // argument of createRecord.
        return EcgManager.getInstance().timestamp;
    }

    private static byte[] getKey() {
        return EcgManager.getInstance().assetData;
    }

    /**
     * Only with a file open and recording active does this stamp the end time and channel flags
     * from DeviceConfig, append a TrackInfo for the current slice and call startRecording on the
     * file. Each such call appends one more entry. The listener is notified either way, and it
     * receives null when no file or header exists.
     */
    final void updateHeader() throws IOException {
        if (this.fileRecorder != null && this.recording) {
            DeviceConfig config = DeviceConfig.getDefault();
            RecordInfo info = this.header;
            info.endTime = EcgManager.getInstance().timestamp;
            info.hasEcg = config.lead != null;
            info.hasTemp = config.temp;
            // hasPulse and hasSpo2 are both taken from the accel setting.
            info.hasPulse = config.accel;
            info.hasSpo2 = config.accel;
            long totalSize = this.fileRecorder.getTotalSize();
            TrackInfo track = this.buildRecordInfo();
            info.entries.add(track);
            // Stores the file size in whole KiB: 5000 bytes gives 4.8828, times 100 truncates to
            // 488, divided by 100 gives 4.88, and the outer cast leaves 4.
            info.heartRate = (int) ((int) (totalSize / 1024.0F * 100.0F) / 100.0F);
            RecordFile file = this.fileRecorder;
            file.startRecording();
        }

        TrackInfo current = this.buildRecordInfo();
        if (this.listener != null) {
            this.listener.onRecordUpdated(current);
        }

    }

    /**
     * Same header update as updateHeader, without the listener callback, and skipped unless a file
     * is open and recording is active.
     */
    private void saveHeader() throws IOException {
        if (this.fileRecorder != null) {
            if (this.recording) {
                DeviceConfig config = DeviceConfig.getDefault();
                RecordInfo info = this.header;
                info.endTime = EcgManager.getInstance().timestamp;
                info.hasEcg = config.lead != null;
                info.hasTemp = config.temp;
                info.hasPulse = config.accel;
                info.hasSpo2 = config.accel;
                long totalSize = this.fileRecorder.getTotalSize();
                TrackInfo track = this.buildRecordInfo();
                info.entries.add(track);
                info.heartRate = (int) ((int) (totalSize / 1024.0F * 100.0F) / 100.0F);
                RecordFile file = this.fileRecorder;
                file.startRecording();
            }

        }
    }

    /**
     * Same header fields as updateHeader but with no guard: header and fileRecorder must both be
     * non-null, or this throws NullPointerException.
     */
    private void fillHeader() {
        DeviceConfig deviceConfig = DeviceConfig.getDefault();
        RecordInfo info = this.header;
        info.endTime = EcgManager.getInstance().timestamp;
        info.hasEcg = deviceConfig.lead != null;
        info.hasTemp = deviceConfig.temp;
        info.hasPulse = deviceConfig.accel;
        info.hasSpo2 = deviceConfig.accel;
        long totalSize = this.fileRecorder.getTotalSize();
        TrackInfo track = this.buildRecordInfo();
        info.entries.add(track);
        info.heartRate = (int)((int)(totalSize / 1024.0F * 100.0F) / 100.0F);
    }

    /**
     * Describes the current slice; returns null until both a file and a header exist, that is
     * before configure and after close.
     */
    private TrackInfo buildRecordInfo() {
        if (this.fileRecorder != null && this.header != null) {
            TrackInfo info = new TrackInfo();
            info.title = this.fileRecorder.path;
            info.startMillis = this.header.startTime;
            // Filled with the slice's flush count.
            info.durationMillis = this.flushCount;
            info.fileStartMillis = this.fileRecorder.time;
            info.frameCount = this.fileRecorder.getTotalSize();
            // entries gets the main file path first and the trend file path second, with null in
            // second place when the file has no trend writer.
            ArrayList paths = info.entries;
            paths.add(this.fileRecorder.getMainPath());
            RecordFile file = this.fileRecorder;
            String trendPath;
            if (file.trendWriter == null) {
                trendPath = null;
            } else {
                trendPath = file.trendWriter.mainFile.file.getAbsolutePath();
            }

            paths.add(trendPath);
            return info;
        } else {
            return null;
        }
    }

    @Override
    public final void writeBytes(int datatype, byte[] data) throws IOException {

        if (!recording) {
            return;
        }
        RecordFile fileRecorder = this.fileRecorder;
        // The type is narrowed to a byte, so only its low 8 bits are tested; 256 is tested as 0.
        if (fileRecorder.mainWriter.isValidByte((byte) datatype)) {
            fileRecorder.mainWriter.writeData(data);
        }
        if (fileRecorder.trendEnabled && fileRecorder.trendWriter.isValidByte((byte) datatype)) {
            fileRecorder.trendWriter.writeData(data);
        }
    }

    @Override
    public final void flush() throws IOException {
        if (!recording) {
            return;
        }
        fileRecorder.save();
        new StringBuilder("flush --- mRecord.duration=").append(this.header.sampleCount);
        flushCount++;
        header.sampleCount++;
    }

    @Override
    public final void requestStop() {
        if (!recording) {
            return;
        }
        this.fileRecorder.flushPending = true;
    }

    /**
     * mkdirs also creates any missing parent directories.
     */
    private static void ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

    }
}
