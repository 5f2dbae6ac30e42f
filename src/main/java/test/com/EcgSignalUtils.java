/*
 * Static helpers for rows of ECG samples. One builds intermediate rows between two sample rows by
 * linear steps. Another passes each row through DebugLog.a together with a power-line frequency
 * setting.
 */
package test.com;

public final class EcgSignalUtils {
    static final float FRAC_20 = 0.2f;
    static final float FRAC_40 = 0.4f;
    static final float FRAC_60 = 0.6f;
    static final float FRAC_80 = 0.8f;
    static final float SCALE_100 = 100.0f;

    private static void initialize() {
    }

    // Builds two (or three) rows lying between the given sample rows.
    private static short[][] interpolateRows(short[] first, short[] second, boolean triple) {
        if (first == null || second == null) {
            return null;
        }
        short[][] result;
        if (triple) {
            result = new short[3][first.length];
        } else {
            result = new short[2][first.length];
        }
        for (int i = 0; i < first.length; i++) {
            float step = ((float) (second[i] - first[i])) / 5.0f;
            if (triple) {
                result[0][i] = interpolateSample(first[i], step, FRAC_20);
                result[1][i] = interpolateSample(first[i], step, FRAC_60);
                result[2][i] = second[i];
            } else {
                result[0][i] = interpolateSample(first[i], step, FRAC_40);
                result[1][i] = interpolateSample(first[i], step, FRAC_80);
            }
        }
        return result;
    }

    /**
     * For a falling step the fraction is mirrored. Base 100, step 10, fraction 0.2 gives 102,
     * while base 150, step -10, fraction 0.2 gives 150 + 0.8·(-10) = 142; the short cast
     * truncates.
     */
    private static short interpolateSample(short base, float step, float fraction) {
        if (step == 0.0f) {
            return base;
        }
        if (step > 0.0f) {
            return (short) ((base + (fraction * step)));
        }
        if (step < 0.0f) {
            return (short) ((base + ((1.0f - fraction) * step)));
        }
        return 0;
    }

    /**
     * Gives one output row per input row, each from DebugLog.a with the same frequency setting.
     */
    private static short[][] filterRows(short[][] rows, TestCallEcgActivity.PowerLineFrequency freq) {
        short[][] output = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            output[i] = DebugLog.a(rows[i], freq);
        }
        return output;
    }
}
