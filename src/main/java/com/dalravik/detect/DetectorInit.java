/*
 * Builds a detector with five samples per window, switches it to HIGH, and feeds one sample.
 */
package com.dalravik.detect;

public final class DetectorInit {
    DetectorInit() {

    	SignalDetector v=new SignalDetector(Thresholds.SensitivityLevel.MID,5);
    	v.setSensitivity(Thresholds.SensitivityLevel.HIGH);

    	v.feed(1);
    }
}
