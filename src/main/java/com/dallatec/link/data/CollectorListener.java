package com.dallatec.link.data;

/**
 * The state of the link to a collector: onRetry when it is ready, onLost when a ready link drops,
 * onFail when it could not be made ready.
 */
public interface CollectorListener {
    void onOpen();

    void onClose();

    void onIdle();

    void onLost();

    void onRetry();

    void onFail();
}
