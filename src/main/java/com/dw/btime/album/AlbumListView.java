/*
 * Shows a baby's album as a scrolling list of date groups, each a titled grid of photo and video
 * thumbnails, built from activity lists that ActivityMgr caches and fetches. onStart reads the
 * cached list and then shows it, requests a refresh, or requests more pages. Replies arrive as
 * "/acti/get" messages registered in setActivity, are matched by requestId, and are merged into
 * items through appendActivities. The adapter, the message handlers and the thumbnail code all
 * share items, and a trailing More item marks that the cloud may hold more. Thumbnails load only
 * when scrolling stops: bind and refreshVisibleThumbnails call loadThumbnail, whose asynchronous
 * results come back on the UI thread through setThumbnailBitmap. setActivity must run before
 * onStart, and onFinishInflate must have found the list view before any loading starts.
 */
package com.dw.btime.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper.OnMessageListener;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.tv.BaseActivity;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.Common;
import com.dw.btime.view.PhotoLayout;
import com.dw.btime.base_library.view.RefreshableView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;

public class AlbumListView extends RefreshableView implements OnScrollListener, RefreshableView.RefreshListener {
    /**
     * Load states gate requests: loadMore and refreshList do nothing unless the state is
     * LOAD_STATE_NORMAL, so a new request from them waits until setLoadState returns to normal.
     */
    private static final int LOAD_STATE_NORMAL = 0;
    private static final int LOAD_STATE_LOADING = 1;
    private static final int LOAD_STATE_REFRESHING = 2;
    private static final int LOAD_STATE_LOADINGMORE = 3;
    
    /**
     * Per-thumbnail state kept in ThumbnailItem.loadState. LOADING means a loader callback is
     * pending under loadToken, and refreshVisibleThumbnails retries any thumbnail that is neither
     * LOADING nor LOADED.
     */
    private static final int THUMBNAIL_STATE_NONE = 0;
    private static final int THUMBNAIL_STATE_LOADING = 1;
    private static final int THUMBNAIL_STATE_LOADED = 2;
    private static final int THUMBNAIL_STATE_LOADINGFAILED = 3;
    
    /**
     * Row kinds held in items. The More row can only be the last entry, because appendActivities
     * removes it from the end and re-adds it when more data may exist.
     */
    private static final int ITEM_TYPE_MORE = 0;
    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_COUNT = 2;
    
    /**
     * Values of ActivityItem.getType() that buildThumbnails compares against and stores in
     * ThumbnailItem.itemType.
     */
    private static final int MEDIA_TYPE_IMAGE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;
    
    private BaseActivity activity;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * One shared More row instance. appendActivities takes it off the end before adding groups and
     * puts it back when more pages exist.
     */
    private Common.Item moreItem = new Common.Item(ITEM_TYPE_MORE);
    private List<Common.Item> items = null;
    private long babyId;
    private int year;
    private int month;
    private int type;
    private boolean showLocalMedia;
    private boolean selectable;
    /**
     * Id of the outstanding list request. The "/acti/get" handler ignores replies whose id differs
     * or is zero, and resets this to 0 after handling a reply so that repeats are dropped.
     */
    private int requestId = 0;
    /**
     * True while touch-scrolling or flinging. During that time bind only uses cached bitmaps and
     * starts no new loads.
     */
    private boolean scrolling = false;
    /**
     * Set when a shown activity changes while paused, so that onResume rebuilds the list once.
     */
    private boolean needsRefresh = false;
    private boolean paused = false;
    /**
     * Starts true, is cleared by onStart and set again by onStop. While it is set, the "/acti/get"
     * handler and the empty-view calls are skipped.
     */
    private boolean stopped = true;
    private int loadState;
    /**
     * Thumbnails counted since the last refresh or More request. While this stays at or below
     * minLoadMediaNum and more exists, another page is requested. Example: with minLoadMediaNum
     * 20, a first page of 12 thumbnails triggers loadMore, and a second page of 10 brings the
     * count to 22, which ends the chain.
     */
    private int loadedCount = 0;
    private int minLoadMediaNum = 0;
    
    private String listType = "baby";
    /**
     * The counts become final only after a load that ends without a More row. Until then
     * countsPending is true, and getPhotoNum and getVideoNum report -1.
     */
    private int photoNum = -1;
    private int videoNum = -1;
    private boolean countsPending = true;
    private boolean isFromMall = false;
    private int lastSelectPos = 0;
    /**
     * File data strings picked earlier. When isFromMall is set, isPreselected marks thumbnails
     * whose data is in this set.
     */
    private LinkedHashSet<String> lastSelectedFiles;
    
    private AlbumStatisListView.OnShowProgressListener progressListener;
    private AlbumStatisListView.OnShowEmptyViewListener emptyViewListener;
    private OnAlbumUpdateListener albumUpdateListener;
    private OnClickThumbnailListener clickThumbnailListener;
    private OnSelectedListener selectedListener;
    
    /**
     * Whether the footer shows its loading indicator. getView and setIsGetMore both read it, so
     * recycled and visible More rows agree.
     */
    private boolean isGetMore = false;
    
    private int thumbnailWidth, thumbnailHeight;
    
    /**
     * One lazily created calendar shared by bind, startOfDay and isSameMonth. Each caller sets its
     * time before reading it, so no caller may rely on its value after another call.
     */
    private static Calendar calendar;
    
    /**
     * Model of one thumbnail. It holds the ids used to find its view again, the file's raw JSON in
     * data, and the lazily parsed fileData. It also holds the load bookkeeping (localPath, url,
     * loadToken, loadState) that loadThumbnail and setThumbnailBitmap share.
     */
    static class ThumbnailItem {
        long activityId;
        long itemId;
        boolean isLocal;
        int itemType;
        int uploadStatus;
        String data;
        /**
         * Parsed from data by parseFileData: LocalFileData when isLocal, FileData otherwise. It
         * stays null if parsing failed.
         */
        Object fileData;
        String localPath;
        String url;
        /**
         * The listener handed to the image loader. It is used to cancel a pending load and is
         * cleared once a result arrives or the load is cancelled.
         */
        Object loadToken;
        int loadState;
        
        /**
         * bid is the activity id and s the item's index within its activity. An item without an id
         * gets -s, so items at index 2 and 5 get -2 and -5, while an item at index 0 gets 0.
         */
        ThumbnailItem(long bid, int uploadStatus, ActivityItem item, int s) {
            this.uploadStatus = uploadStatus;
            this.isLocal = ActivityMgr.isLocal(item);
            this.activityId = bid;
            if(item.getItemid() == null)
                this.itemId = -s;
            else
                this.itemId = item.getItemid();
            this.data = item.getData();
        }
    }
    
