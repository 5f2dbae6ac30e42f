package com.calnenex.algorithm;

/**
 * Smooths accelerometer triples, one low-pass filter an axis; output holds the last result.
 */
public final class AccFilter {
    public final AxisFilter xFilter = new AxisFilter();
    public final AxisFilter yFilter = new AxisFilter();
    public final AxisFilter zFilter = new AxisFilter();
    public final short[] output = new short[3];

    public void filter(short x, short y, short z) {
        output[0] = xFilter.apply(x);
        output[1] = yFilter.apply(y);
        output[2] = zFilter.apply(z);
    }

    /**
     * First-order low-pass: each output moves a quarter of the way to the input.
     */
    public static final class AxisFilter {
        private float state;
        private boolean primed;

        public void reset() {
            primed = false;
            state = 0;
        }

        short apply(short value) {
            state = primed ? state + (value - state) / 4f : value;
            primed = true;
            return (short) Math.round(state);
        }
    }
}
