/*
 * Shows one baby's profile screen and lets a guardian edit it: nickname, blood type, gender,
 * birthday, birth time, cover and avatar images, plus entry points to growth records, invite-code
 * reset and removing the baby. Each edit works on a Gson copy of the cached BabyData and sends it
 * through BabyMgr.updateBabyData with a numeric type, and the result returns as a
 * "/baby/info/update" message matched by mRequestId. On success the message handler reloads the
 * baby from BabyMgr and refreshes only the views for that type. Cover and avatar changes first
 * upload the picked file, store the returned FileData as JSON, and only then send the data update.
 * Remote images load asynchronously through the shared ImageLoader, tracked by per-image state
 * codes and cancel tokens.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BabyDataRes;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.ErrorCode;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.DateUtils;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The profile screen; file picking, the cover and avatar views, upload ids and request bookkeeping
 * come from BabyInfoBaseActivity, and this class adds the server updates and view refreshes.
 */
public class BabyInfoActivity extends BabyInfoBaseActivity implements View.OnTouchListener {
    /**
     * Engine-wide loader used for both images; a load in flight is cancelled by passing its
     * listener back as the token.
     */
    private ImageLoader         imageLoader = BTEngine.singleton().getImageLoader();
    private EditText            birthdayEdit = null;
    private EditText            nicknameEdit = null;
    private EditText            genderEdit = null;
    private EditText            prebirthEdit = null;
    private EditText            birthTimeEdit = null;
    private EditText            bloodTypeEdit = null;
    private TextView            constellationView = null;
    private TextView            heightView = null;
    private TextView            weightView = null;
    private TextView            ageView = null;
    /**
     * Current snapshot of the baby; it is replaced from BabyMgr after each successful update, edit
     * return or picker opening, and every refresh method reads from it.
     */
    private BabyData            baby = null;
    /**
     * Birthday from the current snapshot; a time later than now is treated as a due date rather
     * than a birth.
     */
    private Date                birthday = null;
    /**
     * Id from the "bid" extra, used for every BabyMgr lookup and passed on to child screens.
     */
    private long                babyId = 0;
    /**
     * Cover load state: 0 idle, 1 a remote load in flight, 2 image shown, 3 load failed with an
     * error state; avatarLoadState uses the same codes except that it never returns to 0.
     */
    private int                 coverLoadState = 0;
    private int                 avatarLoadState = 0;
    /**
     * Listener of the pending remote load, kept so onDestroy or a newer load can cancel it;
     * cleared when the load finishes or is cancelled.
     */
    private Object              coverLoadToken = null;
    private Object              avatarLoadToken = null;
    /**
     * Set whenever the baby's data changes here, so that finishWithResult reports RESULT_OK to the
     * caller.
     */
    private boolean             dataChanged = false;
    private boolean             pendingRefresh = false;
    private ForegroundColorSpan colorSpans[] = new ForegroundColorSpan[2];
    private AbsoluteSizeSpan    sizeSpans[] = new AbsoluteSizeSpan[2];
    private View uploadPromptView;
    /**
     * Values for the "babyinfo_edit_type" extra that tell BabyInfoEditActivity which field to
     * edit.
     */
    public static final int MODE_EDIT_NICKNAME = 0;
    public static final int MODE_EDIT_BLOOD = 1;
    private ViewGroup babyInfoContainer;
    private ImageView coverTipView;
    /**
     * Gender code ("m", "f" or "n") cached by refreshGender, used to preselect the choice in
     * showGenderDialog.
     */
    private String gender;
    /**
     * Last known blood code; it keeps its previous value when the baby's blood field is null.
     */
    private int bloodType;
    /**
     * Key of the most recent remote cover load; avatarUrl does the same for the avatar.
     */
    private String coverUrl;
    private String avatarUrl;
    /**
     * True between onPause and onResume; message handlers skip error popups while it is set.
     */
    private boolean paused;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives id 0, which only works on the path that takes the baby from the
        // config selection.
        babyId = intent.getLongExtra("bid", 0);
        // Coming from the applied-baby list, the baby is the object stored in the config's
        // selection rather than one held by BabyMgr.
        if(intent.getBooleanExtra("from_apply_baby_list", false)){
            baby = (BabyData) BTEngine.singleton().getConfig().getSelObject();
        }else{
            baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        }
        // Without a baby there is nothing to show, so the screen closes before any layout is
        // inflated.
        if (baby == null) {
            finish();
            return;
        }
        // Computed once and captured by the more-menu listener; only the value 1 turns on editing
        // of fields, cover and avatar, and the full operations menu.
        final int right = Utils.getBabyRight(baby);
        setContentView(R.layout.babyinfo);
        uploadPromptView = findViewById(R.id.upload_prompt);
        ((TextView)findViewById(R.id.tv_favorite_state)).setText(R.string.uploading);
        colorSpans[0] = new ForegroundColorSpan(getResources().getColor(R.color.text_color));
        colorSpans[1] = new ForegroundColorSpan(getResources().getColor(R.color.textcolor_xingzuo));
        sizeSpans[0] = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.babyinfo_textsize));
        sizeSpans[1] = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.babyinfo_textsize_xingzuo));
        babyInfoContainer = (ViewGroup) findViewById(R.id.baby_info);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_babyinfo);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        // Back from the title bar and the hardware back key both go through finishWithResult so
        // the caller learns about changes.
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finishWithResult();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_MORE);
        titleBar.setOnMoreListener(new TitleBar.OnMoreListener() {

            @Override
            public void onMore(View view) {
                showMoreOperations(right);
            }
        });
        /******** card start ********/
        View nickLayout = LayoutInflater.from(this).inflate(R.layout.babyinfo_nick, null);
        babyInfoContainer.addView(nickLayout);
        // Shared click handler for the editable fields; the numbers passed to showDatePicker are
        // the update types 3 (birthday) and 4 (the prebirth field).
        View.OnClickListener listener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.et_nickname || v.getId() == R.id.et_blood_type) {
                    openEditActivity(v.getId());
                }else if(v.getId() == R.id.et_gender) {
                    showGenderDialog();
                }else if (v.getId() == R.id.et_birthday) {
                    showDatePicker(3);
                }else if (v.getId() == R.id.et_prebirth) {
                    showDatePicker(4);
                }else if(v.getId() == R.id.et_birth_time) {
                    showTimePicker();
                }
            }
        };
        nicknameEdit = (EditText) nickLayout.findViewById(R.id.et_nickname);
        birthdayEdit = (EditText) nickLayout.findViewById(R.id.et_birthday);
        prebirthEdit = (EditText) nickLayout.findViewById(R.id.et_prebirth);
        birthTimeEdit = (EditText) nickLayout.findViewById(R.id.et_birth_time);
        bloodTypeEdit = (EditText) nickLayout.findViewById(R.id.et_blood_type);
        constellationView = (TextView) nickLayout.findViewById(R.id.tv_xingzuo);
        genderEdit = (EditText) nickLayout.findViewById(R.id.et_gender);
        //如果是家长则允许编辑信息
        if(right == 1){
            nicknameEdit.setOnClickListener(listener);
            birthdayEdit.setOnClickListener(listener);
            prebirthEdit.setOnClickListener(listener);
            genderEdit.setOnClickListener(listener);
            birthTimeEdit.setOnClickListener(listener);
            bloodTypeEdit.setOnClickListener(listener);
        }else {
            // Read-only viewers get the fields with their trailing drawables removed and disabled,
            // and no click listeners are attached.
            nicknameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            nicknameEdit.setEnabled(false);
            birthdayEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            birthdayEdit.setEnabled(false);
            prebirthEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            prebirthEdit.setEnabled(false);
            genderEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            genderEdit.setEnabled(false);
            birthTimeEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            birthTimeEdit.setEnabled(false);
            bloodTypeEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            bloodTypeEdit.setEnabled(false);
        }
        /******** item start ********/
        heightView = (TextView) nickLayout.findViewById(R.id.tv_height);
        weightView = (TextView) nickLayout.findViewById(R.id.tv_weight);
        coverTipView = (ImageView) nickLayout.findViewById(R.id.iv_set_cover_tip);
        ageView = (TextView) nickLayout.findViewById(R.id.tv_age);
        /******** cover start ********/
        mCoverView = (ImageSwitcher) nickLayout.findViewById(R.id.iv_cover);
        // Only a guardian (right 1) can tap the cover to pick a new one; the avatar below follows
        // the same rule.
        if (right == 1) {
            mCoverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCoverSelectionDlg();
                }
            });
        }
        // The cover view is forced to the base class's cover size so the switcher's full-size
        // children and the fit-in load below use the same dimensions.
        if (mCoverView.getLayoutParams() == null) {
            mCoverView.setLayoutParams(new RelativeLayout.LayoutParams(
                    mCoverWidth, mCoverHeight));
        } else {
            mCoverView.getLayoutParams().width = mCoverWidth;
            mCoverView.getLayoutParams().height = mCoverHeight;
        }
        // An ImageSwitcher builds its two child views through this factory, so it must be set
        // before setImageResource, which draws into the next child.
        mCoverView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(BabyInfoActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                return imageView;
            }
        });
        mCoverView.setImageResource(R.drawable.cover_default);
        mCoverView.setInAnimation(this, android.R.anim.fade_in);
        mCoverView.setOutAnimation(this, android.R.anim.fade_out);
        /******** cover end ********/
        /******** avatar start ********/
        mAvatarView = (ImageSwitcher) nickLayout.findViewById(R.id.avatar);
        if (right == 1) {
            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAvavarSelectionDlg();
                }
            });
        }
        // Avatar children have a fixed size from the base class, centred, with a framed background
        // and padding around the image.
        mAvatarView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(BabyInfoActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        mAvatarWidth, mAvatarHeight);
                params.gravity = Gravity.CENTER;
                imageView.setBackgroundResource(R.drawable.bg_forum_user_avatar);
                imageView.setPadding(mAvatarPadding, mAvatarPadding, mAvatarPadding, mAvatarPadding);
                imageView.setLayoutParams(params);
                return imageView;
            }
        });
        mAvatarView.setImageResource(R.drawable.ic_default_avater);
        mAvatarView.setInAnimation(this, android.R.anim.fade_in);
        mAvatarView.setOutAnimation(this, android.R.anim.fade_out);
        /******** avatar end ********/

        if(!TextUtils.isEmpty(baby.getNickName())){
            // The cursor is placed after the nickname so it sits at the end if the field gains
            // focus.
            nicknameEdit.setText(baby.getNickName());
            nicknameEdit.setSelection(baby.getNickName().length());
        }
        birthday = baby.getBirthday();
        // Pattern from the data_format_3 resource, used for the date text here and in refreshDate
        // and showDatePicker.
        SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.data_format_3));
        if(birthday != null) {
            String dateString = format.format(birthday);
            birthdayEdit.setText(dateString);
            birthdayEdit.setSelection(dateString.length());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int millisecond = calendar.get(Calendar.MILLISECOND);
            String dateStringNongLi = "";
            String dateStringXingZuo = "";
            // A birthday later than now is a due date: both text parts come from
            // Utils.getDueDateString and the age line stays empty.
            if(birthday.getTime() > System.currentTimeMillis()) {
                dateStringNongLi = Utils.getDueDateString(this, birthday, null, false, false);
                dateStringXingZuo = Utils.getDueDateString(this, birthday, null, true, true);
                ageView.setText("");
            } else {
                // Calendar.MONTH is zero-based, so 1 is added before asking for the constellation
                // and the lunar date.
                dateStringXingZuo = Utils.getConstellation(this, month + 1, day);
                long ld[] = DateUtils.calLunarDate(year, month + 1, day);
                // The lunar text stays empty when DateUtils.calLunarDate returns null; ld[1] and
                // ld[2] are read as lunar month and day.
                if (ld != null) {
                    dateStringNongLi = DateUtils.getLunarMonth(this, (int) ld[1])
                            + DateUtils.getLunarDay(this, (int) ld[2]);
                }
                ageView.setText(getAgeText(birthday));
            }
            // When both parts are identical only one is shown, otherwise they are combined through
            // the str_babyinfo_xingzuo_and_nong format.
            if (dateStringNongLi.equals(dateStringXingZuo)) {
                constellationView.setText(dateStringNongLi);
            } else {
                constellationView.setText(getResources().getString(
                        R.string.str_babyinfo_xingzuo_and_nong,
                                dateStringNongLi, dateStringXingZuo));
            }
            //仅在设置了出生时间时显示
            if(millisecond!=0 || second!=0 || minute!=0 || hour!=0){
                SimpleDateFormat formatTime = new SimpleDateFormat(getResources().getString(R.string.data_format_10));
                String timeString = formatTime.format(birthday);
                birthTimeEdit.setText(timeString);
            }
        }
        // Both refreshers read the baby and the already-bound edit fields, so they must run after
        // the views are found and the baby is loaded.
        refreshGender();
        refreshBlood();

        // Height is divided by 10 and rounded to whole centimetres: 755 gives 75.5 + 0.5 = 76,
        // shown as "76cm".
        if (baby.getHeight() != null && baby.getHeight() > 0) {
            heightView.setText((int) ((float) baby.getHeight() / 10 + 0.5F) + "cm");
        } else {
            heightView.setText(getString(R.string.str_account_info_nick_null));
        }
        if (baby.getWeight() != null && baby.getWeight() > 0) {
            // Weight is divided by 1000 and rounded to one decimal: 3456 gives 34.56 + 0.5 =
            // 35.06, truncated to 35, then 3.5, shown as "3.5kg".
            float w = ((int) ((float) baby.getWeight() / 1000 * 10 + 0.5F));
            w = w / 10;
            weightView.setText(w + "kg");
        } else {
            weightView.setText(getString(R.string.str_account_info_nick_null));
        }
        // Growth screens open from the height and weight rows only when Utils.allowAddGrowth
        // approves this baby; otherwise the weight row also loses its drawable.
        if (Utils.allowAddGrowth(baby)) {
            heightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGrowth();
                }
            });
            weightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGrowth();
                }
            });
        }else {
            weightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Each loader shows either the locally picked file or the remote image named in the baby
        // data.
        loadCover();
        loadAvatar();
        // Guardians see the set-cover hint only while the baby has no cover; a successful cover
        // update hides it.
        if (right == 1) {
            if(TextUtils.isEmpty(baby.getCover())) {
                showCoverTip(true);
            } else {
                showCoverTip(false);
            }
        }
    }
    /**
     * Toggles the hint image; the drawable is cleared on hide and set again on show, and the
     * visibility checks make repeated calls do nothing.
     */
    private void showCoverTip(boolean show) {
        if(coverTipView != null){
            if(show){
                if(coverTipView.getVisibility() == View.GONE || coverTipView.getVisibility() == View.INVISIBLE){
                    coverTipView.setImageResource(R.drawable.ic_set_cover_tip);
                    coverTipView.setVisibility(View.VISIBLE);
                }
            }else{
                if(coverTipView.getVisibility() == View.VISIBLE){
                    coverTipView.setImageResource(0);
                    coverTipView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Fades the "uploading" banner in or out; the visibility checks stop the animation from
     * restarting when it is already in the requested state.
     */
    private void showUploadPrompt(boolean show) {
        if(uploadPromptView != null){
            if(show) {
                if(uploadPromptView.getVisibility() == View.INVISIBLE || uploadPromptView.getVisibility() == View.GONE) {
                    uploadPromptView.setVisibility(View.VISIBLE);
                    uploadPromptView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                }
            } else {
                if(uploadPromptView.getVisibility() == View.VISIBLE) {
                    uploadPromptView.setVisibility(View.INVISIBLE);
                    uploadPromptView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                }
            }
        }
    }
    
    
    
    /**
     * With any recorded height or weight the growth history opens; with none, a due-date baby gets
     * an explanation dialog and a born baby goes straight to adding a record.
     */
    private void openGrowth() {
        if ((baby.getHeight() != null && baby.getHeight() > 0) || (baby.getWeight() != null && baby.getWeight() > 0)) {
            Intent intent = new Intent(this, GrowthViewActivity.class);
            intent.putExtra("bid", babyId);
            startActivityForResult(intent, CommonUI.REQUEST_CODE_GROWTH);
        }else {
            if(Utils.isDueDate(birthday)){
                showDueDateDialog();
            }else{
                Intent intent = new Intent(this, GrowthInputActivity.class);
                intent.putExtra("bid", babyId);
                intent.putExtra("add_growth", true);
                if (baby.getHeight() != null && baby.getWeight() != null && baby.getHeight() > 0 && baby.getWeight() > 0) {
                    float height = ((float) baby.getHeight()) / 10;
                    float weight = ((float) baby.getWeight()) / 1000;
                    intent.putExtra("growth_int_height_value", height);
                    intent.putExtra("growth_int_weight_value", weight);
                }
                startActivityForResult(intent, CommonUI.REQUEST_CODE_ADD_GROWTH);
            }
        }
    }
    
    /**
     * Tells the user the date shown is a due date, formatted with CommonUI.getDataFormat; it is
     * used wherever birth-dependent input is blocked.
     */
    private void showDueDateDialog() {
        SimpleDateFormat format = new SimpleDateFormat(CommonUI.getDataFormat(this));
        String text = getString(R.string.str_baby_due_date, new Object[] {format.format(birthday)});
        BTDialog.showCommonDialog(this, getString(R.string.str_prompt),
                text, null, true,
                getString(R.string.str_ok), null, null);
    }
    
    /**
     * Guardians get the babyinfo_operation menu, others get babyinfo_operation_delete_only, so the
     * same index means different actions depending on right.
     */
    private void showMoreOperations(final int right) {
        final String[] items;
        if(right == 1){
            items = getResources().getStringArray(R.array.babyinfo_operation);
        }else{
            items = getResources().getStringArray(R.array.babyinfo_operation_delete_only);
        }
        BTDialog.showListDialog(this, R.string.str_operation_more, items,
                true, new BTDialog.OnDlgListItemClickListener() {
                    @Override
                    public void onListItemClick(int index) {
                        if (index < 0 && index > items.length) {
                            return;
                        }
                        // Guardian menu: 0 resets the invite code and 1 deletes; the other menu
                        // has only delete at 0.
                        if(right == 1){
                            if (index == 0) {
                                showResetInviteCodeDialog();
                            } else if (index == 1) {
                                showDeleteDialog();
                            }
                        }else{
                            if (index == 0) {
                                showDeleteDialog();
                            }
                        }
                        
                     }
                });
    }
    
     /**
      * Asks for confirmation before resetting the baby's invite code.
      */
     private void showResetInviteCodeDialog() {
         BTDialog.showCommonDialog(this, R.string.str_prompt,
                 R.string.str_babyinfo_invite_reset_pre_prompt,
                 null,true,
                 R.string.str_ok, R.string.str_cancel,
                 new BTDialog.OnDlgClickListener() {
                     
                     @Override
                     public void onPositiveClick() {
                         // The new code arrives through the "/baby/invitation/code/reset" message,
                         // which dismisses this progress dialog.
                         BTEngine.singleton().getBabyMgr().resetInviteCode(babyId);
                         showProgress();
                     }
                     
                     @Override
                     public void onNegativeClick() {
                         
                     }
                 });
     }
     
     /**
      * Shows the new invite code, built as the concatenation of the baby's BID and secret from the
      * baby data returned by the reset.
      */
     private void showInviteCodeResetResult() {
         if (baby != null) {
             BTDialog.showCommonDialog(this, getString(R.string.str_prompt),
                     getString(R.string.str_babyinfo_invite_reset_after_prompt,
                             baby.getBID() + baby.getSecret()),null, true,
                     getString(R.string.str_ok),null,null);
         }
         
     }

    
     /**
      * Opens the text editor for nickname or blood type; the result is handled in onActivityResult
      * under REQUEST_CODE_TO_BABY_INFO_EDIT.
      */
     private void openEditActivity(int view){
         Intent intent = new Intent(this, BabyInfoEditActivity.class);
         intent.putExtra("bid", babyId);
         if(view == R.id.et_nickname){
             intent.putExtra("babyinfo_edit_type", MODE_EDIT_NICKNAME);
         }else if(view == R.id.et_blood_type) {
             intent.putExtra("babyinfo_edit_type", MODE_EDIT_BLOOD);
         }
         startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_BABY_INFO_EDIT);
     }

    
    /**
     * Confirms removal of the current user's relation to this baby, naming the baby in the prompt.
     */
    private void showDeleteDialog() {
        BTDialog.showCommonDialog(this, getResources().getString(R.string.str_prompt),
                getResources().getString(R.string.str_babylist_delete, baby.getNickName()),
                null, true,
                getResources().getString(R.string.str_ok),
                getResources().getString(R.string.str_cancel),
                new BTDialog.OnDlgClickListener() {

                    @Override
                    public void onPositiveClick() {
                        BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
                        long uid = BTEngine.singleton().getUserMgr().getUID();
                        // The outcome comes back as the "/baby/relative/remove" message, which
                        // closes this screen with RESULT_OK on success.
                        babyMgr.removeRelative(babyId, uid);
                        showProgress();
                        Map<String, String> params = new HashMap<String, String>();
                        // The logged event records whether the remover was a guardian (right 1).
                        params.put("Guardian", Utils.getBabyRight(baby) == 1 ? "YES" : "NO");
                        Flurry.logEvent("Delete baby", params);
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Id 256 is the progress dialog shown by showProgress; it is cancelable, and other ids fall
     * through to the base implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 256:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.waiting));
                dlg.setIndeterminate(true);
                dlg.setCancelable(true);
                // Cancelling marks the current work as cancelled and aborts the pending BabyMgr
                // request, so later results for it are ignored by the message handler and the
                // upload callbacks.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissProgress();
                        mCancelled = true;
                        BTEngine.singleton().getBabyMgr().cancelRequest(mRequestId);
                        mRequestId = 0;
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * dismissDialog throws IllegalArgumentException if the dialog was never shown, which is
     * ignored here.
     */
    void dismissProgress() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException ex) {}
    }
    
    /**
     * Any failure to show the dialog is ignored, so callers continue with their requests
     * regardless.
     */
    void showProgress() {
        try {
            showDialog(256);
        } catch (Exception e) {}
    }
    
    /**
     * Only successful returns are handled; any other result code leaves the screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == CommonUI.REQUEST_CODE_ADD_GROWTH || requestCode == CommonUI.REQUEST_CODE_GROWTH){
                dataChanged = true;
                refreshGrowth();
            }else if (requestCode == CommonUI.REQUEST_CODE_TO_BABY_INFO_EDIT) {
                dataChanged = true;
                // The editor saved through BabyMgr, so the baby is reloaded before the nickname
                // and blood fields are redrawn.
                baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
                    if(!TextUtils.isEmpty(baby.getNickName())){
                        nicknameEdit.setText(baby.getNickName());
                        nicknameEdit.setSelection(baby.getNickName().length());
                    }
                refreshBlood();
            }
        }
    }

    
    /**
     * Shows the blood type from the baby's code; a code not listed below leaves the field's
     * current text unchanged.
     */
    private void refreshBlood() {
        if (baby.getBlood() != null) {
            bloodType = baby.getBlood();
        }
        
        // Codes: 1 A, 2 B, 3 AB, 4 O, 1000 unknown.
        if (bloodType == 4) {
            bloodTypeEdit.setText(R.string.str_babyinfo_blood_o);
        } else if (bloodType == 1) {
            bloodTypeEdit.setText(R.string.str_babyinfo_blood_a);
        } else if (bloodType == 2) {
            bloodTypeEdit.setText(R.string.str_babyinfo_blood_b);
        } else if (bloodType == 3) {
            bloodTypeEdit.setText(R.string.str_babyinfo_blood_ab);
        } else if (bloodType == 1000) {
            bloodTypeEdit.setText(R.string.str_babyinfo_blood_unknow);
        }
    }

    /**
     * Unlike onCreate, this shows the raw quotient without rounding: height 755 shows "75.5cm" and
     * weight 3456 shows "3.456kg".
     */
    private void refreshGrowth() {
        baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        if (baby.getHeight() != null && baby.getHeight() > 0) {
            heightView.setText((float) baby.getHeight() / 10 + "cm");
        } else {
            heightView.setText(getString(R.string.str_account_info_nick_null));
        }
        if (baby.getWeight() != null && baby.getWeight() > 0) {
            weightView.setText((float) baby.getWeight() / 1000 + "kg");
        } else {
            weightView.setText(getString(R.string.str_account_info_nick_null));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (v.getId() == R.id.et_birthday) {
            }
        }
        return false;
    }

    /**
     * Starts the avatar upload only if the base class reports a picked avatar and none is already
     * in flight; a non-zero mUploadAvatarId marks one in flight.
     */
    private void uploadAvatar2() {
        if (existAvatar()) {
            if (mUploadAvatarId != 0) {
                return;
            }
            showUploadPrompt(true);
            mUploadAvatarId = BTEngine.singleton().getBabyMgr().uploadAvatar(mAvatarFile, new BabyMgr.FileUploadListener() {
                @Override
                public void onFileUpload(final int errorCode, final int requestId, final FileData data) {
                    // The upload listener may be called off the main thread, so handling is posted
                    // to the UI thread where the views are touched.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onAvatarUploaded(errorCode, requestId, data);
                        }
                    });
                }
            });
        }
    }

    /**
     * Cover counterpart of uploadAvatar2, guarded by mUploadCoverId in the same way.
     */
    private void uploadCover2() {
        if (existCover()) {
            if (mUploadCoverId != 0) {
                return;
            }
            showUploadPrompt(true);
            mUploadCoverId = BTEngine.singleton().getBabyMgr().uploadCover(mCoverFile, new BabyMgr.FileUploadListener() {
                @Override
                public void onFileUpload(final int errorCode, final int requestId, final FileData data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onCoverUploaded(errorCode, requestId, data);
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Sends a birthday change; only types 3 (date) and 5 (time) with a non-null date produce a
     * request, and any other type or a null date sends nothing.
     */
    private void updateBirthday(int type, Date date) {
        BabyData baby = copyBabyData();
        boolean changed = false;
        if (baby != null) {
            if ((type == 3 || type == 5) && date != null) {
                baby.setBirthday(date);
                changed = true;
            }
            if (changed) {
                Flurry.logEvent("Update baby info");
                showProgress();
                // The returned id is what the "/baby/info/update" handler compares against before
                // acting on the result.
                mRequestId = BTEngine.singleton().getBabyMgr().updateBabyData(baby, type);
            }
        }
    }

    /**
     * Sends the uploaded image reference: type 1 sets the avatar from mAvatar and type 2 the cover
     * from mCover.
     */
    private void updateBabyImage(int type) {
        BabyData babyData = copyBabyData();
        if (babyData != null) {
            boolean changed = false;
            if (type == 1) {
                if (mAvatar != null) {
                    babyData.setAvatar(mAvatar);
                    changed = true;
                }
            } else if (type == 2) {
                if (mCover != null) {
                    babyData.setCover(mCover);
                    changed = true;
                }
            }
            if (changed) {
                Flurry.logEvent("Update baby info");
                showProgress();
                mRequestId = BTEngine.singleton().getBabyMgr().updateBabyData(babyData, type);
            } else {
                // Nothing to send means no update message will arrive to hide the banner, so it is
                // hidden here.
                showUploadPrompt(false);
            }
        }
    }
    
    /**
     * Sends a gender change as update type 6; an empty code sends nothing.
     */
    private void updateGender(String gender){
        BabyData babyData = copyBabyData();
        if (babyData != null) {
            boolean changed = false;
            if(!TextUtils.isEmpty(gender)){
                babyData.setGender(gender);
                changed = true;
            }
            if (changed) {
                Flurry.logEvent("Update baby info");
                showProgress();
                mRequestId = BTEngine.singleton().getBabyMgr().updateBabyData(babyData, 6);
            }
        }
    }
    
    /**
     * Copies the baby through a Gson JSON round trip so edits go into a separate object and the
     * cached baby stays unchanged until the success message reloads it; it returns null if
     * serialization fails, and callers then do nothing.
     */
    private BabyData copyBabyData() {
        Gson gson = null;
        BabyData babyData = null;
        try {
            gson = GsonUtil.createGson();
            String json = gson.toJson(baby);
            babyData = gson.fromJson(json, BabyData.class);
        } catch (Exception e) {
        }
        return babyData;
    }
    
    /**
     * Handles a finished cover upload on the UI thread.
     */
    private void onCoverUploaded(final int errorCode,
                                 final int requestId,
                                 final FileData data) {
        // A result whose id is not the current upload, or arriving when no upload is recorded, is
        // ignored, which drops stale or superseded uploads.
        if (requestId == mUploadCoverId && mUploadCoverId != 0) {
            mUploadCoverId = 0;
            if (ErrorCode.isOK(errorCode)) {
                if (data != null) {
                    Gson gson = GsonUtil.createGson();
                    mCover = gson.toJson(data);
                }
                // The data update is sent only once no avatar upload is still pending and the work
                // has not been cancelled.
                if (mUploadAvatarId == 0 && !mCancelled) {
                    updateBabyImage(2);
                }
            } else {
                showUploadPrompt(false);
                // An error is shown at most once: mCancelled is set after the first, and it also
                // stops the follow-up update.
                if (ErrorCode.isError(errorCode) && !mCancelled) {
                    CommonUI.showError(this, errorCode);
                    mCancelled = true;
                }
            }
        }
    }
    
    /**
     * Avatar counterpart of onCoverUploaded; the update waits until no cover upload is pending.
     */
    private void onAvatarUploaded(final int errorCode,
                                  final int requestId,
                                  final FileData data) {
        if (requestId == mUploadAvatarId && mUploadAvatarId != 0) {
            mUploadAvatarId = 0;
            if (ErrorCode.isOK(errorCode)) {
                if (data != null) {
                    Gson gson = GsonUtil.createGson();
                    mAvatar = gson.toJson(data);
                }
                if (mUploadCoverId == 0 && !mCancelled) {
                    updateBabyImage(1);
                }
            } else {
                showUploadPrompt(false);
                if (ErrorCode.isError(errorCode) && !mCancelled) {
                    CommonUI.showError(this, errorCode);
                    mCancelled = true;
                }
            }
        }
    }
    
    /**
     * Binds the three server results this screen waits for; each handler first dismisses the
     * progress dialog.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/baby/info/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(final Message msg) {
                dismissProgress();
                int requestId = msg.getData().getInt("requestId", 0);
                final int type = msg.getData().getInt("update_babyinfo_type", -1);
                // Only the result of this screen's current request counts, and none after the user
                // cancelled.
                if (requestId == mRequestId && !mCancelled) {
                    showUploadPrompt(false);
                    if (isMessageOK(msg)) {
                        Flurry.logEvent("Update baby info successfully");
                        baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
                        dataChanged = true;
                        // Update types: 1 avatar, 2 cover, 3 birthday date, 4 the prebirth field,
                        // 5 birth time, 6 gender; 3, 4 and 5 go to refreshDate.
                        if (type == 1) {
                            loadAvatar();
                        } else if (type == 2) {
                            loadCover();
                            showCoverTip(false);
                        } else if (type == 3 || type == 4 || type == 5) {
                            refreshDate(type);
                        } else if(type == 6){
                            refreshGender();
                        }
                        CommonUI.showTipInfo(BabyInfoActivity.this, R.string.str_add_relationship_update_succeed);
                    }else {
                        // Error popups are skipped while the screen is paused.
                        if(!paused){
                            CommonUI.showError(BabyInfoActivity.this, msg.arg1);
                        }
                    }
                }
            }
        });
        // On success the caller receives RESULT_OK and this screen closes; on failure the server's
        // error text is preferred over the error code.
        registerMessageReceiver("/baby/relative/remove", new BTMessageLooper.OnMessageListener() {

            @Override
            public void onMessage(Message msg) {
                dismissProgress();
                if (isMessageOK(msg)) {
                    setResult(RESULT_OK);
                    finish();
                }else {
                    if(!paused){
                        if (!TextUtils.isEmpty(getErrorInfo(msg))) {
                            CommonUI.showError(BabyInfoActivity.this, getErrorInfo(msg));
                        }else {
                            CommonUI.showError(BabyInfoActivity.this, msg.arg1);
                        }
                    }
                }
            }
        });
         // The reset reply carries a BabyDataRes in msg.obj whose baby replaces the current
         // snapshot before the new code is shown.
         registerMessageReceiver("/baby/invitation/code/reset", new BTMessageLooper.OnMessageListener() {
             
             @Override
             public void onMessage(Message msg) {
                 dismissProgress();
                 if (isMessageOK(msg)) {
                     BabyDataRes babyDataRes = (BabyDataRes) msg.obj;
                     if (babyDataRes != null) {
                         baby = babyDataRes.getBabyData();
                         showInviteCodeResetResult();
                     }
                 }else {
                     if(!paused){
                         CommonUI.showError(BabyInfoActivity.this, msg.arg1);
                     }
                 }
             }
         });
    }
    
    /**
     * Back is handled on key release and routed through finishWithResult; returning false leaves
     * the event to default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
        }
        return false;
    }
    
    /**
     * Remote image loads still in flight are cancelled so their listeners do not reach this
     * finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (coverLoadState == 1) {
            imageLoader.loadCancel(coverLoadToken);
            coverLoadToken = null;
        }
        if (avatarLoadState == 1) {
            imageLoader.loadCancel(avatarLoadToken);
            avatarLoadToken = null;
        }
    }
    
    /**
     * Loads the cover into mCoverView, preferring a locally picked file over the remote image.
     */
    @Override
    protected void loadCover() {
        // A picked file is drawn by the base class, so any pending remote load is cancelled and
        // the state becomes 2.
        if (existCover()) {
            if (coverLoadState == 1) {
                imageLoader.loadCancel(coverLoadToken);
                coverLoadToken = null;
            }
            super.loadCover();
            coverLoadState = 2;
        } else if (baby.getCover() != null) {
            if (coverLoadState == 1) {
                imageLoader.loadCancel(coverLoadToken);
                coverLoadToken = null;
            }
            String cover = baby.getCover();
            FileData data = null;
            Gson gson = GsonUtil.createGson();
            data = gson.fromJson(cover, FileData.class);
            if (data != null) {
                long did = 0;
                String url = null;
                String pathLarger = null;
                int sizeLarger = 0;
                String path = null;
                if (data != null && data.getFid() != null)
                    did = data.getFid();
                // The array holds the cache path at 0 and the URL at 1; when entry 2 is "larger",
                // entries 4 and 5 give an extra path and its size.
                String[] urls=ImageUrlUtil.getFitinImageUrl(data, mCoverWidth, mCoverHeight, true);
                if (urls != null){
                    path=urls[0];
                    url=urls[1];
                    if("larger".equals(urls[2])){
                        pathLarger = urls[4];
                        sizeLarger = Integer.parseInt(urls[5]);
                    }
                }
                if (url!= null) {
                    final String loadKey = url;
                    ImageLoader.OnLoadedListener loadedListener
                            = new ImageLoader.OnLoadedListener() {
                        @Override
                        public void onLoad(Object token, String url,
                                           final int state, final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCoverLoaded(state, bitmap);
                                }
                            });
                        }
                        @Override
                        public void onProgress(String url, int zone, int progress) {
                        }
                    };
                    // A bitmap may be returned at once, for example from a cache, instead of later
                    // through the listener.
                    Bitmap bmp = imageLoader.getBitmapFitIn(loadKey, path,pathLarger,sizeLarger,did,
                                                            loadedListener, loadedListener);
                    coverUrl = loadKey;
                    // The state is set to 1 before the immediate bitmap is handed on, because
                    // onCoverLoaded only accepts results while the state is 1.
                    coverLoadState = 1;
                    coverLoadToken = loadedListener;
                    if (bmp != null) {
                        onCoverLoaded(0, bmp);
                    }
                }
            }
        }
    }

    /**
     * Loads the avatar; unlike loadCover, a remote load already in flight is left running instead
     * of being replaced.
     */
    @Override
    protected void loadAvatar() {
        if (existAvatar()) {
            if (avatarLoadState == 1) {
                imageLoader.loadCancel(avatarLoadToken);
                avatarLoadToken = null;
            }
            super.loadAvatar();
            avatarLoadState = 2;
        } else if (baby.getAvatar() != null) {
            if (avatarLoadState != 1) {
                String avatar = baby.getAvatar();
                FileData data = null;
                Gson gson = GsonUtil.createGson();
                data = gson.fromJson(avatar, FileData.class);
                if (data != null) {
                    long did = 0;
                    String url = null;
                    String path = null;
                    if (data.getFid() != null)
                        did = data.getFid();
                    // The avatar uses the fit-out variant sized to the avatar view, and only the
                    // result arriving through the listener is used.
                    String[] imageUrl = ImageUrlUtil.getFitInImageUrl(data, mAvatarWidth, mAvatarHeight, true, true);
                    if(imageUrl != null){
                        path = imageUrl[0];
                        url = imageUrl[1];
                    }
                    if (url != null) {
                        final String loadKey = url;
                        ImageLoader.OnLoadedListener loadedListener
                                = new ImageLoader.OnLoadedListener() {
                            @Override
                            public void onLoad(Object token, String url,
                                               final int state, final Bitmap bitmap) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onAvatarLoaded(state, bitmap);
                                    }
                                });
                            }
                            @Override
                            public void onProgress(String url, int zone, int progress) {
                            }
                        };
                        imageLoader.getBitmapFitOut(loadKey, path, mAvatarWidth, mAvatarHeight, did,
                                                    loadedListener, loadedListener);
                        avatarUrl = loadKey;
                        avatarLoadState = 1;
                        avatarLoadToken = loadedListener;
                    }
                }
            }
        }
    }

    /**
     * Applies a finished cover load only while a load is pending, so results arriving after a
     * local image replaced it are dropped.
     */
    private void onCoverLoaded(int state, Bitmap bitmap) {
        if (coverLoadState == 1) {
            coverLoadToken = null;
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                mCoverView.setImageDrawable(drawable);
                coverLoadState = 2;
            } else if (state == 0){
                coverLoadState = 0;
            } else {
                coverLoadState = 3;
            }
        }

    }
    
    /**
     * Applies a finished avatar load, passing the bitmap through Utils.getCircleCornerBitmap
     * before display.
     */
    private void onAvatarLoaded(int state, Bitmap bitmap) {
        if (avatarLoadState == 1) {
            avatarLoadToken = null;
            if (bitmap != null) {
                try {
                    bitmap = Utils.getCircleCornerBitmap(bitmap, 0);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    mAvatarView.setImageDrawable(drawable);
                } catch (OutOfMemoryException e) {
                    e.printStackTrace();
                }
                avatarLoadState = 2;
            } else {
                avatarLoadState = 3;
            }
        }
    }
    
    
    /**
     * Called after the user picks a cover; the source (camera or gallery) is logged, then any
     * previous upload id and reference are cleared so a new upload can start.
     */
    @Override
    protected void takeCoverDone() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("From", "update");
        if (mCamera) {
            params.put("Type", "camera");
        } else {
            params.put("Type", "gallery");
        }
        Flurry.logEvent("Set cover", params);
        mUploadCoverId = 0;
        mCover = null;
        uploadCover2();
    }

    /**
     * Avatar counterpart of takeCoverDone.
     */
    @Override
    protected void takeAvatarDone() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("From", "update");
        if(mCamera){
            params.put("Type", "camera");
        }else {
            params.put("Type", "gallery");
        }
        Flurry.logEvent("Set avatar", params);
        mUploadAvatarId = 0;
        mAvatar = null;
        uploadAvatar2();
    }

    /**
     * Reports RESULT_OK only when something changed, so the caller can skip reloading otherwise.
     */
    private void finishWithResult(){
        if(dataChanged){
            setResult(RESULT_OK);
        }
        finish();
    }
   /**
    * Builds the age text from field-by-field differences between the birth day and today, with
    * special wording for future or same-day dates, anniversaries, day 30, day 100 and full months.
    */
   private String getAgeText(Date birthDate){
       long birthTime = Utils.getCustomTimeInMillis(birthDate, 0, 0, 0, 0);
       Calendar calendar =Calendar.getInstance();
       calendar.setTimeInMillis(birthTime);
       long nowTime = Utils.getCustomTimeInMillis(new Date(), 0, 0, 0, 0);
       Calendar calendarNow = Calendar.getInstance();
       calendarNow.setTimeInMillis(nowTime);
       // The raw differences can be negative; borrowing is done further down only on the detailed
       // path.
       int day = calendarNow.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH);
       int month = calendarNow.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);
       int year = calendarNow.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
       String birthdayValue = "";
        // 年为负数，代表出生时间都是将来时间
        if (year < 0 || (year == 0 && month < 0) || (year == 0 && month == 0 && day <= 0)) {
            birthdayValue=getResources().getString(R.string.str_ft_birthday_item1);
        } else if (month == 0 && day == 0) {
            birthdayValue = getResources().getString(
                    R.string.str_babylist_item_birthday_1, year);
        } else  {
            // Days 30 and 100 get their own labels before any month count is considered.
            int days = Utils.calculateDay(birthDate, new Date());
            if (days == 30) {
                birthdayValue = getResources().getString(
                        R.string.str_babylist_item_info_4,
                        getResources().getString(R.string.str_babyinfo_30days));
            } else if (days == 100) {
                birthdayValue = getResources().getString(
                        R.string.str_babylist_item_info_4,
                        getResources().getString(R.string.str_timelinestatis_days100));
            } else {
                // Any positive result from Utils.getFullMonths is shown as a month count;
                // otherwise under 100 days the day count is shown, and only beyond that does the
                // detailed breakdown run.
                int months = Utils.getFullMonths(birthDate, new Date());
                if (months > 0) {
                    birthdayValue = getResources().getString(
                            R.string.str_babylist_item_info_4,
                            getResources().getString(R.string.str_babylist_item_full_month, months));
                } else if (days < 100) {
                    birthdayValue = getResources().getString(
                            R.string.str_babylist_item_info_5, days);
                } else {
                    // Borrowing a month: born on the 25th, today the 10th, previous month of 30
                    // days gives 30 - 25 + 10 = 15; if the previous month is not longer than the
                    // birth day, today's day number is used.
                    if (day < 0) {
                        month = month - 1;
                        calendarNow.add(Calendar.MONTH, -1);
                        int tmpMaxDay = calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if(tmpMaxDay > calendar.get(Calendar.DAY_OF_MONTH)){
                            day = calendarNow.getActualMaximum(Calendar.DAY_OF_MONTH)
                                    - calendar.get(Calendar.DAY_OF_MONTH)
                                    + calendarNow.get(Calendar.DAY_OF_MONTH);
                        }else {
                            day = calendarNow.get(Calendar.DAY_OF_MONTH);
                        }
                       
                    }
                    // A negative month wraps and takes a year: -1 gives (11 - 1) % 12 + 1 = 11
                    // with the year lowered by one.
                    if (month < 0) {
                        month = (11 + month) % 12 + 1;
                        year = year - 1;
                    }
                    if (year > 0) {
                        // With one full year the age is shown in months: 1 year and 3 months
                        // becomes 15 months, with days added when positive.
                        if (year < 2) {
                            month = year * 12 + month;
                            if (day > 0) {
                                birthdayValue = getResources().getString(
                                        R.string.str_babylist_item_info_1, month, day);
                            } else {
                                birthdayValue = getResources().getString(
                                        R.string.str_babylist_item_info_3, month);
                            }
                      } else {
                          // From two years on, the text shows years with months, or with days when
                          // months are zero, or years alone.
                          if (month > 0) {
                              birthdayValue = getResources().getString(
                                      R.string.str_babylist_item_info, year, month);
                          } else if (day > 0) {
                              birthdayValue = getResources().getString(R.string.str_babylist_item_info_7, year, day);
                          } else {
                              birthdayValue = getResources().getString(
                                      R.string.str_babylist_item_info_6, year);
                          }
                      }
                    } else {
                        // Under a year the text needs a positive month; with zero months the
                        // result stays empty.
                        if (month > 0 && day > 0) {
                            birthdayValue = getResources().getString(
                                    R.string.str_babylist_item_info_1, month, day);
                        } else if (month > 0 && day == 0) {
                            birthdayValue = getResources().getString(
                                    R.string.str_babylist_item_info_3, month);
                        }
                    }
                }
            }
        }
       return birthdayValue;
       
   }
   /**
    * Redraws the date views after update type 3 or 5; other types only mark the data as changed.
    */
   private void refreshDate(int dateType){
       Calendar calendar = Calendar.getInstance();
       SimpleDateFormat format = null ;
       dataChanged = true;
       switch (dateType) {
        case 3:
            birthday = baby.getBirthday();
            format = new SimpleDateFormat(getResources().getString(R.string.data_format_3));
            String dateString = format.format(birthday);
            calendar.setTime(birthday);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String dateStringNongLiLunar = "";
            String dateStringXingZuo = "";
            if (birthday.getTime() > System.currentTimeMillis()) {
                dateStringNongLiLunar = Utils.getDueDateString(this, birthday, null, false, false);
                dateStringXingZuo = Utils.getDueDateString(this, birthday, null, true, true);
                ageView.setText("");
            } else {
                dateStringXingZuo = Utils.getConstellation(this, month + 1, day);
                long ld[] = DateUtils.calLunarDate(year, month + 1, day);
                if (ld != null) {
                    dateStringNongLiLunar = DateUtils.getLunarMonth(this, (int) ld[1])
                            + DateUtils.getLunarDay(this, (int) ld[2]);
                }
                ageView.setText(getAgeText(birthday));
            }
            birthdayEdit.setText(dateString);
            birthdayEdit.setSelection(dateString.length());
            if (dateStringNongLiLunar.equals(dateStringXingZuo)) {
                constellationView.setText(dateStringNongLiLunar);
            } else {
                constellationView.setText(getResources().getString(
                        R.string.str_babyinfo_xingzuo_and_nong,
                        dateStringNongLiLunar, dateStringXingZuo));
            }
            break;
        // Type 5 changes only the time field, formatted with data_format_10; the date,
        // constellation and age stay as they are.
        case 5:
            birthday = baby.getBirthday();
            format = new SimpleDateFormat(
                            getResources().getString(R.string.data_format_10));
            String timeString = format.format(birthday);
            birthTimeEdit.setText(timeString);
            birthTimeEdit.setSelection(timeString.length());
            break;
        default:
            break;
        }
   }
    /**
     * Shows a date picker for type 3 (birthday) or type 4; the baby is reloaded first so the
     * default and the comparison use current data.
     */
    private void showDatePicker(final int type) {
        baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        birthday = baby.getBirthday();
        final Calendar calendar = Calendar.getInstance();
        // Only the birthday picker starts on the stored date; type 4 starts on today.
        if(type == 3){
            if(birthday != null && birthday.getTime() > 0) {
                calendar.setTime(birthday);
            }
        }
        BTDialog.showDatePickerDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, new BTDialog.OnDlgDatePickerListener() {
                    
                    @Override
                    public void onDateSeted(DatePicker view, int year, int month, int day) {
                        Calendar calendarSet = Calendar.getInstance();
                        // The hour, minute, second and millisecond come from the starting
                        // calendar, so changing the birthday date keeps its stored birth time.
                        calendarSet.set(year, month, day, calendar.get(Calendar.HOUR_OF_DAY),
                                        calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                        calendarSet.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND));
                        Date date = calendarSet.getTime();
                        SimpleDateFormat format = null;
                        format = new SimpleDateFormat(
                                        getResources().getString(R.string.data_format_3));
                        String dateString = format.format(date);
                        // An update is sent only when the newly formatted date differs from the
                        // field's current text.
                        if(type == 3) {
                            if (birthdayEdit != null) {
                                if (birthdayEdit.getText() == null
                                        || !dateString.equals(birthdayEdit.getText().toString())) {
                                    updateBirthday(3, date);
                                }
                            }
                        }else if (type == 4) {
                            if (prebirthEdit != null) {
                                if (prebirthEdit.getText() == null
                                        || !dateString.equals(prebirthEdit.getText().toString())) {
                                    updateBirthday(4, date);
                                }
                            }
                        }
                    }
                });
        
    }
    
    /**
     * Lets a guardian set the birth time; for a due date the explanation dialog is shown instead.
     */
    private void showTimePicker(){
        baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        birthday = baby.getBirthday();
        if(Utils.isDueDate(birthday)){
            showDueDateDialog();
        } else {
            final Calendar calendar = Calendar.getInstance();
            if(birthday != null && birthday.getTime() > 0) {
                calendar.setTime(birthday);
            }
            BTDialog.showTimePickerDialog(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 
                    new BTDialog.OnDlgTimePickerListener() {
                
                        @Override
                        public void onTimeSeted(TimePicker view, int hour, int minute) {
                            if (birthTimeEdit != null) {
                                Calendar calendarSet = Calendar.getInstance();
                                // The date comes from the stored birthday; seconds and
                                // milliseconds keep the values of the fresh Calendar, which is the
                                // current moment.
                                calendarSet.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                        calendar.get(Calendar.DAY_OF_MONTH), hour, minute);
                                // Midnight is stored as 00:00:01.001 so that onCreate's test for a
                                // set birth time still sees it as set.
                                if (hour == 0 && minute == 0) {
                                    calendarSet.set(Calendar.SECOND, 1);
                                    calendarSet.set(Calendar.MILLISECOND, 1);
                                }
                                Date date = calendarSet.getTime();
                                SimpleDateFormat format = new SimpleDateFormat(
                                        getResources().getString( R.string.data_format_10));
                                String timeString = format.format(date);
                                // The update is sent only when the formatted time differs from
                                // what the field shows.
                                if (birthTimeEdit.getText() == null
                                        || !timeString.equals(birthTimeEdit
                                                .getText().toString())) {
                                    updateBirthday(5, date);
                                }
                            }
                        }
            });
                   
        }
    }

    /**
     * Caches the gender code and shows its label; an empty or unknown code leaves the field
     * unchanged.
     */
    private void refreshGender(){
        gender = baby.getGender();
        if(!TextUtils.isEmpty(gender)){
            if ("m".equals(gender)) {
                genderEdit.setText(R.string.str_babyinfo_boy);
           } else if("f".equals(gender)) {
               genderEdit.setText(R.string.str_babyinfo_girl);
           } else if("n".equals(gender)) {
               genderEdit.setText(R.string.str_babyinfo_blood_unknow);
           }
        }
    }
    
    /**
     * Single-choice dialog for gender; labels and codes share the order boy "m", girl "f", unknown
     * "n".
     */
    private void showGenderDialog(){
        final String[] genders = { getResources().getString(R.string.str_babyinfo_boy),
                getResources().getString(R.string.str_babyinfo_girl),
                getResources().getString(R.string.str_babyinfo_blood_unknow) };
        // -1 means no item is preselected, used when the cached code is empty or unrecognised.
        int index = -1;
        if(!TextUtils.isEmpty(gender)){
            if (gender.equals("m")) {
                index = 0;
            }else if (gender.equals("f")) {
                index = 1;
            }else if (gender.equals("n")) {
                index = 2;
            }
        }
        BTDialog.showSingleChoiceDialog(this, R.string.str_person_info_gender, genders,
                        index, true, new BTDialog.OnDlgListItemClickListener() {
                    
                    @Override
                    public void onListItemClick(int i) {
                        String gender = null;
                        // Indexes outside the list leave the code null, so no update is sent.
                        if(i >= 0 && i < genders.length){
                            switch (i) {
                            case 0:
                                gender = "m";
                                break;
                            case 1:
                                gender = "f";
                                break;
                            case 2:
                                gender = "n";
                                break;
                            }
                        }
                        if(!TextUtils.isEmpty(gender)){
                            updateGender(gender);
                        }
                    }
                });
    }
}
