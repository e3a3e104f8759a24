package com.dw.core.utils;

/**
 * Unboxing that reads null as 0.
 */
public class V {

    public static int ti(Integer value) {
        return value == null ? 0 : value;
    }

    public static int toInt(Integer value) {
        return ti(value);
    }
}
