/*
 * Shows a baby's album as a scrollable summary list: an optional last-upload row, then photo,
 * video and favorite total rows, then year headers and month rows with counts, a cover thumbnail
 * and the baby's age, with a "more" row for paging. Row data comes from ActivityMgr's cached
 * statis list or from requests whose results arrive through the message receiver registered in
 * setActivity, matched by requestId and merged by updateList. Thumbnails load lazily through
 * ImageLoader only while the list is not scrolling, and their callbacks are posted to the UI
 * thread and matched back to rows by activity and item id. Hosts are expected to call setActivity,
 * setBabyId and setMediaType before onStart, and to forward the activity lifecycle calls.
 */
package com.dw.btime.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.ActivityStatis;
import com.bravero.webser.activity.api.ActivityStatisListRes;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.tv.BaseActivity;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.Common;
import com.dw.btime.base_library.view.RefreshableView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Hosts the ListView inside the refreshable container, listens to that list's scroll events both
 * to page and to hold back thumbnail loading, and acts as its own pull-to-refresh listener.
 */
public class AlbumStatisListView extends RefreshableView
        implements AbsListView.OnScrollListener, RefreshableView.RefreshListener {
    /**
     * These states are used twice: for the view's request (NONE idle, ALL a first full load with
     * the view hidden, REFRESH a refresh request, MORE a paging request) and, through
     * MediaItem.loadState, for each row's thumbnail. New requests are only issued from NONE.
     */
    private static final int LOAD_STATE_NONE = 0;
    private static final int LOAD_STATE_ALL = 1;
    private static final int LOAD_STATE_REFRESH = 2;
    private static final int LOAD_STATE_MORE = 3;

    // list item view types
    private static final int TYPE_MORE = 0;
    /**
     * These values are also the adapter's view types, so they must stay within 0..4 to agree with
     * getViewTypeCount returning 5.
     */
    private static final int TYPE_LAST_UPLOAD = 1;
    private static final int TYPE_TOTAL = 2;
    private static final int TYPE_YEAR = 3;
    private static final int TYPE_MONTH = 4;

    /**
     * Codes as read from ActivityItem.getType(); wherever a null type is read it counts as 0, so
     * it is treated as an image.
     */
    private static final int ACTIVITY_ITEM_TYPE_IMAGE = 0;
    private static final int ACTIVITY_ITEM_TYPE_VIDEO = 1;

    private BaseActivity activity;
    private ListView listView;
    private LayoutInflater inflater;

    /**
     * Bit mask where 0x1 includes photos and 0x2 includes videos; the two bits are passed to
     * ActivityMgr as the start and end flags of every statis call and also decide which totals,
     * counts and covers appear.
     */
    private int mediaType;
    /**
     * Target thumbnail size in pixels, read from dimension resources and used to size remote and
     * local image requests.
     */
    private int thumbWidth, thumbHeight;

    /**
     * One shared footer row: it is appended whenever the last load reported more data and removed
     * again before new month rows are appended, so it sits at most once, at the tail.
     */
    private Common.Item moreItem = new Common.Item(TYPE_MORE);

    /**
     * Null means the next updateList rebuilds everything including the header rows; a non-null
     * list means new month rows are appended to it.
     */
    private List<Common.Item> items = null;

    private int loadState = LOAD_STATE_NONE;
    private StatisAdapter adapter;
    private long babyId;
    /**
     * Id of the outstanding ActivityMgr request; responses carrying any other id are ignored, and
     * 0 means nothing is outstanding.
     */
    private int requestId = 0;

    /**
     * Read by getView to draw the more row and updated, together with the visible row, by
     * setIsGetMore.
     */
    private boolean moreLoading;
    /**
     * While true, getView only takes bitmaps already in the cache; the switch back to idle loads
     * what was skipped.
     */
    private boolean scrolling = false;
    /**
     * Set between onPause and onResume; while set, request errors are not shown to the user.
     */
    private boolean paused = false;
    /**
     * List position restored after a full rebuild in updateList; values of 0 or less leave the
     * position alone.
     */
    private int lastSelectPos;
    /**
     * Gates getLastUploadItem, so the last-upload row is only built when the host asked for it.
     */
    private boolean lastUploadShown;

    private OnShowEmptyViewListener emptyViewListener;
    private OnBrowserToListener browserToListener;
    private OnShowProgressListener progressListener;
    /**
     * Taken from the baby data in setBabyId and used for the age text of month rows; while null,
     * that text is empty.
     */
    private Date birthday;

    /**
     * Values of TotalItem.totalType, which pick the title in TotalItemView.bind and the branch
     * taken by the item click handler.
     */
    public static class AlbumTotalType {
        public static final int TOTAL_TYPE_PHOTO = 0;
        public static final int TOTAL_TYPE_VIDEO = 1;
        public static final int TOTAL_TYPE_FAV = 2;
        public static final int TOTAL_TYPE_LAST_UPLOAD = 3;
    }

    /**
     * onBrowserTo gets the year and month (both 0 for total rows), a type code, the row's update
     * time in milliseconds and a tracking label.
     */
    public interface OnBrowserToListener {
        void onBrowserTo(int year, int month, int mediaType, long updateTime, String source);
        void onLastUploadRecorder();
    }

    /**
     * main is true when the list has nothing to show; hasMember is false for error code 1005 or
     * when no baby exists.
     */
    public interface OnShowEmptyViewListener {
        void showEmptyView(boolean main, boolean hasMember);
    }

    /**
     * Called with true when a full load hides this view and with false when the view becomes
     * visible again.
     */
    public interface OnShowProgressListener {
        void showProgress(boolean show);
    }

    /**
     * Registers this view as its own refresh listener, so a pull gesture ends up in onDoRefresh.
     */
    public AlbumStatisListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setRefreshListener(this);
        thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.album_statis_thumbnial_width);
        thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.album_statis_thumbnial_height);
    }

    /**
     * Expects a ListView with id album_list_view among the inflated children; nearly every other
     * method dereferences listView, so this must have run before they are used.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView) findViewById(R.id.album_list_view);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (adapter != null) {
                    // Header views take the first list positions, so subtracting their count gives
                    // the index into items.
                    int pos = position;
                    int headerCount = listView.getHeaderViewsCount();
                    pos -= headerCount;
                    Common.Item item = (Common.Item)adapter.getItem(pos);
                    int type = mediaType;
                    String trackEvent = "baby";
                    // A last-upload row goes straight to onLastUploadRecorder and never reaches
                    // onBrowserTo.
                    if(item.type == TYPE_LAST_UPLOAD) {
                        if (browserToListener != null) {
                            browserToListener.onLastUploadRecorder();
                        }
                    } else {
                        // n and m stay 0 for total rows, so the listener receives year 0 and month
                        // 0 for them.
                        int n = 0;
                        int m = 0;
                        // Favorites pass type 7 with the label "babyLiked", all photos 1 and all
                        // videos 2; month rows keep the raw mediaType mask as their type.
                        if(item.type == TYPE_TOTAL) {
                            if(((TotalItem) item).totalType == AlbumTotalType.TOTAL_TYPE_FAV) {
                                trackEvent = "babyLiked";
                                type = 7;
                            } else if(((TotalItem) item).totalType == AlbumTotalType.TOTAL_TYPE_PHOTO){
                                type = 1;
                            } else if(((TotalItem) item).totalType == AlbumTotalType.TOTAL_TYPE_VIDEO){
                                type = 2;
                            } else if(((TotalItem) item).totalType == AlbumTotalType.TOTAL_TYPE_LAST_UPLOAD) {
                                if (browserToListener != null) {
                                    browserToListener.onLastUploadRecorder();
                                }
                                return;
                            }
                        } else if(item.type == TYPE_MONTH) {
                            n = ((MonthItem)item).year;
                            m = ((MonthItem)item).month;
                        } else {
                            // Year headers and any other row type end here without browsing.
                            return;
                        }
                        if (browserToListener != null) {
                            // Only TOTAL and MONTH rows reach this point, and both are MediaItem
                            // subclasses, so the cast holds.
                            browserToListener.onBrowserTo(n, m, type, ((MediaItem) item).updateTime, trackEvent);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                refreshVisibleThumbnails();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // True once the last visible position reaches the end; for example first 10, visible 5 and
        // total 15 means the bottom is on screen. Paging then only starts when idle and when the
        // tail row is the more row.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (LOAD_STATE_NONE == loadState) {
                List<Common.Item> currentItems = items;
                if (currentItems != null && currentItems.size() > 0) {
                    Common.Item item = currentItems.get(currentItems.size() - 1);
                    if (item.type == TYPE_MORE) {
                        loadMore();
                    }
                }
            }
        }
    }

    public void setLastSelectPos(int lastSelectPos) {
        this.lastSelectPos = lastSelectPos;
    }

    /**
     * ALL hides the whole view behind the host's progress indicator, MORE switches the more row to
     * its loading look, and REFRESH starts the header spinner. NONE undoes all of these and
     * re-enables pull-to-refresh.
     */
    private void setLoadState(int state, boolean isPull) {
        loadState = state;
        if (loadState == LOAD_STATE_ALL) {
            if (progressListener != null) {
                progressListener.showProgress(true);
            }
            setVisibility(GONE);
        } else if (loadState == LOAD_STATE_MORE) {
            setIsGetMore(true);
        } else if (loadState == LOAD_STATE_REFRESH) {
            // A pull gesture already shows the spinner, so it is only started here for refreshes
            // not begun by the user.
            if (!isPull) {
                startRefresh();
            }
        } else {
            setVisibility(VISIBLE);
            if (progressListener != null) {
                progressListener.showProgress(false);
            }
            setIsGetMore(false);
            setRefreshEnabled(true);
            finishRefresh();
        }
    }

    /**
     * Updates the flag and redraws the visible more row in place. That row is always last in
     * items, so the last child before any footers is checked, and the holder tag confirms the view
     * really is the more row; for example 8 children and no footers check child 7.
     */
    private void setIsGetMore(boolean isGetMore) {
        moreLoading = isGetMore;
        if (moreLoading) {
            int footerCount = listView.getFooterViewsCount();
            int count = listView.getChildCount();
            if (count > footerCount) {
                View view = listView.getChildAt(count - footerCount - 1);
                Object tag = view.getTag();
                if (tag != null && tag instanceof Common.MoreItemHolder) {
                    Common.MoreItemHolder holder = (Common.MoreItemHolder) tag;
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.GONE);
                }
            }
        } else {
            int footerCount = listView.getFooterViewsCount();
            int count = listView.getChildCount();
            if (count > footerCount) {
                View view = listView.getChildAt(count - footerCount - 1);
                Object tag = view.getTag();
                if (tag != null && tag instanceof Common.MoreItemHolder) {
                    Common.MoreItemHolder holder = (Common.MoreItemHolder) view.getTag();
                    holder.loading.setVisibility(GONE);
                    holder.more.setVisibility(VISIBLE);
                    holder.progressBar.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Guarded by NONE so repeated scroll events and clicks on the more row cannot stack paging
     * requests.
     */
    private void loadMore() {
        if (loadState == LOAD_STATE_NONE) {
            boolean start = ((mediaType & 0x1) == 0x1);
            boolean end = ((mediaType & 0x2) == 0x2);
            requestId = BTEngine.singleton().getActivityMgr()
                    .requestMoreMediaStatis(babyId, start, end, false);
            setLoadState(LOAD_STATE_MORE, false);
        }
    }

    /**
     * isPull tells setLoadState whether the spinner is already showing from a pull gesture.
     */
    private void refresh(boolean isPull) {
        if (loadState == LOAD_STATE_NONE) {
            boolean start = ((mediaType & 0x1) == 0x1);
            boolean end = ((mediaType & 0x2) == 0x2);
            requestId = BTEngine.singleton().getActivityMgr()
                    .refreshMediaStatis(babyId, start, end, false);
            setLoadState(LOAD_STATE_REFRESH, isPull);
        }
    }

    /**
     * Passing true keeps setLoadState from starting the spinner a second time.
     */
    public void onDoRefresh(RefreshableView view) {
        refresh(true);
    }

    /**
     * Rebuilds every row, header rows included, from ActivityMgr's cached statis list without
     * issuing a request.
     */
    public void updateAllList() {
        reset();
        items = null;
        boolean start = ((mediaType & 0x1) == 0x1);
        boolean end = ((mediaType & 0x2) == 0x2);

        ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
        List<ActivityStatis> statis = actMgr.getMediaStatisList(babyId, start, end);
        reset();
        items = null;
        updateList(statis, actMgr.hasMoreMediaStatisOnCloud(babyId));
    }

    public void toTop() {
        listView.setSelection(0);
    }

    /**
     * Registers the response handler for "/acti/album/statis/get". The activity is also the
     * context the adapter is created with in updateList, so this must be called before the first
     * list update.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
        this.activity.registerMessageReceiver("/acti/album/statis/get",
            new BTMessageLooper.OnMessageListener() {
                @Override
                public void onMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    int msgRequestId = bundle.getInt("requestId", 0);
                    // Only the response to the current request is applied; clearing requestId
                    // makes any duplicate response with the same id fall through.
                    if (msgRequestId != 0 && msgRequestId == requestId) {
                        requestId = 0;
                        if (BaseActivity.isMessageOK(msg)) {
                            int count = bundle.getInt("count", 0);
                            boolean refresh = bundle.getBoolean("refresh", false);
                            ActivityStatisListRes list = (ActivityStatisListRes) msg.obj;
                            List<ActivityStatis> statis = list.getList();
                            // A page holding at least count entries implies more may exist: with
                            // count 20, receiving 20 adds a more row and receiving 12 does not. A
                            // null list is never continuable.
                            boolean continuable = statis != null && statis.size() >= count;

                            // The state goes back to NONE before updateList so the more row is
                            // redrawn in its idle look and paging can start again.
                            setLoadState(LOAD_STATE_NONE, false);
                            // A refresh drops the current rows so the header rows are rebuilt; a
                            // paging response appends to the existing list.
                            if (refresh) {
                                reset();
                                items = null;
                                updateList(statis, continuable);
                            } else {
                                updateList(statis, continuable);
                            }
                        } else {
                            setLoadState(LOAD_STATE_NONE, false);
                            // When nothing is on screen the failure becomes an empty view whose
                            // second flag is false for error code 1005 or when no baby exists;
                            // with rows present, the error is shown only while not paused.
                            if (BaseActivity.isMessageError(msg)) {
                                if (items == null || items.size() == 0) {
                                    List<BabyData> list = BTEngine.singleton().getBabyMgr().getBabyList();
                                    if (list != null && list.size() > 0) {
                                        if (msg.arg1 == 1005) {
                                            if (emptyViewListener != null) {
                                                emptyViewListener.showEmptyView(true, false);
                                            }
                                        } else {
                                            if (emptyViewListener != null) {
                                                emptyViewListener.showEmptyView(true, true);
                                            }
                                        }
                                    } else {
                                        if (emptyViewListener != null) {
                                            emptyViewListener.showEmptyView(true, false);
                                        }
                                    }
                                } else {
                                    if (!paused && AlbumStatisListView.this.activity != null) {
                                        CommonUI.showError(AlbumStatisListView.this.activity, msg.arg1);
                                    }
                                }
                            }
                        }
                    }
                }
            });
    }

    /**
     * Only stored; it takes effect on the next request or rebuild.
     */
    public void setMediaType(int type) {
        mediaType = type;
    }

    public void showLastUpload(boolean show) {
        lastUploadShown = show;
    }

    /**
     * Switching babies drops the rows and cancels any outstanding request so its response is not
     * applied to the new baby. Passing the current id does nothing, and if the baby is not found
     * the previous birthday is kept.
     */
    public void setBabyId(long babyId) {
        if (this.babyId != babyId) {
            reset();
            items = null;

            if (loadState != LOAD_STATE_NONE) {
                setLoadState(LOAD_STATE_NONE, false);
                BTEngine.singleton().getActivityMgr().cancelRequest(requestId);
                requestId = 0;
            }

            this.babyId = babyId;
            BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(this.babyId);
            if (baby != null) {
                birthday = baby.getBirthday();
            }
        }
    }

    public void setOnShowProgressListener(OnShowProgressListener listener) {
        progressListener = listener;
    }

    public void setOnShowEmptyViewListener(OnShowEmptyViewListener listener) {
        emptyViewListener = listener;
    }

    public void setOnBrowserToListener(OnBrowserToListener listener) {
        browserToListener = listener;
    }

    /**
     * With rows present, y and m both -1 update or remove the last-upload row at index 0, while a
     * positive year and month patch the counts of that month row. With no rows, the cached list is
     * shown or, when empty, a full load is requested.
     */
    public void onStart(int y, int m, int photoNum, int videoNum) {
        if (activity != null) {
            boolean start = ((mediaType & 0x1) == 0x1);
            boolean end = ((mediaType & 0x2) == 0x2);
            if (items != null && items.size() > 0) {
                if (y == -1 && m == -1) {
                    Common.Item item = items.get(0);
                    if (item.type == TYPE_LAST_UPLOAD) {
                        LastUploadItem last = (LastUploadItem) item;
                        // A last-upload row with no photos and no videos left is removed rather
                        // than redrawn with zero counts.
                        if (photoNum <= 0 && videoNum <= 0) {
                            items.remove(0);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (last.photoNum != photoNum || last.videoNum != videoNum) {
                                last.photoNum = photoNum;
                                last.videoNum = videoNum;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } else {
                    // Non-positive months or negative counts are ignored, as is a month with no
                    // row in the list.
                    if (y <= 0 || m <= 0 || photoNum < 0 || videoNum < 0) {
                        return;
                    }
                    for (Common.Item item : items) {
                        if (item.type != TYPE_MONTH) continue;
                        MonthItem monthItem = (MonthItem) item;
                        if (monthItem.year == y && monthItem.month == m) {
                            // Unchanged counts return early, skipping both the redraw and the
                            // cache write.
                            if (monthItem.photoNum == photoNum && monthItem.videoNum == videoNum) {
                                return;
                            }
                            monthItem.photoNum = photoNum;
                            monthItem.videoNum = videoNum;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // The cached statis for the same month is updated too, so later
                            // rebuilds from ActivityMgr show the same counts.
                            ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
                            List<ActivityStatis> list = actMgr.getMediaStatisList(babyId, start, end);
                            if (list != null) {
                                for(ActivityStatis statis : list) {
                                    if(statis != null && statis.getDate() != null) {// yyyyMM
                                        int date = statis.getDate();
                                        // The date is stored as yyyyMM, so dividing by 100 leaves
                                        // the year and the remainder is the month.
                                        int dateYear = date / 100;
                                        int dateMonth = date - dateYear * 100;
                                        if(dateYear == y && dateMonth == m) {
                                            statis.setPhotoNum(photoNum);
                                            statis.setVideoNum(videoNum);
                                            actMgr.updateMediaStatis(statis);
                                            break;
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
            } else {
                // An empty cache triggers a full load with the view hidden; a filled cache is
                // shown at once and then refreshed in the background when ActivityMgr reports it
                // is stale.
                ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
                List<ActivityStatis> statis = actMgr.getMediaStatisList(babyId, start, end);
                if (statis == null || statis.isEmpty()) {
                    requestId = actMgr.refreshMediaStatis(babyId, start, end, false);
                    setLoadState(LOAD_STATE_ALL, false);
                } else {
                    setLoadState(LOAD_STATE_NONE, false);
                    updateList(statis, actMgr.hasMoreMediaStatisOnCloud(babyId));
                    if (actMgr.needRefreshMediaStatis(babyId)) {
                        refresh(false);
                    }
                }
            }
        }
    }

    public void onStop() {
    }

    /**
     * Detaches the adapter and clears the activity; thumbnail callbacks check activity before
     * posting, so any that arrive later do nothing.
     */
    public void onDestroy() {
        listView.setAdapter(null);
        reset();
        this.activity = null;
    }

    /**
     * Loads thumbnails that were held back while paused, unless a scroll is still under way.
     */
    public void onResume() {
        paused = false;
        if (!scrolling) {
            refreshVisibleThumbnails();
        }
    }

    public void onPause() {
        paused = true;
    }

    /**
     * Summary entries sit at the head of the statis list and are marked by negative counts: -1 for
     * photos, looked for only at index 0; -2 for videos at index 0 or 1; -3 for favorites at index
     * 0, 1 or 2.
     */
    private ActivityStatis findPhotoStatis(List<ActivityStatis> list) {
        ActivityStatis statis = null;
        if(list != null && list.size() > 0) {
            statis = list.get(0);
            if(statis.getCount() != null && statis.getCount() == -1) {
                return statis;
            }
        }
        return null;
    }

    /**
     * Asks for up to 3 local and recently uploaded activities, takes the first non-null one and
     * wraps it in a statis with no update time, so the resulting row's updateTime is 0.
     */
    private ActivityStatis getLastUploadItem() {
        ActivityStatis last = null;
        if (lastUploadShown) {
            List<Activity> list = BTEngine.singleton().getActivityMgr().getLocalAndLastUploadActivityList(babyId, 3);
            if(list != null && list.size() > 0) {
                Activity activity = null;
                for(int i = 0; i < list.size(); i++) {
                    activity = list.get(i);
                    if (activity != null) {
                        break;
                    }
                }
                if(activity != null) {
                    last = new ActivityStatis();
                    last.setBid(babyId);
                    List<Activity> actList = new ArrayList<Activity>();
                    actList.add(activity);
                    last.setActList(actList);
                }
            }
        }
        return last;
    }

    /**
     * The cover is the first image item found in the summary's activities; if none exists the row
     * shows the placeholder thumbnail.
     */
    private void addPhotoItem(ActivityStatis statis) {
        TotalItem item = new TotalItem(AlbumTotalType.TOTAL_TYPE_PHOTO);
        items.add(item);
        ActivityItem actItem = findActivityItem(statis.getActList(), ACTIVITY_ITEM_TYPE_IMAGE);
        if (actItem != null) {
            item.bindActivity(actItem.getActid(), actItem);
        }
        if (statis.getUpdateTime() != null) {
            item.updateTime = statis.getUpdateTime().getTime();
        } else {
            item.updateTime = 0;
        }
    }

    /**
     * Video totals follow the photo total when one exists, so only the first two entries are
     * checked.
     */
    private ActivityStatis findVideoStatis(List<ActivityStatis> list) {
        ActivityStatis statis = null;
        if(list != null && list.size() > 0) {
            statis = list.get(0);
            if(statis.getCount() != null && statis.getCount() == -2) {
                return statis;
            }

            if (list.size() > 1) {
                statis = list.get(1);
                if(statis.getCount() != null && statis.getCount() == -2) {
                    return statis;
                }
            }
        }
        return null;

    }

    /**
     * Favorites follow the photo and video totals, so the first three entries are checked.
     */
    private ActivityStatis findFavStatis(List<ActivityStatis> list) {
        ActivityStatis statis = null;
        if(list != null && list.size() > 0) {
            statis = list.get(0);
            if(statis.getCount() != null && statis.getCount() == -3) {
                return statis;
            }
            if(list.size() > 1) {
                statis = list.get(1);
                if(statis.getCount() != null && statis.getCount() == -3) {
                    return statis;
                }
                if(list.size() > 2) {
                    statis = list.get(2);
                    if(statis.getCount() != null && statis.getCount() == -3) {
                        return statis;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The cover is the first video item found; an update time of null becomes 0.
     */
    private void addVideoItem(ActivityStatis statis) {
        TotalItem item = new TotalItem(AlbumTotalType.TOTAL_TYPE_VIDEO);
        items.add(item);
        ActivityItem actItem = findActivityItem(statis.getActList(),
                ACTIVITY_ITEM_TYPE_VIDEO);
        if (actItem != null) {
            item.bindActivity(actItem.getActid(), actItem);
        }
        if (statis.getUpdateTime() != null) {
            item.updateTime = statis.getUpdateTime().getTime();
        } else {
            item.updateTime = 0;
        }
    }

    /**
     * Favorites may hold either kind, so an image cover is preferred and a video is the fallback.
     */
    private void addFavItem(ActivityStatis statis) {
        TotalItem item = new TotalItem(AlbumTotalType.TOTAL_TYPE_FAV);
        items.add(item);
        ActivityItem actItem = findActivityItem(statis.getActList(),
                ACTIVITY_ITEM_TYPE_IMAGE);
        if (actItem == null) {
            actItem = findActivityItem(statis.getActList(),
                    ACTIVITY_ITEM_TYPE_VIDEO);
        }
        if (actItem != null) {
            item.bindActivity(actItem.getActid(), actItem);
        }
        if (statis.getUpdateTime() != null) {
            item.updateTime = statis.getUpdateTime().getTime();
        } else {
            item.updateTime = 0;
        }
    }

    /**
     * Built from the synthetic statis of getLastUploadItem, so it appears as a total row with the
     * last-upload type and an update time of 0.
     */
    private void addLastUploadItem(ActivityStatis statis) {
        TotalItem item = new TotalItem(AlbumTotalType.TOTAL_TYPE_LAST_UPLOAD);
        items.add(item);
        ActivityItem actItem = findActivityItem(statis.getActList(),
                ACTIVITY_ITEM_TYPE_IMAGE);
        if (actItem == null) {
            actItem = findActivityItem(statis.getActList(),
                    ACTIVITY_ITEM_TYPE_VIDEO);
        }
        if (actItem != null) {
            item.bindActivity(actItem.getActid(), actItem);
        }
        if (statis.getUpdateTime() != null) {
            item.updateTime = statis.getUpdateTime().getTime();
        } else {
            item.updateTime = 0;
        }
    }

    /**
     * Activities are scanned until a matching item is found, and each item whose type does not
     * match clears the candidate. The item returned is stamped with the id of its owning activity.
     */
    private ActivityItem findActivityItem(List<Activity> actList, int type) {
        if (actList == null) return null;
        ActivityItem actItem = null;
        long actId = 0;
        for (int i = 0; i < actList.size(); i++) {
            Activity activity = actList.get(i);
            if (activity != null && activity.getActid() != null) {
                actId = activity.getActid();
                List<ActivityItem> list = activity.getItemList();
                int count = list != null ? list.size() : 0;
                for (int j = 0; j < count; j++) {
                    actItem = list.get(j);
                    if (actItem != null) {
                        int itemType = 0;
                        if (actItem.getType() != null) {
                            itemType = actItem.getType();
                        }
                        // A non-matching item clears both the candidate and the activity id, so an
                        // activity with no match leaves null and the outer loop moves on to the
                        // next activity.
                        if (itemType != type) {
                            actItem = null;
                            actId = 0;
                        } else {
                            break;
                        }
                    }
                }
                if (actItem != null) {
                    break;
                }
            }
        }
        if (actItem != null) {
            actItem.setActid(actId);
        }
        return actItem;
    }

    /**
     * On a rebuild the optional last-upload row and the total rows come first; offset counts every
     * summary found even when mediaType filters its row out, so that summary is never turned into
     * a month row. On appends offset stays 0. Month rows with year headers follow, then the more
     * row, the adapter update, the empty view and the saved position.
     */
    private void updateList(List<ActivityStatis> statis, boolean continuable) {
        boolean rebuilt = items == null;
        // number of summary statis entries at the head of the list, skipped for month items
        int offset = 0;
        if (items == null) {
            items = new ArrayList<Common.Item>();
            ActivityStatis lastUpload = getLastUploadItem();
            if (lastUpload != null) {
                addLastUploadItem(lastUpload);
            }
            ActivityStatis photoStatis = findPhotoStatis(statis);
            if(photoStatis != null) {
                offset++;
                if ((mediaType & 0x1) == 0x1) {
                    addPhotoItem(photoStatis);
                }
            }
            ActivityStatis videoStatis = findVideoStatis(statis);
            if(videoStatis != null) {
                offset++;
                if ((mediaType & 0x2) == 0x2) {
                    addVideoItem(videoStatis);
                }
            }
            ActivityStatis favStatis = findFavStatis(statis);
            if(favStatis != null) {
                offset++;
                addFavItem(favStatis);
            }
        }

        // Removing the old more row first keeps the footer unique and lets new months follow the
        // previous last month.
        if (items.size() > 0 && items.get(items.size() - 1).type == TYPE_MORE) {
            items.remove(items.size() - 1);
        }
        if (statis != null && statis.size() > 0) {
            // Seeding lastYear from the tail row lets a page that continues the same year skip a
            // second header for it.
            int lastYear = 0;
            if (items.size() > 0) {
                Common.Item lastItem = items.get(items.size() - 1);
                if (lastItem.type == TYPE_YEAR) {
                    lastYear = ((YearItem) lastItem).year;
                } else if (lastItem.type == TYPE_MONTH) {
                    lastYear = ((MonthItem) lastItem).year;
                }
            }

            for (int i = offset; i < statis.size(); i++) {
                ActivityStatis item = statis.get(i);
                int y = 0, m = 0;
                if (item.getDate() != null) {// yyyyMM
                    int date = item.getDate();
                    y = date / 100;
                    m = date - y * 100;
                }
                ActivityItem actItem = null;
                long actId = 0;
                // The cover is the first item in the month's activities whose kind is enabled in
                // mediaType, with images and videos both accepted when both bits are set.
                if (item.getActList() != null && item.getActList().size() > 0) {
                    for (int j = 0; j < item.getActList().size(); j++) {
                        Activity activity = item.getActList().get(j);
                        if (activity != null && activity.getActid() != null) {
                            actId = activity.getActid();
                            List<ActivityItem> items = activity.getItemList();
                            int len = items != null ? items.size() : 0;
                            for (int k = 0; k < len; k++) {
                                actItem = items.get(k);
                                if (actItem != null) {
                                    int itemType = 0;
                                    if (actItem.getType() != null) {
                                        itemType = actItem.getType();
                                    }
                                    if (((mediaType & 0x1) == 0x1
                                            && itemType == ACTIVITY_ITEM_TYPE_IMAGE)
                                            || ((mediaType & 0x2) == 0x2
                                            && itemType == ACTIVITY_ITEM_TYPE_VIDEO)) {
                                        break;
                                    }
                                    actItem = null;
                                    actId = 0;
                                }
                            }
                            if (actItem != null) {
                                break;
                            }
                        }
                    }
                }
                // A null actItem leaves the row without file data, so it only ever shows the
                // placeholder thumbnail.
                MonthItem monthItem = new MonthItem(actId, actItem);
                monthItem.year = y;
                monthItem.month = m;
                monthItem.photoNum = 0;
                monthItem.videoNum = 0;
                if ((mediaType & 0x1) == 0x1 && item.getPhotoNum() != null) {
                    monthItem.photoNum = item.getPhotoNum();
                }
                if ((mediaType & 0x2) == 0x2 && item.getVideoNum() != null) {
                    monthItem.videoNum = item.getVideoNum();
                }
                if (item.getUpdateTime() != null) {
                    monthItem.updateTime = item.getUpdateTime().getTime();
                } else {
                    monthItem.updateTime = 0;
                }
                // Months with nothing in the enabled kinds are skipped along with their year
                // header; with mediaType 0x1, photoNum 0 and videoNum 5 the month does not appear.
                if ((mediaType & 0x1) == 0x1 && monthItem.photoNum > 0
                        || (mediaType & 0x2) == 0x2 && monthItem.videoNum > 0) {
                    // A month with an invalid date gets no year header and does not change
                    // lastYear.
                    if (y > 0 && m > 0 && y != lastYear) {
                        YearItem yearItem = new YearItem();
                        yearItem.year = y;
                        items.add(yearItem);
                        lastYear = y;
                    }
                    items.add(monthItem);
                }
            }
        }

        if (continuable) {
            items.add(moreItem);
        }

        // The first update creates the adapter with the activity as its context; later updates
        // only notify it because it reads items directly.
        if (adapter == null) {
            adapter = new StatisAdapter(activity);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Rows other than the more row include header rows, so totals alone keep the empty view
        // hidden.
        if (items != null && !items.isEmpty()) {
            if (emptyViewListener != null) {
                emptyViewListener.showEmptyView(false, false);
            }
        } else {
            if (emptyViewListener != null) {
                emptyViewListener.showEmptyView(true, false);
            }
        }
        // The saved position is only applied after a full rebuild, so appended pages do not jump
        // the list.
        if(listView != null && rebuilt && lastSelectPos > 0) {
            listView.setSelection(lastSelectPos);
        }
    }

    /**
     * Parses the item's JSON data into LocalFileData or FileData depending on whether the item is
     * local, and copies a video's duration. A parse failure or null data leaves fileData null,
     * which makes loadThumbnail give up.
     */
    private void loadFileData(MediaItem item) {
        if(item.fileData == null) {
            Gson gson = GsonUtil.createGson();
            try {
                if(item.local) {
                    item.fileData = gson.fromJson(item.data, LocalFileData.class);
                    if(item.itemType == ACTIVITY_ITEM_TYPE_VIDEO) {
                        LocalFileData fileData = (LocalFileData)item.fileData;
                        if(fileData.getDuration() != null) {
                            item.duration = fileData.getDuration();
                        }
                    }
                } else {
                    item.fileData = gson.fromJson(item.data, FileData.class);
                    if(item.itemType == ACTIVITY_ITEM_TYPE_VIDEO) {
                        FileData fileData = (FileData)item.fileData;
                        if(fileData.getDuration() != null) {
                            item.duration = fileData.getDuration();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread and only acts on rows still waiting (ALL), since a cancelled or
     * replaced load has already changed that state. A bitmap shown on a visible row sets REFRESH;
     * an off-screen row falls back to NONE so it reloads when seen, and a failed load becomes NONE
     * for status -1 or MORE otherwise.
     */
    private void onThumbnailLoaded(long actId, long itemId, int state, Bitmap thumbnail) {
        if(items != null) {
            List<Common.Item> list = items;
            int len = items.size();
            for(int i = 0; i < len; i++) {
                Common.Item item = list.get(i);
                if(item != null && (item.type == TYPE_TOTAL || item.type == TYPE_MONTH)) {
                    MediaItem mediaItem = (MediaItem)item;
                    if(mediaItem.actId == actId && mediaItem.itemId == itemId) {
                        if(mediaItem.loadState == LOAD_STATE_ALL) {
                            int headerCount = listView.getHeaderViewsCount();
                            int pos = listView.getFirstVisiblePosition();
                            int count = listView.getChildCount();
                            mediaItem.loadCallback = null;
                            if(thumbnail != null) {
                                mediaItem.loadState = LOAD_STATE_REFRESH;
                                // With one header, first visible position 5 and 4 children, items
                                // 4 to 7 are on screen and item i is child 1 + i - 5.
                                if(i >= (pos - headerCount)
                                        && i < (pos - headerCount + count)) {
                                    View view = listView.getChildAt(headerCount + i
                                            - pos);
                                    if(view instanceof TotalItemView) {
                                        ((TotalItemView)view).setThumbnail(thumbnail);
                                    } else if(view instanceof MonthItemView) {
                                        ((MonthItemView)view).setThumbnail(thumbnail);
                                    }
                                } else {
                                    mediaItem.loadState = LOAD_STATE_NONE;
                                }
                            } else {
                                if(state == -1) {
                                    mediaItem.loadState = LOAD_STATE_NONE;
                                } else {
                                    mediaItem.loadState = LOAD_STATE_MORE;
                                }
                            }
                        }
                        // total items may share a thumbnail, so keep looking among them
                        if(item.type != TYPE_TOTAL) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes sure file data is parsed, then works out the cache path and URL: local items use their
     * file path; remote items request a size fitted to the thumbnail and may get a larger cached
     * file. A synchronous cache hit is returned at once; otherwise null is returned, the row is
     * marked ALL and its listener is stored for cancelling.
     */
    private Bitmap loadThumbnail(MediaItem item) {
        Bitmap bitmap = null;
        if(item.fileData == null) {
            loadFileData(item);
            if(item.fileData == null) {
                return null;
            }
        }
        long fid = 0;
        String filePath = null;
        String url = null;
        int largerWidth = 0;
        String largerFile = null;

        if(item.local) {
            LocalFileData fileData = (LocalFileData)item.fileData;
            filePath = fileData.getFilePath();
        } else {
            FileData fileData = (FileData)item.fileData;
            if(fileData.getFid() != null) {
                fid = fileData.getFid();
            }
            int width = 0;
            int height = 0;
            if(fileData.getHeight() != null) {
                height = fileData.getHeight();
            }
            if(fileData.getWidth() != null) {
                width = fileData.getWidth();
            }
            int fitWidth = thumbWidth;
            int fitHeight = thumbHeight;
            // The fitted size is only computed when both source dimensions are known and one
            // exceeds the target; otherwise the target size itself is requested.
            if(width > 0 && height > 0 && (width > thumbWidth || height > thumbHeight)) {
                int[] info = Utils.getFitOutSize(width, height, thumbWidth, thumbHeight);
                fitWidth = info[0];
                fitHeight = info[1];
            }
            String[] urls = ImageUrlUtil.getFitInImageUrl(fileData, fitWidth, fitHeight, true, false);
            if(urls != null) {
                url = urls[0];
                filePath = urls[1];
                String larger = urls[2];
                // When index 2 of the URL array reads "larger", index 4 holds the larger file and
                // index 5 its width for the loader.
                if("larger".equals(larger)) {
                    largerFile = urls[4];
                    largerWidth = Integer.parseInt(urls[5]);
                }
            }
        }

        // Without a path there is nothing to load or cache, so the row keeps the placeholder.
        if(filePath == null) {
            return null;
        }

        ImageLoader loader = BTEngine.singleton().getImageLoader();
        // A load already pending for the same path is left to finish; one pending for another path
        // is cancelled before the new one starts.
        if(item.loadState == LOAD_STATE_ALL) {
            if(filePath.equals(item.filePath)) {
                return null;
            } else {
                loader.loadCancel(item.loadCallback);
                item.loadCallback = null;
                item.loadState = LOAD_STATE_NONE;
            }
        }
        item.filePath = filePath;
        item.url = url;

        // The callback keeps the ids rather than the row, because onThumbnailLoaded looks the row
        // up again in the current items.
        final long actId = item.actId;
        final long itemId = item.itemId;
        ImageLoader.OnLoadedListener onLoadedListener =
            new ImageLoader.OnLoadedListener() {

                @Override
                public void onProgress(String url, int cur, int total) {
                }

                @Override
                public void onLoad(Object cookie, final String url, final int status,
                                   final Bitmap bitmap) {
                    // Results arrive off the UI thread and are dropped once onDestroy has cleared
                    // the activity.
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                onThumbnailLoaded(actId, itemId, status, bitmap);
                            }
                        });
                    }
                }
            };
        item.loadCallback = onLoadedListener;

        if(item.local) {
            if(item.itemType == ACTIVITY_ITEM_TYPE_VIDEO) {
                // The stored listener is also passed as the cookie, which is what loadCancel
                // receives later.
                bitmap = loader.getVideoThumbnail(item.filePath, fid, onLoadedListener, item.loadCallback);
            } else {
                int photoWidth = 0;
                int photoHeight = 0;
                LocalFileData fileData = (LocalFileData)item.fileData;
                if(fileData.getHeight() != null) {
                    photoHeight = fileData.getHeight();
                }
                if(fileData.getWidth() != null) {
                    photoWidth = fileData.getWidth();
                }
                int fitWidth = thumbWidth;
                int fitHeight = thumbHeight;
                if(photoWidth > 0 && photoHeight > 0 && (photoWidth > thumbWidth || photoHeight > thumbHeight)) {
                    int[] info = Utils.getFitOutSize(photoWidth, photoHeight, thumbWidth, thumbHeight);
                    fitWidth = info[0];
                    fitHeight = info[1];
                }
                bitmap = loader.getBitmapFitIn(item.filePath, item.url, fitWidth, fitHeight, fid, onLoadedListener, true, item.loadCallback);
            }
        } else {
            bitmap = loader.getBitmapFitIn(item.filePath, item.url, largerFile, largerWidth, fid, onLoadedListener, item.loadCallback);
        }

        // Null means the load is still running, so the row waits in ALL; a bitmap means it is
        // already shown and no callback is pending.
        if(bitmap == null) {
            item.loadState = LOAD_STATE_ALL;
        } else {
            item.loadState = LOAD_STATE_REFRESH;
            item.loadCallback = null;
        }

        return bitmap;
    }

    public int getListFirstVisibleItem() {
        return listView != null ? listView.getFirstVisiblePosition() : 0;
    }

    /**
     * Reads items directly, so every change to that list must be followed by notifyDataSetChanged.
     */
    class StatisAdapter extends BaseAdapter {

        private Context context;

        public StatisAdapter(Context context) {
            this.context = context;
            // A new adapter starts with the more row in its idle look.
            moreLoading = false;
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
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * convertView always matches the row's type because getItemViewType returns item.type, so
         * only fresh views need building per type before binding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap bitmap = null;
            View view = convertView;
            Common.Item item = (Common.Item) getItem(position);
            if (view == null) {
                if (item.type == TYPE_MORE) {
                    view = inflater.inflate(R.layout.list_more, parent, false);
                    Common.MoreItemHolder holder = new Common.MoreItemHolder();
                    holder.progressBar = view.findViewById(R.id.more_item_progress);
                    holder.more = view.findViewById(R.id.more_item_tv);
                    holder.loading = view.findViewById(R.id.more_item_loading);
                    view.setTag(holder);
                    // Tapping the more row pages too, through the same NONE guard in loadMore.
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            loadMore();
                        }

                    });
                } else if (item.type == TYPE_LAST_UPLOAD) {
                    view = inflater.inflate(R.layout.album_statis_last_upload_item, parent, false);
                    TextView statis = (TextView) view.findViewById(R.id.last_upload_statis);
                    view.setTag(statis);
                } else if (item.type == TYPE_YEAR) {
                    view = inflater.inflate(R.layout.album_statis_year_item, parent, false);
                    TextView tv = (TextView) view.findViewById(R.id.album_year);
                    view.setTag(tv);
                } else if (item.type == TYPE_TOTAL) {
                    view = new TotalItemView(context);
                } else {
                    view = new MonthItemView(context);
                }
            }

            if (item.type == TYPE_MORE) {
                Common.MoreItemHolder holder = (Common.MoreItemHolder) view.getTag();
                if (moreLoading) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.GONE);
                } else {
                    holder.more.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else if (item.type == TYPE_LAST_UPLOAD) {
                String statis = buildCountText(context, ((LastUploadItem)item).photoNum, ((LastUploadItem)item).videoNum);
                TextView textView = (TextView) view.getTag();
                textView.setText(statis);
            } else if (item.type == TYPE_YEAR) {
                TextView titleView = (TextView)view.getTag();
                titleView.setText(String.format(getResources().getString(R.string.album_year_item), ((YearItem)item).year));
            } else if (item.type == TYPE_TOTAL) {
                ((TotalItemView)view).bind((TotalItem) item);
                // The divider is only shown between two consecutive total rows, so the last total
                // before the months has none.
                if (position < getCount() - 1) {
                    Common.Item next = (Common.Item) getItem(position + 1);
                    if (next != null && next.type == TYPE_TOTAL) {
                        ((TotalItemView)view).setDividerVisible(true);
                    } else {
                        ((TotalItemView)view).setDividerVisible(false);
                    }
                } else {
                    ((TotalItemView)view).setDividerVisible(false);
                }

                ImageLoader loader = BTEngine.singleton().getImageLoader();
                MediaItem mediaItem = (MediaItem)item;
                // While scrolling only cached bitmaps are used, so fast scrolling starts no loads;
                // the idle switch fills in the rest.
                if(scrolling) {
                    if(mediaItem.filePath != null) {
                        bitmap = loader.getCacheBitmap(mediaItem.filePath);
                    }
                } else {
                    bitmap = loadThumbnail(mediaItem);
                }
                if(bitmap != null) {
                    mediaItem.loadState = LOAD_STATE_REFRESH;
                }
                ((TotalItemView)view).setThumbnail(bitmap);
            } else {
                ((MonthItemView)view).bind((MonthItem)item);
                // The divider is only shown between two consecutive month rows, so a month before
                // a year header has none.
                Common.Item next = position < getCount() - 1 ? (Common.Item) getItem(position + 1)
                        : null;
                if (next != null && next.type == TYPE_MONTH) {
                    ((MonthItemView)view).setDividerVisible(true);
                } else {
                    ((MonthItemView)view).setDividerVisible(false);
                }

                ImageLoader loader = BTEngine.singleton().getImageLoader();
                MediaItem mediaItem = (MediaItem)item;
                if(scrolling) {
                    if(mediaItem.filePath != null) {
                        bitmap = loader.getCacheBitmap(mediaItem.filePath);
                    }
                } else {
                    bitmap = loadThumbnail(mediaItem);
                }
                if(bitmap != null) {
                    mediaItem.loadState = LOAD_STATE_REFRESH;
                }
                ((MonthItemView)view).setThumbnail(bitmap);
            }
            return view;
        }
    }

    /**
     * Common fields of rows with a thumbnail: data is the item's raw JSON and fileData its parsed
     * form; loadState uses the LOAD_STATE values for the thumbnail, and loadCallback holds the
     * pending listener used to cancel it.
     */
    static class MediaItem extends Common.Item {
        long actId;
        long itemId;
        String data;
        Object fileData;
        String filePath;
        String url;
        int loadState;
        Object loadCallback;
        long updateTime;
        int itemType = 0;
        long duration;
        boolean local;
        public MediaItem(int type) {
            super(type);
        }
    }

    static class TotalItem extends MediaItem {
        int totalType;
        /**
         * A null item id becomes 0 and a null item type keeps the default 0, so such items are
         * treated as images.
         */
        void bindActivity(long actId, ActivityItem actItem) {
            this.local = ActivityMgr.isLocal(actItem);
            this.actId = actId;
            if(actItem.getItemid() == null) {
                this.itemId = 0;
            } else {
                this.itemId = actItem.getItemid();
            }
            if(actItem.getType() != null) {
                this.itemType = actItem.getType();
            }
            this.data = actItem.getData();

        }
        public TotalItem(int totalType) {
            super(TYPE_TOTAL);
            this.totalType = totalType;
        }
    }

    static class MonthItem extends MediaItem {
        int year;
        int month;
        int photoNum;
        int videoNum;
        /**
         * With a null actItem the ids stay 0 and data stays null, so the row never gets file data
         * or a thumbnail.
         */
        MonthItem(long actId, ActivityItem actItem) {
            super(TYPE_MONTH);
            if(actItem != null) {
                this.local = ActivityMgr.isLocal(actItem);
                this.actId = actId;
                if(actItem.getItemid() == null) {
                    this.itemId = 0;
                } else {
                    this.itemId = actItem.getItemid();
                }
                if(actItem.getType() != null) {
                    this.itemType = actItem.getType();
                }
                this.data = actItem.getData();
            }
        }
    }

    static class LastUploadItem extends Common.Item {
        int photoNum;
        int videoNum;
        LastUploadItem() {
            super(TYPE_LAST_UPLOAD);
        }
    }

    static class YearItem extends Common.Item {
        int year;
        YearItem() {
            super(TYPE_YEAR);
        }
    }

    private void reset() {
    }

    /**
     * Visible rows with no pending or shown thumbnail start a load and show a cache hit right
     * away. Off-screen rows drop any pending load; when the cancel fails the row stays in ALL so
     * the arriving callback still matches it.
     */
    private void refreshVisibleThumbnails() {
        if (items != null) {
            int headerCount = listView.getHeaderViewsCount();
            int position = listView.getFirstVisiblePosition();
            int count = listView.getChildCount();

            ImageLoader loader = BTEngine.singleton().getImageLoader();
            List<Common.Item> list = items;
            int len = items.size();
            for (int i = 0; i < len; i++) {
                Common.Item item = list.get(i);
                if (item != null && (item.type == TYPE_TOTAL
                        || item.type == TYPE_MONTH)) {
                    MediaItem mediaItem = (MediaItem)item;
                    if (i >= (position - headerCount)
                            && i < (position - headerCount + count)) {
                        if(mediaItem.loadState == LOAD_STATE_ALL
                                || mediaItem.loadState == LOAD_STATE_REFRESH) {
                            continue;
                        }
                        Bitmap bitmap = loadThumbnail(mediaItem);
                        if(bitmap != null) {
                            mediaItem.loadState = LOAD_STATE_REFRESH;
                            mediaItem.loadCallback = null;
                            View view = listView.getChildAt(i - position + headerCount);
                            if(view instanceof TotalItemView) {
                                ((TotalItemView)view).setThumbnail(bitmap);
                            } else if(view instanceof MonthItemView) {
                                ((MonthItemView)view).setThumbnail(bitmap);
                            }
                        }
                    } else {
                        if(mediaItem.loadState == LOAD_STATE_ALL) {
                            if(loader.loadCancel(mediaItem.loadCallback)) {
                                mediaItem.loadState = LOAD_STATE_NONE;
                                mediaItem.loadCallback = null;
                            }
                        } else {
                            mediaItem.loadState = LOAD_STATE_NONE;
                            mediaItem.loadCallback = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Both counts above zero give the combined text, only videos give the video text, and every
     * other case gives the photo text, including 0 and 0.
     */
    private static String buildCountText(Context context, int photoNum, int videoNum) {
        String photoText = null;
        if(photoNum > 0 && videoNum > 0) {
            photoText = String.format(context.getResources().getString(R.string.album_photo_video_num), photoNum, videoNum);
        } else if(videoNum > 0){
            photoText = String.format(context.getResources().getString(R.string.album_only_video_num), videoNum);
        } else {
            photoText = String.format(context.getResources().getString(R.string.album_only_photo_num), photoNum);
        }
        return photoText;
    }

    /**
     * Total row view; the title comes from the total type and the thumbnail is set separately by
     * the adapter or by the load callbacks.
     */
    private class TotalItemView extends LinearLayout {
        private AlbumThumbnailView thumbnailGroup;
        private TextView titleView;
        private ImageView dividerLine;

        TotalItemView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.album_statis_total_item, this, true);
            thumbnailGroup = (AlbumThumbnailView)findViewById(R.id.thumbnail_group);
            titleView = (TextView)findViewById(R.id.album_title);
            dividerLine = (ImageView)findViewById(R.id.divider_line);
        }

        /**
         * Parses the file data first so a video's duration is known before the video badge is set.
         */
        void bind(TotalItem totalItem) {
            if(totalItem.fileData == null) {
                loadFileData(totalItem);
            }
            if(totalItem.totalType == AlbumTotalType.TOTAL_TYPE_FAV) {
                titleView.setText(R.string.favorite);
            } else if(totalItem.totalType == AlbumTotalType.TOTAL_TYPE_PHOTO){
                titleView.setText(R.string.album_all_photo);
            } else if(totalItem.totalType == AlbumTotalType.TOTAL_TYPE_VIDEO){
                titleView.setText(R.string.album_all_video);
            } else if(totalItem.totalType == AlbumTotalType.TOTAL_TYPE_LAST_UPLOAD) {
                titleView.setText(R.string.album_last_upload_content);
            }
            if(totalItem.itemType == ACTIVITY_ITEM_TYPE_VIDEO) {
                thumbnailGroup.setVideoDuration(totalItem.duration);
                thumbnailGroup.setIsVideoThumbnail(true);
            } else {
                thumbnailGroup.setIsVideoThumbnail(false);
            }
        }

        /**
         * Without a bitmap a solid color drawable stands in for the thumbnail.
         */
        void setThumbnail(Bitmap bitmap) {
            if(bitmap != null) {
                thumbnailGroup.setImageBitmap(bitmap);
            } else {
                thumbnailGroup.setImageDrawable(new ColorDrawable(0xffe0e0e0));
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the row height the same whether or not the divider
         * shows.
         */
        void setDividerVisible(boolean visible) {
            dividerLine.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    private class MonthItemView extends LinearLayout {
        private AlbumThumbnailView thumbnailGroup;
        private ImageView dividerLine;
        private TextView monthView;
        private TextView statisView;
        private TextView birthdayView;

        MonthItemView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.album_statis_month_item, this, true);
            thumbnailGroup = (AlbumThumbnailView)findViewById(R.id.thumbnail_group);
            dividerLine = (ImageView)findViewById(R.id.divider_line);
            monthView = (TextView)findViewById(R.id.month);
            statisView = (TextView)findViewById(R.id.statis);
            birthdayView = (TextView)findViewById(R.id.birthday);
        }

        /**
         * Parses file data first so a video's duration is known, then fills the month, the counts
         * text and the age text from the view's birthday.
         */
        void bind(MonthItem monthItem) {
            if(monthItem.fileData == null) {
                loadFileData(monthItem);
            }
            if(monthItem.itemType == ACTIVITY_ITEM_TYPE_VIDEO) {
                thumbnailGroup.setVideoDuration(monthItem.duration);
                thumbnailGroup.setIsVideoThumbnail(true);
            } else {
                thumbnailGroup.setIsVideoThumbnail(false);
            }

            monthView.setText(String.format(getResources().getString(R.string.album_month_item), monthItem.month));
            String statis = buildCountText(getContext(), monthItem.photoNum, monthItem.videoNum);
            statisView.setText(statis);
            String aged = buildAgeText(birthday, monthItem.year, monthItem.month);
            birthdayView.setText(aged);
        }

        void setThumbnail(Bitmap bitmap) {
            if(bitmap != null) {
                thumbnailGroup.setImageBitmap(bitmap);
            } else {
                thumbnailGroup.setImageDrawable(new ColorDrawable(0xffe0e0e0));
            }
        }

        void setDividerVisible(boolean visible) {
            dividerLine.setVisibility(visible ? VISIBLE : INVISIBLE);
        }

        /**
         * Calendar.MONTH counts from 0, hence the extra minus one. Born in the third month of year
         * Y, a row for the first month of Y+2 gives m = 1 - 2 - 1 = -2, which becomes 10 with y =
         * 1, so the two-digit year-and-month text is used. Months before birth give y below 0 and
         * the before-birth text; the birth month itself gives the birth text.
         */
        private String buildAgeText(Date birth, int year, int month) {
            String aged;
            if (birth == null) {
                aged = "";
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(birth);
                int m = month - c.get(Calendar.MONTH) - 1;
                int y = year - c.get(Calendar.YEAR);
                if (m < 0) {
                    m = 12 + m;
                    y = y - 1;
                }
                if (y < 0) {
                    aged = getResources().getString(R.string.album_age_birth_ago);
                } else {
                    if (y == 0 && m == 0) {
                        aged = getResources().getString(R.string.album_age_birth);
                    } else {
                        if (m == 0) {
                            aged = getResources().getString(R.string.album_age_year, y);
                        } else {
                            if(y == 0) {
                                aged = getResources().getString(R.string.album_age_month, m);
                            } else if(m < 10) {
                                aged = getResources().getString(
                                        R.string.album_age_year_and_month1, y, m);
                            } else {
                                aged = getResources().getString(
                                        R.string.album_age_year_and_month2, y, m);
                            }
                        }
                    }
                }
            }
            return aged;
        }
    }

}