    /**
     * One list row holding the thumbnails of activities whose times fall between startTime and
     * endTime. endTime is the last millisecond of a day, and appendActivities may widen the range
     * to merge small groups.
     */
    static class DateGroup extends Common.Item {
        long startTime;
        long endTime;
        List<ThumbnailItem> thumbnails;
        
        DateGroup() {
            super(ITEM_TYPE_NORMAL);
        }
    }
    
    public interface OnAlbumUpdateListener {
        void onAlbumUpdate();
    }
    
    /**
     * bid and iid identify the activity and item. The current year, month, type filter and
     * listType are passed along so the receiver can rebuild the same list.
     */
    public interface OnClickThumbnailListener {
        void onClickThumbnail(long bid, long iid, int year, int month, int type, String listType);
    }
    
    /**
     * onSelected returns false to refuse a change, and the checkbox is then turned back.
     * isSelected gives the checkbox state when a row is bound.
     */
    public interface OnSelectedListener {
        boolean onSelected(String file, boolean selected);
        boolean isSelected(String file);
    }
    
    /**
     * Adapter over the outer items list; with no list it reports zero rows. Two view types keep
     * More rows and DateGroupView rows from being recycled into each other.
     */
    class AlbumAdapter extends BaseAdapter {
        private Context context;
        
