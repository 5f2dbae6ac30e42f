package com.calnenex.data;

import com.b.device.EcgTypeMapper;

/**
 * The stored time text of a millisecond time given as text.
 */
public final class TimeFormatter {
    public static String format(String millis) {
        return EcgTypeMapper.formatTime(Long.parseLong(millis), EcgTypeMapper.DATE_TIME_FORMAT);
    }
}
