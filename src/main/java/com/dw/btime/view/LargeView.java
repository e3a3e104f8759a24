/*
 * A horizontally paged full-screen media viewer that lays pages side by side one pageStride apart,
 * loads a bitmap for each page near the scroll position, and draws it through a per-page matrix so
 * it can be dragged, pinch-zoomed and double-tap zoomed. The set* and add* methods build the
 * MediaItem list; start() and then onLayout() compute the geometry and create a SlotCache;
 * onDraw() and computeScroll() keep the visible range and current page in step with scrolling.
 * SlotCache and PhotoSlot share the outer fields currentIndex, firstLoaded, lastLoaded and
 * loadedCount. setListener must be called before start(), which asserts it. Loaded bitmaps come
 * back through loadItem's callback and are posted to the handler; GIF pages are played with a
 * Movie.
 */
package com.dw.btime.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.event.api.EventPostItem;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.EventMgr;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * View that shows one MediaItem per page; geometry comes from its own attribute paddings, not from
 * View padding, and nothing is laid out or drawn until start() has run.
 */
public class LargeView extends View {
    /**
     * Items whose type equals this value load a video thumbnail instead of a bitmap and get the
     * play overlay drawn over them.
     */
    private static final int MEDIA_TYPE_VIDEO = 1;

    /**
     * Values for MediaItem.subType; loadItem switches an item to TYPE_GIF when its file path is a
     * GIF, and that makes the current slot decode and play a Movie.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GIF = 1;

    /**
     * Fired on ACTION_UP once the user has dragged left past the last page by at least
     * overscrollThreshold pixels.
     */
    public static interface OnMoreListener {
        public void onMore();
    }

    /**
     * Several of these callbacks are made without a null check, so a listener has to be set before
     * start() and before any list change that moves currentIndex.
     */
    public static interface Listener {
        /**
         * Called straight from the image loader callback with the loaded path, not through the
         * handler.
         */
        public void onLoad(String url);
        public void onProgress(String url, int loadedBytes, int totalBytes);
        /**
         * playButton is true when the confirmed tap fell inside the centred video overlay of the
         * current page.
         */
        public void onClick(int index, boolean playButton);
        public void onLayoutComplete(boolean changed);
        public void onPhotoChanged(int index);
        /**
         * Called by flingToPage only when the animation will actually move the scroll position.
         */
        public void startScroll();
    }

    /**
     * One page of the viewer. The constructors fill only the source fields; filePath, fileUrl,
     * width, height and the smaller* fields are resolved later by loadItem when the page is first
     * requested.
     */
    public static class MediaItem {
        public int type;
        public int subType;
        public boolean local;
        // Activity item
        public long actId;
        public long itemId;
        public Object fileData;
        /**
         * The listener handed to the image loader; cancelLoad passes it back to cancel the request
         * and onImageLoaded clears it once the final image arrives.
         */
        Object loadToken;
        /**
         * Serialized file data for activity, event and cloud items, which loadItem parses lazily
         * into fileData.
         */
        String jsonData;
        String filePath;
        String fileUrl;
        /**
         * True for items built from a plain path; loadItem skips JSON parsing for them and loads
         * filePath directly.
         */
        boolean fromUrl;
        /**
         * Preview URL, its type and size, taken from entries 4, 2 and 5 of the URL array; a
         * "smaller" type makes loadItem request the preview before the full image.
         */
        String smallerUrl;
        String smallerType;
        int smallerSize;
        /**
         * Original dimensions from FileData, used by fitToBitmap and resetFit to derive the zoom
         * limits; they stay 0 for local items, which falls back to scales 1 to 2.
         */
        int width;
        int height;
        /**
         * Null ids and types from the item become 0.
         */
        MediaItem(boolean local, ActivityItem item) {
            this.fromUrl = false;
            this.local = local;
            if (item.getActid() != null) {
                this.actId = item.getActid();
            } else {
                this.actId = 0;
            }
            if (item.getItemid() != null) {
                this.itemId = item.getItemid();
            } else {
                this.itemId = 0;
            }
            if (item.getType() == null) {
                this.type = 0;
            } else {
                this.type = item.getType();
            }
            this.subType = 0;
            this.jsonData = item.getData();
            this.filePath = null;
            this.fileUrl = null;
            this.smallerUrl = null;
            this.smallerType = null;
            this.smallerSize = 0;
            this.fileData = null;
            this.loadToken = null;
        }
        MediaItem(boolean local, EventPostItem item) {
            this.fromUrl = false;
            this.local = local;
            if (item.getType() == null) {
                this.type = 0;
            } else {
                this.type = item.getType();
            }
            this.subType = 0;
            this.jsonData = item.getData();
            this.filePath = null;
            this.fileUrl = null;
            this.smallerUrl = null;
            this.smallerType = null;
            this.smallerSize = 0;
            this.fileData = null;
            this.loadToken = null;
        }
        /**
         * Path-only item: the path goes straight into filePath, while type, local and the parsed
         * data keep their defaults, so it loads as a non-video image unless it is a GIF.
         */
        MediaItem(String url) {
            this.fromUrl = true;
            this.filePath = url;
            this.fileUrl = null;
        }
        /**
         * The given path is kept as jsonData; because local and fromUrl are false, loadItem parses
         * it as cloud FileData JSON.
         */
        MediaItem(int type, String path) {
            this.fromUrl = false;
            this.jsonData = path;
            this.type = type;
        }
    }

    private Listener listener;
    private OnMoreListener moreListener;

    /**
     * Replaced by each set* method and appended to by addActivityItems; page indices used by the
     * slots are positions in this list.
     */
    private List<MediaItem> items;
    /**
     * Copy of items.size() refreshed only by clampCurrentIndex.
     */
    private int photoCount;
    /**
     * Rightmost allowed scroll position, recomputed only in onLayout; for example 5 pages,
     * contentWidth 720 and gap 20 give 4 * 740 = 2960.
     */
    private int maxScrollX;
    private int paddingTop;
    private int paddingBottom;
    private int contentHeight;
    /* Attributes */
    private int pageGap = 0;
    /**
     * Distance between the left edges of neighbouring pages, contentWidth plus pageGap.
     */
    private int pageStride;
    private int pageHeight;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int contentWidth;

    /**
     * Default decode bounds handed to the loader and used as the fit-in box; setPhotoMaxSize
     * changes them.
     */
    private int photoMaxWidth = 720;
    private int photoMaxHeight = 1280;
    /**
     * running is set by start and cleared by stop; laidOut is set after the first running layout;
     * isReady needs both.
     */
    private boolean running = false;
    private boolean laidOut = false;
    private Scroller scroller = null;


    // Image operation
    private Field scrollXField;
    private Field scrollYField;
    private Bitmap errorBitmap;
    private Bitmap videoOverlayBitmap;
    /**
     * Index of the page treated as current; -1 until updateVisibleRange picks the first visible
     * page.
     */
    private int currentIndex = -1;
    /**
     * Target page of a running fling, committed to currentIndex by computeScroll once the scroller
     * finishes; -1 when no fling is pending.
     */
    private int pendingIndex = -1;
    /**
     * Page range [firstLoaded, lastLoaded) currently on screen; it decides which slots load first,
     * which are never evicted and which repaint themselves.
     */
    private int firstLoaded = 0; // Inclusive
    private int lastLoaded = 0; // Exclusive
    /**
     * Number of load requests in flight, raised by requestSlot and lowered when a request finishes
     * or is cancelled; loadAround checks it against CLOUD_LOAD_QUOTA and LOAD_COUNT.
     */
    private int loadedCount;
    private SlotCache slotCache = null;
    /**
     * Set by start so the next onLayout discards the old SlotCache and loads everything again.
     */
    private boolean reloadPending = false;
    /**
     * Reused for every overlay and error-image draw to avoid allocating in onDraw.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();

    // Shared machinery
    private final Handler handler = new Handler();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Touch operations
    int touchMode = 0;
    private final int TRACKING_NONE = 0;
    private final int TRACKING_DRAG = 1;
    private final int TRACKING_ZOOM = 2;
    /**
     * Snapshot of the current matrix taken at pointer down; pinch scaling is applied to this
     * snapshot rather than accumulated move by move.
     */
    protected Matrix mTempMatrix = new Matrix();
    /**
     * Last pointer position whose drag delta was applied to the image.
     */
    protected PointF mptStart = new PointF();
    /**
     * Pivot for pinch and double-tap zoom, filled by computeMidPoint.
     */
    protected PointF mptMid = new PointF();
    /**
     * Pointer distance when the second finger went down, the reference for the pinch ratio.
     */
    protected float moldDist = 1f;
    /**
     * Filled by updatePadding: how far the current image extends past the right content edge (0 or
     * more) and past the left edge (0 or less).
     */
    protected float mRightPanding = 0;
    protected float mLeftPanding = 0;
    /**
     * Which content edges the image still reaches or passes during one drag step in
     * translateWithinBounds.
     */
    class EdgeFlags {
        boolean hitLeft = false;
        boolean hitTop = false;
        boolean hitRight = false;
        boolean hitBottom = false;
    }
    private GestureDetector gestureDetector;

