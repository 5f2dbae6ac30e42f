/*
 * Reads a recorded ECG session from a series of files through the inherited reader and keeps up to
 * 60 seconds of it, ending at endTime, in memory for drawing. The constructor decodes the record
 * header into a DeviceConfig, the channel flags and the sample multipliers. refreshWindow then
 * resets every buffer, calls readEcgRange to request the seconds it needs file by file, and
 * replays the stored ECG samples through a SampleFeeder into a new WaveBuffer. The overriding
 * callbacks fill ecgData, sampleCache, pointCache and pendingEvents between those two steps. Mark
 * and heart events are placed on screen by converting between pixels and seconds with the
 * renderer's pixel length and the ECG sample rate, under markLock, the pendingEvents monitor or
 * this object's monitor.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.Log;

import com.dalravik.detect.SignalDetector;
import com.dalravik.detect.Thresholds;
import com.b.device.CollectorFlags;
import com.b.device.DeviceConfig;
import com.b.device.ScaleCalculator;
import com.dallatec.reader.AbstractMedRecorder;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.event.EcgEvent;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Besides being a recorder, it is the sink its own SampleFeeder writes into, so the feeder's
 * output always lands in whatever window is current.
 */
public class EcgWaveform extends AbstractMedRecorder implements SampleFeeder.SampleSink {
    int itemIndex = 0;  //电图序号，暂时是0
    /**
     * refreshWindow resets windowSeconds to this on every call, so a loaded window never spans
     * more than 60 seconds.
     */
    public static final int DEFAULT_WINDOW_SECONDS = 60;

    /**
     * Supplies file names, directory parts, suffix and file count; its startTime field is read as
     * the record length in seconds.
     */
    RecordFileInfo source;

    int windowSeconds = DEFAULT_WINDOW_SECONDS;

    int count = 0;  // 已收到数据的秒数
    int dataCount = 0; // 已收到的心电数据个数

    /**
     * One Sample per ECG time step, sized to the window's seconds times the ECG rate, for example
     * 60 * 256 = 15360 entries.
     */
    Sample[] ecgData;  // 原始绘图数据存储

    SamplePoint[] sampleCache; // 加速度数据缓存
    ProtocolDefaults[] pointCache; // 温度数据缓存

    /**
     * Points per second of temperature, decoded from the header's rate code (code 1 gives 5,
     * anything else keeps 1); it sizes pointCache and turns a second index into a cache index.
     */
    int pointMultiplier = 1;  // 温度数据倍乘因子

    /**
     * Points per second of acceleration, decoded from rate codes 1, 2 and 3 as 5, 25 and 50; other
     * codes keep 1.
     */
    int sampleMultiplier = 1; // 加速度数据倍乘因子

    /**
     * Stays 0 unless the accelerometer precision code is 1, in which case onTimer stores every
     * axis as 0.
     */
    float scale = 0;  // 加速度倍乘因子 (g/LSB)

    boolean hasAccelerometer;
    boolean hasRespiration;
    boolean hasTemperature;
    boolean hasEcg;
    long startTime; //文件开始绘图时间

    long totalSeconds;//文件数据总时间

    /**
     * Lead layout taken from the ECG type id; onFlags treats ECG_8 specially and leadNum is
     * derived from it.
     */
    DeviceSession.LeadMode leadType;
    int leadNum;
    /**
     * Chosen only from the accelerometer and temperature flags; respiration has no effect on it.
     */
    DeviceSession.BatteryType dataType;

    /**
     * Shared screen metrics; its scale values are passed to the renderer and also returned by
     * getScreenWidth and getScreenHeight.
     */
    ScaleCalculator screen;
    DeviceConfig collector;
    FrameListener player;
    WavePainter timeline;

    /**
     * Provides pixels per second, speed, gain and normFactor; every pixel-to-time conversion in
     * this class divides by its pixel length.
     */
    WaveformScale renderer;

    /**
     * Recreated on each refresh or rebuild with a width of the window's seconds times the pixel
     * length.
     */
    WaveBuffer window;

    SampleFeeder waveformLoader;

    Object eventLock = new Object();

    long endTime = 0;  // 波形结束时间(s)

    long offset = 0; // 波形开始时间(s), 对应坐标原点

    long cursor = 0; // 当前时间

    LinkedList<MarkEvent> markEvents = null;//标记事件列表

    Object markLock = new Object(); //标记事件队列锁

    /**
     * When this is null, collectPendingEvents computes nothing into lastEventIndex.
     */
    Callback listener;
    /**
     * Holds the last non-negative heart rate from HeartRateCalculator; it is set to 0 when there
     * are no pending events and it changes only when a new result differs.
     */
    int lastEventIndex = -1;  // 上一次的计算结果

    /**
     * Time span, in seconds from the record start, covered by the last collectPendingEvents pass;
     * a later request that lies inside it with a non-empty result list is answered without
     * rescanning.
     */
    float rangeStart = -1;
    float rangeEnd = -1;


    public boolean refreshing = false;// 是否正在刷新

    /**
     * strftime-style pattern used with android.text.format.Time.format.
     */
    public static final String DATE_FORMAT = "%Y/%m/%d %H:%M:%S";

    /**
     * Reused for each drawTimeAxis call; its colour, size and alignment are reset every time.
     */
    Paint textPaint = new Paint();
    Paint linePaint = new Paint();

