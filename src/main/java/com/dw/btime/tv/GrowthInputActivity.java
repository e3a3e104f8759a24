/*
 * Lets the user enter or edit one height/weight record and its date for a baby, then sends it
 * through the growth manager and returns the outcome to the caller. onCreate reads the baby id and
 * either starting values (add mode) or a JSON-encoded GrowthData (edit mode), fills the text
 * fields and wires the save, cancel and delete actions. Save or delete shows a non-cancelable
 * waiting dialog and calls GrowthMgr. The matching /growth reply sets a flag and asks the baby
 * manager to refresh, and the later /baby/info/get reply closes the dialog and finishes with
 * RESULT_OK plus extras built from those flags.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.growth.api.GrowthData;
import com.bravero.webser.growth.api.GrowthDataRes;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.GrowthMgr;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.growth.GrowthScrollView;
import com.dw.btime.view.growth.HeightRuler;
import com.dw.btime.view.growth.WeightRuler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class GrowthInputActivity extends BaseActivity implements GrowthScrollView.onScrollChangedListener {

    /**
     * Dialog id shared by showDialog, dismissDialog and onCreateDialog for the progress dialog
     * shown while a request is pending.
     */
    protected static final int DLG_WAITING = 0x100;

    /**
     * Ruler and scroll-view fields read only by onScrollChanged, which compares the reporting view
     * with heightScroll and weightScroll to pick the matching ruler.
     */
    HeightRuler               heightRuler;
    WeightRuler               weightRuler;
    GrowthScrollView          heightScroll;
    GrowthScrollView          weightScroll;
    TextView                  heightText;
    TextView                  weightText;
    /**
     * Date the record applies to; onCreate never leaves it null, only a valid pick in
     * showDatePicker replaces it, and save writes it into the GrowthData.
     */
    Date                      recordTime;
    private ViewGroup         infoContainer;
    private long              babyId     = 0;
    private BabyData          baby       = null;
    /**
     * Record being edited, decoded from the "growth_data" extra; it is null in add mode, and the
     * update and delete replies set their flags only while it is non-null.
     */
    private GrowthData        growthData;
    /**
     * Height and weight in the units shown; the edit-mode load divides the stored integers by 10
     * and 1000, and save multiplies by the same factors.
     */
    float                     heightValue = 0;
    float                     weightValue = 0;
    private boolean           addMode = true;
    /**
     * True between onPause and onResume; failed replies then skip the error display.
     */
    private boolean paused = false;
    private EditText heightEdit = null;
    private EditText weightEdit = null;
    private EditText dateEdit = null;
    
    /**
     * Outcome flags set by the /growth replies and read by the /baby/info/get reply to choose the
     * result extras; actId keeps the activity id from an update or delete reply.
     */
    private boolean             wasDeleted   = false;
    private boolean             wasUpdated   = false;
    private boolean             wasAdded = false;
    private long actId = 0; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing "bid" yields 0; the getBaby lookup below then decides whether the screen can
        // open.
        babyId = intent.getLongExtra("bid", 0);
        addMode = intent.getBooleanExtra("add_growth", true);
        if (addMode) {
            heightValue = intent.getFloatExtra("growth_int_height_value", 0);
            weightValue = intent.getFloatExtra("growth_int_weight_value", 0);
            recordTime = new Date();
        }else{
            // Stored height is in tenths and weight in thousandths of the units shown, so 725 and
            // 8300 become 72.5 and 8.3. A null field counts as 0, which showGrowthValues renders
            // as an empty field.
            String data = intent.getStringExtra("growth_data");
            growthData = GsonUtil.createGson().fromJson(data, GrowthData.class);
            if(growthData != null){
                heightValue = (growthData.getHeight() != null ? growthData.getHeight() : 0)/ 10.0f;
                weightValue = (growthData.getWeight() != null ? growthData.getWeight() : 0) / 1000.0f;
                recordTime = growthData.getRecordTime();
            }
        }
        // Covers edit mode with a null or undecodable record, so the date formatting and the date
        // picker always have a date.
        if(recordTime == null){
            recordTime = new Date();
        }
        baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        // Finishing here returns before setContentView, so no views or listeners are created for a
        // missing baby.
        if(baby == null){
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
            return;
        }
        setContentView(R.layout.growth_input_view2);
        infoContainer = (ViewGroup) findViewById(R.id.growth_info);
        // The cell layout holding the three edit fields is inflated separately and added to the
        // growth_info container before values are filled in.
        View view = LayoutInflater.from(this).inflate(R.layout.growth_input_cells,null);
        heightEdit = (EditText)view.findViewById(R.id.et_height);
        weightEdit = (EditText)view.findViewById(R.id.et_weight);
        dateEdit = (EditText)view.findViewById(R.id.et_date);
        infoContainer.addView(view);
        showGrowthValues(heightValue, weightValue);
        // TYPE_NULL keeps the keyboard away from the date field; lifting a finger opens the picker
        // instead, and returning false keeps the EditText's own touch handling.
        dateEdit.setInputType(InputType.TYPE_NULL);
        dateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                }
                return false;
            }
        });
        if (recordTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(CommonUI.getDataFormat(this));
            dateEdit.setText(sdf.format(recordTime));
        }
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        if (addMode){
            titleBar.setTitle(R.string.growth_add_new_growth);
        }else{
            titleBar.setTitle(R.string.growth_modify_new_growth);
        }
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                setResult(RESULT_CANCELED);
                finish();
                // heightEdit only supplies the window token, which is the same for every view in
                // the window.
                hideSoftInput(heightEdit);
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_SAVE);
        titleBar.setOnSaveListener(new TitleBar.OnSaveListener() {
            @Override
            public void onSave(View v) {
                // At least one value must be present; an empty one is saved as 0. Each dialog
                // below returns without sending anything, leaving the screen open for correction.
                String height = heightEdit.getText().toString().trim();
                String weight = weightEdit.getText().toString().trim();
                boolean isHeightEmpty = TextUtils.isEmpty(height);
                boolean isWeightEmpty = TextUtils.isEmpty(weight);
                if(isHeightEmpty && isWeightEmpty){
                    BTDialog.showCommonDialog(GrowthInputActivity.this, getResources().getString(R.string.str_prompt), 
                            getResources().getString(R.string.growth_pls_input_height_or_weight), null, false, getResources().getString(R.string.str_ok), null, null);
                    return;
                }
                
                if(!isHeightEmpty){
                    try {
                        // The offset is added before the range check, so the inputs accepted are
                        // those from 29.99 to 219.99. For example, "72.5" becomes 72.51 and is
                        // stored below as (int)725.1 = 725. A non-numeric string throws
                        // NumberFormatException and shows the height-specific message.
                        heightValue = Float.valueOf(height);
                        //加0.01，避免提交时转换为整数产生的截断误差
                        heightValue = heightValue + 0.01f;
                        if(heightValue < 30 || heightValue > 220){
                            BTDialog.showCommonDialog(GrowthInputActivity.this, getResources().getString(R.string.str_prompt), 
                                    getResources().getString(R.string.growth_pls_input_height_or_weight_correctly), null, false, getResources().getString(R.string.str_ok), null, null);
                            return;
                        }
                    } catch (Exception e) {
                        BTDialog.showCommonDialog(GrowthInputActivity.this, getResources().getString(R.string.str_prompt), 
                                getResources().getString(R.string.growth_pls_input_height_correctly), null, false, getResources().getString(R.string.str_ok), null, null);
                        return;
                    }
                }else {
                    heightValue = 0;
                }
                
                if(!isWeightEmpty){
                    try {
                        // Same pattern for weight, with a 0.5 to 150 range applied after the
                        // offset; "8.3" becomes 8.3001 and is stored as (int)8300.1 = 8300.
                        weightValue = Float.valueOf(weight);
                        //加0.0001，避免提交时转换为整数产生的截断误差
                        weightValue = weightValue + 0.0001f;
                        if(weightValue < 0.5 || weightValue > 150.0){
                            BTDialog.showCommonDialog(GrowthInputActivity.this, getResources().getString(R.string.str_prompt), 
                                    getResources().getString(R.string.growth_pls_input_height_or_weight_correctly), null, false, getResources().getString(R.string.str_ok), null, null);
                            return;
                        }
                    } catch (Exception e) {
                        BTDialog.showCommonDialog(GrowthInputActivity.this, getResources().getString(R.string.str_prompt), 
                                getResources().getString(R.string.growth_pls_input_weight_correctly), null, false, getResources().getString(R.string.str_ok), null, null);
                        return;
                    }
                }else{
                    weightValue = 0;
                }
                // Edit mode changes and sends the decoded record. Add mode, or edit mode with no
                // decoded record, builds a new one tied to the baby's id. Both paths store height
                // times 10 and weight times 1000, truncated to int.
                if (!addMode && growthData != null){
                    growthData.setHeight((int) (heightValue * 10));
                    growthData.setWeight((int) (weightValue * 1000));
                    growthData.setRecordTime(recordTime);
                    BTEngine.singleton().getGrowthMgr().updateGrowth(growthData);
                }else{
                    GrowthData data = new GrowthData();
                    data.setHeight((int) (heightValue * 10));
                    data.setWeight((int)(weightValue * 1000));
                    data.setRecordTime(recordTime);
                    data.setBid(baby.getBID());
                    BTEngine.singleton().getGrowthMgr().addGrowth(data);
                }
                // The waiting dialog stays up until a failed /growth reply or the /baby/info/get
                // reply dismisses it.
                hideSoftInput(heightEdit);
                showWaitingDialog();
            }
        });
        View deleteBtn = findViewById(R.id.ll_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                deleteGrowth();
            }
        });
        // Delete applies only to an existing record, so its button is hidden when adding.
        if (addMode){
            deleteBtn.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
            ret = true;
        }
        return ret;
    }
    
    @Override
    public void onBackPressed() {
      this.setResult(RESULT_CANCELED);
      finish();
    }
    
    /**
     * Asks for confirmation first. Only the positive button sends removeGrowth, and only when an
     * edited record exists; otherwise nothing happens.
     */
    private void deleteGrowth(){
        BTDialog.showCommonDialog(this, getResources().getString(R.string.str_prompt), getResources().getString(R.string.growth_delete_record), 
                null, true, getResources().getString(R.string.str_ok), getResources().getString(R.string.str_cancel), new BTDialog.OnDlgClickListener() {
            
            @Override
            public void onPositiveClick() {
                if (growthData != null){
                    showWaitingDialog();
                    BTEngine.singleton().getGrowthMgr().removeGrowth(growthData);
                }
            }
            
            @Override
            public void onNegativeClick() {
            }
        });
    }
    
    public void onListClick(View v) {
    }

    public void onSwitchClick(View v) {
    }

    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/growth/add", new BTMessageLooper.OnMessageListener() {
            
            @Override
            public void onMessage(Message msg) {
                if(isMessageOK(msg)){
                    wasAdded = true;
                    GrowthDataRes res = (GrowthDataRes) msg.obj;
                    if (res != null){
                        
                    }
                    BTEngine.singleton().getBabyMgr().refreshBabydata(baby.getBID());
                }else{
                    dismissWaitingDialog();
                    if (!paused) {
                        CommonUI.showError(GrowthInputActivity.this, msg.arg1);
                    }
                }
            }
        });
        registerMessageReceiver("/growth/update", new BTMessageLooper.OnMessageListener() {
            
            @Override
            public void onMessage(Message msg) {
                if(isMessageOK(msg)){
                    if(growthData != null){
                        wasUpdated = true;
                    }
                    GrowthDataRes data = (GrowthDataRes) msg.obj;
                    // actId is copied only when the reply carries an activity with a non-null id;
                    // otherwise it stays 0 in the result.
                    if (data != null && data.getActivity() != null && data.getActivity().getActid() != null){
                        actId = data.getActivity().getActid();
                    }
                    BTEngine.singleton().getBabyMgr().refreshBabydata(baby.getBID());
                }else {
                    dismissWaitingDialog();
                    if (!paused) {
                        CommonUI.showError(GrowthInputActivity.this, msg.arg1);
                    }
                }
            }
        });
        registerMessageReceiver("/growth/delete", new BTMessageLooper.OnMessageListener() {
            
            @Override
            public void onMessage(Message msg) {
                // When paused a failed delete reply only clears the dialog; no error is shown.
                if (paused && !isMessageOK(msg)) {
                    dismissWaitingDialog();
                }else if(isMessageOK(msg)){
                    if(growthData != null){
                        wasDeleted = true;
                    }
                    GrowthDataRes data = (GrowthDataRes) msg.obj;
                    if (data != null && data.getActivity() != null && data.getActivity().getActid() != null){
                        actId = data.getActivity().getActid();
                    }
                    BTEngine.singleton().getBabyMgr().refreshBabydata(baby.getBID());
                }else {
                    dismissWaitingDialog();
                    if (!paused) {
                        CommonUI.showError(GrowthInputActivity.this, msg.arg1);
                    }
                }
            }
        });
        
        registerMessageReceiver("/baby/info/get", new BTMessageLooper.OnMessageListener() {
            
            @Override
            public void onMessage(Message msg) {
                // Any /baby/info/get reply, successful or not, closes the dialog and finishes with
                // RESULT_OK and growth_data_changed set. The flags are checked as deleted, then
                // updated, then added, so at most one outcome extra is written; actId is sent only
                // with delete or update.
                dismissWaitingDialog();
                if(isMessageOK(msg)){
                    
                }
                Intent intent = new Intent();
                intent.putExtra("growth_data_changed", true);
                if (((wasDeleted || wasUpdated) && growthData != null) || wasAdded){
                    if (wasDeleted) {
                        intent.putExtra("deleted", true);
                        intent.putExtra("actId", actId);
                    } else if (wasUpdated) {
                        intent.putExtra("updated", true);
                        intent.putExtra("actId", actId);
                    } else {
                        intent.putExtra("added", true);
                    }
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here and set in onPause, so error display resumes once the screen is back in
        // front.
        paused = false;
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
    
    @Override
    public void onScrollChanged(GrowthScrollView scrollView, int x, int y,
            int oldX, int oldY) {
        // Height is rounded to the nearest whole number: 72.6 + 0.5 = 73.1, truncated to 73.
        // Weight is rounded to one decimal: 8.46 × 10 = 84.6, plus 0.5 = 85.1, truncated to 85,
        // divided by 10 = 8.5. Zero or negative values show "--".
        if (scrollView == heightScroll) {
            heightValue = heightRuler.valueForScroll(x);
            //取整限制
            heightValue = (float) (heightValue + 0.5);
            heightValue = (int)heightValue;
            if (heightValue > 0){
                heightText.setText(String.valueOf((int)heightValue));
            }else{
                heightText.setText("--");
            }
        } else if (scrollView == weightScroll) {
            weightValue = weightRuler.valueForScroll(x);
            //取整限制
            weightValue = weightValue * 10;
            weightValue = (float) (weightValue + 0.5);
            weightValue = (int)weightValue;
            weightValue = weightValue / 10;
            if (weightValue > 0){
                weightText.setText(String.format("%.1f", weightValue));
            }else{
                weightText.setText("--");
            }
        }
    }
    
    /**
     * Stores the values and fills the edit fields through GrowthMgr's string helpers, using the
     * stored integer form. Zero or negative leaves a field empty, and the cursor is placed at the
     * end of the text. Example: 72.5 becomes (72.51)×10, truncated to 725, then height2String.
     */
    private void showGrowthValues(float height, float weight) {
        heightValue = height;
        weightValue = weight;
        if (heightEdit != null){
            if (heightValue > 0){
                //转换身高时，需要+0.01解决向上取整问题
                String heightStr = GrowthMgr.height2String((int)((heightValue + 0.01f) * 10));
                heightEdit.setText(heightStr);
                heightEdit.setSelection(heightStr.length());
            }else{
                heightEdit.setText(null);
            }
        }
        if (weightEdit != null){
            if (weightValue > 0){
                //转换体重时，需要+0.0001解决向上取整问题
                String weightStr = GrowthMgr.weight2String((int)((weightValue + 0.0001f) * 1000));
                weightEdit.setText(weightStr);
                weightEdit.setSelection(weightStr.length());
            }else{
                weightEdit.setText(null);
            }
        }
    }
    
    @SuppressLint("NewApi")
    private void showDatePicker(){
        hideSoftInput(dateEdit);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(recordTime);
        BTDialog.showDatePickerDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), System.currentTimeMillis(),new BTDialog.OnDlgDatePickerListener()  {
            @Override
            public void onDateSeted(DatePicker dateView, int year, int month, int day) {
                Date nowDate = new Date(Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0));
                Date babyDate = new Date(Utils.getCustomTimeInMillis(baby.getBirthday(), 0, 0, 0, 0));
                Calendar c = Calendar.getInstance();
                c.set(year, month, day);
                Date result = new Date(Utils.getCustomTimeInMillis(c.getTime(), 0, 0, 0, 0));
                // c is reset to the birthday and set to its own year, month and day, so the check
                // compares result with babyDate in whole seconds.
                if (result.compareTo(babyDate) < 0 || result.compareTo(nowDate) > 0) {
                    c.setTime(babyDate);
                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    if ((c.getTime().getTime()/1000L) !=  (result.getTime()/1000L)) {
                        result = null;
                    } else {
                        result = babyDate;
                    }
                }
                if (result == null) {
                    CommonUI.showTipInfo(GrowthInputActivity.this, R.string.growth_input_datepicker_error);
                } else {
                    recordTime = result;
                    if (recordTime != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat(CommonUI.getDataFormat(GrowthInputActivity.this));
                        dateEdit.setText(sdf.format(recordTime));
                    }
                }
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Not cancelable, so it closes only through dismissWaitingDialog. The same message is
        // shown for add, update and delete.
        Dialog dialog = null;
        switch (id) {
            case DLG_WAITING:
                ProgressDialog addProgress = new ProgressDialog(this);
                addProgress.setMessage(getString(R.string.growth_adding_growth));
                addProgress.setIndeterminate(true);
                addProgress.setCancelable(false);
                dialog = addProgress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * dismissDialog throws IllegalArgumentException for an id that was never shown; catching it
     * lets failure replies dismiss unconditionally.
     */
    void dismissWaitingDialog() {
        try {
            dismissDialog(DLG_WAITING);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }
    
    /**
     * Any exception from showDialog is swallowed, so the request goes ahead even if the dialog
     * cannot be shown.
     */
    void showWaitingDialog() {
        try {
            showDialog(DLG_WAITING);
        }catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * Null views are ignored.
     */
    private void hideSoftInput(View view){
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
