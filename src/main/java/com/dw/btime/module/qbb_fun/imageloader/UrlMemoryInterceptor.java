package com.dw.btime.module.qbb_fun.imageloader;

import android.net.Uri;

import com.dw.core.imageloader.interceptor.IMemoryInterceptor;

/**
 * Keys pictures in memory by their full address.
 */
public class UrlMemoryInterceptor implements IMemoryInterceptor {

    @Override
    public String getMemoryKey(Uri uri) {
        return uri.toString();
    }
}
