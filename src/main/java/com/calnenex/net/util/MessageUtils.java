package com.calnenex.net.util;

/**
 * Tidies a server message for display.
 */
public final class MessageUtils {
    /** Trims the message and joins its lines with single spaces. */
    public static String normalizeMessage(String msg) {
        return msg.trim().replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }
}
