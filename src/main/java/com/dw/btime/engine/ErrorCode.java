package com.dw.btime.engine;

/**
 * The API's answer codes as the screens test them: 0 is success.
 */
public class ErrorCode {
    public static boolean isOK(int rc) {
        return rc == 0;
    }

    public static boolean isError(int rc) {
        return rc != 0;
    }
}
