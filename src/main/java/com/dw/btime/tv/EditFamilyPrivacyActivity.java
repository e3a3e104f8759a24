/*
 * Lets the user choose which relatives of one baby may see an activity, shown as a grid of
 * relative tiles followed by an add tile and, when any relative is listed, a delete tile. onCreate
 * reads the baby id and any uid strings passed in the intent. loadRelatives builds the shared
 * items list from those strings or from the per-baby visible list kept in Config, and
 * RelativeAdapter draws it. The add tile opens RelativeSelectListActivity, whose result is merged
 * by applySelectedRelatives; the delete tile switches to a mode where tapping a relative removes
 * it. OK either returns uid strings to the caller or writes the list to Config, while avatars load
 * lazily for visible tiles and track a per-item state.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper.OnMessageListener;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.ImageLoader.OnLoadedListener;
import com.dw.btime.tv.TitleBar.OnCancelListener;
import com.dw.btime.tv.TitleBar.OnConfirmListener;
import com.dw.btime.tv.TitleBar.OnOkListener;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.BTDialog.OnDlgClickListener;
import com.dw.btime.view.Common.Item;
import com.dw.btime.view.RelaListItem.RelaListRelItem;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditFamilyPrivacyActivity extends BaseActivity implements OnScrollListener{
    /**
     * Tile kinds stored in Item.type: a relative, the trailing add tile and the trailing delete
     * tile; each RelaListRelItem is constructed with one of these.
     */
    public static final int TYPE_RELA_VIEW             = 0;
    public static final int TYPE_ADD_VIEW              = 1;
    public static final int TYPE_DEL_VIEW              = 2;
    
    /**
     * Checked in saveRelatives before the current user's own uid is appended, so at most 33 uids
     * can be saved in total.
     */
    public static final int MAX_RELATIVE_COUNT         = 32;
    
    private TitleBar titleBar;
    private GridView gridView;
    private RelativeAdapter adapter;
    private long babyId;
    /**
     * Set in onDestroy so that image callbacks reaching updateAvatar after teardown do nothing.
     */
    private boolean destroyed = false;
    /**
     * True while the grid is in delete mode: relative tiles show the delete badge and a tap
     * removes them. Only RelativeAdapter.setEditMode assigns it.
     */
    private boolean editMode = false;
    private View progressView;
    /**
     * Grid model shared by the adapter, both loaders, the tap handler and the mode switches.
     * Outside delete mode it ends with an add tile, plus a delete tile when relatives are present.
     * In delete mode it holds only relative tiles.
     */
    private List<Item> items;
    /**
     * True during touch scroll or fling; onResume skips avatar loading while it is set.
     */
    private boolean scrolling = false;
    /**
     * Taken from the intent and echoed back in the result that saveRelatives builds for the Config
     * path.
     */
    private boolean pressEdit = false;
    /**
     * Selects the data path: when true the selection comes in and goes out as intent uid strings,
     * otherwise it is read from and written to Config.
     */
    private boolean fromNewActivity = false;
    /**
     * When true, onCreate opens the relative picker at once; the flag is also forwarded to the
     * picker.
     */
    private boolean isSelectedFamily = false;
    /**
     * Set when the picker returns a non-empty selection. It makes cancel and back ask whether to
     * save, and stops relative-list refreshes from rebuilding the grid.
     */
    private boolean changed = false;
    
    //选中的亲人
    private ArrayList<String> selectedTimes = null;
    /**
     * Extras are read before any UI is built because setupTitleBar and loadRelatives depend on
     * them; "bid" defaults to 0 when absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        babyId = getIntent().getLongExtra("bid", 0);
        pressEdit = getIntent().getBooleanExtra("press_edit", false);
        fromNewActivity = getIntent().getBooleanExtra("from_new_activity", false);
        selectedTimes = getIntent().getStringArrayListExtra("selected_time");
        isSelectedFamily = getIntent().getBooleanExtra("isselectedfamily", false);
        setContentView(R.layout.edit_family_privacy);
        
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.edit_privacy_family_title);
        progressView = findViewById(R.id.progress);

        setupTitleBar();

        // A tap on the content area outside the grid leaves delete mode through enterEditMode.
        findViewById(R.id.content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGridItemClick(parent, view, position, id);
            }
        });

        //new Activity的点击事件过来的，需要一次获取到所有的亲人，用于供用户选择
        if(fromNewActivity){
            // The new-activity flow always requests a fresh relative list. The spinner shows only
            // when the cached list is missing or empty, or when its size disagrees with the baby's
            // relative count (for example a count of 5 against 3 cached). The reply is handled by
            // the "/baby/relative/list/get" receiver.
            BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
            BabyData baby = babyMgr.getBaby(babyId);
            int total = 0;
            if(baby != null && baby.getRelativesNum() != null){
                total = baby.getRelativesNum();
            }
            List<Relative> relatives = babyMgr.getRelativeList(babyId);
            if(relatives == null || relatives.isEmpty() || (total > 0 && relatives != null && total != relatives.size())){
                setProgressVisible(true);
                babyMgr.refreshRelativeList(babyId, false);
            }else{
                setProgressVisible(false);
                babyMgr.refreshRelativeList(babyId, false);
            }
        }
        // Builds the grid from cached data right away; a later refresh reply rebuilds it only if
        // the user has not changed anything yet.
        loadRelatives(selectedTimes);
        
        //如果亲人选择已经为全部亲人，则进入编辑界面（选择全部亲人的界面）
        if(isSelectedFamily){
            // This runs after loadRelatives so that the picker receives the uids already in the
            // grid.
            openRelativeSelect();
        }
    }
    
    /**
     * Must be called after every change to editMode. In delete mode there is no left tool and the
     * confirm button returns to normal mode. Otherwise cancel asks about saving when changed is
     * set, and OK saves.
     */
    private void setupTitleBar() {
        if (editMode) {
            titleBar.setLeftTool(-1);
            titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
            titleBar.setOnConfirmListener(new OnConfirmListener() {
                @Override
                public void onConfirm(View view) {
                    enterEditMode();
                }
            });
        }else{
            titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
            titleBar.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(View v) {
                    if(changed){
                        showSaveDialog();
                    }else{
                        exitWithResult();
                    }
                }
            });
            titleBar.setRightTool(TitleBar.TOOL_OK);
            titleBar.setOnOkListener(new OnOkListener() {
                @Override
                public void onOk(View v) {
                    saveRelatives(pressEdit);
                }
            });
        }
    }
    
    /**
     * Leaves without saving. If uid strings were passed in and the grid now holds a different
     * number of relatives, the current uids are returned with RESULT_OK so the caller sees the
     * removals: for example, 3 passed in and 2 left returns those 2. When no strings were passed
     * in, or the count is the same, no result is set.
     */
    private void exitWithResult(){
        if(selectedTimes != null && selectedTimes.size() > 0){
            ArrayList<Long> uids = getSelectedUids();
            long count = (uids != null) ? uids.size() : 0;
            if(count != selectedTimes.size()){
                ArrayList<String> selectTimes = new ArrayList<String>();
                if(uids != null && !uids.isEmpty()){
                    for(int i=0;i<uids.size();i++){
                        Long uid = uids.get(i);
                        if(uid != null){
                            selectTimes.add(String.valueOf(uid));
                        }
                    }
                }
                if(selectTimes != null){
                    Intent intent = new Intent();
                    intent.putExtra("selected_time", selectTimes);
                    setResult(RESULT_OK, intent);
                }
            }
        }
        finish();
    }
    
    /**
     * "Save" runs saveRelatives with the launch press_edit flag; "not save" takes the exit path
     * that applies no edits.
     */
    private void showSaveDialog(){
        BTDialog.showCommonDialog(this,
                R.string.str_prompt,
                R.string.str_save_this_edit,
                null,
                false,
                R.string.str_save,
                R.string.str_not_save,
                new OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        saveRelatives(pressEdit);
                    }
                    
                    @Override
                    public void onNegativeClick() {
                        exitWithResult();
                    }
                });
    }
    
    /**
     * Walks items in grid order, skipping add and delete tiles and relatives without a UID. It
     * returns null rather than an empty list when nothing qualifies.
     */
    private ArrayList<Long> getSelectedUids(){
        ArrayList<Long> uids = null;
        if(items != null){
            for(int i=0;i<items.size();i++){
                Item item = items.get(i);
                if(item == null || item.type != TYPE_RELA_VIEW){
                    continue;
                }
                RelaListRelItem rel = (RelaListRelItem) item;
                if(rel.relative == null || rel.relative.getUID() == null){
                    continue;
                }
                if(uids == null){
                    uids = new ArrayList<Long>();
                }
                uids.add(rel.relative.getUID());
            }
        }
        return uids;
    }
    
    /**
     * More than MAX_RELATIVE_COUNT picks shows a tip and keeps the screen open. Otherwise a
     * non-empty list gets the current user's uid appended, so the user is among the saved uids; an
     * empty or null selection stays that way.
     */
    private void saveRelatives(boolean press_edit){
        ArrayList<Long> uids = getSelectedUids();
        if(uids != null && uids.size() > MAX_RELATIVE_COUNT){
            CommonUI.showTipInfo(this, getResources().getString(R.string.str_add_new_privacy_edit_family_count, MAX_RELATIVE_COUNT));
        }else{
            if(uids != null && !uids.isEmpty()){
                uids.add(BTEngine.singleton().getUserMgr().getUID());
            }
            
            // In this flow a result is always set, possibly with an empty list, and nothing is
            // written to Config.
            if(fromNewActivity){//新增的，点击图标按钮进入编辑界面，直接save后，把uid列表返回前一个界面
                ArrayList<String> selectTimes = new ArrayList<String>();
                if(uids != null && !uids.isEmpty()){
                    for(int i=0;i<uids.size();i++){
                        Long uid = uids.get(i);
                        if(uid != null){
                            selectTimes.add(String.valueOf(uid));
                        }
                    }
                }
                if(selectTimes != null){
                    Intent intent = new Intent();
                    intent.putExtra("selected_time", selectTimes);
                    setResult(RESULT_OK, intent);
                }
            }else{
                // In the Config flow the list is stored and a result carrying is_edited is set
                // only when it differs from the stored one. An unchanged selection finishes with
                // no result.
                if(isSelectionChanged(uids)){
                    Config config = BTEngine.singleton().getConfig();
                    config.setActVisibleList(babyId, uids);
                    Intent intent = new Intent();
                    intent.putExtra("is_edited", true); 
                    intent.putExtra("press_edit", press_edit);
                    setResult(RESULT_OK, intent);
                }
            }
            finish();
        }
    }
    
    /**
     * Null and empty count as equal, different sizes count as changed, and equal sizes are
     * compared after sorting. For example, [7,3] against stored [3,7] sorts both to [3,7] and
     * reports no change. Sorting reorders the lists passed in, including the one returned by
     * Config.
     */
    private boolean isSelectionChanged(ArrayList<Long> uids){
        boolean changed = false;
        Config config = BTEngine.singleton().getConfig();
        ArrayList<Long> config_uids = config.getActVisibleList(babyId);
        if((uids == null || uids.isEmpty()) && (config_uids == null || config_uids.isEmpty())){
            //none changed
        }else if(uids == null || uids.isEmpty()){
            changed = true;
        }else if(config_uids == null || config_uids.isEmpty()){
            changed = true;
        }else if(uids.size() != config_uids.size()){
            changed = true;
        }else{
            Collections.sort(uids);
            Collections.sort(config_uids);
            for(int i=0; i<uids.size(); i++){
                if(!uids.get(i).equals(config_uids.get(i))){
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }
    
    /**
     * In delete mode, items holds only relative tiles, so position indexes it directly. Removing
     * the last relative leaves delete mode, which restores the add tile. Outside delete mode, a
     * relative tap opens RelativeInfo, the add tile opens the picker, and the delete tile switches
     * to delete mode.
     */
    private void onGridItemClick(AdapterView<?> parent, View view, int position, long id){
        if(adapter == null){
            return;
        }
        if (adapter.getItem(position) != null) {
            Item item = (Item) adapter.getItem(position);
            if(item.type == TYPE_RELA_VIEW){
                if(editMode){
                    if(items != null){
                        items.remove(position);
                        if(items.isEmpty()){
                            enterEditMode();
                        }else{
                            adapter.notifyDataSetChanged();
                        }
                    }
                }else{
                    RelaListRelItem rt = (RelaListRelItem) item;
                    Relative relative = rt.relative;
                    if (relative != null) {
                        Intent intent = new Intent(this, RelativeInfo.class);
                        intent.putExtra("bid", babyId);
                        intent.putExtra("uid", relative.getUID());
                        intent.putExtra("from_privacy", true);
                        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_INFO);
                    }
                }
            }else if(item.type == TYPE_ADD_VIEW){
                openRelativeSelect();
            }else if(item.type == TYPE_DEL_VIEW){
                exitEditMode();
            }
        }
    }
    
    /**
     * Passes the uids currently in the grid (possibly null) as strings; the reply comes back
     * through onActivityResult with REQUEST_CODE_TO_SELECT_RELATIVE.
     */
    private void openRelativeSelect(){
        Intent intent = new Intent(this, RelativeSelectListActivity.class);
        intent.putExtra("bid", babyId);
        ArrayList<String> list = getSelectedUidStrings();
        intent.putStringArrayListExtra("selected_time", list);
        intent.putExtra("from_new_activity", fromNewActivity);
        intent.putExtra("isselectedfamily", isSelectedFamily);
        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_SELECT_RELATIVE);
    }
    
    /**
     * Same walk as getSelectedUids, but it produces decimal strings, the form used by the
     * "selected_time" extras.
     */
    private ArrayList<String> getSelectedUidStrings(){
        ArrayList<String> uids = null;
        if(items != null){
            for(int i=0;i<items.size();i++){
                Item item = items.get(i);
                if(item == null || item.type != TYPE_RELA_VIEW){
                    continue;
                }
                RelaListRelItem rel = (RelaListRelItem) item;
                if(rel.relative == null || rel.relative.getUID() == null){
                    continue;
                }
                if(uids == null){
                    uids = new ArrayList<String>();
                }
                uids.add(String.valueOf(rel.relative.getUID().longValue()));
            }
        }
        return uids;
    }
    
    /**
     * Switches into delete mode by stripping the add and delete tiles, then setting editMode
     * through the adapter. It iterates backwards so each removal does not shift indices still to
     * be visited. If delete mode is already on, only the title bar is refreshed.
     */
    private void exitEditMode() {
        if (!editMode) {
            if (adapter != null) {
                if(items == null){
                    items = new ArrayList<Item>();
                }
                for(int i=items.size()-1;i>=0;i--){
                    Item item = items.get(i);
                    if(item.type == TYPE_ADD_VIEW || item.type == TYPE_DEL_VIEW){
                        items.remove(i);
                    }
                }
                adapter.setEditMode(true);
            }
        }
        setupTitleBar();
    }

    /**
     * Returns to normal mode by appending the add tile, plus the delete tile when relatives
     * remain, before clearing editMode. Calling it outside delete mode only refreshes the title
     * bar.
     */
    private void enterEditMode() {
        if (editMode) {
            if (adapter != null) {
                if(items == null){
                    items = new ArrayList<Item>();
                }
                if(items.isEmpty()){
                    RelaListRelItem rt = new RelaListRelItem(TYPE_ADD_VIEW);
                    items.add(rt);
                }else{
                    RelaListRelItem rt = new RelaListRelItem(TYPE_ADD_VIEW);
                    items.add(rt);
                    rt = new RelaListRelItem(TYPE_DEL_VIEW);
                    items.add(rt);
                }
                adapter.setEditMode(false);
            }
        }
        setupTitleBar();
    }

    /**
     * Replaces items with a freshly built list. In the new-activity flow uids are parsed from the
     * given strings (a non-numeric string throws NumberFormatException); otherwise they come from
     * Config. Each uid is resolved against the cached relatives, and uids with no cached relative
     * are dropped, so the grid can be shorter than the uid list.
     */
    private void loadRelatives(ArrayList<String> selectedAccountTimes){
        BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
        Config config = BTEngine.singleton().getConfig();
        ArrayList<Long> uids = null;
        if(fromNewActivity){//来自新增活动的点击请求, uids从传过来的账号中获取到
            ArrayList<String> accountTimes = selectedAccountTimes;
            if(accountTimes != null){
                for(int i=0;i<accountTimes.size();i++){
                    String time = accountTimes.get(i);
                    if(!TextUtils.isEmpty(time)){
                        if(uids == null){
                            uids = new ArrayList<Long>();
                        }
                        uids.add(Long.valueOf(time));
                    }
                }
            }
        }else{
            uids = config.getActVisibleList(babyId);
        }
        if(uids != null && !uids.isEmpty()){
            //移除自己
            long uid = BTEngine.singleton().getUserMgr().getUID();
            for(int i=0;i<uids.size();i++){
                Long time = uids.get(i);
                if(time != null && time == uid){
                    uids.remove(i);
                    break;
                }
            }
        }
        List<Relative> relatives = babyMgr.getRelativeList(babyId);
        List<Item> list = new ArrayList<Item>();
        if(uids != null){
            for(int i=0;i<uids.size();i++){
                Relative relative = findRelativeByUid(relatives, uids.get(i).longValue());
                if(relative != null){
                    RelaListRelItem rt = null;
                    // An old tile for the same relative id is removed from the previous items
                    // list; either way the new list gets a new tile with the default load state.
                    if(items != null){
                        long rid = (relative.getID() != null) ? relative.getID().longValue() : 0;
                        for(int j=0;j<items.size();j++){
                            Item item = items.get(j);
                            if(item != null && item.type == TYPE_RELA_VIEW){
                                Relative rel = ((RelaListRelItem)item).relative;
                                if(rel != null && rel.getID() != null && 
                                        rel.getID().longValue() == rid){
                                    rt = new RelaListRelItem(TYPE_RELA_VIEW);
                                    rt.relative = relative;
                                    items.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    if(rt == null){
                        rt = new RelaListRelItem(TYPE_RELA_VIEW);
                        rt.relative = relative;
                    }
                    list.add(rt);
                }
            }
        }
        // An empty grid gets only the add tile, since the delete tile would have nothing to
        // remove.
        if(list.isEmpty()){
            RelaListRelItem rt = new RelaListRelItem(TYPE_ADD_VIEW);
            list.add(rt);
        }else{
            RelaListRelItem rt = new RelaListRelItem(TYPE_ADD_VIEW);
            list.add(rt);
            rt = new RelaListRelItem(TYPE_DEL_VIEW);
            list.add(rt);
        }
        // The adapter is created on the first call only; after that items is swapped and the
        // adapter notified.
        items = list;
        cancelAvatarLoads();
        if(adapter == null){
            adapter = new RelativeAdapter(this);
            gridView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Merges the picker's uid strings: add and delete tiles are stripped, each resolvable uid is
     * appended as a new tile after the existing ones, and the trailing tiles are added back. A
     * null list leaves items untouched but still refreshes the adapter.
     */
    private void applySelectedRelatives(ArrayList<String> selectedAccountTimes){
        ArrayList<String> accountTimes = selectedAccountTimes;
        if(accountTimes != null){
            if(items == null){
                items = new ArrayList<Item>();
            }
            for(int i=items.size()-1;i>=0;i--){
                Item item = items.get(i);
                if(item.type == TYPE_ADD_VIEW || item.type == TYPE_DEL_VIEW){
                    items.remove(i);
                }
            }
            BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
            List<Relative> relatives = babyMgr.getRelativeList(babyId);
            for(int i=0;i<accountTimes.size();i++){
                String time = accountTimes.get(i);
                if(TextUtils.isEmpty(time)){
                    continue;
                }
                Relative relative = findRelativeByUid(relatives, Long.valueOf(time).longValue());
                if(relative != null){
                    RelaListRelItem rt = new RelaListRelItem(TYPE_RELA_VIEW);
                    rt.relative = relative;
                    items.add(rt);
                }
            }
            if(items.isEmpty()){
                RelaListRelItem rt = new RelaListRelItem(TYPE_ADD_VIEW);
                items.add(rt);
            }else{
                RelaListRelItem rt = new RelaListRelItem(TYPE_ADD_VIEW);
                items.add(rt);
                rt = new RelaListRelItem(TYPE_DEL_VIEW);
                items.add(rt);
            }
        }
        cancelAvatarLoads();
        if(adapter == null){
            adapter = new RelativeAdapter(this);
            gridView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Linear search for the first relative with a matching UID; returns null when the list is null
     * or has no match.
     */
    private Relative findRelativeByUid(List<Relative> relatives, long relativeUid){
        if(relatives != null){
            for(int i=0;i<relatives.size();i++){
                Relative relative = relatives.get(i);
                if(relative == null || relative.getUID() == null){
                    continue;
                }
                if(relative.getUID().longValue() == relativeUid){
                    return relative;
                }
            }
        }
        return null;
    }
    
    /**
     * Only successful picker results are handled. "selected_family_back" finishes immediately
     * without setting a result here; any other reply is merged, and it marks changed only when it
     * is non-empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK || requestCode != CommonUI.REQUEST_CODE_TO_SELECT_RELATIVE){
            return;
        }
        if(data != null){
            boolean selectFamily = data.getBooleanExtra("selected_family_back", false);
            if(selectFamily){
                finish();
            }else{
                ArrayList<String> selectedTimes = data.getStringArrayListExtra("selected_time");
                if(selectedTimes != null && selectedTimes.size() > 0){
                    changed = true;
                }
                applySelectedRelatives(selectedTimes);
            }
        }
    }
    
    /**
     * Resumes loading avatars for visible tiles unless a scroll is still in progress.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!scrolling) {
            loadVisibleAvatars();
        }
    }

    /**
     * Idle triggers avatar loading for the visible range; touch scroll and fling only set the
     * flag, so loads are deferred until the grid settles.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState){
        case OnScrollListener.SCROLL_STATE_IDLE:     // 空闲状态
            scrolling = false;
            loadVisibleAvatars();
            break;
            
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  // 触屏滚动
            scrolling = true;
            break;
            
        case OnScrollListener.SCROLL_STATE_FLING:    // 滑翔状态
            scrolling = true;
            break;
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    
    /**
     * Refresh reply: the spinner is always hidden. The grid is rebuilt from the launch uid strings
     * only when the reply is OK and the user has not changed the selection, so picker edits are
     * not overwritten.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/baby/relative/list/get", new OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                setProgressVisible(false);
                if(isMessageOK(msg) && !changed){
                    loadRelatives(selectedTimes);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if(adapter != null){
            adapter = null;
        }
        if (items != null) {
            items.clear();
        }
    }
    
    /**
     * Back leaves delete mode first; otherwise it behaves like the cancel button. It returns false
     * in every case.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(editMode){
                enterEditMode();
            }else if(changed){
                showSaveDialog();
            }else{
                exitWithResult();
            }
        }
        return false;
    }

    /**
     * Cached child views of one grid cell, stored as the convertView tag.
     */
    class ViewHolder {
        ImageView ivHead;
        ImageView ivDelete;
        TextView tvNick;
    }
    
    private void setProgressVisible(boolean visible) {
        if (visible) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reads the outer items list directly, so any change to items must be followed by
     * notifyDataSetChanged.
     */
    class RelativeAdapter extends BaseAdapter {
        private Context context;
        
        public RelativeAdapter(Context context) {
            this.context = context;
        }
        
        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Positions past the end return null instead of throwing.
         */
        @Override
        public Object getItem(int position) {
            return (items == null || position >= items.size()) ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles cells through ViewHolder. Relative tiles show the title (blank when empty),
         * show the delete badge only in delete mode, and show the avatar or a default image. Add
         * and delete tiles hide the badge; their label is GONE at position 0 (the lone add tile),
         * otherwise INVISIBLE, which keeps the label's space.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.edit_family_grid_item, null);
                holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
                holder.tvNick = (TextView) convertView.findViewById(R.id.tv_nick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RelaListRelItem rt = (RelaListRelItem) getItem(position);
            if (rt != null) {
                if (rt.type == TYPE_RELA_VIEW) {
                    if (rt.relative != null) {
                        if (!TextUtils.isEmpty(rt.relative.getTitle())) {
                            holder.tvNick.setText(rt.relative.getTitle());
                        } else {
                            holder.tvNick.setText("");
                        }
                    }
                    holder.tvNick.setVisibility(View.VISIBLE);
                    if (editMode) {
                        holder.ivDelete.setVisibility(View.VISIBLE);
                    } else {
                        holder.ivDelete.setVisibility(View.GONE);
                    }
                    
                    Bitmap bitmap = loadAvatar(rt);
                    if(bitmap != null){
                        holder.ivHead.setImageBitmap(bitmap);
                    }else{
                        holder.ivHead.setImageResource(R.drawable.ic_relative_default_f);
                    }
                } else if (rt.type == TYPE_ADD_VIEW || rt.type == TYPE_DEL_VIEW) {
                    if(position == 0){
                        holder.tvNick.setVisibility(View.GONE);
                    }else{
                        holder.tvNick.setVisibility(View.INVISIBLE);
                    }
                    holder.ivDelete.setVisibility(View.GONE);
                    if(rt.type == TYPE_ADD_VIEW){
                        holder.ivHead.setImageResource(R.drawable.btn_appitem_add);
                    }else if(rt.type == TYPE_DEL_VIEW){
                        holder.ivHead.setImageResource(R.drawable.btn_appitem_remove);
                    }
                }
            }
            return convertView;
        }
        
        /**
         * The only place editMode changes; notifying makes every visible cell redraw its badge.
         */
        public void setEditMode(boolean editMode) {
            EditFamilyPrivacyActivity.this.editMode = editMode;
            notifyDataSetChanged();
        }
    }
    
    // Item state: 0 idle, 1 loading, 2 loaded, 3 failed
    private Bitmap loadAvatar(RelaListRelItem rt){
        // The current user's own tile takes its avatar from the profile in UserMgr; other tiles
        // use the relative's avatar field.
        Relative relative = rt.relative;
        if(relative == null){
            return null;
        }
        long rid = (relative.getID() != null) ? relative.getID().longValue() : 0;
        String avatar = null;
        if(relative.getUID() != null && relative.getUID().longValue() == BTEngine.singleton().getUserMgr().getUID()){
            UserData userData = BTEngine.singleton().getUserMgr().getMyUserData();
            if(userData != null){
                avatar = userData.getAvatar();
            }
        }else{
            avatar = relative.getAvatar();
        }
        
        Bitmap bitmap = null;
        // An avatar containing "http" is a remote image, cached locally under
        // Config.getSnsFilePath() as the MD5 of uid plus avatar, or as uid.jpg if hashing fails.
        // Any other avatar is parsed as FileData JSON; a parse failure returns null, and
        // getFitInImageUrl yields thumb and full URLs as ret[0] and ret[1].
        if(!TextUtils.isEmpty(avatar)){
            int width = getResources().getDimensionPixelSize(R.dimen.edit_family_thumb_width);
            int height = getResources().getDimensionPixelSize(R.dimen.edit_family_thumb_height);
            
            String url = null;
            String thumbUrl = null;
            long fid = 0;
            if(avatar.contains("http")){
                String filename = null;
                try {
                    MD5Digest md5 = new MD5Digest();
                    filename = md5.md5crypt(relative.getUID() + avatar);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                if(TextUtils.isEmpty(filename)){
                    filename = Config.getSnsFilePath() + File.separator + relative.getUID() + ".jpg";
                }else{
                    filename = Config.getSnsFilePath() + File.separator + filename + ".jpg";
                }
                url = filename;
                thumbUrl = avatar;
            }else{
                FileData fileData = null;
                Gson gson = GsonUtil.createGson();
                try {
                    fileData = gson.fromJson(avatar, FileData.class);
                }catch (Exception e) {
                }
                if(fileData == null){
                    return null;
                }
                fid = (fileData.getFid() != null) ? fileData.getFid() : 0;
                String[] ret = ImageUrlUtil.getFitInImageUrl(fileData, width, height, true, true);
                if(ret != null){
                    thumbUrl = ret[0];
                    url = ret[1];
                }
            }
            if(!TextUtils.isEmpty(url)){
                // A final copy of the relative id for the callback; updateAvatar finds the tile by
                // this id rather than by view position.
                final long rid1 = rid;
                OnLoadedListener listener = new OnLoadedListener(){
                    @Override
                    public void onLoad(Object key, String url, final int days, final Bitmap bitmap) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateAvatar(rid1, days, bitmap);
                            }
                        });
                    }
                    @Override
                    public void onProgress(String url, int days, int percent) {}
                };
                // The listener doubles as the cancel tag. A bitmap returned at once marks the tile
                // loaded (2); otherwise it is loading (1) and the callback later reaches
                // updateAvatar on the UI thread.
                rt.imageLoaderTag = listener;
                ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
                bitmap = imageLoader.getImageThumbnail(url, thumbUrl, width, height, 2, fid, listener, rt.imageLoaderTag);
                if(bitmap != null){
                    rt.state = 2;
                }else{
                    rt.state = 1;
                }
            }
        }else{
            // No avatar: the tile is marked loading, and the immediate null update marks it
            // failed, so the default image stays.
            rt.state = 1;
            updateAvatar(rid, 0, null);
        }
        return bitmap;
    }
    
    /**
     * Applies a finished load to the tile with the matching relative id, but only while that tile
     * is still loading, so results for cancelled or reset tiles are ignored. A null bitmap marks
     * the tile failed and leaves its image alone.
     */
    private void updateAvatar(long rid, int index, Bitmap bitmap){
        if(destroyed || items == null || gridView == null){
            return;
        }
        
        for(int i=0;i<items.size();i++){
            Item item = items.get(i);
            if(item == null || item.type != TYPE_RELA_VIEW){
                continue;
            }
            RelaListRelItem rt = (RelaListRelItem) item;
            Relative rela = rt.relative;
            if(rela == null || rela.getID() == null){
                continue;
            }
            long rid1 = rela.getID().longValue();
            if(rid1 == rid){
                if(rt.state == 1){
                    int first = gridView.getFirstVisiblePosition();
                    int count = gridView.getChildCount();
                    rt.imageLoaderTag = null;
                    if(bitmap != null){
                        rt.state = 2;
                    }else{
                        rt.state = 3;
                        return;
                    }
                    // Child views cover only the visible range, so the child index is i - first:
                    // with first 4 and tile 6, child 2 is updated. Exceptions from the view lookup
                    // are swallowed.
                    if(i >= first && i < first + count){
                        View view = gridView.getChildAt(i - first);
                        try {
                            ImageView ivHead = (ImageView) view.findViewById(R.id.iv_head);
                            ivHead.setImageBitmap(bitmap);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * For each relative tile: if it is on screen and not loading, its avatar is requested. An
     * off-screen tile that is loading is reset to idle only if loadCancel succeeds. Other
     * off-screen tiles drop their tag and go idle, so they are requested again once visible.
     */
    private void loadVisibleAvatars(){
        if(gridView == null || items == null){
            return;
        }
        int first = gridView.getFirstVisiblePosition();
        int count = gridView.getChildCount();
        
        for(int i=0;i<items.size();i++){
            Item item = items.get(i);
            if(item == null || item.type != TYPE_RELA_VIEW){
                continue;
            }
            RelaListRelItem rt = (RelaListRelItem) item;
            if(i >= first && i < first + count){
                if(rt.state != 1){
                    loadAvatar(rt);
                }
            }else{
                if(rt.state == 1){
                    ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
                    if(imageLoader.loadCancel(rt.imageLoaderTag)){
                        rt.imageLoaderTag = null;
                        rt.state = 0;
                    }
                }else{
                    rt.imageLoaderTag = null;
                    rt.state = 0;
                }
            }
        }
    }
    
    /**
     * Cancels in-flight loads for all relative tiles in items. A successful cancel resets the tile
     * to idle; a failed cancel keeps state 1 and its tag, so a later callback can still land.
     * Tiles that are not loading just drop their tag.
     */
    private void cancelAvatarLoads(){
        if(items == null){
            return;
        }
        ImageLoader imageLoader = BTEngine.singleton().getImageLoader();
        for(int i=0;i<items.size();i++){
            Item item = items.get(i);
            if(item == null || item.type != TYPE_RELA_VIEW){
                continue;
            }
            RelaListRelItem rt = (RelaListRelItem) item;
            if(rt.state == 1){
                if(imageLoader.loadCancel(rt.imageLoaderTag)){
                    rt.imageLoaderTag = null;
                    rt.state = 0;
                }
            }else{
                rt.imageLoaderTag = null;
            }
        }
    }
}
