/*
 * Keeps a rolling history of per-beat mean values (five floats) and amplitudes (eight shorts) and,
 * after each addSample call, sets two flags that callers read straight from the fields. isLow
 * becomes true when the latest means run low for four or more samples in a row, or when the
 * five-sample average falls below lowThreshold. isT is worked out only while isLow holds. It needs
 * a full amplitude buffer whose paired slots all differ in the same direction and whose pair sums
 * differ by a ratio above ratioThreshold. The constructor calls reset, so the buffers exist before
 * the first sample.
 */
package test.com;

public class BeatDetector {
    /**
     * Both flags are recomputed on every addSample call, and isT can only be true while isLow is
     * true.
     */
    boolean isLow = false;
    boolean isT = false;
    /**
     * One cut-off used twice: a single mean below it adds to the low run, and the five-sample
     * average is also compared against it.
     */
    private float lowThreshold = 0.6f;
    private int lowCount = 0;
    /**
     * Checked in both directions, so either the even-slot sum or the odd-slot sum must exceed the
     * other by more than half.
     */
    private float ratioThreshold = 1.5f;
    private int bufIndex = 0;
    private int bufCount = 0;
    private short[] amplitudeBuffer;
    /**
     * Smallest relative gap, measured against the larger value, for compareSamples to treat a pair
     * as different.
     */
    private float minDiffRatio = 0.3f;
    private int sampleCount = 0;
    private int sampleIndex = 0;
    private float[] sampleBuffer;

    public BeatDetector() {
        reset();
    }

    private boolean isLowState() {
        return isLow;
    }

    private boolean isTState() {
        return isT;
    }

    /**
     * Reallocates both buffers and clears all counters, so earlier samples no longer affect the
     * flags; the thresholds are left unchanged.
     */
    public final void reset() {
        this.isLow = false;
        this.isT = false;
        this.sampleBuffer = new float[5];
        this.sampleCount = 0;
        this.sampleIndex = 0;
        this.bufIndex = 0;
        this.bufCount = 0;
        this.amplitudeBuffer = new short[8];
        this.lowCount = 0;
    }

    /**
     * Both buffers are filled before any test so the current sample counts. updateLowRun runs on
     * every call so its counter stays current even when the average test decides.
     */
    public final void addSample(float meanSample, short minMaxAmplitude) {
        boolean lowByMean;
        addSampleValue(meanSample);
        addAmplitude(minMaxAmplitude);
        boolean veryLow = updateLowRun(meanSample);
        if (veryLow) {
            lowByMean = true;
        } else {
            lowByMean = isMeanLow();
        }
        this.isLow = lowByMean;
        if (this.isLow) {
            this.isT = isAlternatingRatioHigh();
        } else {
            this.isT = false;
        }
    }

    // Ring buffer of amplitudes; bufCount saturates at the buffer length.
    private void addAmplitude(short minMaxAmplitude) {
        BeatDetector beatDetector = this;
        if (beatDetector.bufCount >= beatDetector.amplitudeBuffer.length) {
            beatDetector.bufCount = beatDetector.amplitudeBuffer.length;
        } else {
            beatDetector.bufCount++;
        }
        // The write goes to the old bufIndex, which then wraps from 7 back to 0, so slots are
        // overwritten oldest-first.
        amplitudeBuffer[bufIndex] = minMaxAmplitude;
        beatDetector.bufIndex++;
        if (beatDetector.bufIndex > beatDetector.amplitudeBuffer.length - 1) {
            beatDetector.bufIndex = 0;
        }
    }