        public AlbumAdapter(Context context) {
            this.context = context;
            // A new adapter starts with the footer's loading indicator off.
            isGetMore = false;
        }
        
        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each item's type is ITEM_TYPE_MORE or ITEM_TYPE_NORMAL, which stays below
            // ITEM_TYPE_COUNT as ListView requires for view types.
            Common.Item item = (Common.Item)getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Common.Item item = (Common.Item)getItem(position);
            // A fresh view is built only when none is recycled. Because getItemViewType separates
            // the kinds, a recycled view matches item.type.
            if(view == null) {
                if(item.type == ITEM_TYPE_MORE) {
                    view = inflater.inflate(R.layout.list_more, parent, false);
                    Common.MoreItemHolder holder = new Common.MoreItemHolder();
                    holder.progressBar = (View)view.findViewById(R.id.more_item_progress);
                    holder.more   = (View)view.findViewById(R.id.more_item_tv);
                    holder.loading = (View)view.findViewById(R.id.more_item_loading);
                    view.setTag(holder);
                    // Tapping the More row starts a new page chain. loadedCount is reset so the
                    // minLoadMediaNum check counts only the new pages.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadedCount = 0;
                            loadMore();
                        }
                    });
                }
                else {
                    view = new DateGroupView(context);
                }
            }
            // The footer display is set from isGetMore on every bind, since a recycled footer may
            // carry the other state.
            if(item.type == ITEM_TYPE_MORE) {
                Common.MoreItemHolder holder = (Common.MoreItemHolder)view.getTag();
                if(isGetMore) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.GONE);
                } else {
                    holder.more.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                DateGroup group = (DateGroup)item;
                DateGroupView dgv = (DateGroupView)view;
                dgv.bind(group, position);
            }
            return view;
        }
    }
    
    /**
     * Row view made of a date title above a PhotoLayout of AlbumThumbnailView children; bind
     * reuses it across groups.
     */
    class DateGroupView extends LinearLayout {
        private Context context;
        private TextView titleView;
        private PhotoLayout photoLayout;
        
        DateGroupView(Context context) {
            super(context);
            this.context = context;
            LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.album_list_item, this, true);
            photoLayout = (PhotoLayout)findViewById(R.id.medias);
            titleView = (TextView)findViewById(R.id.title);
        }
        
        /**
         * The title is built with the shared calendar. When the range spans more than one day,
         * title1 gets year, month, first day and last day; otherwise title0 gets one date.
         * Example: 8 March 00:00 to 10 March 23:59:59.999 spans about three days and prints days 8
         * and 10. A single-day group spans one day minus a millisecond and takes title0. Year and
         * month come from startTime only.
         */
        void bind(DateGroup group, int pos) {
            Calendar calendar = getCalendar();
            calendar.setTimeInMillis(group.startTime);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String title;
            if ((group.endTime - group.startTime) > DateUtils.DAY_IN_MILLIS) {
                calendar.setTimeInMillis(group.endTime);
                int day2 = calendar.get(Calendar.DAY_OF_MONTH);
                title = getResources().getString(R.string.str_baby_album_date_title1,
                        year, month, day, day2);
            } else {
                title = getResources().getString(R.string.str_baby_album_date_title0,
                        year, month, day);
            }
            titleView.setText(title);
            // Only the first row gets top padding, so the list starts below a gap while later rows
            // sit close together.
            if (pos == 0) {
                titleView.setPadding(horizontalPadding, verticalPadding, 0, 0);
            } else {
                titleView.setPadding(horizontalPadding, 0, 0, 0);
            }
            
            PhotoLayout layout = photoLayout;
            List<ThumbnailItem> thumbnails = group.thumbnails;
            // Child views are reused: extra ones are removed from index n onward and missing ones
            // are inflated, so the layout ends up holding exactly n thumbnails. Example: 6
            // children for 4 thumbnails removes 2, and 2 children for 5 thumbnails inflates 3 with
            // positions 2, 3 and 4.
            int count = layout.getChildCount();
            int n = thumbnails.size();
            if (count > n) {
                layout.removeViews(n, count - n);
            } else {
                for (int i = count; i < n; i++) {
                    AlbumThumbnailView atv = (AlbumThumbnailView)inflater.inflate(R.layout.album_thumbnail, layout, false);
                    layout.addView(atv, new PhotoLayout.LayoutParams(i));
                    // The click handler reads the ids from the view at click time, so one listener
                    // per child stays correct after the view is rebound.
                    atv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v instanceof AlbumThumbnailView) {
                                AlbumThumbnailView atv = (AlbumThumbnailView)v;
                                onThumbnailClick(atv.getActId(), atv.getItemId());
                            }
                        }
                    });
                }
            }
            
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            for (int i = 0; i < n; i++) {
                final ThumbnailItem item = thumbnails.get(i);
                // Each child is stamped with the ids that updateThumbnail and the click handler
                // match against later.
                AlbumThumbnailView atv = (AlbumThumbnailView)layout.getChildAt(i);
                atv.setActId(item.activityId);
                atv.setItemId(item.itemId);
                atv.setUploadStatus(item.uploadStatus);
                atv.setCheckable(selectable);
                // Preselection from lastSelectedFiles is applied before the selection listener
                // captures atv.isAlreadySelected().
                atv.setIsSelected(isPreselected(item.data));
                if (selectable) {
                    final String data = item.data;
                    final boolean alreadySelected = atv.isAlreadySelected();
                    // When alreadySelected is true, checking shows a notice but still asks the
                    // listener. If onSelected refuses the change, the checkbox is set back.
                    atv.setOnCheckedChangeListener(new CheckImageView.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CheckImageView view, boolean isChecked) {
                            if(alreadySelected && isChecked) {
                                CommonUI.showCustomThemeMessage(context, R.string.file_already_selected, Toast.LENGTH_SHORT);
                            }
                            if(!selectedListener.onSelected(data, isChecked)) {
                                view.setChecked(!isChecked);
                            }
                        }
                    });
                    // The checkbox state comes from the selection listener on every bind, because
                    // a recycled view keeps the previous item's state.
                    atv.setChecked(selectedListener.isSelected(item.data));
                }
                else {
                    // Clearing the listener keeps a recycled view from reporting changes for an
                    // earlier item's data.
                    atv.setOnCheckedChangeListener(null);
                }
                // Video duration comes from the parsed file data, local or remote. Missing data or
                // a null duration shows 0.
                if(item.itemType == MEDIA_TYPE_VIDEO) {
                    if(item.fileData == null) {
                        parseFileData(item);
                    }
                    long duration = 0;
                    if(item.fileData != null) {
                        if(item.isLocal){
                            LocalFileData localAudioFileData = (LocalFileData) item.fileData;
                            if (localAudioFileData.getDuration() != null)
                                duration = localAudioFileData.getDuration();
                        } else {
                            FileData audioFileData = (FileData) item.fileData;
                            if (audioFileData.getDuration() != null)
                                duration = audioFileData.getDuration();
                        }
                    }
                    atv.setVideoDuration(duration);
                    atv.setIsVideoThumbnail(true);
                }else{
                    atv.setIsVideoThumbnail(false);
                }
                Bitmap bitmap = null;
                // While scrolling, only a bitmap already cached at the last known localPath is
                // used, so no decoding or download starts mid-fling. refreshVisibleThumbnails
                // loads the rest once scrolling stops.
                if(scrolling) {
                    if(item.localPath != null) {
                        bitmap = loader.getCacheBitmap(item.localPath);
                    }
                } else {
                    // loadThumbnail returns a bitmap at once on a cache hit; otherwise it starts a
                    // load and returns null.
                    bitmap = loadThumbnail(item);
                }
                if(bitmap != null) {
                    item.loadState = THUMBNAIL_STATE_LOADED;
                }
                // A null bitmap shows a solid-colour placeholder until setThumbnailBitmap delivers
                // the image.
                setThumbnail(atv, bitmap);
            }
        }
        
        void setThumbnail(AlbumThumbnailView atv, Bitmap bitmap) {
            if(bitmap != null) {
                atv.setImageBitmap(bitmap);
            } else {
                atv.setImageDrawable(new ColorDrawable(0xFFF0F0F0));
            }
        }
        
        /**
         * Puts a loaded bitmap into the child with matching ids. index is the thumbnail's position
         * in its group and is tried first. If the view there now shows another item, all children
         * are scanned. No match, or an index past the child count, leaves the row unchanged.
         */
        void updateThumbnail(long bid, long iid, int index, Bitmap bitmap) {
            PhotoLayout layout = photoLayout;
            int n = layout.getChildCount();
            if (index < n) {
                AlbumThumbnailView atv = (AlbumThumbnailView)layout.getChildAt(index);
                if (atv.getActId() == bid && atv.getItemId() == iid) {
                    setThumbnail(atv, bitmap);
                } else {
                    // Try to find the right position
                    for (int i = 0; i < n; i++) {
                        atv = (AlbumThumbnailView)layout.getChildAt(i);
                        if (atv.getActId() == bid && atv.getItemId() == iid) {
                            setThumbnail(atv, bitmap);
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Both paddings are 10dp converted to pixels and rounded by adding 0.5 before truncation. At
     * density 1.5, 15.0 plus 0.5 truncates to 15; at density 2.75, 27.5 plus 0.5 gives 28.
     */
    public AlbumListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setRefreshListener(this);
        horizontalPadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                getResources().getDisplayMetrics()) + 0.5);
        verticalPadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f,
                getResources().getDisplayMetrics()) + 0.5);
    }

    /**
     * The list must be a child with id gallery_list. Turning off the scrolling cache and listening
     * for scroll state drive the pausing and resuming of thumbnail loads.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        listView = (ListView)findViewById(R.id.gallery_list);
        listView.setScrollingCacheEnabled(false);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // When scrolling stops, visible rows load their thumbnails and pending loads of off-screen
        // rows are cancelled.
        case OnScrollListener.SCROLL_STATE_IDLE:
            scrolling = false;
            refreshVisibleThumbnails();
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            scrolling = true;
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            scrolling = true;
            break;
        }
    }
    
    /**
     * Auto-paging: once the last row is on screen, nothing is loading and the last item is the
     * More row, a new page chain starts. The LOAD_STATE_NORMAL check keeps repeated scroll
     * callbacks from sending duplicate requests.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(firstVisibleItem + visibleItemCount == totalItemCount
                && loadState == LOAD_STATE_NORMAL) {
            List<Common.Item> tmpItems = items;
            if(tmpItems != null && tmpItems.size() > 0) {
                if(tmpItems.get(tmpItems.size() - 1).type == ITEM_TYPE_MORE) {
                    loadedCount = 0;
                    loadMore();
                }
            }
        }
    }
    
    public void setLastSelectPos(int pos){
    	lastSelectPos = pos;
    }
    
    public void setLastSelectedFiles(LinkedHashSet<String> selecteds){
    	lastSelectedFiles = selecteds;
    }
    
    public void setIsFromMall(boolean isFromMall){
    	this.isFromMall = isFromMall;
    }
    
    /**
     * Returns -1 until the counts are final, that is, after a load that ended without a More row.
     */
    public int getVideoNum(){
    	return countsPending ? -1 : videoNum;
    }
    
    public int getPhotoNum(){
    	return countsPending ? -1 : photoNum;
    }
    
    public int getYear(){
    	return year;
    }
    
    public int getMonth(){
    	return month;
    }
    
    public int getType(){
    	return type;
    }
    
    public void toTop(){
        listView.setSelection(0);
    }
        
    public void setShowLocalMedia(boolean show) {
        showLocalMedia = show;
    }
    
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
    
    /**
     * Registers message handlers on the host activity. It must be called before onStart, which
     * does nothing while activity is null.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
        activity.registerMessageReceiver("/acti/get", new OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                // Replies after onStop, or replies for a request other than the latest one, are
                // dropped.
                if(stopped) return;
                Bundle bundle = msg.getData();
                int id = bundle.getInt("requestId", 0);
                if(id == 0 || id != requestId)
                    return;
                requestId = 0;
                boolean ok = BaseActivity.isMessageOK(msg);
                if(ok) {
                    if(albumUpdateListener != null) {
                        albumUpdateListener.onAlbumUpdate();
                    }
                    // refresh and count come from the reply bundle. A page at least count long
                    // means the cloud may hold more.
                    boolean refresh = bundle.getBoolean("refresh", false);
                    int count = bundle.getInt("count", 0);
                    List<Activity> list = ((ActivityListRes)msg.obj).getList();
                    boolean hasMore = false;
                    if(list.size() >= count) {
                        hasMore = true;
                    }
                    // The load state returns to normal first, so the loadMore call below is not
                    // blocked by the loading-more or refreshing state.
                    setLoadState(LOAD_STATE_NORMAL, false);
                    if(refresh) {
                        // A refresh replaces the list: pending loads are cancelled and items is
                        // cleared before rebuilding. Except for the liked list, the whole cached
                        // list is re-read from ActivityMgr instead of using only the reply page.
                        cancelLoads();
                        if (!"babyLiked".equals(listType)){
                        	list = BTEngine.singleton().getActivityMgr().getActivityList(babyId, year, month, type);
                        }
                        loadedCount += countThumbnails(list);
                        items = null;
                        appendActivities(list, hasMore, false);
                    } else {
                        loadedCount += countThumbnails(list);
                        appendActivities(list, hasMore, false);
                    }
                    // Pages keep being requested until enough thumbnails are counted or the cloud
                    // reports no more.
                    if(loadedCount <= minLoadMediaNum && hasMore){
                        loadMore();
                    }
                } else {
                    // On failure with an empty list, the empty view is shown, and its second flag
                    // is true only when babies exist and arg1 is not 1005. A non-empty list keeps
                    // its rows and shows an error unless paused.
                    setLoadState(LOAD_STATE_NORMAL, false);
                    if (BaseActivity.isMessageError(msg)) {
                        if(items == null || items.size() == 0) {
                            List<BabyData> babyList = BTEngine.singleton().getBabyMgr().getBabyList();
                            if(babyList != null && babyList.size() > 0) {
                                if (msg.arg1 == 1005) {
                                    if(emptyViewListener != null) {
                                        emptyViewListener.showEmptyView(true, false);
                                    }
                                } else {
                                    if(emptyViewListener != null) {
                                        emptyViewListener.showEmptyView(true, true);
                                    }
                                }
                            }else{
                                if(emptyViewListener != null) {
                                    emptyViewListener.showEmptyView(true, false);
                                }
                            }
                        }else{
                            if(!paused && AlbumListView.this.activity != null) {
                                CommonUI.showError(AlbumListView.this.activity, msg.arg1);
                            }
                        }
                    }
                }
            }
        });
        // New and updated activities cause a rebuild only when they are already in the list; see
        // onActivityChanged.
        activity.registerMessageReceiver("/acti/new", new OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                onActivityChanged(msg);
            }
        });
        activity.registerMessageReceiver("/acti/update", new OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                onActivityChanged(msg);
            }
        });
        // On an upload update, sets uploadStatus on the thumbnails of the activity in actid and
        // redraws. The inner loop stops at the first non-matching thumbnail after a match, since
        // one activity's thumbnails enter a group as one block.
        activity.registerMessageReceiver("MSG.ACTIVITY.UPLOAD", new OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                List<Common.Item> tmpItems = items;
                if(tmpItems != null) {
                    Bundle b = msg.getData();
                    long bid = b.getLong("actid", 0);
                    int uploadStatus = b.getInt("status", 0);
                    boolean ok = false;
                    for(Common.Item item : tmpItems) {
                        if(item != null && item.type == ITEM_TYPE_NORMAL) {
                            DateGroup group = (DateGroup)item;
                            ok = false;
                            for(ThumbnailItem item1 : group.thumbnails) {
                                if(item1 != null && item1.activityId == bid) {
                                    item1.uploadStatus = uploadStatus;
                                    ok = true;
                                } else if(ok) {
                                    break;
                                }
                            }
                            // The adapter is notified once for each group that held a match.
                            if(ok && adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });
    }
    
    public void notifyDataSetChanged() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * This size is requested from the image loader and compared with local image dimensions in
     * loadThumbnail, so set it before thumbnails load.
     */
    public void setThumbnailSize(int width, int height) {
        this.thumbnailWidth = width;
        this.thumbnailHeight = height;
    }

    public void setMinLoadMediaNum(int minLoadMediaNum) {
        this.minLoadMediaNum = minLoadMediaNum;
    }
    
    public void setBabyId(long babyId) {
        this.babyId = babyId;
    }
    
    public void setOnShowProgressListener(AlbumStatisListView.OnShowProgressListener listener) {
        progressListener = listener;
    }
    
    public void setOnShowEmptyViewListener(AlbumStatisListView.OnShowEmptyViewListener listener) {
        emptyViewListener = listener;
    }
    
    public void setOnAlbumUpdateListener(OnAlbumUpdateListener listener) {
        albumUpdateListener = listener;
    }
    
    public void setOnClickThumbnailListener(OnClickThumbnailListener listener) {
        clickThumbnailListener = listener;
    }
    
    public void setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
    }
    
    /**
     * year and month both -1 select the local-and-recent list, which is shown without a network
     * request and with pull refresh off. Otherwise cached data is shown first. With no cache, a
     * full refresh runs behind the progress view. With a cache, a refresh starts when ActivityMgr
     * asks for one or when lastUpdateTime is newer than the cache's refresh time.
     */
    public void onStart(int year, int month, int type, long lastUpdateTime, String listType) {
        if(activity == null) return;
        stopped = false;
        this.year = year;
        this.month = month;
        this.type = type;
        this.listType = listType;
        // The counts are reset so callers see -1 until this load settles.
        photoNum = -1;
        videoNum = -1;
        countsPending = true;
        
        ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
        
        if(this.year == -1 && this.month == -1) {
            List<Activity> list = actMgr.getLocalAndLastUploadActivityList(babyId, this.type);
            appendActivities(list, false, true);
            // setLoadState with the normal state re-enables pull refresh, so disabling it has to
            // come after that call.
            setLoadState(LOAD_STATE_NORMAL, false);
            setRefreshEnabled(false);
        } else {
            setRefreshEnabled(true);
            List<Activity> list = null;
            if("babyLiked".equals(listType)){
            	list = actMgr.getFavActivityList(babyId);
            }else{
            	list = actMgr.getActivityList(babyId, this.year, this.month, this.type);
            }
            if(list == null || list.isEmpty()) {
                loadedCount = 0;
                requestId = actMgr.refreshActivityList(babyId, listType, this.year, this.month, this.type);
                setLoadState(LOAD_STATE_LOADING, false);
            }
            else {
                // Example: a lastUpdateTime of 2000 against a cache refresh time of 1500 forces a
                // refresh even when needRefreshActivity says no.
                long lut = actMgr.getActivityRefreshTime(babyId, this.year, this.month, this.type);
                boolean refresh = actMgr.needRefreshActivity(babyId, this.year, this.month, this.type);
                if(lastUpdateTime > lut) {
                    refresh = true;
                }
                loadedCount = countThumbnails(list);
                if(!refresh){
                    setLoadState(LOAD_STATE_NORMAL, false);
                    boolean hasMore = actMgr.hasMoreActivityOnCloud(babyId, this.year, this.month, this.type);
                    appendActivities(list, hasMore, true);
                    if(loadedCount <= minLoadMediaNum && hasMore){
                        loadMore();
                    }
                } else {
                    // The state is set to normal before refreshList, which does nothing in any
                    // other state.
                    setLoadState(LOAD_STATE_NORMAL, false);
                    boolean hasMore = actMgr.hasMoreActivityOnCloud(babyId, this.year, this.month, this.type);
                    appendActivities(list, hasMore, true);
                    if (refresh) {
                        refreshList(false);
                    }
                }
            }
        }
    }
    
    /**
     * Drops the adapter and items, so the next onStart builds a new adapter. The handlers stay
     * registered but skip work while stopped or while items is null.
     */
    public void onStop() {
        stopped = true;
        listView.setAdapter(null);
        cancelLoads();
        items = null;
        adapter = null;
    }
    
    /**
     * Clearing activity makes onStart return at once, and pending image callbacks then drop their
     * results.
     */
    public void onDestroy() {
        listView.setAdapter(null);
        cancelLoads();
        activity = null;
    }

    /**
     * A change seen while paused is applied now through a full rebuild; otherwise visible rows
     * reload any thumbnails still missing after the pause.
     */
    public void onResume() {
        paused = false;
        if (needsRefresh) {
            updateAllList();
            needsRefresh = false;
        } else if (!scrolling) {
            refreshVisibleThumbnails();
        }
    }
    
    public void onPause() {
        paused = true;
    }
    
    /**
     * Rebuilds items from ActivityMgr's cache without a network request, except for the liked
     * list, which then also refreshes from the cloud. The local-and-recent list never gets a More
     * row here.
     */
    public void updateAllList() {
        ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
        List<Activity> list = null;
        boolean hasMore = false;
        if(year == -1 && month == -1) {
            list = actMgr.getLocalAndLastUploadActivityList(babyId, type);
        } else {
            if("babyLiked".equals(listType)){
            	list = actMgr.getFavActivityList(babyId);
            }else{
            	list = actMgr.getActivityList(babyId, year, month, type);
            }
            hasMore = actMgr.hasMoreActivityOnCloud(babyId, year, month, type);
        }
        cancelLoads();
        items = null;
        appendActivities(list, hasMore, false);
        if("babyLiked".equals(listType)){
        	refreshList(false);
        }
    }
    
    /**
     * Only a change whose lactid is already shown in the list causes work. While paused, the
     * rebuild is deferred through needsRefresh.
     */
    private void onActivityChanged(Message msg) {
        if(items != null && BaseActivity.isMessageOK(msg)) {
            long bid = msg.getData().getLong("lactid", 0);
            if(bid != 0) {
                for(Common.Item item : items) {
                    if(item != null && item.type == ITEM_TYPE_NORMAL) {
                        DateGroup group = (DateGroup)item;
                        for(ThumbnailItem item1 : group.thumbnails) {
                            if(item1 != null && item1.activityId == bid) {
                                if (paused) {
                                    needsRefresh = true;
                                } else {
                                    updateAllList();
                                }
                            }
                        }
                    }
                }
            }
        }               
    }
    
    /**
     * Load callback on the UI thread. It finds the thumbnail by activity and item id and applies
     * the result only while that thumbnail is still LOADING, so results of cancelled or replaced
     * loads are ignored. A bitmap goes into the row if the row is on screen; otherwise the state
     * returns to NONE so it reloads when shown. A null bitmap sets NONE when pos is -1 and
     * LOADINGFAILED otherwise.
     */
    private void setThumbnailBitmap(long bid, long iid, int pos, Bitmap bitmap) {
        if(items == null)
            return;
        List<Common.Item> tmpItems = items;
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Common.Item item = tmpItems.get(i);
            if(item != null && item.type == ITEM_TYPE_NORMAL) {
                DateGroup group = (DateGroup)item;
                List<ThumbnailItem> thumbnails = group.thumbnails;
                int count = thumbnails.size();
                for (int j = 0; j < count; j++) {
                    ThumbnailItem item1 = thumbnails.get(j);
                    if(item1 != null && item1.activityId == bid &&
                                item1.itemId == iid) {
                        if(item1.loadState == THUMBNAIL_STATE_LOADING) {
                            // Row i sits at list position header + i, so its child index is header
                            // + i - first. Example: one header, first visible position 3 and i = 4
                            // give child 2.
                            int header = listView.getHeaderViewsCount();
                            int first = listView.getFirstVisiblePosition();
                            int visible = listView.getChildCount();
                            item1.loadToken = null;
                            if (bitmap != null) {
                                item1.loadState = THUMBNAIL_STATE_LOADED;
                                if (i >= first - header && i < first - header + visible) {
                                    View view = (View)listView.getChildAt(header + i - first);
                                    if (view instanceof DateGroupView) {
                                        DateGroupView dgv = (DateGroupView)view;
                                        dgv.updateThumbnail(bid, iid, j, bitmap);
                                    }
                                } else {
                                    item1.loadState = THUMBNAIL_STATE_NONE;
                                }
                            } else if (pos == -1) {
                                item1.loadState = THUMBNAIL_STATE_NONE;
                            } else {
                                item1.loadState = THUMBNAIL_STATE_LOADINGFAILED;
                            }
                        }
                        // Only the first matching thumbnail in each group is handled.
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Parses item.data as JSON into LocalFileData or FileData, depending on isLocal. A parse
     * failure is logged and leaves fileData null, so callers treat the item as having no image.
     */
    private void parseFileData(ThumbnailItem item) {
        if(item.fileData != null)
            return;
        Gson gson = GsonUtil.createGson();
        try {
            if(item.isLocal) {
                LocalFileData fileData = gson.fromJson(item.data, LocalFileData.class);
                item.fileData = fileData;
            } else {
                FileData fileData = gson.fromJson(item.data, FileData.class);
                item.fileData = fileData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Works out where the image lives and asks ImageLoader for it. Local items use their file
     * path. Remote items get a cached file path and a url from ImageUrlUtil for the thumbnail
     * size, plus a path and sub-path when the result is marked larger. Returns the bitmap if the
     * loader has it now; otherwise records LOADING, and the result arrives later through the
     * listener.
     */
    private Bitmap loadThumbnail(final ThumbnailItem item) {
        if(item.fileData == null) {
            parseFileData(item);
            if(item.fileData == null)
                return null;
        }
        String thumbFile = null;
        String url = null;
        long fid = 0;
        String path = null;
        int subPath = 0;
        if(item.isLocal) {
            LocalFileData data = (LocalFileData)item.fileData;
            thumbFile = data.getFilePath();
        } else {
            FileData fileData = (FileData)item.fileData;
            if (fileData.getFid() != null) {
                fid = fileData.getFid();
            }

            // Array slots read here: 0 is the url, 1 the local file, 2 a marker, and 4 and 5 the
            // path and the sub-path (parsed as an int), read only when the marker equals larger.
            String[] result = ImageUrlUtil.getFitInImageUrl(fileData, thumbnailWidth, thumbnailHeight, true, false);
            if (result != null) {
                thumbFile = result[1];
                url = result[0];
                if ("larger".equals(result[2])) {
                    path = result[4];
                    subPath = Integer.parseInt(result[5]);
                }
            }
        }
        if (thumbFile == null) return null;
        Bitmap bitmap = null;
        long id = fid;
        ImageLoader loader = BTEngine.singleton().getImageLoader();
        // A pending load for the same file is left running and null is returned, which avoids a
        // duplicate request. A pending load for a different file is cancelled first.
        if(item.loadState == THUMBNAIL_STATE_LOADING) {
            if(thumbFile.equals(item.localPath)) {
                return null;
            }
            loader.loadCancel(item.loadToken);
            item.loadToken = null;
            item.loadState = THUMBNAIL_STATE_NONE;
        }
        item.localPath = thumbFile;
        item.url = url;
        final long bid = item.activityId;
        final long iid = item.itemId;
        // The result is posted to the UI thread before it touches items or views. Ids are captured
        // instead of the item, so setThumbnailBitmap looks the thumbnail up in whatever items
        // holds by then.
        ImageLoader.OnLoadedListener lis = new ImageLoader.OnLoadedListener() {
            @Override
            public void onLoad(Object token, String file, final int pos, final Bitmap bitmap) {
                if(activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        setThumbnailBitmap(bid, iid, pos, bitmap);
                    }
                });
            }

            @Override
            public void onProgress(String file, int progress, int max) {
            }
        };
        // The listener object also serves as the token that identifies and cancels this load.
        item.loadToken = lis;
        if(item.isLocal) {
            if (item.itemType == MEDIA_TYPE_VIDEO) {
                bitmap = loader.getVideoThumbnail(item.localPath, id, lis, item.loadToken);
            } else {
                int w = 0;
                int h = 0;
                LocalFileData data = (LocalFileData)item.fileData;
                if(data.getHeight() != null)
                    h = data.getHeight();
                if(data.getWidth() != null)
                    w = data.getWidth();
                int reqW = thumbnailWidth;
                int reqH = thumbnailHeight;
                // A local image larger than the requested size in either direction gets its size
                // from Utils.getFitOutSize. An image with unknown dimensions, or one already small
                // enough, uses the thumbnail size as is.
                if(w > 0 && h > 0 && (w > reqW || h > reqH)) {
                    int[] info = Utils.getFitOutSize(w, h, reqW, reqH);
                    reqW = info[0];
                    reqH = info[1];
                }
                bitmap = loader.getBitmapFitIn(item.localPath, item.url,
                        reqW, reqH, id, lis, true, item.loadToken);
            }
        } else {
            bitmap = loader.getBitmapFitIn(item.localPath, item.url, path, subPath, id, lis, item.loadToken);
        }
        // A null result means the load is pending. A direct hit clears the token, since there is
        // nothing to cancel.
        if(bitmap == null) {
            item.loadState = THUMBNAIL_STATE_LOADING;
        } else {
            item.loadState = THUMBNAIL_STATE_LOADED;
            item.loadToken = null;
        }
        return bitmap;
    }
    
    /**
     * For on-screen rows, starts loads for thumbnails that are neither LOADING nor LOADED, so NONE
     * and LOADINGFAILED are retried, and applies cache hits at once. For off-screen rows, pending
     * loads are cancelled. A thumbnail whose cancel fails stays LOADING, so setThumbnailBitmap
     * still accepts its later result; every other state is reset to NONE.
     */
    private void refreshVisibleThumbnails() {
        if(items == null)
            return;
        final int header = listView.getHeaderViewsCount();
        // first is the items index of the first visible row, so a row's child index is i - first.
        int first = listView.getFirstVisiblePosition() - header;
        int visible = listView.getChildCount();
        ImageLoader loader = BTEngine.singleton().getImageLoader();
        List<Common.Item> tmpItems = items;
        int n = tmpItems.size();
        for (int i = 0; i < n; i++) {
            Common.Item item = tmpItems.get(i);
            if(item != null && item.type == ITEM_TYPE_NORMAL) {
                DateGroup group = (DateGroup)item;
                List<ThumbnailItem> thumbnails = group.thumbnails;
                int count = thumbnails.size();
                if(i >= first && i < first + visible) {
                    for(int j = 0; j < count; j++) {
                        ThumbnailItem item1 = thumbnails.get(j);
                        if(item1 != null && item1.loadState != THUMBNAIL_STATE_LOADING
                                && item1.loadState != THUMBNAIL_STATE_LOADED) {
                            Bitmap bitmap = loadThumbnail(item1);
                            if(bitmap != null) {
                                item1.loadState = THUMBNAIL_STATE_LOADED;
                                item1.loadToken = null;
                                View view = listView.getChildAt(i - first);
                                if (view instanceof DateGroupView) {
                                    DateGroupView dgv = (DateGroupView)view;
                                    dgv.updateThumbnail(item1.activityId,
                                            item1.itemId, j, bitmap);
                                }
                            }
                        }
                    }
                } else {
                    for(ThumbnailItem item1 : group.thumbnails) {
                        if(item1 != null) {
                            if(item1.loadState == THUMBNAIL_STATE_LOADING) {
                                if(loader.loadCancel(item1.loadToken)) {
                                    item1.loadState = THUMBNAIL_STATE_NONE;
                                    item1.loadToken = null;
                                }
                            } else {
                                item1.loadState = THUMBNAIL_STATE_NONE;
                                item1.loadToken = null;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Cancels every pending thumbnail load in the current items and resets those thumbnails to
     * NONE. It is called before items is cleared or replaced.
     */
    private void cancelLoads() {
        if(items == null)
            return;
        ImageLoader loader = BTEngine.singleton().getImageLoader();
        for(Common.Item item : items) {
            if(item != null && item.type == ITEM_TYPE_NORMAL) {
                DateGroup group = (DateGroup)item;
                for(ThumbnailItem item1 : group.thumbnails) {
                    if(item1 != null && item1.loadState == THUMBNAIL_STATE_LOADING) {
                        loader.loadCancel(item1.loadToken);
                        item1.loadState = THUMBNAIL_STATE_NONE;
                        item1.loadToken = null;
                    }
                }
            }
        }
    }

    /**
     * Requests the next page only from the normal state. The reply is matched through requestId
     * and appended to items.
     */
    private void loadMore() {
        if(loadState == LOAD_STATE_NORMAL) {
            ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
            requestId = actMgr.requestMoreActivity(babyId, listType, year, month, type);
            setLoadState(LOAD_STATE_LOADINGMORE, false);
        }
    }
    
    /**
     * Full reload from the cloud: counts go back to pending, loadedCount to 0, and the reply
     * replaces items. fromPull tells setLoadState whether the pull gesture already shows the
     * refresh header.
     */
    private void refreshList(boolean fromPull) {
        if(loadState == LOAD_STATE_NORMAL) {
            photoNum = -1;
            videoNum = -1;
            countsPending = true;
            loadedCount = 0;
            ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
            requestId = actMgr.refreshActivityList(babyId, listType, year, month, type);
            setLoadState(LOAD_STATE_REFRESHING, fromPull);
        }
    }
    
    @Override
    public void onDoRefresh(RefreshableView view) {
        refreshList(true);
    }
    
    /**
     * LOADING hides this view behind the external progress indicator. LOADINGMORE only switches
     * the footer. REFRESHING starts the header animation unless the pull gesture already did. The
     * normal state restores visibility, hides the progress and footer spinners, re-enables refresh
     * and finishes it.
     */
    private void setLoadState(int state, boolean fromPull) {
        loadState = state;
        if(state == LOAD_STATE_LOADING) {
            if(progressListener != null) {
                progressListener.showProgress(true);
            }
            setVisibility(View.GONE);
        } else if(state == LOAD_STATE_LOADINGMORE) {
            setIsGetMore(true);
        } else if (state == LOAD_STATE_REFRESHING) {
            if (!fromPull) {
                startRefresh(false);
            }
        } else {
            setVisibility(View.VISIBLE);
            if(progressListener != null) {
                progressListener.showProgress(false);
            }
            setIsGetMore(false);
            setRefreshEnabled(true);
            finishRefresh();
        }
    }
    
    /**
     * Updates the on-screen More row directly, found as the last child before the footer views. If
     * that child is not the More row, nothing changes here, and getView applies isGetMore when the
     * row is bound later.
     */
    private void setIsGetMore(boolean b) {
        this.isGetMore = b;
        int footCount, childCount;
        if(isGetMore) {
            footCount = listView.getFooterViewsCount();
            childCount = listView.getChildCount();
            if(childCount > footCount) {
                Object obj = listView.getChildAt(childCount - footCount - 1).getTag();
                if(obj != null && obj instanceof Common.MoreItemHolder) {
                    Common.MoreItemHolder holder = (Common.MoreItemHolder)obj;
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.GONE);
                }
            }
        } else {
            footCount = listView.getFooterViewsCount();
            childCount = listView.getChildCount();
            if(childCount > footCount) {
                View view = listView.getChildAt(childCount - footCount - 1);
                Object obj = view.getTag();
                if(obj != null && obj instanceof Common.MoreItemHolder) {
                    Common.MoreItemHolder holder = (Common.MoreItemHolder)view.getTag();
                    holder.loading.setVisibility(View.GONE);
                    holder.more.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
    
    private static Calendar getCalendar() {
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        return calendar;
    }
    
    /**
     * Returns the millis of date with hour, minute and second set to zero in the calendar's
     * default time zone.
     */
    private long startOfDay(Date date) {
        Calendar calendar = getCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }
    
    /**
     * True when both times fall in the same calendar year and month; uses the shared calendar.
     */
    private boolean isSameMonth(Date date, long millis) {
        Calendar calendar = getCalendar();
        calendar.setTime(date);
        int y1 = calendar.get(Calendar.YEAR);
        int m1 = calendar.get(Calendar.MONTH);
        calendar.setTimeInMillis(millis);
        int y2 = calendar.get(Calendar.YEAR);
        int m2 = calendar.get(Calendar.MONTH);
        return y1 == y2 && m1 == m2;
    }
    
    /**
     * Turns one activity into its displayable thumbnails, in item order. Local activities are
     * skipped unless showLocalMedia is set. In the liked list, only items whose id is in
     * ActivityMgr's like ids for that baby and activity are kept. Each item must also match the
     * type filter and, if it is local, showLocalMedia. Only local items take the activity's upload
     * status; remote ones get 0.
     */
    private List<ThumbnailItem> buildThumbnails(Activity activity) {
        List<ThumbnailItem> thumbnails = new ArrayList<ThumbnailItem>();
        List<ActivityItem> items = activity.getItemList();
        int n = items.size();
        long bid = 0;
        long baby = 0;
        if (activity.getActid() != null) {
            bid = activity.getActid();
        }
        if (activity.getBID()!= null) {
            baby = activity.getBID();
        }
        List<Long> likeIds = BTEngine.singleton().getActivityMgr().getLikeIds(baby, bid);
        if(showLocalMedia || !ActivityMgr.isLocal(activity)){
            int uploadStatus = 0;
            if(activity.getLocal() != null)
                uploadStatus = activity.getLocal();
            for (int i = 0; i < n; i++) {
                ActivityItem item = items.get(i);
                if(item != null) {
                    long itemId = 0;
                    if (item.getItemid() != null) {
                        itemId = item.getItemid();
                    }
                    boolean needAdd = true;
                    if("babyLiked".equals(listType)){
                    	needAdd = containsId(likeIds, itemId);
                    }
                    if (needAdd) {
                        // A missing type counts as 0, an image. With a filter of 3 both kinds
                        // pass; with 2 only videos pass.
                        int type = 0;
                        if(item.getType() != null)
                            type = item.getType();
                        // bit 1 of the filter selects images, bit 2 selects videos
                        if(((this.type & 1) == 1 && type == MEDIA_TYPE_IMAGE) ||
                           ((this.type & 2) == 2 && type == MEDIA_TYPE_VIDEO)) {
                            boolean local = ActivityMgr.isLocal(item);
                            if(showLocalMedia || !local){
                                // Passing index i lets an item without an id get -i as its id.
                                ThumbnailItem thumbnail = new ThumbnailItem(bid, local ? uploadStatus : 0, item, i);
                                thumbnail.itemType = type;
                                thumbnails.add(thumbnail);
                            }
                        }
                    }
                }
            }
        }
        return thumbnails;
    }
    
    /**
     * Linear search; a null list or null entries never match.
     */
    private boolean containsId(List<Long> likeIds, long bid) {
    	boolean res = false;
		if (likeIds != null) {
    		int length = likeIds.size();
        	for(int i = 0; i < length; i++){
        		if(likeIds.get(i) != null && likeIds.get(i) == bid){
        			res = true;
        			break;
        		}
        	} 
    	}
    	return res;
	}
    
    /**
     * Counts thumbnails by building them with the same skips as appendActivities, so loadedCount
     * matches what is displayed.
     */
    private int countThumbnails(List<Activity> activities) {
        int count = 0;
        if(activities != null) {
            for(Activity activity : activities) {
                if(activity == null || activity.getItemList() == null || activity.getActiTime() == null) {
                    continue;
                }
                List<ThumbnailItem> thumbnails = buildThumbnails(activity);
                count += thumbnails.size();
            }
        }
        return count;
    }
    
    /**
     * Counts each thumbnail in items as a video, or as a photo for any other type. It is called
     * only when no More row is appended, so the totals cover the whole list.
     */
    private void updateCounts() {
        int videoCount = 0, photoCount = 0;
        for(Common.Item item : items) {
            if(item != null && item.type == ITEM_TYPE_NORMAL) {
                DateGroup group = (DateGroup)item;
                for (ThumbnailItem thumbnail : group.thumbnails) {
                    if (thumbnail.itemType == MEDIA_TYPE_VIDEO) {
                        videoCount++;
                    } else {
                        photoCount++;
                    }
                }
            }
        }
        photoNum = photoCount;
        videoNum = videoCount;
    }
    
    private int horizontalPadding;
    private int verticalPadding;
    
    /**
     * Adds activities to items in the given order, grouping them by day. The trailing More row is
     * removed first so that the last row is a DateGroup new activities can join. When more is set
     * the row is re-added; otherwise the counts are finalised. first marks the first display after
     * onStart, when the saved position lastSelectPos is restored.
     */
    private void appendActivities(List<Activity> activities,
            boolean more, boolean first) {
        List<Common.Item> tmpItems;
        if(items == null) {
            items = new ArrayList<Common.Item>();
            tmpItems = items;
        } else {
            tmpItems = items;
            if(tmpItems.size() > 0 && tmpItems.get(tmpItems.size() - 1).type == ITEM_TYPE_MORE) {
                tmpItems.remove(tmpItems.size() - 1);
            }
        }
        
        // group, count, startTime and endTime track the last row; count is the size the group had
        // after the previous activity.
        DateGroup group = null;
        int count = 0;
        long startTime = 0, endTime = 0;
        int n = tmpItems.size();
        if (n > 0) {
            group = (DateGroup)tmpItems.get(n - 1);
            count = group.thumbnails.size();
            startTime = group.startTime;
            endTime = group.endTime;
        }
        
        if (activities != null) {
            for (Activity activity : activities) {
                if (activity == null || activity.getItemList() == null) {
                    continue;
                }
                Date date = activity.getActiTime();
                if (date == null) {
                    continue;
                }
                List<ThumbnailItem> thumbnails = buildThumbnails(activity);
                n = thumbnails.size();
                if (n <= 0) {
                    continue;
                }
                
                if (group == null) {
                    group = new DateGroup();
                    group.startTime = startOfDay(date);
                    group.endTime = group.startTime + DateUtils.DAY_IN_MILLIS - 1;
                    group.thumbnails = thumbnails;
                    startTime = group.startTime;
                    endTime = group.endTime;
                    tmpItems.add(group);
                } else {
                    long millis = date.getTime();
                    // An activity whose time is in the current range simply joins the group.
                    if (millis >= startTime && millis <= endTime) {
                        group.thumbnails.addAll(thumbnails);
                        n = group.thumbnails.size();
                    } else {
                        // Small groups within the same month are merged into one date range
                        if (n < 16 && count < 4 && isSameMonth(date, group.startTime)) {
                            // Merging needs fewer than 16 new thumbnails and fewer than 4 in the
                            // group. A later activity moves the end to its day's last millisecond
                            // and its thumbnails go in front; an earlier one moves the start to
                            // its day and goes at the back. Example: a 10 March group of 2 and an
                            // 8 March activity of 3 make an 8 to 10 March group of 5. A following
                            // activity on 5 March starts a new group, since count is now 5.
                            if (millis > startTime) {
                                group.endTime = startOfDay(date) + DateUtils.DAY_IN_MILLIS - 1;
                                group.thumbnails.addAll(0, thumbnails);
                            } else {
                                group.startTime = startOfDay(date);
                                group.thumbnails.addAll(thumbnails);
                            }
                            n = group.thumbnails.size();
                            startTime = group.startTime;
                            endTime = group.endTime;
                        } else {
                            // Otherwise a new one-day group starts at this activity's day.
                            group = new DateGroup();
                            group.startTime = startOfDay(date);
                            group.endTime = group.startTime + DateUtils.DAY_IN_MILLIS - 1;
                            group.thumbnails = thumbnails;
                            startTime = group.startTime;
                            endTime = group.endTime;
                            tmpItems.add(group);
                        }
                    }
                }
                
                // count becomes the current group's size for the next activity's merge test.
                count = n;
            }
        }
        
        if(more) {
            items.add(moreItem);
        } else {
            updateCounts();
            countsPending = false;
        }
        // The adapter is created here when none exists, for example after onStop dropped it;
        // otherwise it is told the data changed.
        if(adapter == null) {
            adapter = new AlbumAdapter(activity);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The empty view follows whether items holds anything, and is not touched while stopped.
        if(items == null || items.isEmpty()) {
            if(!stopped && emptyViewListener != null) {
                emptyViewListener.showEmptyView(true, false);
            }
        }else{
            if(!stopped && emptyViewListener != null) {
                emptyViewListener.showEmptyView(false, false);
            }
        }
        // The saved scroll position is restored only on a first display and only when it is past
        // row 0.
        if(first && listView != null && lastSelectPos > 0){
        	listView.setSelection(lastSelectPos);
        }
    }
    
    private void onThumbnailClick(long bid, long iid) {
        if (clickThumbnailListener != null) {
            clickThumbnailListener.onClickThumbnail(bid, iid, year, month, type, listType);
        }
    }
    
    private AlbumAdapter adapter;
    
    public int getListFirstVisibleItem(){
    	
    	return listView != null ? listView.getFirstVisiblePosition() : 0;
    }
    
    /**
     * True only when isFromMall is set, the path is not empty, and lastSelectedFiles contains it.
     */
    private boolean isPreselected(String path){
    	return isFromMall && !TextUtils.isEmpty(path) && lastSelectedFiles != null ? lastSelectedFiles.contains(path) : false;
    }
}
