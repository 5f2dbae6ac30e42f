/*
 * Declares a callback with one hook for starting and one for stopping.
 */
package com.data.buffer;

public interface BufferCallback {
    void onStart();

    void onStop();
}
