package com.dw.btime.module.qbb_fun.imageloader;

import com.dw.core.imageloader.interceptor.DefaultCacheInterceptor;
import com.dw.core.imageloader.request.Request2;

/**
 * A cache interceptor whose original is a given file, e.g. the local copy named by
 * DWImageUrlUtil. With no file it names the default one.
 */
public class CustomOriginalCacheInterceptor extends DefaultCacheInterceptor {
    private final String originalFile;

    public CustomOriginalCacheInterceptor(String originalFile) {
        this.originalFile = originalFile;
    }

    @Override
    public String getOriginalCacheFilePath(Request2 request) {
        if (originalFile != null) {
            return originalFile;
        }
        return super.getOriginalCacheFilePath(request);
    }
}