    /**
     * Run directly, not posted, by slots that want another frame, such as a playing GIF or a newly
     * loaded visible page.
     */
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Cleared while two fingers pinch so onScroll does not also page the view, and restored on
     * ACTION_UP or ACTION_CANCEL.
     */
    private boolean scrollable = true;
    /**
     * Total horizontal drag accumulated while already at maxScrollX; compared with
     * overscrollThreshold on ACTION_UP.
     */
    private float overscrollDistance = 0;
    /**
     * 40 dp rounded to pixels; at density 2.0 that is 80.5, truncated to 80.
     */
    private int overscrollThreshold;

    /**
     * This constructor sets up no gesture detector, scroller or reflected scroll fields and leaves
     * overscrollThreshold at 0; only the attribute constructors create them.
     */
    public LargeView(Context context) {
        super(context);
    }

    public LargeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LargeView, defStyle, 0);
        // Attributes are read by index with -1 meaning absent, and a negative value becomes 0.
        pageGap = a.getDimensionPixelSize(0, -1);
        if (pageGap < 0)
            pageGap = 0;
        // When attribute 1 is present it sets all four paddings; otherwise attributes 2 to 5
        // supply left, right, top and bottom separately.
        paddingTop = a.getDimensionPixelOffset(1, -1);
        if (paddingTop >= 0) {
            paddingTop = paddingLeft = paddingRight = paddingBottom = paddingTop;
        } else {
            paddingLeft = a.getDimensionPixelOffset(2, -1);
            if (paddingLeft < 0)
                paddingLeft = 0;
            paddingRight = a.getDimensionPixelOffset(3, -1);
            if (paddingRight < 0)
                paddingRight = 0;
            paddingTop = a.getDimensionPixelOffset(4, -1);
            if (paddingTop < 0)
                paddingTop = 0;
            paddingBottom = a.getDimensionPixelOffset(5, -1);
            if (paddingBottom < 0)
                paddingBottom = 0;
        }
        a.recycle();
        overscrollThreshold = (int)(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics()) + 0.5);
        gestureDetector = new GestureDetector(context, new GestureHandler());
        scroller = new Scroller(this.getContext());
        // Must follow super(), since it reflects on the View class that onLayout and computeScroll
        // then write to.
        initScrollFields();
    }
    
    public LargeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Looks up View's private scroll fields so the scroll position can be set directly.
    private void initScrollFields() {
        Class<?> cls = this.getClass().getSuperclass();
        while (cls != null) {
            try {
                scrollXField = cls.getDeclaredField("mScrollX");
                if (scrollXField != null) {
                    scrollXField.setAccessible(true);
                    scrollYField = cls.getDeclaredField("mScrollY");
                    scrollYField.setAccessible(true);
                    break;
                }
            } catch (Exception e) {
            }
            cls = cls.getSuperclass();
        }
    }

    /**
     * Each side is raised to at least 240, so (100, 800) becomes (240, 800); only loads started
     * afterwards use the new size.
     */
    public void setPhotoMaxSize(int width, int height) {
        if (height < 240) {
            height = 240;
        }
        if (width < 240) {
            width = 240;
        }
        photoMaxWidth = width;
        photoMaxHeight = height;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnMoreListener(OnMoreListener listener) {
        this.moreListener = listener;
    }

    /**
     * Syncs photoCount with the list and moves currentIndex back to the last page if the list
     * shrank: with currentIndex 7 and 5 items it becomes 4, stopping the old page's movie and
     * starting the new one. An empty list gives currentIndex -1 and onPhotoChanged(-1).
     */
    private void clampCurrentIndex() {
        photoCount = items.size();
        if (photoCount < 0) {
            photoCount = 0;
        }

        if (currentIndex >= photoCount) {
            if (slotCache != null) {
                slotCache.resetSlot(currentIndex);
            }
            currentIndex = photoCount - 1;
            listener.onPhotoChanged(currentIndex);
            if (slotCache != null) {
                slotCache.startMovie(currentIndex);
            }
        }
    }

    /**
     * Replaces the whole list without touching the slot cache or scroll position, so slots keep
     * the old bitmaps by index until start() or a layout change rebuilds them.
     */
    public void setActivityItems(List<ActivityItem> items) {
        this.items = new ArrayList<MediaItem>();
        
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = new MediaItem(ActivityMgr.isLocal(items.get(i)), items.get(i));
                this.items.add(item);
            }
        }

        clampCurrentIndex();
    }

    public void setEventPostItems(List<EventPostItem> items) {
        this.items = new ArrayList<MediaItem>();
        
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = new MediaItem(EventMgr.isLocal(items.get(i)), items.get(i));
                this.items.add(item);
            }
        }

        clampCurrentIndex();
    }

    /**
     * Appends after the existing items so existing page indices and slots stay valid; maxScrollX
     * still reflects the old count until the next onLayout.
     */
    public void addActivityItems(List<ActivityItem> items) {
        if (this.items == null) {
            this.items = new ArrayList<MediaItem>();
        }

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = new MediaItem(ActivityMgr.isLocal(items.get(i)), items.get(i));
                this.items.add(item);
            }
        }

        clampCurrentIndex();
    }

    /**
     * Activity items come first and path-only items follow, so the first local file's page index
     * equals the number of activity items.
     */
    public void setActiItemsAndLocalFiles(List<ActivityItem> items, List<String> filePathList) {
        this.items = new ArrayList<MediaItem>();
        
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = new MediaItem(ActivityMgr.isLocal(items.get(i)), items.get(i));
                this.items.add(item);
            }
        }

        if (filePathList != null) {
            for (int i = 0; i < filePathList.size(); i++) {
                MediaItem item = new MediaItem(filePathList.get(i));
                this.items.add(item);
            }
        }

        clampCurrentIndex();
    }

    public void setLocalFiles(List<String> filePathList) {
        items = new ArrayList<MediaItem>();

        if (filePathList != null) {
            for (int i = 0; i < filePathList.size(); i++) {
                MediaItem item = new MediaItem(filePathList.get(i));
                items.add(item);
            }
        }

        clampCurrentIndex();
    }

    /**
     * Every entry becomes a cloud item of the given type whose JSON is the string itself.
     */
    public void setCloudFiles(List<String> filePathList, int fileType) {
        items = new ArrayList<MediaItem>();

        if (filePathList != null) {
            for (int i = 0; i < filePathList.size(); i++) {
                MediaItem item = new MediaItem(fileType, filePathList.get(i));
                items.add(item);
            }
        }

        clampCurrentIndex();
    }
    
    /**
     * Entries that parse as FileData JSON become cloud items; entries that fail to parse or parse
     * to null are treated as plain paths. Empty strings are skipped, so page indices can differ
     * from positions in the input list.
     */
    public void setEventSelectedFiles(List<String> filePathList) {
        items = new ArrayList<MediaItem>();

        if (filePathList != null) {
            Gson gson = GsonUtil.createGson();
            for (int i = 0; i < filePathList.size(); i++) {
                String strPath = filePathList.get(i);
                if (!TextUtils.isEmpty(strPath)) {
                    FileData fileData = null;
                    try {
                        fileData = gson.fromJson(strPath, FileData.class);
                    } catch (Exception e) {
                    }
                    if (fileData == null) {
                        MediaItem item = new MediaItem(strPath);
                        items.add(item);
                    } else {
                        MediaItem item = new MediaItem(TYPE_UNKNOWN, strPath);
                        items.add(item);
                    }
                }
            }
        }

        clampCurrentIndex();
    }
    
    /**
     * Value as of the last list change, not of the last layout.
     */
    public int getPhotoCount() {
        return photoCount;
    }
    
    public MediaItem getCurrentItem() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex);
        }
        return null;
    }
    
    /**
     * Clamped to the list ends: at the last page it returns the last item again (3 items,
     * currentIndex 2 gives items[2]), and with currentIndex -1 it returns the first item.
     */
    public MediaItem getNextItem() {
        if (items.isEmpty()) {
            return null;
        }
        int next = currentIndex + 1;
        if (next >= 0 && next < items.size()) {
            return items.get(next);
        } else if (next < 0) {
            return items.get(0);
        } else if (next >= items.size()) {
            return items.get(items.size() - 1);
        }
        return null;
    }
    
    /**
     * Clamped the same way: at page 0 it returns items[0], and with currentIndex -1 the index -2
     * also gives items[0].
     */
    public MediaItem getPrevItem() {
        if (items.isEmpty()) {
            return null;
        }
        int prev = currentIndex - 1;
        if (prev >= 0 && prev < items.size()) {
            return items.get(prev);
        } else if (prev < 0) {
            return items.get(0);
        } else if (prev >= items.size()) {
            return items.get(items.size() - 1);
        }
        return null;
    }

    /**
     * 0 when no page is current or the item has no activity id.
     */
    public long getCurrentActivityId() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex).actId;
        }
        return 0;
    }

    /**
     * Null until loadItem has resolved the current item, for items other than path-only ones.
     */
    public String getCurrentFilePath() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex).filePath;
        }
        return null;
    }

    public String getCurrentFileUrl() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex).fileUrl;
        }
        return null;
    }
    
    /**
     * Width and height come from cloud FileData in loadItem; they are 0 for local items and for
     * items not yet loaded.
     */
    public int getCurrentFileWidth() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex).width;
        }
        return 0;
    }

    public int getCurrentFileHeight() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex).height;
        }
        return 0;
    }
    
    public String getCurrentFileJsonData() {
        if (currentIndex >= 0 && currentIndex < items.size()) {
            return items.get(currentIndex).jsonData;
        }
        return null;
    }

    /**
     * Only delegates; all page geometry is computed in onLayout once running.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Ignored until start(). The content box is the view size minus this view's own paddings:
     * width 760 with left and right 20 gives contentWidth 720, and a gap of 20 gives pageStride
     * 740.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!running)
            return;

        contentWidth = right - left - paddingLeft - paddingRight;
        contentHeight = bottom - top - paddingBottom - paddingTop;
        pageHeight = contentHeight;
        pageStride = contentWidth + pageGap;

        maxScrollX = (photoCount - 1) * (contentWidth + pageGap);
        if (maxScrollX < 0) {
            maxScrollX = 0;
        }

        // Adjust mScrollX.
        int curX = getScrollX();
        try {
            scrollXField.setInt(this, Math.max(0, Math.min(maxScrollX, curX)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The error and video overlay images are decoded once and kept until recycle().
        if (errorBitmap == null) {
            errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error_photo);
        }
        if (videoOverlayBitmap == null) {
            videoOverlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video_overlay);
        }

        // Slots are fitted to the old content size, so the cache is rebuilt when start() asked for
        // a reload or the layout bounds changed.
        if (slotCache != null && (reloadPending || changed)) {
            slotCache.clearAll();
            slotCache = null;
        }
        reloadPending = false;

        // A new SlotCache zeroes firstLoaded, lastLoaded and loadedCount, so the following
        // updateVisibleRange always sees a changed range and starts loading.
        if (slotCache == null) {
            slotCache = new SlotCache();
        }

        // laidOut is set last, so draws and touches that happen during the callback or range
        // update are still ignored by isReady.
        listener.onLayoutComplete(changed);
        updateVisibleRange();
        laidOut = true;
    }

    /**
     * Scrollbar range covering every page plus one view width.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return maxScrollX + getWidth();
    }

    /**
     * left is the page under the left edge of the viewport and right is one past the last page any
     * of whose content pixels show; with stride 740, contentWidth 720 and scrollX 1000 that is
     * pages 1 and 2 (left 1, right 1719 / 740 + 1 = 3). Both are clamped to the page count.
     */
    private void updateVisibleRange() {
        int left = getScrollX() / (contentWidth + pageGap);
        int right = (getScrollX() + contentWidth - 1)
                / (contentWidth + pageGap) + 1;
        left = Math.max(Math.min(left, photoCount - 1), 0);
        right = Math.max(Math.min(right, photoCount), 0);
        // If user didn't load a photo yet, set current index to first loaded
        // one.
        if (currentIndex == -1) {
            currentIndex = left;
            listener.onPhotoChanged(currentIndex);
            if (slotCache != null) {
                slotCache.startMovie(currentIndex);
            }
        }
        setLoadRange(left, right);
    }

    /**
     * Jumps without animation and leaves currentIndex as it is; only a finished fling or a list
     * change updates it.
     */
    public void scrollToImage(int index) {
        Rect rect = getPageRect(index);
        scrollTo(rect.left, 0);
    }
    
    /**
     * The target is clamped to the list and stored as pendingIndex. Duration is 100 ms per page
     * moved plus 100, then lengthened in inverse proportion to the fling speed: one page at 2500
     * px/s gives 200 + 200 * 0.4 = 280 ms, at 1250 px/s 200 + 400 * 0.4 = 360 ms, and with no
     * velocity 300 ms.
     */
    private void flingToPage(int index, float velocity) {
        index = Math.max(0, Math.min(index, photoCount - 1));
        pendingIndex = index;
        int count = Math.max(1, Math.abs(pendingIndex - currentIndex));
        Rect rect = getPageRect(index);
        int deltaX = rect.left - getScrollX();
        int duration = (count + 1) * 100;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        float absVel = Math.abs(velocity);
        if (absVel > 0f) {
            duration += (duration / (absVel / 2500f)) * 0.4f;
        } else {
            duration += 100;
        }
        if (listener != null && deltaX != 0) {
            listener.startScroll();
        }
        awakenScrollBars(duration);
        scroller.startScroll(getScrollX(), 0, deltaX, 0, duration);
        invalidate();
    }

    /**
     * Double tap toggles zoom: only a current x scale exactly equal to the minimum goes to the
     * maximum, any other scale returns to the minimum. With minScale 0.5 and maxScale 2 at 0.5 the
     * image is scaled by 4 about the computed midpoint, which sits at the content centre on an
     * axis where the bitmap is smaller than the content.
     */
    private void zoomAtPoint(MotionEvent event) {
        if (slotCache == null) {
            return;
        }

        Matrix matrix = new Matrix(slotCache.getCurrentMatrix());
        float values[] = new float[9];
        matrix.getValues(values);

        float scalemid = 1.0f;
        if (values[0] == slotCache.getCurrentMinScale()) {
            scalemid = slotCache.getCurrentMaxScale();
        } else {
            scalemid = slotCache.getCurrentMinScale();
        }

        float scalechange = scalemid / values[0];
        computeMidPoint(mptMid, event);
        matrix.postScale(scalemid / values[0], scalechange, mptMid.x, mptMid.y);
        slotCache.setCurrentMatrix(matrix);
    }

    /**
     * Asserts that a listener is set, then forces a full reload on the next layout pass.
     */
    public void start() {
        Assert(listener != null);

        running = true;
        reloadPending = true; // reload content and invalidate on next onLayout.
        requestLayout();
    }

    /**
     * Cancels outstanding loads and frees slot bitmaps; running false makes draws and touches
     * no-ops until start() is called again.
     */
    public void stop() {
        if (slotCache != null) {
            slotCache.clearAll();
            slotCache = null;
        }
        running = false;
    }

    /**
     * Frees only the shared error and overlay images; onLayout decodes them again if the view is
     * laid out while running.
     */
    public void recycle() {
        if (errorBitmap != null) {
            errorBitmap.recycle();
            errorBitmap = null;
        }
        if (videoOverlayBitmap != null) {
            videoOverlayBitmap.recycle();
            videoOverlayBitmap = null;
        }
    }

    /**
     * After each frame, and only when no fling is animating, the visible range is recomputed so
     * that finger scrolling triggers loads; during a fling this waits for computeScroll to commit
     * the new page.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }
        if (slotCache != null) {
            slotCache.drawAll(canvas, getWidth(), getHeight(), getScrollX());
            if (scroller == null || scroller.isFinished()) {
                updateVisibleRange();
            }
        }
    }

    /**
     * While the scroller runs, the new x is written straight into mScrollX (or through scrollTo
     * when reflection failed) and another frame is requested. Once it finishes with a fling
     * pending, the old page's movie is stopped, the clamped target becomes current, its movie
     * starts, the listener is told and the load range is refreshed.
     */
    @Override
    public void computeScroll() {
        if (scroller != null) {
            if (scroller.computeScrollOffset()) {
                int scrollx = scroller.getCurrX();
                try {
                    if (scrollXField != null) {
                        scrollXField.setInt(this, scrollx);
                    } else {
                        scrollTo(scrollx, 0);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                postInvalidate();
            } else if (pendingIndex != -1) {
                if (slotCache != null) {
                    slotCache.resetSlot(currentIndex);
                }
                currentIndex = pendingIndex;
                currentIndex = Math.max(0, Math.min(currentIndex, photoCount - 1));
                if (slotCache != null) {
                    slotCache.startMovie(currentIndex);
                }
                listener.onPhotoChanged(currentIndex);
                pendingIndex = -1;
                updateVisibleRange();
            }
        } else {
            super.computeScroll();
        }
    }

    /**
     * Page bounds in scroll coordinates: with stride 740, page 2 spans x 1480 to 2200.
     */
    Rect getPageRect(int index) {
        int top = 0;
        int left = index * (contentWidth + pageGap);
        return new Rect(left, top, left + contentWidth, top + contentHeight);
    }

    /**
     * Routed through scrollTo so drags from onScroll are clamped as well.
     */
    @Override
    public void scrollBy(int x, int y) {
        scrollTo(getScrollX() + x, getScrollY() + y);
    }

    /**
     * Keeps x within [0, maxScrollX]; y passes through unchanged.
     */
    @Override
    public void scrollTo(int x, int y) {
        x = Math.max(0, Math.min(maxScrollX, x));
        super.scrollTo(x, y);
    }

    // Gesture handler should override all these callback and return true only
    // when the event is handled.
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (isReady()) {
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomAtPoint(e);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (!isReady())
                return false;
            if (velocityX > 2500.0f)
                velocityX = 2500.0f;
            else if (velocityX < -2500f)
                velocityX = -2500.0f;

            int nearest = (getScrollX() + pageStride / 2) / pageStride;
            float pos = (float) getScrollX() / pageStride;
            if (velocityX > 600 && currentIndex > 0) {
                int from = pos < nearest ? currentIndex - 1 : currentIndex;
                flingToPage(Math.min(nearest, from), velocityX);
            } else if (velocityX < -600 && currentIndex < photoCount - 1) {
                int from = pos > nearest ? currentIndex + 1 : currentIndex;
                flingToPage(Math.max(nearest, from), velocityX);
            } else {
                return false;
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (!isReady())
                return false;

            if (scrollable) {
                if (getScrollX() >= maxScrollX) {
                    overscrollDistance += distanceX;
                } else {
                    overscrollDistance = 0;
                }
                scrollBy((int) distanceX, 0);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!isReady())
                return false;

            boolean videoTouch = false;
            if (currentIndex >= 0 && currentIndex < items.size()
                    && items.get(currentIndex).type == MEDIA_TYPE_VIDEO
                    && videoOverlayBitmap != null) {
                int w = videoOverlayBitmap.getWidth();
                int h = videoOverlayBitmap.getHeight();
                int x = currentIndex * pageStride - getScrollX()
                        + (contentWidth - w) / 2;
                int y = (contentHeight - h) / 2;
                Rect rect = new Rect(x, y, x + w, y + h);
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    videoTouch = true;
                }
            }
            listener.onClick(currentIndex, videoTouch);
            return true;
        }
    }
    
    /**
     * Uses the first two pointers, so it needs at least two.
     */
    private float getPointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers, or the single pointer; on an axis where the unscaled
     * bitmap is smaller than the content (or no slot exists, giving -1) the content centre is
     * used, so a 500-wide bitmap in 720 content pivots at x 360.
     */
    private void computeMidPoint(PointF ept, MotionEvent event) {
        float x = 0;
        float y = 0;
        if (event.getPointerCount() > 1) {
            x = event.getX(0) + event.getX(1);
            y = event.getY(0) + event.getY(1);
        } else {
            x = event.getX(0) * 2;
            y = event.getY(0) * 2;
        }
        if (slotCache.getCurrentHeight() < contentHeight) {
            y = contentHeight;
        }
        if (slotCache.getCurrentWidth() < contentWidth) {
            x = contentWidth;
        }
        ept.set(x / 2, y / 2);
    }

    /**
     * The gesture detector sees every event first and handles paging, flings and taps; the switch
     * then handles dragging inside a zoomed image and pinch zoom on the current slot's matrix. It
     * consumes every event while ready so the gesture stream keeps arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isReady()) {
            return false;
        }
        if (slotCache == null) {
            return false;
        }
        
        final boolean hasTapConfirmed = gestureDetector.onTouchEvent(event);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshots the matrix and starts in drag mode for every new gesture.
                mTempMatrix.set(slotCache.getCurrentMatrix());
                mptStart.set(event.getX(), event.getY());
                touchMode = TRACKING_DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:// 第二个手指按下
                // A pinch cancels any pending pull-for-more distance.
                overscrollDistance = 0;
                // 两个手指的距离
                moldDist = getPointerDistance(event);
                // Pointers closer than 10 px are too noisy for a ratio, so the gesture stays in
                // drag mode.
                if (moldDist > 10f) {

                    mTempMatrix.set(slotCache.getCurrentMatrix());

                    computeMidPoint(mptMid, event);
                    touchMode = TRACKING_ZOOM;
                    scrollable = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The start point moves only when the translation was applied, so rejected moves
                // keep accumulating from the last accepted point.
                if (touchMode == TRACKING_DRAG) {
                    Matrix matrix = new Matrix(slotCache.getCurrentMatrix());
                    if (translateWithinBounds(matrix, event.getX()
                            - mptStart.x, event.getY() - mptStart.y)) {
                        mptStart.set(event.getX(), event.getY());
                        slotCache.setCurrentMatrix(matrix);
                    }
                } else if (touchMode == TRACKING_ZOOM) {
                    // The pinch ratio is applied to the snapshot from pointer down: with a
                    // starting distance of 200 now 300 and a snapshot scale of 1, the target scale
                    // is 1.5. Targets above the maximum or below half the minimum keep the
                    // previous matrix, and the postScale factors reduce to the ratio itself.
                    float dist = getPointerDistance(event);
                    if (dist > 10f) {
                        Matrix matrix = new Matrix(slotCache.getCurrentMatrix());
                        float values[] = new float[9];
                        float scalechange = dist / moldDist;
                        matrix.set(mTempMatrix);
                        matrix.getValues(values);
                        float maxMin = values[Matrix.MSCALE_X] * scalechange;
                        if (maxMin > slotCache.getCurrentMaxScale()) {
                            // Leaves the switch only; invalidate and return still run after it.
                            break;
                        }
                        if (maxMin <= slotCache.getCurrentMaxScale()
                                && maxMin >= slotCache.getCurrentMinScale() / 2) {
                            matrix.postScale(
                                    values[Matrix.MSCALE_X] * scalechange
                                            / values[Matrix.MSCALE_X],
                                    values[Matrix.MSCALE_X] * scalechange
                                            / values[Matrix.MSCALE_X], mptMid.x,
                                    mptMid.y);
                            slotCache.setCurrentMatrix(matrix);
                        }
                    }
                }
                break;

            // Restores paging and, unless the detector handled the event, snaps to the nearest
            // page: with width plus gap 740 and scrollX 1200 that is page (1200 + 370) / 740 = 2.
            case MotionEvent.ACTION_CANCEL:
                overscrollDistance = 0;
                scrollable = true;
                if (!hasTapConfirmed) {
                    int pw = contentWidth + pageGap;
                    flingToPage((getScrollX() + pw / 2) / pw, 0f);
                }
                break;
            // Same snap as cancel, plus the load-more callback when the drag past the last page
            // reached the threshold.
            case MotionEvent.ACTION_UP:
                scrollable = true;
                if (!hasTapConfirmed) {
                    int pw = contentWidth + pageGap;
                    flingToPage((getScrollX() + pw / 2) / pw, 0f);
                }
                if (overscrollDistance >= overscrollThreshold && moreListener != null) {
                    moreListener.onMore();
                }
                overscrollDistance = 0;
                // fall through
            case MotionEvent.ACTION_POINTER_UP: {
                float values[] = new float[9];
                Matrix matrix = slotCache.getCurrentMatrix();
                matrix.getValues(values);
                boolean increaseWidth = true;
                if (values[Matrix.MSCALE_X] < slotCache.getCurrentMinScale()) {
                    // fitInPicture
                    slotCache.fitCurrent(true);
                    increaseWidth = false;
                }
                alignImage(matrix, increaseWidth);
                touchMode = TRACKING_NONE;
                break;
            }
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Maps the bitmap's corners (0,0) and (width,height) through the matrix to get its on-screen
     * bounds. Because the content box starts at 0,0, each gap at a content edge is closed by a
     * shift equal to the gap: an image spanning 50 to 1050 in 720 content moves left 50. Nothing
     * changes when squeeze is false.
     */
    private void alignImage(Matrix currentmatrix, boolean squeeze) {
        Rect rect = new Rect(0, 0, contentWidth, contentHeight);
        float values[] = new float[2];
        values[0] = rect.left;
        values[1] = rect.top;
        float[] leftTop = new float[2];
        currentmatrix.mapPoints(leftTop, values);
        values[0] = slotCache.getCurrentWidth();
        values[1] = slotCache.getCurrentHeight();
        float[] rightBottom = new float[2];
        currentmatrix.mapPoints(rightBottom, values);

        boolean isHugePic = (rightBottom[0] - leftTop[0] > rect.right && rightBottom[1]
                - leftTop[1] > rect.bottom);
        if (squeeze) { // backToOriginalBound
            if (leftTop[0] > rect.left && rightBottom[0] > rect.right
                    && isHugePic) {
                currentmatrix.postTranslate(-(leftTop[0]), 0f);
            } else if (rightBottom[0] < rect.right && leftTop[0] < rect.left
                    && isHugePic) {
                currentmatrix.postTranslate(rect.right - rightBottom[0], 0f);
            } else if (leftTop[0] > rect.left && rightBottom[0] > rect.right
                    && !isHugePic) {
                currentmatrix.postTranslate(-(leftTop[0] - rect.left), 0f);
            } else if (rightBottom[0] < rect.right && leftTop[0] < rect.left
                    && !isHugePic) {
                currentmatrix.postTranslate(-(rightBottom[0] - rect.right), 0f);
            }

            if (rightBottom[1] > rect.bottom && leftTop[1] > rect.top
                    && isHugePic) {
                currentmatrix.postTranslate(0f, -leftTop[1]);
            } else if (rightBottom[1] < rect.bottom && leftTop[1] < rect.top
                    && isHugePic) {
                currentmatrix.postTranslate(0f, rect.bottom - rightBottom[1]);
            } else if (rightBottom[1] > rect.bottom && leftTop[1] > rect.top
                    && !isHugePic) {
                currentmatrix.postTranslate(0f, -(leftTop[1] - rect.top));
            } else if (rightBottom[1] < rect.bottom && leftTop[1] < rect.top
                    && !isHugePic) {
                currentmatrix
                        .postTranslate(0f, -(rightBottom[1] - rect.bottom));
            }
        }
    }

    /**
     * Allows a drag on an axis only when the image already reaches that content edge in the drag
     * direction; otherwise that axis's delta is zeroed. The move is then tried, and a move that
     * would pull the edge inside the content box is rejected whole rather than clamped: leftTop at
     * -30 dragged by +50 would end at 20, so nothing moves. One surviving edge is enough to apply
     * both deltas to the matrix in place, returning true.
     */
    private boolean translateWithinBounds(Matrix matrix, float distanceX,
            float distanceY) {
        boolean isChanged = false;
        Matrix tempmatrix = new Matrix(matrix);
        EdgeFlags wi = new EdgeFlags();
        Rect rect = new Rect(0, 0, contentWidth, contentHeight);

        float values[] = new float[2];
        values[0] = rect.left;
        values[1] = rect.top;
        float[] leftTop = new float[2];
        tempmatrix.mapPoints(leftTop, values);
        values[0] = slotCache.getCurrentWidth();
        values[1] = slotCache.getCurrentHeight();
        float[] rightBottom = new float[2];
        tempmatrix.mapPoints(rightBottom, values);

        // for touching four edge of bitmap and image isn't bigger than screen
        // simultaneously
        if (leftTop[0] <= rect.left && distanceX > 0) {
            wi.hitLeft = true;
        } else if (rightBottom[0] >= rect.right && distanceX < 0) {
            wi.hitRight = true;
        } else {
            distanceX = 0;
        }
        if (leftTop[1] <= rect.top && distanceY > 0) {
            wi.hitTop = true;
        } else if (rightBottom[1] >= rect.bottom && distanceY < 0) {
            wi.hitBottom = true;
        } else {
            distanceY = 0;
        }

        if (wi.hitLeft || wi.hitTop || wi.hitRight || wi.hitBottom) {
            tempmatrix.postTranslate(distanceX, distanceY);
            values[0] = rect.left;
            values[1] = rect.top;
            tempmatrix.mapPoints(leftTop, values);

            values[0] = slotCache.getCurrentWidth();
            values[1] = slotCache.getCurrentHeight();
            tempmatrix.mapPoints(rightBottom, values);

            if (leftTop[0] <= rect.left && wi.hitLeft) {
                wi.hitLeft = true;
            } else {
                wi.hitLeft = false;
            }

            if (rightBottom[0] >= rect.right && wi.hitRight) {
                wi.hitRight = true;
            } else {
                wi.hitRight = false;
            }

            if (leftTop[1] <= rect.top && wi.hitTop) {
                wi.hitTop = true;
            } else {
                wi.hitTop = false;
            }

            if (rightBottom[1] >= rect.bottom && wi.hitBottom) {
                wi.hitBottom = true;
            } else {
                wi.hitBottom = false;
            }
        } else {
            return false;
        }

        if (wi.hitLeft || wi.hitTop || wi.hitRight || wi.hitBottom) {
            matrix.postTranslate(distanceX, distanceY);
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Both start() and a completed running layout are needed before drawing or handling touches.
     */
    private boolean isReady() {
        return running && laidOut;
    }

    // / SlotCache
    private static final int CLOUD_LOAD_QUOTA = 2;
    private static final int LOAD_COUNT = 3;
    /**
     * Only a real change of range cancels the in-flight requests and starts loading around the new
     * range.
     */
    private void setLoadRange(int first, int last) {
        if (slotCache != null && (first != firstLoaded || last != lastLoaded)) {
            firstLoaded = first;
            lastLoaded = last;
            slotCache.refreshSlots();
        }
    }

    /**
     * Called after every delivered image so loading continues with the next page that still needs
     * one.
     */
    private void trimCache() {
        slotCache.loadAround();
    }

    /**
     * Throws regardless of whether Java assertions are enabled.
     */
    public static void Assert(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }


    /**
     * Resolves the item's path and URL and starts an asynchronous load, returning false when no
     * path could be found so no request is counted. JSON is parsed only while fileData is null, so
     * a failed parse is tried again on the next request. Local items take the path from
     * LocalFileData; cloud items take the id, the dimensions, a fit-in size and URLs from
     * ImageUrlUtil.
     */
    private boolean loadItem(final int index) {
        boolean loading = false;
        MediaItem mi = items.get(index);
        long fid = 0;
        int w = photoMaxWidth, h = photoMaxHeight;
        if (!mi.fromUrl) {
            if (mi.fileData == null) {
                Gson gson = GsonUtil.createGson();
                try {
                    if (mi.local) {
                        mi.fileData = gson.fromJson(mi.jsonData, LocalFileData.class);
                    } else {
                        mi.fileData = gson.fromJson(mi.jsonData, FileData.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mi.fileData != null) {
                if (mi.local) {
                    mi.fileUrl = null;
                    mi.filePath = ((LocalFileData) mi.fileData).getFilePath();
                    mi.width = 0;
                    mi.height = 0;
                } else {
                    FileData fd = (FileData)mi.fileData;
                    if (fd.getFid() != null) {
                        fid = fd.getFid();
                    }
                    if (fd.getHeight() != null) {
                        mi.height = fd.getHeight();
                    }
                    if (fd.getWidth() != null) {
                        mi.width = fd.getWidth();
                    }
                    if (mi.height > 0 && mi.width > 0) {
                        int[] size = Utils.getFitInSize(mi.width, mi.height, photoMaxWidth, photoMaxHeight);
                        w = size[0];
                        h = size[1];
                    }
                    String urls[] = ImageUrlUtil.getFitinImageUrl(fd, w, h, !ImageUrlUtil.isGIF(fd));
                    if (urls != null) {
                        mi.fileUrl = urls[0];
                        mi.filePath = urls[1];
                        if (urls[4] != null) {
                            mi.smallerUrl = urls[4];
                            mi.smallerType = urls[2];
                            mi.smallerSize = Integer.parseInt(urls[5]);
                        }
                    }
                    // For file type 1004, the URLs from getFileUrl replace the fit-in ones.
                    if (fd.getFileType() != null &&
                            fd.getFileType().intValue() == 1004) {
                        urls = ImageUrlUtil.getFileUrl(fd);
                        if (urls != null) {
                            mi.fileUrl = urls[0];
                            mi.filePath = urls[1];
                        }
                    }
                }
            }
        }
        // This path is also what onImageLoaded compares against to tell the final image from a
        // preview.
        final String url = mi.filePath;
        if (url != null) {
            if (mi.subType != LargeView.TYPE_GIF) {
                if (Utils.isGIF(mi.filePath)) {
                    mi.subType = LargeView.TYPE_GIF;
                }
            }
            // Captures the cache current at request time, so a result arriving after stop() or a
            // rebuild goes to the old, emptied cache and is dropped there.
            final SlotCache cache = slotCache;
            final ImageLoader.OnLoadedListener loadedListener = new ImageLoader.OnLoadedListener() {
                
                @Override
                public void onLoad(Object token, final String path, final int type, final Bitmap bitmap) {                    
                    // The bitmap is handed to the slot cache on the handler's thread; results with
                    // type -1 are not delivered to the cache.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (type != -1) {
                                cache.onImageLoaded(path, index, bitmap);
                            }
                        }
                    });
                    if (listener != null){
                        listener.onLoad(path);
                    }
                }
                @Override
                public void onProgress(String url, int loadedTotal, int total) {
                    if (listener != null) {
                        listener.onProgress(url, loadedTotal, total);
                    }
                }
            };
            // Local and path-only items load straight from filePath, with videos going through the
            // uncached thumbnail call.
            if (mi.local || mi.fromUrl) {
                if (mi.type == MEDIA_TYPE_VIDEO) {
                    BTEngine
                            .singleton()
                            .getImageLoader()
                            .getVideoThumbnailNoCache(mi.filePath, fid, loadedListener,
                                    loadedListener);
                } else {
                    BTEngine
                            .singleton()
                            .getImageLoader()
                            .getBitmapFitIn(mi.filePath, mi.fileUrl, w, h, fid, loadedListener,
                                    loadedListener);
                }
            } else {
                // Cloud items with a "smaller" preview request it before the full image through
                // the same listener; when its path differs from filePath it is shown only while
                // the slot has no bitmap.
                if ("smaller".equals(mi.smallerType)) {
                    BTEngine
                            .singleton()
                            .getImageLoader()
                            .getBitmapFitIn(mi.smallerUrl, null, w, h, fid, loadedListener,
                                    loadedListener);
                }
                BTEngine
                        .singleton()
                        .getImageLoader()
                        .getBitmapFitIn(mi.filePath, mi.fileUrl, w, h, fid, loadedListener,
                                loadedListener);
            }
            // Kept as the token cancelLoad passes back to the loader.
            mi.loadToken = loadedListener;
            loading = true;
        }
        return loading;
    }
    
    /**
     * Always reports success, so cancelRequest always lowers loadedCount for a requested slot.
     */
    private boolean cancelLoad(final int index) {
        MediaItem mi = items.get(index);
        BTEngine.singleton().getImageLoader().loadCancel(mi.loadToken);
        mi.loadToken = null;
        return true;
    }


    /**
     * Slots keyed by page index, holding up to LOAD_COUNT decoded pages and deciding which pages
     * to request next and which to evict.
     */
    @SuppressLint("UseSparseArrays")
    class SlotCache {
        private final HashMap<Integer, PhotoSlot> slots = new HashMap<Integer, PhotoSlot>();
        Paint placeholderPaint;

        /**
         * Resets the shared range and in-flight counters, since a new cache starts with nothing
         * loaded.
         */
        SlotCache() {
            firstLoaded = 0;
            lastLoaded = 0;
            loadedCount = 0;
            initPaint();
        }

        private void refreshSlots() {
            cancelAllRequests();
            loadAround();
        }

        private void cancelAllRequests() {
            for (PhotoSlot slot : slots.values()) {
                slot.cancelRequest();
            }
        }

        // / Image operation
        public Matrix getCurrentMatrix() {
            PhotoSlot slot = slots.get(currentIndex);
            return slot == null ? new Matrix() : slot.getMatrix();
        }

        public void setCurrentMatrix(Matrix mat) {
            PhotoSlot slot = slots.get(currentIndex);
            if (slot != null) {
                slot.setMatrix(mat);
            }
        }

        /**
         * Without a current slot the scales default to 1 and the sizes to -1.
         */
        public float getCurrentMinScale() {
            PhotoSlot slot = slots.get(currentIndex);
            return slot == null ? 1f : slot.getMinScale();
        }

        public float getCurrentMaxScale() {
            PhotoSlot slot = slots.get(currentIndex);
            return slot == null ? 1f : slot.getMaxScale();
        }

        public int getCurrentWidth() {
            PhotoSlot slot = slots.get(currentIndex);
            return slot == null ? -1 : slot.getBitmapWidth();
        }

        public int getCurrentHeight() {
            PhotoSlot slot = slots.get(currentIndex);
            return slot == null ? -1 : slot.getBitmapHeight();
        }

        public void fitCurrent(boolean recycle) {
            PhotoSlot slot = slots.get(currentIndex);
            if (slot != null) {
                slot.resetFit(recycle);
            }
        }

        /**
         * Requests the visible pages in order, then widens outward one page at a time on both
         * sides, trying the following page before the preceding one. extra is (3 - visible pages)
         * / 2: one visible page at [2,3) tries page 3 then page 1, while two visible pages give no
         * extra. Each step stops as soon as loadSlot reports the limit.
         */
        private void loadAround() {
            if (loadedCount >= CLOUD_LOAD_QUOTA) {
                return;
            }

            for (int i = firstLoaded; i < lastLoaded; i++) {
                if (loadSlot(i)) {
                    return;
                }
            }

            int extra = (LOAD_COUNT - (lastLoaded - firstLoaded)) / 2;
            for (int d = 1; d <= extra; d++) {
                int t = lastLoaded - 1 + d;
                int f = firstLoaded - d;
                if (t < photoCount || f >= 0) {
                    if ((t < photoCount && loadSlot(t))
                            || (f >= 0 && loadSlot(f))) {
                        return;
                    }
                }
            }
        }

        /**
         * True once LOAD_COUNT requests are in flight, which ends the current loading pass.
         */
        private boolean loadSlot(int index) {
            loadedCount += requestSlot(index);
            return loadedCount >= LOAD_COUNT;
        }

        /**
         * A missing slot is obtained, possibly by evicting another page, and released so no bitmap
         * from its previous page survives before it is registered under this index.
         */
        private int requestSlot(int index) {
            Assert(index >= 0 && index < photoCount);
            PhotoSlot slot = slots.get(index);
            if (slot == null) {
                slot = obtainSlot();
                slot.setIndex(index);
                slot.release();
                slots.put(index, slot);
            }

            return slot.request();
        }

        /**
         * Below LOAD_COUNT slots a new one is made; otherwise the unrequested slot farthest
         * outside the visible range is removed. Slots inside the range are never evicted: with
         * range [3,4) and slots at 0, 3 and 5, distances are 3 and 2, so page 0 goes.
         */
        private PhotoSlot obtainSlot() {
            PhotoSlot slot;
            if (slots.size() < LOAD_COUNT) {
                slot = new PhotoSlot();
            } else {
                // Find the best photo as to be replaced
                int maxDistance = -1;
                int bestIndex = -1;
                for (int i : slots.keySet()) {
                    PhotoSlot s = slots.get(i);
                    if (!s.isRequested()) {
                        int l, r;
                        int distance;
                        if (i >= lastLoaded) {
                            l = lastLoaded;
                            r = i + 1;
                        } else if (i < firstLoaded) {
                            l = i;
                            r = firstLoaded;
                        } else {
                            continue;
                        }

                        distance = r - l;
                        if (distance > maxDistance) {
                            bestIndex = i;
                            maxDistance = distance;
                        }
                    }
                }
                slot = slots.remove(bestIndex);
            }
            return slot;
        }

        /**
         * Drops the Movie so the GIF decodes again and restarts from the beginning next time; the
         * still bitmap is kept.
         */
        public void resetSlot(int index) {
            PhotoSlot slot = slots.get(index);
            if (slot != null) {
                slot.resetMovie();
            }
        }
        
        public void startMovie(int index) {
            PhotoSlot slot = slots.get(index);
            if (slot != null) {
                slot.startMovieLoad();
            }
        }

        /**
         * Cancels in-flight loads and frees every bitmap before emptying the map.
         */
        public void clearAll() {
            for (PhotoSlot slot : slots.values()) {
                slot.recycleAll();
            }
            slots.clear();
        }

        /**
         * On-screen corners of the current image decide the overhang: an image spanning -100 to
         * 900 in 720 content gives a left overhang of -100 and a right overhang of 180; overhangs
         * pointing inward become 0.
         */
        private void updatePadding(Matrix currentMatrix) {
            Rect rect = new Rect(0, 0, contentWidth, contentHeight);

            float values[] = new float[2];
            values[0] = rect.left;
            values[1] = rect.top;
            float[] leftTop = new float[2];
            currentMatrix.mapPoints(leftTop, values);
            values[0] = slotCache.getCurrentWidth();
            values[1] = slotCache.getCurrentHeight();
            float[] rightBottom = new float[2];
            currentMatrix.mapPoints(rightBottom, values);

            mRightPanding = rightBottom[0] - rect.right;
            mLeftPanding = leftTop[0] - rect.left;
            if (mRightPanding <= 0) {
                mRightPanding = 0.0f;
            }
            if (mLeftPanding >= 0) {
                mLeftPanding = 0.0f;
            }

        }

        /**
         * Draw all slots
         * 
         * @param canvas
         * @param width
         * @param height
         * @param xoffset
         */
        public void drawAll(Canvas canvas, int width, int height, int xoffset) {
            // Floor division that also works for negative offsets: xoffset -10 with stride 740
            // gives (-749) / 740 = -1, and 1000 gives 1.
            int base = xoffset < 0 ? ((xoffset - pageStride + 1) / pageStride) : (xoffset / pageStride);
            // Visits every page whose left edge lies before the right edge of the viewport; the
            // canvas is already translated by the scroll position, so offsets are in scroll
            // coordinates.
            for (int i = base; i * pageStride < width + xoffset; i++) {
                // Draw
                PhotoSlot slot = slots.get(i);
                if (slot != null && slot.bitmap != null) {
                    // Non-current pages are refitted every frame, so zoom and pan are lost once
                    // the user leaves a page.
                    if (currentIndex != i) {
                        slot.resetFit(true);
                    }
                    // Only the current page and its direct neighbours are painted; farther loaded
                    // pages draw nothing, not even a placeholder.
                    if (i >= currentIndex - 1 && i <= currentIndex + 1) {
                        int offsetx = i * (contentWidth + pageGap);
                        if (i == currentIndex + 1) {
                            updatePadding(getCurrentMatrix());
                            float values[] = new float[9];
                            getCurrentMatrix().getValues(values);
                            // While dragging, a neighbour follows the current image's overhang
                            // divided by its scale: a right overhang of 180 at scale 2 pushes the
                            // next page 90 px right.
                            if (touchMode == TRACKING_DRAG) {
                                offsetx += (int) (mRightPanding / values[0]);
                            }
                        } else if (i == currentIndex - 1) {
                            updatePadding(getCurrentMatrix());
                            float values[] = new float[9];
                            getCurrentMatrix().getValues(values);
                            if (touchMode == TRACKING_DRAG) {
                                offsetx += (int) (mLeftPanding / values[0]);
                            }
                        }
                        slot.drawFrame(canvas, offsetx, 0);
                    }
                } else {
                    // Draw placeholder.
                    int offsetx = i * (contentWidth + pageGap);
                    drawEmptySlot(canvas, offsetx, 0, i);
                }
                // The play overlay goes on top of video pages whether or not their thumbnail has
                // loaded.
                if (i >= 0 && i < items.size() && items.get(i).type == MEDIA_TYPE_VIDEO) {
                    int offsetx = i * (contentWidth + pageGap);
                    drawVideoOverlay(canvas, offsetx, 0);
                }
            }
        }

        /**
         * Fills the full stride so the gap after the page is covered too.
         */
        private void drawEmptySlot(Canvas canvas, int offsetx, int offsety, int i) {
            canvas.drawRect(offsetx, offsety, offsetx + pageStride, offsety + pageHeight, placeholderPaint);
        }

        /**
         * Centred on the page using the unscaled overlay image size.
         */
        private void drawVideoOverlay(Canvas canvas, int offsetx, int offsety) {
            if (videoOverlayBitmap != null) {
                int w = videoOverlayBitmap.getWidth();
                int h = videoOverlayBitmap.getHeight();
                srcRect.set(0, 0, w, h);
                int x = (contentWidth - w) / 2 + offsetx;
                int y = (contentHeight - h) / 2 + offsety;
                dstRect.set(x, y, x + w, y + h);
                canvas.drawBitmap(videoOverlayBitmap, srcRect, dstRect, null);
            }
        }

        private void initPaint() {
            placeholderPaint = new Paint();
            placeholderPaint.setStyle(Paint.Style.FILL);
            placeholderPaint.setColor(Color.BLACK);
        }

        /**
         * Results for pages that no longer have a slot are ignored.
         */
        public void onImageLoaded(String filePath, int index, Bitmap bitmap) {
            PhotoSlot item = slots.get(index);
            if (item != null) {
                item.onImageLoaded(filePath, index, bitmap);
            }
        }
    }

    /**
     * One cached page: its bitmap, the matrix that positions it on the page, the zoom limits, the
     * request state and an optional Movie for GIFs.
     */
    class PhotoSlot {
        private Matrix matrix = new Matrix();
        // Used for normal bitmap.
        private boolean requested = false;
        private boolean loaded = false;
        private Bitmap bitmap;
        /**
         * Recomputed by resetFit and fitToBitmap from the item's original width and the bitmap
         * width.
         */
        private float minScale = 1f;
        private float maxScale = 2f;

        // Movie related.
        private Movie movie = null;
        /**
         * 0 means the next drawn frame starts the animation clock.
         */
        private long movieStartTime;
        private Bitmap movieFrame = null;
        
        /**
         * Page index set by requestSlot; request() asserts it has been set.
         */
        private int index = -1;

        public PhotoSlot() {
        }

        public void resetMovie() {
            if (movie != null) {
                movie = null;
            }
            movieStartTime = 0;
        }
        
        /**
         * Decodes on the calling thread and does nothing unless the item is a GIF whose filePath
         * names an existing file.
         */
        public void startMovieLoad() {
            if (movie == null) {
                MediaItem mi = items.get(index);
                if (mi.subType == TYPE_GIF) {
                    decodeMovie(mi.filePath);
                    if (isVisible()) {
                        invalidateRunnable.run();
                    }
                }
            }
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public Matrix getMatrix() {
            return matrix;
        }

        /**
         * Copies the values so the caller's matrix stays independent.
         */
        public void setMatrix(Matrix mt) {
            matrix.set(mt);
        }

        public float getMinScale() {
            return minScale;
        }

        public float getMaxScale() {
            return maxScale;
        }

        public int getBitmapWidth() {
            return bitmap != null ? bitmap.getWidth() : -1;
        }

        public int getBitmapHeight() {
            return bitmap != null ? bitmap.getHeight() : -1;
        }

        /**
         * Replaces a lower-resolution bitmap without the image jumping: the matrix is scaled by
         * old width / new width about the origin and translated back so the bitmap's top-left
         * stays put; 360 wide replaced by 720 scales by 0.5. Zoom limits follow the new size:
         * original width 1440 on a 720-wide bitmap gives max 4 and min 2, with min capped at the
         * fit scale.
         */
        private void fitToBitmap(Bitmap newBitmap) {
            int oldWidth = bitmap.getWidth();
            int newWidth = newBitmap.getWidth();
            int newHeight = newBitmap.getHeight();
            int bwidth = 0;
            int bheight = 0;
            if (index >= 0 && index < items.size()) {
                MediaItem item = items.get(index);
                bwidth = item.width;
                bheight = item.height;
            }
            if (bwidth > 0 && bheight > 0) {
                maxScale = bwidth * 2.0f / newWidth;
                minScale = bwidth * 1.0f / newWidth;
            } else {
                maxScale = 2f;
                minScale = 1f;
            }
            float sw = (float) contentWidth / newWidth;
            float sh = (float) contentHeight / newHeight;
            if (sw > sh) sw = sh;
            if (minScale >= sw) {
                minScale = sw;
            }

            float[] oldLocation = new float[2];
            float[] newLocation = new float[2];
            float[] originalLocation = { 0f, 0f };
            matrix.mapPoints(oldLocation, originalLocation);

            float scale = (float) oldWidth / newWidth;
            matrix.postScale(scale, scale);

            matrix.mapPoints(newLocation, originalLocation);
            matrix.postTranslate(oldLocation[0] - newLocation[0], oldLocation[1] - newLocation[1]);
        }

        /**
         * Centres the bitmap scaled to fit the content, capped at maxScale, or at native size when
         * recycle is false. A 720x540 bitmap with unknown original size in 720x1280 content gets
         * scale 1 and a vertical offset of (1280 - 540) / 2 = 370. Without a bitmap only the
         * initial translation is set.
         */
        public void resetFit(boolean recycle) {
            matrix.setTranslate(1f, 1f);
            if (bitmap != null) {
                int bwidth = 0;
                int bheight = 0;
                if (index >= 0 && index < items.size()) {
                    MediaItem item = items.get(index);
                    bwidth = item.width;
                    bheight = item.height;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (bwidth > 0 && bheight > 0) {
                    maxScale = bwidth * 2.0f / width;
                    minScale = bwidth * 1.0f / width;
                } else {
                    maxScale = 2f;
                    minScale = 1f;
                }
                float sw = (float) contentWidth / width;
                float sh = (float) contentHeight / height;
                if (sw > sh) sw = sh;
                if (minScale >= sw) {
                    minScale = sw;
                }
                float scale = sw;
                if (scale > maxScale) {
                    scale = maxScale;
                }
                if (!recycle) {
                    scale = 1.0f;
                }
                matrix.postScale(scale, scale);
                float offsetx = ((float) contentWidth) / 2 - (width * scale) / 2;
                float offsety = ((float) contentHeight) / 2 - (height * scale) / 2;
                matrix.postTranslate(offsetx, offsety);
            }
        }

        // / Release the bitmap and other stuff.
        public void release() {
            // Keeps the requested flag; requestSlot calls this only on slots that have just been
            // created or evicted, and eviction picks only unrequested slots.
            loaded = false;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if (movieFrame != null) {
                movieFrame.recycle();
                movieFrame = null;
            }
            System.gc();
        }

        // / Release the bitmap and cancel decoding tasks if exists.
        public void recycleAll() {
            cancelRequest();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if (movieFrame != null) {
                movieFrame.recycle();
                movieFrame = null;
            }
            System.gc();
        }

        /**
         * Whether this page is in the current visible range, which decides if it asks for redraws.
         */
        private boolean isVisible() {
            return index >= firstLoaded && index < lastLoaded;
        }

        /**
         * Returns 1 only when a new load was started, and 0 when the page is loaded, already in
         * flight or has no resolvable path; the result is added to loadedCount.
         */
        public int request() {
            Assert(index != -1);
            if (loaded || requested) {
                return 0;
            }
            if (!loadItem(index)) {
                return 0;
            }
            requested = true;
            return 1;
        }

        public boolean isRequested() {
            return requested;
        }

        /**
         * The buffered stream is marked for the whole file length so it can be rewound to its
         * start while the Movie decodes; a decode that yields null leaves drawFrame drawing the
         * still bitmap.
         */
        private void decodeMovie(String filePath) {
            if (movie == null) {
                File file = new File(filePath);
                if (!file.exists()) return;
                FileInputStream fileStream = null;
                BufferedInputStream stream = null;
                try {
                    fileStream = new FileInputStream(filePath);
                    stream = new BufferedInputStream(fileStream);
                    stream.mark((int) new File(filePath).length());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (stream != null) {
                            stream.close();
                        } else if (fileStream != null) {
                            fileStream.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    return;
                }
                movie = Movie.decodeStream(stream);
                movieStartTime = 0;
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only a result whose path equals the item's filePath counts as the final image: it
         * replaces any earlier bitmap through fitToBitmap or is fitted fresh, starts the GIF if
         * this page is current, and ends the request. Other results, such as a preview, are shown
         * only while the slot is empty and are otherwise freed. Every delivery ends by repainting
         * a visible page and continuing to load around the range.
         */
        private void onImageLoaded(String filePath, int idx, Bitmap bitmap) {
            boolean bmpUsed = false;
            MediaItem item = items.get(idx);
            if (item != null && item.filePath != null && item.filePath.equals(filePath)) {
                bmpUsed = true;
                if (item.subType == TYPE_GIF && index == currentIndex) {
                    decodeMovie(filePath);
                }
            }
            if (bmpUsed) {
                if (this.bitmap != null && bitmap != null) {
                    fitToBitmap(bitmap);
                    this.bitmap.recycle();
                    this.bitmap = bitmap;
                } else if (bitmap != null) {
                    this.bitmap = bitmap;
                    resetFit(true);
                }
                item.loadToken = null;
            } else {
                if (this.bitmap == null) {
                    this.bitmap = bitmap;
                    resetFit(true);
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            if (requested && bmpUsed) {
                requested = false;
                loaded = true;
                loadedCount--;
            }
            if (isVisible()) {
                invalidateRunnable.run();
            }
            trimCache();
        }

        /**
         * Works on a copy so the slot matrix stays page-relative and the page offset is added only
         * for drawing; a null bitmap draws the error image centred on the page.
         */
        private void drawBitmap(Canvas canvas, Bitmap bmp, int offsetx, int offsety) {
            if (bmp != null) {
                Matrix m = new Matrix(matrix);
                m.postTranslate(offsetx, offsety);
                canvas.drawBitmap(bmp, m, paint);
            } else {
                // Draw error photo.
                Bitmap bitmap = errorBitmap;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                srcRect.set(0, 0, w, h);
                int x = (contentWidth - w) / 2;
                int y = (contentHeight - h) / 2;
                dstRect.set(x + offsetx, y + offsety, w + x + offsetx, h + y + offsety);
                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            }
        }

        /**
         * GIF frames are drawn into one reused ARGB bitmap at elapsed time modulo the duration,
         * with 0 treated as 1000 ms: 2500 ms elapsed in a 1000 ms GIF shows the frame at 500 ms. A
         * visible page requests another frame each time, and an out-of-memory allocation falls
         * back to the still bitmap.
         */
        public void drawFrame(Canvas canvas, int offsetx, int offsety) {
            if (movie != null) {
                int mwidth = movie.width(), mheight = movie.height();
                if (mwidth > 0 && mheight > 0) {
                    if (movieFrame == null) {
                        try {
                            movieFrame = Bitmap.createBitmap(mwidth, mheight, Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError oom) {
                            oom.printStackTrace();
                        }
                    }
                    if (movieFrame != null) {
                        long now = SystemClock.uptimeMillis();
                        if (movieStartTime == 0) {// first time
                            movieStartTime = now;
                        }
                        int dur = movie.duration();
                        if (dur == 0) {
                            dur = 1000;
                        }
                        int relTime = (int) ((now - movieStartTime) % dur);
                        Canvas mc = new Canvas(movieFrame);
                        movie.setTime(relTime);
                        movie.draw(mc, 0, 0);
                        drawBitmap(canvas, movieFrame, offsetx, offsety);
                        if (isVisible()) {
                            invalidateRunnable.run();
                        }
                        return;
                    }
                }
            }
            drawBitmap(canvas, this.bitmap, offsetx, offsety);
        }

        /**
         * Only a slot with a load in flight cancels it and gives its place in loadedCount back.
         */
        private void cancelRequest() {
            if (requested) {
                if (cancelLoad(index)) {
                    requested = false;
                    loadedCount--;
                }
            }
        }
    }

}
