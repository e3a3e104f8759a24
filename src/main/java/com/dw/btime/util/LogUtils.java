/*
 * Declares a single static method that accepts one string and returns nothing.
 */
package com.dw.btime.util;

public class LogUtils {

    public static void sendLogToServer(final String text) {
    }
}
