package com.data.buffer;

import java.util.ArrayList;

/**
 * Public mutable fields. startMillis is the start the record was opened with (EcgSdk passes its
 * row id) and fileStartMillis the clock time its current file began.
 */
public final class TrackInfo {
    public String title;
    public long startMillis;
    public long fileStartMillis;
    public long durationMillis;
    public long frameCount;
    public ArrayList entries = new ArrayList<>();
}
