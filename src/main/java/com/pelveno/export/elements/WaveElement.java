package com.pelveno.export.elements;

import com.pelveno.export.DrawElement;

/**
 * A waveform data DrawElement.
 */
public final class WaveElement extends DrawElement {
    /**
     * Held by reference. Changing the array afterwards does not refresh maxSample or minSample.
     */
    public short[] samples;
    public String label;
    public short maxSample;
    public short minSample;

    /**
     * Constructs a WaveElement with type 2, default color, and empty label.
     */
    public WaveElement() {
        // The label starts empty, not null; setLabel and the factory ignore a null label.
        this.label = "";
        this.type = 2;
    }

    /**
     * Returns the maximum sample value in this waveform's data.
     *
     * @return maximum sample value
     */
    private short getMaxSample() {
        return this.maxSample;
    }

    /**
     * Returns the minimum sample value in this waveform's data.
     *
     * @return minimum sample value
     */
    private short getMinSample() {
        return this.minSample;
    }

    /**
     * Returns the data sample array for this waveform.
     *
     * @return raw sample array
     */
    private short[] getSamples() {
        return this.samples;
    }

    /**
     * Returns the text label associated with this waveform.
     *
     * @return waveform label
     */
    private String getLabel() {
        return this.label;
    }

    /**
     * Computes the dynamic amplitude range (max - min) of this waveform's samples.
     *
     * @return amplitude range
     */
    private int getRange() {
        // Computed in int, so the full short span fits: max 32767 and min -32768 give 65535.
        return this.maxSample - this.minSample;
    }

    /**
     * Sets the text label for this waveform; null is ignored.
     *
     * @param label waveform label
     */
    private void setLabel(String label) {
        if (label == null) {
            return;
        }
        this.label = label;
    }

    /**
     * Sets the sample data array and computes min/max values.
     *
     * @param array sample data
     */
    private void setSamples(short[] array) {
        this.samples = array;
        // Null leaves the previous min and max untouched. An empty array throws at array[0].
        if (this.samples != null) {
            int max = (int) array[0];
            int min = (int) array[0];

            for (int i = 0; i < array.length; i++) {
                max = Math.max((int) array[i], max);
                min = Math.min((int) array[i], min);
            }

            this.maxSample = (short) max;
            this.minSample = (short) min;
        }
    }
}
