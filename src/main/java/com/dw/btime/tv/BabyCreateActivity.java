/*
 * Runs the screen for creating a baby profile: it collects a nickname, birthday, gender, the
 * user's relation to the baby and an optional avatar, then sends them to the server through
 * BabyMgr. Saving follows one chain: saveBaby checks the input, optionally uploads the avatar
 * first, then submitBaby issues either a create request or an update request plus a relative
 * update. Replies come back as looper messages matched by request id. A successful create stores
 * the new baby id and opens SendInvite. When SendInvite returns OK, the baby's activity list is
 * refreshed and the screen finishes with that id. A modal wait dialog (id 256) covers every
 * pending request, and cancelling it sets mCancelled so late replies are ignored.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.NewBabyRes;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.ErrorCode;
import com.dw.btime.util.DateUtils;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Shares avatar, cover and upload state (mAvatar, mUploadAvatarId, mCancelled, mRequestId and
 * others) with BabyInfoBaseActivity, and listens to touches so the read-only birthday field can
 * open a date picker.
 */
public class BabyCreateActivity extends BabyInfoBaseActivity implements View.OnTouchListener {
    private ViewGroup babyInfoContainer;

    /**
     * Relative record returned by the create reply; it stays null until a baby has been created on
     * this screen.
     */
    private Relative relative;
    private EditText nicknameEdit = null;
    private EditText birthdayEdit = null;
    private TextView constellationView = null;

    private String relativeTitle;
    /**
     * Numeric relationship derived from relativeTitle by Utils.getRelationshipByTitle; -1 means
     * none chosen, and saveBaby refuses any negative value.
     */
    private int relationshipId = -1;
    /**
     * Gender code sent to the server: "f", "m" or "n", set by the three gender boxes.
     */
    private String gender = "f";
    /**
     * Zero until the create reply supplies an id. After that, the Next button updates this baby
     * instead of creating another.
     */
    private long babyId = 0;
    /**
     * Birthday in epoch milliseconds at local midnight of the picked day; 0 means no date picked
     * yet.
     */
    private long birthday = 0;

    private CheckBox momCheckBox;
    private CheckBox dadCheckBox;
    private CheckBox otherCheckBox;

    private CheckBox girlCheckBox;
    private CheckBox boyCheckBox;
    private CheckBox unknownCheckBox;

    /**
     * Set when a new avatar is taken and cleared after a successful save, so isBabyChanged reports
     * an avatar-only edit as a change.
     */
    private boolean dirty = false;

