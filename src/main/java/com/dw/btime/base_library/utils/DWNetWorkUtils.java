package com.dw.btime.base_library.utils;

/**
 * Network helpers.
 */
public class DWNetWorkUtils {

    /** The answer codes 200 to 202 mean the server could not be reached or answered no body. */
    public static boolean isNetworkError(int rc) {
        return rc >= 200 && rc <= 202;
    }
}
