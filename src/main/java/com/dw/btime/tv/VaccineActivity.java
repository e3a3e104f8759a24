/*
 * Shows one baby's vaccination schedule as a pull-to-refresh list, chosen by the "bid" extra.
 * onCreate draws cached records at once when they exist and asks VaccineMgr to refetch when there
 * are none or they look stale. Refresh and add results arrive as looper messages, and both lead to
 * loadVaccines. That method merges the baby's own records with the common schedule from config,
 * drops cancelled rows, sorts by due day and flags passed and current rows into the shared
 * vaccineItems field, which the inner adapter reads directly. Opening or adding an item starts
 * VaccineCellActivity for a result, and a RESULT_OK return reloads the list.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.vaccine.api.BabyVaccineItem;
import com.bravero.webser.vaccine.api.VaccineInfo;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.VaccineMgr;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.BTListView;
import com.dw.btime.view.Common;
import com.dw.btime.view.VaccineListItemView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class VaccineActivity extends BaseActivity {

    /**
     * Values of Common.VaccineItem.type: ITEM_COMMEN marks rows built from the common schedule,
     * ITEM_CUSTOM marks rows built from the baby's own vaccine records.
     */
    public static final int ITEM_COMMEN = 0;
    public static final int ITEM_CUSTOM = 1;

    private BTListView listView;
    private VaccineListAdapter adapter;
    private View progressView;
    private View emptyView;
    private boolean paused;
    /**
     * Rows the adapter shows. loadVaccines replaces this list on each load and reuses matching old
     * rows. It is null for a baby whose birthday passes Utils.isDueDate, which leads to the empty
     * view.
     */
    private List<Common.VaccineItem> vaccineItems;
    private long babyId = 0;
    /**
     * Set when a cell screen returns RESULT_OK or loadVaccines has to create a new custom row;
     * goBack then reports RESULT_OK to the caller.
     */
    private boolean dataChanged = false;
    /**
     * Set when loadVaccines auto-fills past vaccines, and cleared on the first later load that has
     * rows, which shows the init prompt once.
     */
    private boolean autoInitialized = false;
    private Date birthday;
    private BabyData baby = null;
    /**
     * Read from the "from_vacc_prompt" extra: 0 or 1 picks a delay prompt shown on resume, and -1
     * means no prompt. showDelayPrompt resets it to -1, so the prompt appears once.
     */
    private int delayPromptType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        babyId = getIntent().getLongExtra("bid", 0);
        delayPromptType = getIntent().getIntExtra("from_vacc_prompt", -1);

        baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        // Every schedule calculation needs the baby's birthday, so the screen closes before
        // inflating its layout. Because listView then stays null, onDestroy and loadVaccines are
        // guarded against it.
        if (baby == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }
        birthday = baby.getBirthday();
        final VaccineMgr vaccineMgr = BTEngine.singleton().getVaccineMgr();
        setContentView(R.layout.vaccine);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_vaccine_title);
        titleBar.setOnClickTitleListener(new TitleBar.OnClickTitleListener() {
            @Override
            public void onClickTitle(View view) {
                // Tapping the title jumps back to the first row.
                if (listView != null) {
                    listView.setSelection(0);
                }
            }
        });
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {

            @Override
            public void onBack(View v) {
                goBack();
            }
        });

        // The add button exists only when Utils.allowAddGrowth(baby) holds. For a baby not yet
        // born the button opens the birth-date dialog instead of the vaccine picker.
        if (Utils.allowAddGrowth(baby)) {
            titleBar.setRightTool(TitleBar.TOOL_ADD);
            titleBar.setOnAddListener(new TitleBar.OnAddListener() {
                @Override
                public void onAdd(View v) {
                    if (Utils.isDueDate(birthday)) {
                        showDueDateDialog();
                    } else {
                        showAddVaccineDialog();
                    }
                }
            });
        }

        progressView = findViewById(R.id.progress);

        emptyView = findViewById(R.id.empty);
        listView = (BTListView) findViewById(R.id.vaccine_list);
        listView.setonRefreshListener(new BTListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The fetch result comes back on "/vaccine/baby/data/get", and
                // handleBabyDataResult ends the refresh state there.
                vaccineMgr.refreshVaccineListByBid(babyId, true);
            }

            @Override
            public void onChanged() {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // The list has header views, so the header count is subtracted to turn the list
                // position into an index into vaccineItems.
                onVaccineItemClick((ListView) parent, view,
                        pos - listView.getHeaderViewsCount(), id);
            }
        });
        // With cached records, the list is drawn immediately and a refetch is started only when
        // the baby's vaccTime is null or newer than the time saved in config for this baby.
        // Without cached records, nothing is drawn until the refresh message arrives.
        List<BabyVaccineItem> tmp = vaccineMgr.getVaccineListByBid(babyId);
        if (tmp != null && tmp.size() > 0) {
            loadVaccines(false, true);
            long vaccTime = BTEngine.singleton().getConfig()
                    .getVaccTimeByBID(babyId);
            if (baby.getVaccTime() == null || baby.getVaccTime().getTime() > vaccTime) {
                vaccineMgr.refreshVaccineListByBid(babyId, true);
            }
        } else {
            vaccineMgr.refreshVaccineListByBid(babyId, true);
        }
    }

    /**
     * Shared by the title bar back button and the back key, so both report dataChanged the same
     * way.
     */
    private void goBack() {
        if (dataChanged) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @SuppressLint("SimpleDateFormat")
    private void showDueDateDialog() {
        // The dialog shows the due date in the app's date pattern. Its positive button opens
        // BabyInfoActivity with request code 23, and a RESULT_OK from that screen reloads the baby
        // in onActivityResult.
        SimpleDateFormat format = new SimpleDateFormat(CommonUI.getDataFormat(this));
        BTDialog.showCommonDialog(this, getString(R.string.str_prompt),
                getString(R.string.str_baby_due_date, format.format(birthday)), null,
                true, getString(R.string.str_baby_change_birth),
                getString(R.string.str_ok), new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        Intent intent = new Intent(VaccineActivity.this, BabyInfoActivity.class);
                        intent.putExtra("bid", babyId);
                        startActivityForResult(intent, 23);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is consumed. Any other key returns false so default handling
        // continues.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/vaccine/baby/data/get", new BTMessageLooper.OnMessageListener() {

            @Override
            public void onMessage(Message msg) {
                Bundle data = msg.getData();
                // The refresh message is acted on only when its bundle carries vacc_call_back set
                // to true. Unlike the add handler, it also runs while paused.
                boolean isOk = data.getBoolean("vacc_call_back", false);
                if (isOk) {
                    handleBabyDataResult(msg);
                }
            }
        });
        registerMessageReceiver("/vaccine/baby/item/add", new BTMessageLooper.OnMessageListener() {

            @Override
            public void onMessage(Message msg) {
                // Adds, including the auto-fill batch posted by loadVaccines, trigger a reload
                // without the baby fetch. The reload is skipped while the screen is paused.
                if (paused) {
                    return;
                }
                if (isMessageOK(msg)) {
                }
                loadVaccines(false, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Called on every resume. showDelayPrompt clears delayPromptType after the first display,
        // so later resumes show nothing.
        showDelayPrompt(delayPromptType);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A cell edit reloads without scrolling so the user keeps the position. Code 23 means
            // the birth date may have changed, so the baby and birthday are read again and the
            // reload allows auto-fill and scrolling.
            if (requestCode == CommonUI.REQUEST_CODE_VACCINE_CELL) {
                dataChanged = true;
                loadVaccines(false, false);
            } else if (requestCode == 23) {
                baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
                birthday = baby.getBirthday();
                loadVaccines(true, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter here also makes later loadVaccines calls return early, because
        // they check for a null listView.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        if (adapter != null) {
            adapter = null;
        }
    }

    private void showDelayPrompt(int type) {
        int prompt;
        // Only types 0 and 1 have a prompt. Any other value, including -1 after the first display,
        // returns without a dialog.
        switch (type) {
            case 0:
                prompt = R.string.str_vaccine_delay_prompt_1;
                delayPromptType = -1;
                break;
            case 1:
                prompt = R.string.str_vaccine_delay_prompt_2;
                delayPromptType = -1;
                break;
            default:
                return;
        }
        BTDialog.showCommonDialog(this, R.string.str_prompt, prompt, null,
                true, R.string.str_ok, 0, new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
    }

    /**
     * list all vaccines with state cancel
     */
    private List<VaccineInfo> getCancelledVaccineInfos(List<BabyVaccineItem> list) {
        // Returns null for null or empty input, and otherwise a list that may be empty. Records
        // without a status or vaccId are skipped, as are ids that Utils.getVaccineInfoById cannot
        // resolve.
        if (list == null || list.size() <= 0)
            return null;
        List<VaccineInfo> ret = new ArrayList<VaccineInfo>();
        for (int i = 0; i < list.size(); i++) {
            BabyVaccineItem b = list.get(i);
            if (b == null) continue;

            if (b.getStatus() == null || b.getVaccId() == null) continue;

            if (b.getStatus().intValue() == CommonUI.VaccineStatus.VACCINE_STATE_CANCEL) {
                VaccineInfo v = Utils.getVaccineInfoById(b.getVaccId());
                if (v != null) {
                    ret.add(v);
                }
            }
        }
        return ret;
    }

    private String getVaccineTitle(VaccineInfo info) {
        if (info == null) {
            return "";
        }
        // A positive dose count uses the str_vaccine_times format with the name and count, for
        // example a second dose. A null or zero count gives the bare name.
        if (info.getTimes() != null && info.getTimes() > 0) {
            return getResources().getString(R.string.str_vaccine_times,
                    info.getName(), info.getTimes());
        } else {
            return info.getName();
        }
    }

    private void showAddVaccineDialog() {
        VaccineMgr vaccineMgr = BTEngine.singleton().getVaccineMgr();
        // The picker offers the vaccines from Utils.getVaccineByType(true, ...) plus the vaccines
        // this baby has cancelled. Cancelled vaccines are hidden from the list, so this is where
        // they can be added again.
        final List<BabyVaccineItem> vaccineItems = vaccineMgr.getVaccineListByBid(babyId);
        List<VaccineInfo> allVaccineItems = Utils.getVaccineByType(true,
                BTEngine.singleton().getConfig().getVaccineList());
        List<VaccineInfo> cancel = getCancelledVaccineInfos(vaccineItems);
        final List<VaccineInfo> list = allVaccineItems == null ? new ArrayList<VaccineInfo>()
                : allVaccineItems;
        if (cancel != null && cancel.size() > 0) {
            list.addAll(cancel);
        }
        if (list != null && list.size() > 0) {
            // Slot 0 is the custom entry, so the array is one longer than the list. With 3
            // vaccines, count is 4 and a pick of which == 2 maps to list.get(1).
            final int count = list.size() + 1;
            String[] items = new String[count];
            items[0] = getString(R.string.str_vaccine_custom_title);
            for (int i = 1; i < count; i++) {
                items[i] = getVaccineTitle(list.get(i - 1));
            }
            BTDialog.showListDialog(this, R.string.str_vaccine_add_prompt,
                    items, true, new BTDialog.OnDlgListItemClickListener() {

                        @Override
                        public void onListItemClick(int which) {
                            if (which >= 0 && which < count) {
                                Intent intent = new Intent(
                                        VaccineActivity.this,
                                        VaccineCellActivity.class);
                                if (which == 0) {
                                    intent.putExtra("bid", babyId);
                                    intent.putExtra("vaccine_is_add",
                                            true);
                                    intent.putExtra(
                                            "vaccine_is_custom_add",
                                            true);
                                } else {
                                    // Looks for an existing record of this baby for the chosen
                                    // vaccine, and if found passes its record id as
                                    // vaccine_custom_id. hasVaccine is needed because item still
                                    // points at the last record when the loop ends without a
                                    // match.
                                    boolean hasVaccine = false;
                                    VaccineInfo info = list.get(which - 1);
                                    if (info != null && info.getId() != null) {
                                        BabyVaccineItem item = null;
                                        if (vaccineItems != null
                                                && vaccineItems.size() > 0) {
                                            for (int i = 0; i < vaccineItems
                                                    .size(); i++) {
                                                item = vaccineItems.get(i);
                                                if (item != null
                                                        && item.getVaccId() != null
                                                        && item.getVaccId().intValue() == info
                                                        .getId().intValue()) {
                                                    hasVaccine = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (hasVaccine && item != null) {
                                            intent.putExtra(
                                                    "vaccine_custom_id",
                                                    item.getId());
                                        }
                                        intent.putExtra(
                                                "vaccine_id",
                                                info.getId());
                                        intent.putExtra("bid",
                                                babyId);
                                        intent.putExtra(
                                                "vaccine_is_add", true);
                                    }
                                }
                                // The result comes back to onActivityResult under
                                // REQUEST_CODE_VACCINE_CELL, which sets dataChanged and reloads.
                                startActivityForResult(intent,
                                        CommonUI.REQUEST_CODE_VACCINE_CELL);
                                Flurry.logEvent("Vaccine Item Add");
                            }
                        }
                    });
        }
    }

    private void handleBabyDataResult(Message msg) {
        // Ends the pull-to-refresh unless the list reports state 3.
        if (listView != null && listView.getState() != 3) {
            listView.onRefreshComplete();
        }
        // On success the reload may auto-fill. On failure the cached records are drawn again, and
        // an error is shown only when there are rows and the screen is not paused; with no rows,
        // the animated empty view is shown instead.
        if (isMessageOK(msg)) {
            loadVaccines(true, true);
        } else {
            loadVaccines(false, true);
            if (vaccineItems != null && vaccineItems.size() != 0) {
                if (!paused) {
                    CommonUI.showError(VaccineActivity.this, msg.arg1);
                }
            } else {
                setEmptyVisible(true, true);
            }
        }
    }

    /**
     * needFetchBaby allows the one-time auto-fill of past vaccines. needScroll allows jumping to
     * the first current row. The method returns at once after onDestroy, because listView is then
     * null.
     */
    private void loadVaccines(boolean needFetchBaby, boolean needScroll) {
        if (this.listView == null) return;

        //宝宝为产检
        int savedSelectPosition = 0;
        if (Utils.isDueDate(this.birthday)) {
            // A baby not yet born has no schedule. The null list makes the adapter count 0 and
            // shows the empty view below.
            this.vaccineItems = null;
        } else {
            VaccineMgr vaccineMgr = BTEngine.singleton().getVaccineMgr();
            List<BabyVaccineItem> customList = vaccineMgr.getVaccineListByBid(babyId);
            List<VaccineInfo> VaccineList = BTEngine.singleton().getConfig().getVaccineList();
            //自动为宝宝补足过去应接种的疫苗
            if (needFetchBaby && (Utils.getBabyRight(baby) == 1)
                    && (customList == null || customList.isEmpty())) {
                // Auto-fill runs only with needFetchBaby, a Utils.getBabyRight result of 1 and no
                // stored records. It returns early, before drawing, when the common schedule is
                // empty.
                autoInitialized = true;
                List<VaccineInfo> autoData = Utils.getVaccineByType(false, VaccineList);
                if (autoData == null || autoData.isEmpty()) {
                    return;
                }
                List<BabyVaccineItem> itemList = null;
                BabyVaccineItem item;
                VaccineInfo vaccineInfo;
                long birthTime = this.birthday.getTime();
                long endTime = Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0);
                //将小于当前时间的疫苗设置为接种完成
                for (int i = 0; i < autoData.size(); i++) {
                    vaccineInfo = autoData.get(i);
                    if (vaccineInfo != null && vaccineInfo.getStartTime() != null) {
                        // start time is in months of 30 days
                        long time = new Date(birthTime + vaccineInfo.getStartTime() * 2592000000L).getTime();
                        long itemTime = Utils.getCustomTimeInMillis(new Date(time), 0, 0, 0, 0);
                        if (itemTime <= endTime) {
                            if (itemList == null) {
                                itemList = new ArrayList<BabyVaccineItem>();
                            }
                            item = new BabyVaccineItem();
                            item.setStatus(CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED);
                            item.setVaccId(vaccineInfo.getId());
                            item.setVaccDate(null);
                            itemList.add(item);
                        }
                    }
                }
                if (itemList != null && itemList.size() > 0) {
                    // The method returns without drawing because the add message handler calls
                    // loadVaccines again. autoInitialized is still set at that point, so the
                    // reload shows the init prompt.
                    BTEngine.singleton().getVaccineMgr().addVaccinesByBid(babyId, itemList);
                    return;
                }
            }

            // The baby's own records come first. An old ITEM_CUSTOM row with the same vaccId is
            // updated in place and removed from the old list, so each old row is reused at most
            // once. A record with no matching old row counts as new data and sets dataChanged.
            List<Common.VaccineItem> list = new ArrayList<Common.VaccineItem>();
            //添加自定义接种
            if (customList != null) {
                int customSize = customList.size();
                for (int i = 0; i < customSize; i++) {
                    BabyVaccineItem sourceItem = customList.get(i);
                    Common.VaccineItem vaccineItem = null;
                    if (vaccineItems != null) {
                        for (int j = 0; j < vaccineItems.size(); j++) {
                            Common.VaccineItem oldItem = vaccineItems.get(j);
                            if (oldItem.type == ITEM_CUSTOM && sourceItem.getVaccId() != null &&
                                    sourceItem.getVaccId() == oldItem.vaccId) {
                                oldItem.update(sourceItem);
                                vaccineItem = oldItem;
                                vaccineItems.remove(j);
                                break;
                            }
                        }
                    }
                    if (vaccineItem == null) {
                        dataChanged = true;
                        vaccineItem = new Common.VaccineItem(sourceItem, ITEM_CUSTOM, VaccineList);
                    }
                    list.add(vaccineItem);
                }
            }

            // Common schedule rows follow. An old row with the same vaccId is reused whatever its
            // type, but a row is added only when no custom row already holds that vaccId, so a
            // record of the baby's own replaces the plain schedule entry.
            List<VaccineInfo> commonList = Utils.getVaccineByType(false, VaccineList);
            if (commonList != null) {
                int commonSize = commonList.size();
                for (int i = 0; i < commonSize; i++) {
                    VaccineInfo sourceItem = commonList.get(i);
                    Common.VaccineItem vaccineItem = null;
                    if (vaccineItems != null) {
                        for (int j = 0; j < vaccineItems.size(); j++) {
                            Common.VaccineItem oldItem = vaccineItems.get(j);
                            if (sourceItem.getId() != null && oldItem.vaccId == sourceItem.getId()) {
                                vaccineItem = oldItem;
                                vaccineItems.remove(j);
                                break;
                            }
                        }
                    }
                    if (vaccineItem == null) {
                        vaccineItem = new Common.VaccineItem(sourceItem, ITEM_COMMEN, babyId);
                    }
                    boolean isContain = containsVaccine(list, sourceItem);
                    if (!isContain) {
                        list.add(vaccineItem);
                    }
                }
            }
            // Cancelled rows are dropped after the merge. A cancelled record has already kept out
            // the common row for the same vaccine, so that vaccine disappears from the list until
            // it is added again from the picker.
            this.vaccineItems = removeCancelledItems(list);
            //排序
            if (vaccineItems != null) {
                // Exchange sort by due day. The day is vaccDate when set, else birthday plus
                // startTime months of 30 days. For each position, any later row with an earlier
                // day is swapped in: days [60, 30, 90] become [30, 60, 90] after the first pass.
                for (int statA = 0; statA < vaccineItems.size(); statA++) {
                    for (int statB = statA + 1; statB < vaccineItems.size(); statB++) {
                        Common.VaccineItem itemA = vaccineItems.get(statA);
                        Common.VaccineItem itemB = vaccineItems.get(statB);
                        long stateA = 0;
                        long stateB = 0;
                        if (itemA.vaccDate != null) {
                            stateA = Utils.getCustomTimeInMillis(itemA.vaccDate, 0, 0, 0, 0);
                        } else {
                            stateA = new Date(this.birthday.getTime() + itemA.startTime * 2592000000L).getTime();
                            stateA = Utils.getCustomTimeInMillis(new Date(stateA), 0, 0, 0, 0);
                        }
                        if (itemB.vaccDate != null) {
                            stateB = Utils.getCustomTimeInMillis(itemB.vaccDate, 0, 0, 0, 0);
                        } else {
                            stateB = new Date(this.birthday.getTime() + itemB.startTime * 2592000000L).getTime();
                            stateB = Utils.getCustomTimeInMillis(new Date(stateB), 0, 0, 0, 0);
                        }
                        if (stateA > stateB) {
                            Collections.swap(vaccineItems, statA, statB);
                        }
                    }
                }
            }

            long nexta = 0;
            long currTime = Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0);
            // Rows are sorted, so the first incomplete row due today or later is the nearest
            // upcoming one. Its index is saved for scrolling, and later rows with the same day are
            // also current. Example: today is day 100 and incomplete rows fall on days 90, 120,
            // 120 and 150. Day 90 is passed, both day-120 rows are current and day 150 is neither.
            // Completed rows are never passed or current.
            for (int i = 0; i < vaccineItems.size(); i++) {
                Common.VaccineItem item = vaccineItems.get(i);
                //当前时间之前，设置过去接种标识为，当前接种取离当前时间最近的一条数据（接种时间相同时，标记还是一样）
                if (item.status != CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED) {
                    long tmpItemTime = 0;
                    if (item.vaccDate != null) {
                        tmpItemTime = Utils.getCustomTimeInMillis(item.vaccDate, 0, 0, 0, 0);
                    } else {
                        tmpItemTime = new Date(this.birthday.getTime() + item.startTime * 2592000000L).getTime();
                        tmpItemTime = Utils.getCustomTimeInMillis(new Date(tmpItemTime), 0, 0, 0, 0);
                    }
                    if (tmpItemTime >= currTime) {
                        if (nexta == 0) {
                            nexta = tmpItemTime;
                            savedSelectPosition = i;
                            item.isCurrent = true;
                        } else {
                            if (tmpItemTime == nexta) {
                                item.isCurrent = true;
                            } else {
                                item.isCurrent = false;
                            }
                        }
                        item.isPassed = false;
                    } else {
                        item.isPassed = true;
                        item.isCurrent = false;
                    }
                } else {
                    item.isPassed = false;
                    item.isCurrent = false;
                }
            }
        }

        // The adapter reads vaccineItems directly, so after the first load only a change
        // notification is needed.
        if (adapter == null) {
            adapter = new VaccineListAdapter(this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        //whether need set selection pos
        if (needScroll && savedSelectPosition > 0) {
            listView.setSelection(savedSelectPosition);
        }

        setProgressVisible(false);

        // The empty view changes here without animation. The auto-fill prompt waits until the list
        // actually has rows.
        if (vaccineItems == null || vaccineItems.isEmpty()) {
            setEmptyVisible(true, false);
        } else {
            setEmptyVisible(false, false);

            if (autoInitialized) {
                autoInitialized = false;
                showInitPrompt();
            }
        }
    }

    private List<Common.VaccineItem> removeCancelledItems(List<Common.VaccineItem> list) {
        // Returns a new list without null rows and without cancelled rows. Null input returns
        // null.
        if (list == null) {
            return null;
        }
        ArrayList<Common.VaccineItem> ret = new ArrayList<Common.VaccineItem>();
        for (int i = 0; i < list.size(); i++) {
            Common.VaccineItem v = list.get(i);
            if (v == null) {
                continue;
            }
            if (v.status != CommonUI.VaccineStatus.VACCINE_STATE_CANCEL) {
                ret.add(v);
            }
        }
        return ret;
    }

    private void showInitPrompt() {
        BTDialog.showCommonDialog(this, R.string.str_prompt,
                R.string.str_vaccine_after_init_prompt, null, true,
                R.string.str_ok, 0, new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
    }

    private boolean containsVaccine(List<Common.VaccineItem> list, VaccineInfo info) {
        // Matches by vaccId alone, regardless of row type. An info with a null id never matches.
        if (info == null || list == null) return false;
        for (int i = 0; i < list.size(); i++) {
            Common.VaccineItem vaccItem = list.get(i);
            if (info.getId() != null && vaccItem.vaccId == info.getId()) {
                return true;
            }
        }
        return false;
    }

    private void onVaccineItemClick(ListView l, View v, int position, long id) {
        if (adapter == null) {
            return;
        }
        // position is already adjusted for header views. Custom rows pass their record id. A
        // vaccId of 0 also sets vaccine_is_custom, and the cell screen's RESULT_OK triggers a
        // reload here.
        Common.VaccineItem item = (Common.VaccineItem) adapter.getItem(position);
        Intent intent = new Intent(VaccineActivity.this, VaccineCellActivity.class);
        if (item.type == ITEM_CUSTOM) {
            intent.putExtra("vaccine_custom_id", item.id);
        }
        if (item.vaccId == 0) {
            intent.putExtra("vaccine_is_custom", true);
        }
        intent.putExtra("vaccine_id", item.vaccId);
        intent.putExtra("bid", babyId);
        startActivityForResult(intent, CommonUI.REQUEST_CODE_VACCINE_CELL);
    }

    private void setProgressVisible(boolean visible) {
        // Changes the visibility only when it differs from the request. Showing works from GONE or
        // INVISIBLE, and hiding always uses GONE.
        if (progressView != null) {
            if (visible) {
                if (progressView.getVisibility() == View.GONE ||
                        progressView.getVisibility() == View.INVISIBLE) {
                    progressView.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setEmptyVisible(boolean visible, boolean anim) {
        // anim is true only from handleBabyDataResult when a failed refresh leaves no rows.
        Utils.setEmptyViewVisible(emptyView, this, visible, anim);
    }

    /**
     * Reads the outer vaccineItems field rather than a copy, so it shows whatever list
     * loadVaccines last assigned once it is notified.
     */
    class VaccineListAdapter extends BaseAdapter {

        private Context context;

        public VaccineListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return vaccineItems == null ? 0 : vaccineItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (vaccineItems != null && position >= 0 && position < vaccineItems.size()) {
                return vaccineItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used: clicks go through position and getItem, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses the same view type, so a recycled view is refilled and a
            // VaccineListItemView is created only when none is passed in.
            if (convertView == null) {
                convertView = new VaccineListItemView(context);
            }
            Common.VaccineItem item = (Common.VaccineItem) getItem(position);
            ((VaccineListItemView) convertView).setInfo(item);
            return convertView;
        }
    }
}
