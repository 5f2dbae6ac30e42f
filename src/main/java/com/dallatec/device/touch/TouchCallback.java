package com.dallatec.device.touch;

/**
 * The zoom gestures TouchGestureDetector recognises: both ways at once, the sweep speed (x) or
 * the gain (y).
 */
public interface TouchCallback {
    void zoomIn();

    void zoomOut();

    void zoomInX();

    void zoomOutX();

    void zoomInY();

    void zoomOutY();
}
