/*
 * Wraps an ExoPlayer instance that plays one audio source at a time, optionally through a shared
 * on-disk cache and with looping. The source can be a file path, a content or resource URI, or a
 * network URL. The constructor creates the ExoPlayer and attaches a single event listener.
 * setAudioUrl then turns a URI into a MediaSource and prepares it paused, after which play, pause,
 * seek, stop and finally release drive it. The listener turns ExoPlayer state changes into
 * OnAudioPlayStatusCallback events posted to a main-looper Handler, and it starts or stops a Timer
 * that reports position every 150 ms while playing. release nulls exoPlayer and handler, and the
 * methods that use them check for null first, so most calls after release do nothing.
 */
package com.dw.player.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.dw.player.Logger;
import com.dw.player.cache.BTSimpleCache;
import com.dw.player.component.BTCacheManager;
import com.dw.player.component.BTHttpDataSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.BTHlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 封装了 Exo 播放器音频播放器
 */
public class BTAudioPlayer {

    /**
     * Static, so one directory setting is shared by every player instance; getCacheDir reads it
     * each time a cached source is built, so it must be set before setAudioUrl to take effect.
     */
    public static String cacheDir;
    public final Context context;
    /**
     * Supplies cache mode, cache size and loop settings, which are read each time a media source
     * is built rather than once at construction.
     */
    public AudioPlayerParams params;
    /**
     * The URI of the current source; setLocalSource may overwrite it after setAudioUrl stores it.
     */
    public Uri uri;
    public String userAgent;
    /**
     * The last source built; play() reuses it to prepare again after playback ended, and
     * stopPlayer sets it to null.
     */
    public MediaSource mediaSource;
    /**
     * Null only after release; every public operation checks it first.
     */
    public SimpleExoPlayer exoPlayer;

    /**
     * Non-null exactly while progress updates are scheduled, which lets startProgressTimer avoid
     * creating a second timer.
     */
    public Timer progressTimer;

    /**
     * Bound to the main looper so callback events reach the caller on the UI thread; release sets
     * it to null, which silences every dispatch method except dispatchProgress.
     */
    public Handler handler;

    public OnAudioPlayStatusCallback statusCallback;
    /**
     * Created once and cached so release can remove the very same object that initPlayer added.
     */
    public Player.EventListener eventListener;

    /**
     * The ExoPlayer exists as soon as the object is built, but nothing plays until setAudioUrl
     * prepares a source.
     */
    public BTAudioPlayer(Context context, @NonNull AudioPlayerParams audioPlayerParams) {
        this.context = context;
        this.params = audioPlayerParams;
        // Builds the user agent string from the app's package information and the given name; it
        // is sent by the HTTP data sources built later.
        userAgent = Util.getUserAgent(context, "BTAudioPlayer");
        initPlayer(context);
    }

    /**
     * 设定exoplayer的cache目录
     *
     * @param exoplayerCacheDir
     */
    public static void setExoplayerCacheDir(String exoplayerCacheDir) {
        cacheDir = exoplayerCacheDir;
    }

    /**
     * In milliseconds; ExoPlayer reports C.TIME_UNSET while the duration is unknown, and 0 comes
     * back after release.
     */
    public long getAudioDuration() {
        if (exoPlayer != null) {
            return exoPlayer.getDuration();
        }
        return 0;
    }

    public long getAudioPosition() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    public float getVolume() {
        if (exoPlayer != null) {
            return exoPlayer.getVolume();
        }
        return 0;
    }

    public boolean isPlaying() {
        // Requested play alone is not enough: while buffering or ended this returns false even if
        // play was asked for.
        return exoPlayer != null && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void play() {
        if (exoPlayer != null) {
            // A player stopped by an error must be prepared again before playWhenReady has any
            // effect.
            if (exoPlayer.getPlaybackError() != null) {
                // 出错时重试
                exoPlayer.stop(false);
                // retry asks ExoPlayer to prepare again after the error, and setPlayWhenReady then
                // resumes output once it is ready.
                exoPlayer.retry();
                exoPlayer.setPlayWhenReady(true);
            } else {
                // After the end of the media, preparing the same source again restarts it from the
                // beginning rather than staying at the end.
                if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                    exoPlayer.prepare(mediaSource);
                } else if (exoPlayer.getPlaybackState() == Player.STATE_IDLE && mediaSource != null) {
                    exoPlayer.prepare(mediaSource);
                }
                exoPlayer.setPlayWhenReady(true);
            }
        }
    }

