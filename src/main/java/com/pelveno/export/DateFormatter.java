package com.pelveno.export;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time formatting utilities.
 */
public final class DateFormatter {
    /** Format pattern for date: %Y-%m-%d */
    public static final String DATE_PATTERN = "%Y-%m-%d";

    /** Format pattern for time: %H-%M-%S */
    public static final String TIME_PATTERN = "%H-%M-%S";

    /** Format pattern for full datetime: yyyy-MM-dd HH:mm:ss */
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Format pattern for file datetime: yyyy-MM-dd HH-mm-ss */
    public static final String FILE_DATETIME_PATTERN = "yyyy-MM-dd HH-mm-ss";

    /**
     * Formats a timestamp with an arbitrary SimpleDateFormat pattern.
     *
     * @param timestamp Unix millisecond timestamp
     * @param pattern   SimpleDateFormat pattern string
     * @return formatted date/time string
     */
    private static String formatWithPattern(long timestamp, String pattern) {
        // A new SimpleDateFormat per call, since instances are not thread-safe. It uses whatever
        // default time zone is in effect now.
        return new SimpleDateFormat(pattern).format(new Date(timestamp));
    }

    /**
     * Formats a timestamp in ISO 8601 format in GMT+0:00, then leaves the
     * default time zone set to GMT+8:00.
     *
     * @param timestamp Unix millisecond timestamp
     * @return ISO 8601 formatted string
     */
    private static String formatIso8601(long timestamp) {
        TimeZone utc = TimeZone.getTimeZone("GMT+0:00");
        TimeZone.setDefault(utc);
        // The formatter captures the default zone at construction, so output is in GMT+0, with Z
        // printed as "+0000".
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        TimeZone cst = TimeZone.getTimeZone("GMT+8:00");
        // Sets the JVM-wide default zone to GMT+8 for every later date operation, whatever it was
        // before this call.
        TimeZone.setDefault(cst);
        return sdf.format(Long.valueOf(timestamp));
    }

    /**
     * Formats a timestamp using the full datetime pattern (yyyy-MM-dd HH:mm:ss).
     *
     * @param timestamp Unix millisecond timestamp
     * @return formatted datetime string
     */
    private static String formatDateTime(long timestamp) {
        return new SimpleDateFormat(DATETIME_PATTERN).format(new Date(timestamp));
    }
}
