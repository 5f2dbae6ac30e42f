package com.calnenex.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes a value safe to send as text.
 */
public final class EncodeUtil {

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
