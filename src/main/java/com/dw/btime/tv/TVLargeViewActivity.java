/*
 * Shows the photos, videos and audio clips of one post as full-screen pages in a horizontally
 * snapping pager, with one shared video player and one audio player per audio page. onCreate
 * builds the page list from the activity manager entry named by the intent extras, then the views
 * and the adapter. The first layout and the snap helper's callbacks all go through
 * onHolderChanged, which stops whatever was playing and starts playback for the new page's holder.
 * The video player is built lazily, and its status callback drives the loading, error and
 * controller views. Playback errors go to handlePlayError, which may retry by reloading the same
 * URL or by switching the decode mode on a new player. mCurrentIndex, mCurrentHolder,
 * isClickPause, mIsSeeking and mRetryCount are the shared state that ties the pager, the player
 * callbacks and the seek controls together.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dw.btime.adapter.MediaAdapter;
import com.dw.btime.base_library.base.BaseItem;
import com.dw.btime.base_library.base.FileItem;
import com.dw.btime.base_library.utils.BTLog;
import com.dw.btime.base_library.utils.BTUriUtils;
import com.dw.btime.base_library.utils.DWCommonUtils;
import com.dw.btime.base_library.utils.DWViewUtils;
import com.dw.btime.base_library.view.text.MonitorTextView;
import com.dw.btime.dto.TvLargeViewItem;
import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.holder.LargeViewAudioHolder;
import com.dw.btime.holder.LargeViewPhotoHolder;
import com.dw.btime.holder.LargeViewVideoHolder;
import com.dw.btime.media.AudioPlayer;
import com.dw.btime.module.qbb_fun.imageloader.DWImageUrlUtil;
import com.dw.btime.util.BroadcastUtils;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.view.LargeViewPagerSnapHelper;
import com.dw.btime.view.LargeViewRecyclerView;
import com.dw.btime.engine.ImageCacheMgr;
import com.dw.core.utils.ArrayUtils;
import com.dw.core.utils.V;
import com.dw.core.utils.ViewUtils;
import com.dw.player.BTVideoPlayer;
import com.dw.player.OnPlayStatusCallback;
import com.dw.player.PlayerParams;
import com.dw.player.SoftDecodeType;
import com.dw.player.impl.SimpleOnPlayStatusCallback;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.gson.Gson;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the audio player's error listener in initAudioPlayer.
 */
public class TVLargeViewActivity extends BaseActivity implements AudioPlayer.OnErrorListener {

    /**
     * Both delays are milliseconds for Handler.sendEmptyMessageDelayed. The longer one is used
     * once playback starts and the shorter one after a forward or rewind jump.
     */
    public static final long AUTO_HIDE_CONTROL_DELAY = 3000;
    public static final long CLICK_HIDE_CONTROL_DELAY = 1000;

    /**
     * The only message code the handler from initHandler acts on; it fades the controller out.
     */
    public static final int MSG_HIDE_CONTROL_VIEW = 1;

    public View mViewRoot;
    /**
     * Real display size from initData, which includes the system decoration area because it comes
     * from getRealSize.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    public View mLoadingView;
    public TextView mTvError;

    public View mDesView;
    public MonitorTextView mTvDes;

    /**
     * Backing list handed to MediaAdapter. It is created empty in initData and filled by
     * initItems, so those two calls must keep their order.
     */
    public List<BaseItem> mItems;
    public List<ActivityItem> mActivityItemList;

    public Handler mHandler;

    public LargeViewRecyclerView mRecyclerView;
    public LinearLayoutManager mLayoutManager;
    public MediaAdapter mMediaAdapter;
    /**
     * Index of the page being shown. The snap helper reads it through getCurrentIndex, and
     * getCurrentItem and getCurrentFileData resolve against it. Each callback assigns it only
     * after onHolderChanged returns.
     */
    public int mCurrentIndex = 0;
    public boolean isCurrentIndexInitialized = false;
    public boolean mIsFirstLayout = true;
    /**
     * Set when the adapter is first built and on every adapter data change. The next
     * onLayoutCompleted consumes it to select the first visible page.
     */
    public boolean mNeedSelectFirst = false;

    public TextureView mTextureView;
    public SurfaceView mSurfaceView;
    public AudioManager mAudioManager;
    public AudioPlayer mAudioPlayer;
    public BTVideoPlayer mVideoPlayer;
    public AspectRatioFrameLayout mAspectRatioLayout;
    public View mControllerView;
    public TextView mTvCurrentTime;
    public TextView mTvTotalTime;
    public SeekBar mSeekBar;
    /**
     * Holder of the selected page, assigned only by onHolderChanged when autoPlay is set.
     * isVideoShow, isAudioShow and the player callbacks test its type before they touch the
     * holder's views.
     */
    public RecyclerView.ViewHolder mCurrentHolder;
    public String mVideoUrl;
    public String mAudioUrl;
    /**
     * Second entry of DWImageUrlUtil.getFileUrl for the current video; it is passed to the player
     * beside the primary URL and reused by retryPlayVideo.
     */
    public String mVideoFallbackUrl;
    public Uri mVideoUri;
    /**
     * TextureView on API 22 and above, SurfaceView below that. onVideoSizeChanged forces it to
     * true for a rotated video, and onHolderChanged recomputes it for each new video page.
     */
    public boolean mUseTextureView;
    public OnPlayStatusCallback mPlayStatusCallback;
    public PlayerParams mPlayerParams;
    /**
     * Only ever incremented here, so each retry path in handlePlayError, retryPlayVideo and
     * tryFallbackDecode can fire only while it is still zero.
     */
    public int mRetryCount = 0;
    /**
     * Null until initPlayer first builds a player, then kept for the life of the activity.
     * tryFallbackDecode flips it, and a new player is built to apply it.
     */
    public SoftDecodeType mSoftDecodeType = null;
    /**
     * True while playback is paused by the user or on purpose. It stops onResume, onStart and the
     * idle snap callback from starting playback, and it makes the pause and stop callbacks show
     * the play button. Every page change clears it.
     */
    public boolean isClickPause = false;
    /**
     * True from the start of a seek until onSeekDone or the end of a seek-bar drag. While set,
     * onProgress leaves the bar alone, onPause keeps the play icon, and playerForward ignores
     * further presses.
     */
    public boolean mIsSeeking = false;

