/*
 * Worker task started by a previous-mark tap; it only clears the indicator's active flag.
 */
package com.dallatec.waveform;

final class PreviousMarkReader
        implements Runnable
{
    PreviousMarkReader(EcgBrowserView3 browser) { view = browser; }

    @Override
    public final void run()
    {
        view.markState.active = false;
    }

    final EcgBrowserView3 view;
}
