/*
 * Pairs a uri with the DataSource.Factory held by the nested Factory and hands both to
 * BaseMediaSource. The class sits in ExoPlayer's hls package and is created only through
 * Factory.createMediaSource.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The player's HLS source (an .m3u8 playlist), read through the player's data sources.
 */
public final class BTHlsMediaSource extends BaseMediaSource {

    private BTHlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * A new source per call, all sharing this Factory's data-source factory.
         */
        public BTHlsMediaSource createMediaSource(Uri uri) {
            return new BTHlsMediaSource(uri, dataSourceFactory);
        }
    }
}
