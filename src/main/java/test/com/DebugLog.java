package test.com;

import com.dallatec.waveform.EcgResult;

import java.io.IOException;

/**
 * The SDK's face of the ECG filter and analysis natives in TestCallEcgActivity: power-line
 * filtering, beat analysis of the stream, and the analysis log beside a record.
 */
public final class DebugLog {
    private static final DebugLog instance = new DebugLog();

    /** Samples analysed since the last setSampleRate; beat times count in it. */
    public long sampleIndex;
    public LogWriter logWriter;
    private int sampleRate;
    private EcgResult lastResult;

    public static DebugLog getInstance() {
        return instance;
    }

    /**
     * Starts the natives over at this rate.
     */
    public synchronized void setSampleRate(int rate) {
        this.sampleRate = rate;
        this.sampleIndex = 0;
        TestCallEcgActivity.ECG_init(rate);
        TestCallEcgActivity.ECG_Filter_init();
        TestCallEcgActivity.ECG_Ana_init();
    }

    /**
     * Takes out the mains hum of the given frequency from one sample vector; NO leaves it as it is.
     */
    public static short[] filter(short[] samples, TestCallEcgActivity.PowerLineFrequency frequency) {
        switch (frequency) {
            case _50HZ:
                return TestCallEcgActivity.ECG_Sink_Filter(samples);
            case _60HZ:
                return TestCallEcgActivity.ECG_Filter_Notch_60Hz(samples);
            default:
                return samples;
        }
    }

    public static short[] a(short[] samples, TestCallEcgActivity.PowerLineFrequency frequency) {
        return filter(samples, frequency);
    }

    static String b(int status) {
        return String.valueOf(status);
    }

    static String c(int code) {
        return String.valueOf(code);
    }

    /**
     * Feeds one sample vector to the beat analysis; returns the beat it completes, or null. The
     * native answers heart rate, RR, QT (both in samples) and how many samples ago the beat was.
     * The result's interval slot (qtInterval), which the monitor and every reader take as the
     * beat-to-beat interval, gets the RR in samples.
     */
    public synchronized EcgResult analyze(short[] samples) {
        short[] beat = TestCallEcgActivity.ECG_main_proc(samples);
        sampleIndex++;
        if (beat == null || beat.length < 4) {
            return null;
        }
        short rrMs = (short) samplesToMs(beat[1], sampleRate);
        EcgResult result = new EcgResult(sampleIndex - beat[3], beat[0], beat[1], rrMs);
        result.applyWaveform(samples);
        lastResult = result;
        return result;
    }

    public static int samplesToMs(short samples, int rate) {
        return rate == 0 ? 0 : samples * 1000 / rate;
    }

    /**
     * Opens the analysis log beside a new record: name_main.MED gets name_main.log.
     */
    public static void logFileCreated(String recordPath) {
        DebugLog log = getInstance();
        try {
            log.logWriter = new LogWriter(recordPath.substring(0, recordPath.lastIndexOf('.')) + ".log");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the last analysis result to the log, when one is open.
     */
    public static void logAnalysis() {
        DebugLog log = getInstance();
        if (log.logWriter != null && log.lastResult != null) {
            log.logWriter.log(log.lastResult.toString());
        }
    }
}
