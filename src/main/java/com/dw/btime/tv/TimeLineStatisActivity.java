/*
 * Shows one baby's activity statistics for a given year and month as a list, with thumbnail photos
 * loaded lazily for the rows on screen. onCreate reads bid, year and month from the intent, then
 * either shows rows from the manager's cache at once or starts a network refresh. A receiver on
 * the "/acti/statis/get" queue rebuilds the rows when the matching request finishes. Scroll state
 * and pause state decide when loadVisiblePhotos starts or cancels image loads, and onPhotoLoaded
 * applies the results on the UI thread. Activity ids returned by the month screen are gathered and
 * handed back when this screen finishes.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bravero.webser.activity.api.ActivityStatis;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.ActiStatItemView;
import com.dw.btime.base_library.view.RefreshableView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TimeLineStatisActivity extends BaseActivity implements AbsListView.OnScrollListener, RefreshableView.RefreshListener {

    /**
     * Queue the statistics refresh reports on; each message carries a requestId that is matched
     * against pendingRequestId.
     */
    private final String QUEUE_NAME_GET_ALL = "/acti/statis/get";

    private ActivityMgr activityMgr = BTEngine.singleton().getActivityMgr();
    private BabyData baby = null;
    private int year;
    private int month;
    /**
     * Holds the id returned by refreshStatis; only a message with this same non-zero id is acted
     * on, so replies to older requests are ignored.
     */
    private int pendingRequestId = 0;	//网络请求标志
    /**
     * One of the VIEW_STATE_* values; requestRefresh checks it so that a new request is only
     * issued from the normal state.
     */
    private int viewState;
    private View progressView;
    private RefreshableView refreshBar;
    private ListView listView;
    private StatisAdapter adapter;
    /**
     * True only while the list is flinging; getView then does cache lookups instead of starting
     * loads.
     */
    private boolean scrolling = false;
    /**
     * Set between onPause and onResume so that error tips are not shown while the screen is in the
     * background.
     */
    private boolean paused = false;
    /**
     * Union of the id lists returned by TimeLineCellActivity, kept free of duplicates and returned
     * by finishWithResult.
     */
    private ArrayList<String> actIds = null;
    /**
     * Rows shared by the adapter and the photo-loading code; buildAdapter replaces the whole list.
     */
    private List<ActiStatItemView.StatItem> statItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0; if getBaby returns null the screen ends before any view is set
        // up, so the rest of the class can rely on baby being non-null.
        long bid = intent.getLongExtra("bid", 0);
        baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
        if(baby == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }
        year = intent.getIntExtra("year", 0);
        month = intent.getIntExtra("month", 0);
        // Only year is checked; month is passed to the manager unchecked.
        if(year <= 0) {
            CommonUI.showTipInfo(this, R.string.err_invalid_param);
            finish();
            return;
        }

        setContentView(R.layout.timeline_statis);

        progressView = findViewById(R.id.progress);
        refreshBar = (RefreshableView) findViewById(R.id.update_bar);
        refreshBar.setRefreshListener(this);

        View emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getResources().getString(R.string.str_timelinestatis_title, year));
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finishWithResult();
            }
        });
        titleBar.setOnClickTitleListener(new TitleBar.OnClickTitleListener() {
            @Override
            public void onClickTitle(View v) {
                // Tapping the title scrolls the list back to its first row.
                if (listView != null) {
                    listView.setSelection(0);
                }
            }
        });

        listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);
        View footerView = LayoutInflater.from(this).inflate(R.layout.timeline_footer, null);
        // The footer is added as not selectable; its position is past the rows, so getItem returns
        // null for it and clicks on it do nothing.
        listView.addFooterView(footerView, null, false);
        List<ActivityStatis> statisList = activityMgr.getStatisList(baby.getBID(), year, month);
        // With no cached rows a full-screen progress view is shown while fetching; otherwise
        // cached rows show at once and a background refresh runs only when the manager reports
        // them stale.
        if (statisList == null || statisList.isEmpty()) {
            pendingRequestId = activityMgr.refreshStatis(baby.getBID(), year, month);
            setViewState(VIEW_STATE_LOADING, false);
        } else {
            setViewState(VIEW_STATE_NORMAL, false);
            buildAdapter();
            if (activityMgr.needRefreshActivityStatis(baby.getBID(), year, month)) {
                // Passing false makes setViewState call startRefresh itself, because no pull
                // gesture is already animating the bar.
                requestRefresh(false);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // ListView positions count header views, so they are subtracted to index
                // statItems.
                int index = position - listView.getHeaderViewsCount();
                ActiStatItemView.StatItem item = (ActiStatItemView.StatItem) adapter.getItem(index);
                if(item != null) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("From", "timeline year");
                    Flurry.logEvent("Open TimeLine month", params);
                    Intent intent = new Intent(TimeLineStatisActivity.this,TimeLineCellActivity.class);
                    intent.putExtra("bid", baby.getBID());
                    intent.putExtra("year", item.year);
                    // buildAdapter compares item.month with the zero-based Calendar.MONTH, so
                    // adding 1 passes a 1 to 12 month.
                    intent.putExtra("month", item.month + 1);
                    startActivityForResult(intent, CommonUI.REQUEST_CODE_TIMELINECELL);
                }
            }
        });

        registerMessageReceiver(QUEUE_NAME_GET_ALL, new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                int requestId = msg.getData().getInt("requestId", 0);
                // Any reply to the current request returns the view to normal; on failure the
                // previous rows stay in place.
                if(requestId != 0 && requestId == pendingRequestId) {
                    setViewState(VIEW_STATE_NORMAL, false);
                    if(isMessageOK(msg)) {
                        buildAdapter();
                    } else if(isMessageError(msg)) {
                        if (!paused) {
                            CommonUI.showError(TimeLineStatisActivity.this, msg.arg1);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the month screen is merged; each id is added once, checked with
        // contains.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == CommonUI.REQUEST_CODE_TIMELINECELL) {
                if(data == null)
                    return;
                List<String> ids  = data.getStringArrayListExtra("actIds");
                // The list is created even when no ids come back; it then stays empty and
                // finishWithResult sets no result.
                if (this.actIds == null) {
                    this.actIds = new ArrayList<String>();
                }
                if (ids != null) {
                    for (int i=0; i < ids.size(); ++i) {
                        if (!this.actIds.contains(ids.get(i))) {
                            this.actIds.add(ids.get(i));
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key finishes with the gathered ids; every key, back included, returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return false;
    }

    private void finishWithResult() {
        // A result is set only when some ids were gathered; otherwise the screen finishes with the
        // default result.
        if (this.actIds != null && this.actIds.size() > 0) {
            Intent data = new Intent();
            data.putStringArrayListExtra("actIds", this.actIds);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen resumes loads for the visible rows, unless a fling is still in
        // progress.
        paused = false;
        if (!scrolling) {
            loadVisiblePhotos();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    private static final int VIEW_STATE_NORMAL = 0;
    private static final int VIEW_STATE_LOADING = 1;
    private static final int VIEW_STATE_REFRESH = 2;

    /**
     * LOADING shows the progress view and hides the refresh bar. REFRESH starts the bar's
     * animation only when no pull gesture started it. NORMAL shows the bar, hides the progress
     * view, re-enables pulling and stops the animation.
     */
    private void setViewState(int viewState, boolean pullDownRefresh) {
        this.viewState = viewState;
        if (viewState == VIEW_STATE_LOADING) {
            progressView.setVisibility(View.VISIBLE);
            refreshBar.setVisibility(View.GONE);
        } else if (viewState != 3) {
            // state 3 leaves the views as they are
            if (viewState == VIEW_STATE_REFRESH) {
                if (!pullDownRefresh) {
                    refreshBar.startRefresh();
                }
            } else {
                refreshBar.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                refreshBar.setRefreshEnabled(true);
                refreshBar.finishRefresh();
            }
        }
    }

    /**
     * Rebuilds the rows from the manager's cached statistics and works out the baby's age in years
     * and months for each row's date.
     */
    private void buildAdapter() {
        List<ActivityStatis> statisList = activityMgr.getStatisList(baby.getBID(), year, month);
        List<ActiStatItemView.StatItem> items = new ArrayList<ActiStatItemView.StatItem>();
        if(statisList != null) {
            Date birthday = baby.getBirthday();
            // A missing birthday is treated as the epoch, so the age is measured from that date.
            if(birthday == null) {
                birthday = new Date(0);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            int babyYear = calendar.get(Calendar.YEAR);
            int babyMonth = calendar.get(Calendar.MONTH);
            for(int i=0; i<statisList.size(); i++) {
                ActivityStatis statis = statisList.get(i);
                ActiStatItemView.StatItem item = new ActiStatItemView.StatItem(statis, 0);
                if(statis.getDate() != null) {
                    int[] dates = Utils.getDateSegment(statis.getDate());
                    item.year = dates[0];
                    item.month = dates[1];

                    // Example: birthday in March 2020 (babyMonth 2) and a row for January 2021
                    // (month 0). monthOffset is -2, which becomes 10, and yearOffset drops from 1
                    // to 0, giving 0 years and 10 months.
                    int monthOffset = item.month - babyMonth;
                    int yearOffset = item.year - babyYear;
                    // A row whose year comes before the birth year is marked -1/-1.
                    if(yearOffset < 0) {
                        item.relativeYear = -1;
                        item.relativeMonth = -1;
                    } else {
                        if(monthOffset < 0) {
                            monthOffset = (monthOffset + 12) % 12;
                            yearOffset--;
                        }
                        // A row earlier in the birth year than the birth month is clamped to 0/0,
                        // not -1. Example: February 2020 for a March 2020 birthday gives
                        // yearOffset -1 after the borrow.
                        if(yearOffset < 0) {
                            item.relativeYear = 0;
                            item.relativeMonth = 0;
                        } else {
                            item.relativeYear = yearOffset;
                            item.relativeMonth = monthOffset;
                        }
                    }
                } else {
                    // A row with no date gets year 0, month -1 and relative age -1/-1.
                    item.year = 0;
                    item.month = -1;
                    item.relativeYear = -1;
                    item.relativeMonth = -1;
                }
                // A null count is shown as 0.
                if(statis.getCount() != null) {
                    item.count = statis.getCount();
                } else {
                    item.count = 0;
                }
                item.dateType = 1;
                items.add(item);
            }
        }
        // Loads still running for the old rows are cancelled before the list is swapped. A new
        // adapter is set so that every visible row is bound again from the new list.
        cancelPhotoLoads();
        statItems = items;
        adapter = new StatisAdapter(this);
        listView.setAdapter(adapter);
    }

    private void requestRefresh(boolean pullDownRefresh) {
        // While LOADING or REFRESH a second request is not sent, so pendingRequestId keeps
        // pointing at the request already in flight.
        if (viewState == VIEW_STATE_NORMAL) {
            pendingRequestId = activityMgr.refreshStatis(baby.getBID(), year, month);
            setViewState(VIEW_STATE_REFRESH, pullDownRefresh);
        }
    }

    @Override
    public void onDoRefresh(RefreshableView v) {
        // A pull gesture has already started the bar's animation, so true stops setViewState from
        // calling startRefresh again.
        requestRefresh(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only IDLE and FLING change the flag. During a finger drag, scrolling keeps its last
        // value, and a drag that follows a finished fling has it false, so getView still starts
        // loads. When the list comes to rest, the visible rows are loaded.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                loadVisiblePhotos();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    // photo loadState: 0 idle, 1 loading, 2 loaded, 3 failed
    private Bitmap loadPhoto(final ActiStatItemView.StatItem statItem, final int idx) {
        // Parses the photo's file data on first use, resolves its cache path and URL, and asks the
        // ImageLoader for it. A bitmap is returned on an immediate hit; otherwise null is returned
        // and the photo is marked loading (state 1), with the listener kept as its tag.
        Bitmap bitmap = null;
        // A null item or an index out of range returns null without changing any state.
        if(statItem != null && statItem.photoList.size() > 0 && idx < statItem.photoList.size()) {
            ActiListItem.ItemPhoto itemPhoto = statItem.photoList.get(idx);
            // The parsed file data is kept on the photo so later calls skip parsing. If parsing
            // fails, null is returned and loadState is left unchanged, so the next pass tries
            // again.
            if(itemPhoto.fileData == null) {
                Gson gson = GsonUtil.createGson();
                try {
                    if(itemPhoto.local) {
                        itemPhoto.fileData = gson.fromJson(itemPhoto.gsonData, LocalFileData.class);
                    } else {
                        itemPhoto.fileData = gson.fromJson(itemPhoto.gsonData, FileData.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(itemPhoto.fileData == null) {
                    return null;
                }
            }

            String filePath = null;
            String url = null;
            long fid = 0;
            int thumbWidth = itemPhoto.displayWidth;
            int thumbHeight = itemPhoto.displayHeight;
            if(itemPhoto.local) {
                LocalFileData fileData = (LocalFileData) itemPhoto.fileData;
                filePath = fileData.getFilePath();
            } else {
                FileData fileData = (FileData) itemPhoto.fileData;
                if(fileData.getFid() != null) {
                    fid = fileData.getFid();
                }
                // For remote photos the first entry is used as the URL and the second as the cache
                // path; only a path is required, so the URL may stay null.
                String[] urls = ImageUrlUtil.getFitinImageUrl(fileData, thumbWidth, thumbHeight, true);
                if(urls != null) {
                    url = urls[0];
                    filePath = urls[1];
                }
            }
            if(filePath == null) {
                return null;
            }
            itemPhoto.cachedFile = filePath;
            itemPhoto.url = url;
            // The callback finds its row again by sid, so a result still reaches the right row
            // after buildAdapter has rebuilt the list with new objects.
            final long statId = statItem.sid;
            ImageLoader.OnLoadedListener listener = new ImageLoader.OnLoadedListener() {
                @Override
                public void onLoad(Object data, String url, final int resultCode, final Bitmap bitmap) {
                    // onPhotoLoaded touches list views, so the result is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPhotoLoaded(statId, idx, resultCode, bitmap);
                        }
                    });
                }

                @Override
                public void onProgress(String url, int current, int total) {

                }
            };

            ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
            // The listener also serves as the tag later passed to loadCancel.
            itemPhoto.loadTag = listener;
            bitmap = imageLoader.getBitmapFitOut(itemPhoto.cachedFile, itemPhoto.url,
                    thumbWidth, thumbHeight, fid, listener, itemPhoto.loadTag, true);
            // null means an asynchronous load is pending; a non-null bitmap came back at once, so
            // no tag is needed.
            if (bitmap == null) {
                itemPhoto.loadState = 1;
            } else {
                itemPhoto.loadState = 2;
                itemPhoto.loadTag = null;
            }
        }

        return bitmap;
    }

    private void onPhotoLoaded(long eid, int idx, int resultCode, Bitmap bitmap) {
        // Results that arrive before the rows or the list exist are dropped.
        if (statItems == null || listView == null) {
            return;
        }
        int pos;
        ActiStatItemView.StatItem removeItem = null;
        // Linear search by sid; after the loop, pos is the row's adapter index.
        for (pos = 0; pos < statItems.size(); ++pos) {
            ActiStatItemView.StatItem item = statItems.get(pos);
            if (item.sid == eid) {
                removeItem = item;
                break;
            }
        }
        if (removeItem == null) {
            return;
        }
        if (idx < 0 || removeItem.photoList.size() <= idx) {
            return;
        }
        ActiListItem.ItemPhoto photo = removeItem.photoList.get(idx);
        // Only a photo still marked loading accepts the result, so a late reply for a load that
        // was cancelled or reset is ignored.
        if (photo.loadState != 1) {
            return;
        }
        int headerCount = listView.getHeaderViewsCount();
        int firstPos = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();
        photo.loadTag = null;
        if (bitmap != null) {
            photo.loadState = 2;
            // Visible rows in adapter terms run from firstPos - headerCount for count rows.
            // Example: no headers, firstPos 5 and 4 children cover rows 5 to 8. A bitmap for row 9
            // is dropped and reset to 0, so it is requested again when the row comes into view.
            if (pos < firstPos - headerCount || pos >= firstPos - headerCount + count) {
                photo.loadState = 0;
                return;
            }
            // Converts the row index to a child index within the visible views.
            View view = listView.getChildAt(pos - firstPos + headerCount);
            if(view instanceof ActiStatItemView) {
                ((ActiStatItemView)view).setImage(bitmap, idx);
            }
        } else {
            // -1: the load was cancelled
            if (resultCode == -1) {
                // A cancelled load goes back to idle so it is retried later; any other failure is
                // marked failed (3), which loadVisiblePhotos also retries.
                photo.loadState = 0;
            } else {
                photo.loadState = 3;
            }
        }
    }

    /**
     * Brings the loads in line with the visible window, cancelling loads for rows off screen and
     * starting them for rows on screen. Any exception ends the pass silently.
     */
    private void loadVisiblePhotos() {
        try {
            if (listView == null || statItems == null) {
                return;
            }
            int headerCount = listView.getHeaderViewsCount();
            int firstPos = listView.getFirstVisiblePosition();
            int count = listView.getChildCount();
            Bitmap bitmap;
            ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
            for (int i=0; i<statItems.size(); i++) {
                ActiStatItemView.StatItem item = statItems.get(i);
                if(item.photoList.size() > 0) {
                    // For an off-screen photo that is still loading, the state is reset only if
                    // the cancel succeeds; otherwise it stays loading so that onPhotoLoaded still
                    // accepts the late result. Photos in other states go back to idle so they are
                    // reloaded when shown again.
                    if (i < firstPos - headerCount || i >= firstPos - headerCount + count) {
                        for (int j = 0; j < item.photoList.size(); j++) {
                            ActiListItem.ItemPhoto photo = item.photoList.get(j);
                            if (photo.loadState == 1) {
                                boolean cancelled = imageLoader.loadCancel(photo.loadTag);
                                if (cancelled) {
                                    photo.loadState = 0;
                                    photo.loadTag = null;
                                }
                            } else {
                                photo.loadState = 0;
                                photo.loadTag = null;
                            }
                        }
                    } else {
                        for (int j = 0; j < item.photoList.size(); j++) {
                            ActiListItem.ItemPhoto photo = item.photoList.get(j);
                            // Photos already loading or loaded are skipped; idle and failed ones
                            // are requested.
                            if (photo.loadState == 1 ||
                                    photo.loadState == 2) {
                                continue;
                            }
                            bitmap = loadPhoto(item, j);
                            if (bitmap != null) {
                                photo.loadState = 2;
                                photo.loadTag = null;
                                // A bitmap returned at once is applied straight to the row's
                                // on-screen view.
                                View view = listView.getChildAt(i - firstPos + headerCount);
                                ((ActiStatItemView)view).setImage(bitmap, j);
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Cancels every pending load and marks each one idle, whether or not the cancel succeeded;
     * buildAdapter calls this just before dropping the old rows.
     */
    private void cancelPhotoLoads() {
        ActiStatItemView.StatItem item;
        if (statItems == null) {
            return;
        }
        ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
        for (int i=0; i<statItems.size(); i++) {
            item = statItems.get(i);
            if(item.photoList.size() > 0) {
                for(int j=0; j<item.photoList.size(); j++) {
                    ActiListItem.ItemPhoto photo = item.photoList.get(j);
                    if (photo.loadState == 1) {
                        imageLoader.loadCancel(photo.loadTag);
                        photo.loadState = 0;
                        photo.loadTag = null;
                    }
                }
            }
        }
    }

    /**
     * Reads the outer statItems directly, so replacing that list needs a new adapter, which
     * buildAdapter provides.
     */
    class StatisAdapter extends BaseAdapter {
        private Context context;

        public StatisAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return statItems == null ? 0 : statItems.size();
        }

        @Override
        public Object getItem(int position) {
            if(statItems != null && position >= 0 && position < statItems.size()) {
                return statItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions passed here lie within getCount, so item is taken as non-null.
            ActiStatItemView.StatItem item = (ActiStatItemView.StatItem) getItem(position);
            ActiStatItemView view;
            if(convertView == null) {
                view = new ActiStatItemView(context);
            } else {
                view = (ActiStatItemView) convertView;
            }
            // Each row gets the baby's nickname and birthday along with its statistics.
            view.setInfo(baby.getNickName(), item, position, baby.getBirthday());
            Bitmap bitmap;
            ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
            if(item.photoList != null && !item.photoList.isEmpty()) {
                for(int i=0; i<item.photoList.size(); i++) {
                    ActiListItem.ItemPhoto itemPhoto = item.photoList.get(i);
                    if(itemPhoto != null) {
                        bitmap = null;
                        // During a fling only a cache lookup by the path saved by an earlier
                        // loadPhoto is made, and no new loads start; a photo with no saved path
                        // gets null.
                        if(scrolling) {
                            if (!TextUtils.isEmpty(itemPhoto.cachedFile)) {
                                bitmap = imageLoader.getCacheBitmap(itemPhoto.cachedFile);
                            }
                        } else {
                            bitmap = loadPhoto(item, i);
                        }
                        // setImage is called for every photo slot, with null when no bitmap is
                        // available yet.
                        if(bitmap != null) {
                            itemPhoto.loadState = 2;
                        }
                        view.setImage(bitmap, i);
                    }
                }
            }
            return view;
        }
    }
}
