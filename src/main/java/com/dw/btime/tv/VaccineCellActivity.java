/*
 * Shows one vaccination entry for a baby and lets the user change its date, switch it between
 * completed and uncompleted, edit the name and remark of custom entries, create a new custom
 * entry, or delete the entry. onCreate resolves the entry from intent extras. It looks first in
 * the baby's stored vaccine records by custom id, then in the configured vaccine list by id, and
 * finishes at once if neither matches. User edits update the shared fields vaccineDate,
 * dateChanged, status and changed, and checkChanged compares them with the loaded entry.
 * saveVaccine and deleteVaccine pass request lists to the vaccine manager and show a progress
 * dialog; the add, update or remove message registered in onRegisterMessageReceiver dismisses it
 * and finishes on success.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.vaccine.api.BabyVaccineItem;
import com.bravero.webser.vaccine.api.VaccineInfo;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.Common;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity for a single vaccine entry; it also handles touches on the input panel and custom
 * fields to decide when to hide the soft keyboard.
 */
@SuppressLint("SimpleDateFormat")
public class VaccineCellActivity extends BaseActivity implements View.OnTouchListener{

    /**
     * Entry being shown. It stays null only for a custom add, and every branch below that reads it
     * first checks customAdd or custom, or runs after the early finish.
     */
    private Common.VaccineItem vaccineItem = null;
    private long babyId;
    private TitleBar titleBar;
    /**
     * Status being edited. It starts as NONE, is set in onCreate and flipped by the status view's
     * click listener, and is written into every saved item.
     */
    private int status;
    private TextView dateView;
    private TextView statusView;

    /**
     * True while paused, so failure handlers skip showing an error dialog over another screen.
     */
    private boolean paused = false;
    /**
     * Whether there are unsaved edits, as last computed by checkChanged. handleBack saves when it
     * is true, and failed requests reset it to false.
     */
    private boolean changed = false;
    /**
     * Date shown in dateView and sent on save. It comes from the stored entry, today, the picker,
     * or an estimate counted from the birthday.
     */
    private Date vaccineDate;
    /**
     * Set once the date picker reports a date. After that, save and delete send vaccineDate
     * instead of the stored date, and checkChanged compares vaccineDate when no date is passed in.
     */
    private boolean dateChanged = false;

    /**
     * customAdd means a brand-new custom entry and custom means an existing custom entry; either
     * one shows the input panel instead of the details panel.
     */
    private boolean customAdd = false;
    private boolean custom = false;
    private EditText nameEdit;
    private EditText remarkEdit;
    private ImageView tipImage;
    /**
     * Created only when the tip image is shown, and used to hide it after a delay.
     */
    private Handler handler;

    /**
     * Null when the baby is not found; then the picker skips the before-birthday check and
     * estimated dates are counted from now.
     */
    private Date babyBirthday;

    public VaccineCellActivity() {
        status = CommonUI.VaccineStatus.VACCINE_STATE_NONE;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra("vaccine_id", 0);
        // The default of -1 skips the stored-record search, which runs only when customIid is zero
        // or more.
        long customIid = getIntent().getLongExtra("vaccine_custom_id", -1);
        boolean isAdd = getIntent().getBooleanExtra("vaccine_is_add", false);
        customAdd = getIntent().getBooleanExtra("vaccine_is_custom_add", false);
        custom = getIntent().getBooleanExtra("vaccine_is_custom", false);
        babyId = getIntent().getLongExtra("bid", 0);

        BabyData babyData = BTEngine.singleton().getBabyMgr()
                .getBaby(babyId);
        if(babyData != null)
            babyBirthday = babyData.getBirthday();

        // Any value other than 1 makes the custom name and remark read-only further down.
        int right = Utils.getBabyRight(babyData);

        if (!customAdd) {
            BabyVaccineItem babyVaccineItem = null;
            VaccineInfo config = null;
            // A stored record takes precedence; the configured list is searched only when no
            // record matched and id is positive.
            if (customIid >= 0) {
                List<BabyVaccineItem> list = BTEngine.singleton().getVaccineMgr().getVaccineListByBid(babyId);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        BabyVaccineItem item = list.get(i);
                        // getId() is null-checked before the comparison because the comparison
                        // unboxes it.
                        if (item != null && item.getId() != null && item.getId() == customIid) {
                            babyVaccineItem = item;
                            break;
                        }
                    }
                }
            }

