/*
 * Shows one baby's growth records, fetched through the engine's growth manager, either as a
 * scrollable list or as height and weight graphs, chosen from a four-part touch bar. onCreate
 * draws whatever records are already cached and asks for a fresh first page. Replies arrive on the
 * "/growth/get" and "/growth/delete" message receivers, which rebuild the list items, the graph
 * points and the empty view. More pages are requested when the list scrolls to a trailing "more"
 * row, and viewState lets only one load run at a time. Ids of deleted and updated records, plus an
 * added flag, are collected from child screens and from deletions here, saved across recreation,
 * and returned as the result when the user goes back.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.growth.api.GrowthDataListRes;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.GrowthMgr;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.util.growth.GrowthPoint;
import com.dw.btime.util.growth.GrowthScratch;
import com.dw.btime.util.growth.GrowthType;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;
import com.dw.btime.view.GrowthListItem;
import com.dw.btime.view.GrowthListItemView;
import com.dw.btime.base_library.view.RefreshableView;
import com.dw.btime.view.growth.GrowthGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The touch listener drives the tab bar, the scroll listener starts page loads, and the refresh
 * listener handles pull-to-refresh on the list.
 */
public class GrowthViewActivity extends BaseActivity
        implements View.OnTouchListener,
        AbsListView.OnScrollListener, RefreshableView.RefreshListener{
    /**
     * The two item types double as adapter view types, so they must stay within 0 and
     * getViewTypeCount() - 1, which is 0 and 1.
     */
    public static final int ITEM_GROWTH = 0;
    public static final int ITEM_MORE = 1;
    /**
     * Id of the managed progress dialog shown while a delete request is pending.
     */
    protected static final int DLG_WAITING = 0x0100;
    /**
     * Comes from the "bid" extra or from saved state, and is 0 when neither holds it.
     */
    private long babyId = 0;
    private BabyData baby = null;
    private GrowthGraphView growthGraph = null;
    private View buttonBar = null;
    private TextView tab1 = null;
    private TextView tab2 = null;
    private TextView tab3 = null;
    private TextView tab4 = null;
    /**
     * 1 is the list, 2 the height graph and 3 the weight graph; 4 opens a help page and is never
     * stored here.
     */
    private int tabMode = 1;
    private ListView listView = null;
    private GrowthListAdapter adapter = null;
    /**
     * Shared with GrowthListAdapter, which reads it directly; it holds GrowthListItem rows and at
     * most one trailing moreItem.
     */
    private List<Common.Item> items = null;
    /**
     * Lets the delete receiver skip error messages while the screen is in the background.
     */
    private boolean paused = false;
    /**
     * Set when a child screen returns a result; notifyIfDataChanged clears it after refreshing the
     * adapter.
     */
    private boolean dataChanged = false;
    /**
     * Set when the input prompt is shown, so that going back still returns RESULT_OK even when no
     * record changed.
     */
    private boolean resultChanged = false;
    /**
     * Action ids of deleted records, returned under the "deleted" extra; updatedIds is handled the
     * same way under "updated".
     */
    private ArrayList<Long> deletedIds = new ArrayList<Long>();
    private ArrayList<Long> updatedIds = new ArrayList<Long>();
    private boolean added = false;
    /**
     * Matched against the requestId of the "/growth/delete" reply, so only the reply to this
     * screen's latest delete is acted on.
     */
    private int deleteRequestId = 0;
    /**
     * Id of the latest page request. A "/growth/get" reply carrying this id is appended as a page,
     * and any other reply rebuilds the list.
     */
    private long loadRequestId = 0;
    private View emptyView = null;
    private View progressView = null;
    /**
     * Record time of the last record in the list, in milliseconds; it is passed as the start point
     * for the next page.
     */
    private long lastRecordTime = 0;
    private RefreshableView refreshView;
    // 0: normal, 1: loading, 2: refresh loading, 3: more loading
    private int viewState;
    /**
     * A single shared instance. Each rebuild or page append removes it first and adds it again
     * only when more records may exist.
     */
    private Common.Item moreItem = new Common.Item(ITEM_MORE);
    /**
     * Read by getView for rows that are not on screen, so the more row shows the right progress
     * state once it scrolls into view.
     */
    private boolean moreLoading;
    /**
     * True after a failed "/growth/get" reply; switchTab uses it to show the empty view in its
     * error style.
     */
    private boolean loadError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the baby id and the collected result data come back from the bundle, so
        // the result given on back still covers earlier changes.
        if(savedInstanceState != null) {
            babyId = savedInstanceState.getLong("bid", 0);
            ArrayList<Long> ids = (ArrayList<Long>)savedInstanceState.getSerializable("deleted_ids");
            if(ids != null)
                deletedIds = ids;
            ids = (ArrayList<Long>)savedInstanceState.getSerializable("updated_ids");
            if(ids != null)
                updatedIds = ids;
            added = savedInstanceState.getBoolean("added", false);
        } else
            babyId = getIntent().getLongExtra("bid", 0);
        BabyMgr bm = BTEngine.singleton().getBabyMgr();
        GrowthMgr gm = BTEngine.singleton().getGrowthMgr();

        // With no such baby the screen closes before setContentView, so none of the view fields
        // are ever set.
        baby = bm.getBaby(babyId);
        if (baby == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }

        setContentView(R.layout.growthgraph);
        emptyView = findViewById(R.id.empty);
        progressView = findViewById(R.id.progress);
        growthGraph = (GrowthGraphView)findViewById(R.id.growthgraphview);
        // The graph measures each point's age from this birthday.
        growthGraph.birthday = baby.getBirthday().getTime();
        GrowthType gt;
        // Only the gender "m" picks the boy curves; any other value, including null, picks the
        // girl curves.
        if ("m".equals(baby.getGender()))
            gt = GrowthType.GHEIGHT_B;
        else
            gt = GrowthType.GHEIGHT_G;
        growthGraph.init(gt, GrowthScratch.GFINE);
        buttonBar = findViewById(R.id.button_bar);
        buttonBar.setOnTouchListener(this);

        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.growth_title);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        // The title bar's back button builds the same result as onBackPressed.
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                if(dataChanged || deletedIds.size() > 0 || updatedIds.size() > 0 || added) {
                    Intent data = new Intent();
                    if(deletedIds.size() > 0)
                        data.putExtra("deleted", deletedIds);
                    if(updatedIds.size() > 0)
                        data.putExtra("updated", updatedIds);
                    if (added)
                        data.putExtra("added", true);
                    setResult(RESULT_OK, data);
                } else if(resultChanged)
                    setResult(RESULT_OK);
                GrowthViewActivity.this.finish();
            }
        });

        tab1 = (TextView)findViewById(R.id.growth_tab1);
        tab2 = (TextView)findViewById(R.id.growth_tab2);
        tab3 = (TextView)findViewById(R.id.growth_tab3);
        tab4 = (TextView)findViewById(R.id.growth_tab4);

        refreshView = (RefreshableView)findViewById(R.id.update_bar);
        refreshView.setRefreshListener(this);

        listView = (ListView) findViewById(R.id.growthlist);
        listView.setOnScrollListener(this);

        // The cached list picks the first state. If it holds records, state 0 builds the list now;
        // if not, state 1 shows the full-screen progress view until the reply comes.
        List<GrowthData> growths = gm.getGrowthList(babyId, false);
        if(growths != null && !growths.isEmpty()) {
            setViewState(0, false, false);
            refreshItemList();
        } else
            setViewState(1, false, true);
        // Always asks for the first page (start time 0, count 100). The returned id is not stored
        // in loadRequestId, so the reply rebuilds the whole list.
        gm.refreshGrowthList(babyId, 0, 100, true);

        // The add button and row taps are set up only when Utils.allowAddGrowth passes; otherwise
        // rows do nothing when tapped.
        if (Utils.allowAddGrowth(baby)) {
            titleBar.setRightTool(TitleBar.TOOL_ADD);
            titleBar.setOnAddListener(new TitleBar.OnAddListener() {
                @Override
                public void onAdd(View v) {
                    if (Utils.isDueDate(baby.getBirthday())) {
                        showDueDateDialog();
                    } else {
                        Intent target = new Intent(GrowthViewActivity.this, GrowthInputActivity.class);
                        target.putExtra("bid", babyId);
                        target.putExtra("add_growth", true);
                        startActivityForResult(target, CommonUI.REQUEST_CODE_ADD_GROWTH);
                    }
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (adapter != null) {
                        // List positions count header views, so subtracting them gives the index
                        // into items; with one header, position 3 is items index 2.
                        int p = position - listView.getHeaderViewsCount();
                        showItemOperations(p);
                    }
                }
            });
        }
        ArrayList<GrowthPoint> l1 = new ArrayList<GrowthPoint>();
        ArrayList<GrowthPoint> l2 = new ArrayList<GrowthPoint>();
        // The graph is filled from getGrowthList with true, a separate call from the false one
        // that feeds the list.
        fillGrowthPoints(gm.getGrowthList(babyId, true), l1, l2);
        growthGraph.updateGrowthData(l1, l2);
        // tabMode is set to 0 first so that switchTab sees a change and applies the graph and list
        // visibility for the saved mode.
        int mode = tabMode;
        tabMode = 0;
        switchTab(mode);
    }

    /**
     * Rebuilds items from the cached list, keeping the order of the cached records. A row whose id
     * is already shown is reused and updated in place; otherwise a new row is made.
     */
    private void refreshItemList() {
        GrowthMgr gm = BTEngine.singleton().getGrowthMgr();
        List<GrowthData> data = gm.getGrowthList(babyId, false);
        List<Common.Item> lst = new ArrayList<Common.Item>();
        if (data != null) {
            // The last cached record sets where the next page starts.
            if (data.size() > 0 && data.get(data.size() - 1).getRecordTime() != null)
                lastRecordTime = data.get(data.size() - 1).getRecordTime().getTime();
            // A cache of 100 or more records equals the page size used in the requests, so more
            // may exist; 99 records means no more row.
            boolean hasMore = data.size() >= 100;
            GrowthData growthData;
            for(int i = 0; i < data.size(); i++) {
                growthData = data.get(i);
                if(growthData != null) {
                    GrowthListItem buf = null;
                    if(items != null) {
                        // A record with no id uses -1, so it is reused only if an old row has that
                        // id.
                        long id = -1;
                        if(growthData.getId() != null)
                            id = growthData.getId().longValue();
                        for(int j = 0; j < items.size(); j++) {
                            if(items.get(j) != null && items.get(j).type == ITEM_GROWTH && ((GrowthListItem)items.get(j)).id == id) {
                                buf = (GrowthListItem)items.get(j);
                                buf.update(growthData, baby);
                                // Each reused row is removed from the old list, so two records
                                // with the same id cannot both claim it.
                                items.remove(j);
                                break;
                            }
                        }
                    }
                    if(buf == null)
                        buf = new GrowthListItem(growthData, baby, 0);
                    float height = 0;
                    if(growthData.getHeight() != null)
                        height = growthData.getHeight().intValue();
                    float weight = 0;
                    if(growthData.getWeight() != null)
                        weight = growthData.getWeight().intValue();
                    // Age is in seconds since the birthday; a record 86,400,000 ms after birth
                    // gives 86,400.
                    long age = (growthData.getRecordTime().getTime() - baby.getBirthday().getTime()) / 1000;
                    // The range limits are computed only for records with some height or weight.
                    // They come from the graph's +3 and -3 curves at that age, for the baby's
                    // gender.
                    if (height >= 0 && weight >= 0 && (height + weight) > 0) {
                        if (baby.getGender() != null && baby.getGender().equals("m")) {
                            buf.hMaxValue = growthGraph.valueForPSD3(age, GrowthType.GHEIGHT_B);
                            buf.hMinValue = growthGraph.valueForNSD3(age, GrowthType.GHEIGHT_B);
                            buf.wMaxValue = growthGraph.valueForPSD3(age, GrowthType.GWEIGHT_B);
                            buf.wMinValue = growthGraph.valueForNSD3(age, GrowthType.GWEIGHT_B);
                        } else {
                            buf.hMaxValue = growthGraph.valueForPSD3(age, GrowthType.GHEIGHT_G);
                            buf.hMinValue = growthGraph.valueForNSD3(age, GrowthType.GHEIGHT_G);
                            buf.wMaxValue = growthGraph.valueForPSD3(age, GrowthType.GWEIGHT_G);
                            buf.wMinValue = growthGraph.valueForNSD3(age, GrowthType.GWEIGHT_G);
                        }
                    }
                    lst.add(buf);
                }
            }
            // The more row is added only when there is at least one record row above it.
            if(lst.size() > 0 && hasMore)
                lst.add(moreItem);
            items = lst;
            // The adapter is created the first time items are built and is only notified after
            // that.
            if(adapter == null) {
                adapter = new GrowthListAdapter(this);
                listView.setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
            // Nothing below runs when the cache returns null, so the empty view keeps its earlier
            // state.
            if (items != null && items.size() > 0) {
                updateEmptyView(false, false);
            } else {
                updateEmptyView(true, false);
            }
        }
    }

    /**
     * Records the loading flag and updates the progress bar of the more row in place when that row
     * is on screen. An off-screen row picks up moreLoading from getView later.
     */
    private void setMoreProgressVisible(boolean visible) {
        if (items == null || listView == null)
            return;
        moreLoading = visible;
        int firstViewPos = listView.getHeaderViewsCount();
        int viewPos = listView.getFirstVisiblePosition();
        int viewCount = listView.getChildCount();
        View view;
        Common.Item item;
        int pos;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item != null && item.type == ITEM_MORE) {
                // For example, with no headers, first visible position 10 and 8 children, an item
                // at index 15 is on screen and is child 5.
                pos = viewPos - firstViewPos;
                if (i >= pos && i < pos + viewCount) {
                    view = listView.getChildAt(i - viewPos + firstViewPos);
                    if (view != null) {
                        view = view.findViewById(R.id.more_item_progress);
                        if (moreLoading){
                            if (view != null)
                                view.setVisibility(View.VISIBLE);
                        } else {
                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                }
                // Only the first more item is looked at.
                break;
            }
        }
    }

    /**
     * Moves between the states listed at viewState. byUser means the refresh view is already
     * animating from a pull, so startRefresh is skipped; up is passed to startRefresh inverted.
     */
    private void setViewState(int state, boolean byUser, boolean up) {
        viewState = state;
        if (state == 1) {
            progressView.setVisibility(View.VISIBLE);
            refreshView.setVisibility(View.GONE);
        } else if (state == 3) {
            setMoreProgressVisible(true);
            // Pull-to-refresh stays off while a page loads, and only state 0 turns it back on.
            refreshView.setRefreshEnabled(false);
        } else if(state == 2) {
            progressView.setVisibility(View.GONE);
            if(!byUser) {
                refreshView.startRefresh(!up);
            }
        } else {
            refreshView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            setMoreProgressVisible(false);
            refreshView.setRefreshEnabled(true);
            refreshView.finishRefresh();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Extras are added only for non-empty lists. If only resultChanged is set, RESULT_OK is
        // returned with no data. If nothing changed, no result is set.
        if(dataChanged || deletedIds.size() > 0 || updatedIds.size() > 0 || added) {
            Intent data = new Intent();
            if(deletedIds.size() > 0)
                data.putExtra("deleted", deletedIds);
            if(updatedIds.size() > 0)
                data.putExtra("updated", updatedIds);
            if (added)
                data.putExtra("added", true);
            setResult(RESULT_OK, data);
        } else if(resultChanged)
            setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("bid", babyId);
        outState.putSerializable("deleted_ids", deletedIds);
        outState.putSerializable("updated_ids", updatedIds);
        outState.putBoolean("added", added);
    }
    /**
     * position indexes items. Option 0 opens the editor with the record as Gson JSON, and option 1
     * asks before deleting.
     */
    private void showItemOperations(final int position) {
        final String[] langs = getResources().getStringArray(R.array.growth_item_opt);
        BTDialog.OnDlgListItemClickListener listener = new BTDialog.OnDlgListItemClickListener() {
            @Override
            public void onListItemClick(int Which) {
                if (Which == 0) {
                    if (adapter != null) {
                        GrowthListItem growthItem = (GrowthListItem)adapter.getItem(position);
                        if (growthItem != null && growthItem.growthData != null) {
                            // The editor gets the whole record as a JSON string in "growth_data",
                            // with "add_growth" false to mark an edit.
                            String growthJson = GsonUtil.createGson().toJson(growthItem.growthData);
                            if (growthJson != null && !TextUtils.isEmpty(growthJson)) {
                                Intent target = new Intent(getApplicationContext(), GrowthInputActivity.class);
                                target.putExtra("bid", babyId);
                                target.putExtra("add_growth", false);
                                target.putExtra("growth_data", growthJson);
                                startActivityForResult(target, CommonUI.REQUEST_CODE_UPDATE_GROWTH);
                            }
                        }
                    }
                } else if (Which == 1) {
                    confirmDeleteGrowth(position);
                }
            }
        };
        BTDialog.showListDialog(this, R.string.str_operation, langs, true, listener);
    }

    private void confirmDeleteGrowth(final int position) {
        // On OK, the wait dialog is shown and the request id is kept; the "/growth/delete"
        // receiver hides the dialog and updates the list.
        BTDialog.showCommonDialog(this, getResources().getString(R.string.str_prompt),
                getResources().getString(R.string.growth_delete_record), null, true,
                getResources().getString(R.string.str_ok), getResources().getString(R.string.str_cancel), new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (adapter != null) {
                            GrowthListItem growthItem = (GrowthListItem)adapter.getItem(position);
                            if (growthItem != null && growthItem.growthData != null) {
                                showWaitDialog();
                                deleteRequestId = BTEngine.singleton().getGrowthMgr().removeGrowth(growthItem.growthData);
                            }
                        }
                    }

                    @Override
                    public void onNegativeClick() {}
                });
    }

    public void onListClick(View v) {

    }

    /**
     * Toggles between the list and the height graph; from the weight graph (3) it goes to the list
     * (1).
     */
    public void onSwitchClick(View v) {
        switchTab(tabMode == 1 ? 2 : 1);
    }

    /**
     * Shown in place of the input screen when the birthday counts as a due date. Its positive
     * button opens baby info with request code 23, and onActivityResult reloads the baby for that
     * code.
     */
    private void showDueDateDialog() {
        SimpleDateFormat df = new SimpleDateFormat(CommonUI.getDataFormat(this));
        BTDialog.showCommonDialog(this, getString(R.string.str_prompt), getString(R.string.str_baby_due_date,
                df.format(baby.getBirthday())), null, true, getString(R.string.str_baby_change_birth),
                getString(R.string.str_ok), new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        Intent target = new Intent(GrowthViewActivity.this, BabyInfoActivity.class);
                        target.putExtra("bid", babyId);
                        startActivityForResult(target, 23);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
    }

    /**
     * Shows a prompt whose positive button opens the input screen to add a record. The steps after
     * the dialog run as soon as it is shown, not on a button press: they mark resultChanged and
     * record the current time for this baby.
     */
    private void showGrowthInputPrompt(final String message, final String positive, final String negative) {
        BTDialog.showCommonDialog(this, getString(R.string.str_prompt),
                message, null, true, positive,
                negative, new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        Intent target = new Intent(GrowthViewActivity.this, GrowthInputActivity.class);
                        target.putExtra("bid", babyId);
                        target.putExtra("add_growth", true);
                        startActivityForResult(target, CommonUI.REQUEST_CODE_ADD_GROWTH);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
        resultChanged = true;
        BTEngine.singleton().getConfig().updateGrowthTimeByBID(babyId,
                System.currentTimeMillis());
    }

    /**
     * Both receivers update items, the adapter and the graph, so their replies must be handled
     * where views can be touched.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/growth/get", new BTMessageLooper.OnMessageListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onMessage(Message message) {
                Bundle bd = message.getData();
                // The requestId tells a page reply from a full refresh reply.
                int requestId = bd.getInt("requestId", 0);
                // Any reply, good or bad, returns to state 0, hiding progress and turning
                // pull-to-refresh back on.
                setViewState(0, false, false);
                if(isMessageOK(message)) {
                    loadError = false;
                    ArrayList<GrowthPoint> l1 = new ArrayList<GrowthPoint>();
                    ArrayList<GrowthPoint> l2 = new ArrayList<GrowthPoint>();
                    // items is emptied before a full rebuild, so refreshItemList finds nothing to
                    // reuse. A page reply keeps items, so onMoreGrowth appends after them.
                    if (items == null) {
                        items = new ArrayList<Common.Item>();
                    } else if (loadRequestId == 0 || loadRequestId != requestId) {
                        items.clear();
                    }
                    GrowthMgr gm = BTEngine.singleton().getGrowthMgr();
                    // The graph is redrawn from the cache on every successful reply, before the
                    // list is rebuilt or appended.
                    fillGrowthPoints(gm.getGrowthList(babyId, true), l1, l2);
                    if (growthGraph != null)
                        growthGraph.updateGrowthData(l1, l2);
                    // The adapter is notified right after items may have been cleared, so the list
                    // does not show rows that are no longer there.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    List<GrowthData> list = null;
                    GrowthDataListRes res = (GrowthDataListRes) message.obj;
                    if (res != null)
                        list = res.getList();
                    boolean refresh = false;
                    boolean hasMore = false;
                    // For a page reply, a full page means more may follow; 100 records returned
                    // for a count of 100 keeps the more row.
                    if (loadRequestId != 0 && loadRequestId == requestId) {
                        int count = bd.getInt("count", 0);
                        refresh = true;
                        if (list != null) {
                            hasMore = list.size() >= count;
                        }
                    }
                    if (refresh) {
                        onMoreGrowth(list, hasMore);
                    } else {
                        refreshItemList();
                    }
                    // Runs after every successful reply, page replies included. A value of 1 shows
                    // the plain prompt, and a larger value shows the count in the second prompt.
                    int growthTask = Utils.hasGrowthTask(baby);
                    if (growthTask == 1) {
                        showGrowthInputPrompt(getResources().getString(R.string.growth_input_tip),
                                getResources().getString(R.string.str_ok),
                                getResources().getString(R.string.str_cancel));
                    } else if (growthTask > 1) {
                        showGrowthInputPrompt(getResources().getString(R.string.growth_input_tip2, growthTask),
                                getResources().getString(R.string.growth_input_tip2_pid),
                                getResources().getString(R.string.growth_input_tip2_nid));
                    }
                } else if(isMessageError(message)) {
                    loadError = true;
                    // With nothing on screen the error shows in the empty view; otherwise an error
                    // message is shown from arg1 and the list stays as it is.
                    if (items == null || items.size() == 0) {
                        updateEmptyView(true, true);
                    } else {
                        CommonUI.showError(GrowthViewActivity.this, message.arg1);
                    }
                }
            }
        });
        registerMessageReceiver("/growth/delete", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                // The wait dialog is hidden first, so it is dismissed whatever the reply holds.
                hideWaitDialog();
                Bundle bd = message.getData();
                int requestId = bd.getInt("requestId", 0);
                // actid is the id returned as the result, and gid is the record id used to find
                // the row to remove.
                long id = bd.getLong("actid", 0);
                long gid = bd.getLong("gid", 0);
                // Replies to any other request id are ignored, apart from hiding the dialog above.
                if(deleteRequestId != 0 && deleteRequestId == requestId) {
                    if(isMessageOK(message)) {
                        if(deletedIds == null)
                            deletedIds = new ArrayList<Long>();
                        if(id > 0)
                            deletedIds.add(id);
                        //更新baby的身高体重
                        ArrayList<GrowthPoint> l1 = new ArrayList<GrowthPoint>();
                        ArrayList<GrowthPoint> l2 = new ArrayList<GrowthPoint>();
                        GrowthMgr gm = BTEngine.singleton().getGrowthMgr();
                        List<GrowthData> datas = gm.getGrowthList(babyId, true);
                        // The baby's stored height and weight follow the last cached record. A
                        // zero or missing value there leaves the old value, and an empty cache
                        // clears both.
                        if (datas.size() < 1) {
                            baby.setHeight(null);
                            baby.setWeight(null);
                            BTEngine.singleton().getBabyMgr().updateBabyLocal(baby);
                        } else {
                            GrowthData data = datas.get(datas.size()-1);
                            if (data.getHeight() != null && data.getHeight().intValue() > 0)
                                baby.setHeight(data.getHeight());
                            if (data.getWeight() != null && data.getWeight().intValue() > 0)
                                baby.setWeight(data.getWeight());
                            BTEngine.singleton().getBabyMgr().updateBabyLocal(baby);
                        }
                        fillGrowthPoints(datas, l1, l2);
                        growthGraph.updateGrowthData(l1, l2);
                        // Only the first row whose record id equals gid is removed.
                        if(items != null) {
                            for(int i = 0; i < items.size(); i++) {
                                if (items.get(i).type == ITEM_GROWTH) {
                                    GrowthListItem item = (GrowthListItem) items.get(i);
                                    if (item.growthData != null && item.growthData.getId() != null &&
                                            item.growthData.getId().longValue() == gid) {
                                        items.remove(i);
                                        // The list is refreshed right away, even while paused.
                                        notifyIfDataChanged(true);
                                        break;
                                    }
                                }
                            }
                        }
                        if (items != null && items.size() > 0) {
                            updateEmptyView(false, false);
                        } else {
                            updateEmptyView(true, false);
                        }
                    } else if(isMessageError(message)) {
                        // Errors are shown only while the screen is in the foreground.
                        if(!paused)
                            CommonUI.showError(GrowthViewActivity.this, message.arg1);
                    }
                }
            }
        });
    }

    /**
     * force refreshes even when dataChanged is false; either way the flag is cleared after a
     * refresh.
     */
    private void notifyIfDataChanged(boolean force) {
        if((dataChanged || force) && adapter != null) {
            adapter.notifyDataSetChanged();
            dataChanged = false;
        }
    }

    /**
     * Appends one page to items. The trailing more row is removed first, searching from the end,
     * and added back after the new rows only when hasMore is true. Unlike refreshItemList, new
     * rows here get no range values.
     */
    protected void onMoreGrowth(List<GrowthData> data, boolean hasMore) {
        if (items == null)
            items = new ArrayList<Common.Item>();
        else if (items.size() > 0) {
            Common.Item item;
            for (int i = items.size() - 1; i >= 0; i--) {
                item = items.get(i);
                if (item != null && item.type == ITEM_MORE) {
                    items.remove(i);
                    break;
                }
            }
        }

        if (data != null) {
            // The next page starts after this page's last record. An empty page leaves
            // lastRecordTime unchanged.
            if (data.size() > 0 && data.get(data.size() - 1).getRecordTime() != null)
                lastRecordTime = data.get(data.size() - 1).getRecordTime().getTime();
            if (data != null) {
                int count = data.size();
                GrowthData growthData;
                GrowthListItem buf;
                for (int i = 0; i < count; i++) {
                    growthData = data.get(i);
                    if (growthData != null) {
                        buf = new GrowthListItem(growthData, baby, 0);
                        items.add(buf);
                    }
                }
            }
        }
        if (hasMore)
            items.add(moreItem);
        if (adapter == null) {
            adapter = new GrowthListAdapter(this);
            listView.setAdapter(adapter);
        } else
            adapter.notifyDataSetChanged();
    }

    /**
     * needed shows the empty view and error picks its error style; the text is the no-data prompt.
     */
    private void updateEmptyView(boolean needed, boolean error) {
        Utils.setEmptyViewVisible(emptyView, this, needed, error,
                getResources().getString(R.string.empty_prompt_growth_no_data));
    }

    @Override
    public void onResume() {
        super.onResume();
        // paused tracks the foreground state for the delete receiver's error message.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list and adapter are detached and the graph released. Fields are set to null, so
        // later code that reaches them has to check.
        if(items != null) {
            items.clear();
        }
        if(listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        adapter = null;
        if(growthGraph != null) {
            growthGraph.unInit();
            growthGraph = null;
        }
    }



    /**
     * Turns records into height and weight points, with x as age in seconds since birth. Height is
     * divided by 10 and weight by 1000, so 652 becomes 65.2 and 7300 becomes 7.3. A zero or
     * missing value adds no point, so a record can add to one list only. Null or empty input
     * leaves both lists unchanged.
     */
    private void fillGrowthPoints(List<GrowthData> data, ArrayList<GrowthPoint> height, ArrayList<GrowthPoint> weight) {
        if(data == null || data.size() == 0 || height == null || weight == null)
            return;
        int count = data.size();
        GrowthData item;
        float h, w;
        long age;
        for(int i = 0; i < count; i++) {
            item = data.get(i);
            age = (item.getRecordTime().getTime() - baby.getBirthday().getTime()) / 1000;
            if(item.getHeight() != null)
                h = item.getHeight().intValue() / 10.0f;
            else
                h = 0;
            if(item.getWeight() != null)
                w = item.getWeight().intValue() / 1000.0f;
            else
                w = 0;
            if(h > 0)
                height.add(new GrowthPoint(h, age));
            if(w > 0)
                weight.add(new GrowthPoint(w, age));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN switches tabs, but every event is consumed. The bar is split into
        // quarters by x: with width 400, x = 150 is below 200, so tab 2.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            v.playSoundEffect(SoundEffectConstants.CLICK);
            int w = v.getWidth();
            float x = event.getX();
            if(x < w / 4) {
                switchTab(1);
            } else if(x < w / 2) {
                switchTab(2);
            } else if(x < w * 3 / 4) {
                switchTab(3);
            } else {
                switchTab(4);
            }
        }
        return true;
    }

    /**
     * Restyles the tabs and shows the selected view. Modes 2 and 3 hide the empty view because a
     * graph is showing. Mode 4 only opens the help page, with no restyle.
     */
    private void switchTab(int mode) {
        Drawable drawable = null;
        // Each tab icon's bounds are moved down by this padding in pixels.
        int pad = getResources().getDimensionPixelSize(R.dimen.growth_tab_padding);

        if(mode == 1) {
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab3_logo_push);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab1.setCompoundDrawables(null, drawable, null, null);
            tab1.setTextColor(getResources().getColor(R.color.growth_tab_push_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_htab_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab2.setCompoundDrawables(null, drawable, null, null);
            tab2.setTextColor(getResources().getColor(R.color.growth_tab_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab2_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab3.setCompoundDrawables(null, drawable, null, null);
            tab3.setTextColor(getResources().getColor(R.color.growth_tab_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab4_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab4.setCompoundDrawables(null, drawable, null, null);
            // The list tab shows the empty view when there are no rows, in the error style after a
            // failed load.
            if (items != null && items.size() > 0) {
                updateEmptyView(false, false);
            } else {
                updateEmptyView(true, loadError);
            }
        } else if (mode == 2) {
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab3_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab1.setCompoundDrawables(null, drawable, null, null);
            tab1.setTextColor(getResources().getColor(R.color.growth_tab_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_htab_logo_push);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab2.setCompoundDrawables(null, drawable, null, null);
            tab2.setTextColor(getResources().getColor(R.color.growth_tab_push_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab2_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab3.setCompoundDrawables(null, drawable, null, null);
            tab3.setTextColor(getResources().getColor(R.color.growth_tab_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab4_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab4.setCompoundDrawables(null, drawable, null, null);
            updateEmptyView(false, false);
        } else if (mode == 3) {
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab3_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab1.setCompoundDrawables(null, drawable, null, null);
            tab1.setTextColor(getResources().getColor(R.color.growth_tab_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_htab_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab2.setCompoundDrawables(null, drawable, null, null);
            tab2.setTextColor(getResources().getColor(R.color.growth_tab_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab2_logo_push);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab3.setCompoundDrawables(null, drawable, null, null);
            tab3.setTextColor(getResources().getColor(R.color.growth_tab_push_textcolor));
            drawable = getResources().getDrawable(R.drawable.ic_growth_tab4_logo);
            drawable.setBounds(0, pad, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight() + pad);
            tab4.setCompoundDrawables(null, drawable, null, null);
            updateEmptyView(false, false);
        } else if (mode == 4) {
            Intent target = new Intent(GrowthViewActivity.this, Help.class);
            target.putExtra("webview_url", "https://www.kidsgrowth.example/app/growth.html");
            target.putExtra("webview_action", 1);
            startActivity(target);
        }
        // Visibility changes only when the mode differs. Mode 4 leaves tabMode as it was, so in
        // the height graph, tapping tab 4 opens help and tabMode stays 2.
        if (tabMode != mode) {
            tabMode = mode == 4 ? tabMode : mode;
            if(tabMode == 2) {
                // The graph shows the height curves for the baby's gender, using the same "m" test
                // as onCreate.
                if (baby.getGender() != null && baby.getGender().equals("m")) {
                    growthGraph.swithGraph(GrowthType.GHEIGHT_B);
                } else {
                    growthGraph.swithGraph(GrowthType.GHEIGHT_G);
                }
                growthGraph.setVisibility(View.VISIBLE);
                ((View) listView.getParent()).setVisibility(View.INVISIBLE);
            } else if(tabMode == 3) {
                if (baby.getGender() != null && baby.getGender().equals("m")) {
                    growthGraph.swithGraph(GrowthType.GWEIGHT_B);
                } else {
                    growthGraph.swithGraph(GrowthType.GWEIGHT_G);
                }
                growthGraph.setVisibility(View.VISIBLE);
                ((View) listView.getParent()).setVisibility(View.INVISIBLE);
            } else if(tabMode == 1) {
                growthGraph.setVisibility(View.INVISIBLE);
                ((View) listView.getParent()).setVisibility(View.VISIBLE);
            } else if (tabMode == 4) {
            }
        }
    }

    /**
     * Request 23 reloads the baby after its info was edited. Add or edit results record the
     * returned action id, set dataChanged and redraw the graph.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 23:
                    baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
                    break;
                case CommonUI.REQUEST_CODE_ADD_GROWTH:
                case CommonUI.REQUEST_CODE_UPDATE_GROWTH:
                    if (RESULT_OK == resultCode) {
                        if (data != null) {
                            boolean deleted = data.getBooleanExtra("deleted", false);
                            boolean updated = data.getBooleanExtra("updated", false);
                            // added is set by any returned result with the extra, and a later
                            // result without it leaves it set.
                            if (data.getBooleanExtra("added", false))
                                added = true;
                            if (deleted || updated) {
                                // An action id of 0 is not recorded. When both flags are set, the
                                // id counts as deleted.
                                long growthActionId = data.getLongExtra("actId", 0);
                                if (growthActionId != 0) {
                                    if (deleted)
                                        deletedIds.add(growthActionId);
                                    else
                                        updatedIds.add(growthActionId);
                                }
                            }
                        }
                        dataChanged = true;
                        refreshGrowthGraph();
                    }
                    break;
            }
        }
    }

    /**
     * Redraws the graph from the cache. When idle, it also requests the first page again in state
     * 2; byUser is true, so no refresh animation is started.
     */
    private void refreshGrowthGraph() {
        if (adapter != null && items != null && growthGraph != null) {
            ArrayList<GrowthPoint> l1 = new ArrayList<GrowthPoint>();
            ArrayList<GrowthPoint> l2 = new ArrayList<GrowthPoint>();
            GrowthMgr gm = BTEngine.singleton().getGrowthMgr();
            fillGrowthPoints(gm.getGrowthList(babyId, true), l1, l2);
            // While another load is running no new request is made, and that load's reply rebuilds
            // the list.
            if (viewState == 0) {
                BTEngine.singleton().getGrowthMgr().refreshGrowthList(babyId, 0, 100, true);
                setViewState(2, true, false);
            }
            growthGraph.updateGrowthData(l1, l2);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
            // The wait dialog is indeterminate and not cancelable, so the back key cannot dismiss
            // it; only hideWaitDialog closes it.
            case DLG_WAITING: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.growth_deletting_growth));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                dlg = pd;
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    protected void hideWaitDialog() {
        // dismissDialog throws IllegalArgumentException for a dialog id that was never shown; that
        // exception is ignored here.
        try {
            dismissDialog(DLG_WAITING);
        } catch(IllegalArgumentException ex) {};
    }

    /**
     * Any IllegalArgumentException from showDialog is ignored, so a failed show does not stop the
     * delete request.
     */
    protected void showWaitDialog() {
        try {
            showDialog(DLG_WAITING);
        } catch(IllegalArgumentException ex) {};
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll state changes are ignored.
        switch (scrollState) {
            default:
                return;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll fires often. The viewState check, together with loadGrowthPage moving to state
        // 3, sends one page request until a reply resets the state.
        if((firstVisibleItem + visibleItemCount) == totalItemCount) {
            if(viewState == 0) {
                List<Common.Item> list = items;
                if(list != null && list.size() > 0) {
                    Common.Item item;
                    item = list.get(list.size() - 1);
                    // A page is loaded only when the last item is the more row, which exists only
                    // when the last load was full.
                    if (item != null && item.type == ITEM_MORE) {
                        loadGrowthPage(lastRecordTime);
                    }
                }
            }
        }
    }

    @Override
    public void onDoRefresh(RefreshableView view) {
        if(viewState == 0) {
            BTEngine.singleton().getGrowthMgr().refreshGrowthList(babyId, 0, 100, true);
            setViewState(2, true, false);
        }
    }

    /**
     * The request id is kept so the "/growth/get" receiver appends this reply instead of
     * rebuilding the list.
     */
    private void loadGrowthPage(long time) {
        if (viewState == 0) {
            setViewState(3, false, false);
            loadRequestId = BTEngine.singleton().getGrowthMgr().refreshGrowthList(
                    babyId, time, 100, false);
        }
    }

    /**
     * Reads the activity's items field directly, so every change to items must be followed by
     * notifyDataSetChanged.
     */
    class GrowthListAdapter extends BaseAdapter {
        private Context context = null;
        public GrowthListAdapter(Context context) {
            this.context = context;
        }
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions outside items, including negative ones after header
            // subtraction.
            return (items != null && position >= 0 && position < items.size() ? items.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the item type, 0 or 1, so a recycled convertView always matches the row's
            // kind.
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Common.Item item = (Common.Item) getItem(position);
            // Returns null when the item is missing.
            if (item == null) return null;
            View view = convertView;
            if (view == null) {
                if (item.type == ITEM_GROWTH) {
                    view = new GrowthListItemView(context);
                } else {
                    // More rows are inflated once and keep their progress bar in a MoreItemHolder
                    // tag, so recycled rows skip findViewById.
                    view = LayoutInflater.from(context).inflate(R.layout.list_more, parent, false);
                    Common.MoreItemHolder holder = new Common.MoreItemHolder();
                    holder.progressBar = view.findViewById(R.id.more_item_progress);
                    view.setTag(holder);
                }
            }
            if (item.type == ITEM_GROWTH) {
                GrowthListItem growthItem = (GrowthListItem) item;
                if (growthItem != null) {
                    // A row view that is not a GrowthListItemView is returned unchanged.
                    try {
                        GrowthListItemView itemView = (GrowthListItemView) view;
                        itemView.setInfo(growthItem);
                    } catch (ClassCastException e) {
                    }
                }
            } else {
                Common.MoreItemHolder holder = (Common.MoreItemHolder) view.getTag();
                if (holder != null) {
                    // The more row's progress follows moreLoading, which setMoreProgressVisible
                    // sets.
                    if (moreLoading) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }
}
