/*
 * Creates DefaultHttpDataSource instances with the stored user agent, timeouts, redirect flag and
 * default request properties. When a BTCacheUtil has been set, each new source is wrapped in
 * CachingDataSource. That wrapper keeps the DataSpec from open, works out the whole file's length,
 * and passes every successful read to the cache util.
 */
package com.dw.player.component;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP sources of the player, with its headers and timeouts. With a BTCacheUtil set (cache mode
 * 2) every chunk read is also handed to it, which writes it into the video's cache file.
 */
public class BTHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    /**
     * Applied to each source when it is created; a repeated name replaces the earlier value, and a
     * change reaches only sources created after it.
     */
    private final Map<String, String> requestProperties = new HashMap<>();
    private BTCacheUtil btCacheUtil;

    /**
     * Uses the library's default connect and read timeouts and refuses cross-protocol redirects.
     */
    public BTHttpDataSourceFactory(String userAgent) {
        this(userAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
    }

    public BTHttpDataSourceFactory(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
                                   boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    public void setDefaultRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    public void setBTCacheUtil(BTCacheUtil btCacheUtil) {
        this.btCacheUtil = btCacheUtil;
    }

    @Override
    public DataSource createDataSource() {
        DefaultHttpDataSource source = new DefaultHttpDataSource(userAgent, connectTimeoutMillis, readTimeoutMillis,
                allowCrossProtocolRedirects);
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
            source.setRequestProperty(property.getKey(), property.getValue());
        }
        // Checked on each creation, so setting the util switches caching on only for sources
        // created afterwards.
        return btCacheUtil == null ? source : new CachingDataSource(source, btCacheUtil);
    }

    /** Passes reads through and gives each chunk, with the request's start, to BTCacheUtil. */
    private static final class CachingDataSource implements DataSource {
        private final DataSource upstream;
        private final BTCacheUtil cacheUtil;
        /**
         * Kept from open so every chunk read afterwards is reported against the same request.
         */
        private DataSpec dataSpec;
        private long totalLength;

        CachingDataSource(DataSource upstream, BTCacheUtil cacheUtil) {
            this.upstream = upstream;
            this.cacheUtil = cacheUtil;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            this.dataSpec = dataSpec;
            // Example: a request from position 1000 with no length, where upstream reports 9000
            // bytes remaining, gives totalLength 10000. A range with a set length, or an upstream
            // that cannot tell its length, leaves it LENGTH_UNSET.
            long length = upstream.open(dataSpec);
            // The whole file's length is known only from a request that runs to its end.
            totalLength = dataSpec.length == C.LENGTH_UNSET && length != C.LENGTH_UNSET
                    ? dataSpec.position + length : C.LENGTH_UNSET;
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = upstream.read(buffer, offset, readLength);
            // Skips end of input (-1), empty reads, and requests whose total is unknown or zero,
            // so only chunks of a file of known size reach the cache.
            if (read > 0 && totalLength > 0) {
                cacheUtil.cache(totalLength, dataSpec, buffer, offset, read);
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public void close() throws IOException {
            // Closes only upstream; the stored DataSpec and total stay until the next open
            // replaces them.
            upstream.close();
        }
    }
}
