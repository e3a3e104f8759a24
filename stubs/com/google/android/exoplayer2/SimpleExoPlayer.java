// Stands in for ExoPlayer's player (not served): a renderer that decodes nothing. It reads the media through the source's DataSource, takes the duration (and a video's size) from a WAV or MP4 header, plays on a real-time clock and reports to its listeners on the creating looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer {

    private static final int HEADER_BYTES = 4096;
    private static final int CHUNK_BYTES = 8192;
    private static final long STEP_MS = 10;

    private final DefaultTrackSelector trackSelector;
    private final LoadControl loadControl;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();

    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private ExoPlaybackException playbackError;
    private MediaSource mediaSource;
    private Playback playback;
    private long stoppedPositionMs;
    private boolean hasSurface;
    private float volume = 1f;
    private AudioAttributes audioAttributes;

    SimpleExoPlayer(DefaultTrackSelector trackSelector, LoadControl loadControl) {
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        startPlayback(0);
    }

    /** Prepares the last source again, from where it stopped. */
    public void retry() {
        if (mediaSource != null && playbackState == Player.STATE_IDLE) {
            startPlayback(stoppedPositionMs);
        }
    }

    public void stop(boolean reset) {
        stoppedPositionMs = reset ? 0 : getCurrentPosition();
        endPlayback();
        playbackError = null;
        if (reset) {
            mediaSource = null;
        }
        setState(Player.STATE_IDLE);
    }

    public void release() {
        endPlayback();
        eventHandler.removeCallbacksAndMessages(null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playback != null) {
            playback.playing = playWhenReady;
        }
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public ExoPlaybackException getPlaybackError() {
        return playbackError;
    }

    public void seekTo(long positionMs) {
        if (playback != null) {
            // The seek waits for the playback thread's next pass, so getCurrentPosition returns
            // the old position until then; ExoPlayer returns the target at once.
            playback.pendingSeekMs = Math.max(0, positionMs);
        } else {
            stoppedPositionMs = positionMs;
        }
    }

    public long getCurrentPosition() {
        return playback != null ? playback.positionMs : stoppedPositionMs;
    }

    public long getDuration() {
        return playback != null ? playback.durationMs : C.TIME_UNSET;
    }

    public int getBufferedPercentage() {
        long duration = getDuration();
        if (playback == null || duration <= 0) {
            return 0;
        }
        return (int) Math.min(100, playback.bufferedMs * 100 / duration);
    }

    public long getContentBufferedPosition() {
        return playback != null ? playback.bufferedMs : stoppedPositionMs;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // Only whether a view is set is kept, and it only gates onRenderedFirstFrame; unlike
        // ExoPlayer, nothing is ever drawn to the surface.
        hasSurface = surfaceView != null;
    }

    public void setVideoTextureView(TextureView textureView) {
        hasSurface = textureView != null;
    }

    private void startPlayback(long positionMs) {
        endPlayback();
        playbackError = null;
        playback = new Playback(mediaSource, positionMs);
        playback.playing = playWhenReady;
        setState(Player.STATE_BUFFERING);
        playback.start();
    }

    private void endPlayback() {
        if (playback != null) {
            playback.released = true;
            playback.interrupt();
            playback = null;
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Runs an event of a playback on the app's looper, unless that playback was replaced meanwhile. */
    private void post(final Playback from, final Runnable event) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (playback == from) {
                    event.run();
                }
            }
        });
    }

    /** One prepared source: loads it as the LoadControl allows and moves the clock while playing. */
    private final class Playback extends Thread {
        final MediaSource source;
        final int passes;
        final long startPositionMs;
        volatile boolean released;
        volatile boolean playing;
        volatile long pendingSeekMs = -1;
        volatile long durationMs = C.TIME_UNSET;
        volatile long positionMs;
        volatile long bufferedMs;

        private DataSource dataSource;
        private long totalBytes = C.LENGTH_UNSET;
        private long windowStart;
        private long windowEnd;
        private boolean inputEnded;
        private long positionUs;
        private final byte[] chunk = new byte[CHUNK_BYTES];

        Playback(MediaSource source, long startPositionMs) {
            super("ExoPlayer stand-in");
            this.source = source;
            this.startPositionMs = startPositionMs;
            this.positionMs = startPositionMs;
            passes = source instanceof LoopingMediaSource ? ((LoopingMediaSource) source).getLoopCount() : 1;
        }

        @Override
        public void run() {
            try {
                openAt(0);
                play(readHeader());
            } catch (IOException e) {
                if (!released) {
                    postError(ExoPlaybackException.createForSource(e));
                }
            } catch (RuntimeException e) {
                if (!released) {
                    postError(ExoPlaybackException.createForUnexpected(e));
                }
            } catch (InterruptedException e) {
                // released
            } finally {
                closeSource();
            }
        }

        private void play(final MediaHeader header) throws IOException, InterruptedException {
            durationMs = header.durationMs;
            reportTracks(header);
            if (startPositionMs > 0) {
                seek(startPositionMs);
            }
            boolean ready = false;
            boolean rebuffering = false;
            boolean firstFrame = false;
            int passesLeft = passes;
            long last = System.nanoTime();
            while (!released) {
                long seekMs = pendingSeekMs;
                if (seekMs >= 0) {
                    pendingSeekMs = -1;
                    if (seek(Math.min(seekMs, durationMs)) && ready) {
                        ready = false;
                        postState(Player.STATE_BUFFERING);
                    }
                    post(this, new Runnable() {
                        @Override
                        public void run() {
                            for (Player.EventListener listener : listeners) {
                                listener.onSeekProcessed();
                            }
                        }
                    });
                }
                boolean loaded = false;
                if (!inputEnded && loadControl.shouldContinueLoading(aheadUs(), 1f)) {
                    loadChunk();
                    loaded = true;
                }
                long now = System.nanoTime();
                if (ready && playing) {
                    // Position follows the wall clock since the last pass, at speed 1 and capped
                    // at the duration; ExoPlayer follows its renderers' media clock.
                    positionUs = Math.min(durationMs * 1000, positionUs + (now - last) / 1000);
                    positionMs = positionUs / 1000;
                }
                last = now;
                if (!ready) {
                    if (inputEnded || loadControl.shouldStartPlayback(aheadUs(), 1f, rebuffering)) {
                        ready = true;
                        postState(Player.STATE_READY);
                        // Sent once per Playback at the first READY, and only if a surface is set
                        // when the event runs; ExoPlayer sends it when a decoded frame reaches the
                        // surface, and again after the surface changes.
                        if (header.width > 0 && !firstFrame) {
                            firstFrame = true;
                            post(this, new Runnable() {
                                @Override
                                public void run() {
                                    if (hasSurface) {
                                        for (VideoListener listener : videoListeners) {
                                            listener.onRenderedFirstFrame();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } else if (positionMs >= durationMs) {
                    if (--passesLeft > 0) {
                        seek(0);
                        post(this, new Runnable() {
                            @Override
                            public void run() {
                                for (Player.EventListener listener : listeners) {
                                    listener.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION);
                                }
                            }
                        });
                    } else {
                        postState(Player.STATE_ENDED);
                        return;
                    }
                } else if (!inputEnded && positionMs >= bufferedMs) {
                    ready = false;
                    rebuffering = true;
                    postState(Player.STATE_BUFFERING);
                }
                if (!loaded) {
                    Thread.sleep(STEP_MS);
                }
            }
        }

        private void openAt(long bytePosition) throws IOException {
            closeSource();
            dataSource = source.getDataSourceFactory().createDataSource();
            long length = dataSource.open(new DataSpec(source.getUri(), bytePosition, C.LENGTH_UNSET, null));
            if (length != C.LENGTH_UNSET) {
                totalBytes = bytePosition + length;
            }
            windowStart = bytePosition;
            windowEnd = bytePosition;
            inputEnded = false;
        }

        private MediaHeader readHeader() throws IOException {
            // Only these first 4096 bytes are parsed, so an MP4 whose moov box lies past them,
            // such as one with moov at the end, fails here; ExoPlayer's extractor seeks to it.
            byte[] header = new byte[HEADER_BYTES];
            int length = 0;
            while (length < header.length) {
                int read = dataSource.read(header, length, header.length - length);
                if (read == C.RESULT_END_OF_INPUT) {
                    totalBytes = length;
                    break;
                }
                length += read;
            }
            windowEnd = length;
            MediaHeader mediaHeader = MediaHeader.parse(header, length);
            durationMs = mediaHeader.durationMs;
            endInputIfLoaded();
            return mediaHeader;
        }

        private void loadChunk() throws IOException {
            int read = dataSource.read(chunk, 0, chunk.length);
            if (read == C.RESULT_END_OF_INPUT) {
                totalBytes = windowEnd;
            } else {
                windowEnd += read;
            }
            endInputIfLoaded();
        }

        /** Like ExoPlayer's loader, closes the source once everything is loaded. */
        private void endInputIfLoaded() {
            if (totalBytes != C.LENGTH_UNSET && windowEnd >= totalBytes) {
                inputEnded = true;
                closeSource();
            }
            updateBuffered();
        }

        /** Moves the clock; returns true when the bytes there had to be loaded anew. */
        private boolean seek(long toMs) throws IOException {
            positionUs = toMs * 1000;
            positionMs = toMs;
            boolean reopen = false;
            if (totalBytes != C.LENGTH_UNSET && durationMs > 0) {
                // Maps time to bytes in proportion: 30,000 ms of 60,000 in an 8,000,000-byte file
                // opens at byte 4,000,000. ExoPlayer instead uses the format's seek map, such as
                // an MP4 sample table.
                long bytePosition = toMs * totalBytes / durationMs;
                if (bytePosition < windowStart || bytePosition > windowEnd) {
                    openAt(bytePosition);
                    reopen = true;
                }
            }
            updateBuffered();
            return reopen;
        }

        private void updateBuffered() {
            if (inputEnded) {
                bufferedMs = durationMs;
            } else if (totalBytes > 0) {
                // Unlike ExoPlayer, which counts the media its extractors have loaded, this
                // estimates buffered time from the share of bytes read: 2,000,000 of 8,000,000
                // bytes over 60,000 ms gives 15,000 ms. The estimate is exact only at a constant
                // bitrate.
                bufferedMs = windowEnd * durationMs / totalBytes;
            } else {
                bufferedMs = 0;
            }
        }

        private long aheadUs() {
            return Math.max(0, bufferedMs - positionMs) * 1000;
        }

        private void closeSource() {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (IOException e) {
                    // nothing more to read from it
                }
                dataSource = null;
            }
        }

        private void reportTracks(final MediaHeader header) {
            final TrackGroupArray videoGroups;
            // Only a video group is reported, and it is empty for WAV; ExoPlayer also lists audio
            // tracks.
            if (header.width > 0) {
                int bitrate = totalBytes > 0 && durationMs > 0 ? (int) (totalBytes * 8000 / durationMs) : -1;
                videoGroups = new TrackGroupArray(new TrackGroup(new Format("0", header.width, header.height, -1, bitrate)));
            } else {
                videoGroups = new TrackGroupArray();
            }
            trackSelector.setCurrentMappedTrackInfo(new MappingTrackSelector.MappedTrackInfo(
                    new int[]{C.TRACK_TYPE_VIDEO}, new TrackGroupArray[]{videoGroups}));
            post(this, new Runnable() {
                @Override
                public void run() {
                    for (Player.EventListener listener : listeners) {
                        listener.onTracksChanged(videoGroups, new TrackSelectionArray());
                    }
                    if (header.width > 0) {
                        for (VideoListener listener : videoListeners) {
                            // Rotation is always reported as 0 and the pixel ratio as 1, while
                            // ExoPlayer takes both from the track.
                            listener.onVideoSizeChanged(header.width, header.height, 0, 1f);
                        }
                    }
                }
            });
        }

        private void postState(final int state) {
            post(this, new Runnable() {
                @Override
                public void run() {
                    setState(state);
                }
            });
        }

        private void postError(final ExoPlaybackException error) {
            post(this, new Runnable() {
                @Override
                public void run() {
                    stoppedPositionMs = positionMs;
                    playback = null;
                    playbackError = error;
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                    setState(Player.STATE_IDLE);
                }
            });
        }
    }

    /** What the stand-in reads from a media header: a WAV's data length and byte rate, an MP4's mvhd and tkhd boxes. */
    static final class MediaHeader {
        long durationMs = C.TIME_UNSET;
        int width;
        int height;

        static MediaHeader parse(byte[] data, int length) throws ParserException {
            MediaHeader header = new MediaHeader();
            if (length >= 12 && tag(data, 0).equals("RIFF") && tag(data, 8).equals("WAVE")) {
                header.readWav(ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN), length);
            } else if (length >= 8 && tag(data, 4).equals("ftyp")) {
                header.readBoxes(ByteBuffer.wrap(data, 0, length), 0, length);
            }
            // Any other format, or a duration that is not positive, becomes a source error;
            // ExoPlayer reads many more formats and also plays media of unknown duration.
            if (header.durationMs == C.TIME_UNSET || header.durationMs <= 0) {
                throw new ParserException("No WAV or MP4 header the stand-in can read");
            }
            return header;
        }

        private void readWav(ByteBuffer b, int length) {
            int byteRate = 0;
            int pos = 12;
            while (pos + 8 <= length) {
                String id = tag(b.array(), pos);
                long size = b.getInt(pos + 4) & 0xffffffffL;
                if (id.equals("fmt ") && pos + 20 <= length) {
                    byteRate = b.getInt(pos + 16);
                } else if (id.equals("data") && byteRate > 0) {
                    durationMs = size * 1000 / byteRate;
                    return;
                }
                pos += 8 + size + (size & 1);
            }
        }

        private void readBoxes(ByteBuffer b, int start, int end) {
            int pos = start;
            while (pos + 8 <= end) {
                long size = b.getInt(pos) & 0xffffffffL;
                String type = tag(b.array(), pos + 4);
                int body = pos + 8;
                if (size == 1 && pos + 16 <= end) {
                    size = b.getLong(pos + 8);
                    body = pos + 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < 8 || pos + size > Integer.MAX_VALUE) {
                    return;
                }
                long boxEnd = Math.min(end, pos + size);
                if (type.equals("moov") || type.equals("trak")) {
                    readBoxes(b, body, (int) boxEnd);
                } else if (type.equals("mvhd") && body + 32 <= end) {
                    boolean v1 = b.get(body) == 1;
                    long timescale = b.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xffffffffL;
                    if (timescale > 0) {
                        durationMs = duration * 1000 / timescale;
                    }
                } else if (type.equals("tkhd") && body + 84 <= end) {
                    int sizeAt = body + (b.get(body) == 1 ? 88 : 76);
                    if (sizeAt + 8 > end) {
                        return;
                    }
                    int w = b.getInt(sizeAt) >> 16;
                    if (w > 0) {
                        width = w;
                        height = b.getInt(sizeAt + 4) >> 16;
                    }
                }
                pos += size;
            }
        }

        private static String tag(byte[] data, int at) {
            return new String(data, at, 4, StandardCharsets.US_ASCII);
        }
    }
}
