package com.dw.core.utils;

/**
 * Unboxing that reads null as 0, and number parsing with a default.
 */
public class V {

    public static int ti(Integer value) {
        return value == null ? 0 : value;
    }

    public static int toInt(Integer value) {
        return ti(value);
    }

    /** The number in text; def when it is missing or no number. */
    public static int ti(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long tl(String text, long def) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