    /**
     * Ids of the two update requests in flight. Zero means "not pending", and the invite screen
     * opens only once both are back to zero.
     */
    private int babyUpdateRequestId = 0;
    private int relativeUpdateRequestId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Brings back the choices from before the activity was recreated, using the keys written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            relationshipId = savedInstanceState.getInt("new_baby_relationship_id", -1);
            gender = savedInstanceState.getString("new_baby_gender");
            relativeTitle = savedInstanceState.getString("new_baby_relative_title");
            birthday = savedInstanceState.getLong("new_baby_birthday", 0);
            babyId = savedInstanceState.getLong("new_baby_bid", 0);
        }

        setContentView(R.layout.babyinfo);
        babyInfoContainer = (ViewGroup)findViewById(R.id.baby_info);

        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_babyinfo);
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {

            @Override
            public void onCancel(View v) {
                hideKeyboard(nicknameEdit);
                hideKeyboard(birthdayEdit);
                finish();
            }

        });
        // Next creates the baby on first use. Once babyId is set (the user came back from the
        // invite screen), it sends an update only if isBabyChanged finds a difference, and
        // otherwise goes straight back to the invite screen.
        titleBar.setRightTool(TitleBar.TOOL_NEXT);
        titleBar.setOnNextListener(new TitleBar.OnNextListener() {

            @Override
            public void onNext(View v) {
                hideKeyboard(birthdayEdit);
                if (babyId > 0) {
                    if (isBabyChanged()) {
                        saveBaby(true);
                    } else {
                        openSendInvite();
                    }
                } else {
                    saveBaby(false);
                }
            }

        });

        LayoutInflater inflater = LayoutInflater.from(this);
        View babyInfoView = inflater.inflate(R.layout.baby_create, null);
        babyInfoContainer.addView(babyInfoView);

        nicknameEdit = (EditText) babyInfoView.findViewById(R.id.et_nickname);

        birthdayEdit = (EditText) babyInfoView.findViewById(R.id.et_birthday);
        // TYPE_NULL keeps the soft keyboard from appearing, so the date can be entered only
        // through the picker opened in onTouch.
        birthdayEdit.setInputType(InputType.TYPE_NULL);
        birthdayEdit.setOnTouchListener(this);

        constellationView = (TextView) babyInfoView.findViewById(R.id.tv_xingzuo);

        girlCheckBox = (CheckBox) babyInfoView.findViewById(R.id.cb_girl);
        boyCheckBox = (CheckBox) babyInfoView.findViewById(R.id.cb_boy);
        unknownCheckBox = (CheckBox) babyInfoView.findViewById(R.id.cb_unknow);

        momCheckBox = (CheckBox) babyInfoView.findViewById(R.id.cb_relative_mom);
        dadCheckBox = (CheckBox) babyInfoView.findViewById(R.id.cb_relative_dad);
        otherCheckBox = (CheckBox) babyInfoView.findViewById(R.id.cb_relative_other);

        // Runs after every view lookup because it null-checks each field. It leaves girl and mom
        // selected and sets relativeTitle and relationshipId for mom.
        resetDefaults();

        // The three gender boxes act as one radio group: each listener clears and re-enables all
        // three, then checks the pressed box and disables it. Disabling it means a second tap
        // cannot uncheck the current choice. The switch on the view id lets all three bodies stay
        // identical.
        girlCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                girlCheckBox.setChecked(false);
                girlCheckBox.setEnabled(true);

                boyCheckBox.setChecked(false);
                boyCheckBox.setEnabled(true);

                unknownCheckBox.setChecked(false);
                unknownCheckBox.setEnabled(true);

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.cb_girl:
                            girlCheckBox.setChecked(true);
                            girlCheckBox.setEnabled(false);
                            gender = "f";
                            break;
                        case R.id.cb_boy:
                            boyCheckBox.setChecked(true);
                            boyCheckBox.setEnabled(false);
                            gender = "m";
                            break;
                        case R.id.cb_unknow:
                            unknownCheckBox.setChecked(true);
                            unknownCheckBox.setEnabled(false);
                            gender = "n";
                            break;
                    }
                }
            }
        });

        boyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                girlCheckBox.setChecked(false);
                girlCheckBox.setEnabled(true);

                boyCheckBox.setChecked(false);
                boyCheckBox.setEnabled(true);

                unknownCheckBox.setChecked(false);
                unknownCheckBox.setEnabled(true);

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.cb_girl:
                            girlCheckBox.setChecked(true);
                            girlCheckBox.setEnabled(false);
                            gender = "f";
                            break;
                        case R.id.cb_boy:
                            boyCheckBox.setChecked(true);
                            boyCheckBox.setEnabled(false);
                            gender = "m";
                            break;
                        case R.id.cb_unknow:
                            unknownCheckBox.setChecked(true);
                            unknownCheckBox.setEnabled(false);
                            gender = "n";
                            break;
                    }
                }
            }
        });

        unknownCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                girlCheckBox.setChecked(false);
                girlCheckBox.setEnabled(true);

                boyCheckBox.setChecked(false);
                boyCheckBox.setEnabled(true);

                unknownCheckBox.setChecked(false);
                unknownCheckBox.setEnabled(true);

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.cb_girl:
                            girlCheckBox.setChecked(true);
                            girlCheckBox.setEnabled(false);
                            gender = "f";
                            break;
                        case R.id.cb_boy:
                            boyCheckBox.setChecked(true);
                            boyCheckBox.setEnabled(false);
                            gender = "m";
                            break;
                        case R.id.cb_unknow:
                            unknownCheckBox.setChecked(true);
                            unknownCheckBox.setEnabled(false);
                            gender = "n";
                            break;
                    }
                }
            }

        });

        // Mom and dad share the same radio pattern. The switch handles only those two ids, because
        // "other" is driven by its own click listener, which asks the user to pick from a list.
        momCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                momCheckBox.setChecked(false);
                momCheckBox.setEnabled(true);

                dadCheckBox.setChecked(false);
                dadCheckBox.setEnabled(true);

                otherCheckBox.setChecked(false);
                otherCheckBox.setEnabled(true);

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.cb_relative_mom:
                            momCheckBox.setChecked(true);
                            momCheckBox.setEnabled(false);
                            // The title is the localized label, and the relationship id is looked
                            // up from that label, so both values always change together.
                            relativeTitle = getResources().getString(R.string.str_mom);
                            relationshipId = Utils.getRelationshipByTitle(relativeTitle);
                            break;
                        case R.id.cb_relative_dad:
                            dadCheckBox.setChecked(true);
                            dadCheckBox.setEnabled(false);
                            relativeTitle = getResources().getString(R.string.str_dad);
                            relationshipId = Utils.getRelationshipByTitle(relativeTitle);
                            break;
                    }
                }
            }

        });

        dadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                momCheckBox.setChecked(false);
                momCheckBox.setEnabled(true);

                dadCheckBox.setChecked(false);
                dadCheckBox.setEnabled(true);

                otherCheckBox.setChecked(false);
                otherCheckBox.setEnabled(true);

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.cb_relative_mom:
                            momCheckBox.setChecked(true);
                            momCheckBox.setEnabled(false);
                            relativeTitle = getResources().getString(R.string.str_mom);
                            relationshipId = Utils.getRelationshipByTitle(relativeTitle);
                            break;
                        case R.id.cb_relative_dad:
                            dadCheckBox.setChecked(true);
                            dadCheckBox.setEnabled(false);
                            relativeTitle = getResources().getString(R.string.str_dad);
                            relationshipId = Utils.getRelationshipByTitle(relativeTitle);
                            break;
                    }
                }
            }

        });

        // If the box still shows the default "other" label, no title has been picked yet, so the
        // tap's toggle is undone. If it shows an earlier pick, that title is selected again.
        // Either way the list opens so the user can choose or change the title, and the result is
        // handled in onActivityResult.
        otherCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String otherCode = otherCheckBox.getText().toString();
                if (otherCode.equals(getResources().getString(R.string.str_other))) {
                    otherCheckBox.setChecked(false);
                } else {
                    momCheckBox.setChecked(false);
                    momCheckBox.setEnabled(true);

                    dadCheckBox.setChecked(false);
                    dadCheckBox.setEnabled(true);

                    otherCheckBox.setChecked(true);

                    relativeTitle = otherCode;
                    relationshipId = Utils.getRelationshipByTitle(relativeTitle);
                }

                openRelativeList();
            }

        });

        mAvatarView = (ImageSwitcher) babyInfoView.findViewById(R.id.avatar);
        mAvatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAvavarSelectionDlg();
            }

        });

        // Each image view the switcher creates is sized to the avatar dimensions and centred with
        // equal padding, so the fade animations swap pictures of the same size.
        mAvatarView.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                ImageView i = new ImageView(BabyCreateActivity.this);
                i.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mAvatarWidth, mAvatarHeight);
                params.gravity = Gravity.CENTER;
                i.setPadding(mAvatarPadding, mAvatarPadding, mAvatarPadding, mAvatarPadding);
                i.setLayoutParams(params);
                return i;
            }
        });
        mAvatarView.setImageResource(R.drawable.ic_default_avater);
        mAvatarView.setInAnimation(this, android.R.anim.fade_in);
        mAvatarView.setOutAnimation(this, android.R.anim.fade_out);

        // An avatar file picked before recreation is shown again.
        if (existAvatar()) {
            loadAvatar();
        }

        // Show the selected relative
        if (relationshipId > 0 && !TextUtils.isEmpty(relativeTitle)) {
            // Mom and dad map to their own boxes. Any other title is shown as the text of the
            // "other" box, which later lets its click listener tell a real pick from the default
            // label.
            if (relativeTitle.equals(getResources().getString(R.string.str_mom))) {
                momCheckBox.setChecked(true);
                momCheckBox.setEnabled(false);
            } else if (relativeTitle.equals(getResources().getString(R.string.str_dad))) {
                dadCheckBox.setChecked(true);
                dadCheckBox.setEnabled(false);
            } else {
                otherCheckBox.setChecked(true);
                otherCheckBox.setText(relativeTitle);
            }
        }

        // Fills in the lunar/constellation line for a restored birthday. The date text field
        // itself is not refilled here.
        if (birthday > 0) {
            updateBirthdayInfo(birthday);
        }

    }

    /**
     * Puts the form in its starting state: empty text fields, girl and mom selected, and the
     * "other" box back to its default label.
     */
    private void resetDefaults() {
        if (null != nicknameEdit) {
            nicknameEdit.setText("");
            // The cursor stays hidden until the user touches the nickname field. The touch
            // listener returns false so the normal focus and typing handling still runs.
            nicknameEdit.setCursorVisible(false);
            nicknameEdit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (v.getId()) {
                        case R.id.et_nickname:
                            nicknameEdit.setCursorVisible(true);
                            break;
                    }

                    return false;
                }
            });
        }

        if (null != birthdayEdit) {
            birthdayEdit.setText("");
        }

        if (null != constellationView) {
            constellationView.setText("");
        }

        if (null != girlCheckBox) {
            girlCheckBox.setChecked(true);
            girlCheckBox.setEnabled(false);
            gender = "f";
        }
        if (null != momCheckBox) {
            momCheckBox.setChecked(true);
            momCheckBox.setEnabled(false);
        }
        if (null != otherCheckBox) {
            otherCheckBox.setText(getResources().getString(R.string.str_other));
        }

        relativeTitle = getResources().getString(R.string.str_mom);
        relationshipId = Utils.getRelationshipByTitle(relativeTitle);
    }

    /**
     * Builds the line under the birthday. A future date (a due date) gets two due-date strings
     * from Utils. A past date gets the lunar month and day as the first part and the constellation
     * as the second. If both parts are equal, the text is shown once.
     */
    private void updateBirthdayInfo(long time) {
        String firstInfo = "";
        String secondInfo = "";
        if (time > System.currentTimeMillis()) {
            firstInfo = Utils.getDueDateString(this, new Date(time), null, false, false);
            secondInfo = Utils.getDueDateString(this, new Date(time), null, true, true);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, so a date in March gives MONTH 2, and month becomes
            // 3 for the constellation and lunar helpers.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            secondInfo = Utils.getConstellation(this, month, day);
            long[] farmtalendar = DateUtils.calLunarDate(year, month, day);
            firstInfo = "";
            // When no lunar date is returned, firstInfo stays empty and only the constellation
            // fills the template's second slot.
            if (farmtalendar != null) {
                String lunarMonth = DateUtils.getLunarMonth(this, (int) farmtalendar[1]);
                String lunarDay = DateUtils.getLunarDay(this, (int) farmtalendar[2]);
                firstInfo = lunarMonth + lunarDay;
            }
        }
        if (firstInfo.equals(secondInfo)) {
            constellationView.setText(firstInfo);
        } else {
            constellationView.setText(getResources().getString(
                    R.string.str_babyinfo_xingzuo_and_nong, firstInfo, secondInfo));
        }
    }

    private void openRelativeList() {
        Intent intent = new Intent(this, RelativeCodeList.class);
        // The flag tells the list screen it was opened from the create flow. Its reply carries
        // "select_relative_code".
        intent.putExtra("from_create_baby", true);
        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_CODE_LIST);
    }

    /**
     * Restoring happens in onCreate from the same bundle, so nothing extra is read here.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate; the avatar file and nickname text are
        // not included here.
        outState.putInt("new_baby_relationship_id", relationshipId);
        outState.putString("new_baby_gender", gender);
        outState.putString("new_baby_relative_title", relativeTitle);
        outState.putLong("new_baby_birthday", birthday);
        outState.putLong("new_baby_bid", babyId);
    }

    /**
     * Checks, in order, nickname, birthday text, relationship id and title, stopping at the first
     * missing value with a tip. Then it rejects a duplicate nickname, logs an analytics event, and
     * either uploads the avatar first or submits at once. In both cases it shows the wait dialog.
     */
    private void saveBaby(boolean update) {
        String nickname = "";
        if (null != nicknameEdit) {
            nickname = nicknameEdit.getText().toString().trim();
        }
        if (TextUtils.isEmpty(nickname)) {
            CommonUI.showTipInfo(this, R.string.error_babyinfo_no_nick);
            return;
        }
        if (null != birthdayEdit && birthdayEdit.getText().toString().trim().equals("")) {
            CommonUI.showTipInfo(this, R.string.error_babyinfo_no_birth);
            return;
        }

        if (relationshipId < 0) {
            CommonUI.showTipInfo(this, R.string.error_relative_rec_no_relationship);
            return;
        }
        if (relativeTitle == null || relativeTitle.equals("")) {
            CommonUI.showTipInfo(this, R.string.error_babyinfo_no_title);
            return;
        }

        BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
        // A duplicate nickname is rejected before any upload or request is started. On update,
        // the baby's own current nickname does not count as a duplicate.
        BabyData current = update ? babyMgr.getBaby(babyId) : null;
        if (babyMgr.isBabyExist(nickname)
                && (current == null || !nickname.equals(current.getNickName()))) {
            showBabyExistDialog(nickname);
        } else {
            // Clears the cancel flag from any earlier cancelled attempt, so replies to this new
            // request are handled.
            mCancelled = false;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Relationship", Integer.toString(relationshipId));
            params.put("Nickname", relativeTitle);
            params.put("Gender", gender);
            // Age is the difference of calendar years only. For example, a birthday in December of
            // last year gives 1, even when the baby is a few weeks old.
            int age = new Date().getYear() - new Date(birthday).getYear();
            params.put("Age", Integer.toString(age));
            params.put("Avatar", existAvatar() ? "YES" : "NO");
            params.put("Cover", existCover() ? "YES" : "NO");
            Flurry.logEvent("Create baby", params);

            // The title is captured now, so the avatar callback submits with the relation chosen
            // at the time of saving.
            final String title = relativeTitle;
            // An upload starts only if none is pending. A non-zero mUploadAvatarId means an
            // earlier upload is still in flight, and the baby is then submitted without waiting
            // for it.
            if (existAvatar() && mUploadAvatarId == 0) {
                mUploadAvatarId = babyMgr.uploadAvatar(
                        mAvatarFile,
                        new BabyMgr.FileUploadListener() {

                            @Override
                            public void onFileUpload(final int code,
                                                     final int id, final FileData fileData) {
                                // The upload listener may be called off the UI thread, so handling
                                // moves to the UI thread before any field or dialog is touched.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        onAvatarUploaded(code, id, fileData,
                                                title, update);
                                    }

                                });
                            }

                        }
                );
            } else {
                submitBaby(title, update);
            }

            showWaitDialog();
        }
    }

    /**
     * Tells the user the nickname is taken. Pressing OK returns focus to the nickname field so it
     * can be edited; nothing is sent.
     */
    private void showBabyExistDialog(String nickname) {
        String title = getResources().getString(R.string.str_prompt);
        String message = getResources().getString(R.string.str_babylist_create_baby_exist, nickname);
        BTDialog.showCommonDialog(this, title, message, null, false,
                getResources().getString(R.string.str_ok), null, new BTDialog.OnDlgClickListener() {
            @Override
            public void onPositiveClick() {
                if (nicknameEdit != null) nicknameEdit.requestFocus();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    /**
     * Builds the BabyData from the form. On update it edits the stored record from BabyMgr;
     * otherwise it starts a new one. The creator is always marked as guardian with right 1. Only
     * avatar and cover values that were already uploaded (non-null) are attached.
     */
    private void submitBaby(final String title, boolean update) {
        BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
        BabyData babyData;
        if (update) {
            babyData = babyMgr.getBaby(babyId);
        } else {
            babyData = new BabyData();
        }
        if (null != nicknameEdit) {
            String nickName = nicknameEdit.getText().toString().trim();
            babyData.setNickName(nickName);
        }
        if (birthday > 0) {
            babyData.setBirthday(new Date(birthday));
        }
        babyData.setGender(gender);
        babyData.setRelationship(relationshipId);
        babyData.setRight(1);
        babyData.setGuardian(true);
        if (mAvatar != null) {
            babyData.setAvatar(mAvatar);
        }
        if (mCover != null) {
            babyData.setCover(mCover);
        }
        if (update) {
            // An update may start two requests. babyUpdateRequestId is set first, and
            // relativeUpdateRequestId only when the title or relationship differs from the stored
            // relative or baby, so the reply handlers know how many replies to wait for.
            babyUpdateRequestId = babyMgr.updateBabyData(babyData, 0);
            if ((relative != null && !TextUtils.isEmpty(relative.getTitle())
                    && !relative.getTitle().equals(relativeTitle)) || (
                    babyData.getRelationship() != null && babyData.getRelationship() != relationshipId)) {
                relative.setTitle(relativeTitle);
                relative.setRelationship(relationshipId);
                relativeUpdateRequestId = babyMgr.updateRelativeInfo(relative, false, true);
            }
        } else {
            // The reply arrives on "/baby/new" and is matched against mRequestId.
            mRequestId = babyMgr.createBaby(babyData, title);
        }
    }

    /**
     * Drops replies for an older upload id or after the user cancelled. Otherwise it clears the
     * pending id, and on success stores the returned file description as JSON in mAvatar. The baby
     * is submitted whether the upload succeeded or not; after a failure mAvatar keeps its earlier
     * value.
     */
    private void onAvatarUploaded(int code, int id, FileData fileData,
                                  String title, boolean update) {
        if (id == mUploadAvatarId && mUploadAvatarId != 0 && !mCancelled) {
            mUploadAvatarId = 0;
            if (ErrorCode.isOK(code)) {
                if (fileData != null) {
                    mAvatar = GsonUtil.createGson().toJson(fileData);
                }
            } else if (ErrorCode.isError(code)) {
                if (!mCancelled) {
                    dismissWaitDialog();
                }
            }
            submitBaby(title, update);
        }
    }

    /**
     * Completes an update only once both requests are done. For example, if the baby reply comes
     * first while a relative update is pending, this just clears its id, and onRelativeUpdated
     * later sees zero here and opens the invite screen.
     */
    private void onBabyUpdated(int reqId) {
        if (reqId == babyUpdateRequestId && babyUpdateRequestId != 0) {
            babyUpdateRequestId = 0;
            if (relativeUpdateRequestId == 0) {
                dirty = false;
                dismissWaitDialog();
                openSendInvite();
            }
        }
    }

    /**
     * The counterpart of onBabyUpdated: whichever of the two replies arrives second clears the
     * dirty flag, closes the wait dialog and moves on.
     */
    private void onRelativeUpdated(int reqId) {
        if (reqId == relativeUpdateRequestId &&
                relativeUpdateRequestId != 0) {
            relativeUpdateRequestId = 0;
            if (babyUpdateRequestId == 0) {
                dirty = false;
                dismissWaitDialog();
                openSendInvite();
            }
        }
    }

    /**
     * The invite screen is asked to suggest inviting dad only when the user's relative title is
     * the localized "mom" label. With no relative yet, or any other title, the flag is false.
     */
    private void openSendInvite() {
        Intent intent = new Intent(BabyCreateActivity.this, SendInvite.class);
        intent.putExtra("is_new_baby", true);
        intent.putExtra("from_create_baby", true);
        intent.putExtra("bid", babyId);
        if (null != relative) {
            if (!TextUtils.isEmpty(relative.getTitle())
                    && relative.getTitle().equals(getResources().getString(R.string.str_mom))) {
                intent.putExtra("is_invite_dad", true);
            } else {
                intent.putExtra("is_invite_dad", false);
            }
        } else {
            intent.putExtra("is_invite_dad", false);
        }
        startActivityForResult(intent, CommonUI.REQUEST_CODE_SEND_INVITE);
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Every reply to a create closes the wait dialog, but only the one matching mRequestId,
        // and not cancelled, records the new baby and relative and moves on to the invite screen.
        registerMessageReceiver("/baby/new", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                dismissWaitDialog();
                Bundle bundle = msg.getData();
                int reqId = bundle.getInt("requestId", 0);
                if (reqId == mRequestId && !mCancelled) {
                    if (isMessageOK(msg)) {
                        dirty = false;
                        NewBabyRes parentRes = (NewBabyRes) msg.obj;
                        relative = parentRes.getRelative();
                        // A missing or unreadable id leaves babyId at 0, so the next press of Next
                        // tries another create instead of an update.
                        try {
                            babyId = parentRes.getBID();
                        } catch (Exception e) {
                            babyId = 0;
                        }
                        Flurry.logEvent("Create baby successfully");
                        // open the invite screen for the new baby
                        openSendInvite();
                    } else if (isMessageError(msg)) {
                        if (!mCancelled) {
                            CommonUI.showError(BabyCreateActivity.this, msg.arg1);
                        }
                    }
                }

            }
        });
        // The request id is matched inside onBabyUpdated. Any failure closes the dialog and shows
        // the error code, unless the user has cancelled.
        registerMessageReceiver("/baby/info/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                Bundle bundle = msg.getData();
                int reqId = bundle.getInt("requestId", 0);
                if (!mCancelled) {
                    if (isMessageOK(msg)) {
                        onBabyUpdated(reqId);
                    } else {
                        dismissWaitDialog();
                        CommonUI.showError(BabyCreateActivity.this, msg.arg1);
                    }
                }

            }
        });
        // On failure the server's error text is preferred, and the numeric code is used only when
        // that text is empty.
        registerMessageReceiver("/baby/relative/info/update", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (isMessageOK(msg)) {
                    Flurry.logEvent("Update Relationship info successfully");
                    Bundle bundle = msg.getData();
                    int reqId = bundle.getInt("requestId", 0);
                    onRelativeUpdated(reqId);
                } else {
                    dismissWaitDialog();
                    if (!TextUtils.isEmpty(getErrorInfo(msg))) {
                        CommonUI.showError(BabyCreateActivity.this, getErrorInfo(msg));
                    } else {
                        CommonUI.showError(BabyCreateActivity.this, msg.arg1);
                    }
                }
            }
        });
        // Answers the activity-list refresh started after the invite screen. Whatever the outcome,
        // the screen returns RESULT_OK with the baby id and closes.
        registerMessageReceiver("/acti/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                int reqId = msg.getData().getInt("requestId", 0);
                if (reqId == mRequestId) {
                    dismissWaitDialog();
                    if (isMessageOK(msg)) {
                    }
                    Intent intent = new Intent();
                    intent.putExtra("bid", babyId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * A new cover photo is about to be shown: any earlier upload id and uploaded value are cleared
     * before the cover is loaded again.
     */
    @Override
    protected void takeCoverDone() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("From", "new");
        if (mCamera) {
            params.put("Type", "camera");
        } else {
            params.put("Type", "gallery");
        }
        Flurry.logEvent("Set cover", params);

        mUploadCoverId = 0;
        mCover = null;
        loadCover();
    }

    /**
     * Same reset for the avatar. It also sets dirty, because the avatar is not among the fields
     * isBabyChanged compares with the stored baby.
     */
    @Override
    protected void takeAvatarDone() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("From", "new");
        if (mCamera) {
            params.put("Type", "camera");
        } else {
            params.put("Type", "gallery");
        }
        Flurry.logEvent("Set avatar", params);

        mUploadAvatarId = 0;
        mAvatar = null;
        loadAvatar();
        dirty = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A title picked from the list is converted to a relationship id. If the id is
                // valid, "other" is checked and shows the title while mom and dad are cleared;
                // otherwise "other" is unchecked.
                case CommonUI.REQUEST_CODE_TO_RELATIVE_CODE_LIST:
                    if (data != null) {
                        String otherCode = data.getStringExtra("select_relative_code");
                        if (!TextUtils.isEmpty(otherCode)) {
                            relativeTitle = otherCode;
                            relationshipId = Utils.getRelationshipByTitle(relativeTitle);
                            if (relationshipId >= 0) {
                                momCheckBox.setChecked(false);
                                momCheckBox.setEnabled(true);

                                dadCheckBox.setChecked(false);
                                dadCheckBox.setEnabled(true);

                                otherCheckBox.setChecked(true);

                                otherCheckBox.setText(relativeTitle);
                            } else {
                                otherCheckBox.setChecked(false);
                            }
                        }
                    }
                    break;

                case CommonUI.REQUEST_CODE_SEND_INVITE:
                    // After the invite screen, the baby's activity list is refreshed. Its reply on
                    // "/acti/get" matches this id and ends the activity.
                    int requestId = BTEngine.singleton().getActivityMgr().refreshActivityList(babyId, "baby", 0, 0);
                    mRequestId = requestId;
                    showWaitDialog();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the managed wait dialog so it does not outlive the activity.
        removeDialog(256);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 256 is the wait dialog used across the whole save flow. Its cancel handler marks
            // the flow as cancelled and cancels the request in mRequestId.
            case 256: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.waiting));
                dlg.setIndeterminate(true);
                dlg.setCancelable(false);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissWaitDialog();
                        mCancelled = true;
                        BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
                        babyMgr.cancelRequest(mRequestId);
                        mRequestId = 0;
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * dismissDialog throws IllegalArgumentException when no dialog with this id was ever shown.
     * Reply handlers call this freely, so that exception is swallowed.
     */
    void dismissWaitDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Any failure to show the dialog is swallowed, so a save request that has already started is
     * not interrupted.
     */
    void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The picker opens on finger lift only, so one tap opens one dialog. Returning false lets
        // the field still handle the touch.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            switch (v.getId()) {
                case R.id.et_birthday:
                    showBirthdayPicker();
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen straight away. Any request in flight is not cancelled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }


    /**
     * Opens a date picker seeded with the current birthday, or today if none is set. On confirm it
     * stores local midnight of the picked day, shows the formatted date, and rebuilds the
     * lunar/constellation line in the same way as updateBirthdayInfo.
     */
    private void showBirthdayPicker() {
        hideKeyboard(nicknameEdit);
        final Calendar calendar = Calendar.getInstance();
        if (birthday > 0) {
            calendar.setTimeInMillis(birthday);
        }
        BTDialog.showDatePickerDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, new BTDialog.OnDlgDatePickerListener() {

            @SuppressLint("SimpleDateFormat")
            @Override
            public void onDateSeted(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                if (null != birthdayEdit) {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.set keeps the current time of day, so the hour, minute, second and
                    // millisecond are zeroed to make the same day always give the same birthday
                    // value.
                    cal.set(year, monthOfYear, dayOfMonth);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    Date date = cal.getTime();

                    String formate = getResources().getString(R.string.data_format_3);
                    DateFormat sm = new SimpleDateFormat(formate);
                    String dateString = sm.format(date);
                    birthday = date.getTime();

                    String firstInfo = "";
                    String secondInfo = "";
                    if (birthday > System.currentTimeMillis()) {
                        firstInfo = Utils.getDueDateString(BabyCreateActivity.this, new Date(birthday), null, false, false);
                        secondInfo = Utils.getDueDateString(BabyCreateActivity.this, new Date(birthday), null, true, true);
                    } else {
                        // The picker month is zero-based like Calendar, so a pick in January
                        // arrives as 0 and is passed on as 1.
                        int month = monthOfYear + 1;
                        secondInfo = Utils.getConstellation(BabyCreateActivity.this, month, dayOfMonth);
                        long[] farmtalendar = DateUtils.calLunarDate(year, month, dayOfMonth);
                        if (farmtalendar != null) {
                            String lunarMonth = DateUtils.getLunarMonth(BabyCreateActivity.this, (int) farmtalendar[1]);
                            String lunarDay = DateUtils.getLunarDay(BabyCreateActivity.this, (int) farmtalendar[2]);
                            firstInfo = lunarMonth + lunarDay;
                        }
                    }

                    birthdayEdit.setText(dateString);
                    birthdayEdit.requestFocus();
                    // Puts the cursor after the new text, since the field receives focus but
                    // cannot be typed in.
                    birthdayEdit.setSelection(dateString.length());

                    if (firstInfo.equals(secondInfo)) {
                        constellationView.setText(firstInfo);
                    } else {
                        constellationView.setText(getResources()
                                .getString(R.string.str_babyinfo_xingzuo_and_nong, firstInfo, secondInfo));
                    }
                }
            }
        });
    }

    /**
     * Compares the stored baby with the form in order: nickname, birthday day, gender,
     * relationship id, relative title, then the dirty flag. It stops at the first difference. A
     * missing stored baby counts as unchanged, so Next then goes straight to the invite screen.
     */
    private boolean isBabyChanged() {
        boolean result = false;
        String nickname = "";
        Date bir = null;
        String gen = "";
        int relationshipID = -1;

        BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
        BabyData baby = babyMgr.getBaby(babyId);
        if (null == baby) {
            result = false;
        } else {
            nickname = baby.getNickName();
            bir = baby.getBirthday();
            gen = baby.getGender();
            if (baby.getRelationship() != null) {
                relationshipID = baby.getRelationship();
            }

            // nickname
            if (nicknameEdit != null && !nickname.equals(nicknameEdit.getText().toString().trim())) {
                result = true;
            }
            // birthday
            if (!result) {
                // Both dates go through the same helper with zero time arguments, so only the day
                // is compared and a time-of-day difference is not a change.
                long bir1 = Utils.getCustomTimeInMillis(bir, 0, 0, 0, 0);
                long bir2 = Utils.getCustomTimeInMillis(new Date(birthday), 0, 0, 0, 0);

                if (bir1 != bir2) {
                    result = true;
                }
            }

            // gender
            if (!result && !gen.equals(gender)) {
                result = true;
            }
            // relationship
            if (!result && relationshipID != relationshipId) {
                result = true;
            }

            if (!result && relative != null
                    && !TextUtils.isEmpty(relative.getTitle())
                    && !relative.getTitle().equals(relativeTitle)) {
                result = true;
            }

            if (!result && dirty) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Hides the soft keyboard through the field's window token. A null field is skipped.
     */
    private void hideKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
