/*
 * Contract for objects whose running state can be set and read and whose readiness can be checked.
 */
package com.b.device;

public interface Toggleable {
    void setRunning(boolean v);
    boolean isRunning();
    boolean isReady();
}
