/*
 * Shows one baby's activities from the activity manager's local and last-run upload list, with
 * each item's upload state and progress, and a bottom bar holding a failure count and a re-upload
 * button. onCreate reads the baby id from the "bid" extra and closes the screen at once if no baby
 * matches. Engine messages for new, deleted, updated and uploading activities edit the shared
 * mItems list in place and then refresh the adapter. While the screen is paused, the refresh is
 * put off through mNeedRefresh until onResume. A broadcast receiver re-merges days on a
 * time-change action; it is registered in onCreate and released in onDestroy.
 */
package com.dw.btime.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.ActiListItemView;
import com.dw.btime.view.AudioPlayerView;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Also receives per-item re-upload and delete callbacks from ActiListItemView rows through
 * onReupload and onDelete.
 */
public class UploadRecoderActivity extends ActiListActivity
        implements ActiListItemView.OnReuploadListener {
    private View mEmptyView;
    private BabyData mBaby = null;
    private RecordAdapter mAdapter;
    /**
     * Set in onPause and cleared in onResume. Message handlers check it to decide whether to
     * refresh now or mark mNeedRefresh, and to suppress error popups.
     */
    private boolean mPaused = false;
    /**
     * Marks a refresh that was put off while paused. refreshAdapter(false) in onResume acts on it.
     */
    private boolean mNeedRefresh = false;
    /**
     * Set only by a successful detail result (request 29). It makes fadeOutOperBar return
     * RESULT_OK to the caller.
     */
    private boolean mDataChanged = false;
    private View mBottomBar;
    private TextView mUploadInfoView;
    /**
     * Null until onCreate finds the baby, and set back to null after unregistering, so onDestroy
     * never unregisters twice or unregisters a receiver that was never registered.
     */
    private TimeChangeReceiver mReceiver;
    /**
     * Built once and then added or removed as a non-selectable list header by setEditTvVisible,
     * depending on the result of getCommentBarHeight.
     */
    private View mHeaderView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        long bid = intent.getLongExtra("bid", 0);
        mBaby = BTEngine.singleton().getBabyMgr().getBaby(bid);
        // A missing baby ends setup here. No receiver or adapter is created, which the null checks
        // in onDestroy and refreshAdapter rely on.
        if (mBaby == null) {
            CommonUI.showTipInfo(UploadRecoderActivity.this, R.string.err_baby_not_existed);
            finish();
        } else {
            // Kept in the inherited mBirthday field before the list is built, since the
            // item-building code runs after this point in showOperBarAnimations.
            mBirthday = mBaby.getBirthday();
            setContentView(R.layout.upload_recoder);
            TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
            titleBar.setTitle(R.string.str_upload_recoder_title);
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View v) {
                    fadeOutOperBar();
                }
            });
            mEmptyView = findViewById(R.id.empty);
            mListView = (ListView) findViewById(R.id.list);
            mListView.setOnScrollListener(UploadRecoderActivity.this);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions count the header row but adapter positions do not. For
                    // example, with one header, tapping list position 3 reads adapter item 2. A
                    // negative index makes getItem return null, so the tap is ignored.
                    int headerCount = mListView.getHeaderViewsCount();
                    Common.Item _item = (Common.Item) mAdapter.getItem(position - headerCount);
                    if (_item != null) {
                        toActivityDetail(((ActiListItem) _item).actId, false);
                    }
                }
            });
            // The header is added here, before showOperBarAnimations sets the adapter. Older
            // ListView versions reject addHeaderView after setAdapter.
            registerWeixinReceiver();
            // Must run before showOperBarAnimations, which shows the bottom bar and writes its
            // count text only when mBottomBar and mUploadInfoView are already set.
            resetReplyActId();
            showOperBarAnimations();
            init();
            unregisterWeixinReceiver();
        }
    }

    private void registerWeixinReceiver() {
        // Inflated with no parent, so the header takes the layout params that ListView assigns
        // when it is added.
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.upload_recoder_head, null);
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UploadRecoderActivity.this, Setting.class);
                startActivity(intent);
            }
        });
        // The null data and false selectable flag keep the header out of item clicks, so taps on
        // it reach only its own click listener.
        mListView.addHeaderView(mHeaderView, null, false);
    }

    /**
     * Only adds when the list has no header and only removes when it has one, so repeated calls
     * from onResume do not stack duplicate headers.
     */
    private void setEditTvVisible(boolean isVisible) {
        if (mHeaderView == null)
            return;
        if (isVisible) {
            if (mListView != null && mListView.getHeaderViewsCount() <= 0) {
                mListView.addHeaderView(mHeaderView, null, false);
            }
        } else {
            if (mListView != null && mListView.getHeaderViewsCount() > 0) {
                mListView.removeHeaderView(mHeaderView);
            }
        }
    }

    /**
     * Registers the time-change receiver. It must be paired with resetReplyTarget in onDestroy, or
     * the activity leaks the registration.
     */
    private void unregisterWeixinReceiver() {
        mReceiver = new TimeChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_is_act_time_change");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Unregisters the receiver registered in onCreate and clears the field, so this is a no-op
     * when onCreate bailed out early.
     */
    private void resetReplyTarget() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Finds the bottom bar and its count text and wires the bulk re-upload button. Without a
     * network it only shows a tip and changes nothing.
     */
    private void resetReplyActId() {
        mBottomBar = findViewById(R.id.bottom_bar);
        Button reupload = (Button) mBottomBar.findViewById(R.id.btn_reupload);
        reupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.networkIsAvailable(UploadRecoderActivity.this)) {
                    CommonUI.showTipInfo(UploadRecoderActivity.this, R.string.err_server_exception);
                } else {
                    notifyDataChanged();
                    ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
                    // The list is reread from the manager on each tap, so activities added since
                    // the screen opened are included.
                    List<Activity> list = mgr.getLocalActivityList(getCurrentBid());
                    if (list != null && list.size() > 0) {
                        // File sizes are recalculated for every local activity before any
                        // re-upload starts, in a separate pass over the same list.
                        for (int i = 0; i < list.size(); i++) {
                            Activity act = list.get(i);
                            mgr.calculateTotalFileSize(act, false);
                        }
                    }
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Activity act = list.get(i);
                            if (act == null || act == null || act.getLocal() == null)
                                continue;
                            // Only activities in local state 3 or 6 are re-uploaded. Their
                            // matching row is marked with actState 1 first, so the list stops
                            // showing them as failed before the upload messages arrive.
                            if (act.getLocal() == 3
                                    || act.getLocal() == 6) {

                                //把失败置为waiting
                                if (mItems != null) {
                                    for (int j = 0; j < mItems.size(); j++) {
                                        if (mItems.get(j).type == 0) {
                                            ActiListItem item = (ActiListItem) mItems.get(j);
                                            if (item.actId == act.getActid()) {
                                                item.actState = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The manager starts the upload. Progress and status come back
                                // through the "MSG.ACTIVITY.UPLOAD" messages handled in
                                // onRegisterMessageReceiver.
                                mgr.reuploadActivity(act);
                            }
                        }
                        notifyDataChanged();
                    }
                    // The bar is hidden after any re-upload tap that had a network, even when no
                    // activity qualified.
                    setCommentCursorVisible(false);
                }
            }
        });
        mUploadInfoView = (TextView) mBottomBar.findViewById(R.id.tv_upload_info);
    }


    /**
     * Writes the formatted failure count into the bar text. The caller passes the count of
     * activities whose getLocal() is 3, from countLocalActivities.
     */
    private void shareToQqOrQzone(int local) {
        if (mUploadInfoView != null) {
            mUploadInfoView.setText(getResources()
                    .getString(R.string.uploading_fail_count, local));
        }
    }

    /**
     * Changes visibility only on a real transition. Showing adds bottom padding equal to
     * upload_bottom_height so the last rows are not covered by the bar. Hiding sets the padding
     * back to 0.
     */
    private void setCommentCursorVisible(boolean visible) {
        if (mBottomBar != null) {
            if (visible) {
                if (mBottomBar.getVisibility() == View.GONE
                        || mBottomBar.getVisibility() == View.INVISIBLE) {
                    mBottomBar.setVisibility(View.VISIBLE);
                    if (mListView != null) {
                        int height = getResources()
                                .getDimensionPixelSize(R.dimen.upload_bottom_height);
                        mListView.setPadding(0, 0, 0, height);
                    }
                }
            } else {
                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    mBottomBar.setVisibility(View.GONE);
                    if (mListView != null) {
                        mListView.setPadding(0, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Reads the manager's state array for this baby (elements 1, 2 and 3) and shows the bottom bar
     * when element 1 is positive and elements 2 and 3 are not. It never hides the bar.
     */
    private void updateExpressionState() {
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        int[] localInfo = mgr.getActLocalState(mBaby.getBID());
        int local = localInfo[0];
        int total = localInfo[1];
        int failed = localInfo[2];
        int waiting = localInfo[3];
        // For example, a state array of {0, 4, 0, 0} shows the bar, while {0, 4, 1, 0} leaves the
        // bar as it is.
        if (total > 0 && failed <= 0 && waiting <= 0) {
            setCommentCursorVisible(true);
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        // A successful new-activity message carries both the local id "lactid" and the server id
        // "actid". createActivity swaps the local row for the saved one.
        registerMessageReceiver("/acti/new", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (isMessageOK(msg)) {
                    Bundle data = msg.getData();
                    long lactid = data.getLong("lactid", 0);
                    long actid = data.getLong("actid", 0);
                    createActivity(lactid, actid);
                } else if (isMessageError(msg)) {
                    // Errors are shown only while visible, so a background failure does not pop a
                    // message over another screen.
                    if (!mPaused) {
                        CommonUI.showError(UploadRecoderActivity.this, msg.arg1);
                    }
                }
                updateExpressionState();
            }
        });

        // After the matching row is removed, the empty view is shown if nothing is left. Otherwise
        // the refresh runs now, or is put off while paused. The failure count is then recomputed
        // from a fresh manager list either way.
        registerMessageReceiver("/acti/del", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (isMessageOK(msg)) {
                    if (isMessageOK(msg)) {
                        Bundle data = msg.getData();
                        long actid = data.getLong("actid", 0);
                        if (mItems != null) {
                            for (int i = 0; i < mItems.size(); i++) {
                                if (mItems.get(i).type == 0) {
                                    ActiListItem acti = (ActiListItem) mItems.get(i);
                                    if (acti.actId == actid) {
                                        //删除
                                        mItems.remove(i);
                                        // When the list becomes empty, only the empty view is
                                        // shown and no adapter refresh is done.
                                        if (mItems.size() <= 0) {
                                            setEmptyVisible(true, false);
                                        } else if (mPaused) {
                                            mNeedRefresh = true;
                                        } else {
                                            notifyDataChanged();
                                        }
                                        break;
                                    }

                                }
                            }
                        }
                        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
                        List<Activity> failedList = mgr.getLocalAndLastRunUploadActivityList(mBaby.getBID());
                        int localNum = countLocalActivities(failedList);
                        shareToQqOrQzone(localNum);
                        updateExpressionState();
                    }
                }
            }
        });

        // Status messages carry no OK or error flag. The "status" value is copied straight into
        // the matching row's actState, and the handler returns after the first match.
        registerMessageReceiver("MSG.ACTIVITY.UPLOAD", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                Bundle data = msg.getData();
                long actid = data.getLong("actid", 0);
                int state = data.getInt("status", 0);
                if (mItems != null) {
                    for (int i = 0; i < mItems.size(); i++) {
                        if (mItems.get(i).type == 0) {
                            ActiListItem acti = (ActiListItem) mItems.get(i);
                            if (acti.actId == actid) {
                                acti.actState = state;
                                if (mPaused) {
                                    mNeedRefresh = true;
                                } else {
                                    notifyDataChanged();
                                }
                                // Runs only when a matching row was found. Statuses for activities
                                // not in this list change nothing.
                                updateExpressionState();
                                return;
                            }
                        }
                    }
                }
            }
        });

        registerMessageReceiver("/acti/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (isMessageOK(msg)) {
                    Bundle data = msg.getData();
                    long actid = data.getLong("actid", 0);
                    // Replaces the row with a fresh ActiListItem built from the manager's current
                    // copy of the activity.
                    updateActivityItem(actid);
                } else if (isMessageError(msg)) {
                    if (!mPaused) {
                        CommonUI.showError(UploadRecoderActivity.this, msg.arg1);
                    }
                }
                updateExpressionState();
            }
        });
        // Progress messages with a zero total are dropped before the division in
        // updateUploadProgress.
        registerMessageReceiver("MSG.ACTIVITY.UPLOAD.PROGRESS.PRE.ACT", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                Bundle data = msg.getData();
                if (data != null) {
                    long total = data.getLong("upload_progress_total", 0);
                    long uploadedSize = data.getLong("upload_progress_uploaded_size", 0);
                    long actId = data.getLong("actid", 0);
                    if (total != 0) {
                        updateUploadProgress(actId, total, uploadedSize);
                    }
                }
            }
        });

    }

    /**
     * Returns true only when a network is up, the config limits uploads to Wi-Fi, Wi-Fi is not
     * connected, and the state array has element 2 positive with elements 1 and 3 not positive.
     * onResume shows the header exactly in that case.
     */
    private boolean getCommentBarHeight() {
        boolean isWifi = false;
        if (Utils.networkIsAvailable(UploadRecoderActivity.this)) {
            if (BTEngine.singleton().getConfig().isUploadInWifi()) {
                if (!Utils.networkIsAvailable(UploadRecoderActivity.this, ConnectivityManager.TYPE_WIFI)) {
                    ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
                    int[] localInfo = mgr.getActLocalState(mBaby.getBID());
                    int total = localInfo[1];
                    int failed = localInfo[2];
                    int waiting = localInfo[3];
                    if (failed > 0 && total <= 0 && waiting <= 0) {
                        isWifi = true;
                    }
                }
            }
        }
        return isWifi;
    }

    /**
     * Updates the progress of a single visible row in place without notifying the adapter, so
     * frequent progress messages do not rebuild the whole list.
     */
    private void updateUploadProgress(long actId, long total, long uploadedSize) {
        if (total <= 0) return;
        // For example, 512 bytes uploaded of 2048 gives 51200 / 2048 = 25 percent. Values above
        // 100 are clamped just below.
        int percent = (int) ((uploadedSize * 100) / total);
        if (mItems != null) {
            if (mListView == null) return;
            if (percent > 100) {
                percent = 100;
            }
            int headerCount = mListView.getHeaderViewsCount();
            int first = mListView.getFirstVisiblePosition();
            int count = mListView.getChildCount();
            for (int i = 0; i < mItems.size(); i++) {
                Common.Item item = mItems.get(i);
                if (item != null && isActivity(item.type)) {
                    ActiListItem actiItem = (ActiListItem) item;
                    if (actiItem != null && actiItem.actId == actId) {
                        // Adapter index i is on screen when it lies in [first - headerCount, first
                        // - headerCount + count). For example, with first 0, one header and 5
                        // children, indexes -1 to 3 are on screen and item 2 is child 3.
                        if (i >= first - headerCount && i < first - headerCount + count) {
                            // Rows that are off screen are skipped. getView reads no saved
                            // percentage, so they show no progress until the next progress message
                            // for that activity.
                            View view = mListView.getChildAt(i - first + headerCount);
                            if (view != null && view instanceof ActiListItemView) {
                                try {
                                    ((ActiListItemView) view).setProgress(percent);
                                } catch (ClassCastException e) {
                                    return;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the manager no longer has the activity or no row has this id. Otherwise
     * the row is rebuilt, days are merged again and the adapter is refreshed, even while paused.
     */
    private void updateActivityItem(long id) {
        Activity act = BTEngine.singleton().getActivityMgr().findActivity(mBaby.getBID(), id);
        if (act == null)
            return;
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                Common.Item item = mItems.get(i);
                if (item.type == 0) {
                    ActiListItem acti = (ActiListItem) item;
                    if (acti.actId == id) {
                        ActiListItem _acti = new ActiListItem(this, mBaby, act, 0);
                        mItems.set(i, _acti);
                        // Merging runs after the swap so that day grouping reflects the new item's
                        // data, such as a changed time.
                        mergeDays();
                        notifyDataChanged();
                        break;
                    }
                }
            }
        }
    }


    /**
     * Swaps the row that still holds the local id for one built from the saved activity, found by
     * server id. Only rows whose actState is local are matched.
     */
    private void createActivity(long lactid, long actid) {
        // The uploader saved the post under actid with the uploaded ones this screen lists.
        Activity act = null;
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        // The loop keeps the last activity whose id equals actid. If none matches, act stays null
        // and nothing changes.
        for (Activity saved : mgr.getLocalAndLastRunUploadActivityList(mBaby.getBID())) {
            act = saved.getActid() == actid ? saved : act;
        }
        if (act == null)
            return;
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                Common.Item item = mItems.get(i);
                if (item.type == 0) {
                    ActiListItem acti = (ActiListItem) item;
                    if (ActivityMgr.isLocal(acti.actState) && acti.actId == lactid) {
                        ActiListItem _acti = new ActiListItem(this, mBaby, act, 0);
                        // carry the loaded photo state over from the local item
                        if (acti.photoList.size() > 0) {
                            // Photo cache fields are copied index by index so images already
                            // loaded are not fetched again. An index that exists on only one side
                            // throws and is skipped.
                            for (int j = 0; j < acti.photoList.size(); j++) {
                                try {
                                    ActiListItem.ItemPhoto newPhoto = _acti.photoList.get(j);
                                    ActiListItem.ItemPhoto photo = acti.photoList.get(j);
                                    newPhoto.cachedFile = photo.cachedFile;
                                    newPhoto.loadState = photo.loadState;
                                    newPhoto.loadTag = photo.loadTag;
                                } catch (Exception e) {
                                }
                            }
                        }

                        mItems.set(i, _acti);
                        mergeDays();
                        notifyDataChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 29 is the only result handled. The row is reloaded and the screen reports
            // RESULT_OK when it closes.
            if (requestCode == 29) {
                long actiId = data.getLongExtra("actId", 0);
                mDataChanged = true;
                updateActivityItem(actiId);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fadeOutOperBar();
        }
        // Returning false lets the key continue through default handling after fadeOutOperBar has
        // already set the result and finished.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetReplyTarget();
        // Clearing the adapter makes later refreshAdapter calls, such as from pending messages, do
        // nothing.
        mAdapter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // The header's visibility is checked again on every resume, since network and config can
        // change while the screen is in the background.
        if (getCommentBarHeight()) {
            setEditTvVisible(true);
        } else {
            setEditTvVisible(false);
        }
        // Applies a refresh that was put off while paused. If there was none, image loading
        // restarts unless the list is mid-scroll.
        if (mNeedRefresh) {
            refreshAdapter(false);
            mNeedRefresh = false;
        } else {
            if (!mIsScroll) {
                startImageLoad();
            }
        }
    }

    @Override
    protected void notifyDataChanged() {
        refreshAdapter(true);
    }

    /**
     * With force false it acts only when a refresh is pending. mNeedRefresh is cleared only when
     * an adapter exists to notify.
     */
    private void refreshAdapter(boolean force) {
        if (mNeedRefresh || force) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                mNeedRefresh = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    /**
     * The result must be set before finish() for the caller to receive it.
     */
    private void fadeOutOperBar() {
        if (mDataChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }


    /**
     * Counts activities whose getLocal() is exactly 3, skipping null entries and null states. A
     * null list gives 0.
     */
    private int countLocalActivities(List<Activity> list) {
        int num = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Activity activity = list.get(i);
                if (activity == null || activity.getLocal() == null) {
                    continue;
                }
                if (activity.getLocal() == 3) {
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * Builds mItems from scratch, one ActiListItem per activity, in the manager's order. It then
     * merges days, sets or refreshes the adapter, and shows either the empty view or the list with
     * a bottom bar when any activity counts as failed.
     */
    private void showOperBarAnimations() {
        if (mBaby != null) {
            ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
            List<Activity> list = mgr.getLocalAndLastRunUploadActivityList(mBaby.getBID());
            int num = countLocalActivities(list);
            List<Common.Item> items = new ArrayList<>();

            if (list != null) {
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Activity activity = list.get(i);
                    ActiListItem acti = new ActiListItem(this, mBaby, activity, 0);
                    items.add(acti);
                }
            }
            // mItems is replaced as a whole before the adapter is created, so the adapter's first
            // getCount already sees the full list.
            mItems = items;
            mergeDays();
            if (mAdapter == null) {
                mAdapter = new RecordAdapter(this);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            if (mItems != null && !mItems.isEmpty()) {
                setEmptyVisible(false, false);
                // The bottom bar and its count text appear only when at least one activity has
                // local state 3. Otherwise the bar is hidden.
                if (num > 0) {
                    setCommentCursorVisible(true);
                    shareToQqOrQzone(num);
                } else {
                    setCommentCursorVisible(false);
                }
            } else {
                setEmptyVisible(true, false);
            }
        }
    }

    private void setEmptyVisible(boolean visible, boolean anim) {
        Utils.setEmptyViewVisible(mEmptyView, this, visible, anim);
    }

    /**
     * The single-row version of the bulk re-upload button. It acts only on an activity in local
     * state 3 or 6 and marks its row with actState 1 before the manager starts the upload.
     */
    @Override
    public void onReupload(long actId) {
        if (!Utils.networkIsAvailable(UploadRecoderActivity.this)) {
            CommonUI.showTipInfo(UploadRecoderActivity.this, R.string.err_server_exception);
        } else {
            notifyDataChanged();
            ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
            Activity act = mgr.findActivity(mBaby.getBID(), actId);
            if (act != null && act.getLocal() != null) {
                if (act.getLocal() == 3
                        || act.getLocal() == 6) {

                    //把失败置为waiting
                    if (mItems != null) {
                        for (int j = 0; j < mItems.size(); j++) {
                            if (mItems.get(j).type == 0) {
                                ActiListItem item = (ActiListItem) mItems.get(j);
                                if (item.actId == actId) {
                                    item.actState = 1;
                                    break;
                                }
                            }
                        }
                    }
                    mgr.reuploadActivity(act);
                    // The row just re-uploaded no longer has actState 3, so the bar hides once no
                    // other row has it.
                    if (!hasFailedItem()) {
                        setCommentCursorVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Stops at the first row of type 0 whose actState is 3. An empty or null list gives false.
     */
    private boolean hasFailedItem() {
        boolean failed = false;
        if (mItems != null) {
            for (int j = 0; j < mItems.size(); j++) {
                Common.Item _item = mItems.get(j);
                if (_item != null && _item.type == 0) {
                    ActiListItem item = (ActiListItem) _item;
                    if (item.actState == 3) {
                        failed = true;
                        break;
                    }
                }
            }
        }
        return failed;
    }

    /**
     * Looks the activity up under the current baby id and asks for confirmation. Nothing happens
     * if the manager no longer has it.
     */
    @Override
    public void onDelete(long actId) {
        long bid = getCurrentBid();
        Activity activity = BTEngine.singleton().getActivityMgr().findActivity(bid, actId);
        if (activity != null) {
            getActiFirstImageUrl(activity);
        }
    }

    /**
     * Shows a confirm dialog. Only the positive button deletes; the negative button does nothing.
     */
    private void getActiFirstImageUrl(final Activity activity) {
        BTDialog.showCommonDialog(this, R.string.str_prompt, R.string.str_comment_del_act,
                null, true, R.string.str_ok, R.string.str_cancel,
                new BTDialog.OnDlgClickListener() {

                    @Override
                    public void onPositiveClick() {
                        // Logs an analytics event before deleting. Removing the row happens later,
                        // in the "/acti/del" handler, when the manager reports success.
                        Flurry.logEvent("Delete activity");
                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime(activity.getActiTime());
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, so an activity from March gives 2 and is
                        // passed as month 3.
                        int month = calendar.get(Calendar.MONTH) + 1;
                        BTEngine.singleton().getActivityMgr()
                                .deleteActivity(activity, year, month);
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    @Override
    protected void toActivityDetail(long id, boolean comment) {

    }

    @Override
    protected boolean isActivity(int type) {
        return type == 0;
    }

    /**
     * Returns 0 when no baby was loaded.
     */
    @Override
    protected long getCurrentBid() {
        return mBaby != null ? mBaby.getBID() : 0;
    }

    /**
     * Reads the activity's shared mItems list directly, so any change to that list needs
     * notifyDataSetChanged through refreshAdapter before the list shows it.
     */
    class RecordAdapter extends BaseAdapter {
        private Context mContext;

        public RecordAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions, including negative ones caused by the header offset, return
            // null instead of throwing.
            if (mItems != null && position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            }
            return null;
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
            return 1;
        }

        /**
         * Each row is an ActiListItemView. Listeners are attached only when a new view is created,
         * and recycled views keep the ones they already have.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Common.Item item = (Common.Item) getItem(position);
            if (convertView == null) {
                view = new ActiListItemView(mContext);
                ((ActiListItemView) view).setOnReuploadListener(UploadRecoderActivity.this);
                ((ActiListItemView) view).setOnAudioPlayListener(UploadRecoderActivity.this);
                ((ActiListItemView) view).setOnPhotoClickListener(UploadRecoderActivity.this);
            }
            ActiListItem acti = (ActiListItem) item;
            ((ActiListItemView) view).setInfo(acti, mScreenWidth, mActiLeftMargin,
                    mActiRightMargin, mActiPhotoSpace, position, true);

            ImageLoader loader = BTEngine.singleton().getImageLoader();
            Bitmap bitmap = null;
            if (acti.video != null) {
                // While scrolling, only bitmaps already in the loader's cache are used, so no new
                // loads start. When the list is idle, loadImage may fetch the image.
                if (mIsScroll) {
                    if (acti.video.cachedFile != null) {
                        bitmap = loader.getCacheBitmap(acti.video.cachedFile);
                    }
                } else {
                    bitmap = loadImage(acti, 0, false);
                }
                if (bitmap != null) {
                    // Marks the media as loaded whenever a bitmap was found, so the loader does
                    // not request it again.
                    acti.video.loadState = 2;
                }

                ((ActiListItemView) view).setImage(bitmap, 0);
            } else if (acti.photoList != null && !acti.photoList.isEmpty()) {
                int count = acti.photoList.size();
                // When the activity has audio, only the first photo is bound, even if the list
                // holds more.
                if (ActiListItemView.hasAudio(acti)) {
                    count = 1;
                }
                for (int i = 0; i < acti.photoList.size(); i++) {
                    if (i >= count)
                        break;
                    ActiListItem.ItemPhoto p = acti.photoList.get(i);
                    if (p != null) {
                        Bitmap bmp = null;
                        String file = null;
                        if (mIsScroll) {
                            file = p.cachedFile;
                            if (!TextUtils.isEmpty(file)) {
                                bmp = loader.getCacheBitmap(file);
                            }
                        } else {
                            bmp = loadImage(acti, i, false);
                        }

                        if (bmp != null) {
                            p.loadState = 2;
                        }

                        ((ActiListItemView) view).setImage(bmp, i);
                    }
                }
            }
            // The audio player's tag names the activity now playing. Only that row mirrors the
            // player state, and every other row is reset to state 0 because views are recycled.
            ActiAudioHolder holder = (ActiAudioHolder) mAudioPlayer.getTag();
            AudioPlayerView apv = ((ActiListItemView) view).getAudioPlayerView();
            if (holder != null && holder.actId == acti.actId) {
                apv.stateChanged(mAudioPlayer.getPlayState());
                // When the play state is 2, the row's position is set back to 0.
                if (mAudioPlayer.getPlayState() == 2) {
                    apv.setPosition(0);
                }
            } else {
                apv.stateChanged(0);
            }

            return view;
        }
    }

    /**
     * Handles the time-change action: merges days again, then refreshes at once or, while paused,
     * marks mNeedRefresh.
     */
    class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already limits delivery to this
            // action.
            if ("action_is_act_time_change".equals(intent.getAction())) {
                mergeDays();
                if (mPaused) {
                    mNeedRefresh = true;
                } else {
                    notifyDataChanged();
                }
            }
        }
    }

}
