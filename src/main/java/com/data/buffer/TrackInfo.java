package com.data.buffer;

import java.util.ArrayList;

/**
 * Public mutable fields. durationMillis is stored, not computed from the start and end times.
 */
public final class TrackInfo {
    public String title;
    public long startMillis;
    public long endMillis;
    public long durationMillis;
    public long frameCount;
    public ArrayList entries = new ArrayList<>();
}
