package com.dw.core.imageloader.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import com.dw.btime.util.MD5Digest;
import com.dw.core.imageloader.SimpleImageLoader;
import com.dw.core.imageloader.processor.LoadProcessor;
import com.dw.core.imageloader.request.Request2;
import com.dw.core.utils.FileUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;

/**
 * Names a request's files in the disk cache: the downloaded original and the sized result. The
 * folder is the given one, or "ImageCache" in the app's cache folder.
 */
public class DefaultCacheInterceptor {
    private final String cacheDir;

    public DefaultCacheInterceptor() {
        this(null);
    }

    public DefaultCacheInterceptor(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * "<folder>/<md5 of the source><ext>" for a remote source (ext ".jpg" when the url has none);
     * null for other sources.
     */
    public String getOriginalCacheFilePath(Request2 request) {
        if (request == null || !LoadProcessor.isRemote(request.getUri())) {
            return null;
        }
        String key = request.getUriKey();
        return getCacheDir() + File.separator + md5(key) + extension(key);
    }

    /**
     * "<folder>/result/<md5 of the memory key><ext>" for a remote source with a size; null
     * otherwise, which means no result file is read or written.
     */
    public String getResultCacheFilePath(Request2 request) {
        if (request == null || !LoadProcessor.isRemote(request.getUri())
                || request.getWidth() <= 0 || request.getHeight() <= 0) {
            return null;
        }
        return getCacheDir() + File.separator + "result" + File.separator
                + md5(request.generateKey()) + extension(request.getUriKey());
    }

    private String getCacheDir() {
        if (!TextUtils.isEmpty(cacheDir)) {
            return cacheDir;
        }
        return new File(SimpleImageLoader.getApplicationContext().getCacheDir(), "ImageCache").getPath();
    }

    private static String extension(String url) {
        String type = FileUtils.getFileType(Uri.parse(url).getPath());
        return TextUtils.isEmpty(type) ? ".jpg" : type;
    }

    private static String md5(String text) {
        try {
            return new MD5Digest().md5crypt(text);
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
