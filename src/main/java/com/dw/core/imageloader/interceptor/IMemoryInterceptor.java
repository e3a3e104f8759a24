package com.dw.core.imageloader.interceptor;

import android.net.Uri;

/**
 * Gives the part of the memory cache key that names the source.
 */
public interface IMemoryInterceptor {
    String getMemoryKey(Uri uri);
}
