/*
 * Shows one baby's recommended relatives as a list, with pull-to-refresh, paging at the bottom, a
 * clear-all action and avatars that load lazily. onCreate shows any cached recommendations from
 * BabyMgr at once and asks for a fresh list. Replies arrive through message receivers for the
 * "get" and "clean" paths, which rebuild the shared items list through replaceRecommends or
 * appendRecommends. listState (0 idle, 1 first load, 2 pull refresh, 3 loading more) blocks
 * overlapping requests, and stored request ids tie each reply to the call that made it. Avatar
 * thumbnails are requested for visible rows and tracked on each RelativeRecItem through state and
 * imageLoaderTag; they are cancelled when rows scroll away or the list is rebuilt.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.baby.api.RelativeRecommend;
import com.bravero.webser.baby.api.RelativeRecommendListRes;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;
import com.dw.btime.base_library.view.RefreshableView;
import com.dw.btime.view.RelaListItemView;
import com.dw.btime.view.RelativeRecItem;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity serves as its own scroll listener, as the pull-refresh listener and as the
 * add-button listener that getView hands to every row view.
 */
public class RelativeRecListActivity extends BaseActivity implements
        AbsListView.OnScrollListener, RefreshableView.RefreshListener, RelaListItemView.OnAddClickListener {
    private ListView listView;
    private View emptyView;
    private RelativeRecAdapter adapter;
    private long bid;

    private View progressView;
    private RefreshableView refreshableView;
    /**
     * 0 idle, 1 first load with the full-screen progress, 2 pull refresh, 3 loading the next page;
     * it is assigned only inside showState.
     */
    private int listState;
    /**
     * One shared footer instance, placed as the last row when another page may exist; onScroll
     * checks the last row's type for it before calling loadMore.
     */
    private Common.Item moreItem = new Common.Item(TYPE_MORE);
    /**
     * Tells whether the footer's progress bar should show; getView reads it so a footer view built
     * or recycled later matches showMoreProgress.
     */
    private boolean moreLoading;
    /**
     * Rows behind the adapter. It is null until the first replace or append, replaceRecommends
     * swaps it for a new list, and appendRecommends grows it in place.
     */
    private List<Common.Item> items = null;
    /**
     * True during a touch scroll or a fling; onResume skips reloading avatars while it is set.
     */
    private boolean scrolling = false;
    /**
     * Set in onDestroy so that image callbacks arriving later make updateHeadIcon return at once.
     */
    private boolean destroyed = false;
    /**
     * Holds the id of the first refresh without cache, of the last pull refresh or of the last
     * loadMore call; a "get" response is applied only when its requestId equals it.
     */
    private long refreshRequestId = 0;
    /**
     * Id of the pending clear request, or 0 when none; showClearConfirm sends no second clear
     * while it is non-zero.
     */
    private long clearRequestId = 0;
    /**
     * Add time in milliseconds of the last element of the latest page received; loadMore's cursor
     * is built from it.
     */
    private long lastAddTime = 0;

    /**
     * The two row types double as adapter view types, so they must stay 0 and 1 to fit
     * getViewTypeCount's value of 2.
     */
    public static final int TYPE_RELATIVE = 0;
    public static final int TYPE_MORE = 1;
    /**
     * Avatar thumbnail size in pixels, computed once in loadHeadIcon as the head dimension minus
     * the frame width; 0 means not yet computed.
     */
    private int headWidth;
    private int headHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        // The baby id comes from the "bid" extra and is 0 if the intent carries none.
        bid = getIntent().getLongExtra("bid", 0);
        setContentView(R.layout.refresh_list);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_relationshiplist_new_relative);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                goBack();
            }
        });
        // The right tool is relabelled as the clear action; the cast assumes setRightTool returns
        // a Button.
        View clearView = titleBar.setRightTool(TitleBar.TOOL_NEXT);
        if (clearView != null) {
            ((Button) clearView).setText(R.string.str_clear);
        }
        titleBar.setOnNextListener(new TitleBar.OnNextListener() {
            @Override
            public void onNext(View v) {
                showClearConfirm();
            }
        });

        emptyView = findViewById(R.id.empty);
        TextView textView = (TextView) emptyView.findViewById(R.id.tv_empty_prompt);
        textView.setText(R.string.str_relative_assist_empty);
        progressView = findViewById(R.id.progress);
        refreshableView = (RefreshableView) findViewById(R.id.update_bar);
        refreshableView.setRefreshListener(this);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Subtracting the header count turns the list position into an index into items,
                // which openPersonInfo passes to adapter.getItem.
                position = position - listView.getHeaderViewsCount();
                openPersonInfo((ListView) parent, view, position, id);
            }
        });
        BabyMgr mgr = BTEngine.singleton().getBabyMgr();
        List<RelativeRecommend> recommends = mgr.getRelativeRecList(bid);
        // With a cache, the rows show at once and the list stays idle. The background refresh's id
        // is not kept, so while refreshRequestId still holds its start value of 0 the "get"
        // handler does not apply that reply.
        if (recommends != null && !recommends.isEmpty()) {
            showState(0, false, false);
            replaceRecommends(recommends);
            mgr.refreshRecommands(bid, 0, true);
        } else {
            // With no cache, the full-screen progress shows and the id is kept, so the reply is
            // appended once it arrives in state 1.
            showState(1, false, true);
            refreshRequestId = mgr.refreshRecommands(bid, 0, true);
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/baby/relative/recommend/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                Bundle bundle = msg.getData();
                // The id is read as an int and widened to long when compared with
                // refreshRequestId.
                int requestId = bundle.getInt("requestId", 0);
                // Every "get" response returns the list to idle, even one whose requestId does not
                // match. A reply to a pull refresh replaces the rows instead of appending.
                boolean pulled = listState == 2;
                showState(0, false, false);
                boolean ok = false;
                boolean append = false;
                List<RelativeRecommend> recommendList = null;
                if (isMessageOK(msg)) {
                    RelativeRecommendListRes res = (RelativeRecommendListRes) msg.obj;
                    if (res != null) {
                        recommendList = res.getList();
                        // Only the reply to the most recent stored request fills the list; an
                        // older refresh or load-more reply gets through the success branch but
                        // changes no rows.
                        if (refreshRequestId != 0 && refreshRequestId == requestId) {
                            // "count" is the page size of the request; a full page keeps the
                            // footer. Example: count 20 with 20 rows adds the more row, while 12
                            // rows leaves it off. With no count, step is 0, so any non-null list
                            // keeps the footer.
                            int step = bundle.getInt("count", 0);
                            ok = true;
                            if (recommendList != null) {
                                append = recommendList.size() >= step;
                            }
                        }
                    }
                } else {
                    // On failure the error is shown by its arg1 code and the rows are left as they
                    // were.
                    CommonUI.showError(RelativeRecListActivity.this, msg.arg1);
                }
                if (ok) {
                    if (pulled) {
                        replaceRecommends(recommendList);
                    } else {
                        // Replies to the first load (state 1) and to loadMore (state 3) add to the
                        // existing rows.
                        appendRecommends(recommendList, append);
                    }
                }
            }
        });
        registerMessageReceiver("/baby/relative/recommend/clean", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                // Every clean reply closes the wait dialog, whether or not its id matches.
                hideWaitDialog();
                Bundle bundle = msg.getData();
                int requestId = bundle.getInt("requestId", 0);
                boolean replace = false;
                if (isMessageOK(msg)) {
                    // Only the pending clear request's success empties the list; clearRequestId
                    // goes back to 0 when the pending clear request's response arrives.
                    if (clearRequestId != 0 && clearRequestId == requestId) {
                        clearRequestId = 0;
                        replace = true;
                    }
                } else {
                    if (clearRequestId == requestId) {
                        clearRequestId = 0;
                    }
                    CommonUI.showError(RelativeRecListActivity.this, msg.arg1);
                }
                if (replace) {
                    // Passing null empties items, drops the footer and shows the empty view.
                    replaceRecommends(null);
                    CommonUI.showTipInfo(RelativeRecListActivity.this, getResources().
                            getString(R.string.str_clear)
                            + getResources().getString(R.string.succeed));

                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads avatars for rows on screen; while scrolling, the scroll-idle callback does this
        // later instead.
        if (!scrolling) {
            refreshVisibleHeads();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set first so image callbacks that are still queued stop touching views that are being
        // torn down.
        destroyed = true;
        if (listView != null) {
            listView.setAdapter(null);
        }

        if (adapter != null) {
            adapter = null;
        }

        if (items != null) {
            // Clearing the shared list leaves getCount at 0 for anything that still holds the
            // adapter.
            items.clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // AddRelativeRecActivity returns the added user's "uid"; the first row with that
                // recUid gets status 1 and the list is redrawn.
                case CommonUI.REQUEST_CODE_ADD_RELATIVE_AST: {
                    if (data != null) {
                        long uid = data.getLongExtra("uid", 0);
                        if (items != null) {
                            for (int i = 0; i < items.size(); i++) {
                                Common.Item item = items.get(i);
                                if (item != null && item.type == TYPE_RELATIVE) {
                                    RelativeRecItem recItem = (RelativeRecItem) item;
                                    if (recItem.recUid == uid) {
                                        recItem.status = 1;
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onDoRefresh(RefreshableView refreshableView) {
        // Ignored unless idle. manual is true because the pull gesture has already started the
        // bar, so showState must not start it again. The id is kept so the reply replaces the rows.
        if (listState == 0) {
            refreshRequestId = BTEngine.singleton().getBabyMgr().refreshRecommands(bid, 0, true);
            showState(2, true, false);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode,  KeyEvent event) {
        // The back key goes through goBack, so the caller always receives RESULT_OK.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            goBack();
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                refreshVisibleHeads();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Fires while the last row is in view. Example: first visible 3 plus 8 visible equals a
        // total of 11. Because loadMore moves the list to state 3, repeated scroll callbacks send
        // no second request until a reply brings it back to idle.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (listState == 0) {
                List<Common.Item> items = RelativeRecListActivity.this.items;
                if (items != null && items.size() > 0) {
                    Common.Item item = items.get(items.size() - 1);
                    if (item != null && item.type == TYPE_MORE) {
                        // The cursor sent is one millisecond before the add time of the last
                        // element received.
                        long timestamp = lastAddTime - 1;
                        loadMore(timestamp);
                    }
                }
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // Id 256 is the wait dialog shown for a clear request. It cannot be cancelled by the
            // user, so the clean reply closes it through hideWaitDialog.
            case 256: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.waiting));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideWaitDialog();
                    }
                });
                dlg = pd;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * dismissDialog throws IllegalArgumentException for a dialog id that was never shown; catching
     * it lets the clean handler call this on every reply.
     */
    protected void hideWaitDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    protected void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the current footer (the last one found, searching from the end), adds the new rows
     * after the existing ones, and puts the footer back when more is true. Unlike
     * replaceRecommends, it reuses no rows by uid and does not change the empty view.
     */
    private void appendRecommends(List<RelativeRecommend> recommendList, boolean more) {
        if (items == null) {
            items = new ArrayList<Common.Item>();
        } else if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Common.Item item = items.get(i);
                if (item != null && item.type == TYPE_MORE) {
                    items.remove(i);
                    break;
                }
            }
        }
        if (recommendList != null) {
            if (recommendList.size() > 0) {
                // lastAddTime comes from the raw last element, even if that element is later
                // dropped by the type filter below.
                if (recommendList.get(recommendList.size() - 1).getAddTime() != null) {
                    lastAddTime = recommendList.get(recommendList.size() - 1).getAddTime().getTime();
                }
            }
            for (int i = 0; i < recommendList.size(); i++) {
                RelativeRecommend recommend = recommendList.get(i);
                if (recommend != null) {
                    // Only recommendations whose type is unset or 1 become rows; any other type is
                    // dropped.
                    if (recommend == null || recommend.getType() == null || recommend.getType().intValue() == 1) {
                        RelativeRecItem item = new RelativeRecItem(recommend, 0);
                        items.add(item);
                    }
                }
            }
        }

        if (more) {
            items.add(moreItem);
        }
        // Pending avatar loads are cancelled and their rows reset to 0 before the redraw, so
        // visible rows request them again when getView runs.
        cancelPendingLoads();
        if (adapter == null) {
            adapter = new RelativeRecAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the rows from a fresh first page, keeping the item objects of users already shown
     * so their avatar state survives, then sets the adapter and the empty view to match.
     */
    private void replaceRecommends(List<RelativeRecommend> recommendList) {
        final int LIST_COUNT = 20;
        List<Common.Item> newItems = new ArrayList<Common.Item>();
        boolean more = false;
        if (recommendList != null) {
            if (recommendList.size() > 0) {
                if (recommendList.get(recommendList.size() - 1).getAddTime() != null) {
                    lastAddTime = recommendList.get(recommendList.size() - 1).getAddTime().getTime();
                }
            }
            // A page of LIST_COUNT or more implies another page. Example: 20 rows gets a footer,
            // 19 does not.
            more = recommendList.size() >= LIST_COUNT;
            for (int i = 0; i < recommendList.size(); i++) {
                RelativeRecommend recommend = recommendList.get(i);
                if (recommend != null) {
                    if (recommend == null || recommend.getType() == null || recommend.getType().intValue() == 1) {
                        RelativeRecItem item = null;
                        long uid = 0L;
                        // A missing recUid is treated as uid 0 when matching old rows.
                        if (recommend.getRecUid() != null) {
                            uid = recommend.getRecUid();
                        }
                        // reuse the existing item for the same user, if any
                        if (items != null) {
                            for (int index = 0; index < items.size(); index++) {
                                if (items.get(index).type == TYPE_RELATIVE) {
                                    RelativeRecItem oldItem = (RelativeRecItem) items.get(index);
                                    if (oldItem.recUid == uid) {
                                        oldItem.update(recommend);
                                        // Removing the matched item from the old list means a uid
                                        // that appears twice in one reply reuses the old item once
                                        // and gets a new item the second time.
                                        items.remove(index);
                                        item = oldItem;
                                        break;
                                    }
                                }
                            }
                        }
                        if (item == null) {
                            item = new RelativeRecItem(recommend, 0);
                        }
                        newItems.add(item);
                    }
                }
            }
        }
        // The footer is added only if at least one row survived the type filter.
        if (more && newItems.size() > 0) {
            newItems.add(moreItem);
        }
        // At this point items holds only the old rows that were not reused, so only their pending
        // loads are cancelled; reused rows keep theirs.
        cancelPendingLoads();
        items = newItems;
        if (adapter == null) {
            adapter = new RelativeRecAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The empty view follows the new row count; appendRecommends does not touch it.
        if (items != null && items.size() > 0) {
            showEmptyView(false);
        } else {
            showEmptyView(true);
        }
    }

    private void goBack() {
        setResult(RESULT_OK);
        finish();
    }

    private void showClearConfirm() {
        // The confirm dialog appears only when there are rows; on OK a single clear request is
        // sent and its id kept.
        if (items != null && items.size() > 0) {
            BTDialog.showCommonDialog(this, R.string.str_prompt,
                    R.string.str_relaive_assist_clear_tip, null, true,
                    R.string.str_ok, R.string.str_cancel,
                    new BTDialog.OnDlgClickListener() {
                        @Override
                        public void onPositiveClick() {
                            if (clearRequestId == 0) {
                                BabyMgr mgr = BTEngine.singleton().getBabyMgr();
                                clearRequestId = mgr.refreshClearRecommand(bid);
                                showWaitDialog();
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
        }
    }

    /**
     * Called through onAdd with the position getView gave the row. It opens the add screen with
     * the row's bid and uid and, when present, the screen name as "relative_title"; the result
     * comes back in onActivityResult.
     */
    private void openAddRelative(int position) {
        if (adapter != null) {
            if (adapter.getItem(position) != null) {
                Common.Item item = (Common.Item) adapter.getItem(position);
                if (item.type == TYPE_RELATIVE) {
                    RelativeRecItem recItem = (RelativeRecItem) item;
                    Intent intent = new Intent(this, AddRelativeRecActivity.class);
                    intent.putExtra("bid", recItem.bid);
                    intent.putExtra("uid", recItem.recUid);
                    if (!TextUtils.isEmpty(recItem.screenName)) {
                        intent.putExtra("relative_title", recItem.screenName);
                    }
                    startActivityForResult(intent, CommonUI.REQUEST_CODE_ADD_RELATIVE_AST);
                }
            }
        }
    }

    /**
     * Ignored unless idle. State 3 shows the footer spinner and turns pull refresh off until the
     * reply calls showState(0).
     */
    private void loadMore(long addTime) {
        if (listState == 0) {
            showState(3, false, false);
            BabyMgr mgr = BTEngine.singleton().getBabyMgr();
            // Storing the new id means the "get" handler will apply only this reply from now on.
            refreshRequestId = mgr.refreshRecommands(bid, addTime, false);
        }
    }

    /**
     * Switches listState and the matching views. manual tells whether the pull gesture already
     * started the refresh bar; noMoreBar picks the argument given to startRefresh.
     */
    private void showState(int state, boolean manual, boolean noMoreBar) {
        listState = state;
        if (listState == 1) {
            progressView.setVisibility(View.VISIBLE);
            refreshableView.setVisibility(View.GONE);
        } else if (listState == 3) {
            showMoreProgress(true);
            refreshableView.setRefreshEnabled(false);
        } else if (listState == 2) {
            progressView.setVisibility(View.GONE);
            if (!manual) {
                refreshableView.startRefresh(noMoreBar ? false : true);
            }
        } else {
            refreshableView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            showMoreProgress(false);
            refreshableView.setRefreshEnabled(true);
            refreshableView.finishRefresh();
        }
    }

    /**
     * Records the flag and, if the footer row is on screen, shows or hides its spinner directly; a
     * footer that is not on screen picks up moreLoading in getView. Example: footer at index 19,
     * first visible 15, no headers, 6 children, so child 4 is updated.
     */
    private void showMoreProgress(boolean show) {
        if (items == null || listView == null) {
            return;
        }
        moreLoading = show;
        int headerCount = listView.getHeaderViewsCount();
        int pos = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();
        for (int i = 0; i < items.size(); i++) {
            Common.Item item = items.get(i);
            if (item != null && item.type == TYPE_MORE) {
                if (i >= pos - headerCount && i < (pos - headerCount) + count) {
                    View v = listView.getChildAt(i - pos + headerCount);
                    if (v != null) {
                        View progress = v.findViewById(R.id.more_item_progress);
                        if (moreLoading) {
                            if (progress != null) {
                                progress.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Changes visibility only when it differs from the state asked for.
     */
    private void showEmptyView(boolean show) {
        if (emptyView != null) {
            if (show) {
                if (emptyView.getVisibility() == View.GONE
                        || emptyView.getVisibility() == View.INVISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Tapping a relative row opens PersonInfo for that user; taps on the footer are ignored.
     */
    private void openPersonInfo(ListView parent, View view, int position, long id) {
        if (adapter != null) {
            Common.Item item = (Common.Item) adapter.getItem(position);
            if (item != null) {
                if (item.type == TYPE_RELATIVE) {
                    RelativeRecItem recItem = (RelativeRecItem) item;
                    Intent intent = new Intent(this, PersonInfo.class);
                    intent.putExtra("uid", recItem.recUid);
                    intent.putExtra("bid", recItem.bid);
                    intent.putExtra("from_relative_assist", true);
                    startActivityForResult(intent, CommonUI.REQUEST_CODE_PERSON_INFO);
                } else if (item.type == TYPE_MORE) {
                    //Nothing.
                }
            }
        }
    }

    @Override
    public void onAdd(int position) {
        openAddRelative(position);
    }

    /**
     * Reads the activity's items field directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    class RelativeRecAdapter extends BaseAdapter {
        private Context context;

        public RelativeRecAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the row type as the view type, so convertView in getView always matches the
            // row's kind.
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Common.Item item = (Common.Item) getItem(position);
            if (item != null) {
                // Relative rows are built in code and footers are inflated with a holder for their
                // spinner; a recycled convertView is reused as it is.
                if (convertView == null) {
                    if (item.type == TYPE_RELATIVE) {
                        view = new RelaListItemView(context);
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        view = inflater.inflate(R.layout.list_more, parent, false);
                        Common.MoreItemHolder holder = new Common.MoreItemHolder();
                        holder.progressBar = view.findViewById(R.id.more_item_progress);
                        view.setTag(holder);
                    }
                } else {
                    view = convertView;
                }

                if (item.type == TYPE_RELATIVE) {
                    RelativeRecItem recItem = (RelativeRecItem) item;
                    // Any exception while binding is caught, and the row keeps whatever had been
                    // bound before it.
                    try {
                        ((RelaListItemView) view).setPosition(position);
                        ((RelaListItemView) view).setOnAddClickListener(RelativeRecListActivity.this);
                        ((RelaListItemView) view).setAstInfo(recItem);
                        // loadHeadIcon returns a bitmap available right away, or null while a load
                        // is pending; the gender flag comes from Utils.isMan on the row's
                        // relative.
                        Bitmap bmp = loadHeadIcon(recItem);
                        ((RelaListItemView) view).setHeadIcon(bmp, Utils.isMan(recItem.relative));
                    } catch (Exception e) {
                    }
                } else {
                    // The footer spinner follows moreLoading, so recycled footers match the
                    // current loading state.
                    Common.MoreItemHolder holder = (Common.MoreItemHolder) view.getTag();
                    if (holder != null) {
                        if (moreLoading) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

            return view;
        }
    }

    /**
     * Avatars come in two forms. A value containing "http" is a direct URL cached under the SNS
     * file path with the MD5 of uid plus avatar as the file name. Any other value is parsed as
     * FileData JSON, and ImageUrlUtil returns a url and path sized to the head.
     */
    private Bitmap loadHeadIcon(RelativeRecItem item) {
        Bitmap bitmap = null;
        if (item != null) {
            final long uid = item.recUid;
            String avatar = item.avatar;
            long recUid = item.recUid;
            if (!TextUtils.isEmpty(avatar)) {
                // The size is computed on first use and kept for every later row.
                if (headWidth <= 0) {
                    headWidth = getResources().getDimensionPixelSize(R.dimen.relative_item_head_width)
                            - getResources().getDimensionPixelSize(R.dimen.relative_item_head_frame_width);
                }
                if (headHeight <= 0) {
                    headHeight = getResources().getDimensionPixelSize(R.dimen.relative_item_head_height)
                            - getResources().getDimensionPixelSize(R.dimen.relative_item_head_frame_width);
                }
                String url = null;
                String path = null;
                long fileId = 0;
                if (avatar.contains("http")) {
                    String md5String = null;
                    try {
                        md5String = new MD5Digest().md5crypt(recUid + avatar);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // If the digest is missing, the cache file is named after the uid instead.
                    if (TextUtils.isEmpty(md5String)) {
                        path = Config.getSnsFilePath() + File.separator + recUid + ".jpg";
                    } else {
                        path = Config.getSnsFilePath() + File.separator + md5String + ".jpg";
                    }
                    url = avatar;
                } else {
                    Gson gson = GsonUtil.createGson();
                    FileData fileData = null;
                    try {
                        fileData = gson.fromJson(avatar, FileData.class);
                    } catch (Exception e) {
                        fileData = null;
                    }
                    if (fileData == null) {
                        // Avatar JSON that cannot be parsed returns null without changing the
                        // row's state.
                        return bitmap;
                    }
                    if (fileData.getFid() != null) {
                        fileId = fileData.getFid().longValue();
                    }
                    String[] urls = ImageUrlUtil.getFitInImageUrl(fileData, headWidth, headHeight, true, true);
                    if (urls != null) {
                        url = urls[0];
                        path = urls[1];
                    }
                }
                if (!TextUtils.isEmpty(path)) {
                    // The callback hops to the UI thread and finds the row again by uid, so a row
                    // that has moved still receives its bitmap.
                    ImageLoader.OnLoadedListener loadedListener = new ImageLoader.OnLoadedListener() {
                        @Override
                        public void onLoad(Object object, String imageUrl, final int index, final Bitmap bmp) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    updateHeadIcon(uid, index, bmp);
                                }
                            });
                        }

                        @Override
                        public void onProgress(String imageUrl, int progress, int total) {

                        }
                    };
                    // The listener is kept on the row as its tag so that refreshVisibleHeads and
                    // cancelPendingLoads can cancel this load.
                    item.imageLoaderTag = loadedListener;
                    BTEngine engine = BTEngine.singleton();
                    bitmap = engine.getImageLoader().getImageThumbnail(path, url, headWidth,
                            headHeight, 2, fileId,  loadedListener, item.imageLoaderTag);
                    // A bitmap returned at once marks the row as loaded (2); null marks the load
                    // as pending (1), to be finished by updateHeadIcon.
                    if (bitmap != null) {
                        item.state = 2;
                    } else {
                        item.state = 1;
                    }
                }
            } else {
                // With no avatar the row is marked pending and then completed at once with no
                // bitmap, which sets it to 3.
                item.state = 1;
                updateHeadIcon(uid, 0, null);
            }
        }
        return bitmap;
    }

    /**
     * Applies a finished load only if the row is still pending (state 1); rows cancelled back to 0
     * ignore late results. A bitmap sets state 2 and is drawn straight into the row if it is on
     * screen; no bitmap sets state 3.
     */
    private void updateHeadIcon(long uid, int position, Bitmap bmp) {
        if (destroyed) {
            return;
        }
        if (items == null || listView == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Common.Item item = items.get(i);
            if (item != null && item.type == TYPE_RELATIVE) {
                RelativeRecItem astItem = (RelativeRecItem) item;
                if (astItem.recUid == uid) {
                    if (astItem.state == 1) {
                        int pos = listView.getFirstVisiblePosition();
                        int count = listView.getChildCount();
                        int headerCount = listView.getHeaderViewsCount();
                        astItem.imageLoaderTag = null;
                        if (bmp != null) {
                            astItem.state = 2;
                            if (i >= pos - headerCount && i < (pos - headerCount) + count) {
                                View v = listView.getChildAt(i - pos + headerCount);
                                if (v instanceof RelaListItemView) {
                                    boolean b = Utils.isMan(astItem.relative);
                                    ((RelaListItemView) v).setHeadIcon(bmp, b);
                                }
                            }
                        } else {
                            astItem.state = 3;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rows on screen that are not pending ask loadHeadIcon again. Pending rows off screen are
     * reset to 0 only if loadCancel succeeds; other rows off screen are reset to 0 and their tag
     * is dropped.
     */
    private void refreshVisibleHeads() {
        if (listView == null || items == null) {
            return;
        }
        int pos = listView.getFirstVisiblePosition();
        int count = listView.getChildCount();
        int headerCount = listView.getHeaderViewsCount();
        for (int i = 0; i < items.size(); i++) {
            Common.Item item = items.get(i);
            if (item != null && item.type == TYPE_RELATIVE) {
                RelativeRecItem astItem = (RelativeRecItem) item;
                if (i >= pos - headerCount && i < (pos - headerCount) + count) {
                    if (astItem.state != 1) {
                        loadHeadIcon(astItem);
                    }
                } else {
                    if (astItem.state == 1) {
                        ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
                        if (imageLoader.loadCancel(astItem.imageLoaderTag)) {
                            astItem.state = 0;
                            astItem.imageLoaderTag = null;
                        }
                    } else {
                        astItem.imageLoaderTag = null;
                        astItem.state = 0;
                    }
                }
            }
        }
    }

    /**
     * Pending rows are reset to 0 only when loadCancel reports success; the other rows keep their
     * state but lose their tag.
     */
    private void cancelPendingLoads() {
        if (items == null) {
            return;
        }
        ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
        for (int i = 0; i < items.size(); i++) {
            Common.Item item = items.get(i);
            if (item != null && item.type == TYPE_RELATIVE) {
                RelativeRecItem astItem = (RelativeRecItem) item;
                if (astItem.state == 1) {
                    if (imageLoader.loadCancel(astItem.imageLoaderTag)) {
                        astItem.state = 0;
                        astItem.imageLoaderTag = null;
                    }
                } else {
                    astItem.imageLoaderTag = null;
                }
            }
        }
    }
}
