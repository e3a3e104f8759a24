/*
 * Wraps a uri and a DataSource.Factory in a BaseMediaSource, built only through the nested
 * Factory, which keeps one data-source factory and reuses it for every source it creates.
 */
package com.dw.player.component;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A progressive file read through the player's own data sources (cache mode 2).
 */
public final class BTExtractorMediaSource extends BaseMediaSource {

    /**
     * Private, so every instance comes from Factory.createMediaSource.
     */
    private BTExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private DefaultExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorsFactory(DefaultExtractorsFactory extractorsFactory) {
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        /**
         * Each call returns a new source; sources made by one Factory share its DataSource.Factory
         * instance.
         */
        public BTExtractorMediaSource createMediaSource(Uri uri) {
            return new BTExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
