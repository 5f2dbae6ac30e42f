package com.calnenex.chart.render;

/**
 * One lead's samples and its name.
 */
public final class Lead {
    public String label;
    public short[] samples;

    public void setSamples(short[] samples) {
        this.samples = samples;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
