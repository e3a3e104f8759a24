package com.dw.btime.base_library.dialog;

/**
 * Process-wide dialog state.
 */
public class DialogConfig {
    /** True while DWDialog's alert dialog is up; further ones are dropped meanwhile. */
    public static boolean sIsShowing;
}
