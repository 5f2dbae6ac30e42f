package com.calnenex.algorithm;

/**
 * Brings accelerometer counts taken at the device's input level to one scale. Level n means a full
 * scale of 2^(n+1) g, so its counts are worth 2^n counts of level 0 (2 g).
 */
public final class AlgorithmEngine {
    private static final AlgorithmEngine instance = new AlgorithmEngine();
    private volatile int inputLevel;

    public static AlgorithmEngine getInstance() {
        return instance;
    }

    public void setInputLevel(int level) {
        this.inputLevel = level;
    }

    public void setIndex(int index) {
        setInputLevel(index);
    }

    public short[] process(short x, short y, short z) {
        return new short[] { scale(x), scale(y), scale(z) };
    }

    public short[] convert(short x, short y, short z) {
        return process(x, y, z);
    }

    private short scale(short value) {
        int scaled = value << Math.max(0, inputLevel);
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
    }
}
