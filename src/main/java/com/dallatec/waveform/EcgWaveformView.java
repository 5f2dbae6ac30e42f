/*
 * Decodes one file of a multi-file recording into a fixed window of ECG, acceleration and
 * temperature data, and into mark points for display. The constructor picks a file index and reads
 * that file's header to find which channel carries each kind of data, then builds a DeviceConfig.
 * reinitBuffers then sizes per-channel arrays for a sixty-second window and loads the file, and
 * the onFlags, onTimer and onSensorValue callbacks fill those arrays. The stored ECG frames go
 * through a SampleFeeder, which hands them back through onSamplesReady into a WaveBuffer. Mark
 * points are swapped as a whole list under pointsLock and looked up by pixel ranges converted to
 * seconds; indexTimes caches the start times of files by index.
 */
package com.dallatec.waveform;

import android.graphics.Canvas;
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
import com.dallatec.reader.RecordHeader;
import com.dallatec.reader.event.EcgEvent;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;

public final class EcgWaveformView extends AbstractMedRecorder implements SampleFeeder.SampleSink {
	/**
	 * Seconds of data held per loaded file; reinitBuffers resets windowSeconds to this value every
	 * time it runs.
	 */
	public static final int DEFAULT_WINDOW = 60;
	int windowSeconds = EcgWaveformView.DEFAULT_WINDOW;
	boolean hasAcc;
	boolean hasTemp;
	boolean hasEcg;
	long startTime;
	/**
	 * timeOffset, in seconds, is added to every pixel-derived time before mark points are
	 * compared, and scrollBack only checks it; scrollOffset changes only in scrollBack.
	 */
	long scrollOffset = 0, timeOffset = 0, seekOffset = 0;
	/**
	 * ecgIndex is the next free ECG slot, ecgCount the number of seconds begun, and accCount and
	 * tempCount the next free slots of their arrays; initDataHolders sets all four back to zero.
	 */
	int accCount = 0, tempCount = 0, ecgCount = 0, sampleCount, index, ecgIndex = 0, ecgNum;
	Object sampleLock = new Object();
	/**
	 * Maps a file index (boxed Integer) to that file's recordTime; entries are added but never
	 * removed, so a lookup fails only for files not yet visited.
	 */
	Hashtable indexTimes = new Hashtable<>();

	Sample[] ecgSamples;
	SamplePoint[] accSamples;
	ProtocolDefaults[] tempSamples;
	/**
	 * Readings per second of the temperature channel: 1, or 5 when the header rate code of that
	 * channel is 1.
	 */
	int tempStride = 1;
	int accStride = 1;
	/**
	 * Multiplies each raw acceleration axis in onTimer; it stays 0.0f unless the header precision
	 * code is 1.
	 */
	float accScale = 0.0f;

	ValueSource valueSource;
	/**
	 * List of MarkEvent, replaced whole under pointsLock and read only while holding that lock.
	 */
	LinkedList points = null;

	Object pointsLock = new Object();

	WaveformScale viewState;
	DeviceConfig config;

	WavePainter wavePainter;
	SampleFeeder painter;
	WaveBuffer buffer2;
	ScaleCalculator settings;
	DeviceSession.LeadMode ecgType;
	DeviceSession.BatteryType batteryType;

	FrameListener cursor;
	long lastTime;
	RecordFileInfo recordInfo;
	public boolean loading = false;
	public static final String TIME_FORMAT = "%Y/%m/%d %H:%M:%S";
	Paint textPaint = new Paint();
	Paint linePaint = new Paint();
	private String speedLabel;
	private String gainLabel;
	boolean dirty = false;

	private void setCursor(final FrameListener c) {
		cursor = c;
	}

	private long getStartTime() {
		return startTime;
	}

	private WavePainter getWavePainter() {
		return wavePainter;
	}

	private WaveformScale getViewState() {
		return viewState;
	}

