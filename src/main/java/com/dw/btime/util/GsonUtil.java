package com.dw.btime.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson as the app's API and local tables use it. Dates are ISO 8601 with milliseconds, the form
 * the API server writes and reads.
 */
public class GsonUtil {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static Gson createGson() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    }
}
