/*
 * Lets a user add or edit one relative's link to a baby: the relationship kind, a custom
 * relationship name, the title shown for that relative, and an access right. onCreate reads the
 * baby and user ids from the intent, copies any existing relative, enables controls according to
 * the current user's rights, and fills the views. Picks from the relationship and guardian lists
 * come back through onActivityResult, which updates relationship, right and the modified flag that
 * the back, cancel and key handlers check before leaving. saveRelationship checks the input and
 * sends an update or create request through the baby manager; the listener registered for
 * "/baby/relative/info/update" closes the screen on success.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.util.HashMap;

/**
 * Also the touch listener for the root layout, title bar and title field, so that a touch outside
 * the field hides the soft keyboard.
 */
public class AddRelationship extends BaseActivity implements View.OnTouchListener {

    private EditText relationshipInfo;
    private TextView relationshipText;
    private ImageView relationshipArrow;
    private TextView guardianText;
    private ImageView guardianArrow;

    /**
     * Relationship code chosen on screen; -1 means none yet, and saveRelationship refuses any
     * value below 0. The value 1000 marks a relationship with its own name.
     */
    private int relationship = -1;
    private Relative relative;

    /**
     * Access right the screen will save: 1 shows the full-right label and also sets the guardian
     * flag on save, 0 the write label, 2 the read-only label.
     */
    private int right = 2;

    private long babyId = 0;
    private boolean self = false;

    /**
     * True when the chosen relationship is 1000 and its name is the text in relationshipText,
     * which is then saved as rsName; false makes a save of 1000 clear rsName.
     */
    private boolean customRelationship = false;

