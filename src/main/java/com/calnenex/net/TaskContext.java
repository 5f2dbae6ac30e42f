package com.calnenex.net;

/**
 * Reads one field, by key, out of a reply text.
 */
public interface TaskContext {
    String request(String key, String text) throws Exception;
}
