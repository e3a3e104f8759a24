/*
 * Shows a baby's relatives in a list and works in one of two modes chosen by the launching Intent.
 * In the "is_from_secret_tip" mode it lists only the relatives who can see one activity, and its
 * rows can't be clicked. In the other mode it lists relatives to pick from, rows toggle on tap,
 * and confirming returns the picked uids as strings under "selected_time". Both modes build
 * `items` from BabyMgr's cached relative list, and `updateAdapter` then refreshes the list, the
 * empty view and the title bar together. Head icons load lazily through ImageLoader and only for
 * rows on screen, and each row's `state` field tracks how far its load has got.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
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

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.view.Common;
import com.dw.btime.view.RelaListItem;
import com.dw.btime.view.RelaListItemView;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single screen that both displays and edits who can see a baby's content, and acts as its own
 * scroll listener so that head icons load only after scrolling stops.
 */
public class RelativeSelectListActivity extends BaseActivity
        implements AbsListView.OnScrollListener {
    /**
     * Item type codes stored in Common.Item.type; the adapter's getViewTypeCount of 2 relies on
     * exactly these two values.
     */
    public final static int TYPE_RELATIVE = 0;
    public final static int TYPE_MORE = 1;

    private TitleBar titleBar;
    private View emptyView;
    private TextView emptyPromptView;
    private View progressView;
    private ListView listView;
    private RelativeSelectAdapter adapter;
    private List<Common.Item> items = null;
    private boolean loading;
    /**
     * True while the list is touch-scrolling or flinging, and used to hold back image loads until
     * the list is idle.
     */
    private boolean isScrolling = false;
    /**
     * Set in onDestroy so that image callbacks arriving late stop touching views that are gone.
     */
    private boolean isDestroyed = false;
    /**
     * Chooses between read-only visibility mode (true) and selection mode (false), and is read
     * throughout the adapter, title bar and click handling.
     */
    private boolean isFromSecretTip = false;
    private long actId = 0;
    private Button confirmButton;
    /**
     * When true, each back navigation reports RESULT_OK with "selected_family_back" so that the
     * caller can tell a back press apart from a confirm.
     */
    private boolean isSelectedFamily = false;
    private int privacyType = 0;
    private boolean isFromNewActivity = false;
    /**
     * Uids parsed from the activity's visible JSON; a relative whose uid appears here is shown in
     * visibility mode.
     */
    private ArrayList<Long> visibleUids;
    private long babyId;
    /**
     * Owner uid of the activity, which always counts as visible; it stays 0 when the activity or
     * its owner is not found.
     */
    private long ownerId = 0;

    /**
     * Reads the mode and ids from the Intent, wires up the views, then fills the list in one of
     * two ways depending on the mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density = dm.density;
        // Missing extras fall back to 0 or false, so with no "bid" the lookups below run against
        // baby id 0.
        Intent in = getIntent();
        actId = in.getLongExtra("actId", 0);
        babyId = in.getLongExtra("bid", 0);
        privacyType = in.getIntExtra("privacy_type", 0);
        isFromSecretTip = in.getBooleanExtra("is_from_secret_tip", false);
        isSelectedFamily = in.getBooleanExtra("isselectedfamily", false);
        // Uids already chosen earlier, kept as strings; selection mode leaves these out so they
        // can't be picked twice.
        ArrayList<String> personIds = in.getStringArrayListExtra("selected_time");
        isFromNewActivity = in.getBooleanExtra("from_new_activity", false);
        setContentView(R.layout.relative_select_list);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        if (isFromSecretTip) {
            titleBar.setTitle(R.string.str_add_new_privacy_title);
        } else {
            titleBar.setTitle(R.string.privacy_family_select_title);
        }
        emptyView = findViewById(R.id.empty);
        emptyPromptView = (TextView) emptyView.findViewById(R.id.tv_empty_prompt);
        TextView inviteView = (TextView) emptyView.findViewById(R.id.tv_invite);
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInvite();
            }
        });
        BTEngine engine = BTEngine.singleton();
        BabyMgr mgr = engine.getBabyMgr();
        BabyData baby = mgr.getBaby(babyId);
        // The invite link under the empty view appears only when the baby right value is 1, the
        // same value that enables the edit button in setupTitleBar.
        int right = Utils.getBabyRight(baby);
        if (right == 1) {
            inviteView.setVisibility(View.VISIBLE);
        } else {
            inviteView.setVisibility(View.GONE);
        }
        progressView = findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.list);
        // Top padding of 10 density-independent pixels turned into pixels, e.g. density 2.0 gives
        // 20 px.
        listView.setPadding(0, (int) (density * 10), 0, 0);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List positions count header views, but `items` indexes do not, so the headers
                // are subtracted before the index reaches onItemClicked.
                int pos = position - listView.getHeaderViewsCount();
                onItemClicked((ListView) parent, view, pos, id);
            }
        });
        // Expected relative count from the baby record, with 0 meaning unknown; it is used below
        // to judge whether the cached list is complete.
        int num = 0;
        if (baby != null && baby.getRelativesNum() != null) {
            num = baby.getRelativesNum();
        }
        List<Relative> relativeList = mgr.getRelativeList(babyId);
        // loadActivityInfo has to run before loadRelatives because it fills ownerId and
        // visibleUids, which the filter reads.
        if (isFromSecretTip) {
            loadActivityInfo();
            // Uses the cache when it is non-empty and either no count is known or the count
            // matches; e.g. num 4 with 4 cached loads at once, while num 4 with 3 cached shows
            // progress and refreshes, and the reply arrives through the "/baby/relative/list/get"
            // receiver.
            if (relativeList != null && !relativeList.isEmpty() &&
                    !(num > 0 && relativeList != null &&
                            num != relativeList.size())) {
                loadRelatives(relativeList, ownerId);
                setLoadingState(0);
            } else {
                setLoadingState(1);
                mgr.refreshRelativeList(babyId, false);
            }
        } else {
            // Selection mode uses only the cached list and never triggers a refresh, so an empty
            // cache shows the empty view straight away.
            loadRelativesExcluding(relativeList, personIds);
            setLoadingState(0);
        }


    }

    /**
     * Reads the activity from ActivityMgr's cache; if it is absent, visibleUids stays null and
     * ownerId stays 0, which leaves only the current user passing the filter.
     */
    private void loadActivityInfo() {
        BTEngine engine = BTEngine.singleton();
        Activity activity = engine.getActivityMgr().findActivity(babyId, actId);
        // Utils.fromJson turns the visible JSON string into the uid list that isVisibleUid checks.
        if (activity != null && !TextUtils.isEmpty(activity.getVisible())) {
            visibleUids = Utils.fromJson(activity.getVisible());
        }
        if (activity != null && activity.getOwner() != null) {
            ownerId = activity.getOwner();
        }
    }

    /**
     * Listens for the relative-list refresh that onCreate may have started.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/baby/relative/list/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message message) {
                // Only visibility mode reacts; it hides the progress whether or not the refresh
                // worked, but rebuilds the rows only on success, using the now-updated cache.
                if (isFromSecretTip) {
                    setLoadingState(0);
                    if (isMessageOK(message)) {
                        BTEngine engine = BTEngine.singleton();
                        BabyMgr mgr = engine.getBabyMgr();
                        List<Relative> relativeList = mgr.getRelativeList(babyId);
                        loadRelatives(relativeList, ownerId);
                    }
                }
            }
        });
    }

    /**
     * Sets up the title bar again on every updateEmptyView call: an empty list gets only a back
     * button, visibility mode gets back plus an optional edit button, and selection mode gets
     * cancel plus confirm.
     */
    private void setupTitleBar(boolean emptyView) {
        if (titleBar != null) {
            // In the empty state the right tool is cleared with -1, so neither confirm nor edit is
            // offered.
            if (emptyView) {
                titleBar.setLeftTool(TitleBar.TOOL_BACK);
                titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                    @Override
                    public void onBack(View view) {
                        goBack();
                    }
                });
                titleBar.setRightTool(-1);
            } else {
                // Visibility mode lets the user edit the privacy only if they created the activity
                // or hold baby right 1; the edit opens SelectActPrivacyActivity, whose result is
                // handled in onActivityResult.
                if (isFromSecretTip) {
                    titleBar.setLeftTool(TitleBar.TOOL_BACK);
                    titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                        @Override
                        public void onBack(View v) {
                            goBack();
                        }
                    });
                    BTEngine engine = BTEngine.singleton();
                    Activity activity = engine.getActivityMgr().findActivity(babyId, actId);
                    BabyData baby = engine.getBabyMgr().getBaby(babyId);
                    if (Utils.isActivityCreator(activity) || Utils.getBabyRight(baby) == 1) {
                        Button buttonView = (Button) titleBar.setRightTool(TitleBar.TOOL_OK);
                        buttonView.setText(R.string.str_activity_opera_edit);
                        titleBar.setOnOkListener(new TitleBar.OnOkListener() {
                            @Override
                            public void onOk(View v) {
                                Intent intent = new Intent(RelativeSelectListActivity.this, SelectActPrivacyActivity.class);
                                intent.putExtra("is_from_secret_tip", true);
                                intent.putExtra("privacy_type", privacyType);
                                intent.putExtra("bid", babyId);
                                intent.putExtra("actId", actId);
                                intent.putExtra("is_edited", true);
                                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_SELECT_PRIVACY);
                            }
                        });
                    }
                } else {
                    // Selection mode replaces back with cancel; both still go through goBack, so
                    // the "selected_family_back" flag is reported the same way.
                    titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
                    titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
                        @Override
                        public void onCancel(View view) {
                            goBack();
                        }
                    });
                    // The confirm button is stored so that updateConfirmButton can enable it or
                    // dim it as rows are toggled.
                    confirmButton = (Button) titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
                    titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
                        @Override
                        public void onConfirm(View view) {
                            confirmSelection();
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the invite screen for the current baby; the result is not awaited.
     */
    private void startInvite() {
        Intent intent = new Intent(this, SendInvite.class);
        intent.putExtra("bid", babyId);
        startActivity(intent);
    }

    private void setEmptyPrompt(int strId) {
        if (emptyPromptView != null) {
            emptyPromptView.setText(strId);
        }
    }

    /**
     * Catches up on head icons for rows that came on screen while paused, unless a scroll is still
     * running, in which case the idle callback loads them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isScrolling) {
            loadVisibleImages();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Detaches the adapter and empties `items` after marking the screen destroyed, so that pending
     * onHeadLoaded calls find nothing to update.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (adapter != null) {
            adapter = null;
        }
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Hardware back takes the same goBack path as the title bar; the method returns false
     * whichever key was released.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
        }
        return false;
    }

    /**
     * Image loading follows the scroll state: touch scrolling and flinging only raise the flag,
     * and returning to idle clears it and loads the rows now on screen.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                isScrolling = false;
                loadVisibleImages();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                isScrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                isScrolling = true;
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * Builds the visibility-mode rows: a relative appears if its uid is the current user, the
     * activity owner, or in visibleUids, and a null uid counts as 0. Pending image loads on the
     * old rows are cancelled before `items` is swapped.
     */
    private void loadRelatives(List<Relative> relativeList, long ownerUid) {
        List<Common.Item> rsItems = new ArrayList<>();
        if (relativeList != null) {
            for (int i = 0; i < relativeList.size(); i++) {
                Relative relative = relativeList.get(i);
                if (relative != null) {
                    boolean canAdd = false;
                    long uid = 0;
                    if (relative.getUID() != null) {
                        uid = relative.getUID();
                    }
                    // For example, with the current user 10, owner 20 and visible [30], relatives
                    // with uids 10, 20 and 30 are shown and uid 40 is not.
                    if (uid == BTEngine.singleton().getUserMgr().getUID() || uid == ownerUid || isVisibleUid(uid)) {
                        canAdd = true;
                    }
                    if (canAdd) {
                        long rid = 0;
                        if (relative.getID() != null) {
                            rid = relative.getID();
                        }
                        // An old row with the same relative ID is removed from `items`, and a new
                        // item wrapping the fresh Relative is made either way, so the row's fields
                        // begin from the RelaListRelItem(0) constructor.
                        RelaListItem.RelaListRelItem rItem = null;
                        if (items != null) {
                            for (int j = 0; j < items.size(); j++) {
                                if (items.get(j).type == TYPE_RELATIVE) {
                                    RelaListItem.RelaListRelItem tmp = (RelaListItem.RelaListRelItem) items.get(j);
                                    if (tmp.relative != null && tmp.relative.getID() != null
                                            && tmp.relative.getID() == rid) {
                                        rItem = new RelaListItem.RelaListRelItem(0);
                                        rItem.relative = relative;
                                        items.remove(j);
                                        break;
                                    }
                                }
                            }
                        }
                        // Relatives with no earlier row get a new item as well, so the order of
                        // rsItems follows the order of relativeList.
                        if (rItem == null) {
                            rItem = new RelaListItem.RelaListRelItem(0);
                            rItem.relative = relative;
                        }
                        rsItems.add(rItem);
                    }
                }
            }
        }
        // This has to run while `items` still holds the old rows, because it walks that list to
        // cancel their pending loads.
        cancelPendingImages();
        items = rsItems;
        updateAdapter();
    }

    /**
     * Builds the selection-mode rows: every relative except the current user and the uids in
     * excludeIds, matched against earlier rows by relative ID the same way loadRelatives does.
     */
    private void loadRelativesExcluding(List<Relative> relativeList, ArrayList<String> excludeIds) {
        List<Common.Item> rsItems = new ArrayList<>();
        if (relativeList != null) {
            for (int i = 0; i < relativeList.size(); i++) {
                Relative relative = relativeList.get(i);
                if (relative != null) {
                    long uid = 0;
                    if (relative.getUID() != null) {
                        uid = relative.getUID();
                    }
                    // A relative with a null uid becomes 0 here, so it is listed unless the
                    // current user id is also 0.
                    if (uid != BTEngine.singleton().getUserMgr().getUID()) {
                        if (!containsInList(excludeIds, uid)) {
                            long rid = 0;
                            if (relative.getID() != null) {
                                rid = relative.getID();
                            }
                            // Matching an old row by ID removes it from `items` and still builds a
                            // new item around the fresh Relative.
                            RelaListItem.RelaListRelItem rItem = null;
                            if (items != null) {
                                for (int j = 0; j < items.size(); j++) {
                                    if (items.get(j).type == TYPE_RELATIVE) {
                                        RelaListItem.RelaListRelItem tmp = (RelaListItem.RelaListRelItem) items.get(j);
                                        if (tmp.relative != null && tmp.relative.getID() != null
                                                && tmp.relative.getID() == rid) {
                                            rItem = new RelaListItem.RelaListRelItem(0);
                                            rItem.relative = relative;
                                            items.remove(j);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (rItem == null) {
                                rItem = new RelaListItem.RelaListRelItem(0);
                                rItem.relative = relative;
                            }
                            rsItems.add(rItem);
                        }
                    }
                }
            }
        }
        // Old rows' pending loads are cancelled before the swap, so their callbacks cannot land on
        // rows that no longer exist.
        cancelPendingImages();
        items = rsItems;
        updateAdapter();
    }

    /**
     * The first call creates the adapter and attaches it, and later calls only notify it; either
     * way the empty view, title bar and confirm button then follow the new size of `items`.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new RelativeSelectAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (items != null && items.size() > 0) {
            updateEmptyView(false, false);
        } else {
            updateEmptyView(true, false);
        }
    }

    /**
     * Checks whether uid is in the list of decimal strings. Empty entries are skipped, and a
     * non-numeric entry makes Long.valueOf throw.
     */
    private boolean containsInList(ArrayList<String> personIds, long uid) {
        boolean isContained = false;
        if (personIds != null) {
            for (int i = 0; i < personIds.size(); i++) {
                String s = personIds.get(i);
                if (!TextUtils.isEmpty(s)) {
                    // The boxed Long is unboxed for the == test, so values are compared, e.g. "42"
                    // matches uid 42.
                    if (Long.valueOf(s) == uid) {
                        isContained = true;
                        break;
                    }
                }
            }
        }
        return isContained;
    }

    /**
     * Linear search of visibleUids that skips null entries; a null list means no uid is visible by
     * this test.
     */
    private boolean isVisibleUid(long uid) {
        boolean visible = false;
        if (visibleUids != null) {
            for (int i = 0; i < visibleUids.size(); i++) {
                if (visibleUids.get(i) != null) {
                    if (visibleUids.get(i) == uid) {
                        visible = true;
                        break;
                    }
                }
            }
        }
        return visible;
    }
    /**
     * Finishes the screen; a result is set only when the caller asked for the family-back flag.
     */
    private void goBack() {
        if (isSelectedFamily) {
            Intent in = new Intent();
            in.putExtra("selected_family_back", true);
            setResult(RESULT_OK, in);
        }
        finish();
    }

    /**
     * Collects the uids of the selected rows in list order as strings. When none are selected, no
     * result is set here and the screen just finishes.
     */
    private void confirmSelection() {
        ArrayList<String> personIds = null;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Common.Item item = items.get(i);
                if (item != null && item.type == TYPE_RELATIVE) {
                    RelaListItem.RelaListRelItem relItem = (RelaListItem.RelaListRelItem) item;
                    if (relItem.isSelected && relItem.relative != null && relItem.relative.getUID() != null) {
                        long uid = relItem.relative.getUID();
                        if (personIds == null) {
                            personIds = new ArrayList<>();
                        }
                        personIds.add(String.valueOf(uid));
                    }
                }
            }
        }
        // The list goes back under "selected_time", the same key onCreate reads, so a later launch
        // can pass it back in as the exclusions.
        if (personIds != null) {
            Intent in = new Intent();
            in.putExtra("selected_time", personIds);
            setResult(RESULT_OK, in);
        }
        finish();
    }

    /**
     * State 1 shows the progress view, state 3 leaves it as it is, and every other value hides it.
     */
    private void setLoadingState(int state) {
        if (state == 1) {
            progressView.setVisibility(View.VISIBLE);
        } else if (state == 3) {
        } else if (state == 2) {
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Run after each rebuild; setupTitleBar comes first so that in selection mode confirmButton
     * exists before updateConfirmButton enables it or dims it.
     */
    private void updateEmptyView(boolean empty, boolean isLoading) {
        setupTitleBar(empty);
        updateConfirmButton();
        if (emptyView != null) {
            String showInfo = "";
            if (empty) {
                int promptId = R.string.str_add_new_select_relative_empty2;
                // The default prompt is the second empty string; when not launched from a new
                // activity and the cached list has at most one relative, which is usually just the
                // user, the first string is shown instead.
                if (!isFromNewActivity) {
                    BTEngine engine = BTEngine.singleton();
                    BabyMgr mgr = engine.getBabyMgr();
                    List<Relative> relatives = mgr.getRelativeList(babyId);
                    if (relatives != null && relatives.size() <= 1) {
                        promptId = R.string.str_add_new_select_relative_empty;
                    }
                }
                setEmptyPrompt(promptId);
                showInfo = getResources().getString(promptId);
            }
            Utils.setEmptyViewVisible(emptyView, this, empty, isLoading, showInfo);
        }
    }

    /**
     * Toggles selection on a relative row, in selection mode only; pos is already adjusted for
     * headers, and getItem returns null when it falls outside `items`.
     */
    private void onItemClicked(ListView listView, View view, int pos, long id) {
        if (!isFromSecretTip) {
            if (adapter != null) {
                Common.Item item = (Common.Item) adapter.getItem(pos);
                if (item != null) {
                    if (item.type == TYPE_RELATIVE) {
                        RelaListItem.RelaListRelItem rItem = (RelaListItem.RelaListRelItem) item;
                        if (rItem.isSelected) {
                            rItem.isSelected = false;
                        } else
                            rItem.isSelected = true;
                        adapter.notifyDataSetChanged();
                        updateConfirmButton();
                    } else if (item.type == TYPE_MORE) {
                    }
                }
            }
        }

    }

    /**
     * Enables confirm when at least one row is selected and disables it otherwise; it is called on
     * every toggle and every rebuild.
     */
    private void updateConfirmButton() {
        if (hasSelectedItem()) {
            setConfirmEnabled(true);
        } else {
            setConfirmEnabled(false);
        }
    }

    /**
     * Stops at the first selected relative row; rows of the more type are never counted.
     */
    private boolean hasSelectedItem() {
        boolean hasSelected = false;
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                Common.Item item = items.get(i);
                if (item != null && item.type == TYPE_RELATIVE) {
                    RelaListItem.RelaListRelItem relItem = (RelaListItem.RelaListRelItem) item;
                    if (relItem.isSelected) {
                        hasSelected = true;
                        break;
                    }
                }
            }
        }
        return hasSelected;
    }

    /**
     * Does nothing before setupTitleBar has created the confirm button, which happens only in
     * selection mode with a non-empty list.
     */
    private void setConfirmEnabled(boolean enabled) {
        if (confirmButton != null) {
            if (enabled) {
                confirmButton.setTextColor(Color.WHITE);
            } else {
                // ARGB value with alpha 0x80, which draws the white text at about half opacity to
                // show the disabled state.
                confirmButton.setTextColor(0x80ffffff);
            }
            confirmButton.setEnabled(enabled);
            confirmButton.setClickable(enabled);
        }
    }

    /**
     * Returns a head bitmap if one is ready at once, or starts an async load and returns null. It
     * sets relItem.state to 2 on an immediate hit, 1 while waiting, and 1 and then 3 when there is
     * no avatar.
     */
    private Bitmap loadHeadIcon(RelaListItem.RelaListRelItem relItem) {
        Relative relative = relItem.relative;
        if (relative != null) {
            long rid = 0;
            if (relative.getID() != null) {
                rid = relative.getID();
            }
            String head = "";
            FileData fd = null;
            BTEngine engine = BTEngine.singleton();
            // The current user's avatar comes from their own user data rather than the Relative
            // record.
            if (relative.getUID() != null && relative.getUID() == engine.getUserMgr().getUID()) {
                UserData userData = engine.getUserMgr().getMyUserData();
                if (userData != null) {
                    head = userData.getAvatar();
                }
            } else {
                head = relative.getAvatar();
            }
            if (!TextUtils.isEmpty(head)) {
                Bitmap bm = null;
                String url = null;
                String filePath = null;
                long fid = 0;
                int iWidth = getResources().getDimensionPixelSize(R.dimen.relative_item_head_width);
                int iHeight = getResources().getDimensionPixelSize(R.dimen.relative_item_head_height);
                // An avatar string containing "http" is used as the URL directly; any other value
                // is parsed as FileData JSON.
                if (head.contains("http")) {
                    // remote avatar: cached under a name derived from uid and url
                    url = head;
                    String md5Name = null;
                    try {
                        md5Name = new MD5Digest().md5crypt(relative.getUID() +
                                head);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // If hashing fails, the cache file falls back to the uid alone, e.g. uid 42
                    // becomes "42.jpg" under the SNS path.
                    if (TextUtils.isEmpty(md5Name)) {
                        filePath = Config.getSnsFilePath() + File.separator + relative.getUID() + ".jpg";
                    } else {
                        filePath = Config.getSnsFilePath() + File.separator + md5Name + ".jpg";
                    }
                } else {
                    // A FileData string that fails to parse returns null without touching state,
                    // so the row is tried again on the next visible pass.
                    Gson gson = GsonUtil.createGson();
                    try {
                        fd = gson.fromJson(head, FileData.class);
                    } catch (Exception e) {
                    }
                    if (fd == null) {
                        return null;
                    }
                    fid = fd.getFid() == null ? 0 : fd.getFid();
                    // getFitInImageUrl returns the download URL in slot 0 and the local cache path
                    // in slot 1, both sized to the head dimensions.
                    String[] results = ImageUrlUtil.getFitInImageUrl(fd, iWidth, iHeight, true, true);
                    if (results != null) {
                        url = results[0];
                        filePath = results[1];
                    }
                }
                if (!TextUtils.isEmpty(filePath)) {
                    final long relId = rid;
                    // The listener captures the relative ID rather than the item, because `items`
                    // may be rebuilt before the load finishes; onHeadLoaded finds the current row
                    // by that ID on the UI thread.
                    relItem.imageLoaderTag = new ImageLoader.OnLoadedListener() {
                        @Override
                        public void onLoad(Object tag,
                                           final String path, final int ref, final Bitmap srcBm) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onHeadLoaded(relId, ref, srcBm);
                                }
                            });
                        }

                        @Override
                        public void onProgress(String path, int progress, int max) {
                        }
                    };
                    // The same listener is passed as both tag and callback; the tag is what
                    // loadCancel receives later to stop this request.
                    bm = engine.getImageLoader().getImageThumbnail(filePath, url,
                            iWidth,
                            iHeight, 2,
                            fid, relItem.imageLoaderTag, relItem.imageLoaderTag);
                    // A non-null return means the thumbnail was already cached and the callback is
                    // not waited for; null means a load is pending.
                    if (bm != null) {
                        relItem.state = 2;
                    } else {
                        relItem.state = 1;
                    }
                }
                return bm;
            } else {
                // An empty avatar is settled at once: state 1 followed by onHeadLoaded with a null
                // bitmap moves the row to state 3, so it is not requested again.
                relItem.state = 1;
                onHeadLoaded(rid, 0, null);
            }
        }
        return null;
    }

    /**
     * Applies a finished load to the row with this relative ID, but only while that row is still
     * waiting (state 1), so results for cancelled or replaced rows are dropped.
     */
    private void onHeadLoaded(long rid, int ref, Bitmap bm) {
        if (!isDestroyed) {
            if (items != null && listView != null) {
                for (int i = 0; i < items.size(); i++) {
                    Common.Item item = items.get(i);
                    if (item != null && item.type == TYPE_RELATIVE) {
                        RelaListItem.RelaListRelItem relItem = (RelaListItem.RelaListRelItem) item;
                        Relative relative = relItem.relative;
                        if (relative != null && relative.getID() != null &&
                                relative.getID() == rid) {
                            // Rows with any other state have already been settled or cancelled, so
                            // the bitmap is ignored.
                            if (relItem.state == 1) {
                                int firstPos = listView.getFirstVisiblePosition();
                                int visibleCnt = listView.getChildCount();
                                int headerViewCount = listView.getHeaderViewsCount();
                                relItem.imageLoaderTag = null;
                                if (bm != null) {
                                    relItem.state = 2;
                                    // Only an on-screen row's view is updated directly, e.g.
                                    // firstPos 3, no headers and 5 children cover items 3 to 7,
                                    // and item 5 maps to child 2; rows off screen get the bitmap
                                    // from the adapter when they are bound.
                                    if (i >= firstPos - headerViewCount &&
                                            i < firstPos - headerViewCount + visibleCnt) {
                                        // The child index is relative to the first visible
                                        // position, because ListView keeps children only for rows
                                        // on screen.
                                        View itemView = listView.getChildAt(i -
                                                firstPos + headerViewCount);
                                        if (itemView instanceof RelaListItemView) {
                                            RelaListItemView rView =
                                                    (RelaListItemView) itemView;
                                            boolean isMan = Utils.isMan(relative);
                                            rView.setHeadIcon(bm, isMan);
                                        }
                                    }
                                } else {
                                    // A null bitmap marks the row as failed, and loadVisibleImages
                                    // then requests it again the next time it is on screen.
                                    relItem.state = 3;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests heads for rows on screen and releases rows that are off screen; it runs on resume
     * and whenever scrolling stops.
     */
    private void loadVisibleImages() {
        if (listView != null && items != null) {
            int firstPos = listView.getFirstVisiblePosition();
            int visibleCnt = listView.getChildCount();
            int headerViewCount = listView.getHeaderViewsCount();
            for (int i = 0; i < items.size(); i++) {
                Common.Item item = items.get(i);
                if (item != null && item.type == TYPE_RELATIVE) {
                    RelaListItem.RelaListRelItem rItem = (RelaListItem.RelaListRelItem) item;
                    // The window is the same header-adjusted range that onHeadLoaded uses.
                    if (i >= firstPos - headerViewCount &&
                            i < firstPos - headerViewCount + visibleCnt) {
                        // Rows not already waiting are asked again, which is cheap for loaded rows
                        // if the loader's cache holds the thumbnail.
                        if (rItem.state != 1) {
                            loadHeadIcon(rItem);
                        }
                    } else {
                        // Off-screen waiting rows are cancelled; if the cancel fails they stay in
                        // state 1, so a late result is still accepted.
                        if (rItem.state == 1) {
                            ImageLoader loader = BTEngine.singleton().getImageLoader();
                            if (loader.loadCancel(rItem.imageLoaderTag)) {
                                rItem.state = 0;
                                rItem.imageLoaderTag = null;
                            }
                        } else {
                            rItem.imageLoaderTag = null;
                            rItem.state = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs before each list swap; it cancels loads for rows about to be dropped, and rows whose
     * cancel fails keep their tag and state 1.
     */
    private void cancelPendingImages() {
        if (items != null) {
            ImageLoader loader = BTEngine.singleton().getImageLoader();
            for (int i = 0; i < items.size(); i++) {
                Common.Item item = items.get(i);
                if (item != null && item.type == TYPE_RELATIVE) {
                    RelaListItem.RelaListRelItem rItem = (RelaListItem.RelaListRelItem) item;
                    // Rows not waiting just drop the listener reference.
                    if (rItem.state == 1) {
                        if (loader.loadCancel(rItem.imageLoaderTag)) {
                            rItem.state = 0;
                            rItem.imageLoaderTag = null;
                        }
                    } else {
                        rItem.imageLoaderTag = null;
                    }
                }
            }
        }
    }

    /**
     * Handles the return from the edit screen opened in setupTitleBar and always finishes on
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {
        super.onActivityResult(requestCode, resultCode, in);
        if (resultCode == RESULT_OK) {
            if (requestCode == CommonUI.REQUEST_CODE_TO_SELECT_PRIVACY) {
                boolean backSelected = false;
                if (in != null) {
                    backSelected = in.getBooleanExtra("selected_family_back", false);
                }
                // A plain back from the edit screen ends this screen with no result, while a real
                // edit passes that screen's Intent up unchanged.
                if (!backSelected) {
                    setResult(RESULT_OK, in);
                }
                finish();
            }
        }
    }

    /**
     * Adapter that reads the outer `items` list directly, so the outer class must call
     * notifyDataSetChanged or updateAdapter after changing it.
     */
    class RelativeSelectAdapter extends BaseAdapter {

        private Context context;

        public RelativeSelectAdapter(Context context) {
            this.context = context;
        }

        /**
         * Visibility mode turns off every row, which also blocks the item click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            if (isFromSecretTip) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return (items == null || position < 0 || position >= items.size()) ? null : items.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Returns the item's type code, which has to stay below getViewTypeCount for view
         * recycling to work.
         */
        @Override
        public int getItemViewType(int position) {
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        /**
         * Two recyclable layouts, one for relative rows and one for the more row.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Builds a row view, or reuses a recycled one of the same type, then binds it; binding a
         * relative row may start its head icon load through loadHeadIcon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Common.Item item = (Common.Item) getItem(position);
            View itemView = null;
            if (item != null) {
                if (convertView == null) {
                    if (item.type == TYPE_RELATIVE) {
                        itemView = new RelaListItemView(context);
                    } else {
                        itemView = LayoutInflater.from(context).inflate(R.layout.list_more, parent, false);
                        Common.MoreItemHolder holder = new Common.MoreItemHolder();
                        holder.progressBar = itemView.findViewById(R.id.more_item_progress);
                        itemView.setTag(holder);
                    }
                } else {
                    itemView = convertView;
                }
                // Exceptions from binding and icon loading are swallowed, so a failure leaves the
                // row partly bound instead of crashing the list.
                if (item.type == TYPE_RELATIVE) {
                    RelaListItem.RelaListRelItem relItem = (RelaListItem.RelaListRelItem) item;
                    try {
                        ((RelaListItemView) itemView).setPosition(position);
                        ((RelaListItemView) itemView).setSelectInfo(relItem);
                        Bitmap bm = loadHeadIcon(relItem);
                        boolean isMan = Utils.isMan(relItem.relative);
                        ((RelaListItemView) itemView).setHeadIcon(bm, isMan);
                    } catch (Exception e) {
                    }
                    // Only the first row shows the top divider; every other row hides it because a
                    // recycled view may still have it on.
                    if (position == 0) {
                        ((RelaListItemView) itemView).setTopDividerVisible(true);
                    } else {
                        ((RelaListItemView) itemView).setTopDividerVisible(false);
                    }
                    // Visibility mode hides the select marker, since its rows can't be toggled.
                    if (isFromSecretTip) {
                        ((RelaListItemView) itemView).setSelectTvVisible(false);
                    } else {
                        ((RelaListItemView) itemView).setSelectTvVisible(true);
                    }
                } else {
                    // The more row reads `loading` to show or hide its progress bar.
                    Common.MoreItemHolder holder = (Common.MoreItemHolder) itemView.getTag();
                    if (holder != null) {
                        if (loading) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return itemView;
        }
    }
}