    /**
     * time is the requested position in seconds from the record start, or -1 for the end. The
     * header must list an ECG type id: ecgIndex stays -1 otherwise and indexing sampleRates with
     * it throws. The record length is taken from source, and the first window is loaded before the
     * constructor returns.
     */
    public EcgWaveform(RecordFileInfo info, long time, Callback listener)
            throws IOException, UnknowFileException, UnknowVersionException {

        this.source = info;
        this.screen = ScaleCalculator.getInstance();
        this.listener = listener;

        // The header is always read from file itemIndex, which is 0.
        openFile(itemIndex);
        EcgReader parser = this.parser;
        parser.hasIndex();
        RecordHeader format = parser.getRecord();
        startTime = format.recordTime;
        byte[] types = format.typeIds;
        int ecgIndex = -1;
        int tempIndex = -1;
        int accIndex = -1;

        byte ecg = -1;
        byte temp = -1;
        byte acc = -1;
        byte respiration = -1;

        DeviceSession.LeadMode lead = null;
        // Classifies each channel by type id: 0, 1 and 2 are ECG with 1, 3 and 8 leads, 21 is
        // temperature, 22 acceleration and 25 respiration. If an id repeats, the later channel
        // wins its index.
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {

                case 0:

                    ecg = types[i];
                    ecgIndex = i;

                    lead = DeviceSession.LeadMode.ECG_1;


                    break;

                case 1:

                    ecg = types[i];
                    ecgIndex = i;
                    lead = DeviceSession.LeadMode.ECG_3;

                    break;


                case 2:
                    ecg = types[i];
                    ecgIndex = i;
                    lead = DeviceSession.LeadMode.ECG_8;

                    break;

                case 21:
                    temp = types[i];
                    tempIndex = i;

                    break;

                case 22:
                    acc = types[i];
                    accIndex = i;

                    break;

                case 25:

                    respiration = types[i];

                    break;

                default:
                    break;
            }
        }

        leadType = lead;
        // The header holds a rate code, not a frequency; the switch maps codes 0 to 5 onto 100,
        // 128, 200, 256, 500 and 512 Hz, and any other code is used as-is as the rate. For
        // example, code 3 becomes 256 Hz.
        int ecgSampleRate = format.sampleRates[ecgIndex];

        switch (ecgSampleRate) {
            case 0:
                ecgSampleRate = 100;
                break;

            case 1:
                ecgSampleRate = 128;
                break;

            case 2:
                ecgSampleRate = 200;
                break;

            case 3:
                ecgSampleRate = 256;
                break;

            case 4:
                ecgSampleRate = 500;
                break;

            case 5:
                ecgSampleRate = 512;
                break;

            default:
                break;
        }

        byte[] gains = format.gains;
        byte[] precisions = format.precisions;
        byte[] voltages = format.voltages;

        hasAccelerometer = acc != -1;
        hasTemperature = temp != -1;
        hasEcg = ecg != -1;
        hasRespiration = respiration != -1;

        DeviceSession.BatteryType type;

        // Four combinations of the accelerometer and temperature flags pick the four battery
        // types.
        if (hasAccelerometer && hasTemperature)
            type = DeviceSession.BatteryType.BAT_TEMP_ACC;  // ECG ACC TEMP
        else if ((hasAccelerometer && !hasTemperature))
            type = DeviceSession.BatteryType.BAT_ACC;   //ECG, ACC
        else if (!hasAccelerometer && hasTemperature)
            type = DeviceSession.BatteryType.BAT_TEMP;  // ECG, TEMP
        else
            type = DeviceSession.BatteryType.BAT;       // ECG ONLY

        dataType = type;

        // Rate codes other than 1 leave pointMultiplier at 1, so pointCache holds one point per
        // second.
        if (hasTemperature) {
            //TODO  temperature resolution
            int sr = format.sampleRates[tempIndex];

            switch (sr) {
                case 1:
                    pointMultiplier = 5;
                    break;
            }

        }

        if (hasAccelerometer) {
            //TODO  accelerometer resolution
            int sr = format.sampleRates[accIndex];

            switch (sr) {
                case 1:

                    sampleMultiplier = 5;
                    break;

                case 2:

                    sampleMultiplier = 25;
                    break;

                case 3:

                    sampleMultiplier = 50;
                    break;
            }

            // The accelerometer precision code 1 selects 0.0039 g per LSB; a raw value of 256
            // becomes about 0.998 g.
            int p = format.precisions[accIndex];
            switch (p) {

                case 1:
                    scale = (float) 0.0039;    // g/LSB
                    break;
            }
        }

        int revision = 200;

        CollectorFlags.Mode mode;

        // A non-zero recording time selects mode A04, a zero one A05.
        if (format.recordTime != 0)
            mode = CollectorFlags.Mode.A04;
        else

            mode = CollectorFlags.Mode.A05;

        // The collector keeps the decoded ECG rate; blockSize and leadCount are then overwritten
        // on the built object.
        collector = new DeviceConfig(lead, ecgSampleRate, revision, type, 0, 0, mode);
        collector.blockSize = 4096;
        collector.leadCount = 3;

        collector.toString();
        new StringBuilder("mCollector:").append(collector.toString());

        // A length of -1 ends the constructor here, before timeline, leadNum, renderer and window
        // are set and before any data is read.
        long len = source.startTime;
        this.totalSeconds = len;

        if (len == -1) return;
        // endTime is time + 30 clamped to the record length. With a length of 600, time 100 gives
        // 130 and a window of 70..130; time 590 gives 600.
        if (time == -1) time = len;

        if ((len > (time + 30))) {
            this.endTime = time + 30;
        } else {
            this.endTime = len;
        }

