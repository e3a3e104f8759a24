package com.dw.core.utils;

import java.io.Closeable;

/**
 * Small common helpers.
 */
public class CommUtils {

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
