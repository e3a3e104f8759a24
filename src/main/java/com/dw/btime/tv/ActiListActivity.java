/*
 * Base screen for lists of activity rows (photos, a video or audio, with comments and quick likes)
 * and stat rows held in mItems and shown in mListView. Subclasses fill mItems and decide which
 * rows are activities or stats through isActivity and isStat. When scrolling stops, startImageLoad
 * starts loads for rows on screen and cancels them for rows off screen, and each finished load
 * returns on the UI thread to onActiImageLoaded or onStatImageLoaded, which find the row again by
 * its id. The class also plays one audio clip at a time, fills each activity's day and festival
 * label in mergeDays, and posts comments and quick likes, both guarded by the base class's
 * mIsCreating flag.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.ImageLoader.OnLoadedListener;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.media.AudioPlayer;
import com.dw.btime.media.AudioPlayer.OnErrorListener;
import com.dw.btime.util.DateUtils;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.ActiListItem.ActCommentItem;
import com.dw.btime.view.ActiListItem.ItemPhoto;
import com.dw.btime.view.ActiListItem.QuickLikeItem;
import com.dw.btime.view.ActiListItemView;
import com.dw.btime.view.ActiListItemView.OnAudioPlayListener;
import com.dw.btime.view.ActiListItemView.OnCommentClickListener;
import com.dw.btime.view.ActiListItemView.OnPhotoClickListener;
import com.dw.btime.view.ActiListItemView.OnShowOperListener;
import com.dw.btime.view.ActiStatItemView;
import com.dw.btime.view.ActiStatItemView.StatItem;
import com.dw.btime.view.Common;
import com.dw.btime.view.Common.Item;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listener interfaces let the list item views, the scroll events and the audio player call
 * back into this screen, and each callback finds its row in mItems by activity id.
 */
