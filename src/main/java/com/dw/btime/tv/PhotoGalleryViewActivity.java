/*
 * A full-screen TV gallery that pages through the photo, video and audio items of a baby's
 * timeline posts and plays video and audio from the remote's keys. onCreate reads the intent
 * extras and finds the post through ActivityMgr. collectItems flattens the items of
 * TVActivityMgr.mActList (or of that post alone) into activityItems, and buildPhotoList turns each
 * one into an ItemPhoto, so both lists share the same index and currentPosition points into both.
 * PhotoPagerAdapter builds a PhotoPageView per entry. Bitmaps load asynchronously and reach their
 * page through deliverBitmap, which matches page tags. Pressing left on the first page or right on
 * the last requests the neighbouring month; the "/acti/get" listener routes the reply by request
 * id to handleLastActivities or onMoreActivity, which merge the posts into mActList and rebuild
 * the pages.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.TVActivityMgr;
import com.dw.btime.media.AudioPlayer;
import com.dw.btime.media.ControllerOverlay;
import com.dw.btime.media.VideoPlayer;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.ExtendedViewPager;
import com.dw.btime.view.GifView;
import com.dw.btime.view.ZoomImageView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives audio player errors, video playback errors and overlay actions. Video and audio players
 * are created on demand, and each is torn down whenever the page changes.
 */
