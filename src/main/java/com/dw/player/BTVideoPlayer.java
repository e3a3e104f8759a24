/*
 * Wraps an ExoPlayer SimpleExoPlayer. The constructor builds the player with buffer limits and a
 * renderer factory taken from PlayerParams, then binds the render view. setVideoUrl then picks a
 * data source chain by cache mode: none, a SimpleCache-backed CacheDataSourceFactory, or an HTTP
 * source backed by BTCacheUtil. It wraps that chain in a media source chosen by inferred content
 * type and prepares it. Player events flow through two listeners into dispatch methods that mostly
 * post OnPlayStatusCallback and OnHlsCallback calls to the main looper, while a 150 ms timer
 * drives progress reports during playback. Caches are shared through BTCacheManager keyed by
 * directory path, and pre-cache tasks sit in a static map keyed by cache key. onStop/onResume and
 * the instance-state methods carry the play position across lifecycle changes, rebuilding the
 * whole player on API 23 and lower.
 */
package com.dw.player;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dw.player.cache.BTCachedContent;
import com.dw.player.cache.BTSimpleCache;
import com.dw.player.cache.BTSimpleCacheSpan;
import com.dw.player.component.BTCacheManager;
import com.dw.player.component.BTCacheUtil;
import com.dw.player.component.BTDefaultRenderersFactory;
import com.dw.player.component.BTExtractorMediaSource;
import com.dw.player.component.BTHttpDataSourceFactory;
import com.dw.player.component.BTLoadControl;
import com.dw.player.component.NetworkChangeListen;
import com.dw.player.component.PreCacheRunnable;
import com.dw.player.component.TrackUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.BaseMediaSource;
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
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheUtil;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 集成了Exo播放器的相关API。
 */
public class BTVideoPlayer {

    /**
     * Static, so every constructor overwrites it for all instances, together with
     * Logger.enableLog.
     */
    public static boolean isDebug;

    /**
     * Static flag shared by all instances: loaded from the "decoderBlackList" preferences when a
     * full player is built, and set to true (and persisted) when a renderer reports a decoder
     * initialization failure.
     */
    public static boolean inBlackList;

    /**
     * Play position in milliseconds saved by onStop or onSaveInstanceState; onResume seeks to it
     * only when it is greater than 0 and then resets it to -1, so 0 or -1 means nothing to
     * restore.
     */
    private long tempPauseDuration = -1;
    /**
     * Degrees applied by applyTextureTransform; non-zero only when the view is a TextureView and
     * the stream reports 90, 180 or 270.
     */
    private int rotation = 0;
    /**
     * Held weakly so the player does not keep the view alive; every read goes through
     * resolveVideoView and may yield null.
     */
    private WeakReference<View> videoViewRef;

    /**
     * Display-oriented size: for a TextureView rotated by 90 or 270 degrees these hold the swapped
     * dimensions.
     */
    private int videoWidth, videoHeight;
    /**
     * Width times pixel ratio divided by height, updated on each video size change; 0 until the
     * first one.
     */
    private float videoRatio;
    /**
     * Kept so the network listener can switch buffer loading on and off after creation.
     */
    private BTLoadControl loadControl;
    private SimpleExoPlayer player;
    /**
     * Shared with TrackUtils for the definition list and changed by setVideoDefinition.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Current source; stopPlayer sets it to null, setupMediaSource rebuilds it, and play()
     * re-prepares with it after a stop or end.
     */
    private MediaSource mediaSource;
    /**
     * Null whenever no progress timer runs; startProgressTimer relies on that to avoid a second
     * timer.
     */
    private Timer progressTimer;
    /**
     * Main-looper handler for posted callbacks; set to null in release, which turns later posts
     * into no-ops.
     */
    private Handler handler;
    /**
     * Only created when buffering has to follow the network type, and unregistered in release.
     */
    private NetworkChangeListen networkListener;
    /**
     * Source uri; setUriFromFile may replace it with a local file path, and onResume reuses it to
     * rebuild.
     */
    private Uri uri;
    /**
     * Kept with uri so onResume can call setVideoUrl again after a full release.
     */
    private String cacheDirPath;
    /**
     * Captured in onStop and used by onResume(null) to decide whether to resume playback.
     */
    private boolean wasPlayingBeforeStop;
    /**
     * True when the rotation transform was applied and the size callback accepted the new size;
     * the next surface size change reapplies the transform once and clears it.
     */
    private boolean surfaceAdjustPending;
    /**
     * Stays null in pre-cache-only instances, which never register the error listener that writes
     * to it.
     */
    private SharedPreferences sharedPreferences;
    private final Context context;
    private String userAgent;
    /**
     * Rebuilt in onTracksChanged whenever it is missing or describes a different uri.
     */
    private TrackUtils trackUtils;

    /**
     * Source of buffer, cache, loop and view settings; read throughout setup.
     */
    private PlayerParams playerParams;

    //设置缓存文件夹路径
    private static String customCacheDir;

    /**
     * 设置缓存目录
     *
     * @param videoCacheDir
     */
    public static void setExoplayerCacheDir(String videoCacheDir) {
        // Static, so it changes the cache root for every instance and for getExoplayerCacheDir
        // callers from then on.
        customCacheDir = videoCacheDir;
    }

