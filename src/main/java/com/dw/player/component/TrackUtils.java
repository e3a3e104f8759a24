/*
 * At construction, copies every format of every video renderer's track groups, from the selector's
 * current mapping, into one flat list. getCurrentFormatIndex then reads the selector's current
 * parameters on each call and returns a position in that list.
 */
package com.dw.player.component;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * The video qualities of one uri, as the track selector found them, and which one the current
 * limits select.
 */
public class TrackUtils {

    private final Uri uri;
    private final DefaultTrackSelector trackSelector;
    private final List<Format> videoFormats = new ArrayList<>();

    public TrackUtils(Uri uri, DefaultTrackSelector trackSelector) {
        this.uri = uri;
        this.trackSelector = trackSelector;
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // Before tracks are mapped there is no info, and the object keeps an empty list.
        if (info == null) {
            return;
        }
        for (int renderer = 0; renderer < info.getRendererCount(); renderer++) {
            if (info.getRendererType(renderer) != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            TrackGroupArray groups = info.getTrackGroups(renderer);
            // Groups and their formats are appended in order, so an index counts across all video
            // groups.
            for (int i = 0; i < groups.length; i++) {
                TrackGroup group = groups.get(i);
                for (int j = 0; j < group.length; j++) {
                    videoFormats.add(group.getFormat(j));
                }
            }
        }
    }

    public boolean videoEqual(Uri uri) {
        // False when built with a null uri, even for a null argument.
        return this.uri != null && this.uri.equals(uri);
    }

    public List<Format> getVideoDefinitionList() {
        return videoFormats;
    }

    /**
     * The best format within the selector's limits (highest bitrate, then height), or -1.
     */
    public int getCurrentFormatIndex() {
        DefaultTrackSelector.Parameters limits = trackSelector.getParameters();
        int best = -1;
        // Example: 360p at 800k, 720p at 2M and 1080p at 4M, with maxVideoHeight 720, skip the
        // 1080p and return 1. At equal bitrate the taller format wins, and a full tie keeps the
        // earlier one.
        for (int i = 0; i < videoFormats.size(); i++) {
            Format format = videoFormats.get(i);
            if (format.width > limits.maxVideoWidth || format.height > limits.maxVideoHeight
                    || format.bitrate > limits.maxVideoBitrate || format.frameRate > limits.maxVideoFrameRate) {
                continue;
            }
            if (best < 0 || format.bitrate > videoFormats.get(best).bitrate
                    || (format.bitrate == videoFormats.get(best).bitrate && format.height > videoFormats.get(best).height)) {
                best = i;
            }
        }
        return best;
    }
}