    /**
     * Pairs slots (0,1), (2,3), (4,5), (6,7) by position, not by arrival order. For example, four
     * (700,300) pairs give sums 2800 and 1200, a ratio of about 2.33, above 1.5, so true; equal
     * sums give false.
     */
    private boolean isAlternatingRatioHigh() {
        boolean z;
        if (isAlternatingSigns()) {
            int section = amplitudeBuffer.length / 2;
            float first = 0.0f;
            float last = 0.0f;
            for (int i = 0; i < section; i++) {
                first = ((float) amplitudeBuffer[i * 2]) + first;
                last += (float) amplitudeBuffer[(i * 2) + 1];
            }
            if (first < last) {
                if (last / first > ratioThreshold) {
                    z = true;
                } else {
                    z = false;
                }
            } else if (first > last) {
                if (first / last > ratioThreshold) {
                    z = true;
                } else {
                    z = false;
                }
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Same sum-ratio test as isAlternatingRatioHigh, but it needs neither a full buffer nor a
     * shared pair direction.
     */
    private boolean isPeakRatioHigh() {
        int section = amplitudeBuffer.length / 2;
        float first = 0.0f;
        float last = 0.0f;
        for (int i = 0; i < section; i++) {
            first = ((float) amplitudeBuffer[i * 2]) + first;
            last += (float) amplitudeBuffer[(i * 2) + 1];
        }
        if (first < last) {
            if (last / first > ratioThreshold) {
                return true;
            }
            return false;
        } else if (first <= last) {
            return false;
        } else {
            if (first / last > ratioThreshold) {
                return true;
            }
            return false;
        }
    }

    /**
     * Every pair must differ by at least minDiffRatio, and all in the same direction; one equal or
     * near-equal pair gives false.
     */
    private boolean isAlternatingSigns() {
        if (bufCount >= amplitudeBuffer.length) {
            int section = amplitudeBuffer.length / 2;
            int[] signs = new int[section];
            for (int i = 0; i < section; i++) {
                signs[i] = compareSamples(amplitudeBuffer[i * 2], amplitudeBuffer[(i * 2) + 1]);
                if (signs[i] == 0) {
                    return false;
                }
            }
            for (int i = 1; i < section; i++) {
                if (signs[i] != signs[0]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Divides by the larger value, so 700 against 300 gives 400/700, about 0.57, and returns 1,
     * while 700 against 600 gives about 0.14 and returns 0.
     */
    private int compareSamples(int a, int b) {
        if (a > b) {
            if (((float) (a - b)) / ((float) a) >= minDiffRatio) {
                return 1;
            }
            return 0;
        } else if (a < b && ((float) (b - a)) / ((float) b) >= minDiffRatio) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Gives false until five samples have arrived; after that it averages all five slots.
     */
    private boolean isMeanLow() {
        if (sampleCount >= sampleBuffer.length) {
            float mean = 0.0f;
            float[] sum = sampleBuffer;
            if (sum != null) {
                float section = 0.0f;
                for (float v : sum) {
                    section += v;
                }
                mean = section / ((float) sum.length);
            }
            if (mean < lowThreshold) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void addSampleValue(float v) {
        BeatDetector beatDetector = this;
        if (beatDetector.sampleCount >= beatDetector.sampleBuffer.length) {
            beatDetector.sampleCount = beatDetector.sampleBuffer.length;
        } else {
            beatDetector.sampleCount++;
        }
        int i = beatDetector.sampleIndex;
        sampleBuffer[i] = v;
        beatDetector.sampleIndex++;
        if (beatDetector.sampleIndex > beatDetector.sampleBuffer.length - 1) {
            beatDetector.sampleIndex = 0;
        }
    }

    /**
     * Returns 0 for null; an empty array gives NaN from the float division 0/0.
     */
    private static float average(float[] values) {
        if (values == null) {
            return 0.0f;
        }
        float sum = 0.0f;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return sum / ((float) values.length);
    }

    /**
     * Counts consecutive means below lowThreshold, and any mean at or above it resets the count.
     * The fourth low sample in a row is the first to return true.
     */
    private boolean updateLowRun(float v) {
        if (v < lowThreshold) {
            lowCount++;
        } else {
            lowCount = 0;
        }
        if (lowCount > 3) {
            return true;
        }
        return false;
    }

    /**
     * With these inputs, the run of means below 0.6 reaches four at i=4, so isLow turns on. The
     * amplitude slots first hold four (700,300) pairs at i=11, which is where isT first turns
     * true.
     */
    private static void runSelfTest() {
        short[] amp = new short[]{(short) 300, (short) 300, (short) 700, (short) 700, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300, (short) 700, (short) 300};
        float[] mv = new float[]{0.7f, 0.3f, 0.3f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f};
        BeatDetector detector = new BeatDetector();

        for (int i = 0; i < 24; i++) {
            detector.addSample(mv[i], amp[i]);
            boolean isT = detector.isT;
            boolean isT1 = detector.isLow;
            new StringBuilder("RAmplitude ---  isLow=").append(isT1).append("isT=").append(isT).append(",i=").append(i);

        }
        return;
    }
}