    public void release() {
        // Clears the playlist before release and sets mediaSource to null, so play() can no longer
        // prepare a source.
        stopPlayer(true);
        if (exoPlayer != null) {
            // The listener is removed before release so that teardown state changes are not turned
            // into status callbacks.
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }
        if (progressTimer != null) {
            stopProgressTimer();
        }

        if (handler != null) {
            // Drops already-posted callback events and progress updates; nulling the handler then
            // stops the timer task and the dispatch methods from posting more.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void seek(long position) {
        // Keeps the current play or pause state across the seek, judged by isPlaying.
        seek(position, isPlaying());
    }

    public void setAudioStreamType(int streamType) {
        if (exoPlayer != null) {
            // Maps a legacy AudioManager stream type to the usage and content type that
            // AudioAttributes needs, for example a music stream to media usage with music content.
            int usage = Util.getAudioUsageForStreamType(streamType);
            int contentType = Util.getAudioContentTypeForStreamType(streamType);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build();
            exoPlayer.setAudioAttributes(audioAttributes);
        }
    }


    /**
     * 设置音频资源链接
     *
     * @param url
     */
    public void setAudioUrl(String url) {
        // Without a cache key, buildMediaSourceFromUrl always takes the uncached path.
        setAudioUrl(url, null);
    }


    /**
     * 设置回调
     *
     * @param callback 回调
     */
    public void setOnAudioPlayStatusCallback(OnAudioPlayStatusCallback callback) {
        statusCallback = callback;
    }

    public void setVolume(@FloatRange(from = 0, to = 1.0) float volume) {
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    public void stop() {
        if (exoPlayer != null) {
            // Resets the player and its playlist; the built mediaSource field is kept, so a later
            // play() can prepare it again from IDLE.
            exoPlayer.stop(true);
            stopProgressTimer();
        }
    }

    /**
     * 自动判断是音频来源 包括 assets 、Raw、Uri、 http
     *
     * @param audioUrl 音频地址
     * @param cacheKey 缓存key
     */
    public void setAudioUrl(String audioUrl, String cacheKey) {
        Uri uri = null;
        // A null or empty string leaves uri null, which the overload below treats as a request to
        // stop.
        if (!TextUtils.isEmpty(audioUrl)) {
            try {
                uri = Uri.parse(audioUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setAudioUrl(uri, cacheKey);
    }

    /**
     * 自动判断是音频来源 包括 assets 、Raw、Uri、 http 、localFile、Storage
     *
     * @param audioUrl 音频地址
     * @param cacheKey 缓存key
     */
    public void setAudioUrl(Uri audioUrl, String cacheKey) {
        // A null URI stops and resets the player but leaves the previous uri and mediaSource
        // fields untouched.
        if (audioUrl != null) {
            // Stops the old source without clearing the playlist and forgets the old mediaSource
            // before a new one is built.
            stopPlayer(false);
            uri = audioUrl;
            // The cache key is passed here; when that string names an existing regular file, it
            // replaces uri as the source to play.
            setLocalSource(cacheKey);
            if (exoPlayer != null) {
                // The new source is prepared paused; the caller must call play() to start it.
                exoPlayer.setPlayWhenReady(false);
                buildMediaSourceFromUrl(cacheKey);
                if (mediaSource != null) {
                    exoPlayer.prepare(mediaSource);
                } else {
                    Log.e("BTAudioPlayer", "setVideoUrl: mediaSource is null, please check it");
                }
            }
        } else {
            stop();
        }
    }

    /**
     * Only an existing regular file changes uri; a directory, a missing path or null leaves it as
     * it was.
     */
    public final void setLocalSource(String audioUrl) {
        if (audioUrl != null) {
            File file = new File(audioUrl);
            if (file.exists()) {
                if (file.isFile()) {
                    try {
                        uri = Uri.parse(audioUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final void initPlayer(Context context) {
        // Created before the player so the listener's dispatch methods have somewhere to post as
        // soon as events arrive.
        handler = new Handler(Looper.getMainLooper());
        DefaultLoadControl loadControl = new DefaultLoadControl();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        // Uses default renderers, track selection and buffering limits; no custom buffer sizes are
        // set.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultRenderersFactory(context), trackSelector, loadControl);
        exoPlayer.addListener(getEventListener());
    }

    /**
     * The flag is passed to ExoPlayer's stop: true also resets the position and clears the
     * playlist, false keeps them.
     */
    public final void stopPlayer(boolean clear) {
        if (exoPlayer != null) {
            exoPlayer.stop(clear);
        }
        mediaSource = null;
    }

    /**
     * Each dispatch method posts to the main handler so the caller sees callbacks on the UI
     * thread, and it does nothing when no callback is set or after release.
     */
    public final void dispatchPause() {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onPause();
                }
            });
        }
    }

    public final void dispatchStop() {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onStop();
                }
            });
        }
    }

    public final void dispatchPlay() {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onPlay();
                }
            });
        }
    }

    public final void dispatchLoading() {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onLoading();
                }
            });
        }
    }

    /**
     * Calls the callback directly instead of posting; both callers, ProgressUpdater and the
     * listener's ended branch, already run on the handler's thread or the player's event thread.
     */
    public final void dispatchProgress(long curPosition, long duration) {
        if (statusCallback != null) {
            statusCallback.onProgress(curPosition, duration);
        }
    }

    /**
     * backToStart is true when a looping source wraps to its next pass and false when playback has
     * finally ended.
     */
    public final void dispatchComplete(boolean backToStart) {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onComplete(backToStart);
                }
            });
        }
    }

    public final void dispatchError(Exception error) {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onError(error);
                }
            });
        }
    }

    public final void dispatchReady() {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onReady();
                }
            });
        }
    }

    public final void dispatchSeekDone() {
        if (handler != null && statusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusCallback.onSeekDone();
                }
            });
        }
    }

    /**
     * Uses the custom cacheDir if one is set, otherwise an "exoplayer" folder in app-specific
     * external storage. If that folder is unavailable, the bare external files root is returned
     * without the mkdirs step, and that result can itself be null.
     */
    public static File getCacheDir(Context context) {
        File exoPlayerCacheDir;
        if (TextUtils.isEmpty(cacheDir)) {
            exoPlayerCacheDir = context.getExternalFilesDir("exoplayer");
            if (exoPlayerCacheDir == null) {
                return context.getExternalFilesDir("");
            }
        } else {
            exoPlayerCacheDir = new File(cacheDir);
        }
        if (!exoPlayerCacheDir.exists()) {
            exoPlayerCacheDir.mkdirs();
        }
        return exoPlayerCacheDir;
    }

    public final void buildMediaSourceFromUrl(String cacheKey) {
        // Build the audio MediaSource.
        if (params.getCacheMode() != 0 && !TextUtils.isEmpty(cacheKey) && !isLocalUri(uri)) {
            if (params.getCacheMode() == 1) {
                // Uses the library's default connect and read timeouts; this factory only fetches
                // what the cache does not already hold.
                BTHttpDataSourceFactory httpDataSourceFactory = new BTHttpDataSourceFactory(userAgent,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                        false);
                try {
                    DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(context, httpDataSourceFactory);
                    File file = getCacheDir(this.context);
                    BTSimpleCache btSimpleCache = null;
                    // When the folder is reported locked, an instance registered in BTCacheManager
                    // under the same absolute path is reused. Calling getCacheSpace is a probe,
                    // and an IllegalStateException from it discards that instance so a new one is
                    // built.
                    if (BTSimpleCache.isCacheFolderLocked(file)) {
                        btSimpleCache = BTCacheManager.getInstance().getSimpleCache(file.getAbsolutePath());
                        if (btSimpleCache != null) {
                            try {
                                btSimpleCache.getCacheSpace();
                            } catch (IllegalStateException ignore) {
                                btSimpleCache = null;
                            }

                        }
                    }

                    if (btSimpleCache == null) {
                        // The least-recently-used evictor caps the cache at getExoCacheSize bytes
                        // and removes the oldest content once the cap is passed.
                        btSimpleCache = new BTSimpleCache(file, new LeastRecentlyUsedCacheEvictor(params.getExoCacheSize()));
                        // Registering by absolute path lets later players pointing at the same
                        // folder share this instance.
                        BTCacheManager.getInstance().putSimpleCache(file.getAbsolutePath(), btSimpleCache);
                    }
                    // Reads from the cache first and fills it from the upstream factory on a miss;
                    // DefaultDataSourceFactory also resolves file, asset and content URIs.
                    CacheDataSourceFactory dataSourceFactory = new CacheDataSourceFactory(btSimpleCache, upstreamFactory);
                    mediaSource = buildMediaSource(uri, dataSourceFactory);
                } catch (Exception e) {
                    e.printStackTrace();
                    dispatchError(e);
                }
            }
        } else {

            if (isLocalUri(uri)) {
                // The default factory handles file, content and resource schemes itself; userAgent
                // only matters if it falls back to HTTP.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.context, userAgent);
                mediaSource = buildMediaSource(uri, dataSourceFactory);
            } else {
                BTHttpDataSourceFactory httpDataSourceFactory = new BTHttpDataSourceFactory(userAgent);
                DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(this.context, httpDataSourceFactory);
                mediaSource = buildMediaSource(uri, upstreamFactory);

            }
        }

        if (mediaSource != null) {
            // With looping on, a count above zero plays the source that many times, so a count of
            // 3 gives three passes. A count of 0 or less loops without end.
            if (params.isLoop()) {
                int loopCount = params.getLoopCount();
                if (loopCount > 0) {
                    mediaSource = new LoopingMediaSource(mediaSource, loopCount);
                } else {
                    mediaSource = new LoopingMediaSource(mediaSource);
                }
            }
        }
    }

    public final MediaSource buildMediaSource(Uri uri, DataSource.Factory mediaDataSourceFactory) {
        // The type comes from the URI's file extension: .mpd gives DASH, .m3u8 gives HLS, .ism
        // gives SmoothStreaming, and anything else, such as song.mp3, gives TYPE_OTHER and is
        // played through the extractor source.
        @C.ContentType int type = Util.inferContentType(uri, null);
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new BTHlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                Log.e("BTAudioPlayer", "buildMediaSource: Unsupported type: " + type);
                // An unknown type still falls back to the extractor source instead of returning
                // null.
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            }
        }
    }

    /**
     * 判断是否是本地音频源
     *
     * @param uri
     * @return
     */
    public final boolean isLocalUri(Uri uri) {
        if (uri != null) {
            // A bare path such as /sdcard/a.mp3 has no scheme, so the leading slash check is what
            // marks it as local; null and http(s) URIs count as remote.
            if ("file".equals(uri.getScheme())
                    || "android.resource".equals(uri.getScheme())
                    || "content".equals(uri.getScheme())
                    || uri.toString().startsWith("/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取监听
     *
     * @return
     */
    public final Player.EventListener getEventListener() {
        if (eventListener == null) {
            eventListener = new Player.EventListener() {
                // Tracks the previous playback state so that onReady fires only on a BUFFERING to
                // READY transition, not on every READY report.
                public int previousState = Player.STATE_IDLE;

                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Logger.e("onPlayerError:" + error.getMessage());
                    // The error is passed to the caller as is; play() later sees it through
                    // getPlaybackError and retries.
                    dispatchError(error);
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                    Logger.i("BTAudioPlayer", "onPositionDiscontinuity: " + reason);
                    // With a looping source, each wrap into the next pass is a period transition.
                    // For example, a loop count of 3 gives two onComplete(true) calls, then
                    // onComplete(false) when the final pass ends.
                    if (mediaSource instanceof LoopingMediaSource && reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                        dispatchComplete(true);
                    }
                }

                @Override
                public void onSeekProcessed() {
                    // Fires when ExoPlayer has processed a seek from seek(), not when playback has
                    // resumed.
                    dispatchSeekDone();
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Logger.i("playWhenReady:" + playWhenReady + "  state=" + playbackState);

                    if (previousState == Player.STATE_BUFFERING && playbackState == Player.STATE_READY) {
                        //缓冲->准备
                        dispatchReady();
                    }

                    // Guards against events that arrive after release has set exoPlayer to null.
                    if (exoPlayer != null) {

                        if (playWhenReady && playbackState == Player.STATE_READY) {
                            dispatchPlay();
                            // Called on every READY-while-playing report; startProgressTimer
                            // ignores the call if a timer already runs.
                            startProgressTimer();
                        }
                        // 未准备播放
                        else if (playWhenReady) {
                            switch (playbackState) {
                                // 播放结束
                                case Player.STATE_ENDED:
                                    // Skipped when an error caused the end, so an error is not
                                    // also reported as completion.
                                    if (exoPlayer.getPlaybackError() == null) {
                                        stopProgressTimer();
                                        long duration = exoPlayer.getDuration();
                                        // Sends a final duration/duration update so a progress
                                        // display reaches its end even if the last timer tick came
                                        // earlier.
                                        dispatchProgress(duration, duration);
                                        dispatchComplete(false);
                                    }
                                    break;
                                // 空闲
                                case Player.STATE_IDLE:
                                    dispatchStop();
                                    stopProgressTimer();
                                    break;
                                // 缓冲中
                                case Player.STATE_BUFFERING:
                                    dispatchLoading();
                                    stopProgressTimer();
                                    break;
                                case Player.STATE_READY:
                                    break;
                                default:
                                    break;
                            }
                            // 暂停状态
                        } else {
                            // While paused with an error present, neither onStop nor onPause
                            // fires, since onPlayerError already reported it.
                            if (exoPlayer.getPlaybackError() == null) {
                                if (playbackState == Player.STATE_IDLE) {
                                    dispatchStop();
                                } else {
                                    dispatchPause();
                                }
                                stopProgressTimer();
                            }
                        }
                    }
                    // Updated after every branch so the next call compares against this state.
                    previousState = playbackState;
                }
            };
        }
        return eventListener;

    }

    public final void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            // Starts at once and runs every 150 ms on the Timer's own thread, posting each update
            // to the main handler.
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Reads the field once into a local so a release between the null check and
                    // the post cannot cause a null pointer.
                    Handler h = handler;
                    if (h != null) {
                        h.post(new ProgressUpdater());
                    }
                }
            }, 0, 150);
        }
    }

    public final void stopProgressTimer() {
        if (progressTimer != null) {
            // Cancel stops future runs; an update already posted to the handler can still arrive
            // once.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Runs on the main handler's thread; duration may be C.TIME_UNSET until the media length is
     * known.
     */
    public class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            if (exoPlayer != null) {
                long curPosition = exoPlayer.getCurrentPosition();
                long duration = exoPlayer.getDuration();
                dispatchProgress(curPosition, duration);
            }
        }
    }

    public void seek(long position, boolean playWhenReady) {
        // Skipped while IDLE, when nothing is prepared, and after an error, so seeks made then are
        // silently dropped.
        if (exoPlayer != null && exoPlayer.getPlaybackState() != Player.STATE_IDLE && exoPlayer.getPlaybackError() == null) {
            // Position is in milliseconds; completion is reported later through onSeekProcessed as
            // onSeekDone.
            exoPlayer.seekTo(position);
            if (playWhenReady) {
                exoPlayer.setPlayWhenReady(true);
            } else {
                exoPlayer.setPlayWhenReady(false);
            }
        }
    }

    /**
     * Every method except onProgress is delivered by posting to the main-looper handler, and
     * nothing is delivered after release.
     */
    public interface OnAudioPlayStatusCallback {

        @UiThread
        void onLoading();

        @UiThread
        void onProgress(long curPosition, long duration);

        /**
         * Receives true for each wrap of a looping source and false when playback finally ends.
         */
        @UiThread
        void onComplete(boolean backToStart);

        @UiThread
        void onError(Exception error);

        @UiThread
        void onStop();

        @UiThread
        void onPause();

        @UiThread
        void onPlay();

        /**
         * Called only when buffering turns into ready, for example after loading a new source or
         * after a rebuffer.
         */
        @UiThread
        void onReady();

        @UiThread
        void onSeekDone();
    }
}