    /**
     * Set by onReady and cleared on each page change. The idle snap callback resumes playback only
     * once the player has reported ready.
     */
    public boolean isVideoReady = false;

    /**
     * Count read once from the activity manager in initData. A value above 5 makes initPlayer
     * prefer soft decoding for an H.265 video.
     */
    public int mPlayH265ByHardwareErrorNum = 0;
    public boolean mIsFirstHolderPending;
    public ImageView mIvPlayStatus;
    public boolean isH265Video = false;

    /**
     * overridePendingTransition follows finish so the closing transition uses the fade-out with no
     * enter animation.
     */
    public void back() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, R.anim.photo_gallery_fade_out);
    }

    /**
     * Removes every pending callback and message, not only the hide message, so any scheduled
     * controller hide is cancelled.
     */
    public void cancelAutoHideControlView() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs for each newly selected video page. It pauses the music service, takes transient audio
     * focus with no listener, and makes sure a player exists, choosing H.265 handling from that
     * page's file data. Exceptions are printed and swallowed, so onHolderChanged continues either
     * way.
     */
    public void checkVideoPlay(int index) {
        try {
            pauseMusicService();
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            FileItem fileItem = getFileItem(index);
            boolean h265 = fileItem != null && fileItem.fileData instanceof FileData &&
                    isH265((FileData) fileItem.fileData);
            initPlayer(h265);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe, and decided from the file type alone. The same check drives initPlayer's decode
     * choice, isH265Video in setVideoUrlAndPlay and the H.265 retry rule in handlePlayError.
     */
    public static boolean isH265(FileData fileData) {
        return fileData != null && V.ti(fileData.getFileType()) == 2005;
    }

    /**
     * The ClassCastException case is caught as well, so any item whose fileData is not a FileData
     * yields null rather than throwing.
     */
    @Nullable
    public FileData getCurrentFileData() {
        try {
            FileItem item = getCurrentItem();
            if (item == null) return null;
            return (FileData) item.fileData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the avatarItem of the entry at mCurrentIndex, or null when there is no entry there.
     */
    @Nullable
    public FileItem getCurrentItem() {
        BaseItem item = ArrayUtils.getItem(mItems, (mCurrentIndex));
        if (item != null) {
            return item.avatarItem;
        }
        return null;
    }

    /**
     * Bounds are checked with ArrayUtils.inRange first, so an index of -1 or one past the end
     * gives null.
     */
    public FileItem getFileItem(int index) {
        try {
            if (ArrayUtils.inRange(mItems, index)) {
                return mItems.get(index).avatarItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public int getTotalCount() {
        return ArrayUtils.getSize(mItems);
    }

    /**
     * With animation, and only when the controller is visible, it fades the alpha from 1.0 to 0.1
     * over 200 ms and sets the view GONE when the fade ends. clearAnimation cancels a fade already
     * running. Without animation it hides at once, as onHolderChanged does.
     */
    public void hideControlView(boolean showAnim) {
        if (showAnim) {
            if (DWViewUtils.isViewVisible(mControllerView)) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
                alphaAnimation.setDuration(200);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewUtils.setViewGone(mControllerView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mControllerView.clearAnimation();
                mControllerView.startAnimation(alphaAnimation);
            }
        } else {
            ViewUtils.setViewGone(mControllerView);
        }
    }

    /**
     * Parses the page's ActivityItem JSON into FileData, keeps entry 0 of getFileUrl as mAudioUrl
     * and passes entry 1 as the file URL. The duration is narrowed with intValue and then widened
     * back to long. The audio player is always stopped before new data is set.
     */
    public void initAudioData(int position) {
        ActivityItem activityItem = ArrayUtils.getItem(mActivityItemList, position);
        long duration = 0;
        Gson gson = GsonUtil.createGson();
        String fileUrl = "";
        if (activityItem != null) {
            String data = activityItem.getData();
            if (!TextUtils.isEmpty(data)) {
                FileData processData = null;
                try {
                    processData = gson.fromJson(data, FileData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String[] audios = DWImageUrlUtil.getFileUrl(processData);
                if (processData != null && processData.getDuration() != null) {
                    duration = processData.getDuration().intValue();
                }
                if (audios != null) {
                    mAudioUrl = audios[0];
                    fileUrl = audios[1];
                }
            }
        }
        mAudioPlayer.stopPlay();
        // fileUrl starts as an empty string, so this returns only when getFileUrl's second entry
        // was null.
        if (fileUrl == null) return;
        mAudioPlayer.setData(fileUrl, mAudioUrl, mCurrentHolder, duration);

    }

    /**
     * Needs mCurrentHolder to be set, because the player binds to that holder's itemView and to
     * the shared description text view.
     */
    public void initAudioPlayer() {
        mAudioPlayer = new AudioPlayer(this, mCurrentHolder.itemView, mTvDes);
        mAudioPlayer.setOnErrorListener(this);
    }

    /**
     * Must run before initItems, which adds to the mItems list created here.
     */
    public void initData() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        mScreenWidth = point.x;
        mScreenHeight = point.y;
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        mItems = new ArrayList<>();
        mPlayH265ByHardwareErrorNum = BTEngine.singleton().getActivityMgr().getH265PlayErrorUrlNum();
        mUseTextureView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** Opens the media of the baby's post actId. */
    public static Intent newIntent(Context context, long bid, long actId) {
        Intent intent = new Intent(context, TVLargeViewActivity.class);
        intent.putExtra("bid", bid);
        intent.putExtra("actId", actId);
        return intent;
    }

    /**
     * One page per photo, video or audio item of the post, as the activity manager holds it.
     * mActivityItemList stays index-aligned with mItems.
     */
    public void initItems() {
        // Missing extras fall back to 0 for both ids.
        long bid = getIntent().getLongExtra("bid", 0);
        long actId = getIntent().getLongExtra("actId", 0);
        Activity activity = BTEngine.singleton().getActivityMgr().findActivity(bid, actId);
        mActivityItemList = new ArrayList<>();
        if (activity != null && activity.getItemList() != null) {
            for (ActivityItem item : activity.getItemList()) {
                // Keeps only items whose type lies in the inclusive range from TYPE_PHOTO to
                // TYPE_AUDIO and drops the rest, so a page position can differ from the item's
                // position in the post's own list.
                if (item != null && item.getType() != null && item.getType() >= TvLargeViewItem.TYPE_PHOTO
                        && item.getType() <= TvLargeViewItem.TYPE_AUDIO) {
                    mItems.add(new TvLargeViewItem(item.getType(), item.getData(), ActivityMgr.isLocal(item),
                            activity.getDes()));
                    mActivityItemList.add(item);
                }
            }
        }
    }

    /**
     * Order matters: initData creates mItems, initItems fills it, initViews reads the first item's
     * description, and initAdapter sets mNeedSelectFirst before attaching the adapter so the first
     * layout selects a page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_view);
        initData();
        initItems();
        initViews();
        initAdapter();
    }

    public final void initViews() {
        mViewRoot = findViewById(R.id.root);
        mLoadingView = findViewById(R.id.view_loading);
        mTvError = findViewById(R.id.tv_error);
        mDesView = findViewById(R.id.view_des);
        mTvDes = findViewById(R.id.tv_des);
        mRecyclerView = findViewById(R.id.auto_play_recyclerview);
        mRecyclerView.setItemAnimator(null);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when nothing is
                // laid out. onHolderChanged then only stops playback and returns. Passing -1 as
                // the previous index marks this as a first selection, which is what makes
                // onHolderChanged load the video itself.
                if (mNeedSelectFirst) {
                    int position = findFirstVisibleItemPosition();
                    onHolderChanged(-1, position, true);
                    mCurrentIndex = position;
                    mNeedSelectFirst = false;
                }

                if (getTotalCount() > 0 && mIsFirstLayout) {
                    mIsFirstLayout = false;
                }
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);
        // A photo page answers from its holder's canScrollHorizontally; video and audio pages
        // always report false.
        mRecyclerView.setOnHorizontalScrollListener(direction -> {
            if (mCurrentHolder instanceof LargeViewPhotoHolder) {
                return ((LargeViewPhotoHolder) mCurrentHolder).canScrollHorizontally(direction);
            }
            return false;
        });
        final LargeViewPagerSnapHelper largeViewPagerSnapHelper = new LargeViewPagerSnapHelper(mRecyclerView,
                mLayoutManager) {
            @Override
            public int getCurrentIndex() {
                return mCurrentIndex;
            }

            @Override
            public void onCurrentKeepIdle(int newIndex) {
                RecyclerView.ViewHolder newHolder = mRecyclerView.findViewHolderForAdapterPosition(newIndex);
                if (newHolder != mCurrentHolder) { // position implied view change
                    onHolderChanged(newIndex, newIndex, true);
                    mCurrentIndex = newIndex;
                } else {  //view not changed
                    if (isVideoShow() && mVideoPlayer != null && !isClickPause && isVideoReady) {
                        mVideoPlayer.play();
                    }
                }
            }

            @Override
            public void onCompletePageChanged(int prevIndex, int newIndex, boolean autoPlay) {
                onHolderChanged(prevIndex, newIndex, autoPlay);
                mCurrentIndex = newIndex;
            }
        };
        largeViewPagerSnapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(largeViewPagerSnapHelper.getOnScrollListener());
        // Applied before an adapter is attached and repeated in initAdapter; mCurrentIndex is
        // still 0 at both points.
        mRecyclerView.scrollToPosition(mCurrentIndex);

        // Without a TvLargeViewItem at mCurrentIndex (initItems left mItems short) no description
        // is shown.
        BaseItem firstItem = ArrayUtils.getItem(mItems, mCurrentIndex);
        setBottomDesc(true, firstItem instanceof TvLargeViewItem ? ((TvLargeViewItem) firstItem).des : null);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, which is the main thread here.
     * It is created lazily by showControlAndAutoHide, and other message codes go to the default
     * handling.
     */
    public final void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_HIDE_CONTROL_VIEW) {
                    hideControlView(true);
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * The observer sets mNeedSelectFirst on every kind of data change, so the next completed
     * layout re-selects the first visible page and restarts its media.
     */
    public final void initAdapter() {
        if (mMediaAdapter == null) {
            mNeedSelectFirst = true;
            mMediaAdapter = new MediaAdapter(mItems, mRecyclerView);
        }
        mMediaAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mNeedSelectFirst = true;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                mNeedSelectFirst = true;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                mNeedSelectFirst = true;
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                mNeedSelectFirst = true;

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                mNeedSelectFirst = true;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                mNeedSelectFirst = true;
            }
        });
        mRecyclerView.setAdapter(mMediaAdapter);
        mRecyclerView.scrollToPosition(mCurrentIndex);
    }

    @Override
    public void onError(int what) {

    }

    /**
     * First it tears down the old page: it clears isClickPause, stops the video and hides its
     * controller and spinner, and stops and drops the audio player so a new one binds to the next
     * audio holder. Then, with autoPlay, it picks up the holder at the new index and sets up video
     * or audio for it.
     */
    public void onHolderChanged(int prevIndex, int newIndex, boolean autoPlay) {
        BTLog.i("BrowserLargeView", "onHolderChanged: " + prevIndex + " -> " + newIndex);
        isClickPause = false;
        if (mVideoPlayer != null) {
            hideControlView(false);
            ViewUtils.setViewGone(mLoadingView);
            mVideoPlayer.stop();
            isVideoReady = false;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.stopPlay();
            mAudioPlayer.hideController();
            mAudioPlayer = null;
        }
        // position invalid
        if (newIndex < 0) {
            return;
        }
        if (mRecyclerView == null || mMediaAdapter == null) {
            return;
        }

        if (autoPlay) {
            mCurrentHolder = mRecyclerView.findViewHolderForAdapterPosition(newIndex);
            if (mCurrentHolder instanceof LargeViewVideoHolder) {
                mSurfaceView = ((LargeViewVideoHolder) mCurrentHolder).getSurfaceView();
                mTextureView = ((LargeViewVideoHolder) mCurrentHolder).getTextureView();
                mAspectRatioLayout = ((LargeViewVideoHolder) mCurrentHolder).getContainer();
                ((LargeViewVideoHolder) mCurrentHolder).showPlayBtn();
                // Recomputed for each video page, so a TextureView forced for an earlier rotated
                // video does not carry over.
                mUseTextureView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                checkVideoPlay(newIndex);
                // The video is loaded and started here only for a first selection, when the
                // previous index is -1.
                if (prevIndex == -1) {
                    loadVideoAt(newIndex, true);
                }
            } else {
                if (mCurrentHolder instanceof LargeViewAudioHolder) {
                    if (mAudioPlayer == null) {
                        initAudioPlayer();
                        initAudioData(newIndex);
                    }
                } else {
                    // The keep-screen-on flag is cleared only for pages that are neither video nor
                    // audio.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        if (getTotalCount() == 0) {
            return;
        }
        // Records whether the latest selection came from a first-selection call: a second -1 call
        // in a row leaves the flag set, and any real previous index clears it.
        if (prevIndex == -1) {
            if (mIsFirstHolderPending) {
                return;
            }
            mIsFirstHolderPending = true;
        } else {
            mIsFirstHolderPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();
        }
    }

    /**
     * Resumes only on a video page and only when the user had not paused it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVideoShow()) {
            if (mVideoPlayer != null && !isClickPause) {
                mVideoPlayer.play();
            }
        }
    }

    /**
     * Takes transient audio focus again only for a video page not paused by the user. onStop
     * abandons it with the same null listener that was used to request it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isVideoShow() && !isClickPause) {
            try {
                if (mAudioManager != null) {
                    mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
        }
    }

    public boolean isVideoShow() {
        return mCurrentHolder instanceof LargeViewVideoHolder;
    }

    public boolean isAudioShow() {
        return mCurrentHolder instanceof LargeViewAudioHolder;
    }

    /**
     * Pending controller-hide messages are dropped before the players go. Any exception from the
     * video player's release is ignored so the audio player is still stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        try {
            if (mVideoPlayer != null) {
                mVideoPlayer.release();
                mVideoPlayer = null;
            }
        } catch (Exception e) {
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.stopPlay();
            mAudioPlayer = null;
        }
    }

    public void pauseMusicService() {
        BroadcastUtils.pauseMusicService();
    }

    /**
     * Adds `second` directly to the player's position, in the same units as getVideoPosition. It
     * does nothing while a seek is pending or at the end. The target is capped 500 before the end:
     * with duration 10000, position 9800 and step 5000, 14800 becomes 9500.
     */
    public void playerForward(long second) {

        if (mVideoPlayer == null || mIsSeeking) {
            return;
        }

        long position = mVideoPlayer.getVideoPosition();
        long duration = mVideoPlayer.getVideoDuration();
        if (position >= duration) {
            return;
        }
        long newPosition = position + second;
        // A duration of 500 or less gets no jump at all.
        if (mVideoPlayer.getVideoDuration() > 500) {
            newPosition = Math.min(mVideoPlayer.getVideoDuration() - 500, newPosition);
            mIsSeeking = true;
            // show controller
            showControlAndAutoHide(true);
            setBottomDesc(false, "");
            // The play state is read before pausing so that seek can restore it. Only the time
            // labels are refreshed here; the seek bar is left for the next onProgress after
            // onSeekDone.
            boolean playing = mVideoPlayer.isPlaying();
            mVideoPlayer.pause();
            mVideoPlayer.seek(newPosition, playing);
            updateProgressAndTime(newPosition, mVideoPlayer.getVideoDuration(), false);
        }
    }

    /**
     * Steps back by at most the current position, so the result never goes below 0: position 3000
     * with step 5000 seeks to 0. At position 0 it does nothing.
     */
    public void playerRewind(long second) {

        if (mVideoPlayer == null) {
            return;
        }


        long position = mVideoPlayer.getVideoPosition();
        if (position <= 0) {
            return;
        }
        long newPosition = position - Math.min(position, second);
        mIsSeeking = true;
        // show controller
        showControlAndAutoHide(true);
        setBottomDesc(false, "");
        boolean playing = mVideoPlayer.isPlaying();
        mVideoPlayer.pause();
        mVideoPlayer.seek(newPosition, playing);
        updateProgressAndTime(newPosition, mVideoPlayer.getVideoDuration(), false);
    }

    /**
     * Shows the description only when auto is true and the text is non-empty. The text is trimmed
     * and given smiley spans. In every other case the view is made INVISIBLE, which keeps its
     * layout space, so callers pass false to hide it during playback and seeks.
     */
    public void setBottomDesc(boolean auto, String desc) {
        if (mTvDes != null) {
            if (auto && !TextUtils.isEmpty(desc)) {
                CharSequence cs = SmileyParser.getInstance().addSmileySpans(this,
                        desc.trim(), false);
                mTvDes.setBTText(cs);
                ViewUtils.setViewVisible(mDesView);
            } else {
                ViewUtils.setViewInVisible(mDesView);
            }
        } else {
            ViewUtils.setViewInVisible(mDesView);
        }
    }

    /**
     * With the URLs cleared, handlePlayError returns false at once. isClickPause keeps onResume
     * and the idle snap callback from starting playback.
     */
    public void setInvalidVideoData() {
        mVideoUrl = null;
        mVideoFallbackUrl = null;
        isClickPause = true;
        if (mVideoPlayer != null) {
            mVideoPlayer.setVideoUrl(Uri.parse(""), null);
        }
    }

    /**
     * Entry 0 of getFileUrl is the primary URL and entry 1 the fallback; the primary is preferred
     * when both exist. When both are null, the page is marked invalid instead.
     */
    public void setVideoUrlAndPlay(FileItem item, boolean play) {
        if (item == null || item.fileData == null) return;
        FileData data = (FileData) item.fileData;
        String videoUrl = null;
        String[] urls = DWImageUrlUtil.getFileUrl(data);
        String videoFallbackUrl = null;
        if (urls != null) {
            videoFallbackUrl = urls[1];
            videoUrl = urls[0];
        }
        if (videoFallbackUrl == null && videoUrl == null) {
            setInvalidVideoData();
            return;
        }
        isH265Video = isH265(data);
        mVideoUri = Uri.parse(videoUrl != null ? videoUrl : videoFallbackUrl);
        mVideoUrl = mVideoUri.toString();
        mVideoFallbackUrl = videoFallbackUrl;
        // Resets the labels to 00:00 and the bar to 0 before the new source loads.
        updateVideoProgress(0, 0);
        mVideoPlayer.setVideoUrl(mVideoUri, videoFallbackUrl);
        if (play) {
            // For H.265 under hardware decoding, an error is counted for this URL before playback
            // starts. onFirstFrameRender calls removeH265ErrorUrl for it, so only attempts that
            // never render a frame stay counted.
            if (isPlayH265ByHardware()) {
                svePlayH265Error();
            }
            mVideoPlayer.play();
        }
    }

    /**
     * Every pending message is removed before a new hide is scheduled, so repeated calls restart
     * the countdown instead of stacking hides.
     */
    public void showControlAndAutoHide(boolean isQuickForwardOrRewind) {
        if (mHandler == null) {
            initHandler();
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }
        showControlView();
        if (isQuickForwardOrRewind) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_VIEW, CLICK_HIDE_CONTROL_DELAY);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_VIEW, AUTO_HIDE_CONTROL_DELAY);
        }
    }

    /**
     * Needs the controller inflated by initPlayer. Any running fade is stopped before the view is
     * made visible.
     */
    public void showControlView() {
        mControllerView.clearAnimation();
        ViewUtils.setViewVisible(mControllerView);
    }

    /**
     * DISABLE and DEFAULT both count as hardware decoding; only PREFER is treated as soft.
     */
    public boolean isPlayH265ByHardware() {
        return this.isH265Video &&
                (mSoftDecodeType == SoftDecodeType.DISABLE || mSoftDecodeType == SoftDecodeType.DEFAULT);
    }

    /**
     * Read, increment and save, keyed by mVideoUrl in the activity manager.
     */
    public void svePlayH265Error() {
        int count = BTEngine.singleton().getActivityMgr().getH265PlayErrorTimes(mVideoUrl);
        count++;
        BTEngine.singleton().getActivityMgr().saveH265PlayErrorTimes(mVideoUrl, count);
    }

    /**
     * Reloads the page at mCurrentIndex on the current player.
     */
    public void videoPrepare(boolean autoPlay) {
        loadVideoAt(mCurrentIndex, autoPlay);
    }

    public final void updatePlayStatusIcon(boolean playing) {
        if (mIvPlayStatus != null) {
            if (!playing) {
                mIvPlayStatus.setImageResource(R.drawable.icon_auto_play_large_view_play);
            } else {
                mIvPlayStatus.setImageResource(R.drawable.icon_auto_play_large_view_pause);
            }
        }
    }

    /**
     * Unlike the seek paths, this also moves the seek bar.
     */
    public final void updateVideoProgress(long currentPosition, long totalDuration) {
        updateProgressAndTime(currentPosition, totalDuration, true);
    }

    /**
     * Assumes the view sits in a FrameLayout, since its params are cast to
     * FrameLayout.LayoutParams. If a view has no params yet, new MATCH_PARENT params are created
     * for it.
     */
    public final void setMatchParent(View v) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);
    }

    /**
     * Needs mVideoPlayer to exist. Only one of the two render views is visible and attached,
     * chosen by mUseTextureView, and the URL is set only after the view is attached.
     */
    public final void loadVideoAt(int position, boolean autoPlay) {
        if (mUseTextureView) {
            ViewUtils.setViewVisible(mTextureView);
            ViewUtils.setViewGone(mSurfaceView);
            mVideoPlayer.setTextureView(mTextureView);
        } else {
            ViewUtils.setViewVisible(mSurfaceView);
            ViewUtils.setViewGone(mTextureView);
            mVideoPlayer.setSurfaceView(mSurfaceView);
        }

        FileItem item = getFileItem(position);
        if (item != null) {
            setVideoUrlAndPlay(item, autoPlay);
        }
    }

    /**
     * Rounds milliseconds to whole seconds and prints mm:ss. For example, 59500 becomes (59500 +
     * 500) / 1000 = 60, which is 01:00, and 125400 becomes 125, which is 02:05. Minutes are not
     * capped, so 6000000 prints as 100:00.
     */
    public final String formatTime(long time) {
        time = (time + 500) / 1000;
        int minute = (int) (time / 60);
        int second = (int) (time % 60);
        String mStr;
        if (minute < 10) {
            mStr = "0" + minute;
        } else {
            mStr = minute + "";
        }
        mStr += ":";
        if (second < 10) {
            mStr += "0" + second;
        } else {
            mStr += "" + second;
        }
        return mStr;
    }

    /**
     * The bar works on a 0 to 1000 scale, matching setMax in initControllerViews. Position 30000
     * of 120000 gives 250. A duration of 0 or less gives 0, and the product is computed in long
     * before the narrowing cast.
     */
    public final void updateProgressAndTime(long position, long duration, boolean updateSeekBar) {
        if (mSeekBar != null && updateSeekBar) {
            int progress = 0;
            if (duration > 0) {
                progress = (int) (position * 1000 / duration);
            }
            mSeekBar.setProgress(progress);
        }
        if (mTvCurrentTime != null) {
            String currentTimeStr = formatTime(position);
            mTvCurrentTime.setText(currentTimeStr);
        }
        if (mTvTotalTime != null) {
            String totalTimeStr = formatTime(duration);
            mTvTotalTime.setText(totalTimeStr);
        }
    }

    /**
     * Uses the same 0 to 1000 scale and skips a total of 0. Local videos pass 1 of 1, which fills
     * the secondary progress to 1000.
     */
    public final void updateBufferProgress(long buffered, long total) {
        if (mSeekBar != null && total > 0) {
            mSeekBar.setSecondaryProgress((int) (buffered * 1000 / total));
        }
    }

    /**
     * Returns true when a recovery has started and false when the caller should show the generic
     * error tip. An empty mVideoUrl, as left by setInvalidVideoData, is never retried. For
     * ExoPlaybackException, the cause is replaced by the typed inner exception so the checks below
     * classify the real failure.
     */
    public final boolean handlePlayError(Exception e) {
        if (TextUtils.isEmpty(mVideoUrl)) {
            return false;
        }
        boolean retry = false;
        boolean hardwareDecode = false;
        boolean networkError = false;
        Throwable cause = e.getCause();
        if (cause instanceof OutOfMemoryError) {
            try {
                ImageCacheMgr.getInstance().releaseHalfCache();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // After an out-of-memory error the image cache is halved and playback is restarted
            // only on the first error. Later ones fall through, and tryFallbackDecode then refuses
            // because the count is no longer zero.
            if (mRetryCount == 0) {
                if (mVideoPlayer != null) {
                    mVideoPlayer.play();
                }
                mRetryCount++;
                return true;
            } else {
                mRetryCount++;
            }
        } else if (e instanceof ExoPlaybackException) {
            ExoPlaybackException exoPlaybackException = (ExoPlaybackException) e;
            if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
                cause = exoPlaybackException.getSourceException();
                // Source errors first try a plain reload of the same URL; classification continues
                // only if that retry is refused.
                if (retryPlayVideo()) {
                    return true;
                }
            } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
                cause = exoPlaybackException.getRendererException();
            } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                cause = exoPlaybackException.getUnexpectedException();
            }
        }

        // A decoder that fails to initialise asks for a decode-mode switch. Parser and cache
        // errors ask for a reload with the same decoder, and socket, timeout and unknown-host
        // errors are never retried.
        if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
            retry = true;
            hardwareDecode = true;
        } else if (cause instanceof ParserException || cause instanceof Cache.CacheException) {
            retry = true;
        } else if (cause instanceof SocketException || cause instanceof SocketTimeoutException
                || cause instanceof UnknownHostException) {
            networkError = true;
        }
        // network errors are not retried; other errors on H.265 videos retry with another decoder
        if (!networkError && isH265(getCurrentFileData())) {
            retry = true;
            hardwareDecode = true;
        }
        return tryFallbackDecode(retry, hardwareDecode);
    }

    /**
     * Allowed only once, and only with a player, params and URL in place. It sets cache mode 0,
     * re-sets both URLs and seeks back to the current position with playback on.
     */
    public final boolean retryPlayVideo() {
        if (mRetryCount == 0 && mVideoPlayer != null && mPlayerParams != null
                && !TextUtils.isEmpty(mVideoUrl)) {
            mPlayerParams.setCacheMode(0);
            mVideoPlayer.setVideoUrl(mVideoUrl, mVideoFallbackUrl);
            mVideoPlayer.seek(mVideoPlayer.getVideoPosition(), true);
            mRetryCount++;
            return true;
        }
        return false;
    }

    /**
     * Retries only once and only for URLs starting with "http", so local files never fall back.
     * Decode-mode flips go DISABLE or DEFAULT to PREFER, and PREFER to DISABLE; any other value
     * stays as it is.
     */
    public final boolean tryFallbackDecode(boolean retry, boolean hardwareDecode) {
        if (retry && mRetryCount == 0 && !TextUtils.isEmpty(mVideoUrl)
                && mVideoUrl.startsWith("http")) {
            mRetryCount++;
            if (hardwareDecode) {
                if (mSoftDecodeType == SoftDecodeType.DISABLE
                        || mSoftDecodeType == SoftDecodeType.DEFAULT) {
                    mSoftDecodeType = SoftDecodeType.PREFER;
                    BTLog.w("VideoPlay", "发现解码器错误，采用优先软解方式播放");
                } else if (mSoftDecodeType == SoftDecodeType.PREFER) {
                    mSoftDecodeType = SoftDecodeType.DISABLE;
                    BTLog.w("VideoPlay", "发现解码器错误，采用只使用硬解方式播放");
                }
                // The player is rebuilt because PlayerParams, which carries the decode type, is
                // only built when a new player is created. mRetryCount is already 1 here, so this
                // new player gets no further retry.
                if (mVideoPlayer != null) {
                    mVideoPlayer.release();
                    mVideoPlayer = null;
                    initPlayer(isH265Video);
                }
            }
            videoPrepare(true);
            return true;
        }
        return false;
    }

    /**
     * Inflates the controller from its ViewStub once and builds the status callback once, and the
     * callback is reused by every player. A player is built only when none exists. On later calls
     * only the cache mode changes, so the h265 argument matters only while mSoftDecodeType is
     * still null.
     */
    public final void initPlayer(boolean h265) {
        if (mControllerView == null) {
            ViewStub vs = findViewById(R.id.vs_player_controller);
            vs.setLayoutResource(R.layout.layout_player_controller);
            mControllerView = vs.inflate();
            initControllerViews();
        }

        if (mPlayStatusCallback == null) {
            initPlayCallback();
        }

        if (mVideoPlayer == null) {
            mPlayerParams = new PlayerParams();
            mPlayerParams.setAutoAdjustSurface(false)
                    .setLoop(true, -1);
            mPlayerParams.setBufferToPlayback(1500);
            mPlayerParams.setAllowCrossProtocolRedirects(true);
            mPlayerParams.setCacheMode(0);
            // The decode type is chosen once per activity, from the first video that builds a
            // player. For example, with 6 recorded H.265 errors an H.265 first video gets PREFER,
            // while with 3 it gets DEFAULT.
            if (mSoftDecodeType == null) {
                if (h265 && mPlayH265ByHardwareErrorNum > 5) {
                    mSoftDecodeType = SoftDecodeType.PREFER;
                } else {
                    mSoftDecodeType = SoftDecodeType.DEFAULT;
                }
            }
            mPlayerParams.setSoftDecodeType(mSoftDecodeType);
            mVideoPlayer = new BTVideoPlayer(this, mPlayerParams);
            mVideoPlayer.setOnPlayStatusCallback(mPlayStatusCallback);
        }

        // Runs on every call, after construction too, so any existing params end up in cache mode
        // 1.
        if (mPlayerParams != null) {
            mPlayerParams.setCacheMode(1);
        }

    }

    /**
     * Builds the callback that turns player events into view state. It hides the error on loading
     * and ready, shows the spinner while loading, and shows the controller with a timed hide on
     * play. It keeps progress and buffer bars in step, routes errors to handlePlayError, and fits
     * the render view to the video's aspect ratio.
     */
    public final void initPlayCallback() {
        mPlayStatusCallback = new SimpleOnPlayStatusCallback() {
            @Override
            public void onLoading() {
                super.onLoading();
                showErrorMessage(false, null);
                ViewUtils.setViewVisible(mLoadingView);
                if (isVideoShow() && mCurrentHolder instanceof LargeViewVideoHolder) {
                    ((LargeViewVideoHolder) mCurrentHolder).hidePlayBtn();
                }
            }

            @Override
            public void onReady() {
                super.onReady();
                isVideoReady = true;
                showErrorMessage(false, null);
                ViewUtils.setViewInVisible(mLoadingView);
                if (mVideoPlayer != null) {
                    long total = mVideoPlayer.getVideoDuration();
                    if (total < 0) {
                        total = 0;
                    }
                    String totalStr = formatTime(total);
                    // mTvTotalTime is non-null here because initPlayer inflates the controller
                    // before the callback is created and registered.
                    mTvTotalTime.setText(totalStr);
                }
            }

            @Override
            public void onPlay() {
                super.onPlay();
                showControlAndAutoHide(false);
                setBottomDesc(false, "");
                showErrorMessage(false, null);
                ViewUtils.setViewInVisible(mLoadingView);
                updatePlayStatusIcon(true);
                if (isVideoShow() && mCurrentHolder instanceof LargeViewVideoHolder) {
                    ((LargeViewVideoHolder) mCurrentHolder).hidePlayBtn();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                updatePlayStatusIcon(false);
                if (isVideoShow() && isClickPause && mCurrentHolder instanceof LargeViewVideoHolder) {
                    ((LargeViewVideoHolder) mCurrentHolder).showPlayBtn();
                }

            }

            @Override
            public void onPause() {
                super.onPause();
                // Seeks pause the player themselves, so the icon is left alone while seeking to
                // avoid flashing the play state.
                if (!mIsSeeking) {
                    updatePlayStatusIcon(false);
                }
                if (isVideoShow() && isClickPause) {
                    if (mCurrentHolder instanceof LargeViewVideoHolder) {
                        ((LargeViewVideoHolder) mCurrentHolder).showPlayBtn();
                    }
                    showControlView();
                    setBottomDesc(false, "");
                }
            }

            @Override
            public void onProgress(long progress, long duration) {
                super.onProgress(progress, duration);
                // Player progress is ignored during a seek so it cannot pull the bar back from the
                // target the user chose.
                if (mIsSeeking) {
                    return;
                }
                updateVideoProgress(progress, duration);
            }

            @Override
            public void onBufferProgress(long bufferedPosition, long duration, int percent) {
                super.onBufferProgress(bufferedPosition, duration, percent);
                // A local URI shows a full buffer, since 1 of 1 maps to 1000.
                if (BTUriUtils.isLocal(mVideoUri)) {
                    updateBufferProgress(1, 1);
                } else {
                    updateBufferProgress(bufferedPosition, duration);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                e.printStackTrace();
                if (!handlePlayError(e)) {
                    DWCommonUtils.showTipInfo(TVLargeViewActivity.this, R.string.err_unknown);
                }
            }

            @Override
            public void onComplete(boolean close) {
                super.onComplete(close);
                ViewUtils.setViewInVisible(mLoadingView);
                // Clearing the URI of a remote video makes the next seek-bar touch reload it with
                // videoPrepare(false).
                if (!BTUriUtils.isLocal(mVideoUri)) {
                    mVideoUri = null;
                }
            }

            @Override
            public void onFirstFrameRender() {
                super.onFirstFrameRender();
                if (isVideoShow() && mCurrentHolder instanceof LargeViewVideoHolder) {
                    ((LargeViewVideoHolder) mCurrentHolder).setThumbStatus(false, true);
                }

                // Once a frame renders under hardware H.265 decoding, the error record for this
                // URL is removed, undoing the count added before play.
                if (isPlayH265ByHardware()) {
                    try {
                        BTEngine.singleton().getActivityMgr().removeH265ErrorUrl(mVideoUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onSeekDone() {
                super.onSeekDone();
                mIsSeeking = false;
            }

            @Override
            public boolean onVideoSizeChanged(int width, int height, int rotationDegrees, float pixelWidthHeightRatio) {
                // A 90 or 270 degree video shown on a SurfaceView triggers a rebuild of the player
                // on a TextureView and a reload with autoplay. isClickPause is held true during
                // the rebuild and cleared after it.
                if (rotationDegrees == 90 || rotationDegrees == 270) {
                    if (!mUseTextureView) {
                        // rotated video: switch to a TextureView and recreate the player
                        mUseTextureView = true;
                        isClickPause = true;
                        mVideoPlayer.stop();
                        mVideoPlayer.release();
                        mVideoPlayer = null;
                        initPlayer(isH265Video);
                        videoPrepare(true);
                        isClickPause = false;
                        return true;
                    }
                }
                if (mAspectRatioLayout != null) {
                    FileData fd = getCurrentFileData();
                    float videoRatio = 0;
                    if (fd != null) {
                        int w = V.toInt(fd.getWidth());
                        int h = V.toInt(fd.getHeight());
                        if (w > 0 && h > 0) {
                            videoRatio = (w * 1.0f) / h;
                        }
                    }
                    // The ratio from the stream is replaced by the width and height in the file
                    // metadata whenever both are positive and the two differ at all. For example,
                    // a stream of 1920 by 1080 at pixel ratio 1 gives about 1.78, but metadata of
                    // 1080 by 1920 wins with 0.5625.
                    float ratio = width * pixelWidthHeightRatio / height;
                    if (videoRatio != 0 && ratio != videoRatio) {
                        ratio = videoRatio;
                    }
                    mAspectRatioLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    mAspectRatioLayout.setAspectRatio(ratio);
                    // Posted so the render view is set to MATCH_PARENT on the UI thread after the
                    // current message, once the aspect layout has taken its new ratio.
                    mAspectRatioLayout.post(() -> {
                        if (mUseTextureView) {
                            setMatchParent(mTextureView);
                        } else {
                            setMatchParent(mSurfaceView);
                        }
                    });
                }
                return true;
            }
        };
    }

    public final void initControllerViews() {
        mIvPlayStatus = mControllerView.findViewById(R.id.iv_play_status);
        mTvCurrentTime = mControllerView.findViewById(R.id.tv_current_time);
        mSeekBar = mControllerView.findViewById(R.id.sb_video_progress);
        mTvTotalTime = mControllerView.findViewById(R.id.tv_total_time);
        // 1000 steps, the same scale used by updateProgressAndTime and updateBufferProgress.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Play state captured when a drag starts, so each seek during the drag restores it.
            boolean wasPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mVideoPlayer != null) {
                    long duration = mVideoPlayer.getVideoDuration();
                    if (duration < 0) {
                        duration = 0;
                    }
                    // Maps the bar value back to a position and keeps it at least 500 before the
                    // end. With duration 10000, value 980 gives 9800, which becomes 9500. With
                    // duration 300, the target is clamped to 0.
                    long newPosition = progress * duration / 1000L;
                    if (duration - newPosition < 500) {
                        newPosition = duration - 500;
                        if (newPosition < 0) {
                            newPosition = 0;
                        }
                    }
                    mVideoPlayer.seek(newPosition, wasPlaying);
                    // Only the labels change while dragging; the bar already sits where the user
                    // put it.
                    if (mIsSeeking) {
                        updateProgressAndTime(newPosition, duration, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsSeeking = true;
                // A remote video cleared by onComplete is reloaded without autoplay before the
                // seek.
                if (mVideoUri == null) {
                    videoPrepare(false);
                }
                if (mVideoPlayer != null) {
                    wasPlaying = mVideoPlayer.isPlaying();
                    mVideoPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback is not resumed here; the seek calls made during the drag already
                // carried wasPlaying.
                mIsSeeking = false;
            }
        });
    }

    /**
     * A null or empty message keeps the previous text and only changes visibility. Hiding uses
     * GONE.
     */
    public final void showErrorMessage(boolean show, String message) {
        if (mTvError != null) {
            if (!TextUtils.isEmpty(message)) {
                mTvError.setText(message);
            }
            if (show) {
                ViewUtils.setViewVisible(mTvError);
            } else {
                ViewUtils.setViewGone(mTvError);
            }
        }
    }
}
