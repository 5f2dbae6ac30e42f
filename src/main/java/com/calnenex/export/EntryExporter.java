package com.calnenex.export;

import com.b.device.EcgTypeMapper;
import com.calnenex.data.RecordEntry;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.MedDataSink;
import com.dallatec.reader.RecordIo;
import com.dallatec.reader.event.EcgEvent;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads a finished record, fills the entry's statistics and writes them to its export file:
 * ecgCount is the number of ECG samples, lostPercent the share of the recorded seconds' samples
 * that are missing, abnormalCount the share of analysed beats with a rate outside 60 to 100.
 */
public final class EntryExporter {

    public static void export(RecordEntry entry, String baseDir) throws UnknowFileException, UnknowVersionException, IOException {
        EcgReader reader = new EcgReader();
        reader.open(entry.getDataPath(baseDir));
        final int[] counts = new int[3];
        MedDataSink sink = new MedDataSink() {
            public void onFlags(short[] ecg) { counts[0]++; }
            public void onTimer(short x, short y, short z) { }
            public void onSensorValue(short value) { }
            public void onEvent(EcgEvent event) {
                counts[1]++;
                if (event.heartRate < 60 || event.heartRate > 100) {
                    counts[2]++;
                }
            }
            public void onFrame(int con, int dur, int every, int gap, int feq) { }
        };
        try {
            RecordIo.transferAllTo(reader.readAll2(), sink, sink, sink, sink, sink);
        } finally {
            reader.release();
        }
        long expected = (long) reader.frameCount * EcgTypeMapper.codeToSampleRate(reader.getRecord().sampleRates[0]);
        entry.ecgCount = String.valueOf(counts[0]);
        entry.lostPercent = String.valueOf(expected <= counts[0] ? 0 : (int) ((expected - counts[0]) * 100 / expected));
        entry.abnormalCount = String.valueOf(counts[1] == 0 ? 0 : counts[2] * 100 / counts[1]);
        FileWriter out = new FileWriter(entry.getExportPath(baseDir));
        try {
            out.write("ecg_count=" + entry.ecgCount + "\nlost_percent=" + entry.lostPercent
                    + "\nabnormal_percent=" + entry.abnormalCount + "\n");
        } finally {
            out.close();
        }
    }
}
