/*
 * Worker task started by a next-mark tap; it only clears the indicator's active flag.
 */
package com.dallatec.waveform;

final class NextMarkReader
        implements Runnable
{
    NextMarkReader(EcgBrowserView3 browser) { view = browser; }

    @Override
    public final void run()
    {
        view.markState.active = false;
    }

    final EcgBrowserView3 view;
}
