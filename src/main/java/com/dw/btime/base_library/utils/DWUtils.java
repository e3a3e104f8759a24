package com.dw.btime.base_library.utils;

/**
 * Flags of the build.
 */
public class DWUtils {
    /** A debug build: extra checks and logs. */
    public static final boolean DEBUG = false;
}