        new StringBuilder().append("recordname:").append(source.name).append(",len=").append(len).append(",currentTime=").append(time).append(",mEndTime=").append(endTime).toString();

        timeline = new WavePainter();

        // Also sets the number of per-lead arrays getEcgDataArray builds.
        leadNum = DeviceSession.LeadMode.getLeadCount(leadType);

        Log.e(getClass().getSimpleName(), new StringBuilder("init---  mScreen.getmInchSize()=").append(screen.ratio).append(",mScreen.getPPI():").append(screen.getGridSpacing()).toString());
        Log.e(getClass().getSimpleName(), new StringBuilder("init---  mScreen.getYDPMM():").append(screen.getScaleY()).append(",mScreen.getXDPMM():").append(screen.getScaleX()).toString());

        // Built after the screen and collector exist, because refreshWindow needs its pixel
        // length.
        renderer = new WaveformScale(screen, collector, timeline);


        // Labels come first so they describe the renderer before the first load.
        updateLabels();
        refreshWindow();

    }

    /**
     * Applies the constructor's clamp to a new position and reloads; an unknown length (-1)
     * changes nothing.
     */
    private void setEndTime(long time) throws UnknowFileException, UnknowVersionException {
        long len = totalSeconds;
        if (len == -1) {
            new StringBuilder().append("record name:").append(source.name).append(",len=").append(len).toString();
            return;
        }
        if (time == -1) time = len;
        if (len > (time + 30)) {
            this.endTime = time + 30;
        } else {
            this.endTime = len;
        }


        refreshWindow();


    }

    /**
     * Each index marker is a second count; multiplying by the ECG rate stores it as a sample
     * position, so marker 12 at 256 Hz becomes ecgCount 3072 and reads back as 12.0 s. The list is
     * replaced wholesale while markLock is held, and the file must carry an index for anything to
     * load.
     */
    private void loadMarkEvents() throws IOException, UnknowFileException, UnknowVersionException {
        if (source == null) return;

        synchronized (markLock) {

            openFile(itemIndex);
            EcgReader parser = this.parser;
            if (!parser.hasIndex()) return;

            short[] list = parser.markers;
            if (list == null) return;

            LinkedList<MarkEvent> markList = new LinkedList<MarkEvent>();

            for (int i = 0; i < list.length; i++) {
                MarkEvent event = new MarkEvent();
                event.set((byte) 0, list[i] * collector.sampleRate);
                markList.add(event);
            }

            this.markEvents = markList;

            String mark = new StringBuilder().append(this.getClass().getSimpleName()).append("mMarkEvent.size=").append(markEvents.size()).append("list.len=").append(list.length).toString();
        }


    }

    /**
     * Null and empty lists both count as zero.
     */
    public final int getMarkEventCount() {

        synchronized (markLock) {
            if ((markEvents == null) || (markEvents.isEmpty())) {
                return 0;
            } else {
                return markEvents.size();
            }
        }
    }

    public final boolean hasMarkEvents() {
        synchronized (markLock) {
            if ((markEvents == null) || (markEvents.isEmpty())) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns a shallow copy, or null when empty; hasMarkEvents takes markLock again, which Java
     * allows because monitors are reentrant.
     */
    public final LinkedList copyMarkEvents() {

        synchronized (markLock) {
            if (!hasMarkEvents()) return null;
            return (LinkedList) markEvents.clone();
        }
    }

    /**
     * Fills events with the marks whose time lies between the times of pixel columns x1 and x2.
     * The scan stops at the first mark past x2, so marks must be in ascending ecgCount order.
     * events is locked before markLock.
     */
    public final void collectMarkEvents(int mWidth, int x1, int x2, LinkedList events) {
        if (!hasMarkEvents()) return;
        float x1t = pixelToTime(mWidth, x1) + offset;
        float x2t = pixelToTime(mWidth, x2) + offset;
        float samplingRate = getmEcgSamplingFrequency();

        synchronized (events) {
            events.clear();
            synchronized (markLock) {
                for (MarkEvent event : markEvents) {
                    float eventDuration = ((float) event.ecgCount) / samplingRate;
                    if (eventDuration < x1t) {
                        continue;
                    } else if (eventDuration > x2t) {
                        return;
                    } else {
                        events.add(event);
                    }
                }
            }
        }
    }

    /**
     * Only events with a non-zero heartRate count. Their qtInterval values are collected from the
     * start of the list up to the first event past x2, and the rate computed from them updates
     * lastEventIndex when it is non-negative and new. Events inside the range are added to events
     * only when acc is true; otherwise the list stays empty and the cached-range shortcut cannot
     * apply on the next call.
     */
    private void collectPendingEvents(int mWidth, int x1, int x2, LinkedList<EcgResult> events, boolean acc) {

        if (pendingEvents.isEmpty()) {
            if (listener != null) {
                if (lastEventIndex != 0) {
                    lastEventIndex = 0;
                }
            }
            return;
        }
        float x1t = pixelToTime(mWidth, x1) + offset;
        float x2t = pixelToTime(mWidth, x2) + offset;
        float samplingRate = getmEcgSamplingFrequency();

        synchronized (events) {

            // The range check uses the fields of the previous call, before they are overwritten
            // below.
            if (!events.isEmpty() && (rangeStart <= x1t) && (rangeEnd >= x2t)) {
                return;
            }
        }

        rangeStart = x1t;
        rangeEnd = x2t;
        LinkedList heart = new LinkedList();

        synchronized (events) {
            events.clear();
            synchronized (pendingEvents) {
                for (EcgResult ecgEvent : pendingEvents) {
                    if (ecgEvent.heartRate == 0) {
                        continue;
                    }
                    float eventDuration = ((float) ecgEvent.timestamp) / samplingRate;

                    heart.add(ecgEvent.qtInterval);


                    if (eventDuration < x1t) {
                        continue;
                    } else if (eventDuration > x2t) {

                        int e = HeartRateCalculator.calculateHeartRate(heart);
                        if ((e >= 0) && (listener != null)) {
                            if (e != lastEventIndex) {
                                lastEventIndex = e;

                            }
                        }
                        return;
                    } else {
                        if (acc) {
                            events.add(ecgEvent);

                        }
                    }
                }

                int e = HeartRateCalculator.calculateHeartRate(heart);

                if ((e >= 0) && (listener != null)) {
                    if (e != lastEventIndex) {
                        lastEventIndex = e;

                    }
                }

            }
        }

    }

    /**
     * Hands the overlay a copy of the last mark before x1's time and of the first mark after x2's
     * time, each with its list position. A side with no such mark gets null and -1.
     */
    public final void visitNeighborEvents(int mWidth, int x1, int x2, MarkerOverlay mark) {

        if (!hasMarkEvents()) return;
        if (mark == null) return;

        float x1t = pixelToTime(mWidth, x1) + offset;
        float x2t = pixelToTime(mWidth, x2) + offset;
        float samplingRate = getmEcgSamplingFrequency();
        boolean foundPrevious = false;
        boolean foundNext = false;
        MarkEvent resultEvent = null;

        int index = 0;
        int resultIndex = 0;
        boolean passedStart = false;
        boolean nextChecked = false;
        synchronized (markLock) {
            for (MarkEvent event : markEvents) {
                float eventDuration = ((float) event.ecgCount) / samplingRate;
                // The left candidate is committed as soon as the first mark at or after x1t
                // appears; if every mark is earlier, the block after the loop commits the last
                // one.
                if (!passedStart) {
                    if (eventDuration < x1t) {
                        resultEvent = new MarkEvent(event);
                        resultIndex = index;
                    } else {
                        if (resultEvent != null) {
                            mark.setLeftMarker(resultEvent, (long) resultIndex);
                            foundPrevious = true;
                        }
                        passedStart = true;
                    }
                }

                // Only the first mark past x2t is reported; nextChecked keeps later ones from
                // replacing it.
                if (!nextChecked) {
                    if (eventDuration > x2t) {
                        MarkEvent successor = new MarkEvent(event);
                        mark.setRightMarker(successor, index);
                        foundNext = true;
                        nextChecked = true;
                    }
                }
                index++;
            }
        }

        if (!foundPrevious) {
            if (!passedStart && resultEvent != null) {
                mark.setLeftMarker(resultEvent, (long) resultIndex);
            } else {
                mark.setLeftMarker(null, -1L);
            }

        }

        if (!foundNext) {
            mark.setRightMarker(null, -1);
            Log.e(getClass().getSimpleName(), "checkPreviousAndNext getNextEvent : no next");
        }
    }


    /**
     * Mark times are cut to whole seconds before comparison. With marks at 10, 20 and 30 s and a
     * column at 25 s, this returns a copy of the 20 s mark; it returns null when the first mark is
     * not before the column.
     */
    private MarkEvent findFirstEventBefore(int mWidth, int x) {

        if (!hasMarkEvents()) return null;

        float xt = pixelToTime(mWidth, x) + offset;

        float samplingRate = getmEcgSamplingFrequency();

        synchronized (markLock) {

            long time = (long) (((float) ((MarkEvent) markEvents.getFirst()).ecgCount) / samplingRate);
            if (time >= xt) {
                return null;
            }

            MarkEvent prev = null;
            long t;
            for (MarkEvent event : markEvents) {
                t = (long) (((float) event.ecgCount) / samplingRate);
                if (t < xt) {
                    prev = new MarkEvent(event);
                    continue;
                } else if (t >= xt) {
                    return prev;
                }
            }
            return prev;

        }
    }

    /**
     * Returns a copy of the first mark whose whole-second time is after the column, or null when
     * the last mark is not. A mark at 25.9 s counts as 25 s, so for a column at 25.5 s it is not
     * after.
     */
    private MarkEvent findFirstEventAfter(int mWidth, int x) {
        if (!hasMarkEvents()) return null;


        float xt = pixelToTime(mWidth, x) + offset;

        float samplingRate = getmEcgSamplingFrequency();
        synchronized (markLock) {

            long time = (long) (((float) ((MarkEvent) markEvents.getLast()).ecgCount) / samplingRate);
            if (time <= xt) {
                return null;
            }

            long t;
            for (MarkEvent event : markEvents) {
                t = (long) (((float) event.ecgCount) / samplingRate);

                if (t > xt) {
                    MarkEvent next = new MarkEvent(event);
                    return next;
                }
            }

        }
        return null;
    }


    /**
     * Runs under this object's monitor so the buffers are not read mid-reset. The window starts 60
     * seconds before endTime; if that is at or before 0, it starts at 0 and spans endTime seconds
     * instead, at least 1. With endTime 130 it covers 70..130; with endTime 40 it covers 0..40.
     */
    public final void refreshWindow() throws UnknowFileException, UnknowVersionException {

        synchronized (this) {
            long len;
            refreshing = true;
            windowSeconds = DEFAULT_WINDOW_SECONDS;
            len = windowSeconds;

            long start = endTime - len;
            int timeDen = (int) windowSeconds;

            if ((start <= 0)) {
                start = 0;

                timeDen = (int) (endTime <= 0 ? 1 : endTime);
            }
            this.offset = start;
            // Each cache is sized by the span times its per-second rate, so a reset always matches
            // the new span.
            int ecgWidth = (int) (timeDen * this.getmEcgSamplingFrequency());
            int accWidth = timeDen * sampleMultiplier;
            int temDen = timeDen * pointMultiplier;
            int leadWidth = ecgWidth;
            EcgWaveform me = this;
            {
                me.count = 0;
                me.dataCount = 0;

                me.pointWriteIndex = 0;
                me.sampleWriteIndex = 0;
                me.pendingEvents.clear();


                me.ecgData = new Sample[ecgWidth];
                for (int i = 0; i < me.ecgData.length; i++) {
                    me.ecgData[i] = new Sample();
                }

                me.sampleCache = new SamplePoint[accWidth];
                for (int i = 0; i < me.sampleCache.length; i++) {
                    me.sampleCache[i] = new SamplePoint();
                }

                me.pointCache = new ProtocolDefaults[temDen];
                for (int i = 0; i < me.pointCache.length; i++) {
                    me.pointCache[i] = new ProtocolDefaults();
                }

            }

            // The count read is not checked; when it is -1, the buffers stay as fresh empty
            // entries and dataCount stays 0.
            int count = readEcgRange(start, timeDen);
            int viewWidth = (int) (timeDen * renderer.getPixelLength());
            // window must exist before rebuildWaveform, because onSamplesReady writes into it.
            window = new WaveBuffer(leadType, viewWidth);


            rebuildWaveform();

            refreshing = false;


        }


    }


    /**
     * start and len are seconds from the record start; each file covers 3600 seconds, so start /
     * 3600 picks the first file. Returns the seconds requested, or -1 for a start outside the
     * record, a file index out of range or an IOException. For start 3590 and len 60 with
     * 3600-frame files, it writes 10 seconds from file 0 at offset 3590, then 50 from file 1 at 0,
     * and returns 60.
     */
    private int readEcgRange(long start, int len)
            throws UnknowFileException, UnknowVersionException {
        int readLen;

        try {
            if (start >= totalSeconds || start < 0) {
                return -1;
            }

            // The request is clipped to the end of the record.
            readLen = (int) ((totalSeconds < (start + len)) ?
                    (totalSeconds - start) : len);

            int file = (int) (start / 3600);
            int fileNum = source.getFileCount();


            if (file >= fileNum || file < 0) {
                return -1;
            }

            openFile(file);

            // frameCount is compared directly with seconds, so it is the length of the opened file
            // in seconds.
            long firstFileLeft = parser.frameCount - (start % 3600);

            String tag = getClass().getSimpleName();
            String message = new StringBuilder().append("read--  firstFileLeft=").append(firstFileLeft).append(",start=").append(start).append(",len=").append(readLen).append(",filenum=").append(fileNum).append(",firstfilesize=").append(parser.frameCount).toString();

            if (firstFileLeft >= readLen) {
                writeRange((short) (start % 3600), (short) (readLen));
                return readLen;
            }

            writeRange((short) (start % 3600), (short) (firstFileLeft));
            int currPos = (int) (0L + firstFileLeft);


            // Later files are read from their start until the request is met or the files run out;
            // currPos can then be less than readLen.
            for (int i = file + 1; (currPos < readLen) && i < fileNum; i++) {

                openFile(i);

                short size = parser.frameCount;

                int interval = readLen - currPos;

                if (interval > size) {

                    writeRange((short) (0), (short) (size));
                    currPos += size;
                } else {

                    writeRange((short) (0), (short) (interval));
                    currPos += interval;

                }
            }

            return currPos;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The path is rootDir + subDir + "/" + name, followed by source.suffix, or by "_main.MED" when
     * the suffix is null. A null name is passed on to start unchanged.
     */
    final void openFile(int index) throws IOException, UnknowFileException, UnknowVersionException {

        String fileName = source.getFileName(index);
        if (fileName == null) {
            fileName = null;
        } else {

            String path = source.rootDir + source.subDir + "/" + fileName;

            if (source.suffix == null) {
                path += "_main.MED";
            } else
                path += source.suffix;


            fileName = path;
        }


        new StringBuilder("open---itemindex=").append(index).append(",filename=").append(fileName).toString();

        start(fileName);
    }

    /**
     * Copies time steps s (inclusive) to e (exclusive) into one array per lead and adds back the
     * 0x800 that onFlags subtracted. When e reaches the buffer length, end becomes length - 1, so
     * the last entry is left out. Each Sample in range must already hold an array with no more
     * values than leadNum. Returns null for an empty range.
     */
    private short[][] getEcgDataArray(int s, int e) {

        String tag = new StringBuilder().append(getClass().getName()).append("EcgDataHolderToData start_time=").append(s).append(",end_time=").append(e).append(",mEcgDataHolder.length=").append(ecgData.length).toString();
        synchronized (this) {
            if (ecgData == null) {
                return null;
            } else {
                int start = 0;
                int end = ecgData.length;

                if (s >= start) {
                    start = s;
                }

                if (e < end) {
                    end = e;
                } else {
                    end = ecgData.length - 1;
                }

                int l = end - start;

                int lead = leadNum;

                String tag2 = new StringBuilder().append(getClass().getName()).append(":").append("EcgDataHolderToData leadNum=").append(lead).append(",len=").append(l).toString();
                if (l <= 0) {
                    return null;
                }
                short[][] data = new short[lead][l];
                for (int i = start; i < end; i++) {
                    short[] one = ecgData[i].samples;

                    for (int j = 0; j < one.length; j++) {
                        short a = one[j];
                        data[j][i - start] = (short) (a + 0x800);
                    }
                }

                return data;
            }
        }
    }

    /**
     * time is seconds from the window start; adding offset turns it into seconds from the record
     * start.
     */
    public final String formatTime(long time) {

        return formatTimestamp(startTime, offset + time, DATE_FORMAT);
    }

    /**
     * startTime is in milliseconds and s in seconds; 90 seconds adds 90000 ms before Time.set.
     */
    public static String formatTimestamp(long startTime, long s, String format) {

        Time time = new Time();
        long t = startTime + ((long) (s * 1000));
        time.set(t);
        return time.format(format);
    }

    /**
     * val is a sample count; at 256 Hz, 7680 samples give 30 seconds from the record start, with
     * no window offset added.
     */
    private String formatSecondsLabel(long val) {
        long t = (long) (val / getmEcgSamplingFrequency());

        return formatTimestamp(startTime, t, DATE_FORMAT);
    }

    /**
     * y is the unit that scales the band, ticks and font, and x is the horizontal scroll of the
     * waveform in pixels. Labels are spaced every num seconds so that they do not overlap: a 160
     * px date plus 20 px of margin at 80 px per second gives ceil(2.25) = 3.
     */
    public final void drawTimeAxis(Canvas canvas, Rect rect, float x, float y, float yRatio) {
        float fontsize = yRatio * y;
        float gradLength = (float) (0.2 * y);
        float line_width = 1 * y;
        float half = gradLength / 2.0f;
        Paint p = textPaint;
        p.setColor(Color.BLACK);
        p.setTextSize(fontsize);
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        p.setTextAlign(Paint.Align.CENTER);
        float dateLength = p.measureText(this.formatTime(0)) + 2 * 10;
        float drawWidth = this.renderer.getPixelLength();
        int num = (int) Math.ceil(dateLength / drawWidth);
        if (num <= 0) num = 1;

        // The red band sits 5 units above the bottom, with ticks and labels hanging below it.
        float ry = (rect.bottom - 5 * y);
        p = linePaint;
        p.setColor(0xFFF7A8AB);
        p.setColor(Color.RED);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect.left, ry - gradLength, rect.right, ry, p);

        // Drawing starts one second before the first visible second and runs to just past the
        // right edge, so partly visible labels at both ends are drawn.
        int CanvasRightSec = (int) Math.round((-x + rect.width()) / drawWidth) + 1;
        int i = (int) (-x / drawWidth) - 1;
        for (; i < CanvasRightSec; i += num) {
            float X = i * drawWidth + x;

            X += rect.left;

            canvas.drawRect(X - half, ry, X + half, ry + line_width, p);

            String label = formatTime(i);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(label, X, ry + fontsize, textPaint);
        }
        float centerX = rect.centerX();

    }

    /**
     * Steps the window back by 30 seconds; when the start is within 30 seconds of 0, endTime
     * becomes 60 so the window begins at 0. It returns false when the window already starts at 0
     * or length is negative.
     */
    private boolean rewindWindow(int length) throws UnknowFileException, UnknowVersionException {
        if ((length < 0) || (offset <= 0)) {
            return false;
        } else {
            if (offset > 30) {
                endTime -= 30;
            } else {
                endTime = 60;
            }
            refreshWindow();
            return true;
        }
    }

    /**
     * A drag at least as long as window.offset advances endTime by 30 seconds, or to the record
     * end when fewer than 30 remain. Only an endTime below total - 1 moves, so a window already at
     * the end stays put.
     */
    public final boolean scrollWindow(int x1, int x2) throws UnknowFileException, UnknowVersionException {
        int distance = (int) (x2 - x1);
        if (distance >= window.offset) {
            int total = (int) this.totalSeconds;
            if (endTime < (total - 1)) {
                if ((total - endTime) < 30) {

                    endTime = total;
                } else {
                    endTime += 30;
                }
                refreshWindow();
                return true;
            }
        }

        return false;
    }

    /**
     * A negative start is visible only when val is below it, a positive start when interval minus
     * the distance is under window.offset, and a start of 0 never.
     */
    private boolean isVisibleRange(int val, int startTime, int interval) {
        int difference = val - startTime;

        if (startTime < 0) {
            if (difference < 0) {


                return true;
            }
        } else if (startTime > 0) {
            if ((interval - difference) < (window.offset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * mWidth is the pixel column of the window start. With mWidth 100, x 340 and 80 px per second
     * the result is 3.0 s; callers add offset to get record time.
     */
    public final float pixelToTime(int mWidth, int x) {
        float val = (-mWidth + x) / renderer.getPixelLength();
        return val;
    }

    private int timeToPixel(int ts) {
        float pixel = ts * renderer.getPixelLength();
        return (int) (pixel);
    }

    private String formatTimeAt(int time) {
        return formatTime((long) (time));
    }


    /**
     * Feeds each stored time step in order, up to dataCount but no further than the buffer, into a
     * new SampleFeeder. Null entries and entries without samples are skipped.
     */
    private void rebuildWaveform() {

        waveformLoader = new SampleFeeder(this);
        int size = dataCount;
        Sample[] list = ecgData;
        if (list == null) {
            return;
        }


        if (size > list.length) {
            size = list.length;
        }
        for (int j = 0; j < size; j++) {

            Sample item = list[j];
            if (item != null) {
                if (item.samples != null) {
                    waveformLoader.feed(item.samples);

                }

            }
        }

    }


    /**
     * Resets the counters, write indices and pending events, and fills every slot with an empty
     * object so lookups never see null entries.
     */
    private void allocateBuffers(int ecgWidth, int accWidth, int temDen) {
        count = 0;
        dataCount = 0;

        pointWriteIndex = 0;
        sampleWriteIndex = 0;
        pendingEvents.clear();


        ecgData = new Sample[ecgWidth];
        for (int i = 0; i < ecgData.length; i++) {
            ecgData[i] = new Sample();
        }

        sampleCache = new SamplePoint[accWidth];
        for (int i = 0; i < sampleCache.length; i++) {
            sampleCache[i] = new SamplePoint();
        }

        pointCache = new ProtocolDefaults[temDen];
        for (int i = 0; i < pointCache.length; i++) {
            pointCache[i] = new ProtocolDefaults();
        }
    }

    private static boolean isEnabled() {
        return false;
    }

    /**
     * Indexes below 0 map to the first entry and indexes past the end map to the last.
     */
    private SamplePoint getSampleAt(int index) {
        int i = index;
        if (index <= 0) {
            i = 0;
        } else if (index > (sampleCache.length - 1)) {
            i = sampleCache.length - 1;
        }
        return sampleCache[i];
    }

    /**
     * index is a second; multiplying by pointMultiplier finds its first point, so second 3 at 5
     * points per second reads entry 15, clamped to the cache.
     */
    private ProtocolDefaults getPointAt(int index) {

        int i = index * pointMultiplier;
        if (i <= 0) {
            i = 0;
        } else if (i > (pointCache.length - 1)) {
            i = pointCache.length - 1;
        }
        return pointCache[i];
    }

    private int getChannelCount() {
        return collector.gain;
    }

    /**
     * The decoded ECG rate from the header; every time conversion in this class divides by it.
     */
    @Override
    public float getmEcgSamplingFrequency() {
        return collector.sampleRate;
    }

    @Override
    public final void onSamplesReady(short[] samples) {
        window.write(samples);
    }

    @Override
    public float getOnePixelPackageNum() {
        return renderer.normFactor;
    }

    @Override
    public int getEcgNum() {
        return leadNum;
    }

    private double getSpeedFactor() {
        return renderer.scaledRate;
    }

    private ShortFixedBuffer[] getLeadsInfo() {
        return window.buffers;
    }

    private float getScreenWidth() {
        return screen.getScaleX();
    }

    private float getScreenHeight() {
        return screen.getScaleY();
    }


    /**
     * Changes the renderer scale, then rebuilds the window so its pixel width follows.
     */
    private void zoomInAndRefresh() {
        renderer.decreaseSpeed();
        updateLabels();
        rebuildWindow();
    }

    /**
     * Updates only the labels; the window keeps its width until rebuildWindow or refreshWindow
     * runs.
     */
    private void zoomOutAndRefresh() {
        renderer.zoomOut();
        updateLabels();
    }

    private void zoomToDefault() {
        renderer.increaseSpeed();
        updateLabels();
        rebuildWindow();

    }

    private void resetZoom() {
        renderer.zoomIn();
        updateLabels();
    }

    /**
     * Text is built from the renderer's current values, so a speed of 25.0 gives "25.0 MM/S".
     */
    final void updateLabels() {
        speedLabel = renderer.speed + " MM/S";
        gainLabel = renderer.gain + " MM" + "/" + "mV";
    }


    private float getSpeedScale() {
        return renderer.speed;
    }

    private float getGainScale() {
        return renderer.gain;
    }

    private String speedLabel;
    private String gainLabel;

    boolean marked = false;

    /**
     * Filled by onEvent under its own monitor; refreshWindow and allocateBuffers clear it.
     */
    LinkedList<EcgResult> pendingEvents = new LinkedList<EcgResult>();
    /**
     * Next slot in sampleCache written by onTimer; it keeps counting past the end.
     */
    int sampleWriteIndex = 0;
    /**
     * Next slot in pointCache written by onSensorValue.
     */
    int pointWriteIndex = 0;

    private String getSpeedLabel() {
        return speedLabel;
    }

    private void setSpeedLabel(String speedLabel) {
        this.speedLabel = speedLabel;
    }

    private String getGainLabel() {
        return gainLabel;
    }

    private void setGainLabel(String gainLabel) {


        this.gainLabel = gainLabel;
    }

    /**
     * Uses the same span rule as refreshWindow but rereads nothing: it replays the samples already
     * held at the renderer's current pixel length, and offset is left unchanged.
     */
    final void rebuildWindow() {

        long start = endTime - windowSeconds;
        int timeDen = (int) windowSeconds;
        if ((start <= 0)) {
            timeDen = (int) (endTime <= 0 ? 1 : endTime);
        }
        int viewWidth = (int) (timeDen * renderer.getPixelLength());
        window = new WaveBuffer(leadType, viewWidth);

        rebuildWaveform();

    }

    private int getWindowSampleCount() {
        return window.offset;
    }

    /**
     * index is a second mapped through pointMultiplier; when the cache or entry is missing it
     * returns the fixed value 0x1f5.
     */
    private short getAmplitudeAt(int index) {
        if (pointCache == null) {
            return 0x1f5;
        }
        int findIndex = index * pointMultiplier;
        if (findIndex <= 0) {
            findIndex = 0;
        } else if (findIndex > (pointCache.length - 1)) {
            findIndex = pointCache.length - 1;
        }
        if (pointCache[findIndex] == null) {
            return 0x1f5;
        }
        return pointCache[findIndex].protocolCode;
    }

    ValueSource filterSetting;

    private void setFilterSetting(ValueSource setting) {
        this.filterSetting = setting;
    }

    /**
     * filterSetting.getCount() must be 1, 2 or 3, which pick LOW, MID or HIGH; any other value
     * leaves sensitivity null. The scan covers minPeaks * sampleMultiplier acceleration points
     * centred on the second's first point, shifted to stay inside the cache. With index 10,
     * multiplier 25 and minPeaks 4, it covers points 200 to 299. A new detector is used for each
     * call, and the first detection returns true.
     */
    private boolean hasEventAt(int index) {
        if (sampleCache == null) return false;
        if (filterSetting == null) return false;
        Thresholds.SensitivityLevel sensitivity = null;
        int feed = filterSetting.getCount();

        switch (feed) {
            case 1:
                sensitivity = Thresholds.SensitivityLevel.LOW;
                break;

            case 2:
                sensitivity = Thresholds.SensitivityLevel.MID;
                break;

            case 3:
                sensitivity = Thresholds.SensitivityLevel.HIGH;
                break;

        }
        int center = index * sampleMultiplier;
        int start = index * sampleMultiplier;
        int offset = (((sensitivity.minPeaks) * sampleMultiplier));

        start -= offset / 2;

        int end = center + offset / 2;


        if (start < 0) {
            start = 0;
            end = offset;
        }

        if (end > (sampleCache.length - 1)) {
            end = sampleCache.length - 1;
            start = end - offset;
            if (start < 0) start = 0;
        }

        SignalDetector detector = new SignalDetector(sensitivity, sampleMultiplier);

        SamplePoint sample;
        for (int i = start; i < end; i++) {
            sample = sampleCache[i];
            if (sample != null) {
                boolean result = detector.feedVector(sample.x, sample.y, sample.z);
                if (result) {

                    return result;
                }


            }
        }
        return false;
    }

    private static void noop() {
    }

    private void clearMarked() {
        marked = false;
    }

    /**
     * Values for one ECG time step, one per lead.
     */
    public static final class Sample {
        public short[] samples = null;
    }


    /**
     * Converts one three-axis reading to g with scale. Readings beyond the cache are dropped, but
     * the index still advances.
     */
    @Override
    public final void onTimer(short a, short b, short c) {
        SamplePoint p = new SamplePoint();
        p.x = a * scale;
        p.y = b * scale;
        p.z = c * scale;

        if (sampleWriteIndex >= 0 && sampleWriteIndex < sampleCache.length) {
            sampleCache[sampleWriteIndex] = p;
        }
        sampleWriteIndex++;
    }

    /**
     * No bounds check: more temperature points than pointCache holds since the last reset would
     * overrun it.
     */
    @Override
    public final void onSensorValue(short a) {
        ProtocolDefaults pp = new ProtocolDefaults();
        pp.protocolCode = a;
        pointCache[pointWriteIndex] = pp;
        pointWriteIndex++;
    }

    /**
     * Subtracts 0x800 from each value in place, so the caller's array is changed. For ECG_8 it
     * needs exactly 8 values, which deriveLimbLeads replaces; other lengths are dropped. count
     * rises on the first step of each second: at 256 Hz, steps 0 and 256 raise it to 1 and 2.
     * Steps past the buffer are discarded.
     */
    @Override
    public final void onFlags(short[] da) {

        short[] d = da;
        for (int i = 0; i < d.length; i++) {
            d[i] -= 0x800;
        }


        if (leadType == DeviceSession.LeadMode.ECG_8) {

            if (d.length != 8) return;
            d = DeviceSession.deriveLimbLeads(d);
        }

        if ((dataCount % ((int) getmEcgSamplingFrequency())) == 0) {

            count++;


        }
        if (dataCount >= ecgData.length) {
            String tag = new StringBuilder().append(getClass().getSimpleName()).append("addEcgData----mEcgDataHolder.len=").append(ecgData.length).append(",getEcgDataNum=").append(dataCount).toString();
            return;
        }
        ecgData[dataCount].samples = d;
        dataCount++;
        return;
    }

    @Override
    public final void onFrame(int i, int ii, int ii2, int v, int v2) {
    }

    /**
     * Copies the event's fields so the stored result does not depend on the reader's object; the
     * append is locked like collectPendingEvents.
     */
    @Override
    public final void onEvent(EcgEvent event) {

        EcgResult result = new EcgResult(
                event.timestamp,
                event.duration,
                event.heartRate,
                event.qtInterval,
                event.rrInterval,
                event.mode);

        synchronized (pendingEvents) {
            pendingEvents.add(result);
        }


    }

    private void setPlayer(FrameListener mPlayer) {
        this.player = mPlayer;
    }

    private long getStartTime() {
        return startTime;
    }

    private WavePainter getTimeline() {
        return timeline;
    }

    private DeviceConfig getCollector() {
        return collector;
    }

    private DeviceSession.LeadMode getLeadType() {
        return leadType;
    }

    private DeviceSession.BatteryType getDataType() {
        return dataType;
    }

    private WaveformScale getRenderer() {
        return renderer;
    }

    /**
     * Returns the live list, so readers must synchronize on it as onEvent does.
     */
    private LinkedList getPendingEvents() {
        return pendingEvents;
    }

    private long getTotalSeconds() {
        return totalSeconds;
    }

    /**
     * Seconds from the record start at the left edge of the window.
     */
    private long getOffset() {
        return offset;
    }


}
