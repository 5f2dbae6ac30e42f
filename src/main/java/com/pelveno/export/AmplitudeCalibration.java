package com.pelveno.export;

/**
 * Amplitude calibration: converts raw A/D values to millivolts.
 */
public final class AmplitudeCalibration {
    /** Microvolts represented by one raw ADC step. */
    public float uvPerBit;
    public int baselineBit;
    /** Number of ADC steps. */
    public int maxBit;
    public int rateHz;
    public int gainMv;
    public int amplifierGain;

    /**
     * Leaves uvPerBit and baselineBit at 0, so convertRawToMv returns 0 until uvPerBit is
     * assigned.
     */
    public AmplitudeCalibration() {
        this.gainMv = 3;
        this.maxBit = 4096;
        this.amplifierGain = 200;
        this.rateHz = 200;
        this.uvPerBit = 0.0F;
    }

    private int getGainMv() {
        return this.gainMv;
    }

    public void configure(int rateHz) {
        this.gainMv = 3;
        this.maxBit = 4096;
        this.baselineBit = 2048;
        this.amplifierGain = 200;
        this.rateHz = rateHz;
        // With gain 3, 4096 steps and amplifier 200: 3,000,000 / 4096 / 200 ≈ 3.662 µV per step.
        // The int product overflows once gainMv exceeds 2147.
        this.uvPerBit = (float)(this.gainMv * 1000 * 1000) / this.maxBit / this.amplifierGain;
        new StringBuilder("set---  uvPerBit=").append(this.uvPerBit).append(",maxBit=4096");
    }

    /**
     * Computes the microvolts represented by one raw ADC step.
     *
     * @return microvolts per step
     */
    private float computeUvPerBit() {
        return (float)(this.gainMv * 1000 * 1000) / this.maxBit / this.amplifierGain;
    }

    private int getRateHz() {
        return this.rateHz;
    }

    private int getMaxBit() {
        return this.maxBit;
    }

    private int getAmplifierGain() {
        return this.amplifierGain;
    }

    private int getBaselineBit() {
        return this.baselineBit;
    }

    /**
     * Converts a raw A/D value to millivolts.
     *
     * @param rawBitValue raw ADC reading
     * @return millivolt value
     */
    public final float convertRawToMv(float rawBitValue) {
        // At 3.662 µV per step, a raw value of 1000 gives about 3.66 mV.
        return this.uvPerBit / 1000.0F * rawBitValue;
    }
}
