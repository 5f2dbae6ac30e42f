package com.pelveno.export.layout;

import com.pelveno.export.AmplitudeCalibration;
import com.pelveno.export.Paper;

/**
 * What a report layout tells its renderer, and the layers it moves onto its page.
 */
public interface ChartMetrics {
    AmplitudeCalibration getCalibration();

    Paper getPaper();

    float getGainMmPerMv();

    float getSweepSpeed();

    void drawAnnotations();

    void drawHeader();

    void drawOverlays();

    void drawElements();
}