public class PhotoGalleryViewActivity extends BaseActivity
        implements AudioPlayer.OnErrorListener, ControllerOverlay.OnActionListener,
        VideoPlayer.OnVideoPlayErrorListener {
    private static final String TAG = PhotoGalleryViewActivity.class.getSimpleName();
    /**
     * Null whenever no video page is active. Page changes, a cancelled error prompt and a hand-off
     * to an external app all reset it to null, and key handling treats null as "nothing playing".
     */
    private VideoPlayer videoPlayer;
    /**
     * Created lazily on the first center/enter press on an audio page. It is dropped on page
     * change, so each audio page gets a new player.
     */
    private AudioPlayer audioPlayer;
    private View rootView;
    private ExtendedViewPager viewPager;
    /**
     * The bundle from onCreate, passed to VideoPlayer so it can restore playback state written by
     * onSaveInstanceState.
     */
    private Bundle savedState;
    private long babyId = 0;
    /**
     * Starts as the post from the intent and then follows the post of the selected page. PlayTag
     * compares against it to tell whether the loaded audio belongs to the current post.
     */
    private long activityId = 0;
    /**
     * Read from MediaStore.EXTRA_FINISH_ON_COMPLETION. When true, the end of a video closes the
     * activity, and the VideoPlayer is built with its fifth argument false.
     */
    private boolean finishOnCompletion;
    private String localFile; // local file path for video playback
    private String videoUrl; // network url for video playback
    /**
     * Built by loadFileInfo: a file Uri when the local copy exists, otherwise the parsed network
     * url. It keeps its previous value when neither source is usable.
     */
    private Uri videoUri;
    /**
     * True only when the file at localFile exists on disk. An error of type 1 clears it so the
     * next attempt does not rely on the local file.
     */
    boolean localFileReady = false;
    private boolean isAudio = false;
    private boolean isVideo = false;
    private View currentView;
    private ImageView playAudioIcon;
    /**
     * Filled by preparePlayer from the item's data and passed to AudioPlayer.setData. It is
     * overwritten only when the data carries a duration.
     */
    private long duration = 0;
    private Activity currentActivity;
    private TextView descView;
    /**
     * Paths from the "filename" extra, indexed like activityItems. buildPhotoList copies the path
     * at the same index into photo pages only.
     */
    private ArrayList<String> cachedFiles = null;
    // bit flags of the item types shown: 1 photo, 2 video, 4 audio
    private int typeMask = 0x7;
    /**
     * Exactly one entry per activityItems entry, in the same order, so a pager position, a
     * photoList index and an activityItems index all name the same item.
     */
    private List<ActiListItem.ItemPhoto> photoList;
    private PhotoGalleryViewActivity.PhotoPagerAdapter pagerAdapter;
    private List<ActivityItem> activityItems = new ArrayList<ActivityItem>();
    /**
     * A positive value selects the item with that id inside the opened post. Zero or a negative
     * value selects by raw list index -itemId, so 0 means the first item and -2 the third.
     */
    private long itemId;
    /**
     * The index of the page shown, set by collectItems for the requested item and by
     * onPageSelected afterwards. Left/right month moves trigger only at 0 or at
     * photoList.size()-1.
     */
    private int currentPosition;
    private int screenWidth;
    private int screenHeight;
    /**
     * Source path and url for the audio player, chosen by preparePlayer: for a local item the file
     * path with no url, for a remote item the cache path and the download url.
     */
    private String playPath;
    private String playUrl;
    private TVActivityMgr tvActivityMgr;
    /**
     * Set to 3 when a month request is sent and back to 0 when its reply arrives. onKeyDown starts
     * no new month move while it is nonzero.
     */
    private int requestState = 0;
    private BabyData baby = null;

    /**
     * Ids returned by ActivityMgr for the pending forward and backward requests. The message
     * listener compares them with the reply's "requestId" to pick a handler.
     */
    private int moreRequestId = 0;
    private int lastRequestId = 0;

    /**
     * Values of ActivityItem.getType. collectItems and getActivityItems treat a null type as a
     * photo.
     */
    private static final int TYPE_PHOTO = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_AUDIO = 2;

    /**
     * Set from outside through setIsDownloading. While true, dispatchKeyEvent swallows the D-pad
     * and center/enter keys.
     */
    private boolean isDownloading;

    /**
     * One pager page: a zoomable image view, a GIF view and a progress bar. Clicking either image
     * closes the gallery with RESULT_OK.
     */
    class PhotoPageView extends FrameLayout {
        private ZoomImageView imageView;
        private GifView gifView;
        private ProgressBar progressBar;

        public PhotoPageView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.photo_gallery_item, this, true);
            imageView = (ZoomImageView)view.findViewById(R.id.image);
            progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });

            gifView = (GifView)view.findViewById(R.id.gif);
            gifView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });

        }

        /**
         * Parses gsonData into fileData on first use (LocalFileData for local items, FileData
         * otherwise), then fits the stored width and height into the screen. loadBitmapAt uses the
         * resulting display size to request a suitably sized image. If parsing fails, the display
         * size stays as it was.
         */
        private void computeDisplaySize(ActiListItem.ItemPhoto photo) {
            if (photo != null) {
                if (photo.fileData == null) {
                    Gson gson = GsonUtil.createGson();
                    try {
                        if (photo.local) {
                            photo.fileData = gson.fromJson(photo.gsonData,
                                    LocalFileData.class);
                        } else {
                            photo.fileData = gson.fromJson(photo.gsonData,
                                    FileData.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (photo.fileData != null) {
                    int h = 0, w = 0;
                    if (photo.local) {
                        LocalFileData fileData = (LocalFileData)(photo.fileData);
                        h = fileData.getHeight() != null ? fileData.getHeight() : 0;
                        w = fileData.getWidth() != null ? fileData.getWidth() : 0;
                    } else {
                        FileData fileData = (FileData)(photo.fileData);
                        h = fileData.getHeight() != null ? fileData.getHeight() : 0;
                        w = fileData.getWidth() != null ? fileData.getWidth() : 0;
                    }

                    int sizes[] = fitSize(screenWidth, screenHeight, w, h);
                    photo.displayWidth = sizes[0];
                    photo.displayHeight = sizes[1];
                }
            }
        }


        /**
         * Divides both sides by the larger of the two side-to-screen ratios, keeping the aspect
         * ratio and making the image just fit. On a 1920x1080 screen a 4000x3000 image has ratios
         * 2.08 and 2.78 and becomes 1440x1080. A 960x540 image has ratio 0.5 and is scaled up to
         * 1920x1080. If both sides are 0 the ratio is 0, the divisions give NaN and the int cast
         * yields 0x0.
         */
        private int[] fitSize(int dw, int dh, int w, int h) {
            int[] result = new int[2];
            float ratioW = (float)w / dw;
            float ratioH = (float)h / dh;
            float ratio = ratioW > ratioH ? ratioW : ratioH;
            w = (int)(w/ratio);
            h = (int)(h/ratio);

            try {
                result[0] = w;
                result[1] = h;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * The path, not the bitmap, decides the view. For a GIF path the GIF view plays the file
         * and the bitmap is ignored; otherwise the bitmap goes to the zoom view.
         */
        public void setImage(Bitmap b, String path) {
            if (Utils.isGIF(path)) {
                imageView.setVisibility(GONE);
                gifView.setVisibility(VISIBLE);
                showGif(path);
            } else {
                imageView.setVisibility(VISIBLE);
                gifView.setVisibility(GONE);
                showBitmap(b);
            }

        }

        /**
         * Even with a null bitmap the spinner is hidden, so a failed load does not leave it
         * spinning.
         */
        public void showBitmap(Bitmap b) {
            if (imageView != null && b != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(b);
            }
            setLoading(false);
        }

        public void showGif(String path) {
            if (gifView != null) {
                gifView.setImagePath(path);
            }
            setLoading(false);
        }

        /**
         * Used for the cached preview shown before the sized image arrives. CENTER_INSIDE never
         * enlarges it, unlike the FIT_CENTER used for the final bitmap.
         */
        public void showCenterInsideBitmap(Bitmap b) {
            if (imageView != null && b != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(b);
            }
            setLoading(false);
        }

        /**
         * Audio pages have no image data, so they always show this fixed background.
         */
        public void showPlaceholder() {
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(R.drawable.bg_audio_play_tv);
            }
            setLoading(false);
        }

        public void resetImageZoom() {
            if (imageView != null) {
                imageView.resetZoom();
            }
        }

        /**
         * Changes visibility only when it actually differs from the requested state.
         */
        private void setLoading(boolean b) {
            if (progressBar != null) {
                if (b) {
                    if (progressBar.getVisibility() == View.INVISIBLE
                            || progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

    };

    /**
     * Set while the video error prompt is open, so a second error does not open another prompt.
     */
    private boolean isShowingPrompt = false;

    /**
     * Message 1 closes the activity. Video errors post it with a 1000 ms delay, so the tip is
     * visible before the screen closes.
     */
    private Handler finishHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that a VideoPlayer created later, in onCreate or on a key press, can restore
        // from the same bundle.
        savedState = savedInstanceState;
        tvActivityMgr = TVActivityMgr.getInstance(getApplicationContext());

        overridePendingTransition(R.anim.photo_gallery_fade_in, R.anim.photo_gallery_fade_out2);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The raw display size is the box that fitSize scales every photo into.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        Intent intent = getIntent();
        if (intent != null) {
            finishOnCompletion = intent.getBooleanExtra(
                    MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
            // Intent keys: "bid" is the baby, "actId" the post to open, "itemId" the item within
            // it (see the itemId field for how values of zero or below are read).
            babyId = intent.getLongExtra("bid", 0);
            activityId = intent.getLongExtra("actId", 0);
            itemId = intent.getLongExtra("itemId", 0);
            BTEngine engine = BTEngine.singleton();
            baby = engine.getBabyMgr().getBaby(babyId);
            ActivityMgr actMgr = engine.getActivityMgr();
            currentActivity = actMgr.findActivity(babyId, activityId);
            // Without the post there is nothing to anchor the list, so the activity finishes
            // before any layout is set.
            if (currentActivity == null) {
                finish();
                return;
            }


            localFile = intent.getStringExtra("local_file");
            videoUrl = intent.getStringExtra("video_url");
            cachedFiles = intent.getStringArrayListExtra("filename");
        }

        setContentView(R.layout.photo_gallery_view);
        rootView = findViewById(R.id.root);
        viewPager = (ExtendedViewPager)findViewById(R.id.viewpager);
        playAudioIcon = (ImageView)findViewById(R.id.iv_play_audio);
        descView = (TextView) findViewById(R.id.tv_des);
        // Fills activityItems and photoList and sets currentPosition, isVideo and isAudio for the
        // requested item. The steps below depend on those values.
        reloadItems(activityId, itemId);
        refreshAdapter(true);
        // When the opened item is a video, the player is prepared right away; otherwise only the
        // post description is shown.
        if (isVideo) {
            loadFileInfo(currentPosition);
            initVideoPlayer();
        } else {
            setDescription(true, currentActivity.getDes());
        }
        int margin = getResources().getDimensionPixelSize(R.dimen.viewpage_margin);
        viewPager.setPageMargin(margin);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentView is set by the adapter's setPrimaryItem. Until a page has been
                // primary, selection changes are ignored.
                if (currentView != null) {
                    PhotoPageView pageView = null;
                    // Every page the adapter creates is a PhotoPageView, and a failed cast is
                    // swallowed. Resetting zoom stops the previous page's zoom from carrying over.
                    try {
                        pageView = (PhotoPageView)currentView;
                        pageView.resetImageZoom();
                    } catch (Exception e) {

                    }
                    // The audio player is stopped and released so the next center press on the new
                    // page builds a fresh one.
                    if (audioPlayer != null) {
                        if (audioPlayer.isPlaying()) {
                            stopAudio();
                        }
                        audioPlayer.hideController();
                        audioPlayer = null;
                    }
                    // Any active video is destroyed on page change; pressing center on a video
                    // page creates a new player through loadFileInfo.
                    if (videoPlayer != null) {
                        videoPlayer.hideController();
                        videoPlayer.onDestroy();
                        videoPlayer.setViewVisible(false);
                        videoPlayer = null;
                    }
                    // ItemPhoto.type 1 marks an audio page (built as ItemPhoto(1)); type 0 is a
                    // photo or a video, told apart by isVideo.
                    ActiListItem.ItemPhoto item = photoList.get(position);
                    if (item.type == 1) {
                        playAudioIcon.setVisibility(View.VISIBLE);
                        isAudio = true;
                        isVideo = false;
                    } else if (item.type == 0) {
                        isAudio = false;
                        if (item.isVideo) {
                            playAudioIcon.setVisibility(View.VISIBLE);
                            isVideo = true;
                        } else {
                            playAudioIcon.setVisibility(View.GONE);
                            isVideo = false;
                        }
                    }
                    currentPosition = position;
                    // collectItems stamped each item with its post id, which is how a page maps
                    // back to its post when the pages span several posts.
                    activityId = activityItems.get(position).getActid();
                    ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();

                    currentActivity = actMgr.findActivity(babyId, activityId);
                    if (currentActivity != null) {
                        setDescription(true, currentActivity.getDes());
                    }
                    tvActivityMgr.findCurActiPosition(currentActivity);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Shows the page collectItems picked for the requested item.
        viewPager.setCurrentItem(currentPosition);

    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    /**
     * Plays videoUri and localFile, so loadFileInfo must run first for the current position. The
     * fifth argument is the opposite of finishOnCompletion, and completion closes the screen only
     * when that flag is set.
     */
    private void initVideoPlayer() {
        videoPlayer = new VideoPlayer(
                rootView, this, videoUri, savedState,
                finishOnCompletion ? false : true, localFile, true, this) {
            @Override
            public void onCompletion() {
                if (finishOnCompletion) {
                    PhotoGalleryViewActivity.this.finish();
                }
            }
        };
        videoPlayer.setVideoPlayErrorListener(this);
    }

    /**
     * The player has no data yet; preparePlayer must follow before it can play.
     */
    private void initAudioPlayer() {
        audioPlayer = new AudioPlayer(rootView, this);
        audioPlayer.setOnErrorListener(this);
    }

    /**
     * With isRefresh a new adapter is installed, so every page is rebuilt from photoList.
     * Otherwise notifyDataSetChanged also rebuilds every page, because getItemPosition returns
     * POSITION_NONE, and the current page is restored.
     */
    private void refreshAdapter(boolean isRefresh) {
        if (isAudio) {
            playAudioIcon.setVisibility(View.VISIBLE);
        } else {
            playAudioIcon.setVisibility(View.GONE);
        }
        if (pagerAdapter == null || isRefresh) {
            pagerAdapter = new PhotoGalleryViewActivity.PhotoPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Parses the item's data to find what to play: LocalFileData gives a file path and no url,
     * while FileData goes through ImageUrlUtil.getFileUrl, with urls[0] as url and urls[1] as
     * path. Requires audioPlayer to be non-null. It toggles playback: if the loaded tag is for
     * this post and audio is playing, it only stops; otherwise it stops and loads the new source.
     */
    private void preparePlayer(int position) {
        playAudioIcon.setVisibility(View.VISIBLE);
        ActivityItem item = activityItems.get(position);
        Gson gson = GsonUtil.createGson();
        if (item != null && item.getData() != null) {
            String gsonData = item.getData();
            if (ActivityMgr.isLocal(item)) {
                LocalFileData fileData = gson.fromJson(gsonData, LocalFileData.class);
                playPath = fileData.getFilePath();
                playUrl = null;
                if (fileData.getDuration() != null) {
                    duration = fileData.getDuration().intValue();
                }
            } else {
                FileData fileData = gson.fromJson(gsonData, FileData.class);
                String[] urls = ImageUrlUtil.getFileUrl(fileData);
                if (fileData != null && fileData.getDuration() != null) {
                    duration = fileData.getDuration().intValue();
                }
                if (urls != null) {
                    playPath = urls[1];
                    playUrl = urls[0];
                }
            }
        }
        PlayTag tag = (PlayTag)(audioPlayer.getTag());
        // The same post while playing means the press is a stop request.
        if (tag != null && tag.activityId == activityId && audioPlayer.isPlaying()) {
            stopAudio();
        } else {
            stopAudio();
            if (playPath != null) {
                // The tag records the post so the next press can recognise it.
                tag = new PlayTag();
                tag.activityId = activityId;
                audioPlayer.setData(playPath, playUrl, tag, duration);
            }
        }

    }

    /**
     * Chooses the video source for a page. A local item uses its own file path; a remote item uses
     * the cache path urls[1] and the network url urls[0]. localFileReady is set only when the file
     * exists. Requires item.fileData to be parsed already, which buildPhotoList does for video
     * items. An empty local path returns early and leaves videoUri unchanged.
     */
    private void loadFileInfo(int position) {
        localFileReady = false;
        ActiListItem.ItemPhoto item = photoList.get(position);
        if (item.local) {
            LocalFileData fileData = (LocalFileData)item.fileData;
            localFile = fileData.getFilePath();
            if (TextUtils.isEmpty(localFile)) {
                return;
            }
            File file = new File(localFile);
            if (!file.exists()) {
                localFile = null;
            } else {
                localFileReady = true;
            }
        } else {
            String[] urls = ImageUrlUtil.getFileUrl((FileData)item.fileData);
            if (urls != null) {
                localFile = urls[1];
                videoUrl = urls[0];
                File file = new File(localFile);
                if (file.exists()) {
                    localFileReady = true;
                }
            }
        }
        // prefer the local file when it exists, else fall back to the network url
        if ((localFile != null || videoUrl != null) &&
                (localFileReady || videoUrl != null)) {
            videoUri = localFileReady ? Uri.fromFile(new File(localFile)) :
                    Uri.parse(videoUrl);
        }
    }

    /**
     * collectItems appends, so callers that reload after the first time clear activityItems
     * beforehand.
     */
    private void reloadItems(long id, long itemId) {
        collectItems(id, itemId);
        buildPhotoList();
    }

    private void collectItems(long id, long itemId) {
        // The TV timeline's posts, or the post ActivityMgr gave alone when that list doesn't hold
        // it (one tapped on a month list).
        List<Activity> acts = tvActivityMgr.mActList != null && tvActivityMgr.mActList.contains(currentActivity)
                ? tvActivityMgr.mActList : Collections.singletonList(currentActivity);
        // With no current post nothing is collected, and both lists stay empty.
        if (currentActivity != null) {
            for (Activity act : acts) {
                List<ActivityItem> items = act.getItemList();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        ActivityItem item = items.get(i);
                        // Items without an id never get a page.
                        if (item != null && item.getItemid() != null) {
                            int type = 0;
                            if (item.getType() == null) {
                                type = TYPE_PHOTO;
                            } else {
                                type = item.getType();
                            }
                            // With typeMask 0x7 all three types are kept. Clearing a bit would
                            // drop that type from both activityItems and photoList.
                            if ((typeMask & 1) == 1 && type == TYPE_PHOTO ||
                                    (typeMask & 2) == 2 && type == TYPE_VIDEO ||
                                    (typeMask & 4) == 4 && type == TYPE_AUDIO) {
                                // Only the item requested in the opened post sets currentPosition.
                                // Its index is the list size just before it is appended.
                                if (act.getActid() != null && act.getActid() == id) {
                                    if (itemId > 0) {
                                        if (item.getItemid() != null && item.getItemid() == itemId) {
                                            currentPosition = activityItems.size();
                                            if (type == TYPE_VIDEO) {
                                                isVideo = true;
                                                isAudio = false;
                                            } else if (type == TYPE_AUDIO) {
                                                isVideo = false;
                                                isAudio = true;
                                            } else {
                                                isAudio = false;
                                                isVideo = false;
                                            }

                                        }
                                    } else {
                                        // i counts raw positions, including skipped null or
                                        // filtered items. For example, itemId -1 selects items[1]
                                        // even if items[0] was filtered out.
                                        if (i == -itemId) {
                                            currentPosition = activityItems.size();
                                            if (type == TYPE_VIDEO) {
                                                isVideo = true;
                                                isAudio = false;
                                            } else if (type == TYPE_AUDIO) {
                                                isVideo = false;
                                                isAudio = true;
                                            } else {
                                                isAudio = false;
                                                isVideo = false;
                                            }
                                        }
                                    }
                                }
                                // Stamps every item with its post id, which onPageSelected reads
                                // back.
                                item.setActid(act.getActid());
                                activityItems.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The fade-out transition is set after finish so it replaces the default exit animation.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, R.anim.photo_gallery_fade_out);
    }


    /**
     * Creates exactly one ItemPhoto per activityItem so indices stay aligned. Photo and video
     * entries get ids -100, -101, and so on in order; these become page tags that deliverBitmap
     * matches. Audio entries get no id and no data because their page only shows a placeholder.
     */
    private void buildPhotoList() {
        if (photoList != null && !photoList.isEmpty()) {
            photoList.clear();
        }
        if (activityItems == null || activityItems.isEmpty())
            return;

        // The id falls by one for every photo or video page, never for an audio page. Photo,
        // audio, video therefore get -100, none, -101.
        long id = -100;
        for (int i = 0; i < activityItems.size(); i++) {
            ActivityItem item = activityItems.get(i);
            int type = 0;
            if (item.getType() != null) {
                type = item.getType();
            }
            if (type == TYPE_VIDEO) {
                ActiListItem.ItemPhoto p = new ActiListItem.ItemPhoto(0);
                p.isVideo = true;
                p.local = ActivityMgr.isLocal(item);
                p.gsonData = item.getData();
                p.id = id--;
                // Video data is parsed right away because loadFileInfo casts fileData without
                // parsing it.
                if (p.fileData == null) {
                    Gson gson = GsonUtil.createGson();
                    try {
                        if (p.local) {
                            p.fileData = gson.fromJson(p.gsonData,
                                    LocalFileData.class);
                        } else {
                            p.fileData = gson.fromJson(p.gsonData,
                                    FileData.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (p.fileData == null) {
                        // A video whose data cannot be parsed keeps its page as a plain photo
                        // page, so pages still line up with activityItems.
                        p.isVideo = false;
                        // When the opened item is such a video, isVideo is cleared so onCreate
                        // does not build a player for it.
                        if (i == currentPosition) {
                            isVideo = false;
                        }
                    }
                }
                if (photoList == null) {
                    photoList = new ArrayList<ActiListItem.ItemPhoto>();
                }
                photoList.add(p);
            } else if (type == TYPE_PHOTO) {
                ActiListItem.ItemPhoto p = new ActiListItem.ItemPhoto(0);
                p.local = ActivityMgr.isLocal(item);
                p.gsonData = item.getData();
                p.id = id--;
                // cachedFiles is indexed like activityItems, so a photo at index 3 takes the
                // fourth path when the list is long enough.
                if (cachedFiles != null && i >= 0
                        && i < cachedFiles.size()) {
                    p.cachedFile = cachedFiles.get(i);
                }
                if (photoList == null) {
                    photoList = new ArrayList<ActiListItem.ItemPhoto>();
                }
                photoList.add(p);
            } else {//audio
                ActiListItem.ItemPhoto p = new ActiListItem.ItemPhoto(1);
                if (photoList == null) {
                    photoList = new ArrayList<ActiListItem.ItemPhoto>();
                }
                photoList.add(p);
            }
        }
    };

    /**
     * Detaches the adapter and empties the lists. Late bitmap callbacks then find viewPager null
     * in deliverBitmap and do nothing, and any playing media is stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }
        pagerAdapter = null;
        if (photoList != null) {
            photoList.clear();
            photoList = null;
        }
        if (activityItems != null) {
            activityItems.clear();
            activityItems = null;
        }
        if (videoPlayer != null) {
            videoPlayer.onDestroy();
            videoPlayer.setViewVisible(false);
            videoPlayer = null;
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stopPlay();
            }
            audioPlayer.hideController();
            audioPlayer = null;
        }
    }

    /**
     * Reads photoList on every call, so the page count follows whatever buildPhotoList last
     * produced.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private Context context;

        public PhotoPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return photoList == null ? 0 : photoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        /**
         * Builds the page for one entry: a placeholder for audio; for a video, a cached preview
         * and then a thumbnail from loadPhotoBitmap; for a photo, the display size, a cached
         * preview and then loadBitmapAt. A null bitmap means the load is still running, and
         * deliverBitmap fills the page in later by its tag. Each page goes in at child index 0.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            if (position < 0 || position >= photoList.size()) {
                return null;
            }
            ActiListItem.ItemPhoto item = photoList.get(position);
            PhotoPageView imageView = null;
            if (item != null) {
                imageView = new PhotoPageView(context);
                if (item.type == 1) {
                    imageView.showPlaceholder();
                } else if (item.type == 0) {
                    if (item.isVideo) {
                        // The tag must equal item.id, because deliverBitmap finds pages by this
                        // value.
                        imageView.setTag(Long.valueOf(item.id));
                        // Shows any cached non-GIF file right away as a preview while the real
                        // image loads.
                        if (!TextUtils.isEmpty(item.cachedFile)
                                && !Utils.isGIF(item.cachedFile)) {
                            Bitmap bitmap = BTEngine.singleton()
                                    .getImageLoader().getCacheBitmap(item.cachedFile);
                            if (bitmap != null) {
                                imageView.showCenterInsideBitmap(bitmap);
                            }
                        }
                        Bitmap bitmap = loadPhotoBitmap(item);
                        if (bitmap != null) {
                            // loadState 2 means the bitmap is shown; loadPhotoBitmap reads
                            // loadState 1 as a request still pending.
                            item.loadState = 2;
                            imageView.showBitmap(bitmap);
                        }
                    } else {
                        // Must run before loadBitmapAt, which asks for an image of the computed
                        // display size.
                        imageView.computeDisplaySize(item);
                        imageView.setTag(Long.valueOf(item.id));
                        if (!TextUtils.isEmpty(item.cachedFile)
                                && !Utils.isGIF(item.cachedFile)) {
                            Bitmap bitmap = BTEngine.singleton()
                                    .getImageLoader().getCacheBitmap(item.cachedFile);
                            if (bitmap != null) {
                                imageView.showCenterInsideBitmap(bitmap);
                            }
                        }
                        Bitmap bitmap = loadBitmapAt(position);
                        if (bitmap != null) {
                            imageView.setImage(bitmap, item.cachedFile);
                        }
                    }
                }
            }
            if (imageView != null) {
                ((ViewPager)container).addView(imageView, 0);
            }
            return imageView;
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and recreate every page.
         */
        @Override
        public int getItemPosition(Object view) {
            return POSITION_NONE;
        }

        /**
         * The page the pager reports as primary; onPageSelected acts only once this is set.
         */
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            currentView = (View)object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (object != null) {
                ((ViewPager)container).removeView((View)object);
            }
        }
    }

    /**
     * Resolves the image source for a photo page. A local file is requested at the display size; a
     * remote file goes through ImageUrlUtil.getFitinImageUrl, where urls[0] is the url, urls[1]
     * the cache path and, when urls[2] is "larger", urls[4] and urls[5] name a larger cached file
     * and its size. Returns a cached bitmap at once or null with loadState 1 while the listener
     * waits for the result.
     */
    private Bitmap loadBitmapAt(int position) {
        Bitmap bitmap = null;
        if (photoList == null) {
            return null;
        }
        // A position past the end returns null and starts no load.
        if (photoList.size() > 0 && position < photoList.size()) {
            ActiListItem.ItemPhoto item = photoList.get(position);
            int displayWidth = item.displayWidth;
            int displayHeight = item.displayHeight;

            String filePath = null;
            String url = null;

            String largerFile = null;
            int largerSize = 0;

            long fid = 0;
            if (item != null) {
                // Any gsonData containing "http" is not parsed here, so filePath stays null and no
                // image is requested.
                if (TextUtils.isEmpty(item.gsonData) || !item.gsonData.contains("http")) {
                    if (item.fileData == null) {
                        Gson gson = GsonUtil.createGson();
                        try {
                            if (item.local) {
                                item.fileData = gson.fromJson(item.gsonData,
                                        LocalFileData.class);
                            } else {
                                item.fileData = gson.fromJson(item.gsonData,
                                        FileData.class);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (item.fileData == null) {
                            return null;
                        }
                    }
                    if (item.local) {
                        LocalFileData fileData = (LocalFileData)item.fileData;
                        filePath = fileData.getFilePath();
                    } else {
                        FileData fileData = (FileData)item.fileData;
                        fid = fileData.getFid() != null ? fileData.getFid() : 0;
                        // GIFs are requested without fitting, so the file stays a playable GIF.
                        boolean isFit = ImageUrlUtil.isGIF(fileData) ? false : true;
                        String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, displayWidth,
                                displayHeight,
                                isFit);
                        if (urls != null) {
                            url = urls[0];
                            filePath = urls[1];
                            if ("larger".equals(urls[2])) {
                                largerFile = urls[4];
                                largerSize = Integer.parseInt(urls[5]);
                            }
                        }
                    }
                }
            }

            if (filePath == null) {
                return null;
            }
            // The resolved path replaces the preview path, and setImage later uses it for the GIF
            // check.
            item.cachedFile = filePath;
            item.url = url;
            final long id = item.id;
            ImageLoader.OnLoadedListener l = null;
            // The result is passed to the UI thread before touching views, and goes to whichever
            // attached page carries this item's id.
            l = new ImageLoader.OnLoadedListener() {
                @Override
                public void onProgress(String url, int offset, int done) {

                }

                @Override
                public void onLoad(Object tag, final String url, final int width, final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deliverBitmap(id, width, bitmap, url);
                        }
                    });
                }
            };
            // The listener also serves as the load tag, which loadCancel uses in loadPhotoBitmap.
            item.loadTag = l;
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            if (item.local) {
                bitmap = loader.getBitmapFitIn(item.cachedFile, item.url, displayWidth, displayHeight, fid, l, true, item.loadTag);
            } else {
                bitmap = loader.getBitmapFitIn(item.cachedFile, item.url, largerFile, largerSize, fid, l, item.loadTag);
            }

            // A null result means the request is pending; loadState 1 lets loadPhotoBitmap avoid
            // issuing the same request twice.
            if (bitmap == null) {
                item.loadState = 1;
            } else {
                item.loadState = 2;
                item.loadTag = null;
            }
        }
        return bitmap;
    }

    /**
     * Scans only the pages now attached to the pager. A page removed since the request started
     * simply misses the result, and it loads again when recreated.
     */
    private void deliverBitmap(long id, int state, Bitmap bitmap, String urlToCompare) {
        if (viewPager != null) {
            int count = viewPager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewPager.getChildAt(i);
                if (child != null && child instanceof PhotoPageView) {
                    if (child.getTag() != null && (Long)(child.getTag()) == id) {
                        ((PhotoPageView)child).setImage(bitmap, urlToCompare);
                    }
                }
            }
        }
    }

    /**
     * Loads the still image for a video page: a local video file goes through getVideoThumbnail,
     * and a remote one is fetched at the display size like a photo. Parsing failures and a missing
     * path return null without starting a load.
     */
    private Bitmap loadPhotoBitmap(final ActiListItem.ItemPhoto photo) {
        Bitmap bitmap = null;
        if (photo.fileData == null) {
            Gson gson = GsonUtil.createGson();
            try {
                if (photo.local) {
                    photo.fileData = gson.fromJson(photo.gsonData,
                            LocalFileData.class);
                } else {
                    photo.fileData = gson.fromJson(photo.gsonData,
                            FileData.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (photo.fileData == null) {
                return null;
            }
        }
        String filePath = null;
        String url = null;
        String largerFile = null;
        int largerSize = 0;
        long fid = 0;
        int displayWidth = photo.displayWidth;
        int displayHeight = photo.displayHeight;
        if (photo.local) {
            LocalFileData fileData = (LocalFileData)photo.fileData;
            filePath = fileData.getFilePath();
        } else {
            FileData fileData = (FileData)photo.fileData;
            fid = fileData.getFid() != null ? fileData.getFid() : 0;
            boolean isFit = ImageUrlUtil.isGIF(fileData) ? false : true;
            String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, displayWidth,
                    displayHeight, isFit);
            if (urls != null) {
                url = urls[0];
                filePath = urls[1];
                if ("larger".equals(urls[2])) {
                    largerFile = urls[4];
                    largerSize = Integer.parseInt(urls[5]);
                }
            }
        }

        if (filePath == null) {
            return null;
        }
        ImageLoader loader = BTEngine.singleton().getImageLoader();
        // loadState 1 means an earlier request is still pending. With the same path it returns
        // null and lets that request deliver. With a different path it cancels the old request and
        // starts again.
        if (photo.loadState == 1) {
            if (filePath.equals(photo.cachedFile)) {
                //request is not changed. no need to reload.
                return null;
            } else {
                loader.loadCancel(photo.loadTag);
                photo.loadTag = null;
                photo.loadState = 0;
            }
        }
        // Stores the source so a later call can compare paths.
        photo.cachedFile = filePath;
        photo.url = url;
        final long id = photo.id;
        ImageLoader.OnLoadedListener l = null;
        l = new ImageLoader.OnLoadedListener() {
            @Override
            public void onProgress(String url, int offset, int done) {

            }

            @Override
            public void onLoad(Object tag, final String url, final int width, final Bitmap bitmap) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deliverBitmap(id, width, bitmap, url);
                    }
                });

            }

        };
        photo.loadTag = l;
        if (photo.local) {
            bitmap = loader.getVideoThumbnail(photo.cachedFile, fid, l, photo.loadTag);
        } else {
            bitmap = loader.getBitmapFitIn(photo.cachedFile, photo.url,
                    largerFile, largerSize, fid, l, photo.loadTag);
        }

        if (bitmap == null) {
            photo.loadState = 1;
        } else {
            photo.loadState = 2;
            photo.loadTag = null;
        }
        return bitmap;
    }


    /**
     * Runs before onKeyDown. While a download runs, it consumes the D-pad and center/enter keys.
     * During playback, left and right rewind or fast-forward and are consumed, so the pager never
     * sees them and does not turn.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (isDownloading) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isDownloading) {
                        return true;
                    }
                    if (videoPlayer != null &&
                            videoPlayer.isPlaying() == true) {
                        videoPlayer.rewind();
                        return true;
                    } else if (audioPlayer != null &&
                            audioPlayer.isPlaying() == true) {
                        audioPlayer.rewind();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isDownloading) {
                        return true;
                    }
                    if (videoPlayer != null &&
                            videoPlayer.isPlaying() == true) {
                        videoPlayer.fastForward();
                        return true;
                    } else if (audioPlayer != null &&
                            audioPlayer.isPlaying() == true) {
                        audioPlayer.fastForward();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Up/down go to the video player if one exists, otherwise to the audio player. Left on the
     * first page and right on the last page load the neighbouring month, but only when no video is
     * playing and no request is pending. Center/enter starts or controls the current media.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (videoPlayer != null) {
                    // The break inside the branch keeps the audio player from also getting the key
                    // while a video player exists.
                    handle = videoPlayer.onKeyDown(keyCode, event);
                    break;
                }
                if (audioPlayer != null) {
                    handle = audioPlayer.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (videoPlayer != null &&
                       videoPlayer.isPlaying() == true) {
                    break;
                }
                // Left moves to the previous month only from the first page; on other pages the
                // pager handles the key.
                if (currentPosition != 0) {
                    break;
                }
                if (requestState != 0) {
                    break;
                }
                moveToPreviousMonth(false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (videoPlayer != null &&
                    videoPlayer.isPlaying() == true) {
                    break;
                }
                // Right moves to the next month only from the last page.
                if (currentPosition != photoList.size()-1) {
                    break;
                }
                if (requestState != 0) {
                    break;
                }
                moveToNextMonth(false);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (isAudio) {
                    // The first press both creates the player and forwards the key, so one press
                    // starts playback.
                    if (audioPlayer == null) {
                        initAudioPlayer();
                        preparePlayer(currentPosition);
                    }
                    audioPlayer.onKeyDown(keyCode, event);
                } else if (isVideo) {
                    // With no player, the first press prepares the source and creates the player;
                    // later presses go to the player.
                    if (videoPlayer == null) {
                        loadFileInfo(currentPosition);
                        initVideoPlayer();
                        if (videoPlayer != null) {
                            videoPlayer.onResume();
                        }
                    } else {
                        videoPlayer.onKeyDown(keyCode, event);
                    }
                }
                break;
            default:
                handle = super.onKeyDown(keyCode, event);
                break;
        }
        return handle;
    }

    /**
     * Back finishes on key up with RESULT_OK and the fade-out transition.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishWithResult();
                break;
            default:
                handle = super.onKeyUp(keyCode, event);
                break;
        }
        return handle;
    }

    /**
     * Trims the text and adds smiley spans before showing it. An empty or null text hides the
     * view, as does visible false.
     */
    private void setDescription(boolean visible, String text) {
        if (descView != null) {
            if (visible) {
                if (!TextUtils.isEmpty(text)) {
                    CharSequence des = SmileyParser.getInstance().addSmileySpans(this, text.trim(), false);
                    descView.setText(des, TextView.BufferType.NORMAL);
                    descView.setVisibility(View.VISIBLE);
                } else {
                    descView.setVisibility(View.GONE);
                }
            } else {
                descView.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Requires audioPlayer to be non-null; both callers have already created it.
     */
    private void stopAudio() {
        audioPlayer.stopPlay();
    }

    /**
     * Attached to the audio player's data so preparePlayer can tell whether the loaded sound
     * belongs to the current post.
     */
    static class PlayTag {
        long activityId;

        private PlayTag() {
        }
    }

    /**
     * Dialog 256 is the wait dialog; it is made non-cancelable each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 256:
                dialog.setCancelable(false);
                break;
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException when the dialog was never shown, and that case
     * is ignored.
     */
    protected void hideWaitDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException ex) {
        }
    }

    protected void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    /**
     * Audio errors are reported to the user through CommonUI.showError with the player's type.
     */
    @Override
    public void onError(int type) {
        CommonUI.showError(PhotoGalleryViewActivity.this, type);
    }

    /**
     * Runs on the UI thread. With the network up and error type 1, the local copy is marked not
     * ready and the user is offered an external player. With no network, a network tip shows and
     * the screen closes after 1000 ms. Any other error shows a retry tip and closes the same way.
     */
    @Override
    public void onVideoPlayError(final int errorType, int extra) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (Utils.networkIsAvailable(PhotoGalleryViewActivity.this) &&
                        errorType == 1) {
                    localFileReady = false;
                    showVideoErrorPrompt();
                } else if (!Utils.networkIsAvailable(PhotoGalleryViewActivity.this)) {
                    CommonUI.showTipInfo(PhotoGalleryViewActivity.this, R.string.err_network);
                    finishHandler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    CommonUI.showTipInfo(PhotoGalleryViewActivity.this, R.string.err_video_unkown_try_again);
                    finishHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        });
    }

    private void showVideoErrorPrompt() {
        // The flag keeps a second error prompt from stacking over the first. It is cleared on OK
        // or cancel, or at once when the prompt is turned off.
        if (!isShowingPrompt) {
            isShowingPrompt = true;
            final Config config = BTEngine.singleton().getConfig();
            // When the user has turned the prompt off, the external app opens directly with no
            // dialog.
            if (config.isPromptInVideoError()) {
                LayoutInflater inflater = LayoutInflater.from(PhotoGalleryViewActivity.this);
                View v = inflater.inflate(R.layout.custom_video_play_error_dialog, null);
                CheckBox cb = (CheckBox) v.findViewById(R.id.cb_isShow);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking the box turns the prompt off for later errors, since the config
                        // stores the opposite of the box.
                        config.setPromptInVideoError(!isChecked);
                    }
                });
                BTDialog.showCommonDialogTV(PhotoGalleryViewActivity.this,
                        R.string.str_prompt, 0,  v, true, R.string.str_ok, 0,
                        new BTDialog.OnDlgClickListenerTV() {
                            @Override
                            public void onPositiveClick() {
                                isShowingPrompt = false;
                                openWithExternalApp();
                            }

                            @Override
                            public void onNegativeClick() {
                            }

                            // Cancelling tears the player down and restores the play icon and the
                            // post description.
                            @Override
                            public void onCancel() {
                                isShowingPrompt = false;
                                if (videoPlayer != null) {
                                    videoPlayer.hideController();
                                    videoPlayer.onDestroy();
                                    videoPlayer.setViewVisible(false);
                                    videoPlayer = null;
                                    playAudioIcon.setVisibility(View.VISIBLE);
                                    if (currentActivity != null) {
                                        setDescription(true, currentActivity.getDes());
                                    }
                                }
                            }
                        });
            } else {
                isShowingPrompt = false;
                openWithExternalApp();
            }
        }


    }

    /**
     * Hands the video to another app with ACTION_VIEW. It prefers the local file when it exists,
     * otherwise uses the network url, and takes the MIME type from the chosen path. If starting
     * the activity fails, the exception is ignored and the in-app player stays as it was. On
     * success, the two broadcasts go out and the in-app player is torn down.
     */
    private void openWithExternalApp() {
        if (TextUtils.isEmpty(localFile) && TextUtils.isEmpty(videoUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = TextUtils.isEmpty(localFile) ? null : new File(localFile);
        Uri uri;
        String mineType;
        if (file != null && file.exists()) {
            uri = Uri.fromFile(new File(localFile));
            mineType = Utils.getMimeType(localFile);
        } else {
            if (!TextUtils.isEmpty(videoUrl)) {
                uri = Uri.parse(videoUrl);
                mineType = Utils.getMimeType(videoUrl);
            } else {
                return;
            }
        }
        intent.setDataAndType(uri, mineType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            Utils.sendGestureBroadcast(PhotoGalleryViewActivity.this, false);
            Utils.sendAdScreenBroadcast(PhotoGalleryViewActivity.this, true);
            if (videoPlayer != null) {
                videoPlayer.hideController();
                videoPlayer.onDestroy();
                videoPlayer.setViewVisible(false);
                videoPlayer = null;
                playAudioIcon.setVisibility(View.VISIBLE);
                if (currentActivity != null) {
                    setDescription(true, currentActivity.getDes());
                }
            }
        } catch (ActivityNotFoundException anfe) {
        } catch (Exception e) {
        }
    }


    /**
     * Overlay back actions do nothing here; the back key is handled in onKeyUp.
     */
    @Override
    public void onBack() {

    }

    @Override
    protected void onResume() {
        // The video player resumes before the base class resumes, mirroring onPause.
        if (videoPlayer != null) {
            videoPlayer.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (videoPlayer != null) {
            videoPlayer.onPause();
        }
        // Audio is paused, not stopped, so it can go on from the same point.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pauseAudio();
            }
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Video state is saved only for a video page with a live player; the bundle returns
        // through savedState into the next VideoPlayer.
        if (isVideo && videoPlayer != null) {
            videoPlayer.onSaveInstanceState(outState);
        }
    }

    /**
     * Asks for more posts in the year and month stored in the manager. requestState 3 blocks
     * further month moves until the reply is handled.
     */
    private void requestMoreActivities() {
        moreRequestId = BTEngine.singleton().getActivityMgr().requestMoreActivity(babyId,
                "baby", tvActivityMgr.mYearToFindMoreData, tvActivityMgr.mMonthToFindMoreData);
        requestState = 3;
    }

    /**
     * Clears mHasLastMoreActi and reloads the list for the manager's stored year and month. The
     * reply comes back under moreRequestId and is handled by onMoreActivity.
     */
    private void refreshActivities() {
        tvActivityMgr.mHasLastMoreActi = false;
        moreRequestId = BTEngine.singleton().getActivityMgr().refreshActivityList(baby.getBID(),
                "baby", tvActivityMgr.mYearToFindMoreData, tvActivityMgr.mMonthToFindMoreData);
        requestState = 3;
    }

    /**
     * An empty reply while on the last page moves on through moveToNextMonth(true). A non-empty
     * reply is appended after the existing posts, actiPosition is set to the first new post's
     * index, and the gallery reopens at that post's first shown item. Example: with 5 posts held
     * and 3 returned, they go in at 5, 6 and 7, and actiPosition is 5.
     */
    public void onMoreActivity(List<Activity> acts) {
        if ((acts == null || acts.isEmpty()) && currentPosition == photoList.size() - 1) {
            moveToNextMonth(true);
            return;
        }
        if (acts == null || acts.isEmpty()) {
            return;
        }
        if (tvActivityMgr.mActList == null) {
            tvActivityMgr.mActList = new ArrayList<Activity>();
        }
        int actPos = 0;
        if (tvActivityMgr.mActList.size() > 0) {
            actPos = tvActivityMgr.mActList.size();
        }
        tvActivityMgr.actiPosition = actPos;
        if (actPos < 0) {
            actPos = 0;
        }
        if (acts != null) {
            int index = actPos;
            for (int i = 0; i < acts.size(); i++) {
                Activity editActi = acts.get(i);
                tvActivityMgr.mActList.add(index, editActi);
                index++;
            }
        }
        currentActivity = acts.get(0);
        if (currentActivity != null) {
            setDescription(true, currentActivity.getDes());
        }
        activityId = currentActivity.getActid();
        // The first item that passes typeMask becomes the target, so the pages open at the start
        // of the new post.
        itemId = getActivityItems(currentActivity).get(0).getItemid();
        // Cleared because collectItems appends to this list.
        if (activityItems != null) {
            activityItems.clear();
        }
        reloadItems(activityId, itemId);
        refreshAdapter(true);
        viewPager.setCurrentItem(currentPosition);
        // The reply may have come from local data while offline, so the offline prompt is shown.
        if (!Utils.networkIsAvailable(PhotoGalleryViewActivity.this)) {
            CommonUI.showOffLinePrompt(this);
        }

    }

    /**
     * Asks for posts of the manager's current year and month. isShow is passed through to
     * ActivityMgr unchanged.
     */
    private void requestLastActivities(boolean isShow) {
        lastRequestId = BTEngine.singleton().getActivityMgr().requestLastActivity(babyId, "baby", tvActivityMgr.mCurYear, tvActivityMgr.mCurMonth, isShow);
        requestState = 3;
    }

    /**
     * An empty reply while on the first page moves back through moveToPreviousMonth(true).
     * Otherwise the reply is sorted with sortActivityList and placed before the existing posts,
     * and the gallery opens at the last reply post's last shown item, the one just before the old
     * first page.
     */
    private void handleLastActivities(List<Activity> acts) {
        if ((acts == null || acts.isEmpty()) && currentPosition == 0) {
            moveToPreviousMonth(true);
            return;
        }
        if (acts == null || acts.isEmpty()) {
            return;
        }
        if (tvActivityMgr.mActList == null) {
            tvActivityMgr.mActList = new ArrayList<Activity>();
        }
        ArrayList<Activity> tempItems = new ArrayList<Activity>();
        if (acts != null && !acts.isEmpty()) {
            acts = tvActivityMgr.sortActivityList(acts);
            for (int i = 0; i < acts.size(); i++) {
                tempItems.add(acts.get(i));
            }
        }
        if (tvActivityMgr.mActList.size() > 0) {
            tempItems.addAll(tvActivityMgr.mActList);
        }
        tvActivityMgr.mActList = tempItems;
        currentActivity = acts.get(acts.size() - 1);
        if (currentActivity != null) {
            setDescription(true, currentActivity.getDes());
        }
        activityId = currentActivity.getActid();
        List<ActivityItem> items = getActivityItems(currentActivity);
        itemId = items.get(items.size() - 1).getItemid();
        if (activityItems != null) {
            activityItems.clear();
        }
        reloadItems(activityId, itemId);
        refreshAdapter(true);
        viewPager.setCurrentItem(currentPosition);
        if (!Utils.networkIsAvailable(PhotoGalleryViewActivity.this)) {
            CommonUI.showOffLinePrompt(this);
        }

    }

    /**
     * Returns the items that pass typeMask, or null when there are none. The list read is
     * currentActivity's; callers pass currentActivity, so the two are the same, and the argument
     * is only checked for null.
     */
    private List<ActivityItem> getActivityItems(Activity activity) {
        List<ActivityItem> items = currentActivity.getItemList();
        if (activity != null && items != null && !items.isEmpty()) {
            List<ActivityItem> list = new ArrayList<ActivityItem>();
            for (ActivityItem item: items) {
                int type = 0;
                if (item.getType() == null) {
                    type = TYPE_PHOTO;
                } else {
                    type = item.getType();
                }
                if ((typeMask & 1) == 1 && type == TYPE_PHOTO ||
                        (typeMask & 2) == 2 && type == TYPE_VIDEO ||
                        (typeMask & 4) == 4 && type == TYPE_AUDIO) {
                    list.add(item);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Listens for "/acti/get" replies and routes each by its "requestId" to the backward or
     * forward handler, resetting requestState first. When the reply is OK and the network is up,
     * the returned count is compared with "count": for example, 20 of 20 sets the has-more flag,
     * so the next move asks for more of the same month instead of stepping to another. A reply
     * with no result object only resets requestState.
     */
    @Override
    public void onRegisterMessageReceiver() {
        super.onRegisterMessageReceiver();
        BTMessageLooper.OnMessageListener 	 mMessageListener = new BTMessageLooper.OnMessageListener() {
            public void onMessage(Message msg) {
                Bundle data = msg.getData();
                int id = data.getInt("requestId", 0);
                if (lastRequestId != 0 && lastRequestId == id) {
                    requestState = 0;
                    ActivityListRes res = (ActivityListRes) msg.obj;
                    if (res != null) {
                        List<Activity> acts = res.getList();
                        int total = data.getInt("count", 0);
                        if (BaseActivity.isMessageOK(msg)) {
                            if (acts != null && Utils.networkIsAvailable(PhotoGalleryViewActivity.this)) {
                                tvActivityMgr.mHasLastMoreActi = acts.size() >= total;
                            }
                        }
                        handleLastActivities(acts);
                    }
                } else if (moreRequestId != 0 && moreRequestId == id) {
                    requestState = 0;
                    ActivityListRes res = (ActivityListRes) msg.obj;
                    if (res != null) {
                        List<Activity> acts = res.getList();
                        int total = data.getInt("count", 0);
                        if (BaseActivity.isMessageOK(msg)) {
                            if (acts != null && Utils.networkIsAvailable(PhotoGalleryViewActivity.this)) {
                                tvActivityMgr.mHasMoreActi = acts.size() >= total;
                            }
                        }
                        onMoreActivity(acts);
                    }
                }
            }
        };
        registerMessageReceiver("/acti/get", mMessageListener);
    }

    /**
     * getChoosedItemDate runs first with the current post's time. If the manager still has more
     * posts, it asks for them. Otherwise it steps with findNextMonth, a second time when
     * isCheckNext is set, and a result whose [1] is 0 or less means no later month, so a tip is
     * shown. A valid month becomes both the current month and the month to fetch before
     * refreshActivities runs.
     */
    private void  moveToNextMonth(boolean isCheckNext) {
        int[] nextYM = null;
        tvActivityMgr.getChoosedItemDate(currentActivity.getActiTime());
        if (tvActivityMgr.mHasMoreActi) {
            tvActivityMgr.mHasMoreActi = false;
            requestMoreActivities();
        } else {
            nextYM = tvActivityMgr.findNextMonth(tvActivityMgr.mCurYear, tvActivityMgr.mCurMonth);
            if (isCheckNext && nextYM[1] > 0) {
                nextYM = tvActivityMgr.findNextMonth(nextYM[0], nextYM[1]);
            }
            if (nextYM[1] > 0) {
                tvActivityMgr.mCurYear = nextYM[0];
                tvActivityMgr.mCurMonth = nextYM[1];
                tvActivityMgr.mYearToFindMoreData = tvActivityMgr.mCurYear;
                tvActivityMgr.mMonthToFindMoreData = tvActivityMgr.mCurMonth;
                refreshActivities();
            } else {
                CommonUI.showTipInfo(PhotoGalleryViewActivity.this, R.string.tv_timeline_last_acti);
            }
        }
    }

    /**
     * The mirror of moveToNextMonth using findLastMonth and requestLastActivities(true). Only
     * mCurYear and mCurMonth are updated, because the backward request reads those fields.
     */
    private void moveToPreviousMonth(boolean isCheckNext) {
        int[] lastYM = null;
        tvActivityMgr.getChoosedItemDate(currentActivity.getActiTime());
        if (tvActivityMgr.mHasLastMoreActi) {
            tvActivityMgr.mHasLastMoreActi = false;
            requestLastActivities(false);
        } else {
            lastYM = tvActivityMgr.findLastMonth(tvActivityMgr.mCurYear, tvActivityMgr.mCurMonth);
            if (isCheckNext && lastYM[1] > 0) {
                lastYM = tvActivityMgr.findLastMonth(lastYM[0], lastYM[1]);
            }
            if (lastYM[1] > 0) {
                tvActivityMgr.mCurYear = lastYM[0];
                tvActivityMgr.mCurMonth = lastYM[1];
                requestLastActivities(true);
            } else {
                CommonUI.showTipInfo(PhotoGalleryViewActivity.this, R.string.tv_timeline_first_acti);
            }

        }
    }

    @Override
    protected void onStart() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Transient audio focus is requested with no listener while the screen is visible and
        // given up in onStop.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        super.onStop();
    }

}
