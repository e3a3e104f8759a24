package com.dw.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * The media formats, codecs and extractors TMCWrapper transcodes with: H.264 video and AAC audio
 * out.
 */
public class MediaCodecUtil {
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /** Seconds between key frames of the output. */
    private static final int I_FRAME_INTERVAL = 1;

    /** Frames between the key frames the muxer is told of; 0 while no output format is made. */
    public static int outFrame = 0;

    /** An extractor of the file, or null when it can't be read. */
    public static MediaExtractor createExtractor(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return extractor;
        } catch (IOException e) {
            extractor.release();
            return null;
        }
    }

    /**
     * The format of the first video (or audio) track, or null without one; select also selects
     * that track for reading.
     */
    public static MediaFormat getMediaFromat(MediaExtractor extractor, boolean video, boolean select) {
        String prefix = video ? "video/" : "audio/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                if (select) {
                    extractor.selectTrack(i);
                }
                return format;
            }
        }
        return null;
    }

    /** The clip (start and length in ms; length 0 runs to the end) lies in the track. */
    public static boolean checkClip(MediaFormat format, Integer startMs, Integer lengthMs) {
        int start = startMs == null ? 0 : startMs;
        int length = lengthMs == null ? 0 : lengthMs;
        if (start < 0 || length < 0) {
            return false;
        }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            long durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
            return start < durationMs;
        }
        return true;
    }

    /** H.264 from the encoder's input surface at the size, rate and bit rate asked. */
    public static MediaFormat createVideoOutputFormat(MediaFormat input, Integer frameRate, Integer bitrate,
                                                      Integer width, Integer height) {
        int w = width != null && width > 0 ? width : input.getInteger(MediaFormat.KEY_WIDTH);
        int h = height != null && height > 0 ? height : input.getInteger(MediaFormat.KEY_HEIGHT);
        int rate = frameRate != null && frameRate > 0 ? frameRate : 30;
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate != null ? bitrate : w * h * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, rate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        outFrame = rate * I_FRAME_INTERVAL;
        return format;
    }

    /** AAC-LC at the sample rate, bit rate and channels asked. */
    public static MediaFormat createAudioOutputFormat(int sampleRate, Integer bitrate, int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate != null ? bitrate : 128000);
        return format;
    }

    /** The name of a codec of the device for the format (an encoder or a decoder), or null. */
    public static String getCodecName(MediaFormat format, boolean encoder) {
        if (format == null) {
            return null;
        }
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        try {
            return encoder ? list.findEncoderForFormat(format) : list.findDecoderForFormat(format);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
