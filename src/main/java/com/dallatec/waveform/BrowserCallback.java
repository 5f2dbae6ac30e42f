package com.dallatec.waveform;

/**
 * The host's handle on a browsing view's interaction; the views keep it for the host.
 */
public interface BrowserCallback {
}