	/**
	 * Clamps the requested index, decodes the channel layout from the header, then builds the
	 * objects in the order later steps read them.
	 */
	public EcgWaveformView(final RecordFileInfo input, final int inindex) throws IOException, UnknowFileException, UnknowVersionException {
		recordInfo = input;
		settings = ScaleCalculator.getInstance();
		int fileNum;
		// With no files the constructor returns at once, leaving config, viewState, painter and
		// the buffers null.
		if ((fileNum = recordInfo.getFileCount()) <= 0) {
			new StringBuilder("record.name:").append(recordInfo.name).append(",filenum=").append(fileNum);
			return;
		}
		final int size = fileNum - 1;
		// -1 means the newest file, and an index past the end is also clamped to it; with three
		// files, 7 gives 2.
		if (inindex == -1) {
			index = size;
		}
		else if (inindex > size) {
			index = size;
		}
		else {
			index = inindex;
		}
		openFile(index);
		final RecordHeader fileInfo = parser.getRecord();
		indexTimes.put((Object)index, fileInfo.recordTime);
		startTime = fileInfo.recordTime;
		fileInfo.toString();
		final byte[] interTypeCodes = fileInfo.typeIds;
		int accType = -1;
		int tempType = -1;
		int ecgCode = -1;
		int accIndex = -1;
		int tempIndex = -1;
		int ecgTypeIndex = -1;
		// each channel code tells which kind of data the channel at that position carries
		for (int i = 0; i < interTypeCodes.length; ++i) {
			final byte code = interTypeCodes[i];
			// If the header lists more than one ECG code, the last one wins; codes not listed here
			// are ignored.
			switch (code) {
				case 0x0: {
					ecgType = DeviceSession.LeadMode.ECG_1;
					ecgTypeIndex = i;
					ecgCode = code;
					continue;
				}
				case 0x1: {
					ecgType = DeviceSession.LeadMode.ECG_3;
					ecgTypeIndex = i;
					ecgCode = code;
					continue;
				}
				case 0x2: {
					ecgType = DeviceSession.LeadMode.ECG_8;
					ecgTypeIndex = i;
					ecgCode = code;
					continue;
				}
				case 0x15: {
					tempIndex = i;
					tempType = code;
					continue;
				}
				case 0x16: {
					accIndex = i;
					accType = code;
					continue;
				}
			}
		}
		// ecgTypeIndex indexes sampleRates and gains below, so a record with no ECG channel cannot
		// be used.
		if (ecgTypeIndex == -1) {
			throw new IOException("no ECG channel in record");
		}
		// unknown rate codes are passed on unchanged
		int codeswit = fileInfo.sampleRates[ecgTypeIndex];
		// Rate codes 0 to 5 are swapped for fixed values, which go to DeviceConfig as its second
		// argument.
		switch (codeswit) {
			default: {
				break;
			}
			case 0x0: {
				codeswit = 0x64;
				break;
			}
			case 0x1: {
				codeswit = 0x80;
				break;
			}
			case 0x2: {
				codeswit = 0xc8;
				break;
			}
			case 0x3: {
				codeswit = 0x100;
				break;
			}
			case 0x4: {
				codeswit = 0x1f4;
				break;
			}
			case 0x5: {
				codeswit = 0x1fe;
				break;
			}
		}
		int accuracy;
		// A gain code of 1 gives an accuracy of 200, and every other code gives 1.
		switch (fileInfo.gains[ecgTypeIndex]) {
			case 1:
				accuracy = 200;
				break;
			default: {
				accuracy = 1;
				break;
			}
		}
		hasAcc = (accType != -1);
		hasTemp = (tempType != -1);
		hasEcg = (ecgCode != -1);
		// The four combinations of acceleration and temperature channels each map to one battery
		// type.
		if (hasAcc && hasTemp) {
			batteryType = DeviceSession.BatteryType.BAT_TEMP_ACC;
		}
		else if (hasAcc && !hasTemp) {
			batteryType = DeviceSession.BatteryType.BAT_ACC;
		}
		else if (!hasAcc && hasTemp) {
			batteryType = DeviceSession.BatteryType.BAT_TEMP;
		}
		else {
			batteryType = DeviceSession.BatteryType.BAT;
		}
		if (hasTemp) {
			switch (fileInfo.sampleRates[tempIndex]) {
				case 0x1: {
					tempStride = 5;
					break;
				}
			}
		}
		if (hasAcc) {
			switch (fileInfo.sampleRates[accIndex]) {
				case 0x1: {
					accStride = 5;
					break;
				}
			}
			// With any other precision code accScale stays zero, so onTimer stores zero vectors.
			switch (fileInfo.precisions[accIndex]) {
				case 0x1: {
					accScale = 0.0039f;
					break;
				}
			}
		}
		CollectorFlags.Mode mode;
		// A header with a recordTime of zero selects the other collector mode.
		if (fileInfo.recordTime != 0L) {
			mode = CollectorFlags.Mode.A04;
		}
		else {
			mode = CollectorFlags.Mode.A05;
		}
		config = new DeviceConfig(ecgType, codeswit, accuracy, batteryType, 0x0, 0x0, mode);
		try {
			// Marker positions are multiplied by config.sampleRate, so this call must follow the
			// creation of config; an IOException is only printed, and points stays null.
			this.refreshLabelsAndLoad();
		}
		catch (IOException e2) {
			e2.printStackTrace();
		}
		wavePainter = new WavePainter();
		ecgNum = DeviceSession.LeadMode.getLeadCount(ecgType);
		// viewState must exist before reinitBuffers, which sizes the WaveBuffer from
		// getPixelLength.
		viewState = new WaveformScale(settings, config, wavePainter);
		if (this.recordInfo != null) {
			synchronized (pointsLock) {
			}
		}
		this.refreshLabels();
		// The feeder must exist before reinitBuffers, because pushSamples passes every stored
		// frame to it.
		painter = new SampleFeeder(this);
		this.reinitBuffers();
	}

