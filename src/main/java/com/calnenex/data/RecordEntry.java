package com.calnenex.data;

import java.io.File;

/**
 * One row of the record database. state: 10 created, 11 being written, 12 finished. status: below
 * 41 kept, 41 uploaded, 42 failed; rows at 41 or above are deleted with their files.
 */
public final class RecordEntry {
    public String id;
    public String startTime;
    public String userId;
    public String duration;
    public String sampleCount;
    public int state;
    public int status;
    public String serial;
    public String fileName;
    public String sampleRate;
    public String ecgCount;
    public String abnormalCount;
    public String lostPercent;

    /** The main record file the recorder wrote. */
    public String getDataPath(String baseDir) {
        return baseDir + File.separator + fileName;
    }

    /** The trend file the recorder wrote beside it. */
    public String getConvertedPath(String baseDir) {
        return getDataPath(baseDir).replace("_main.", "_trend.");
    }

    /** The statistics the exporter writes. */
    public String getExportPath(String baseDir) {
        return getDataPath(baseDir) + ".txt";
    }
}
