/*
 * Shows one baby's timeline entries for a single year and month in a list, filled from the
 * activity manager's cache or fetched from the cloud. Replies and change notices arrive through
 * message listeners for get, new, delete, update and upload, and a broadcast receiver. Each of
 * these edits mItems in place, calls mergeDays, then refreshes the adapter. mItems holds activity
 * items (type 1) and, when more pages exist, one trailing load-more item (type 0). While the
 * screen is paused, adapter refreshes are held back through refreshPending and done in onResume.
 * On exit, the ids of entries whose time changed are handed back as the result.
 */
package com.dw.btime.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityListRes;
import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.ActiListItemView;
import com.dw.btime.view.AudioPlayerView;
import com.dw.btime.view.Common;
import com.dw.btime.view.KeyboardDetectorLayout;
import com.dw.btime.base_library.view.RefreshableView;

import java.util.ArrayList;
import java.util.List;

public class TimeLineCellActivity extends ActiListActivity implements RefreshableView.RefreshListener{
    /**
     * Resolved from the "bid" extra; onCreate finishes the screen when no baby is found, so most
     * later methods read it without a null check.
     */
    private BabyData baby = null;
    /**
     * Together with month, this is the key for every list request to the activity manager and the
     * value shown in the title; only year is checked to be positive.
     */
    private int year;
    private int month;

    /**
     * Id of the latest refresh or load-more request; /acti/get replies carrying any other id, or
     * id 0, are ignored, so a stale reply cannot overwrite a newer one.
     */
    private int requestId = 0;

    private RefreshableView refreshableView;
    private View progressView;

    /**
     * 还有更多时显示的加载更多项
     */
    private Common.Item moreItem = new Common.Item(0);
    /**
     * One of LIST, LOADING_LIST, REFRESHING_UP or LOADING_MORE, written only by setListState; new
     * refresh and load-more requests start only while it is LIST (0).
     */
    private int refreshState;
    private TimeLineCellAdapter adapter;
    /**
     * Read by the adapter when it draws the load-more row, so the row's spinner matches the state
     * even after the view is recycled.
     */
    private boolean loadingMore;

    /**
     * Set in onPause and cleared in onResume; while true, error toasts are suppressed and list
     * refreshes are deferred.
     */
    private boolean paused = false;
    /**
     * Marks that mItems changed while paused; onResume or the next setEditTvVisible call notifies
     * the adapter and clears it.
     */
    private boolean refreshPending = false;
    /**
     * When set, resetReplyTarget returns changedActIds to the caller; ids are kept as strings with
     * no duplicates.
     */
    private boolean hasChangedActivities = false;
    private ArrayList<String> changedActIds = null;
    /**
     * Raw ListView position, headers included, of the last tapped row; updateExpressionState
     * scrolls back to it after rebuilding, and a pull refresh resets it to 0.
     */
    private int selectedPosition = 0;
    /**
     * Entry to scroll to, taken from the "actId" extra; the first rebuild that finds it scrolls
     * there and resets it to 0 so later rebuilds do not jump again.
     */
    private long targetActId = 0;
    private TimeLineCellReceiver timeChangeReceiver;

    private KeyboardDetectorLayout keyboardDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        // A missing extra yields 0, which the baby lookup is expected not to match, so the screen
        // then closes with an error tip.
        long bid = intent.getLongExtra("bid", 0);
        targetActId = intent.getLongExtra("actId", 0);
        baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
        if (baby == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }

        // Inherited field read by the item views, so it must be set before any list item is built.
        mBirthday = baby.getBirthday();

