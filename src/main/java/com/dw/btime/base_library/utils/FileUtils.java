/*
 * Classifies a path as image, audio, video or unknown by looking up its extension in three fixed
 * lists.
 */
package com.dw.btime.base_library.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File facts of the app.
 */
public class FileUtils {
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Entries carry the leading dot, so they match only a type string in that form; the three
     * lists share no entry, so the order of the checks does not change the answer.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif");
    private static final List<String> AUDIO_TYPES = Arrays.asList(".mp3", ".aac", ".m4a", ".amr", ".wav", ".ogg", ".flac");
    private static final List<String> VIDEO_TYPES = Arrays.asList(".mp4", ".3gp", ".mov", ".avi", ".mkv", ".m4v", ".wmv", ".flv", ".ts", ".webm");

    /** The kind of media a path names, by its extension. */
    public static int getMediaType(String path) {
        String type = com.dw.core.utils.FileUtils.getFileType(path);
        if (TextUtils.isEmpty(type)) {
            return MEDIA_TYPE_UNKNOWN;
        }
        // Locale.US keeps lowercasing independent of the device language, so ".JPG" becomes ".jpg"
        // and is reported as MEDIA_TYPE_IMAGE.
        type = type.toLowerCase(Locale.US);
        if (IMAGE_TYPES.contains(type)) {
            return MEDIA_TYPE_IMAGE;
        }
        if (AUDIO_TYPES.contains(type)) {
            return MEDIA_TYPE_AUDIO;
        }
        if (VIDEO_TYPES.contains(type)) {
            return MEDIA_TYPE_VIDEO;
        }
        return MEDIA_TYPE_UNKNOWN;
    }
}