            if (babyVaccineItem == null && id > 0) {
                List<VaccineInfo> list = BTEngine.singleton().getConfig().getVaccineList();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        VaccineInfo item = list.get(i);
                        if (item != null && item.getId() != null && item.getId() == id) {
                            config = item;
                            break;
                        }
                    }
                }
            }
            // The stored record is wrapped with 1 and the config entry with 0 as the second
            // argument. saveVaccine and deleteVaccine branch on vaccineItem.type, and type 0 is
            // the path that adds a record instead of updating one.
            if (babyVaccineItem != null) {
                vaccineItem = new Common.VaccineItem(babyVaccineItem, 1, BTEngine.singleton().getConfig().getVaccineList());
            }
            if (vaccineItem == null) {
                if (config != null) {
                    vaccineItem = new Common.VaccineItem(config,0,babyId);
                }
            }
            // No match for the extras: close immediately, so the code after this point can rely on
            // vaccineItem being set whenever customAdd is false.
            if (vaccineItem == null) {
                finish();
                return;
            }
            // Cancelled or unset entries open as uncompleted, so the toggle only moves between
            // completed and uncompleted. vaccineItem.status keeps its old value, so the first
            // checkChanged call for such an entry reports a status change.
            if (vaccineItem.status == CommonUI.VaccineStatus.VACCINE_STATE_CANCEL || vaccineItem.status == CommonUI.VaccineStatus.VACCINE_STATE_NONE) {
                status = CommonUI.VaccineStatus.VACCINE_STATE_UNCOMPLETEED;
            } else {
                status = vaccineItem.status;
            }

        }else{
            status = CommonUI.VaccineStatus.VACCINE_STATE_UNCOMPLETEED;
        }
        setContentView(R.layout.vaccine_cell);

        View vaccineDetail = findViewById(R.id.vaccine_details);
        View vaccineInput = findViewById(R.id.vaccine_input);
        // Custom entries (new or existing) get the editable name and remark panel; configured
        // vaccines get the read-only description panel.
        if (customAdd || custom) {
            vaccineDetail.setVisibility(View.GONE);
            vaccineInput.setVisibility(View.VISIBLE);
            // Touches on the panel outside the two fields reach onTouch, which hides the keyboard.
            vaccineInput.setOnTouchListener(this);
        } else {
            vaccineDetail.setVisibility(View.VISIBLE);
            vaccineInput.setVisibility(View.GONE);
        }

        titleBar = (TitleBar) findViewById(R.id.title_bar);

        if (customAdd) {
            titleBar.setTitle(R.string.str_vaccine_custom_title);
        } else {
            titleBar.setTitle(vaccineItem.name);
        }

        // When adding, OK saves at once and Cancel discards. Otherwise Back saves only if
        // checkChanged found edits.
        if (isAdd) {
            titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
            titleBar.setOnCancelListener(
                    new TitleBar.OnCancelListener() {

                        @Override
                        public void onCancel(View v) {
                            hideKeyboard(nameEdit);
                            finish();
                        }
                    });
            titleBar.setRightTool(TitleBar.TOOL_OK);
            titleBar.setOnOkListener(
                    new TitleBar.OnOkListener() {

                        @Override
                        public void onOk(View v) {
                            hideKeyboard(nameEdit);
                            saveVaccine(customAdd);
                        }
                    });
        } else {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(
                    new TitleBar.OnBackListener() {

                        @Override
                        public void onBack(View v) {
                            hideKeyboard(nameEdit);
                            handleBack();
                        }
                    });
            // Delete is offered only when allowAddGrowth accepts the baby; the same check decides
            // below whether the date and status can be edited.
            if(Utils.allowAddGrowth(babyData)) {
                titleBar.setRightTool(TitleBar.TOOL_DELETE);
                titleBar.setOnDeleteListener(
                        new TitleBar.OnDeleteListener() {
                            @Override
                            public void onDelete(View v) {
                                showDeleteDialog();
                            }
                        });
            }
        }

        nameEdit = (EditText) findViewById(R.id.et_vaccine_name);
        remarkEdit = (EditText) findViewById(R.id.et_vaccine_remark);
        // One watcher serves both fields, so any text edit re-runs checkChanged against the
        // current status.
        TextWatcher tw = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No date is passed; a date confirmed in the picker is still compared inside checkChanged.
                checkChanged(null, status);
            }
        };
        nameEdit.addTextChangedListener(tw);
        remarkEdit.addTextChangedListener(tw);
        // Registering the fields themselves lets onTouch see their ids and keep the keyboard open
        // when they are tapped.
        if (custom) {
            remarkEdit.setOnTouchListener(this);
            nameEdit.setOnTouchListener(this);
        }

        // Prefills an existing custom entry and places the cursor at the end. setText fires the
        // watcher, so checkChanged already runs during onCreate.
        if (!customAdd && custom) {
            if (!TextUtils.isEmpty(vaccineItem.name)) {
                nameEdit.setText(vaccineItem.name);
                nameEdit.setSelection(vaccineItem.name.length());
            }
            if (!TextUtils.isEmpty(vaccineItem.desc)) {
                remarkEdit.setText(vaccineItem.desc);
                remarkEdit.setSelection(vaccineItem.desc.length());
            }
            // Without the required right, both fields are disabled, unfocusable and shown in the
            // disabled colour.
            if (right != 1) {
                nameEdit.setEnabled(false);
                nameEdit.setFocusable(false);
                nameEdit.setTextColor(getResources().getColor(R.color.text_color_unenable));

                remarkEdit.setEnabled(false);
                remarkEdit.setFocusable(false);
                remarkEdit.setTextColor(getResources().getColor(R.color.text_color_unenable));
            }
        }
        TextView descView = (TextView) findViewById(R.id.vaccine_des);
        TextView precView = (TextView) findViewById(R.id.vaccine_prec);
        // Configured vaccines only: must and must-add types use one description string, and every
        // other type uses the second.
        if (!customAdd && !custom) {
            switch (vaccineItem.vaccType) {
                case CommonUI.VaccineType.VACCINE_TYPE_MUST:
                case CommonUI.VaccineType.VACCINE_TYPE_MUST_ADD:
                    descView.setText(getResources().getString(R.string.str_vaccine_type_1, vaccineItem.desc));
                    break;
                default:
                    descView.setText(getResources().getString(R.string.str_vaccine_type_2, vaccineItem.desc));
                    break;
            }

            // The precautions line is hidden when the entry has no precaution text.
            if (!TextUtils.isEmpty(vaccineItem.prec)) {
                precView.setText(getResources().getString(R.string.str_vaccine_prec, vaccineItem.prec));
            } else {
                precView.setVisibility(View.GONE);
            }
        }
        tipImage = (ImageView) findViewById(R.id.iv_tip);
        dateView = (TextView) findViewById(R.id.vaccine_date);
        if(Utils.allowAddGrowth(babyData)) {
            dateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDatePicker(customAdd);
                    Flurry.logEvent("Vaccine Item Time Change");
                }
            });
        }
        // Date pattern comes from CommonUI for this context and is reused for every date label set
        // in onCreate.
        SimpleDateFormat sdf = new SimpleDateFormat(CommonUI.getDataFormat(this));
        if (customAdd) {
            vaccineDate = new Date();
            dateView.setText(getResources().getString(R.string.str_vaccine_date, sdf.format(vaccineDate)));
        } else {
            if (vaccineItem.vaccDate != null) {
                vaccineDate = vaccineItem.vaccDate;
                dateView.setText(getResources().getString(R.string.str_vaccine_date, sdf.format(vaccineDate)));
            } else {
                // No date recorded yet: for an uncompleted entry the user may edit, show the tip
                // image and queue message 0 to hide it after 3000 ms.
                if (Utils.allowAddGrowth(babyData) && vaccineItem.status == CommonUI.VaccineStatus.VACCINE_STATE_UNCOMPLETEED) {
                    initHandler();
                    setTipVisible(true);
                    if (handler != null) {
                        Message msg = handler.obtainMessage(0);
                        handler.sendMessageDelayed(msg, 3000L);
                    }
                }
                // A new entry without a stored date defaults to today.
                if (isAdd) {
                    vaccineDate = new Date();
                    dateView.setText(getResources().getString(R.string.str_vaccine_date, sdf.format(vaccineDate)));
                } else {
                    // Otherwise the date is estimated from the birthday, or from now when the
                    // birthday is unknown.
                    long birthday;
                    if(babyBirthday != null) {
                        birthday = babyBirthday.getTime();
                    }else{
                        birthday = System.currentTimeMillis();
                    }
                    // startTime is counted as months of 30 days past the birthday. The cast to
                    // long comes before multiplying because 30*24*60*60*1000 is 2,592,000,000,
                    // which is beyond int range. For example, startTime 2 gives 5,184,000,000 ms,
                    // which is 60 days after birth.
                    vaccineDate = new Date((long) vaccineItem.startTime * 30 * 24 * 60 * 60 * 1000 + birthday);

                    // Up to 24 the label shows months; above that it shows years by integer
                    // division, so 36 shows 3 and 30 shows 2.
                    if (vaccineItem.startTime <= 24) {
                        dateView.setText(getResources().getString(R.string.str_vaccine_date_null_1, vaccineItem.startTime));
                    } else {
                        dateView.setText(getResources().getString(R.string.str_vaccine_date_null_2, vaccineItem.startTime / 12));
                    }
                }
            }
        }


        statusView = (TextView) findViewById(R.id.vaccine_status);
        if(Utils.allowAddGrowth(babyData)) {
            // Completed switches to uncompleted and any other value switches to completed; the
            // label is then repainted and the change flag recomputed.
            statusView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VaccineCellActivity.this.status == CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED) {
                        VaccineCellActivity.this.status = CommonUI.VaccineStatus.VACCINE_STATE_UNCOMPLETEED;
                    } else {
                        VaccineCellActivity.this.status = CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED;
                    }
                    updateStatusView(VaccineCellActivity.this.status);
                    checkChanged(null, VaccineCellActivity.this.status);
                    Flurry.logEvent("Vaccine Item State Change");
                }
            });
        }
        // Paints the initial status, whether or not the toggle listener was attached.
        updateStatusView(status);
    }

    /**
     * Handler on the UI thread whose message 0 hides the tip image; other message codes are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        setTipVisible(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Asks for confirmation first; only the positive button sends the delete request, and the
     * negative button does nothing.
     */
    private void showDeleteDialog() {
        BTDialog.showCommonDialog(this,
                R.string.str_prompt, R.string.str_vaccine_delete_prompt,
                null, true,
                R.string.str_ok, R.string.str_cancel,
                new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        deleteVaccine();
                        Flurry.logEvent("Vaccine Item Delete");
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * Changes visibility only when it differs from the current one, and ignores calls made before
     * tipImage is set.
     */
    private void setTipVisible(boolean show) {
        if (tipImage != null) {
            if (show) {
                if (tipImage.getVisibility() == View.GONE ||
                        tipImage.getVisibility() == View.INVISIBLE) {
                    tipImage.setVisibility(View.VISIBLE);
                }
            } else {
                if (tipImage.getVisibility() == View.VISIBLE) {
                    tipImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The label is chosen from the field this.status, which every caller has already set to the
     * value it passes in. Completed uses white text and the completed background and icon;
     * anything else uses black text and the uncompleted ones.
     */
    private void updateStatusView(int status) {
        if (statusView != null) {
            Drawable d;
            if (this.status == CommonUI.VaccineStatus.VACCINE_STATE_COMPLETEED) {
                statusView.setText(R.string.str_vaccine_status_compelete);
                statusView.setTextColor(0xffffffff);
                statusView.setBackgroundResource(R.drawable.bg_vacc_cell_status_completed);
                d = getResources().getDrawable(R.drawable.ic_vacc_zhen1);
            } else {
                statusView.setText(R.string.str_vaccine_status_uncompelete);
                statusView.setTextColor(0xff000000);
                statusView.setBackgroundResource(R.drawable.bg_vacc_cell_status_uncompleted);
                d = getResources().getDrawable(R.drawable.ic_vacc_zhen2);
            }
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
            // minimum size first; without bounds it would have zero size.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            statusView.setCompoundDrawables(d, null, null, null);
            int left = getResources().getDimensionPixelSize(R.dimen.vacc_cell_status_padding_left);
            int top = getResources().getDimensionPixelSize(R.dimen.vacc_cell_status_padding_top);
            // The padding shifts the content up one pixel. For example, a top of 10 gives 9 above
            // and 11 below.
            statusView.setPadding(left, top-1, left, top+1);
        }
    }

    /**
     * Subscribes to the vaccine manager's update, add and remove results, and sends each to its
     * own handler.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/vaccine/baby/item/update",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        onUpdateResult(msg);
                    }
                });
        registerMessageReceiver("/vaccine/baby/item/add",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        onAddResult(msg);
                    }
                });
        registerMessageReceiver("/vaccine/baby/item/remove",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        onRemoveResult(msg);
                    }
                });
    }

    /**
     * Dismisses the progress dialog first. On success it sets RESULT_OK so the caller can refresh,
     * then finishes. On failure it clears changed, so the next Back press finishes without
     * resending, and shows the error only if the activity is in the foreground.
     */
    private void onUpdateResult(Message msg) {
        dismissProgress();
        if (isMessageOK(msg)) {
            setResult(RESULT_OK);
            finish();
        } else {
            changed = false;
            if (!paused) {
                CommonUI.showError(this, msg.arg1);
            }
        }
    }

    /**
     * Handles add requests the same way as onUpdateResult.
     */
    private void onAddResult(Message msg) {
        dismissProgress();
        if (isMessageOK(msg)) {
            setResult(RESULT_OK);
            finish();
        } else {
            changed = false;
            if (!paused) {
                CommonUI.showError(this, msg.arg1);
            }
        }
    }

    /**
     * Handles remove requests the same way as onUpdateResult.
     */
    private void onRemoveResult(Message msg) {
        dismissProgress();
        if (isMessageOK(msg)) {
            setResult(RESULT_OK);
            finish();
        } else {
            changed = false;
            if (!paused) {
                CommonUI.showError(this, msg.arg1);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Releasing the back key goes through handleBack, so unsaved edits are saved instead of the
     * activity simply closing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;
        }
        return false;
    }

    /**
     * With changes, it starts a save and leaves finishing to the result handler; without changes,
     * it finishes at once.
     */
    private void handleBack() {
        if (changed) {
            saveVaccine(customAdd);
        } else {
            finish();
        }
    }

    /**
     * Checks for a change in date, then status, then name, then remark, stopping at the first one
     * found, and stores the result in the changed field. A null begin means "use the picked date
     * if there is one".
     */
    private boolean checkChanged(Date begin, int status) {
        boolean changed = false;
        // Callers without a date (text edits, status toggles) still compare a date already
        // confirmed in the picker.
        if (begin == null && dateChanged) {
            begin = vaccineDate;
        }
        if (this.vaccineItem != null) {
            if (begin != null) {
                Date oldDate = this.vaccineItem.vaccDate;
                // An entry that had no date counts as changed whenever a date is compared.
                if (oldDate == null) {
                    changed = true;
                } else {
                    // Only year, month and day are compared through the Date getters, so a picked
                    // date that differs only in time of day is not a change.
                    if (begin.getYear() != oldDate.getYear() ||
                            begin.getMonth() != oldDate.getMonth() ||
                            begin.getDate() != oldDate.getDate()) {
                        changed = true;
                    }
                }
            }
            if (!changed) {
                if (this.vaccineItem.status != status) {
                    changed = true;
                }
            }
            if (!changed) {
                String name = null;
                if(nameEdit != null){
                    name = nameEdit.getText().toString().trim();
                }
                // An empty name never counts as a change. vaccineItem.name must be non-null when
                // this is reached with a non-empty name.
                if(!TextUtils.isEmpty(name) && !vaccineItem.name.equals(name)) {
                    changed = true;
                }
            }
            if (!changed) {
                String desc = null;
                if(remarkEdit != null){
                    desc = remarkEdit.getText().toString().trim();
                }
                // When the stored remark is empty, any text counts as a change. Otherwise only
                // different non-empty text counts, so clearing the remark is not reported.
                if (TextUtils.isEmpty(vaccineItem.desc)) {
                    if (!TextUtils.isEmpty(desc)) {
                        changed = true;
                    }
                } else {
                    if (!TextUtils.isEmpty(desc) && !vaccineItem.desc.equals(desc)) {
                        changed = true;
                    }
                }
            }
        }
        this.changed = changed;
        return changed;
    }

    /**
     * Builds a one-item request in one of three ways: a new custom entry, a new record for a
     * configured vaccine (type 0), or an update to an existing record. Failed validation shows a
     * tip and returns before any request is sent and before the progress dialog.
     */
    private void saveVaccine(boolean customAdd) {
        List<BabyVaccineItem> vaccineList = new ArrayList<>();
        Gson gson = GsonUtil.createGson();
        if (customAdd) {
            String name = nameEdit.getText().toString().trim();
            String des = remarkEdit.getText().toString().trim();
            // After trimming, the name must be non-empty and at most 64 characters, and the remark
            // at most 512.
            if (TextUtils.isEmpty(name)) {
                CommonUI.showTipInfo(VaccineCellActivity.this, R.string.err_vaccine_custom_name);
                return;
            } else if (name.length() > 64) {
                CommonUI.showTipInfo(VaccineCellActivity.this, R.string.err_vaccine_custom_name_too_long);
                return;
            } else if (!TextUtils.isEmpty(des) && des.length() > 512) {
                CommonUI.showTipInfo(VaccineCellActivity.this, R.string.err_vaccine_custom_des_too_long);
                return;
            }
            BabyVaccineItem item = new BabyVaccineItem();
            item.setStatus(status);
            item.setVaccDate(vaccineDate);
            // A custom entry has no vaccine id; its name and optional remark travel as a
            // Gson-serialized VaccineInfo in vaccInfo.
            item.setVaccId(null);
            VaccineInfo config = new VaccineInfo();
            config.setName(name);
            if (!TextUtils.isEmpty(des)) {
                config.setDesc(des);
            }
            item.setVaccInfo(gson.toJson(config));
            vaccineList.add(item);
            BTEngine.singleton().getVaccineMgr().addVaccinesByBid(babyId, vaccineList);
        } else if (vaccineItem.type == 0) {
            BabyVaccineItem item = new BabyVaccineItem();

            item.setStatus(status);
            item.setVaccId(vaccineItem.vaccId);
            item.setVaccDate(vaccineDate);
            item.setVaccInfo(null);
            vaccineList.add(item);

            BTEngine.singleton().getVaccineMgr().addVaccinesByBid(babyId, vaccineList);
        } else {
            BabyVaccineItem item = new BabyVaccineItem();
            item.setBid(vaccineItem.bid);
            item.setId(vaccineItem.id);
            item.setStatus(status);
            if (dateChanged) {
                item.setVaccDate(vaccineDate);
            } else {
                item.setVaccDate(vaccineItem.vaccDate);
            }
            if (custom) {
                String name = nameEdit.getText().toString().trim();
                String des = remarkEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    CommonUI.showTipInfo(VaccineCellActivity.this, R.string.err_vaccine_custom_name);
                    return;
                } else if (name.length() > 64) {
                    CommonUI.showTipInfo(VaccineCellActivity.this, R.string.err_vaccine_custom_name_too_long);
                    return;
                } else if (!TextUtils.isEmpty(des) && des.length() > 512) {
                    CommonUI.showTipInfo(VaccineCellActivity.this, R.string.err_vaccine_custom_des_too_long);
                    return;
                }
                VaccineInfo config = null;
                // Any existing JSON on the item is parsed first; otherwise a new VaccineInfo is
                // started.
                if (!TextUtils.isEmpty(item.getVaccInfo())) {
                    config = gson.fromJson(item.getVaccInfo(), VaccineInfo.class);
                }
                if (config == null) {
                    config = new VaccineInfo();
                }
                // The remark is always written here, even when empty, unlike the custom-add
                // branch, which leaves it unset.
                config.setDesc(des);
                config.setName(name);
                item.setVaccInfo(gson.toJson(config));
            } else {
                item.setVaccId(vaccineItem.vaccId);
                item.setVaccInfo(null);
            }
            vaccineList.add(item);
            BTEngine.singleton().getVaccineMgr().updateVaccinesByBid(babyId, vaccineList);
        }
        // Shown after the request is handed to the manager; the matching result handler dismisses
        // it.
        showProgress();
    }

    /**
     * Deletes in one of three ways, depending on whether a stored record exists and what kind of
     * entry it is, then shows the progress dialog.
     */
    private void deleteVaccine() {
        List<BabyVaccineItem> vaccineList = new ArrayList<>();
        // A type 0 entry has no stored record, so deleting it adds one with status CANCEL for that
        // vaccine id.
        if (vaccineItem.type == 0) {
            BabyVaccineItem item = new BabyVaccineItem();
            item.setBid(vaccineItem.bid);
            item.setStatus(CommonUI.VaccineStatus.VACCINE_STATE_CANCEL);
            item.setVaccId(vaccineItem.vaccId);
            if (dateChanged) {
                item.setVaccDate(vaccineDate);
            } else {
                item.setVaccDate(vaccineItem.vaccDate);
            }
            item.setVaccInfo(null);

            vaccineList.add(item);

            BTEngine.singleton().getVaccineMgr().addVaccinesByBid(babyId, vaccineList);
        } else {
            BabyVaccineItem item = new BabyVaccineItem();
            item.setBid(vaccineItem.bid);
            item.setId(vaccineItem.id);
            item.setStatus(status);
            if (dateChanged) {
                item.setVaccDate(vaccineDate);
            } else {
                item.setVaccDate(vaccineItem.vaccDate);
            }
            // Custom entries and the two add-on types are removed outright. Other stored records
            // are updated to CANCEL, so the vaccine stays listed as cancelled.
            if (custom || vaccineItem.vaccType == CommonUI.VaccineType.VACCINE_TYPE_MUST_ADD ||
                    vaccineItem.vaccType == CommonUI.VaccineType.VACCINE_TYPE_SELECT_ADD) {
                BTEngine.singleton().getVaccineMgr().removeVaccineByBid(item);
            } else {
                item.setStatus(CommonUI.VaccineStatus.VACCINE_STATE_CANCEL);
                item.setVaccId(vaccineItem.vaccId);
                vaccineList.add(item);
                BTEngine.singleton().getVaccineMgr().updateVaccinesByBid(babyId, vaccineList);
            }
        }
        showProgress();
    }

    /**
     * Hides the keyboard and opens the picker at vaccineDate, or today if it is unset. For a new
     * custom entry there is nothing to compare against, so checkChanged is skipped.
     */
    private void showDatePicker(final boolean isCustomAdd) {
        hideKeyboard(nameEdit);
        Calendar calendar = Calendar.getInstance();
        if (vaccineDate != null) {
            calendar.setTime(vaccineDate);
        } else {
            calendar.setTime(new Date());
        }
        BTDialog.showDatePickerDialog(VaccineCellActivity.this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0L,
                new BTDialog.OnDlgDatePickerListener() {

                    @Override
                    public void onDateSeted(DatePicker view, int year, int month, int day) {
                        dateChanged = true;
                        Calendar c = Calendar.getInstance();
                        // Calendar.getInstance keeps the current time of day, and month is
                        // zero-based as the picker reports it.
                        c.set(year, month, day);
                        // A date before the birthday is rejected with a tip, and vaccineDate and
                        // the label stay as they were.
                        if(babyBirthday != null && c.getTimeInMillis() < babyBirthday.getTime()) {
                            CommonUI.showTipInfo(VaccineCellActivity.this,
                                    R.string.growth_input_datebeforebirthday_error);
                        } else {
                            Date date = c.getTime();
                            vaccineDate = date;
                            SimpleDateFormat sdf = new SimpleDateFormat(CommonUI.getDataFormat(VaccineCellActivity.this));

                            String fullString = getResources().getString(R.string.str_vaccine_date, sdf.format(vaccineDate));
                            dateView.setText(fullString);
                            if (!isCustomAdd) {
                                // Passes the picked date directly, so the comparison uses it even
                                // before dateChanged is checked.
                                VaccineCellActivity.this.checkChanged(date, status);
                            }
                        }
                    }
                });
    }

    /**
     * Id 256 is the indeterminate, non-cancelable "waiting" dialog used by showProgress and
     * dismissProgress; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 256: {
                ProgressDialog dialog = new ProgressDialog(this);
                dlg = dialog;
                dialog.setMessage(getString(R.string.waiting));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * dismissDialog throws IllegalArgumentException if dialog 256 was never shown, so the
     * exception is swallowed to let the result handlers continue.
     */
    private void dismissProgress() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Any failure to show the dialog is ignored, so the request already sent is not affected.
     */
    private void showProgress() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing for a null field. HIDE_NOT_ALWAYS leaves the keyboard open if it was forced
     * open.
     */
    private void hideKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * On press, any view other than the two text fields hides the keyboard. Returning false lets
     * the touched view handle the event normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int id = v.getId();
            switch (id) {
                case R.id.et_vaccine_name:
                case R.id.et_vaccine_remark:
                    break;
                default:
                    hideKeyboard(nameEdit);
                    break;
            }
        }
        return false;
    }
}
