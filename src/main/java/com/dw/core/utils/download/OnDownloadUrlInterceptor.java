package com.dw.core.utils.download;

/**
 * May rewrite a url before it is downloaded; an empty result keeps the url.
 */
public interface OnDownloadUrlInterceptor {
    String onUrlResolvedBeforeDownload(String url);
}