    /**
     * Set by the text watcher and by both result handlers through hasChanged;
     * confirmDiscardChanges reads it to decide whether leaving needs a prompt.
     */
    private boolean modified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        babyId = intent.getLongExtra("bid", 0);
        long uid = intent.getLongExtra("uid", 0);
        boolean isModify = intent.getBooleanExtra("is_modify_relative", false);
        boolean needShowTitleWithHint = intent.getBooleanExtra("from_need_to_finish_rela_info", false);
        BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        // self is true when the relative being edited is the logged-in user; it drives both the
        // control matrix below and the screen-name prefill in onActivityResult.
        if (BTEngine.singleton().getUserMgr().getUID() == uid) {
            self = true;
        }
        boolean isSelf = self;
        setContentView(R.layout.add_relationship);
        findViewById(R.id.relationship).setOnTouchListener(this);
        View guardianLayout = findViewById(R.id.guardian);
        if (isModify) {
            Relative tempRelative = BTEngine.singleton().getBabyMgr().getRelative(babyId, uid);
            // The Gson round trip builds a separate Relative instance from tempRelative's JSON, so
            // the setters called in saveRelationship act on that copy. If anything throws,
            // relative stays null and the screen runs in add mode.
            try {
                String jsonRsult = GsonUtil.createGson().toJson(tempRelative);
                relative = GsonUtil.createGson().fromJson(jsonRsult, Relative.class);
            } catch (Exception e) {

            }
        }
        int sRight = Utils.getBabyRight(baby);
        // Computed after the copy, so right starts as the existing relative's right in edit mode;
        // only sRight of 1 counts as owning the baby.
        right = Utils.getRelativeRight(relative);
        boolean isOwn = false;
        if (sRight == 1) {
            isOwn = true;
        }

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTouchListener(this);
        // A relative with a relationship gets a cancel tool and no relative gets a back tool; a
        // relative whose relationship is null gets neither left tool from this code. Both paths go
        // through tryFinish and its discard prompt.
        if (relative != null && relative.getRelationship() != null) {
            titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
            titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
                @Override
                public void onCancel(View v) {
                    tryFinish();
                }
            });
        } else if (relative == null) {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View v) {
                    tryFinish();
                }
            });
        }

        relationshipInfo = (EditText) findViewById(R.id.et_relationship_info);
        relationshipInfo.setOnTouchListener(this);
        TextView tvRelationshipTitle = (TextView)findViewById(R.id.tv_relationship);
        TextView tvREleationshipTip = (TextView)findViewById(R.id.tv_nickname_tip);
        LinearLayout.LayoutParams tvREleationshipTipParams = (LinearLayout.LayoutParams)tvREleationshipTip.getLayoutParams();
        // The personalised title and hint are used only when the caller asked for them and the
        // baby has a nickname; otherwise the generic title and left-aligned tip apply.
        if (!needShowTitleWithHint || baby == null || TextUtils.isEmpty(baby.getNickName())) {
            relationshipInfo.setHint(R.string.str_add_relationship_info_hint);
            tvRelationshipTitle.setText(R.string.str_add_relationship_title_2);
            tvREleationshipTip.setTextColor(getResources().getColor(R.color.tip_info_color));
            tvREleationshipTipParams.gravity = Gravity.LEFT;
        } else {
            tvRelationshipTitle.setText(getResources().getString(R.string.str_add_relationship_title_3,
                    baby.getNickName()));
            relationshipInfo.setHint(R.string.str_add_your_nickname);
            tvREleationshipTip.setTextColor(getResources().getColor(R.color.textColor_light_yellow_addrelativeship));
            tvREleationshipTipParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        tvREleationshipTip.setLayoutParams(tvREleationshipTipParams);
        relationshipArrow = (ImageView) findViewById(R.id.arrow);
        relationshipText = (TextView) findViewById(R.id.tv_relationship_guanxi);
        relationshipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The current custom name, when present, is passed along so the list can show it.
                Intent intent = new Intent(AddRelationship.this, RelativeCodeList.class);
                if (null != relative && !TextUtils.isEmpty(relative.getRsName())) {
                    intent.putExtra("relative_code_rsname", relative.getRsName());
                }
				startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_CODE_LIST);
			}
		});

        View guardianItem = findViewById(R.id.rl_guardian);
        guardianItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(AddRelationship.this, GuardianList.class);
                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_GUARDIAN_LIST);
            }
        });
        guardianText = (TextView) findViewById(R.id.tv_guardian);
        guardianArrow = (ImageView) findViewById(R.id.iv_guardian_arrow);

        // Title priority is edit mode first, then the finish-info entry, then the plain title.
        if (isModify) {
            titleBar.setTitle(getResources().getString(R.string.str_editaccountinfo_change) + getResources()
                    .getString(R.string.str_relationshiplist_rela));
        } else if (needShowTitleWithHint) {
            titleBar.setTitle(R.string.str_finish_relationship_rela);
        } else {
            titleBar.setTitle(R.string.str_relationshiplist_rela);
        }

        // Owner editing self: everything editable, but the guardian row is shown disabled without
        // its arrow.
        if (isOwn && self) {
            guardianLayout.setVisibility(View.VISIBLE);
            relationshipInfo.setEnabled(true);
            relationshipText.setEnabled(true);
            guardianItem.setEnabled(false);
            guardianArrow.setVisibility(View.INVISIBLE);
        }
        // Owner editing someone else: the guardian row is also enabled so the right can be
        // changed.
        if (isOwn && !self) {
            guardianLayout.setVisibility(View.VISIBLE);
            relationshipInfo.setEnabled(true);
            relationshipText.setEnabled(true);
            guardianItem.setEnabled(true);
            guardianArrow.setVisibility(View.VISIBLE);
        }
        // Non-owner editing self: the guardian row is shown read-only only when the existing right
        // is 1, otherwise hidden. With no existing relative nothing here changes and the layout
        // defaults remain.
        if (!isOwn && self) {
            if (relative != null) {
                if (right == 1) {
                    guardianLayout.setVisibility(View.VISIBLE);
                    guardianItem.setEnabled(false);
                    guardianArrow.setVisibility(View.INVISIBLE);
                } else {
                    guardianLayout.setVisibility(View.INVISIBLE);
                }
                relationshipInfo.setEnabled(true);
                relationshipText.setEnabled(true);
            }
        }
        // Non-owner editing someone else: the current user's own relative record decides; right 1
        // unlocks every control, anything else or no record greys out and disables all inputs.
        if (!isOwn && !self) {
            Relative RelativeS = BTEngine.singleton().getBabyMgr().getRelative(
                    babyId, BTEngine.singleton().getUserMgr().getUID());
            if (RelativeS != null && Utils.getRelativeRight(RelativeS) == 1) {
                guardianLayout.setVisibility(View.VISIBLE);
                relationshipInfo.setEnabled(true);
                relationshipText.setEnabled(true);
                guardianItem.setEnabled(true);
                guardianArrow.setVisibility(View.VISIBLE);
            } else {

                guardianLayout.setVisibility(View.INVISIBLE);
                relationshipInfo.setEnabled(false);
                relationshipInfo.setFocusable(false);
                relationshipInfo.setTextColor(getResources().getColor(R.color.text_color_unenable));
                relationshipText.setEnabled(false);
                relationshipText.setFocusable(false);
                relationshipText.setTextColor(getResources().getColor(R.color.text_color_unenable));
                guardianItem.setEnabled(false);
                guardianArrow.setVisibility(View.INVISIBLE);
                relationshipArrow.setVisibility(View.GONE);
            }
        }

        if (relative != null) {
            if (!TextUtils.isEmpty(relative.getTitle())) {
                relationshipInfo.setText(relative.getTitle());
                relationshipInfo.setSelection(relative.getTitle().length());
            }

            // Relationship 1000 with an rsName shows that name and flags it custom; any other
            // code, or 1000 without a name, shows the default title from Utils.
            if (relative.getRelationship() != null) {
                relationship = relative.getRelationship();
                if (relationship == 1000) {
                    // custom relationship: show its own name when there is one
                    if (!TextUtils.isEmpty(relative.getRsName())) {
                        relationshipText.setText(relative.getRsName());
                        customRelationship = true;
                    } else {
                        relationshipText.setText(Utils.getTitleByRelationship(relationship));
                    }
                } else {
                    relationshipText.setText(Utils.getTitleByRelationship(relationship));
                }
            }
        }
        // Save and change tracking are wired only for the owner or the relative themself, so a
        // guardian editing another user gets editable fields but no save tool.
        if (isOwn || self) {
            titleBar.setRightTool(TitleBar.TOOL_SAVE);
            titleBar.setOnSaveListener(new TitleBar.OnSaveListener() {
                @Override
                public void onSave(View v) {

                    saveRelationship(uid, isSelf);
                    hideKeyboard(relationshipInfo);
                }
            });

            relationshipInfo.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Passes null as the new rsName, so typing never compares custom names; only
                    // the relationship, the title and right are weighed.
                    modified = hasChanged(relative, relationship, s.toString().trim(), right, null);

                }
            });
        }
        // A right outside 0, 1 and 2 leaves whatever label the layout holds.
        if (right == 1) {
            guardianText.setText(R.string.str_relationshiplist_right_all);
        } else if (right == 0) {
            guardianText.setText(R.string.str_relationshiplist_right_write);
        } else if (right == 2) {
            guardianText.setText(R.string.str_relationshiplist_right_read_only);
        }
    }

    /**
     * Returns modified so the caller knows whether a prompt took over; the prompt's OK hides the
     * keyboard and finishes, cancel leaves the screen open.
     */
    private boolean confirmDiscardChanges() {
        if (modified) {
            BTDialog.showCommonDialog(this, R.string.str_prompt,
                    R.string.str_relative_back_prompt,
                    null, true, R.string.str_ok, R.string.str_cancel, new BTDialog.OnDlgClickListener() {
                        @Override
                        public void onPositiveClick() {
                            hideKeyboard(relationshipInfo);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
        }
        return modified;
    }

    /**
     * Finishes at once only when nothing changed; otherwise the discard prompt decides.
     */
    private void tryFinish() {
        if (!confirmDiscardChanges()) {
            finish();
        }
    }

    /**
     * The relative parameter hides the field of the same name. Edit mode compares in order
     * relationship code, custom name (only when newRsName is given and the code is 1000), title
     * (only when the old title is non-empty) and right; the first difference wins. Example: old
     * code 1000 with rsName "A", new code 1000 with newRsName "B" gives true before the title is
     * looked at. In add mode it reads the relationship field and the title field text rather than
     * the arguments.
     */
    private boolean hasChanged(Relative relative, int newRelationship, String newRelationshipTitle, int newRight, String newRsName) {
        boolean change = false;
        if (relative != null) {
            // An existing relative without a relationship counts as changed only once both a code
            // and a title are present.
            if (relative.getRelationship() == null) {
                if (newRelationship >= 0 && !TextUtils.isEmpty(newRelationshipTitle)) {
                    change = true;
                }
            } else {
                //修改 relationship跟之前已有的 比较
                if (newRelationship != relative.getRelationship()) {
                    change = true;
                }
                if (!change) {
                    //新relationship == 1000 和 新rsName不为空 的情况下
                    if (newRelationship == 1000
                            && !TextUtils.isEmpty(newRsName)) {
                        if (TextUtils.isEmpty(relative.getRsName())) {
                            change = true;
                        } else if (!newRsName.equals(relative.getRsName())) {
                            change = true;
                        }
                    }
                }
                //旧relationshipTitle不为空时 和新值比较
                if (!change && !TextUtils.isEmpty(relative.getTitle())) {
                    if (!relative.getTitle().equals(newRelationshipTitle)) {
                        change = true;
                    }
                }
                //需要选择用户权限
                if (!change && Utils.getRelativeRight(relative) != newRight) {
                    change = true;
                }
            }
        } else {
            if (relationship >= 0 && !TextUtils.isEmpty(relationshipInfo.getText().toString().trim())) {
                change = true;
            }
        }
        return change;
    }

    /**
     * Rejects a trimmed title over 32 characters before anything else. Edit mode sends the copied
     * relative only when something differs, else just finishes; add mode builds a fresh Relative.
     * The request's outcome arrives through the listener from onRegisterMessageReceiver, not here.
     */
    private void saveRelationship(long uid, boolean isSelf) {
        int relationshipEx = relationship;
        String relTitle = relationshipInfo.getText().toString().trim();
        if (relTitle != null && relTitle.length() > 32) {
            CommonUI.showTipInfo(this, R.string.str_relationship_info_nick_too_long_toast);
            return;
        }
        if (relative != null) {
            // An edit without a chosen relationship is refused, so later code can assume
            // relationshipEx is 0 or more.
            if (relationshipEx < 0) {
                CommonUI.showTipInfo(this, R.string.error_babyinfo_no_relationship);
                return;
            }
            boolean relationshipChanged = false;

            if (relative.getRelationship() != null) {
                //修改 relationship跟之前已有的 比较
                if (relationshipEx >= 0 && relationshipEx != relative.getRelationship()) {
                    relationshipChanged = true;
                }
            } else {
                //和未选择关系比较
                if (relationshipEx >= 0) {
                    relationshipChanged = true;
                }
            }

            // For code 1000 the name is compared: with customRelationship set, the shown text
            // against the old rsName; without it, any old rsName counts as a change because saving
            // will clear it. Example: shown "B", old rsName "A" gives a change.
            if (!relationshipChanged) {
                //新relationship == 1000 和 新rname不为空 的情况下
                if (relationshipEx == 1000) {
                    //新relationship=1000
                    if (customRelationship) {
                        String customTitle = relationshipText.getText().toString();
                        if (!TextUtils.isEmpty(customTitle)) {
                            if (TextUtils.isEmpty(relative.getRsName())) {
                                relationshipChanged = true;
                            } else if (!customTitle.equals(relative.getRsName())) {
                                relationshipChanged = true;
                            }
                        }
                    } else if (!TextUtils.isEmpty(relative.getRsName())){
                        relationshipChanged = true;
                    }
                }
            }

            //如果新的relTitle是空 使用relationship对应的title 再比较
            if (!TextUtils.isEmpty(relTitle)) {
                if (!relationshipChanged) {
                    if (!relTitle.equals(relative.getTitle()))
                        relationshipChanged = true;
                }
            } else {
                if (!Utils.isOlder(relationshipEx)) {
                    CommonUI.showTipInfo(this, R.string.error_add_relationship_nick);
                    return;
                }
                relTitle = Utils.getTitleByRelationship(relationshipEx);
                if (!relationshipChanged) {
                    if (!relTitle.equals(relative.getTitle()))
                        relationshipChanged = true;
                }
            }
            // Right is only compared when nothing else changed; when something did, the save below
            // writes right anyway.
            boolean rightChanged = false;
            //需要选择用户权限
            if (!relationshipChanged) {
                //如果relationship没有改变，判断right是否改变
                if(right != Utils.getRelativeRight(relative)) {
                    rightChanged = true;
                }
            }
            if (relationshipChanged || rightChanged) {
                showProgressDialog();
                // The guardian flag is derived from right, true only for 1.
                relative.setRelationship(relationshipEx);
                if (relationshipEx == 1000) {
                    if (customRelationship) {
                        relative.setRsName(relationshipText.getText().toString());
                    } else {
                        relative.setRsName(null);
                    }
                }
                relative.setTitle(relTitle);
                relative.setRight(right);
                if (right == 1) {
                    relative.setGuardian(true);
                } else {
                    relative.setGuardian(false);
                }
                HashMap<String, String> transData = new HashMap<String, String>();
                transData.put("Self", isSelf ? "YES" : "NO");
                Flurry.logEvent("Update Relationship info", transData);
                // The false second argument marks this as an update of an existing relative, as
                // opposed to the add call below.
                BTEngine.singleton().getBabyMgr().updateRelativeInfo(relative, false, false);
            } else {
                finish();
            }
        } else {
            // The add path applies the same checks in one chain: a relationship is required, and
            // an empty title is allowed only for codes Utils.isOlder accepts.
            if (relationshipEx < 0) {
                CommonUI.showTipInfo(this, R.string.error_babyinfo_no_relationship);
            } else if (TextUtils.isEmpty(relTitle) && !Utils.isOlder(relationshipEx)) {
                CommonUI.showTipInfo(this, R.string.error_add_relationship_nick);
            } else {
                if (TextUtils.isEmpty(relTitle)) {
                    relTitle = Utils.getTitleByRelationship(relationshipEx);
                }
                showProgressDialog();
                // The new relative is created with guardian false, and right is not set on it
                // here.
                Relative newRelative = new Relative();
                newRelative.setBID(babyId);
                newRelative.setGuardian(false);
                newRelative.setRelationship(relationshipEx);

                if (relationshipEx == 1000) {
                    if (customRelationship) {
                        newRelative.setRsName(relationshipText.getText().toString());
                    } else {
                        newRelative.setRsName(null);
                    }
                }
                newRelative.setTitle(relTitle);
                newRelative.setUID(uid);
                HashMap<String, String> transData = new HashMap<String, String>();
                transData.put("Self", isSelf ? "YES" : "NO");
                Flurry.logEvent("Update Relationship info", transData);
                BTEngine.singleton().getBabyMgr().updateRelativeInfo(newRelative, true, false);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on key-up goes through the same discard prompt as the title bar tools; returning
        // false leaves the event to further handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tryFinish();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Every response first closes the progress dialog. Success returns RESULT_OK with the baby
        // id and finishes; failure shows the server's error text when present, otherwise the code
        // in arg1.
        BTMessageLooper.OnMessageListener saveRespListener = new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                dismissProgressDialog();
                if (isMessageOK(msg)) {
                    Flurry.logEvent("Update Relationship info successfully");
                    CommonUI.showTipInfo(AddRelationship.this, R.string.str_add_relationship_update_succeed);
                    Intent intent = new Intent();
                    intent.putExtra("bid", babyId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (!TextUtils.isEmpty(AddRelationship.this.getErrorInfo(msg))) {
                        CommonUI.showError(AddRelationship.this, AddRelationship.this.getErrorInfo(msg));
                    } else {
                        CommonUI.showError(AddRelationship.this, msg.arg1);
                    }
                }
            }
        };
        registerMessageReceiver("/baby/relative/info/update", saveRespListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is handled; touches on the title field or btn_relationship keep the
        // keyboard, any other listened view hides it. Returning false lets the view still handle
        // the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.et_relationship_info:
                case R.id.btn_relationship:

                    break;

                default:
                    hideKeyboard(relationshipInfo);
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The relationship pick updates the code, the shown text and possibly the title field,
            // then recomputes modified with the picked text as the new rsName.
            if (requestCode == CommonUI.REQUEST_CODE_TO_RELATIVE_CODE_LIST) {
                if (data != null) {
                    String selectItem = data.getStringExtra("select_relative_code");
                    int oldRelationship = relationship;
                    String relationshipInfoTitle = relationshipInfo.getText().toString()
                            .trim();
                    // titleBeEdited means the field holds something other than the old code's
                    // default title, i.e. text the user typed, which the prefills below must not
                    // overwrite.
                    boolean titleBeEdited = false;
                    if (!TextUtils.isEmpty(relationshipInfoTitle)) {
                        if (!relationshipInfoTitle
                                .equals(Utils
                                        .getTitleByRelationship(oldRelationship))) {
                            titleBeEdited = true;// 是否被修改
                        }
                    }
                    // useBeBabyRelative means the field still holds the default title of an old
                    // code that Utils.isOlder accepts, so it can be cleared when switching away.
                    boolean useBeBabyRelative = false;
                    if (Utils.isOlder(oldRelationship)
                            && !TextUtils.isEmpty(relationshipInfoTitle)
                            && relationshipInfoTitle
                            .equals(Utils.getTitleByRelationship(oldRelationship))) {
                        // the title is still the default one of the old elder relationship
                        useBeBabyRelative = true;
                    }
                    relationship = Utils.getRelationshipByTitle(selectItem);

                    // A title that Utils does not map to a code is treated as a custom name under
                    // code 1000.
                    if (relationship < 0) {
                        //自定义关系
                        this.customRelationship = true;
                        relationship = 1000;
                    } else {
                        this.customRelationship = false;
                    }
                    relationshipText.setText(selectItem);
                    // For a code Utils.isOlder rejects: when editing self with a pick other than
                    // the dad or mom string, the field gets the user's screen name unless the user
                    // typed a title or the screen name is the empty-nick placeholder; otherwise an
                    // untouched elder default is cleared. For a code it accepts, an untouched
                    // field gets the picked title.
                    if (!Utils.isOlder(relationship)) {
                        if (!selectItem.equals(getString(R.string.str_dad))
                                && !selectItem.equals(getString(R.string.str_mom)) && self) {
                            UserData userData = BTEngine.singleton().getUserMgr()
                                    .getUserData();
                            if (userData != null) {
                                if (!TextUtils.isEmpty(userData.getScreenName())
                                        && !getString(
                                        R.string.str_account_info_nick_null)
                                        .equals(userData.getScreenName())
                                        && !titleBeEdited) {
                                    relationshipInfo.setText(userData.getScreenName());
                                    relationshipInfo.setSelection(userData.getScreenName().length());
                                }
                            }
                        } else {
                            if (useBeBabyRelative) {
                                relationshipInfo.setText("");
                            }
                        }
                    } else {
                        if (!titleBeEdited) {
                            relationshipInfo.setText(selectItem);
                            relationshipInfo.setSelection(selectItem.length());
                        }
                    }
                    modified = hasChanged(relative, relationship, relationshipInfo.getText().toString().trim(), right, selectItem);

                }
            } else if (requestCode == CommonUI.REQUEST_CODE_TO_GUARDIAN_LIST) {
                if (data != null) {
                    // The picked label maps back to 1, 0 or 2; an unknown label keeps the previous
                    // right while its text is still shown.
                    String selectItem = data.getStringExtra("select_guardian_item");
                    if (!TextUtils.isEmpty(selectItem)) {
                        if (getResources().getString(R.string.str_relationshiplist_right_all).equals(selectItem)) {
                            right = 1;
                        } else if (getResources().getString(R.string.str_relationshiplist_right_write).equals(selectItem)) {
                            right = 0;
                        } else if (getResources().getString(R.string.str_relationshiplist_right_read_only).equals(selectItem)) {
                            right = 2;
                        }
                        if (guardianText != null) {
                            guardianText.setText(selectItem);
                        }
                        modified = hasChanged(relative, relationship, relationshipInfo.getText().toString().trim(), right, null);
                    }
                }
            }
        }
    }

    private void hideKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly by the user.
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog id 256 is the waiting dialog used by showProgressDialog and
            // dismissProgressDialog; cancelling it by the user only closes it.
            case 256: {
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.waiting));
                pdlg.setIndeterminate(true);
                pdlg.setCancelable(true);

                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissProgressDialog();
                    }
                });
                return pdlg;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * dismissDialog throws IllegalArgumentException for an id never shown, so the catch makes a
     * dismiss with no dialog up do nothing.
     */
    void dismissProgressDialog() {
        try {
            this.dismissDialog(256);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Opens the waiting dialog built in onCreateDialog; any exception from showDialog is ignored,
     * so no dialog appears.
     */
    void showProgressDialog() {
        try {
            this.showDialog(256);
        } catch (Exception e) {

        }
    }
}
