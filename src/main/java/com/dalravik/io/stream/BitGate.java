/*
 * Per-buffer bit source for AudioOutput; a false result leaves that pass's left channel at a
 * constant level.
 */
package com.dalravik.io.stream;

public interface BitGate {
    boolean acceptBits(boolean[] buffer);
}