public class ActiListActivity extends AddActiCommentBaseActivity implements OnScrollListener,
        OnErrorListener, OnAudioPlayListener, OnCommentClickListener, OnPhotoClickListener,
        OnShowOperListener {
    /**
     * Tag handed to the AudioPlayer when playback starts, so that playAudio can read back which
     * activity's clip is playing and stop it if the same row is tapped again.
     */
    public static class ActiAudioHolder {
        long actId;

        protected ActiAudioHolder() {
        }
    }
    /**
     * One player serves the whole screen, so starting a clip for one row first stops the clip of
     * any other row.
     */
    protected AudioPlayer mAudioPlayer;

    /**
     * Rows in adapter order, without the ListView's header views. Row i is on screen when i lies
     * in [firstVisible - headerCount, firstVisible - headerCount + childCount), and its view is
     * then child i - firstVisible + headerCount. The list stays null until a subclass sets it, and
     * every method here checks for that.
     */
    protected List<Item> mItems = null;
    /**
     * Screen size in pixels and density, read once in onCreate and not updated afterwards in this
     * class.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected float mDensity;

    /**
     * Pixel sizes from dimension resources, kept for subclasses that lay out the activity content.
     */
    protected int mActiLeftMargin;
    protected int mActiRightMargin;
    protected int mActiPhotoSpace;

    protected ListView mListView;
    protected TextView mViewAllTv;

    /**
     * Reflective handles set only by init on API levels 14 and 15. On other levels, or when a
     * lookup fails, they stay null and releaseDisplayList does nothing.
     */
    private Field displayListField;
    private Field bitmapsField;
    private Method invalidateMethod;
    private Method clearMethod;
    /**
     * Reference date for mergeDays: day counts and birthday festivals are measured from it.
     */
    protected Date mBirthday;

    /**
     * True while the list is being dragged or is flinging, false once it goes idle. Set only in
     * onScrollStateChanged.
     */
    protected boolean mIsScroll = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pixel size of the default display as reported when the screen is created.
        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mDensity = metrics.density;
        Resources res = getResources();
        mActiLeftMargin = res.getDimensionPixelSize(
                R.dimen.time_line_content_left_margin);
        mActiRightMargin = res.getDimensionPixelSize(
                R.dimen.time_line_content_right_margin);
        mActiPhotoSpace = res.getDimensionPixelSize(
                R.dimen.time_line_photo_margin);

        // Player errors go to onError, which shows them as an error message.
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.setOnErrorListener(this);

    }

    /**
     * Only children currently attached to the list are told about the font change. Activity rows
     * and stat rows each have their own onFontChange.
     */
    @Override
    protected void onFontChanged() {
        if (mListView != null) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child instanceof ActiListItemView) {
                    ((ActiListItemView)child).onFontChange();
                } else if (child instanceof ActiStatItemView) {
                    ((ActiStatItemView)child).onFontChange();
                }
            }
        }
    }

    /**
     * The touch listener returns true for every event, so the view consumes all touches, and a
     * press (ACTION_DOWN) hides it.
     */
    protected void initCommentViewAll() {
        mViewAllTv = (TextView)findViewById(R.id.view_all);
        if (mViewAllTv != null) {
            mViewAllTv.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setCommentViewAllVisible(false, null);
                        break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The visibility checks make repeated calls harmless: the fade plays only on a real change,
     * and the text is set only when the view goes from hidden to shown.
     */
    protected void setCommentViewAllVisible(boolean show, String text) {
        if (mViewAllTv != null) {
            if (show) {
                if (mViewAllTv.getVisibility() == View.INVISIBLE
                        || mViewAllTv.getVisibility() == View.GONE) {
                    mViewAllTv.setText(text);
                    mViewAllTv.startAnimation(
                            AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                    mViewAllTv.setVisibility(View.VISIBLE);
                }
            } else {
                if (mViewAllTv.getVisibility() == View.VISIBLE) {
                    mViewAllTv.startAnimation(
                            AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                    mViewAllTv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The layout listener runs on every layout pass. It stores in mHeightDiff how much taller the
     * root view is than the content view, and when that gap is 100 pixels or less while
     * mExpressionShow is set, it shows the expression panel.
     */
    protected void initRoot() {
        final View contentView = findViewById(R.id.bt_content);
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    mHeightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                    if(mHeightDiff <= 100 && mExpressionShow) {
                        setExpressionVisible(true);
                    }
                }
             });
        }
    }

    /**
     * The adapter is detached before pending image loads are cancelled, so no row view gets a
     * bitmap after this point through a bound adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListView != null) {
            mListView.setAdapter(null);
        }
        stopImageLoad();
    }

    /**
     * Audio stops as soon as the screen is no longer visible, not only when it is destroyed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAudio();
    }

    /**
     * Walks every descendant depth first, releasing each child's display list before descending
     * into it.
     */
    private void releaseChildDisplayLists(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child != null) {
                releaseDisplayList(child);
                if (child instanceof ViewGroup) {
                    releaseChildDisplayLists((ViewGroup) child);
                }
            }
        }
    }

    // Invalidates the view's hidden display list and clears its bitmaps through reflection
    private void releaseDisplayList(View view) {
        // Each reflective step catches its own exceptions, so a failed step only skips the steps
        // that depend on its result. Bitmaps are cleared only after a display list was found.
        Field displayListField = this.displayListField;
        Field bitmapsField = this.bitmapsField;
        Method invalidateMethod = this.invalidateMethod;
        Method clearMethod = this.clearMethod;

        if (displayListField != null && invalidateMethod != null) {
            Object mDisplayList = null;
            try {
                mDisplayList = displayListField.get(view);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (mDisplayList != null) {
                try {
                    invalidateMethod.invoke(mDisplayList);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (bitmapsField != null && clearMethod != null) {
                    Object mBitmaps = null;
                    try {
                        mBitmaps = bitmapsField.get(mDisplayList);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (mBitmaps != null) {
                        try {
                            clearMethod.invoke(mBitmaps);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after mListView is assigned, because the recycler listener is attached only when
     * the list exists. The reflective lookups happen only on API 14 and 15. Any exception leaves
     * the remaining handles null.
     */
    protected void init() {
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {

                displayListField = View.class.getDeclaredField("mDisplayList");
                Class<?> GLES20DisplayList = Class.forName("android.view.GLES20DisplayList");
                invalidateMethod = GLES20DisplayList.getDeclaredMethod("invalidate");
                bitmapsField = GLES20DisplayList.getDeclaredField("mBitmaps");
                // List.clear is public, so unlike the other three handles it needs no
                // setAccessible call.
                clearMethod = List.class.getDeclaredMethod("clear");

                displayListField.setAccessible(true);
                invalidateMethod.setAccessible(true);
                bitmapsField.setAccessible(true);

            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (mListView != null) {
            // When a row moves to the scrap heap, its image slots 0 through 8 are set to null, so
            // scrapped views hold no bitmaps until they are bound again.
            mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    if (view instanceof ActiListItemView) {
                        for (int i = 0; i < 9; i++) {
                            ((ActiListItemView)view).setImage(null, i);
                        }
                        view.destroyDrawingCache();
                        // Same API levels as the reflective setup in init, the only levels where
                        // the handles can be non-null.
                        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
                            releaseDisplayList(view);
                            releaseChildDisplayLists((ViewGroup) view);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread, posted by the listener made in loadImage. It acts only on the first
     * activity row with a matching actId, and only while that image is still in load state 1. A
     * load that was cancelled, or reset to 0 meanwhile, is ignored.
     */
    private void onActiImageLoaded(final long actId, final int picIndex, final int error,
            final Bitmap bitmap) {
        if (mItems == null || mListView == null) {
            return;
        }

        for (int i = 0; i < mItems.size(); i++) {
            if (isActivity(mItems.get(i).type)) {
                ActiListItem item = (ActiListItem)mItems.get(i);
                if (item != null && item.actId == actId) {
                    // Video rows (actiType 1) have a single thumbnail slot in item.video. Photo
                    // rows need picIndex to be inside photoList.
                    if (item.actiType == 1 ? item.video != null
                            : picIndex >= 0 && item.photoList.size() > picIndex) {
                        ItemPhoto ip = null;
                        if (item.actiType == 1) {
                            ip = item.video;
                        } else {
                            ip = item.photoList.get(picIndex);
                        }
                        // States used here: 1 loading, 2 shown, 0 to be loaded again. State 3 is
                        // set when no bitmap arrives and the error is not -1.
                        if (ip.loadState == 1) {
                            int count = mListView.getHeaderViewsCount();
                            int start = mListView.getFirstVisiblePosition();
                            int rcount = mListView.getChildCount();
                            ip.loadTag = null;
                            if (bitmap != null) {
                                ip.loadState = 2;
                                // Example: with 1 header, first visible position 3 and 5 children,
                                // rows 2 to 6 are on screen, and row 4 is child 4 - 3 + 1 = 2.
                                if (i >= start - count && i < start - count + rcount) {
                                    View view = mListView.getChildAt(i - start + count);
                                    if (view instanceof ActiListItemView) {
                                        ((ActiListItemView)view).setImage(bitmap, picIndex);
                                    }
                                } else {
                                    // The row scrolled away before the bitmap arrived. Resetting
                                    // to 0 lets startImageLoad request the image again when the
                                    // row comes back.
                                    ip.loadState = 0;
                                }
                            } else {
                                // Error -1 resets to 0. Any other error is marked 3.
                                // startImageLoad reloads every state except 1 and 2, so both are
                                // requested again on the next idle pass over a visible row.
                                if (error == -1) {
                                    ip.loadState = 0;
                                } else {
                                    ip.loadState = 3;
                                }
                            }
                        }
                    }
                    // Stops at the first row with this actId, whether or not an image was updated.
                    break;
                }
            }
        }
    }

    /**
     * Same flow as onActiImageLoaded for stat rows, matched by sid. Stat rows have no video slot,
     * so picIndex must fall inside photoList.
     */
    private void onStatImageLoaded(final long sid, final int picIndex, final int error,
            final Bitmap bitmap) {
        if (mItems == null || mListView == null) {
            return;
        }

        for (int i = 0; i < mItems.size(); i++) {
            if (isStat(mItems.get(i).type)) {
                StatItem item = (StatItem)mItems.get(i);
                if (item != null && item.sid == sid) {
                    if (picIndex >= 0 && item.photoList.size() > picIndex) {
                        ItemPhoto ip = null;
                        ip = item.photoList.get(picIndex);
                        if (ip.loadState == 1) {
                            int count = mListView.getHeaderViewsCount();
                            int start = mListView.getFirstVisiblePosition();
                            int rcount = mListView.getChildCount();
                            ip.loadTag = null;
                            if (bitmap != null) {
                                ip.loadState = 2;
                                if (i >= start - count && i < start - count + rcount) {
                                    View view = mListView.getChildAt(i - start + count);
                                    if (view instanceof ActiStatItemView) {
                                        ((ActiStatItemView)view).setImage(bitmap, picIndex);
                                    }
                                } else {
                                    ip.loadState = 0;
                                }
                            } else {
                                if (error == -1) {
                                    ip.loadState = 0;
                                } else {
                                    ip.loadState = 3;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns false here, so without an override every loop over mItems skips all rows and no
     * activity-row behavior happens.
     */
    protected boolean isActivity(int type) {
        return false;
    }

    /**
     * Returns false here. Subclasses that show stat rows must override it for their images to
     * load.
     */
    protected boolean isStat(int type) {
        return false;
    }

    /**
     * Hook for opening an activity's detail screen. It does nothing here, so a comment tap that
     * asks for the comment bar has no effect unless overridden.
     */
    protected void toActivityDetail(long actId, boolean showCommentBar) {
    }

    /**
     * Clears isAfterMore on every comment of the item and returns true if at least one was set, so
     * the caller knows the row needs redrawing. Returns false for a null item or a missing or
     * empty comment list.
     */
    public boolean updateAfterMoreComment(ActiListItem item) {
        boolean update = false;

        if (item == null || item == null ||
                item.commentList == null || item.commentList.isEmpty()) {
            return update;
        }

        update = false;
        for (int i = 0; i < item.commentList.size(); i++) {
            ActCommentItem ci = item.commentList.get(i);
            if (ci != null && ci.isAfterMore) {
                update = true;
                ci.isAfterMore = false;
            }
        }
        return update;
    }

    /**
     * Returns 0 here. This value is passed as the bid to ActivityMgr lookups, to the gallery
     * intent and to the comment and like owner names.
     */
    @Override
    protected long getCurrentBid() {
        return 0;
    }

    @Override
    protected void setMainBottomBarVisiable(boolean visiable) {

    }

    /**
     * The position argument is ignored: the list only scrolls smoothly by offset pixels, at a
     * duration of 0.
     */
    @Override
    protected void scrollToPosition(int position, int offset) {
        if (mListView != null) {
            mListView.smoothScrollBy(offset, 0);
        }
    }

    /**
     * Year and month are passed to ActivityMgr when likes and comments are added or removed. Both
     * are 0 in this class.
     */
    @Override
    protected int getYear() {
        return 0;
    }

    @Override
    protected int getMonth() {
        return 0;
    }

    @Override
    protected boolean isTimeline() {
        return true;
    }

    /**
     * Called after a comment or quick like is added locally. It does nothing here, so the adapter
     * is refreshed only if a subclass overrides it.
     */
    @Override
    protected void notifyDataChanged() {
    }

    /**
     * Linear search: finds the activity row with actId, then the comment whose cid equals replyId.
     * Returns null if there is no match in either.
     */
    @Override
    protected ActCommentItem getActCommentItem(long actId, long replyId) {
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);
                if (item != null && isActivity(item.type)
                        && ((ActiListItem) item).actId == actId) {
                    ActiListItem i2 = (ActiListItem) item;
                    if (i2.commentList != null) {
                        for (int j = 0; j < i2.commentList.size(); j++) {
                            if (i2.commentList.get(j) != null
                                    && i2.commentList.get(j).cid == replyId) {
                                return i2.commentList.get(j);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a bitmap when the loader can give one at once. Otherwise it returns null and the
     * image arrives later through onActiImageLoaded. For video rows picIndex is not used to choose
     * the slot.
     */
    protected Bitmap loadImage(ActiListItem item,
            final int picIndex, boolean multiImage) {
        if (item.actiType == 1) {
            if (item.video == null) {
                return null;
            }
        } else {
            if (item.photoList.size() <= 0 || picIndex >= item.photoList.size()) {
                return null;
            }
        }

        ItemPhoto ip = null;
        if (item.actiType == 1) {
            ip = item.video;
        } else {
            ip = item.photoList.get(picIndex);
        }

        // fileData is parsed lazily from gsonData, as LocalFileData for local files and FileData
        // for server files. A failed parse leaves it null, so the method returns null and tries to
        // parse again on the next call.
        if (ip.fileData == null) {
            Gson gson = GsonUtil.createGson();
            try {
                if (ip.local) {
                    ip.fileData = gson.fromJson(ip.gsonData, LocalFileData.class);
                } else {
                    ip.fileData = gson.fromJson(ip.gsonData, FileData.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ip.fileData == null) {
                return null;
            }
        }

        String filePath = null;
        String fileUrl = null;
        int imgWidth = 0;
        int imgHeight = 0;
        long fid = 0;

        int width = ip.displayWidth;
        int height = ip.displayHeight;
        // Used only for photo rows with several photos and no audio. The image's own size is read,
        // and if it exceeds the display box in either direction, Utils.getFitOutSize picks the
        // target width and height.
        if (multiImage) {
            if (ip.local) {
                LocalFileData fd = (LocalFileData)ip.fileData;
                if (fd.getHeight() != null) {
                    imgHeight = fd.getHeight();
                }
                if (fd.getWidth() != null) {
                    imgWidth = fd.getWidth();
                }
            } else {
                FileData fd = (FileData)ip.fileData;
                if (fd.getHeight() != null) {
                    imgHeight = fd.getHeight();
                }
                if (fd.getWidth() != null) {
                    imgWidth = fd.getWidth();
                }
                if (fd.getFid() != null) {
                    fid = fd.getFid();
                }
            }
            if (imgWidth > 0 && imgHeight > 0 && (imgWidth > width || imgHeight > height)) {
                int[] size = Utils.getFitOutSize(imgWidth, imgHeight, width, height);
                width = size[0];
                height = size[1];
            }
        }

        // For server files, getFitinImageUrl returns the URL in [0] and the local cache path in
        // [1]. When [2] is "larger", entry [4] and the height in [5] are also passed to the
        // loader. A non-numeric [5] throws NumberFormatException out of this method.
        int origHeight = 0;
        String origFile = null;
        if (ip.local) {
            LocalFileData fd = (LocalFileData)ip.fileData;
            filePath = fd.getFilePath();
        } else {
            FileData fd = (FileData)ip.fileData;
            if (fd.getFid() != null) {
                fid = fd.getFid();
            }
            String[] fileInfo = ImageUrlUtil.getFitinImageUrl(fd, width, height, true);
            if (fileInfo != null) {
                fileUrl = fileInfo[0];
                filePath = fileInfo[1];
                if ("larger".equals(fileInfo[2])) {
                    origFile = fileInfo[4];
                    origHeight = Integer.parseInt(fileInfo[5]);
                }
            }
        }

        Bitmap bitmap = null;
        if (filePath != null) {
            final ImageLoader loader = BTEngine.singleton().getImageLoader();
            // If a load for the same cached path is already running, nothing is started and null
            // is returned. A running load for a different path is cancelled and reset before the
            // new one begins.
            if (ip.loadState == 1) {
                // 和已经load的为同一个图片
                if (filePath.equals(ip.cachedFile)) {
                    return null;
                }

                loader.loadCancel(ip.loadTag);
                ip.loadTag = null;
                ip.loadState = 0;
            }

            ip.cachedFile = filePath;
            ip.url = fileUrl;
            final long actId = item.actId;
            // The listener keeps only actId and picIndex, not the item, so the result is matched
            // by id even if mItems changed meanwhile. It posts to the UI thread because
            // onActiImageLoaded touches views.
            OnLoadedListener listener = new OnLoadedListener() {
                public void onLoad(Object tag, final String filePath, final int error,
                        final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onActiImageLoaded(actId, picIndex, error, bitmap);
                        }
                    });
                }

                @Override
                public void onProgress(String filePath, int current, int total) {
                }
            };
            // The listener object also serves as the load tag that loadCancel takes to cancel this
            // request later.
            ip.loadTag = listener;
            // Local video rows get a thumbnail from the video file, local photos are decoded to
            // fit width and height, and server files are fetched through the URL together with the
            // original file details.
            if (ip.local) {
                if (item.actiType == 1) {
                    bitmap = loader.getVideoThumbnail(ip.cachedFile,
                            fid, listener, ip.loadTag);
                } else {
                    bitmap = loader.getBitmapFitIn(ip.cachedFile, ip.url,
                            width, height, fid, listener, true, ip.loadTag);
                }
            } else {
                bitmap = loader.getBitmapFitIn(ip.cachedFile, ip.url,
                        origFile, origHeight, fid, listener, ip.loadTag);
            }
            // A null result means the load is pending (state 1, tag kept for cancelling). A bitmap
            // means it came straight from the loader (state 2, tag cleared).
            if (bitmap == null) {
                ip.loadState = 1;
            } else {
                ip.loadState = 2;
                ip.loadTag = null;
            }
        }
        return bitmap;
    }

    /**
     * Stat-row version of loadImage. It has no check for a load already running and no multi-image
     * sizing, and it uses getBitmapFitOut with the photo's display size. Results come back through
     * onStatImageLoaded.
     */
    protected Bitmap loadStatImage(StatItem item,
            final int picIndex) {
        if (item == null || item.photoList.size() <= 0 || picIndex >= item.photoList.size()) {
            return null;
        }

        ItemPhoto ip = item.photoList.get(picIndex);
        if (ip.fileData == null) {
            Gson gson = GsonUtil.createGson();
            try {
                if (ip.local) {
                    ip.fileData = gson.fromJson(ip.gsonData, LocalFileData.class);
                } else {
                    ip.fileData = gson.fromJson(ip.gsonData, FileData.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ip.fileData == null) {
                return null;
            }
        }

        String filePath = null;
        String fileUrl = null;
        long fid = 0;

        int width = ip.displayWidth;
        int height = ip.displayHeight;
        if (ip.local) {
            LocalFileData fd = (LocalFileData)ip.fileData;
            filePath = fd.getFilePath();
        } else {
            FileData fd = (FileData)ip.fileData;
            if (fd.getFid() != null) {
                fid = fd.getFid();
            }
            String[] fileInfo = ImageUrlUtil.getFitinImageUrl(fd, width, height, true);
            if (fileInfo != null) {
                fileUrl = fileInfo[0];
                filePath = fileInfo[1];
            }
        }

        Bitmap bitmap = null;
        if (filePath != null) {
            ip.cachedFile = filePath;
            ip.url = fileUrl;
            final long sid = item.sid;
            OnLoadedListener listener = new OnLoadedListener() {
                public void onLoad(Object tag, final String filePath, final int error,
                        final Bitmap bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onStatImageLoaded(sid, picIndex, error, bitmap);
                        }
                    });
                }

                @Override
                public void onProgress(String filePath, int current, int total) {
                }
            };
            final ImageLoader loader = BTEngine.singleton().getImageLoader();
            ip.loadTag = listener;
            bitmap = loader.getBitmapFitOut(ip.cachedFile, ip.url,
                    width, height, fid, listener, ip.loadTag, true);
            if (bitmap == null) {
                ip.loadState = 1;
            } else {
                ip.loadState = 2;
                ip.loadTag = null;
            }
        }
        return bitmap;
    }

    /**
     * Called when scrolling goes idle. Rows on screen get loads started for images not already
     * loading (1) or shown (2). Rows off screen have pending loads cancelled and their state
     * reset, so they load again when they return. Any exception in the pass is swallowed.
     */
    protected void startImageLoad() {
        try {
            if (mListView != null && mItems != null) {
                int count = mListView.getHeaderViewsCount();
                int start = mListView.getFirstVisiblePosition();
                int rcount = mListView.getChildCount();
                ImageLoader loader = BTEngine.singleton().getImageLoader();
                for (int i = 0; i < mItems.size(); i++) {
                    Item item = mItems.get(i);
                    if (isActivity(item.type)) {
                        ActiListItem i2 = (ActiListItem)item;
                        if (i2.video != null || i2.photoList.size() > 0) {
                            // Same on-screen test as in onActiImageLoaded. The child view is then
                            // cast without a type check.
                            if (i >= start - count && i < start - count + rcount) {
                                if (i2.video != null) {
                                    if ((i2.video.loadState != 1) && (i2.video.loadState != 2)) {
                                        Bitmap bitmap = loadImage(i2, 0, false);
                                        if (bitmap != null) {
                                            // The bitmap was returned at once from the loader, so
                                            // it is set on the view here instead of through the
                                            // listener.
                                            i2.video.loadState = 2;
                                            i2.video.loadTag = null;
                                            View view = mListView.getChildAt(i - start + count);
                                            ((ActiListItemView) view).setImage(bitmap, 0);
                                        }
                                    }
                                } else {
                                    // Several photos and no audio: loadImage then sizes each image
                                    // from its own dimensions.
                                    boolean multiImage = i2.photoList.size() > 1 && !ActiListItemView.hasAudio(i2);
                                    int displayNum = i2.photoList.size();
                                    // A row with audio shows only its first photo, so only index 0
                                    // is loaded or cancelled.
                                    if (ActiListItemView.hasAudio(i2)) {
                                        displayNum = 1;
                                    }
                                    for (int j = 0; j < i2.photoList.size(); j++) {
                                        if (j >= displayNum) {
                                            break;
                                        }
                                        ItemPhoto ip = i2.photoList.get(j);
                                        if ((ip.loadState != 1) && (ip.loadState != 2)) {
                                            Bitmap bitmap = loadImage(i2, j, multiImage);
                                            if (bitmap != null) {
                                                ip.loadState = 2;
                                                ip.loadTag = null;
                                                View view = mListView.getChildAt(i - start + count);
                                                ((ActiListItemView) view).setImage(bitmap, j);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (i2.video != null) {
                                    if (i2.video.loadState == 1) {
                                        // The state is reset only when loadCancel reports success.
                                        // A load that cannot be cancelled stays in state 1, and
                                        // its result lands in onActiImageLoaded, which resets it
                                        // to 0 because the row is off screen.
                                        if (loader.loadCancel(i2.video.loadTag)) {
                                            i2.video.loadState = 0;
                                            i2.video.loadTag = null;
                                        }
                                    } else {
                                        // Any state other than loading, including shown, goes back
                                        // to 0, so the image is requested again when the row comes
                                        // back on screen.
                                        i2.video.loadState = 0;
                                        i2.video.loadTag = null;
                                    }
                                } else {
                                    int displayNum = i2.photoList.size();
                                    if (ActiListItemView.hasAudio(i2)) {
                                        displayNum = 1;
                                    }
                                    for (int j = 0; j < i2.photoList.size(); j++) {
                                        if (j >= displayNum) {
                                            break;
                                        }
                                        ItemPhoto ip = i2.photoList.get(j);
                                        if (ip.loadState == 1) {
                                            if (loader.loadCancel(ip.loadTag)) {
                                                ip.loadState = 0;
                                                ip.loadTag = null;
                                            }
                                        } else {
                                            ip.loadState = 0;
                                            ip.loadTag = null;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (isStat(item.type)) {
                        StatItem i2 = (StatItem)item;
                        if (i2.photoList.size() > 0) {
                            if (i >= start - count && i < start - count + rcount) {
                                for (int j = 0; j < i2.photoList.size(); j++) {
                                    ItemPhoto ip = i2.photoList.get(j);
                                    if ((ip.loadState != 1) && (ip.loadState != 2)) {
                                        Bitmap bitmap = loadStatImage(i2, j);
                                        if (bitmap != null) {
                                            ip.loadState = 2;
                                            ip.loadTag = null;
                                            View view = mListView.getChildAt(i - start + count);
                                            ((ActiStatItemView) view).setImage(bitmap, j);
                                        }
                                    }
                                }
                            } else {
                                for (int j = 0; j < i2.photoList.size(); j++) {
                                    ItemPhoto ip = i2.photoList.get(j);
                                    if (ip.loadState == 1) {
                                        if (loader.loadCancel(ip.loadTag)) {
                                            ip.loadState = 0;
                                            ip.loadTag = null;
                                        }
                                    } else {
                                        ip.loadState = 0;
                                        ip.loadTag = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e){}
    }

    /**
     * Cancels pending loads of every row, on screen or not. Photo states go back to 0 whatever
     * loadCancel returns, while the video state is reset only when cancelling succeeds. Images
     * already shown (state 2) keep their state.
     */
    protected void stopImageLoad() {
        if (mItems != null) {
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);
                if (isActivity(item.type)) {
                    ActiListItem i2 = (ActiListItem)item;
                    if (i2.video != null || i2.photoList.size() > 0) {
                        if (i2.video != null) {
                            if (i2.video.loadState == 1) {
                                if (loader.loadCancel(i2.video.loadTag)) {
                                    i2.video.loadState = 0;
                                    i2.video.loadTag = null;
                                }
                            } else {
                                i2.video.loadTag = null;
                            }
                        } else {
                            int displayNum = i2.photoList.size();
                            if (ActiListItemView.hasAudio(i2)) {
                                displayNum = 1;
                            }
                            for (int j = 0; j < i2.photoList.size(); j++) {
                                if (j >= displayNum) {
                                    break;
                                }
                                ItemPhoto ip = i2.photoList.get(j);
                                if (ip.loadState == 1) {
                                    loader.loadCancel(ip.loadTag);
                                    ip.loadState = 0;
                                    ip.loadTag = null;
                                }
                            }
                        }
                    }
                } else if (isStat(item.type)) {
                    StatItem i2 = (StatItem)item;
                    if (i2.photoList.size() > 0) {
                        for (int j = 0; j < i2.photoList.size(); j++) {
                            ItemPhoto ip = i2.photoList.get(j);
                            if (ip.loadState == 1) {
                                loader.loadCancel(ip.loadTag);
                                ip.loadState = 0;
                                ip.loadTag = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Images load only when the list goes idle, so rows that pass by during a drag or fling start
     * no loads. Both scroll states also hide the operation bar.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            mIsScroll = false;
            startImageLoad();
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            mIsScroll = true;
            setOperBarVisible(false, true);
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mIsScroll = true;
            setOperBarVisible(false, true);
            break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Progress above 100 is clamped to 100. The view is looked up at the row's child index; for a
     * row off screen that index is out of range, getChildAt returns null and nothing is updated.
     */
    protected void changeAudioProgress(int progress, long actId) {
        if (mItems != null && mListView != null) {
            if (progress > 100) {
                progress = 100;
            }
            int count = mListView.getHeaderViewsCount();
            int start = mListView.getFirstVisiblePosition();
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);
                if (item != null && isActivity(item.type)
                        && ((ActiListItem)item).actId == actId) {
                    View view = mListView.getChildAt(i - start + count);
                    if (view != null && view instanceof ActiListItemView) {
                        try {
                            ActiListItemView itemView = (ActiListItemView) view;
                            itemView.setAudioProgress(progress);
                        } catch (ClassCastException e) {
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called by the AudioPlayer set up in onCreate.
     */
    @Override
    public void onError(int errCode) {
        CommonUI.showError(this, errCode);
    }

    @Override
    public void onAudioPlay(long actId, String audioUrl, String path) {
        playAudio(actId, audioUrl, path);
    }

    /**
     * Works as a toggle: tapping the row whose clip is playing stops it. Otherwise any current
     * clip stops, and a new one starts only when url is non-null, tagged with this actId.
     */
    private void playAudio(long actId, String url, String filePath) {
        ActiAudioHolder holder = (ActiAudioHolder)mAudioPlayer.getTag();
        if (holder != null && holder.actId == actId &&
                mAudioPlayer.isPlaying()) {
            stopAudio();
        } else {
            stopAudio();
            if (url != null) {
                holder = new ActiAudioHolder();
                holder.actId = actId;
                mAudioPlayer.startPlay(url, filePath, holder);
            }
        }
    }

    private void stopAudio() {
        mAudioPlayer.stopPlay();
    }

    /**
     * Returns the first label that applies, or null. Checks in order: solar birthday in a later
     * year, lunar birthday in a later lunar year, solar festival, lunar festival, Father's Day,
     * Mother's Day, lunar special date, and the eve of the lunar new year.
     */
    private String getBirthdayFestival(Date birth, Date date) {
        String festivalName = null;
        if (birth == null || date == null) {
            return festivalName;
        }

        Calendar solarBirth = DateUtils.calendarInstance();
        solarBirth.setTime(birth);
        int byear = solarBirth.get(Calendar.YEAR);
        int bday = solarBirth.get(Calendar.DAY_OF_MONTH);
        int bmonth = solarBirth.get(Calendar.MONTH) + 1;

        Calendar solarDate = DateUtils.calendarInstance();
        solarDate.setTime(date);
        int year = solarDate.get(Calendar.YEAR);
        int day = solarDate.get(Calendar.DAY_OF_MONTH);
        int month = solarDate.get(Calendar.MONTH) + 1;

        // Example: same month and day three years after birth gives date_birth formatted with 3.
        // The same day in the birth year does not match, because the year must be greater.
        if (month == bmonth && day == bday && year > byear) {
            festivalName = getString(R.string.date_birth, (year - byear));
            return festivalName;
        }

        long[] lunarDate = null;
        // The lunar arrays are read as year [0], month [1] and day [2], matching the order of the
        // arguments passed to calLunarDate.
        long [] lunarBirth = DateUtils.calLunarDate(byear, bmonth, bday);
        lunarDate = DateUtils.calLunarDate(year, month, day);
        if (lunarBirth != null && lunarDate != null) {
            if (lunarBirth[1] == lunarDate[1] && lunarBirth[2] == lunarDate[2] &&
                    lunarDate[0] > lunarBirth[0]) {
                festivalName = getString(R.string.lunar_birth);
                return festivalName;
            }
        }

        String solar = DateUtils.getSolarFestival(this, year, month, day);
        if (solar == null) {
            String lunar = null;
            if (lunarDate != null) {
                lunar = DateUtils.getLunarFestival(this, lunarDate);
                festivalName = lunar;
            }
            if (lunar == null) {
                if (DateUtils.isFatherDay(solarDate)) {
                    festivalName = getString(R.string.father_day);
                } else if (DateUtils.isMotherDay(solarDate)) {
                    festivalName = getString(R.string.mother_day);
                } else {
                    festivalName = DateUtils.getLunarSpecialDate(this, year, month, day);
                    if (festivalName == null) {
                        // From lunar month 12, day 28 onward, the next solar day is converted. If
                        // that day is lunar 1/1, today is the eve. This moves solarDate forward,
                        // which is safe only because no later check reads it.
                        if (lunarDate != null && lunarDate[1] == 12 && lunarDate[2] >= 28) {
                            solarDate.add(Calendar.DATE, 1);
                            long[] ld = DateUtils.calLunarDate(solarDate.get(Calendar.YEAR),
                                    solarDate.get(Calendar.MONTH) + 1, solarDate.get(Calendar.DATE));
                            if (ld != null && ld[1] == 1 && ld[2] == 1) {
                                festivalName = DateUtils.getChuxi(this);
                            }
                        }
                    }
                }
            }
        } else {
            festivalName = solar;
        }

        return festivalName == null ? null : festivalName;
    }

    /**
     * Sets days and the festival label on every activity row that has a time. Rows up to 730 days
     * old, or any age when the config turns on day display, get a day or month label. Older rows
     * get full months, a festival or the weekday. Rows under 1 day get a festival or the weekday.
     * Exceptions are swallowed, so a failure stops labeling the remaining rows.
     */
    protected void mergeDays() {
        try {
            if (mItems == null) {
                return;
            }
    
            boolean showDays = BTEngine.singleton().getConfig().isActShowDays();
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);
                if (isActivity(item.type)) {
                    ActiListItem aitem = (ActiListItem) item;
                    if (aitem != null && aitem.time != null) {
                        int days = Utils.calculateDay(mBirthday, aitem.time);
                        aitem.days = days;
                        // Example: 45 days with getFullMonths returning null gives
                        // str_timelinestatis_days with 45. 12000 days with showDays on and no
                        // month label gives "9999+".
                        if (days >= 1) {
                            if (days <= 730 || showDays) {
                                if (days == 30) {
                                    aitem.festival = getString(R.string.str_babyinfo_30days);
                                } else if (days == 100) {
                                    aitem.festival = getString(R.string.str_timelinestatis_days100);
                                } else {
                                    aitem.festival = Utils.getFullMonths(this, mBirthday, aitem.time);
                                    if (aitem.festival == null) {
                                        if (days < 100) {
                                            aitem.festival = getString(R.string.str_timelinestatis_days, days);
                                        } else if (days > 9999) {
                                            aitem.festival = "9999+";
                                        } else {
                                            aitem.festival = getString(R.string.str_timelinestatis_days, days);
                                        }
                                    }
                                }
                            } else {
                                aitem.festival = Utils.getFullMonths(
                                            this, mBirthday, aitem.time);
                                if (aitem.festival == null) {
                                    aitem.festival = getBirthdayFestival(mBirthday, aitem.time);
                                }
                                if (aitem.festival == null) {
                                    Calendar calendar = DateUtils.calendarInstance();
                                    calendar.setTime(aitem.time);
                                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1
                                    // passes 0 to 6 to toLocalWeek.
                                    aitem.festival = Common.toLocalWeek(this,
                                            calendar.get(Calendar.DAY_OF_WEEK) - 1);
                                }
                            }
                        } else {
                            aitem.festival = getBirthdayFestival(mBirthday, aitem.time);
                            if (aitem.festival == null) {
                                Calendar calendar = DateUtils.calendarInstance();
                                calendar.setTime(aitem.time);
                                aitem.festival = Common.toLocalWeek(this,
                                        calendar.get(Calendar.DAY_OF_WEEK) - 1);
                            }
                        }
                        // Writes back the same object, which was already changed in place.
                        mItems.set(i, aitem);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records actId in mReplyActId, which addQuickLike and addComment then act on. It opens the
     * operation bar at the praise position of the row's view, and does nothing if the row is off
     * screen or has no praise location.
     */
    @Override
    public void onShow(int type, long actId) {
        if (mItems == null || mListView == null) {
            return;
        }
        this.mReplyActId = actId;
        int count = mListView.getHeaderViewsCount();
        int start = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            if (item != null && isActivity(item.type)
                    && ((ActiListItem)item).actId == actId) {
                View view = mListView.getChildAt(i - start + count);
                if (view != null && view instanceof ActiListItemView) {
                    int[] location = ((ActiListItemView)view).getPraiseLocation();
                    if (location != null) {
                        int x1 = location[0];
                        int y1 = location[1];
                        showOperBar(getCurrentBid(), actId, x1, y1);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * A tap that asks for the comment bar opens the detail screen. A plain tap opens the comment
     * operations with true, and a long press (below) opens them with false. The comment can be
     * null if cid is not found.
     */
    @Override
    public void onCommentClick(long actId, long cid, boolean showCommentBar) {
        if (showCommentBar) {
            toActivityDetail(actId, showCommentBar);
        } else {
            ActCommentItem ci = getActCommentItem(actId, cid);
            showCommentOper(ci, actId, getCurrentBid(), true);
        }
    }

    @Override
    public void onLongCommentClick(long actId, long cid) {
        ActCommentItem ci = getActCommentItem(actId, cid);
        showCommentOper(ci, actId, getCurrentBid(), false);
    }

    /**
     * Returns the first activity row with this id, or null.
     */
    @Override
    protected ActiListItem getActItemById(long aid) {
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);
                if (item != null && isActivity(item.type) && ((ActiListItem)item).actId == aid) {
                    ActiListItem i2 = (ActiListItem)item;
                    return i2;
                }
            }
        }
        return null;
    }

    /**
     * Uses the video thumbnail or the first photo. cachedFile is set only after loadImage ran for
     * that image, so this is null before any load.
     */
    @Override
    protected String getImageSharePath(long aid) {
        ActiListItem item = getActItemById(aid);
        String imagePath = null;
        if (item != null) {
            ItemPhoto ip = null;
            if (item.actiType == 1) {
                ip = item.video;
            } else {
                if (item.photoList != null && item.photoList.size() > 0) {
                    ip = item.photoList.get(0);
                }
            }
            if (ip != null) {
                imagePath = ip.cachedFile;
            }
        }
        return imagePath;
    }

    /**
     * url is set by loadImage only for server files. For local files it is null.
     */
    @Override
    protected String getImageShareUrl(long aid) {
        ActiListItem item = getActItemById(aid);
        String imageUrl = null;
        if (item != null) {
            ItemPhoto ip = null;
            if (item.actiType == 1) {
                ip = item.video;
            } else {
                if (item.photoList != null && item.photoList.size() > 0) {
                    ip = item.photoList.get(0);
                }
            }
            if (ip != null) {
                imageUrl = ip.url;
            }
        }
        return imageUrl;
    }

    /**
     * Returns the row's view only while it is on screen. Otherwise getChildAt gives null and the
     * search goes on, ending with null.
     */
    @Override
    protected ActiListItemView getActiListItemView(long aid) {
        if (mItems != null && mListView != null) {
            int count = mListView.getHeaderViewsCount();
            int start = mListView.getFirstVisiblePosition();
            for (int i = 0; i < mItems.size(); i++) {
                Item item = mItems.get(i);
                if (item != null && isActivity(item.type) && ((ActiListItem)item).actId == aid) {
                    View view = mListView.getChildAt(i - start + count);
                    if (view != null && view instanceof ActiListItemView) {
                        return (ActiListItemView)view;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds one cache path per photo, with an empty string where there is none, so positions
     * match photo indexes. itemId is the id of the photo at index, or 0 when index is out of
     * range. Audio details are added only when the row has audio.
     */
    public void photoClick(ActiListItem item, int index) {
        if (item == null) {
            return;
        }
        long actId = item.actId;
        long itemId = 0;
        ArrayList<String> filename = null;
        boolean hasPhoto = false;
        if (item != null) {
            List<ItemPhoto> photoList = item.photoList;
            if (photoList != null && photoList.size() > 0) {
                hasPhoto = true;
                for (int i = 0; i < photoList.size(); i++) {
                    ItemPhoto ip = photoList.get(i);
                    String file = "";
                    if (ip != null) {
                        if (index == i) {
                            itemId = ip.id;
                        }
                        if (!TextUtils.isEmpty(ip.cachedFile)) {
                            file = ip.cachedFile;
                        }
                    }
                    if (filename == null) {
                        filename = new ArrayList<String>();
                    }
                    filename.add(file);
                }
            }
        }
        String audioFile = null;
        String audioUrl = null;
        long duration = 0;
        // Local audio gives its file path directly. Server audio gives URL [0] and local path [1]
        // from getFileUrl. The duration is copied when present.
        if (item.audioData != null) {
            if (item.localAudio) {
                LocalFileData lfd = (LocalFileData)item.audioData;
                audioFile = lfd.getFilePath();
                if (lfd.getDuration() != null) {
                    duration = lfd.getDuration();
                }
            } else {
                FileData ad = (FileData)item.audioData;
                String[] audioData = ImageUrlUtil.getFileUrl(ad);
                if (ad != null && ad.getDuration() != null) {
                    duration = ad.getDuration();
                }
                if (audioData != null) {
                    audioFile = audioData[1];
                    audioUrl = audioData[0];
                }
            }
        }

        Intent intent = new Intent(this, PhotoGalleryViewActivity.class);
        intent.putExtra("bid", getCurrentBid());
        intent.putExtra("actId", actId);
        intent.putExtra("itemId", itemId);
        intent.putExtra("has_photo", hasPhoto);
        if (filename != null) {
            intent.putStringArrayListExtra("filename", filename);
        }
        if (item.audioData != null) {
            intent.putExtra("audio_file", audioFile);
            intent.putExtra("audio_url", audioUrl);
            intent.putExtra("audio_duration", duration);
        }

        startActivity(intent);
    }

    @Override
    public void onPhotoClick(long actId, int index) {
        photoClick(getActItemById(actId), index);
    }

    @Override
    public void onPlayVideo(long actId) {
        playVideo(getActItemById(actId));
    }

    /**
     * Parses fileData lazily like loadImage and passes it to the base class's playVideo. A failed
     * parse leaves fileData null and nothing is played.
     */
    public void playVideo(ActiListItem item) {
        if (item != null && item.actiType == 1) {
            ItemPhoto ip = item.video;
            if (ip == null) {
                return;
            }
            if (ip.fileData == null) {
                Gson gson = GsonUtil.createGson();
                try {
                    if (ip.local) {
                        ip.fileData = gson.fromJson(ip.gsonData, LocalFileData.class);
                    } else {
                        ip.fileData = gson.fromJson(ip.gsonData, FileData.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (ip.fileData != null) {
                playVideo(item.actId, getCurrentBid(), ip.local, ip.fileData);
            }
        }
    }

    @Override
    protected void addQuickLike(int likeType) {
        // mIsCreating blocks a second request while one is in progress. Every early return below
        // clears it again, and so does the end, once the request is sent.
        if (!mIsCreating) {
            mIsCreating = true;
        } else {
            return;
        }

        // The activity must exist in ActivityMgr for the current bid and mReplyActId, which onShow
        // sets.
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        Activity activity = activityMgr.findActivity(getCurrentBid(), mReplyActId);
        if (activity == null) {
            mIsCreating = false;
            return;
        }

        QuickLike like = new QuickLike();
        like.setActid(mReplyActId);
        like.setOwner(BTEngine.singleton().getUserMgr().getUID());
        like.setOwnerName(ActiListItem.getLocalCommentOwner(
                BTEngine.singleton().getUserMgr().getUID(),
                getCurrentBid()));
        like.setType(Integer.valueOf(likeType));
        // Toggle rule: if this owner already left a like of this type on the row, the request
        // removes it; otherwise a like is added.
        ActiListItem item = getActItemById(mReplyActId);
        boolean removeQuickLike = false;
        if (item != null) {
            List<QuickLikeItem> qlList = item.likeList;
            if (qlList != null && like.getOwner() != null && like.getType() != null) {
                for (QuickLikeItem qli : qlList) {
                    if (qli != null && qli.owner == like.getOwner()
                            && qli.likeType == like.getType()) {
                        removeQuickLike = true;
                        break;
                    }
                }
            }
        }
        if (removeQuickLike) {
            showWaitDialog();
            // The wait dialog is hidden here only when removeQuickLike returns 0. Otherwise it
            // stays up after this method returns.
            long tempKid = activityMgr.removeQuickLike(activity, like, getYear(), getMonth());
            if (0 == tempKid) {
                hideWaitDialog();
            }
        } else {
            // The analytics event names like types 1 to 4. Any other type logs the event with no
            // Type entry.
            Map<String, String> params = new HashMap<String, String>();
            if (likeType == 1) {
                params.put("Type", "cute");
            } else if (likeType == 3) {
                params.put("Type", "embarrass");
            } else if (likeType == 2) {
                params.put("Type", "love");
            } else if (likeType == 4) {
                params.put("Type", "risus");
            }
            Flurry.logEvent("Add quick like", params);
            long tempKid = activityMgr.addQuickLike(activity, like, getYear(), getMonth(), false, true);
            // A non-zero kid means the request was queued. The local list then drops this owner's
            // earlier like and appends the new one, so each owner has at most one like per row.
            if (0 != tempKid) {
                QuickLikeItem qi = new QuickLikeItem(like);
                qi.kid = tempKid;
                ActiListItem item2 = getActItemById(mReplyActId);
                if (item2 != null) {
                    int i = 0;
                    if (item2.likeList == null) {
                        item2.likeList = new ArrayList<QuickLikeItem>();
                    }
                    for (i = 0; i < item2.likeList.size(); i++) {
                        QuickLikeItem currentQi = item2.likeList.get(i);
                        if (currentQi != null && currentQi.owner == qi.owner) {
                            item2.likeList.remove(i);
                            break;
                        }
                    }
                    item2.likeList.add(qi);
                    notifyDataChanged();
                }
            }
        }
        mIsCreating = false;
    }

    /**
     * Guarded by mIsCreating like addQuickLike, and cleared again on every early return. The
     * trimmed text must be non-empty and at most 140 characters.
     */
    @Override
    protected void addComment() {
        if (!mIsCreating) {
            mIsCreating = true;
        } else {
            return;
        }

        if (mCommentEt == null) {
            mIsCreating = false;
            return;
        }
        ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
        Activity activity = activityMgr.findActivity(getCurrentBid(), mReplyActId);
        if (activity == null) {
            mIsCreating = false;
            return;
        }

        String content = mCommentEt.getText().toString().trim();
        if("".equals(content)){
            CommonUI.showTipInfo(this, R.string.input_comment);
            mIsCreating = false;
            return;
        }

        if (content != null && content.length() > 140) {
            CommonUI.showTipInfo(this, R.string.str_comment_text_count_limit);
            mIsCreating = false;
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("Type", "text comment");
        Flurry.logEvent("Add comment", params);

        Comment comment = new Comment();
        comment.setActid(mReplyActId);
        // Reply target and reply name are each stored as a JSON array holding one element. A
        // serialization error leaves that field unset.
        if (mReplyTo > 0) {
            List<Long> rtoList = new ArrayList<Long>();
            rtoList.add(mReplyTo);
            Type type = new TypeToken<ArrayList<Long>>() {}.getType();
            try {
                String str = GsonUtil.createGson().toJson(rtoList, type);
                comment.setReplyto(str);
            } catch (Exception e) {
            }
        }
        if (!TextUtils.isEmpty(mReplyName)) {
            List<String> replyNameList = new ArrayList<String>();
            replyNameList.add(mReplyName);
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            try {
                String str = GsonUtil.createGson().toJson(replyNameList, type);
                comment.setReplytoName(str);
            } catch (Exception e) {
            }
        }
        comment.setOwner(BTEngine.singleton().getUserMgr().getUID());
        comment.setText(content);
        comment.setType(0);
        long tempKid = activityMgr.replyComment(activity, comment, null, getYear(), getMonth(), true);
        // A non-zero kid means the reply was queued, so a local comment is appended to the row at
        // once. Its cid is that kid and its text has smiley spans. The row's praiseNum is
        // incremented for each comment added here.
        if (0 != tempKid) {
            ActiListItem item = getActItemById(mReplyActId);
            if (item != null) {
                ActCommentItem aci = new ActCommentItem(comment,
                        0, item.praiseNum >= 10, this);
                aci.cid = tempKid;
                aci.ownerName = ActiListItem.getLocalCommentOwner(
                        BTEngine.singleton().getUserMgr().getUID(),
                        getCurrentBid());
                aci.owner = BTEngine.singleton().getUserMgr().getUID();
                aci.text = SmileyParser.getInstance().addSmileySpans(this, content, true);
                aci.createTime = new Date();
                if (!TextUtils.isEmpty(mReplyName)) {
                    List<String> replyNameList = new ArrayList<String>();
                    replyNameList.add(mReplyName);
                    Type type = new TypeToken<ArrayList<String>>() {}.getType();
                    try {
                        String str = GsonUtil.createGson().toJson(replyNameList, type);
                        aci.replytoName = str;
                    } catch (Exception e) {
                    }
                }
                aci.commentType = 0;
                if (item.commentList == null) {
                    item.commentList = new ArrayList<ActCommentItem>();
                }
                item.commentList.add(aci);
                item.praiseNum++;
                notifyDataChanged();
            }
        }
        // Runs whether or not the reply was queued: the keyboard, the expression panel and the
        // comment bar are all hidden.
        hideSoftKeyBoard(mCommentEt);
        setExpressionVisible(false);
        hideCommentBarSaveComment(false, mReplyActId);
        mIsCreating = false;
    }

    /**
     * Does nothing here; subclasses that allow editing an activity override it.
     */
    @Override
    protected void editActivity(long actId) {

    }
}