	/**
	 * Returns the index together with the cached start time, or null when that file's time is not
	 * cached yet.
	 */
	public final EcgSample getSampleInfo(final int count) {
		final Integer findindex = count;
		new StringBuilder("getIndex --  findindex=").append(findindex);
		if (indexTimes.containsKey((Object) findindex)) {
			final Long time = (Long) indexTimes.get((Object) findindex);
			final EcgSample sampleInfo = new EcgSample();
			sampleInfo.rawdata = count;
			sampleInfo.timestamp = time;
			return sampleInfo;
		}
		return null;
	}

	private boolean hasSampleAt(final int index) {
		return this.recordInfo != null && index >= 0 && index < this.recordInfo.getFileCount();
	}

	private int getFileCount() {
		if (this.recordInfo == null) {
			return 0;
		}
		return this.recordInfo.getFileCount();
	}

	/**
	 * Caches the start times of the files before, at and after index, skipping any out of range;
	 * with index 0 and three files, only 0 and 1 are read. Read failures are printed and the next
	 * file is tried.
	 */
	private void updatePrevAndNext(final int index) throws UnknowFileException, UnknowVersionException {
		Log.e(this.getClass().getSimpleName(), ("updatePrevAndNext --- index=" + index));
		if (this.hasSampleAt(index - 1)) {
			Log.e(this.getClass().getSimpleName(), ("updatePrevAndNext --- prev=" + (index - 1)));
			try {
				this.readFileInfo(index - 1);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.hasSampleAt(index)) {
			Log.e(this.getClass().getSimpleName(), ("updatePrevAndNext --- index=" + index));
			try {
				this.readFileInfo(index);
			}
			catch (IOException e2) {
				e2.printStackTrace();
			}
		}
		if (this.hasSampleAt(index + 1)) {
			Log.e(this.getClass().getSimpleName(), ("updatePrevAndNext --- next=" + (index + 1)));
			try {
				this.readFileInfo(index + 1);
			}
			catch (IOException e3) {
				e3.printStackTrace();
			}
		}
	}

	/**
	 * Loads the marked seconds of the open file as mark points, in samples, the way
	 * EcgWaveform.loadMarkEvents does.
	 */
	private void refreshLabelsAndLoad() throws IOException {
		final LinkedList<MarkEvent> marks = new LinkedList<MarkEvent>();
		if (this.parser.hasIndex() && this.parser.markers != null) {
			for (short second : this.parser.markers) {
				final MarkEvent event = new MarkEvent();
				// A marker second times the sample rate gives a sample position; second 12 at a
				// rate of 250 gives 3000.
				event.set((byte) 0, second * this.config.sampleRate);
				marks.add(event);
			}
		}
		// The whole list is swapped under the lock, so a reader sees either the old list or the
		// new one, never a partial one.
		synchronized (this.pointsLock) {
			this.points = marks;
		}
	}

	/**
	 * Does nothing when the start time is already cached; otherwise the file is opened only to
	 * read its header.
	 */
	private void readFileInfo(final int index) throws IOException, UnknowFileException, UnknowVersionException {
		final Integer key = index;
		if (!this.indexTimes.containsKey((Object) key)) {
			this.openFile(index);
			final long starttime = this.parser.getRecord().recordTime;
			Log.e(this.getClass().getSimpleName(), ("readFileInfo-- key=" + key + ",time=" + starttime));
			this.indexTimes.put((Object) key, starttime);
			// Opening another file moves parser away from the current file, so the current file is
			// reopened before the marks are reloaded from it.
			if (index != this.index) {
				this.openFile(this.index);
			}
			this.refreshLabelsAndLoad();
		}
	}

	/**
	 * Clamps the index the same way the constructor does, then rebuilds the feeder and reloads the
	 * buffers for the chosen file.
	 */
	private void resetIndex(final int inindex) throws UnknowFileException, UnknowVersionException {
		int len = 0;
		if ((len = this.recordInfo.getFileCount()) == -1) {
			new StringBuilder("record name:").append(this.recordInfo.name).append(",len=").append(len);
			return;
		}
		final int max = len - 1;
		if (inindex == -1) {
			this.index = max;
		}
		else if (inindex >= max) {
			this.index = max;
		}
		else {
            this.index = inindex;
        }
		this.painter = new SampleFeeder(this);
		this.reinitBuffers();
	}

	/**
	 * Taking and releasing pointsLock makes the caller wait until any thread that holds it has
	 * finished.
	 */
	private void waitForSync() {
		if (this.recordInfo == null) {
			return;
		}
		synchronized (this.pointsLock) {
		}
	}

	public final int getPointCount() {
		synchronized (this.pointsLock) {
			if (this.points != null && !this.points.isEmpty()) {
				return this.points.size();
			}
			return 0;
		}
	}

	public final boolean hasPoints() {
		synchronized (this.pointsLock) {
			return this.points != null && !this.points.isEmpty();
		}
	}

	/**
	 * Returns a shallow copy, so the caller can iterate without the lock, or null when there are
	 * no points; hasPoints takes pointsLock again, which Java allows for the thread already
	 * holding it.
	 */
	public final LinkedList copyPoints() {
		synchronized (this.pointsLock) {
			if (this.hasPoints()) {
				return (LinkedList) this.points.clone();
			}
		}
		return null;
	}

	/**
	 * Time bounds are (x minus nStartX) divided by pixelLength, plus timeOffset. With pixelLength
	 * 50, nStartX 100, nStartY 200 and nEndX 600, the range is 2 to 10 s, so a point at sample
	 * 1000 at 250 per second (4 s) is kept.
	 */
	public final void collectPoints(final int nStartX, final int nStartY, final int nEndX, final LinkedList outPoints) {
		if (!this.hasPoints()) {
			return;
		}
		final float left = this.pixelsToSeconds(nStartX, nStartY) + this.timeOffset;
		final float right = this.pixelsToSeconds(nStartX, nEndX) + this.timeOffset;
		final float step = this.getmEcgSamplingFrequency();
		// Locks outPoints and then pointsLock; other code taking both locks must use the same
		// order.
		synchronized (outPoints) {
			outPoints.clear();
			synchronized (this.pointsLock) {
				for (final MarkEvent point : (LinkedList<MarkEvent>) this.points) {
					final float sec = point.ecgCount / step;
					if (sec <= right && sec >= left) {
						outPoints.add(point);
					}
				}
			}
		}
	}

	/**
	 * Walks the list once and treats list order as time order. The left marker is the last point
	 * before start, and the right marker is the first point after end; position is the point's
	 * place in the list.
	 */
	public final void scanPoints(final int nStartX, final int nStartY, final int nEndX, final MarkerOverlay receiver) {
		if (!this.hasPoints()) {
			return;
		}
		if (receiver == null) {
			return;
		}
		final float start = this.pixelsToSeconds(nStartX, nStartY) + this.timeOffset;
		final float end = this.pixelsToSeconds(nStartX, nEndX) + this.timeOffset;
		final float frequency = this.getmEcgSamplingFrequency();
		int position = 0;
		MarkEvent previous = null;
		int nextReported = 0;
		int passedStart = 0;
		int previousPosition = 0;
		int previousReported = 0;
		int passedEnd = 0;
		synchronized (this.pointsLock) {
			for (final MarkEvent current : (LinkedList<MarkEvent>) this.points) {
				final float seconds = current.ecgCount / frequency;
				if (passedStart == 0) {
					if (seconds < start) {
						previous = new MarkEvent(current);
						previousPosition = position;
					}
					else {
						if (previous != null) {
							receiver.setLeftMarker(previous, (long) previousPosition);
							previousReported = 1;
						}
						passedStart = 1;
					}
				}
				if (passedEnd == 0 && seconds > end) {
					receiver.setRightMarker(new MarkEvent(current), position);
					nextReported = 1;
					passedEnd = 1;
				}
				++position;
			}
		}
		// If every point lies before start, the last of them is reported after the loop; if none
		// does, the receiver gets null and -1.
		if (previousReported == 0) {
			if (passedStart == 0 && previous != null) {
				receiver.setLeftMarker(previous, (long) previousPosition);
			}
			else {
				receiver.setLeftMarker(null, -1L);
			}
		}
		if (nextReported == 0) {
			receiver.setRightMarker(null, -1);
		}
	}

	/**
	 * Compares each point's truncated whole second with start, so a point at 3.9 s counts as
	 * before a start of 3.5. The copy of the last earlier point is returned only when a later
	 * point follows; otherwise the result is null.
	 */
	private MarkEvent findPointBefore(final int nStartX, final int nStartY) {
		if (!this.hasPoints()) {
			return null;
		}
		final float start = this.pixelsToSeconds(nStartX, nStartY) + this.timeOffset;
		final float frequency = this.getmEcgSamplingFrequency();
		synchronized (this.pointsLock) {
			if ((long) (((MarkEvent) this.points.getFirst()).ecgCount / frequency) >= start) {
				return null;
			}
			MarkEvent eventLeft = null;
			for (final MarkEvent markEvent : (LinkedList<MarkEvent>) this.points) {
				final long cur = (long) (markEvent.ecgCount / frequency);
				if (cur < start) {
					eventLeft = new MarkEvent(markEvent);
				}
				else {
					if (cur >= start) {
						return eventLeft;
					}
					continue;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the first point whose truncated second is greater than start, or null when
	 * even the last point is not.
	 */
	private MarkEvent findPointAfter(final int nStartX, final int nStartY) {
		if (!this.hasPoints()) {
			return null;
		}
		final float start = this.pixelsToSeconds(nStartX, nStartY) + this.timeOffset;
		final float frequency = this.getmEcgSamplingFrequency();
		synchronized (this.pointsLock) {
			if ((long) (((MarkEvent) this.points.getLast()).ecgCount / frequency) <= start) {
				return null;
			}
			for (final MarkEvent markEvent : (LinkedList<MarkEvent>) this.points) {
				final long cur = (long) (markEvent.ecgCount / frequency);
				if (cur > start) {
					return new MarkEvent(markEvent);
				}
				continue;
			}
		}
		return null;
	}

	private DeviceSession.LeadMode getEcgType() {
		return this.ecgType;
	}

	/**
	 * Locked on this and flagged by loading while the window is rebuilt. At 250 samples per second
	 * the ECG array gets 60 × 250 = 15000 slots, and with a stride of 5 the acceleration array
	 * gets 300.
	 */
	public final void reinitBuffers() throws UnknowFileException, UnknowVersionException {
		synchronized (this) {
			this.loading = true;
			final int maxSecond = this.windowSeconds = EcgWaveformView.DEFAULT_WINDOW;
			final int ecgLength = (int)(this.windowSeconds * this.getmEcgSamplingFrequency());
			final int accLength = maxSecond * this.accStride;
			final int tempLength = maxSecond * this.tempStride;
			this.initDataHolders(ecgLength, accLength, tempLength);
			this.loadFileData(this.index);
			// The WaveBuffer holds windowSeconds times the pixels per second, so it must be
			// rebuilt after any change to viewState's pixel length.
			final int maxBufferSize = (int)(this.windowSeconds * this.viewState.getPixelLength());
			this.buffer2 = new WaveBuffer(this.ecgType, maxBufferSize);
			this.pushSamples();
			this.updatePrevAndNext(this.index);
			this.loading = false;
		}
	}

	/**
	 * Zeroes the write counters so the callbacks refill from slot 0, and fills each slot with an
	 * empty object so the readers find no null slots.
	 */
	private void initDataHolders(final int ecgLength, final int accLength, final int tempLength) {
		new StringBuilder("initDataHolders --- ecgLength=").append(ecgLength).append(",accLength=").append(accLength).append(",tempLength=").append(tempLength);
		this.ecgCount = 0;
		this.ecgIndex = 0;
		this.tempCount = 0;
		this.accCount = 0;
		this.ecgSamples = new Sample[ecgLength];
		for (int i = 0; i < this.ecgSamples.length; ++i) {
			this.ecgSamples[i] = new Sample();
		}
		this.accSamples = new SamplePoint[accLength];
		for (int i = 0; i < this.accSamples.length; ++i) {
			this.accSamples[i] = new SamplePoint();
		}
		this.tempSamples = new ProtocolDefaults[tempLength];
		for (int i = 0; i < this.tempSamples.length; ++i) {
			this.tempSamples[i] = new ProtocolDefaults();
		}
	}

	/**
	 * Returns the number of bytes read, or -1 for an index out of range or a failed read;
	 * startTime becomes this file's recordTime, so formatTimeAt counts from the loaded file.
	 */
	private int loadFileData(final int itemIndex) throws UnknowFileException, UnknowVersionException {
		try {
			int nRet = -1;
			if (itemIndex > this.recordInfo.getFileCount() || itemIndex < 0) {
				return nRet;
			}
			this.openFile(itemIndex);
			this.startTime = this.parser.getRecord().recordTime;
			final byte[] ptrRet = this.parser.readAll2();
			this.writer.write(ptrRet);
			nRet = ptrRet.length;
			new StringBuilder("readFileData  ---  countacc=").append(this.accCount).append(",getEcgDataNum=").append(this.ecgIndex).append(",countemp=").append(this.tempCount);
			this.refreshLabelsAndLoad();
			return nRet;
		}
		catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private void openFile(final int itemindex) throws IOException, UnknowFileException, UnknowVersionException {
		// The path is rootDir and subDir, a slash, the file's name and the "_event.MED" suffix;
		// later reads go through parser.
		final String filename = String.valueOf(this.recordInfo.rootDir) + this.recordInfo.subDir + "/" + this.recordInfo.getFileName(itemindex) + "_event" + ".MED";
		new StringBuilder("open---itemindex=").append(itemindex).append(",filename=").append(filename);
		this.start(filename);
	}

	private long getLastTime() {
		return this.lastTime;
	}

	private long getOffset() {
		return this.timeOffset;
	}

	private static String toText(final long i) {
		return String.valueOf(i);
	}

	/**
	 * duration is in seconds and is turned into milliseconds before it is added to the start time.
	 */
	private static String formatTime(final long currentTime, final long duration, final String format) {
		final Time time = new Time();
		time.set(currentTime + duration * 1000L);
		return time.format(format);
	}

	private String formatTimeAt(final long offset) {
		// A sample offset divided by the rate gives whole seconds, so 7500 samples at 250 per
		// second is shown as startTime plus 30 s.
		return formatTime(this.startTime, (long)(offset / this.getmEcgSamplingFrequency()), EcgWaveformView.TIME_FORMAT);
	}

	public final void drawRuler(final Canvas canvas, final Rect rect, final float offset, final float step) {
		this.textPaint.setColor(-16777216);
		this.textPaint.setTextSize(step);
		this.textPaint.setStyle(Paint.Style.STROKE);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		// Labels are spaced so that a "0" plus 20 px fits between them; a 10 px glyph needs 30 px,
		// and at 10 px per second that is a label every 3 seconds.
		final float maxLength = this.textPaint.measureText("0") + 20.0f;
		final float one = this.viewState.getPixelLength();
		final int interval = (int)Math.ceil(maxLength / one);
		this.linePaint.setColor(-546645);
		this.linePaint.setColor(-65536);
		this.linePaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rect.left, rect.bottom - 43, rect.right, rect.bottom - 40, this.linePaint);
		final int len2 = rect.width();
		// The index range covers the visible width, plus one tick beyond each side, so labels cut
		// off at the edges still appear.
		final int maxIndex = (int)Math.round((-offset + len2) / one) + 1;
		final int minIndex = (int)(-offset / one) - 1;
		for (int i = minIndex; i < maxIndex; i += interval) {
			// Tick i is drawn at i seconds times the pixels per second, shifted by the scroll
			// offset and the left edge of rect.
			final float val = i * one + offset + rect.left;
			canvas.drawRect(val - 1.0f, rect.bottom - 50, val + 1.0f, rect.bottom - 43, this.linePaint);
			canvas.drawText(toText(i), val, rect.bottom - step, this.textPaint);
		}
		final int mid = rect.centerX();
		canvas.drawRect(mid - 1, rect.top, mid + 1, rect.bottom, this.linePaint);
	}

	/**
	 * Rejects a negative val and a zero offset; otherwise scrollOffset steps back by 30 or is set
	 * to 60, and the window is reloaded.
	 */
	private boolean scrollBack(final int val) throws UnknowFileException, UnknowVersionException {
		if (val < 0 || this.timeOffset <= 0L) {
			return false;
		}
		if (this.timeOffset > 30L) {
			this.scrollOffset -= 30L;
		}
		else {
			this.scrollOffset = 60L;
		}
		this.reinitBuffers();
		return true;
	}

	/**
	 * A negative offset is true only when value lies below it, and an offset of zero is always
	 * false. For a positive offset the result is true when length minus (value − offset) is below
	 * buffer2.offset.
	 */
	private boolean inWindow(final int value, final int offset, final int length) {
		final int delta = value - offset;
		if (offset < 0) {
			if (delta < 0) {
				return true;
			}
			return false;
		}
		if (offset <= 0 || length - delta >= this.buffer2.offset) {
			return false;
		}
		return true;
	}

	/**
	 * Converts a pixel distance into seconds: (nCurX − nStartX) divided by the pixels per second.
	 */
	public final float pixelsToSeconds(final int nStartX, final int nCurX) {
		return (-nStartX + nCurX) / this.viewState.getPixelLength();
	}

	private int toPixels(final int secs) {
		return (int)(secs * this.viewState.getPixelLength());
	}

	private static String intToText(final int i) {
		return String.valueOf((long) i);
	}

	/**
	 * Feeds the stored frames in slot order; slots past ecgIndex still hold null samples and are
	 * skipped.
	 */
	private void pushSamples() {
		if (this.ecgSamples == null) {
			return;
		}
		for (int i = 0; i < this.ecgSamples.length; ++i) {
			final Sample s = this.ecgSamples[i];
			if (s == null) {
				continue;
			}
			if (s.samples == null) {
				continue;
			}
			this.painter.feed(s.samples);
		}
	}

	private static boolean isSimulated() {
		return false;
	}

	/**
	 * Clamps any offset into the array bounds, so a negative offset reads slot 0 and a large one
	 * reads the last slot.
	 */
	private SamplePoint getAccSample(int off) {
		if (off <= 0) {
			off = 0;
		}
		else if (off > this.accSamples.length - 1) {
			off = this.accSamples.length - 1;
		}
		return this.accSamples[off];
	}

	private short getTempSample(int off) {
		// The offset is scaled by the stride before clamping, so with a stride of 5 the index 3
		// reads slot 15.
		off *= this.tempStride;
		if (off <= 0) {
			off = 0;
		}
		else if (off > this.tempSamples.length - 1) {
			off = this.tempSamples.length - 1;
		}
		if (this.tempSamples[off] == null) {
			return 501;
		}
		return this.tempSamples[off].protocolCode;
	}

	private float getAccScale() {
		return this.config.gain;
	}

	@Override
	public final float getmEcgSamplingFrequency() {
        return this.config.sampleRate;
    }

	@Override
	public final void onSamplesReady(final short[] vector) {
		// The feeder's output lands here, so buffer2 must be rebuilt before pushSamples runs.
		this.buffer2.write(vector);
	}

	@Override
	public final float getOnePixelPackageNum() {
		return this.viewState.normFactor;
	}

	@Override
	public final int getEcgNum() {
		return this.ecgNum;
	}

	private double getScaleFactor() {
		return this.viewState.scaledRate;
	}

	private ShortFixedBuffer[] getSegments() {
		return this.buffer2.buffers;
	}

	private float getRulerStart() {
		return this.settings.offsetX;
	}

	private float getRulerEnd() {
		return this.settings.offsetY;
	}

	private void decreaseSpeed() {
		this.viewState.decreaseSpeed();
		this.refreshLabels();
	}

	private void zoomOut() {
		this.viewState.zoomOut();
		this.refreshLabels();
	}

	private void increaseSpeed() {
		this.viewState.increaseSpeed();
		this.refreshLabels();
	}

	private void zoomIn() {
		this.viewState.zoomIn();
		this.refreshLabels();
	}

	/**
	 * Must be called after every change of speed or gain so that the two labels match viewState.
	 */
	final void refreshLabels() {
		this.speedLabel = String.valueOf(this.viewState.speed) + " MM/S";
		this.gainLabel = String.valueOf(this.viewState.gain) + " MM/mV";
	}

	private float getSpeedValue() {
		return this.viewState.speed;
	}

	private float getGainValue() {
		return this.viewState.gain;
	}

	private String getSpeedLabel() {
		return this.speedLabel;
	}

	private void setSpeedLabel(final String speedLabel) {
		this.speedLabel = speedLabel;
	}

	private String getGainLabel() {
		return this.gainLabel;
	}

	private void setGainLabel(final String gainLabel) {
		this.gainLabel = gainLabel;
	}

	private static void reserved() {
	}

	private int getBufferSize() {
		return this.buffer2.offset;
	}

	// mean of the valid temperature readings within one second; 501 marks "no reading"
	private short averageTemp(final int tempIndex) {
		if (this.tempSamples == null) {
			return 501;
		}
		int recordcount = 0;
		int value = 0;
		// The slots for one second run from tempIndex × stride up to the next second; with a
		// stride of 5 and index 2, the readings 360 and 362 in slots 10 to 14 average to 361.
		int i = tempIndex * this.tempStride;
		final int end = i + this.tempStride;
		for (; i < end; ++i) {
			if (i < this.tempSamples.length && this.tempSamples[i] != null && this.tempSamples[i].protocolCode != 501) {
				++recordcount;
				value += this.tempSamples[i].protocolCode;
			}
		}
		if (recordcount == 0) {
			return 501;
		}
		return (short)(value / recordcount);
	}

	private void setSensitivity(final ValueSource source) {
		this.valueSource = source;
	}

	/**
	 * Maps the source count 1, 2 or 3 to a sensitivity level, then runs a new SignalDetector over
	 * a window of acceleration readings centred on the index. It returns true at the first
	 * detection.
	 */
	private boolean detectAt(final int index) {
		if (this.accSamples == null) {
			return false;
		}
		if (this.valueSource == null) {
			return false;
		}
		final int sens = this.valueSource.getCount();
		Thresholds.SensitivityLevel sensitivityLevel = null;
		switch (sens) {
			case 1: {
				sensitivityLevel = Thresholds.SensitivityLevel.LOW;
				break;
			}
			case 2: {
				sensitivityLevel = Thresholds.SensitivityLevel.MID;
				break;
			}
			case 3: {
				sensitivityLevel = Thresholds.SensitivityLevel.HIGH;
				break;
			}
		}
		// With a stride of 5, index 10 and a window size of 4, the window has 20 readings and
		// spans slots 40 to 59; near either end it is moved inward to keep its length.
		int center = index * this.accStride;
		int detectPoint = index * this.accStride;
		final int totalPoints = sensitivityLevel.windowSize * this.accStride;
		int sensitivityWindow = center - totalPoints / 2;
		int windowStop = detectPoint + totalPoints / 2;
		if (sensitivityWindow < 0) {
			sensitivityWindow = 0;
			windowStop = totalPoints;
		}
		if (windowStop > this.accSamples.length) {
			windowStop = this.accSamples.length - 1;
			sensitivityWindow = windowStop - totalPoints;
		}
		final SignalDetector detector = new SignalDetector(sensitivityLevel, this.accStride);
		while (sensitivityWindow < windowStop) {
			final SamplePoint s;
			if ((s = this.accSamples[sensitivityWindow++]) == null) {
				continue;
			}
			if (detector.feedVector(s.x, s.y, s.z)) {
				return true;
			}
		}
		return false;
	}

	private static void noop() {
	}

	private void clearDirty() {
		this.dirty = false;
	}

	@Override
	public final void onTimer(final short x, final short y, final short z) {
		if (this.accSamples == null || this.accCount < 0 || this.accCount >= this.accSamples.length) {
			return;
		}
		final SamplePoint sp = new SamplePoint();
		sp.x = x * this.accScale;
		sp.y = y * this.accScale;
		sp.z = z * this.accScale;
		this.accSamples[this.accCount] = sp;
		++this.accCount;
	}

	@Override
	public final void onSensorValue(final short value) {
		if (this.tempSamples == null || this.tempCount < 0 || this.tempCount >= this.tempSamples.length) {
			return;
		}
		final ProtocolDefaults pd = new ProtocolDefaults();
		pd.protocolCode = value;
		this.tempSamples[this.tempCount] = pd;
		++this.tempCount;
	}

	@Override
	public final void onFlags(short[] ss) {
		// Frames arriving after the ECG array is full are dropped.
		if (ss == null || this.ecgSamples == null || this.ecgIndex < 0 || this.ecgIndex >= this.ecgSamples.length) {
			return;
		}
		// raw values are unsigned around a 2048 baseline
		for (int i = 0; i < ss.length; ++i) {
			ss[i] -= 2048;
		}
		// An 8-lead frame must hold exactly 8 values and is replaced by the derived lead set;
		// frames of any other length are dropped.
		if (this.ecgType == DeviceSession.LeadMode.ECG_8) {
			if (ss.length != 8) {
				return;
			}
			ss = DeviceSession.deriveLeadsFromIntegers(ss);
		}
		// The count goes up on the first frame of each second; at 250 per second, frames 0, 250
		// and 500 give a count of 3.
		if (this.ecgIndex % (int)this.getmEcgSamplingFrequency() == 0) {
			++this.ecgCount;
		}
		// The caller's array, already shifted in place, is stored without copying.
		this.ecgSamples[this.ecgIndex].samples = ss;
		++this.ecgIndex;
	}

	private int getEcgSeconds() {
		return (int)(this.ecgIndex / this.getmEcgSamplingFrequency());
	}

	@Override
	public final void onEvent(final EcgEvent event) {
	}

	@Override
	public final void onFrame(final int time1, final int time2, final int startSample, final int endSample, final int type) {
	}

	/**
	 * Holds one ECG frame per slot; samples stays null until onFlags fills the slot.
	 */
	public static final class Sample {
		public short[] samples = null;
	}
}