    /**
     * Uses the custom directory when one is set. Otherwise it tries the external "exoplayer" files
     * dir, then the external files root, then internal files, and creates the chosen directory if
     * it is missing.
     */
    public static File getExoplayerCacheDir(Context context) {
        if (TextUtils.isEmpty(customCacheDir)) {
            File cacheDir = context.getExternalFilesDir("exoplayer");
            if (cacheDir == null) {
                cacheDir = context.getExternalFilesDir("");
            }
            if (cacheDir == null) {
                cacheDir = context.getFilesDir();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            return cacheDir;
        } else {
            File cacheDir = new File(customCacheDir);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            return cacheDir;
        }
    }

    /**
     * Copied into each HTTP data source factory in setupMediaSource, skipping empty keys and
     * values, so changes apply from the next setVideoUrl.
     */
    private Map<String, String> httpHeaders;
    /**
     * Static and shared across all instances; keyed by CacheUtil.getKey of the pre-cache DataSpec
     * and also handed to each PreCacheRunnable.
     */
    private static ConcurrentHashMap<String, PreCacheRunnable> preCacheTasks = new ConcurrentHashMap<>();
    /**
     * Created lazily by preCache as a cached thread pool, one per instance.
     */
    private ExecutorService executor;


    public BTVideoPlayer(Context context, @NonNull PlayerParams params) {
        this(context, params, false);
    }

    /**
     * Delegates to the four-argument constructor for a full player, not a pre-cache-only one.
     */
    public BTVideoPlayer(Context context, @NonNull PlayerParams params, boolean debug) {
        this(context, params, false, false);
    }

    /**
     * With onlyPreCache set, no player, view binding or preferences are created, so
     * player-dependent methods fall through their null checks; such an instance is only meant for
     * preCache and cancelCache.
     */
    public BTVideoPlayer(Context context, @NonNull PlayerParams params, boolean debug, boolean onlyPreCache) {
        this.context = context;
        isDebug = debug;
        Logger.enableLog = debug;
        playerParams = params;
        userAgent = Util.getUserAgent(context, "BTPlayer");
        //只用于预加载时不创建播放器
        if (!onlyPreCache) {
            sharedPreferences = this.context.getSharedPreferences("decoderBlackList", Context.MODE_PRIVATE);
            //解码器黑名单标记
            inBlackList = sharedPreferences.getBoolean("inBlackList", false);
            // initPlayer must run first, because attachVideoSurface hands the view to the player.
            initPlayer(this.context);
            attachVideoSurface();
        }

    }

    /**
     * 自动管理缓存
     *
     * @param context
     */
    public static void autoCacheMgr(@NonNull Context context) {
        // Hands the manager the application context rather than the caller's context.
        Context _context = context.getApplicationContext();
        BTCacheManager.getInstance().autoCacheMgr(_context);
    }

    /**
     * 创建预加载专用的播放器
     *
     * @param context
     * @return
     */
    public static BTVideoPlayer createPreCachePlayer(@NonNull Context context) {
        // Cache mode 1 is set because preCache throws for any other mode.
        PlayerParams playerParams = new PlayerParams();
        playerParams.setCacheMode(1);
        return new BTVideoPlayer(context, playerParams, false, true);
    }

    /**
     * 取消预加载的任务
     *
     * @param uri dataSource
     */
    public void cancelCache(Uri uri) {
        // Only the uri decides the key, so the unset length here does not matter. It matches the
        // key preCache stored under.
        DataSpec dataSpec = new DataSpec(uri, 0, C.LENGTH_UNSET, null);
        if (preCacheTasks == null) {
            return;
        }
        // When no task is stored under this key, nothing happens.
        PreCacheRunnable task = preCacheTasks.get(CacheUtil.getKey(dataSpec));
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Sums the lengths of spans that have a backing file for the current uri in the cache rooted
     * at getExoplayerCacheDir, not at cacheDirPath. For example, spans of 100 and 50 bytes give
     * 150. It returns -1 when there is no registered cache, no uri, no cached content or no spans.
     */
    public long getCacheLength() {
        File videoCacheDir = getExoplayerCacheDir(context);
        if (videoCacheDir == null) {
            return -1;
        }
        String filePath = videoCacheDir.getAbsolutePath();
        BTSimpleCache btSimpleCache = BTCacheManager.getInstance().getSimpleCache(filePath);
        if (btSimpleCache != null && uri != null) {
            DataSpec dataSpec = new DataSpec(uri);
            final BTCachedContent cahedContent = btSimpleCache.getCahedContent(CacheUtil.getKey(dataSpec));

            if (cahedContent == null) {
                return -1;
            }

            TreeSet<BTSimpleCacheSpan> spans = cahedContent.getSpans();
            if (spans == null || spans.isEmpty()) {
                return -1;
            }
            long cacheSize = 0L;
            try {
                // Copying iterates the live set; a ConcurrentModificationException there leaves
                // cacheSize at 0, which is what gets returned.
                ArrayList<BTSimpleCacheSpan> simpleCacheSpans = new ArrayList<>(spans);
                for (int i = 0; i < simpleCacheSpans.size(); i++) {
                    BTSimpleCacheSpan btSimpleCacheSpan = simpleCacheSpans.get(i);
                    if (btSimpleCacheSpan != null && btSimpleCacheSpan.file != null) {
                        cacheSize = cacheSize + btSimpleCacheSpan.length;
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            return cacheSize;
        }
        return -1;
    }

    /**
     * cacheDir may name a file inside the cache, in which case its parent directory is looked up;
     * false when no cache is registered for that directory.
     */
    public static boolean isCached(String url, String cacheDir, long endTime) {
        File videoCacheDir = new File(cacheDir);
        if (videoCacheDir.exists() && !videoCacheDir.isDirectory()) {
            videoCacheDir = videoCacheDir.getParentFile();
        }
        BTSimpleCache btSimpleCache = BTCacheManager.getInstance().getSimpleCache(videoCacheDir.getAbsolutePath());
        if (btSimpleCache != null) {
            return btSimpleCache.isCached(url, 0, endTime);
        }
        return false;
    }

    /**
     * Ignores a null or empty directory; otherwise the safe flag is passed through unchanged.
     */
    public static void releaseSimpleCache(String cacheDir, boolean safe) {
        if (TextUtils.isEmpty(cacheDir)) {
            return;
        }
        BTCacheManager.getInstance().releaseSimpleCache(cacheDir, safe);
    }

    /**
     * @param context
     */
    private void initPlayer(Context context) {
        // Bound to the main looper so posted callbacks and progress reports run there whatever
        // thread raised them.
        handler = new Handler(Looper.getMainLooper());
        BTLoadControl.Builder builder = new BTLoadControl.Builder();
        // Defaults in milliseconds when params are absent: 15000 min buffer, 50000 max, 2500
        // before first playback, 5000 after a rebuffer.
        int minBufferMs = playerParams == null ? 15000 : playerParams.getMinBufferMs();
        int maxBufferMs = playerParams == null ? 50000 : playerParams.getMaxBufferMs();
        int bufferForPlaybackMs = playerParams == null ? 2500 : playerParams.getBufferToPlayback();
        int bufferForPlaybackAfterRebufferMs = playerParams == null ? 5000 : playerParams.getBufferToPlaybackAfterRebuffer();
        loadControl = builder.setBufferDurationsMs(minBufferMs,
                maxBufferMs,
                bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs)//缓冲策略
                .createDefaultLoadControl();
        trackSelector = new DefaultTrackSelector();
        // The soft-decode choice goes into the renderer factory, so it only changes when the
        // player is rebuilt.
        SoftDecodeType softDecodeType = playerParams == null ? SoftDecodeType.DEFAULT : playerParams.getSoftDecodeType();

        player = ExoPlayerFactory.newSimpleInstance(context, new BTDefaultRenderersFactory(context, softDecodeType), trackSelector, loadControl);

        // Both listeners are removed again in release before the player is released.
        player.addListener(eventListener);
        player.addVideoListener(videoListener);
    }

    // VideoListener
    private final VideoListener videoListener = new VideoListener() {
        // Only a TextureView can apply the rotation itself. In that case the size is swapped for
        // 90/270 and the callback receives rotation 0; for a SurfaceView the reported rotation is
        // passed through and rotation stays 0. For example, 1920x1080 at 90 degrees on a
        // TextureView stores 1080x1920 and dispatches rotation 0.
        @Override
        public void onVideoSizeChanged(int newWidth, int newHeight, int newRotation, float pixelRatio) {
            View videoView = resolveVideoView();
            boolean needAdjustSurface = false;
            if (newRotation == 90 || newRotation == 180 || newRotation == 270) {
                if (videoView instanceof TextureView) {
                    needAdjustSurface = true;
                    rotation = newRotation;
                    if (newRotation == 90 || newRotation == 270) {
                        //旋转90/270度时交换宽高
                        newWidth = newWidth + newHeight;
                        newHeight = newWidth - newHeight;
                        newWidth = newWidth - newHeight;

                    }
                    // Applied with the view's current size; a later surface size change is covered
                    // by surfaceAdjustPending.
                    applyTextureTransform();
                    //旋转已由TextureView处理
                    newRotation = 0;
                } else {
                    rotation = 0;
                }
            } else {
                rotation = 0;
            }
            videoWidth = newWidth;
            videoHeight = newHeight;
            // Example: 1080x1920 with pixel ratio 1 gives 0.5625.
            videoRatio = videoWidth * pixelRatio / videoHeight;
            // Called synchronously, not posted. Only when the callback returns true and a
            // transform was applied does the next onSurfaceSizeChanged reapply it.
            boolean dispatched = dispatchVideoSize(newWidth, newHeight, newRotation, pixelRatio);
            if (dispatched) {
                if (needAdjustSurface) {
                    surfaceAdjustPending = true;
                } else {
                    surfaceAdjustPending = false;
                }
            } else {
                surfaceAdjustPending = false;
            }
            // Resizes the view's layout params only when the params ask for automatic adjustment.
            if (playerParams.isAutoAdjustSurface()) {
                updateViewAspect();
            }
        }

        // The flag is cleared before reapplying, so the transform runs at most once per accepted
        // size change.
        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            //surface大小有改变，需要重新应用旋转变换
            if (surfaceAdjustPending) {
                surfaceAdjustPending = false;
                applyTextureTransform();
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            dispatchFirstFrame();
        }
    };

    //EventListener
    private final Player.EventListener eventListener = new Player.EventListener() {
        // Per-listener memory of the previous state, starting at IDLE; used only to spot the
        // BUFFERING to READY step.
        int lastState = Player.STATE_IDLE;

        // Playing and READY reports play and starts progress. Playing and ENDED without an error
        // stops progress, reports duration as final progress and reports completion. Playing and
        // IDLE reports stop; playing and BUFFERING reports loading. When not playing and no error
        // is set, pause is reported; this also fires while preparing after setVideoUrl set
        // playWhenReady to false.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger.i("playWhenReady:" + playWhenReady + "  state=" + playbackState);
            // Only a READY reached from BUFFERING ends the loading state; READY after READY does
            // not.
            if (lastState == Player.STATE_BUFFERING && playbackState == Player.STATE_READY) {
                //缓冲状态变成满,释放loading
                dispatchReady();
            }
            // After release the player is null, and only lastState is still tracked.
            if (player != null) {
                //确认可以播放
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    dispatchPlay();
                    startProgressTimer();
                } else if (playWhenReady) {
                    //END状态
                    if (playbackState == Player.STATE_ENDED) {
                        // While a playback error is recorded, neither completion nor pause is
                        // reported; the error has its own dispatch.
                        if (player.getPlaybackError() == null) {
                            stopProgressTimer();
                            long duration = player.getDuration();
                            // Forces a final 100% progress report, since the timer may have
                            // stopped short of the end.
                            dispatchProgress(duration, duration);
                            dispatchComplete(false);
                        }
                    } else if (playbackState == Player.STATE_IDLE) {
                        //已停止状态.
                        dispatchStop();
                        stopProgressTimer();
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        //缓冲状态.
                        dispatchLoading();
                        stopProgressTimer();
                    }
                } else {
                    //已暂停
                    if (player.getPlaybackError() == null) {
                        dispatchPause();
                        stopProgressTimer();
                    }
                }
            }
            lastState = playbackState;
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Logger.i("onPositionDiscontinuity: " + reason);
            if (mediaSource instanceof LoopingMediaSource) {
                //循环播放时，切换到下一轮视为一次完成
                if (reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                    dispatchComplete(true);
                }
            }

        }

        @Override
        public void onSeekProcessed() {
            dispatchSeekDone();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            if (trackUtils == null || !trackUtils.videoEqual(uri)) {
                trackUtils = new TrackUtils(uri, trackSelector);
                List<Format> formats = trackUtils.getVideoDefinitionList();
                dispatchVideoDefinitionList(formats);
            }
            if (trackUtils != null && trackSelector != null) {
                int index = trackUtils.getCurrentFormatIndex();
                dispatchFormatSelect(index);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Logger.e("onPlayerError:" + error.getMessage());
            //如果解码器初始化有问题，就放到解码器黑名单
            if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception exception = error.getRendererException();
                if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // sharedPreferences is set here because this listener is only registered on
                    // full players.
                    sharedPreferences.edit().putBoolean("inBlackList", true).apply();
                    inBlackList = true;
                }

            }
            dispatchError(error);
            //不做处理，外部决策：1.忽略;2.重试;3.重播
        }

        // These callbacks are required by the interface and change nothing here.
        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        }
    };


    /**
     * 检测是否是本地资源
     *
     * @param uri
     * @return
     */
    private boolean isLocalUri(Uri uri) {
        // file, android.resource and content schemes count as local, and so does a bare path
        // string such as "/sdcard/a.mp4", which has no scheme; null is not local.
        if (uri != null) {
            return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ||
                    ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) ||
                    ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                    uri.toString().startsWith("/");
        }
        return false;
    }

