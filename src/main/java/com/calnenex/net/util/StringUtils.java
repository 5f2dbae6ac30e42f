package com.calnenex.net.util;

import java.util.regex.Pattern;

/**
 * Checks for the request fields.
 */
public final class StringUtils {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern MAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True when the value is longer than max, or empty while empty is not allowed.
     */
    public static boolean hasInvalidLength(String value, int max, boolean allowEmpty) {
        if (isEmpty(value)) {
            return !allowEmpty;
        }
        return value.length() > max;
    }

    /** An eleven-digit mobile number starting with 1. */
    public static boolean isValidPhone(String phone) {
        return PHONE.matcher(phone).matches();
    }

    public static boolean isValidMail(String mail) {
        return MAIL.matcher(mail).matches();
    }

    /** Drops spaces, dashes and a leading +86 or 0086. */
    public static String normalizePhone(String phone) {
        String digits = phone.replaceAll("[\\s-]", "");
        return digits.replaceFirst("^(\\+|00)86", "");
    }
}