        year = intent.getIntExtra("year", 0);
        month = intent.getIntExtra("month", 0);
        // Only year is validated; month is passed through unchecked to the title and the activity
        // manager.
        if (year <= 0) {
            CommonUI.showTipInfo(this, R.string.err_invalid_param);
            finish();
            return;
        }
        setContentView(R.layout.timeline_cell);
        progressView = findViewById(R.id.progress);
        refreshableView = (RefreshableView) findViewById(R.id.update_bar);
        refreshableView.setRefreshListener(this);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getResources().getString(R.string.str_timelinecell_title, year, month));
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                // Back from the title bar goes through resetReplyTarget so the changed-ids result
                // is set before finishing.
                resetReplyTarget();
            }
        });
        titleBar.setOnClickTitleListener(new TitleBar.OnClickTitleListener() {
            @Override
            public void onClickTitle(View v) {
                // Tapping the title scrolls the list back to its first row.
                if (mListView != null)
                    mListView.setSelection(0);
            }
        });

        keyboardDetector = (KeyboardDetectorLayout) findViewById(R.id.keyboard_detector);
        keyboardDetector.addKeyboardStateChangedListener(this);

        mListView = (ListView) findViewById(R.id.list);
        View footer = LayoutInflater.from(this).inflate(R.layout.timeline_footer, null);
        // Footer is added as not selectable; setMoreProgressVisible counts footers to find the
        // last real row above it.
        mListView.addFooterView(footer, null, false);
        mListView.setOnScrollListener(this);

        initOperBar();
        initCommentBar();
        initSmiley();
        initShareBar();
        initCommentViewAll();
        registerWeixinReceiver();

        // Cached entries are shown at once; an empty cache instead shows the full-screen progress
        // until the first /acti/get reply.
        ActivityMgr actMgr = BTEngine.singleton().getActivityMgr();
        List<Activity> activities = actMgr.getActivityList(baby.getBID(), year, month);
        if (activities == null || activities.isEmpty()) {
            requestId = actMgr.refreshActivityList(baby.getBID(), "baby", year, month);
            setListState(LOADING_LIST, false);
        } else {
            setListState(LIST, false);
            updateExpressionState();
            // A non-empty but stale cache is kept on screen while a refresh runs; passing false
            // means not silent, so the pull bar shows its refreshing animation.
            if(actMgr.needRefreshActivity(baby.getBID(), year, month)) {
                setCommentCursorVisible(false);
            }
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stored before the header count is subtracted, so it can be restored with
                // setSelection, which uses raw positions.
                selectedPosition = position;
                int headerCount = mListView.getHeaderViewsCount();
                position -= headerCount;
                // Adapter indexes exclude headers; a tap on the footer gives an index past mItems,
                // getItem returns null and the tap is ignored.
                Common.Item item = (Common.Item)adapter.getItem(position);
                if (item != null) {
                    switch (item.type) {
                        // Type 1 rows open the entry's detail; type 0, the load-more row, requests
                        // the next page.
                        case 1:
                            toActivityDetail(((ActiListItem) item).actId, false);
                            break;
                        case 0:
                            resetReplyActId();
                            break;
                    }
                }
            }
        });

        // Runs last because the inherited setup may use the list and the bars built above.
        init();
    }

    private void registerWeixinReceiver() {
        // The receiver listens only for the time-change action and stays registered until
        // onDestroy.
        timeChangeReceiver = new TimeLineCellReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_is_act_time_change");
        registerReceiver(timeChangeReceiver, mFilter);
    }

    private void unregisterWeixinReceiver() {
        // The null check and reset make a second call do nothing.
        if (timeChangeReceiver != null) {
            unregisterReceiver(timeChangeReceiver);
            timeChangeReceiver = null;
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        super.onRegisterMessageReceiver();
        registerMessageReceiver("/acti/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                Bundle bundle = msg.getData();
                // The request id travels in the message bundle; a missing value reads as 0, which
                // never matches.
                int requestId = bundle.getInt("requestId", 0);
                if (requestId != 0 && requestId == TimeLineCellActivity.this.requestId) {
                    // Any reply for the current request, success or failure, ends the loading
                    // state so the spinners stop.
                    setListState(LIST, false);
                    if (isMessageOK(msg)) {
                        boolean refresh = bundle.getBoolean("refresh", false);
                        int count = bundle.getInt("count", 0);
                        // A refresh reply rebuilds the whole list from the manager's cache; a
                        // load-more reply appends only the page in msg.obj.
                        if (refresh) {
                            updateExpressionState();
                        } else {
                            ActivityListRes activityListRes = (ActivityListRes) msg.obj;
                            List<Activity> activityList = activityListRes.getList();
                            // More pages are assumed when the page is full: with count 20, a page
                            // of 20 keeps the load-more row, while a page of 12 drops it.
                            appendActivities(activityList, activityList.size() >= count);
                        }
                        refreshPending = false;
                    } else if (isMessageError(msg)){
                        if(!paused)
                            CommonUI.showError(TimeLineCellActivity.this, msg.arg1);
                        // Errors leave refreshPending as it was and show a toast only while the
                        // screen is visible.
                        return;
                    }
                }
            }
        });

        //新建成功之后调用
        registerMessageReceiver("/acti/new", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                // The bundle carries the temporary local id ("lactid") and the server id
                // ("actid"); createActivity swaps the local row for the saved one.
                if (isMessageOK(message)){
                    Bundle bd = message.getData();
                    long lastActId = bd.getLong("lactid", 0);
                    long actId = bd.getLong("actid", 0);
                    createActivity(lastActId, actId);
                }
            }
        });

        //删除成功之后调用
        registerMessageReceiver("/acti/del", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                if (isMessageOK(message)) {
                    if (!isMessageOK(message)) {
                        return;
                    }
                    // A deleted entry is removed by id; only the first matching row is removed,
                    // then the days are regrouped and the list redrawn or the redraw deferred.
                    Bundle hd = message.getData();
                    long actId = hd.getLong("actid", 0);
                    if (mItems != null) {
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItems.get(i).type == 1) {
                                if (((ActiListItem) mItems.get(i)).actId == actId) {
                                    mItems.remove(i);
                                    mergeDays();
                                    if (paused) {
                                        refreshPending = true;
                                    } else {
                                        setEditTvVisible(true);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

        //修改成功之后调用
        registerMessageReceiver("/acti/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                // Updates rebuild the matching row from the manager's stored copy; errors are
                // toasted only while visible.
                if (isMessageOK(msg)) {
                    Bundle hd = msg.getData();
                    long actId = hd.getLong("actid", 0);
                    updateActivityItem(actId);
                }
                else  if (isMessageError(msg)) {
                    if(!paused)
                        CommonUI.showError(TimeLineCellActivity.this, msg.arg1);
                }
            }
        });

        registerMessageReceiver("MSG.ACTIVITY.UPLOAD", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                // Upload progress carries the entry id and a new status, which is stored on the
                // row as actState.
                Bundle bundle = message.getData();
                long actid = bundle.getLong("actid", 0);
                int status = bundle.getInt("status", 0);
                if (mItems != null) {
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i).type == 1) {
                            ActiListItem item = (ActiListItem) mItems.get(i);
                            if (item.actId == actid) {
                                item.actState = status;
                                // The redraw is deferred while paused; both branches stop at the
                                // first matching row.
                                if (paused) {
                                    refreshPending = true;
                                    break;
                                }
                                setEditTvVisible(true);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first closes the view-all comment overlay when it is showing; otherwise it finishes
        // with the changed-ids result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mViewAllTv != null && mViewAllTv.getVisibility() == View.VISIBLE){
                setCommentViewAllVisible(false, null);
            }else{
                resetReplyTarget();
            }
        }
        // Always reports the key as unhandled, leaving the framework's default handling of the key
        // untouched.
        return false;
    }

    private void resetReplyTarget() {
        // A result is set only when some entry's time changed; otherwise the screen finishes
        // without setting one.
        if (hasChangedActivities) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("actIds", changedActIds);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Request 29 returns the id of a changed entry; it is recorded once, then the list is
            // rebuilt from the cache even when no data came back.
            if (requestCode == 29) {
                if (data != null) {
                    long actId = data.getLongExtra("actId", 0L);
                    hasChangedActivities = true;
                    if (changedActIds == null) {
                        changedActIds = new ArrayList<String>();
                    }
                    if (!changedActIds.contains(String.valueOf(actId))) {
                        changedActIds.add(String.valueOf(actId));
                    }
                }
                updateExpressionState();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers and the keyboard listener are removed so the destroyed screen gets no more
        // callbacks; clearing adapter makes later setEditTvVisible calls skip the redraw.
        unregisterWeixinReceiver();
        adapter = null;
        if(keyboardDetector != null) {
            keyboardDetector.removeKeyboardStateChangedListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A deferred change is drawn first; otherwise image loading resumes only when the list is
        // not scrolling.
        if (refreshPending) {
            setEditTvVisible(true);
        } else if (!mIsScroll){
            startImageLoad();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        super.onScrollStateChanged(absListView, scrollState);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        //处理滚动加载更多
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            // Only when idle, and only when the last list item is the load-more row, so a list
            // with no more pages never requests one.
            if(refreshState == 0){
                List<Common.Item> items = mItems;
                if(items != null && items.size() > 0){
                    Common.Item item = items.get(items.size() - 1);
                    if (item != null
                            && item.type == 0) {
                        resetReplyActId();
                    }
                }
            }
        }
    }

    /**
     * Notifies the adapter when a change is pending or force is true; refreshPending is cleared
     * only when an adapter exists, so a change before the first adapter stays pending.
     */
    private void setEditTvVisible(boolean force) {
        if (refreshPending || force) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                refreshPending = false;
            }
        }
    }

    /**
     * Finds the local row whose id equals tmpId and replaces it with a row built from the saved
     * activity, found by actId.
     */
    private void createActivity(long tmpId, long actId) {
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        Activity activity = mgr.findActivity(baby.getBID(), actId);
        if (activity != null) {
            if (mItems != null) {
                ActiListItem item;
                ActiListItem lastItem;
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).type == 1) {
                        item = (ActiListItem) mItems.get(i);
                        if (mgr.isLocal(item.actState) && item.actId == tmpId) {
                            lastItem = item;
                            item = new ActiListItem(this, baby, activity, 1);
                            // Photo cache state is copied index by index so images already loaded
                            // for the local row are not fetched again.
                            if (lastItem.photoList.size() > 0) {
                                for (int j = 0; j < lastItem.photoList.size(); j++) {
                                    ActiListItem.ItemPhoto photo = item.photoList.get(j);
                                    ActiListItem.ItemPhoto lphoto = lastItem.photoList.get(j);
                                    photo.cachedFile = lphoto.cachedFile;
                                    photo.loadState = lphoto.loadState;
                                    photo.loadTag = lphoto.loadTag;
                                }
                            }
                            // Only the first matching row is replaced, then days are regrouped and
                            // the list is forced to redraw.
                            mItems.set(i, item);
                            mergeDays();
                            setEditTvVisible(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the row for actId from the manager's stored activity; nothing changes when the
     * activity or the row is not found.
     */
    private void updateActivityItem(long actId) {
        Activity activity = BTEngine.singleton().getActivityMgr().findActivity(baby.getBID(), actId);
        if (activity != null) {
            if (mItems != null) {
                ActiListItem item;
                ActiListItem lastItem;
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).type == 1) {
                        item = (ActiListItem) mItems.get(i);
                        if (item.actId == actId) {
                            lastItem = item;
                            item = new ActiListItem(this, baby, activity, 1);
                            if (activity.getActiTime() != null) {
                                // A changed time removes the row from this month's list and
                                // records the id for the result; for example, a row at time 1000
                                // updated to 2000 is dropped, while an unchanged time replaces it
                                // in place.
                                if (activity.getActiTime().getTime() != lastItem.time.getTime()){
                                    hasChangedActivities = true;
                                    if (changedActIds == null)
                                        changedActIds = new ArrayList<String>();
                                    if (!changedActIds.contains(String.valueOf(actId))){
                                        changedActIds.add(String.valueOf(actId));
                                    }
                                    mItems.remove(i);
                                }else {
                                    mItems.set(i, item);
                                }
                            }else {
                                mItems.set(i, item);
                            }
                            mergeDays();
                            setEditTvVisible(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a full refresh of this month only while idle; silent keeps the pull bar from starting
     * its own animation.
     */
    private void setCommentCursorVisible(boolean silent) {
        if(refreshState == 0) {
            Flurry.logEvent("Refresh TimeLine month");
            ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
            requestId = mgr.refreshActivityList(baby.getBID(), "baby", year, month);
            setListState(REFRESHING_UP, silent);
        }
    }

    /**
     * Requests the next page only while idle and switches to LOADING_MORE, which shows the row
     * spinner and blocks pull refresh until the reply.
     */
    private void resetReplyActId() {
        if(refreshState == 0) {
            Flurry.logEvent("Load more with TimeLine month");
            ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
            requestId = mgr.requestMoreActivity(baby.getBID(), "baby", year, month);
            setListState(LOADING_MORE, false);
        }
    }

    /**
     * Has two view types: 1 for activity rows drawn by ActiListItemView and 0 for the load-more
     * row.
     */
    class TimeLineCellAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public TimeLineCellAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems == null || position < 0 || position >= mItems.size() ?
                    null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The item type is used directly as the view type, so it must be 0 or 1 to fit
            // getViewTypeCount.
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            final Common.Item item = (Common.Item) getItem(position);
            if (convertView == null) {
                // New activity views send audio, photo, operation and comment events back to this
                // screen.
                if (item.type == 1) {
                    v = new ActiListItemView(context);
                    ((ActiListItemView)v).setOnAudioPlayListener(TimeLineCellActivity.this);
                    ((ActiListItemView)v).setOnPhotoClickListener(TimeLineCellActivity.this);
                    ((ActiListItemView)v).setOnShowOperListener(TimeLineCellActivity.this);
                    ((ActiListItemView)v).setOnCommentClickListener(TimeLineCellActivity.this);
                } else {
                    v = inflater.inflate(R.layout.list_timeline_more, parent, false);
                    Common.MoreItemHolder holder = new Common.MoreItemHolder();
                    holder.progressBar = (View) (v.findViewById(R.id.more_item_progress));
                    v.setTag(holder);
                }
            } else {
                // Recycled views are reused as they are; the view type keeps an activity view from
                // being handed to a load-more row.
                v = convertView;
            }

            if (item.type == 1) {
                ActiListItem ali = (ActiListItem) item;
                ActiListItemView aliv = (ActiListItemView) v;
                // Only the first row gets top padding, and only when its days value is between 1
                // and 100; every other row resets to zero padding, since views are recycled.
                if(position == 0 && ali.days <= 100 && ali.days>0){
                    int dp35 = getResources().getDimensionPixelSize(R.dimen.timeline_cell_first_padding);
                    aliv.setPadding(0, dp35, 0, 0);
                } else {
                    aliv.setPadding(0, 0, 0, 0);
                }
                aliv.setInfo(ali, mScreenWidth, mActiLeftMargin,
                        mActiRightMargin, mActiPhotoSpace, position, false);

                ImageLoader loader = BTEngine.singleton().getImageLoader();
                Bitmap bitmap;
                if (ali.video != null) {
                    // While scrolling, only bitmaps already in cache are shown; when not
                    // scrolling, loadImage may also start a load.
                    if (mIsScroll) {
                        bitmap = ali.video.cachedFile != null ?
                                loader.getCacheBitmap(ali.video.cachedFile) : null;
                    } else {
                        bitmap = loadImage(ali, 0, false);
                    }
                    // loadState is set to 2 once a bitmap is at hand, for both videos and photos.
                    if(bitmap != null){
                        ali.video.loadState = 2;
                    }
                    aliv.setImage(bitmap, 0);
                } else if (ali.photoList != null && !ali.photoList.isEmpty()) {
                    // When there are both photos and an audio file,
                    // only the first photo is shown.
                    int photoCount = ali.photoList.size();
                    // With audio present, the loop stops after index 0, so a row of 4 photos plus
                    // audio draws only one image.
                    if (ActiListItemView.hasAudio(ali)) {
                        photoCount = 1;
                    }
                    for (int i = 0; i < ali.photoList.size() && i < photoCount; i++) {
                        ActiListItem.ItemPhoto photo = ali.photoList.get(i);
                        if (photo != null) {
                            if (mIsScroll) {
                                if (!TextUtils.isEmpty(photo.cachedFile)) {
                                    bitmap = loader.getCacheBitmap(photo.cachedFile);
                                } else {
                                    bitmap = null;
                                }
                            } else {
                                bitmap = loadImage(ali, i, false);
                            }
                            if (bitmap != null) {
                                photo.loadState = 2;
                            }
                            aliv.setImage(bitmap, i);
                        }
                    }
                }

                // The shared audio player's tag names the playing entry; only that row mirrors the
                // player's state, and state 2 also resets the row's position to 0.
                ActiAudioHolder holder = (ActiAudioHolder) mAudioPlayer.getTag();
                AudioPlayerView apv = aliv.getAudioPlayerView();
                if (holder != null && holder.actId == ali.actId) {
                    apv.stateChanged(mAudioPlayer.getPlayState());
                    if (mAudioPlayer.getPlayState() == 2) {
                        apv.setPosition(0);
                    }
                } else {
                    // Every other row shows state 0 so a recycled view does not keep another
                    // entry's playback state.
                    apv.stateChanged(0);
                }
            } else {
                // The load-more row's spinner follows loadingMore so it is right after recycling.
                Common.MoreItemHolder holder = (Common.MoreItemHolder) v.getTag();
                if (loadingMore) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }

    private final static int LIST = 0;
    private final static int LOADING_LIST = 1;
    private final static int REFRESHING_UP = 2;
    private final static int LOADING_MORE = 3;

    /**
     * LOADING_LIST swaps the list for the full-screen progress; LOADING_MORE shows the row spinner
     * and blocks pull refresh; REFRESHING_UP animates the bar unless silent; LIST restores them
     * all.
     */
    private void setListState(int refreshState, boolean isSilent) {
        this.refreshState = refreshState;
        if (refreshState == LOADING_LIST) {
            progressView.setVisibility(View.VISIBLE);
            refreshableView.setVisibility(View.GONE);
        } else if (refreshState == LOADING_MORE) {
            setMoreProgressVisible(true);
            refreshableView.setRefreshEnabled(false);
        } else if (refreshState == REFRESHING_UP) {
            if(!isSilent)
             refreshableView.startRefresh();
        } else {
            refreshableView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            setMoreProgressVisible(false);
            refreshableView.setRefreshEnabled(true);
            refreshableView.finishRefresh();
        }
    }

    /**
     * Also sets loadingMore so rows drawn later match; the visible row just above the footers is
     * updated in place.
     */
    private void setMoreProgressVisible(boolean visible) {
        loadingMore = visible;
        if (loadingMore) {
            int numHeaders = mListView.getFooterViewsCount();
            int count = mListView.getChildCount();
            if (count > numHeaders) {
                // With one footer and 8 child views, this is child 6, the last row above the
                // footer.
                View v = mListView.getChildAt(count - numHeaders - 1);
                v = v.findViewById(R.id.more_item_progress);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        } else {
            int numHeaders = mListView.getFooterViewsCount();
            int count = mListView.getChildCount();
            if (count > numHeaders) {
                View v = mListView.getChildAt(count - numHeaders - 1);
                v = v.findViewById(R.id.more_item_progress);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Drops a trailing load-more row first so the new page goes after the last entry, then adds it
     * back only when more pages remain.
     */
    private void appendActivities(List<Activity> activities, boolean more) {
        if (mItems == null) {
            mItems = new ArrayList<Common.Item>();
        } else if (mItems.size() > 0 && mItems.get(mItems.size()-1).type == 0) {
            mItems.remove(mItems.size()-1);
        }
        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = activities.get(i);
                ActiListItem ali = new ActiListItem(this, baby, activity, 1);
                mItems.add(ali);
            }
        }

        if (more) {
            mItems.add(moreItem);
        }
        mergeDays();
        // The first page creates and attaches the adapter; later pages only notify it.
        if (adapter == null) {
            adapter = new TimeLineCellAdapter(this);
            mListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The offline prompt is shown only while visible and when the network is not available.
        if (!paused) {
            if (!Utils.networkIsAvailable(this)) {
                CommonUI.showOffLinePrompt(this);
            }
        }
    }

    /**
     * Rebuilds mItems from the manager's cache for this month, reusing existing rows by id so
     * their loaded image state is kept.
     */
    private void updateExpressionState() {
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        List<Activity> activities = mgr.getActivityList(baby.getBID(), year, month);
        boolean more = mgr.hasMoreActivityOnCloud(baby.getBID(), year, month);

        List<Common.Item> items = new ArrayList<Common.Item>();
        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = activities.get(i);
                if (activity != null) {
                    ActiListItem item = null;
                    if (mItems != null) {
                        long actId = 0;
                        // A null id is treated as 0 when matching existing rows.
                        if (activity.getActid() != null) {
                            actId = activity.getActid();
                        }
                        for (int j = 0; j < mItems.size(); j++) {
                            if (mItems.get(j).type == 1) {
                                item = (ActiListItem) mItems.get(j);
                                if (item.actId == actId) {
                                    item.update(activity, baby, this);
                                    // A reused row is taken out of the old list so two cached
                                    // activities with the same id cannot both reuse it.
                                    mItems.remove(j);
                                    break;
                                }
                                // Reset after a non-match so only a matching row survives the
                                // inner loop.
                                item = null;
                            }
                        }
                    }
                    if (item == null) {
                        item = new ActiListItem(this, baby, activity, 1);
                    }
                    items.add(item);
                }
            }
        }
        // Image loads are stopped before the old list is replaced.
        stopImageLoad();
        mItems = items;

        int gotoposition = -1;
        // Searched before the load-more row is appended; when the target is found, the list
        // scrolls there instead of to selectedPosition.
        if (targetActId > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).type == 1) {
                    if (((ActiListItem) items.get(i)).actId == targetActId) {
                        targetActId = 0;
                        gotoposition = i;
                        break;
                    }
                }
            }
        }
        if (more) {
            mItems.add(moreItem);
        }

        mergeDays();
        // A new adapter is attached on every rebuild, then the selection is restored.
        adapter = new TimeLineCellAdapter(this);
        mListView.setAdapter(adapter);

        if (gotoposition >= 0) {
            mListView.setSelection(gotoposition);
        } else {
            mListView.setSelection(selectedPosition);
        }

        if(!paused){
            if (!Utils.networkIsAvailable(this)) {
                CommonUI.showOffLinePrompt(this);
            }
        }
    }

    @Override
    protected void toActivityDetail(long actId, boolean showSoft) {
    }

    @Override
    protected void editActivity(long actid) {
        ActiListItem item = getActItemById(actid);
        if(item != null){
            // Type 3 entries open the growth editor with their data as JSON; other types open the
            // general editor with request code 21.
            if (item.actiType == 3) {
                Intent intent = new Intent(this, GrowthInputActivity.class);
                intent.putExtra("bid", baby.getBID());
                intent.putExtra("add_growth", false);
                intent.putExtra("growth_data",
                        GsonUtil.createGson().toJson(item.growthData));
                startActivityForResult(intent, CommonUI.REQUEST_CODE_UPDATE_GROWTH);
            } else {
                ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
                Activity activity = mgr.findActivity(getCurrentBid(), actid);
                if (activity != null) {
                    // A local entry must first be prepared by the manager; a nonzero return is
                    // shown as an error and the editor is not opened.
                    if (mgr.isLocal(activity)) {
                        int ret = mgr.requestEditLocalActivity(getCurrentBid(), actid);
                        if (ret != 0) {
                            CommonUI.showError(this, ret);
                            return;
                        }
                    }
                    Intent intent = new Intent(this, AddNew.class);
                    intent.putExtra("bid", baby.getBID());
                    intent.putExtra("actId", actid);
                    intent.putExtra("edit_activity", true);
                    intent.putExtra("frommsg", false);
                    intent.putExtra("year", getYear());
                    intent.putExtra("month", getMonth());
                    startActivityForResult(intent, 21);
                    Flurry.logEvent("Open edit activity");
                }
            }
        }
    }

    @Override
    protected boolean isActivity(int type) {
        // Type 1 marks activity rows here; type 0 is the load-more row.
        return type == 1;
    }

    @Override
    protected void notifyDataChanged() {
        // Forces an adapter refresh regardless of refreshPending.
        setEditTvVisible(true);
    }

    @Override
    protected int getYear() {
        return year;
    }

    @Override
    protected int getMonth() {
        return month;
    }

    @Override
    protected long getCurrentBid() {
        // Returns 0 when no baby is loaded.
        return baby != null ? baby.getBID() : 0;
    }

    class TimeLineCellReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A time change regroups the days, then redraws now or defers the redraw while paused.
            if ("action_is_act_time_change".equals(action)) {
                mergeDays();
                if (paused) {
                    refreshPending = true;
                }else {
                    notifyDataChanged();
                }
            }
        }
    }

    @Override
    public void onDoRefresh(RefreshableView view) {
        // Scrolls back to the top after the rebuild; silent is true because the pull view already
        // shows its own refreshing state.
        selectedPosition = 0;
        setCommentCursorVisible(true);
    }

    @Override
    protected void setCommentOverlayVisible(boolean visible, String actUid) {
        // The base screen's overlay request is forwarded to the view-all comment panel.
        setCommentViewAllVisible(visible, actUid);
    }
}