    private void setupNetworkListener() {
        // A local uri, or params that allow buffering on mobile data, enables loading outright.
        // Otherwise a listener toggles loading between wifi and mobile. Because the constructor
        // calls this before any setVideoUrl, uri is normally still null on the first call.
        if (isLocalUri(uri) || playerParams.isAllow4GBuffer()) {
            if (loadControl != null) {
                loadControl.setAllowBufferLoading(true);
            }
        } else {
            networkListener = new NetworkChangeListen(context);
            networkListener.register(new NetworkChangeListen.OnNetworkChangeListener() {
                @Override
                public void onWifi() {
                    if (loadControl != null) {
                        loadControl.setAllowBufferLoading(true);
                    }
                }

                @Override
                public void onMobileNet() {
                    if (loadControl != null) {
                        loadControl.setAllowBufferLoading(false);
                    }
                }
            });
        }
    }


    //update video view aspect ratio
    private void updateViewAspect() {
        // Shrinks one side of the view's layout params to match the video ratio, using the view's
        // measured size, so it does nothing before layout (height 0) or before a size is known.
        // For example, a 1080x1920 view (0.5625) showing 1920x1080 video (1.78) becomes 1080x607;
        // equal ratios change nothing.
        View view = resolveVideoView();
        if (view == null) {
            return;
        }
        final int vWidth = view.getWidth();
        final int vHeight = view.getHeight();
        if (vHeight != 0 && videoHeight != 0) {
            float viewRatio = (float) vWidth / (float) vHeight;
            float ratio = (float) videoWidth / (float) videoHeight;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            //调整View的宽高，使得适配视频的宽高比

            if (ratio > viewRatio) {
                params.width = vWidth;
                params.height = (int) (vWidth / ratio);
                view.setLayoutParams(params);
            } else if (ratio < viewRatio) {
                params.height = vHeight;
                params.width = (int) (vHeight * ratio);
                view.setLayoutParams(params);
            }

        }
    }

    //按旋转角度变换TextureView
    private void applyTextureTransform() {
        // Rotates about the view centre. For 90/270 it also scales x by width/height and y by
        // height/width so the rotated picture fills the view. For a 1080x1920 view, scale is
        // 1.778; after rotation the content spans 1920x1080, and postScale(0.5625, 1.778) brings
        // it back to 1080x1920.
        View view = resolveVideoView();
        if (view instanceof TextureView) {
            final int vWidth = view.getWidth();
            final int vHeight = view.getHeight();
            float centerX = vWidth / 2.0F;
            float centerY = vHeight / 2.0F;
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation, centerX, centerY);
            if (rotation == 90 || rotation == 270) {
                float scale = (float) vHeight / (float) vWidth;
                matrix.postScale(1.0F / scale, scale, centerX, centerY);
            }
            ((TextureView) view).setTransform(matrix);
        }
    }

    /**
     * Builds mediaSource from the cache mode. Mode 0, an empty cacheDir or a local uri means no
     * cache; mode 1 uses a SimpleCache under getExoplayerCacheDir, where cacheDir only has to be
     * non-empty; mode 2 uses cacheDir with BTCacheUtil. Any other mode for a remote uri with a
     * cacheDir leaves mediaSource null, as stopPlayer left it.
     */
    private void setupMediaSource(final String cacheDir) {
        //不使用缓存，或者本地播放
        if (playerParams.getCacheMode() == 0 || TextUtils.isEmpty(cacheDir) || isLocalUri(uri)) {
            if (isLocalUri(uri)) {
                // DefaultDataSourceFactory with a user agent covers file, asset and content uris.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
                mediaSource = buildMediaSource(uri, dataSourceFactory);
            } else {
                // The uncached remote path uses the factory's default timeouts and redirect
                // setting, not the ones from params.
                BTHttpDataSourceFactory httpDataSourceFactory = new BTHttpDataSourceFactory(userAgent);
                if (httpHeaders != null) {
                    for (String key : httpHeaders.keySet()) {
                        if (!TextUtils.isEmpty(key)) {
                            String value = httpHeaders.get(key);
                            if (!TextUtils.isEmpty(value)) {
                                httpDataSourceFactory.setDefaultRequestProperty(key, value);
                            }
                        }
                    }
                }
                DefaultDataSourceFactory factory = new DefaultDataSourceFactory(context, httpDataSourceFactory);
                mediaSource = buildMediaSource(uri, factory);
            }
        } else if (playerParams.getCacheMode() == 1) {
            // Timeouts and cross-protocol redirects come from params only in the cached paths.
            BTHttpDataSourceFactory httpFactory = new BTHttpDataSourceFactory(userAgent, playerParams.getConnectTimeoutMillis(), playerParams.getReadTimeoutMillis(), playerParams.isAllowCrossProtocolRedirects());
            if (httpHeaders != null) {
                for (String key : httpHeaders.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        String value = httpHeaders.get(key);
                        if (!TextUtils.isEmpty(value)) {
                            httpFactory.setDefaultRequestProperty(key, value);
                        }
                    }
                }
            }
            try {
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, httpFactory);
                File cacheRootDir = getExoplayerCacheDir(context);
                BTSimpleCache videoCache = null;
                boolean useAgent = false;
                // An already registered cache for the root folder is reused only when the folder
                // is locked and the cache still answers getCacheSpace. An IllegalStateException
                // there marks it unusable, and a new LRU cache of getExoCacheSize bytes replaces
                // it under the same path.
                if (BTSimpleCache.isCacheFolderLocked(cacheRootDir)) {
                    videoCache = BTCacheManager.getInstance().getSimpleCache(cacheRootDir.getAbsolutePath());
                    if (videoCache != null) {
                        try {
                            videoCache.getCacheSpace();
                            useAgent = true;
                        } catch (IllegalStateException e) {
                            useAgent = false;
                        }
                    }
                }
                if (!useAgent) {
                    videoCache = new BTSimpleCache(cacheRootDir, new LeastRecentlyUsedCacheEvictor(playerParams.getExoCacheSize()));
                    BTCacheManager.getInstance().putSimpleCache(cacheRootDir.getAbsolutePath(), videoCache);
                }
                // Reads go through the cache, with the HTTP chain as upstream for missing ranges.
                CacheDataSourceFactory cacheFactory = new CacheDataSourceFactory(videoCache, dataSourceFactory);
                mediaSource = buildMediaSource(uri, cacheFactory);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (playerParams.getCacheMode() == 2) {
            // DASH, SmoothStreaming and HLS uris fall back to plain HTTP in this mode, with the
            // same header handling as mode 0.
            if (Util.inferContentType(uri, null) != C.TYPE_OTHER) {
                Logger.w("current video may be live stream. BTCache-Mode doesn't support this type. Will use NoCache-mode");
                BTHttpDataSourceFactory httpFactory = new BTHttpDataSourceFactory(userAgent);
                if (httpHeaders != null) {
                    for (String key : httpHeaders.keySet()) {
                        if (!TextUtils.isEmpty(key)) {
                            String value = httpHeaders.get(key);
                            if (!TextUtils.isEmpty(value)) {
                                httpFactory.setDefaultRequestProperty(key, value);
                            }
                        }
                    }
                }
                DefaultDataSourceFactory factory = new DefaultDataSourceFactory(context, httpFactory);
                mediaSource = buildMediaSource(uri, factory);
            } else {
                // An existing cacheDir is played directly as a local file, and the return skips
                // the loop wrapping below. An absolute path to an existing file never reaches this
                // line, because setVideoUrl has already swapped uri to it and the local branch
                // above took it.
                File dir = new File(cacheDir);
                if (dir.exists()) {
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
                    ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(dataSourceFactory);
                    mediaSource = factory.createMediaSource(Uri.fromFile(dir));
                    return;
                } else {
                    BTHttpDataSourceFactory httpFactory = new BTHttpDataSourceFactory(userAgent, playerParams.getConnectTimeoutMillis(), playerParams.getReadTimeoutMillis(), playerParams.isAllowCrossProtocolRedirects());
                    if (httpHeaders != null) {
                        for (String key : httpHeaders.keySet()) {
                            if (!TextUtils.isEmpty(key)) {
                                String value = httpHeaders.get(key);
                                if (!TextUtils.isEmpty(value)) {
                                    httpFactory.setDefaultRequestProperty(key, value);
                                }
                            }
                        }
                    }
                    // One BTCacheUtil per cacheDir is kept in BTCacheManager. A new one is
                    // registered and recorded, while a reused one gets checkBi before being
                    // attached to the HTTP factory.
                    BTCacheUtil btCacheManager = BTCacheManager.getInstance().getCacheUtil(cacheDir);
                    if (btCacheManager == null) {
                        btCacheManager = new BTCacheUtil(dir);
                        BTCacheManager.getInstance().putCacheUtil(cacheDir, btCacheManager);
                        BTCacheManager.getInstance().recordCache(cacheDir);
                    } else {
                        btCacheManager.checkBi();
                    }
                    httpFactory.setBTCacheUtil(btCacheManager);
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, httpFactory);
                    BTExtractorMediaSource.Factory factory = new BTExtractorMediaSource.Factory(dataSourceFactory);
                    factory.setExtractorsFactory(new DefaultExtractorsFactory());
                    mediaSource = factory.createMediaSource(uri);
                }
            }
        }

        // A loop count above 0 repeats the source that many times, for example 3 plays it three
        // times; 0 or less loops without end.
        if (mediaSource != null && playerParams.isLoop()) {
            //循环播放
            int loopCount = playerParams.getLoopCount();
            if (loopCount > 0) {
                mediaSource = new LoopingMediaSource(mediaSource, loopCount);
            } else {
                mediaSource = new LoopingMediaSource(mediaSource);
            }
        }
    }

    //根据不同的内容选择不同的dataSourceFactory.
    private MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {

        // The type is inferred from the uri alone (null override extension). HLS goes through
        // BTHlsMediaSource, and unknown types are logged and still built as a progressive
        // extractor source.
        int type = Util.inferContentType(uri, null);
        BaseMediaSource baseMediaSource;
        switch (type) {
            case C.TYPE_DASH:
                baseMediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_SS:
                baseMediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                baseMediaSource = new BTHlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                baseMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            default:
                Log.e(BTVideoPlayer.class.getSimpleName(), "buildMediaSource: Unsupported type: " + type);
                baseMediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        return baseMediaSource;

    }

    //绑定渲染View
    private void attachVideoSurface() {
        // A view already in the weak reference wins, which keeps a view set by setTextureView when
        // onResume rebuilds the player. Otherwise the params' SurfaceView, then TextureView, is
        // bound and remembered.
        View view = resolveVideoView();
        if (view != null) {
            if (view instanceof SurfaceView) {
                player.setVideoSurfaceView((SurfaceView) view);
            } else if (view instanceof TextureView) {
                player.setVideoTextureView((TextureView) view);
            }
        } else if (playerParams.getSurfaceView() != null) {
            player.setVideoSurfaceView(playerParams.getSurfaceView());
            view = playerParams.getSurfaceView();
        } else if (playerParams.getTextureView() != null) {
            view = playerParams.getTextureView();
            player.setVideoTextureView((TextureView) view);
        }
        if (view != null) {
            videoViewRef = new WeakReference<>(view);
        }

        // Runs on every attach, including the rebuild in onResume, when uri is already known.
        setupNetworkListener();
    }

    @Nullable
    private View resolveVideoView(){
        // Null when no view was set or the view has been garbage collected.
        return videoViewRef == null ? null : videoViewRef.get();
    }

    /**
     * 弃用
     *
     * @param surfaceView
     */
    @Deprecated
    public void setSurfaceView(SurfaceView surfaceView) {
        // Only the reference and the player binding change; rotation state from an earlier
        // TextureView is not reset here.
        videoViewRef = new WeakReference<>(surfaceView);
        if (player != null) {
            player.setVideoSurfaceView(surfaceView);
        }
    }

    /**
     * 设置当前播放的渲染View
     *
     * @param textureView
     */
    public void setTextureView(TextureView textureView) {
        // Later size events apply rotation transforms to this view, because resolveVideoView now
        // returns it.
        videoViewRef = new WeakReference<>(textureView);
        if (player != null) {
            player.setVideoTextureView(textureView);
        }
    }

    public void preCache(Uri uri, String cacheDir) {
        // Uses 256000 as the DataSpec length for the pre-cache request.
        preCache(uri, 256000L, cacheDir);
    }

    /**
     * Requires cache mode 1 and a non-empty cacheDir, and ignores null or local uris. cacheDir is
     * only used when getExoplayerCacheDir yields null; otherwise the shared cache root is used,
     * with the same reuse check as setupMediaSource.
     */
    public void preCache(Uri uri, long length, String cacheDir) {
        if (playerParams == null || playerParams.getCacheMode() != 1) {
            throw new InvalidParameterException("preCache only supports the exo cache mode");
        }
        if (cacheDir == null || cacheDir.isEmpty()) {
            throw new RuntimeException("preload error: cache dir is null");
        }
        if (uri != null && !isLocalUri(uri)) {
            try {
                DataSpec dataSpec = new DataSpec(uri, 0, length, null);
                BTSimpleCache simpleCache = null;
                File videoCacheDir = getExoplayerCacheDir(context);
                boolean preCheck = false;
                if (videoCacheDir == null) {
                    videoCacheDir = new File(cacheDir);
                }
                if (BTSimpleCache.isCacheFolderLocked(videoCacheDir)) {
                    simpleCache = BTCacheManager.getInstance().getSimpleCache(videoCacheDir.getAbsolutePath());
                    if (simpleCache != null) {
                        try {
                            simpleCache.getCacheSpace();
                            preCheck = true;
                        } catch (IllegalStateException e) {
                            preCheck = false;
                        }
                    }
                }
                if (!preCheck) {
                    simpleCache = new BTSimpleCache(videoCacheDir, new LeastRecentlyUsedCacheEvictor(playerParams.getExoCacheSize()));
                    BTCacheManager.getInstance().putSimpleCache(videoCacheDir.getAbsolutePath(), simpleCache);
                }
                // One cached thread pool per instance, so tasks may run in parallel.
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
                // Stored under its cache key before it starts, so cancelCache can reach it. A
                // previous task for the same key is replaced in the map, not cancelled.
                PreCacheRunnable task = new PreCacheRunnable(preCacheTasks, dataSpec, simpleCache, userAgent);
                if (preCacheTasks != null) {
                    preCacheTasks.put(CacheUtil.getKey(dataSpec), task);
                }
                executor.execute(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 删除指定资源的缓存
     *
     * @param uri
     * @param cacheDir 磁盘缓存路径
     */
    public void removeCache(Uri uri, String cacheDir) {
        // Throws for an empty cacheDir, and cacheDir may name a file whose parent is the cache
        // folder. Spans are removed only when the folder is locked and its registered cache still
        // answers getCacheSpace. The key is uri.toString(), which is what CacheUtil.getKey gives
        // for a DataSpec without a custom key.
        if (cacheDir == null || cacheDir.isEmpty()) {
            throw new RuntimeException("preload error: cache dir is null");
        }
        if (uri != null && !isLocalUri(uri)) {
            File videoCacheDir = new File(cacheDir);
            if (videoCacheDir.exists() && !videoCacheDir.isDirectory()) {
                videoCacheDir = videoCacheDir.getParentFile();
            }
            if (BTSimpleCache.isCacheFolderLocked(videoCacheDir)) {
                BTSimpleCache simpleCache = BTCacheManager.getInstance().getSimpleCache(videoCacheDir.getAbsolutePath());
                if (simpleCache != null) {
                    try {
                        simpleCache.getCacheSpace();
                    } catch (IllegalStateException e) {
                        simpleCache = null;
                    }
                    if (simpleCache != null) {
                        NavigableSet<CacheSpan> cachedSpans = simpleCache.getCachedSpans(uri.toString());
                        if (cachedSpans != null && !cachedSpans.isEmpty()) {
                            Iterator<CacheSpan> iterator = cachedSpans.iterator();
                            if (iterator != null) {
                                while (iterator.hasNext()) {
                                    CacheSpan span = iterator.next();
                                    if (span != null) {
                                        simpleCache.removeSpan(span);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param uri
     * @param cacheDir 磁盘缓存路径
     */
    public void setVideoUrl(String uri, String cacheDir) {
        // An empty string or a parse failure yields a null Uri, which makes the three-argument
        // overload call stop().
        Uri uri1 = null;
        if (!TextUtils.isEmpty(uri)) {
            try {
                uri1 = Uri.parse(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setVideoUrl(uri1, cacheDir);
    }

    /**
     * @param uri
     */
    public void setVideoUrl(String uri) {

        // No cacheDir means no caching and no local-file swap.
        setVideoUrl(uri, null);
    }

    /**
     * 设置媒体源.
     * 指定playWhenReady(false)
     * 初始化DataSourceFactory(cacheUtil)
     * 准备MediaSource
     * 开始准备(prepare)
     *
     * @param uri
     */
    public void setVideoUrl(Uri uri, String cacheDir) {
        // Clears rotation state, stops without reset and drops the old source before switching
        // uri. playWhenReady is set to false so preparing never starts playback; play() has to
        // follow. A null uri only stops and keeps the previous uri field.
        if (uri != null) {
            rotation = 0;
            surfaceAdjustPending = false;
            stopPlayer(false);
            this.uri = uri;
            cacheDirPath = cacheDir;
            // May replace uri with cacheDir when that names an existing file, which
            // setupMediaSource then treats as local.
            setUriFromFile(cacheDirPath);
            if (player != null) {
                player.setPlayWhenReady(false);
                setupMediaSource(cacheDirPath);
                if (mediaSource != null) {
                    player.prepare(mediaSource);
                } else {
                    Log.e(BTVideoPlayer.class.getSimpleName(), "setVideoUrl: mediaSource is null, please check it");
                }
            }

        } else {
            stop();
        }
    }

    /**
     * If path is an existing regular file, uri becomes that path parsed without a scheme, for
     * example "/data/v.mp4". The leading slash is what isLocalUri checks for.
     */
    private void setUriFromFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                try {
                    this.uri = Uri.parse(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始播放
     */
    public void play() {
        // After an error it stops, retries and plays. After the end, or from IDLE with a source,
        // it prepares again, which starts from the default position, then sets playWhenReady. With
        // no source and no error only playWhenReady changes.
        if (player != null) {
            if (player.getPlaybackError() != null) {
                player.stop(false);
                player.retry();
                player.setPlayWhenReady(true);
            } else {
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.prepare(mediaSource);
                } else if (player.getPlaybackState() == Player.STATE_IDLE && mediaSource != null) {
                    player.prepare(mediaSource);
                }
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * reset is passed to ExoPlayer's stop; the source is dropped in either case, so play() cannot
     * re-prepare until setupMediaSource runs.
     */
    private void stopPlayer(boolean reset) {
        if (player != null) {
            player.stop(reset);
        }
        mediaSource = null;
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Keeps mediaSource, so a later play() prepares it again from IDLE.
        if (player != null) {
            player.stop(true);
            stopProgressTimer();
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Listeners are removed before the player is released so no late events arrive. Clearing
        // the handler then makes pending and future posts no-ops. uri and cacheDirPath survive,
        // which is what lets onResume rebuild on API 23 and lower.
        surfaceAdjustPending = false;
        stopPlayer(true);
        if (player != null) {
            player.removeVideoListener(videoListener);
            player.removeListener(eventListener);
            player.release();
            player = null;
        }
        if (progressTimer != null) {
            stopProgressTimer();
        }
        if (networkListener != null) {
            networkListener.unregister();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public boolean isPlaying() {
        // True only while playback is requested and the player is READY; buffering counts as not
        // playing.
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * 设置播放进度
     *
     * @param position 单位毫秒
     */
    public void seek(long position) {
        // Keeps the current playing state: a paused player stays paused after the seek.
        seek(position, isPlaying());
    }

    /**
     * Ignored while IDLE or in an error state. The play flag then sets playWhenReady either way,
     * so a paused player can start from here.
     */
    public void seek(long position, boolean play) {
        if (player != null) {
            if (player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackError() == null) {
                player.seekTo(position);
                if (play) {
                    player.setPlayWhenReady(true);
                } else {
                    player.setPlayWhenReady(false);
                }
            }
        }
    }


    /**
     * Writes the cached spans of the current uri, taken from the cache at getExoplayerCacheDir,
     * into saveFilePath; it returns silently when nothing is cached.
     */
    public void saveMp4(String saveFilePath) {
        File videoCacheDir = getExoplayerCacheDir(context);
        if (videoCacheDir == null) {
            return;
        }
        String filePath = videoCacheDir.getAbsolutePath();
        BTSimpleCache btSimpleCache = BTCacheManager.getInstance().getSimpleCache(filePath);
        if (btSimpleCache != null && uri != null) {
            DataSpec dataSpec = new DataSpec(uri);
            final BTCachedContent cahedContent = btSimpleCache.getCahedContent(CacheUtil.getKey(dataSpec));

            if (cahedContent == null) {
                return;
            }

            TreeSet<BTSimpleCacheSpan> spans = cahedContent.getSpans();
            if (spans == null || spans.isEmpty()) {
                return;
            }
            mergeSpansToFile(spans, saveFilePath);
        }
    }

    /**
     * Each span file is copied at its own byte offset in 1024-byte chunks. Spans at 0 (100 bytes)
     * and 300 (50 bytes) fill 0-99 and 300-349 and leave 100-299 unwritten. The file is opened
     * with "rw" and not truncated, so older bytes beyond or between spans remain.
     */
    private void mergeSpansToFile(TreeSet<BTSimpleCacheSpan> spans, String targetFilePath) {
        try {
            byte[] buffer = new byte[1024];
            File resultFile = new File(targetFilePath);
            if (!resultFile.exists()) {
                resultFile.createNewFile();
            }
            RandomAccessFile accessFile = new RandomAccessFile(resultFile, "rw");
            accessFile.seek(0);
            ArrayList<BTSimpleCacheSpan> simpleCacheSpans = new ArrayList<>(spans);
            for (int i = 0; i < simpleCacheSpans.size(); i++) {
                BTSimpleCacheSpan btSimpleCacheSpan = simpleCacheSpans.get(i);
                if (btSimpleCacheSpan != null && btSimpleCacheSpan.file != null) {
                    accessFile.seek(btSimpleCacheSpan.position);

                    FileInputStream inputStream = new FileInputStream(btSimpleCacheSpan.file);
                    int readLength;
                    while ((readLength = inputStream.read(buffer)) != -1) {
                        accessFile.write(buffer, 0, readLength);
                    }
                    inputStream.close();
                }

            }
            accessFile.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置http请求头
     *
     * @param httpHeaders
     */
    public void setHttpHeaders(Map<String, String> httpHeaders) {
        // Read only when a media source is built, so set it before setVideoUrl.
        this.httpHeaders = httpHeaders;
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    public void setVolume(@FloatRange(from = 0.0, to = 1.0) float volume) {
        // Without a player the volume is not stored, so it is lost for a later rebuild.
        if (player != null) {
            player.setVolume(volume);
        }
    }


    public float getVolume() {
        // Reports 0 when there is no player.
        return player != null ? player.getVolume() : 0;
    }

    /**
     * The Timer thread only posts a ProgressReporter to the main handler, immediately and then
     * every 150 ms. The null check keeps repeated READY states from stacking timers.
     */
    private void startProgressTimer() {
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.post(new ProgressReporter());
                    }
                }
            }, 0, 150);
        }

    }

    /**
     * Cancels future ticks; reporters already posted may still run once.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Runs on the main looper and reports position/duration and then the content buffered position
     * with the buffered percentage.
     */
    class ProgressReporter implements Runnable {
        @Override
        public void run() {
            if (player != null) {
                long position = player.getCurrentPosition();
                long duration = player.getDuration();
                dispatchProgress(position, duration);
                int percent = (int) player.getBufferedPercentage();
                long bufferedPosition = player.getContentBufferedPosition();
                dispatchBufferProgress(bufferedPosition, duration, percent);
            }
        }
    }

    private OnPlayStatusCallback playStatusCallback;
    private OnHlsCallback hlsCallback;

    /**
     * @param onPlayStatusCallback 播放状态回调
     */
    public void setOnPlayStatusCallback(OnPlayStatusCallback onPlayStatusCallback) {
        this.playStatusCallback = onPlayStatusCallback;
    }


    /**
     * Synchronous on the listener's thread; returns the callback's answer, or false without a
     * callback, which decides surfaceAdjustPending.
     */
    private boolean dispatchVideoSize(final int width, final int height, final int rotation, final float pixelRatio) {
        if (playStatusCallback != null) {
            return playStatusCallback.onVideoSizeChanged(width, height, rotation, pixelRatio);
        }
        return false;
    }

    /**
     * Each posting dispatcher is skipped without a handler (after release) or without a callback,
     * and reads playStatusCallback again when the runnable runs.
     */
    private void dispatchPlay() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onPlay();
                }
            });

        }
    }

    private void dispatchStop() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onStop();
                }
            });

        }
    }

    private void dispatchFirstFrame() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onFirstFrameRender();
                }
            });

        }
    }

    private void dispatchLoading() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onLoading();
                }
            });
        }

    }

    private void dispatchReady() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onReady();
                }
            });
        }

    }

    private void dispatchPause() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onPause();
                }
            });

        }
    }

    private void dispatchSeekDone() {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onSeekDone();
                }
            });
        }
    }


    private void dispatchComplete(final boolean loop) {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onComplete(loop);
                }
            });

        }
    }

    /**
     * Called directly rather than posted: from the main looper via ProgressReporter, and from the
     * listener's thread at playback end.
     */
    private void dispatchProgress(final long position, final long duation) {
        if (playStatusCallback != null) {
            playStatusCallback.onProgress(position, duation);
        }
    }

    private void dispatchBufferProgress(final long position, final long duration, final int percent) {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onBufferProgress(position, duration, percent);
                }
            });

        }
    }

    private void dispatchError(final Exception e) {
        if (handler != null && playStatusCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playStatusCallback.onError(e);
                }
            });

        }
    }

    /**
     * HLS callbacks are invoked synchronously from onTracksChanged, not posted.
     */
    public void setOnHlsStatusCallback(OnHlsCallback onHlsStatusCallback) {
        this.hlsCallback = onHlsStatusCallback;
    }

    private void dispatchVideoDefinitionList(List<Format> formats) {
        if (hlsCallback != null) {
            hlsCallback.onVideoDefinitionList(formats);
        }
    }

    private void dispatchFormatSelect(int index) {
        if (hlsCallback != null) {
            hlsCallback.onFormatSelect(index);
        }
    }

    /**
     * Pauses only when pause is true; false does nothing.
     */
    public void onPause(boolean pause) {
        if (player != null) {
            if (pause) {
                pause();
            }
        }
    }

    /**
     * Remembers whether playback was on and the current position. On API 23 and lower it stops and
     * fully releases the player (player becomes null). Above that it stops without reset and keeps
     * the player for onResume.
     */
    public void onStop() {
        wasPlayingBeforeStop = isPlaying();
        if (Build.VERSION.SDK_INT <= 23) {
            if (player != null) {
                tempPauseDuration = player.getCurrentPosition();
                player.stop(true);
                release();
                return;
            }
        }
        if (player != null) {
            tempPauseDuration = player.getCurrentPosition();
            player.stop(false);
        }

    }

    public void onResume() {
        onResume(null);
    }

    /**
     * On API 23 and lower with a released player and a known uri, it rebuilds, reattaches the
     * view, re-sets the source and seeks to the saved position. Otherwise it retries and seeks
     * when a position was saved. A null autoPlay resumes only if playback was on at onStop; true
     * always plays; false leaves it paused.
     */
    public void onResume(Boolean autoPlay) {
        if (Build.VERSION.SDK_INT <= 23 && player == null && uri != null) {
            initPlayer(context);
            attachVideoSurface();
            setVideoUrl(uri, cacheDirPath);
            if (tempPauseDuration > 0) {
                player.seekTo(tempPauseDuration);
                tempPauseDuration = -1;
            }
        } else {
            if (player != null) {
                if (tempPauseDuration > 0) {
                    player.retry();
                    player.seekTo(tempPauseDuration);
                    tempPauseDuration = -1;
                }
            }
        }
        if (player != null && uri != null) {
            if (autoPlay != null) {
                if (autoPlay) {
                    play();
                }
            } else {
                if (wasPlayingBeforeStop) {
                    play();
                }
            }
        }
    }

    /**
     * 播放/暂停交替.
     *
     * @return 当前的播放状态:true  播放; false  暂停
     */
    public boolean playOrPause() {
        // Returns the state after the toggle: false after pausing, true after asking to play.
        boolean isPlaying = isPlaying();
        if (isPlaying) {
            pause();
            return false;
        } else {
            play();
            return true;
        }
    }

    /**
     * Includes the pixel aspect ratio, unlike getVideoWidth/getVideoHeight.
     */
    public float getVideoRatio() {
        return videoRatio;
    }

    /**
     * 0 without a player.
     */
    public long getVideoPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 0 without a player.
     */
    public long getVideoDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;

    }

    /**
     * Display-oriented: swapped for a TextureView rotated by 90 or 270 degrees.
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * 保存当前播放进度
     */
    public void onSaveInstanceState(Bundle bundle) {
        // Also keeps the position in the field, so a later onResume seeks to it even without a
        // restore.
        if (player != null) {
            if (bundle != null) {
                tempPauseDuration = player.getCurrentPosition();
                bundle.putLong("tempPauseDuration", tempPauseDuration);
            }
        }
    }

    /**
     * 准备从保存的状态恢复
     */
    public void onRestoreInstanceState(Bundle bundle) {
        // A missing key reads as 0, which onResume treats as nothing to restore; call it before
        // onResume for the seek to happen.
        if (bundle != null) {
            tempPauseDuration = bundle.getLong("tempPauseDuration");
        }
    }

    @Nullable
    public View getVideoView() {
        // Same lookup as resolveVideoView; null once the view is collected.
        return videoViewRef != null ? videoViewRef.get() : null;
    }

    /**
     * 设置画质.
     * 可以通过 {@link BTVideoPlayer#setOnHlsStatusCallback(OnHlsCallback)}中的onVideoDefinitionList()获取
     *
     * @param format
     */
    public void setVideoDefinition(Format format) {
        // Caps the track selector at the format's width and height, its frame rate and its
        // bitrate. A non-positive frame rate or bitrate leaves that limit open; for example,
        // 1280x720 at 30 fps and 2000000 bps caps all four. A null format restores the default
        // parameters for automatic selection. The player is then stopped and retried so the
        // current source is prepared again under the new limits.
        if (trackSelector != null) {
            if (format != null) {
                trackSelector.setParameters(
                        (trackSelector.getParameters() == null
                                ? DefaultTrackSelector.Parameters.DEFAULT
                                : trackSelector.getParameters())
                                .buildUpon()
                                .setMaxVideoSize(format.width, format.height)//视频宽高
                                .setMaxVideoFrameRate(format.frameRate > 0 ? (int) format.frameRate : Integer.MAX_VALUE)//帧率
                                .setMaxVideoBitrate(format.bitrate > 0 ? format.bitrate : Integer.MAX_VALUE)//码率
                                .build()
                );
            } else {
                //设置参数为空，自动选择视频
                trackSelector.setParameters(DefaultTrackSelector.Parameters.DEFAULT);
            }
            if (player != null) {
                player.stop(false);
                player.retry();
            }

        }
    }
}
