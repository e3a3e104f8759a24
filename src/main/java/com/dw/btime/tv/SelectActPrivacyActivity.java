/*
 * Lets the user choose who can see an activity: public, private, parents or a chosen family list,
 * held as privacy types 0 to 3 in privacyType, with 4 clearing every check mark. The starting
 * type, baby id, activity id and two mode flags come from the intent, and each tap goes through
 * updatePrivacyState, which moves the check mark and records the type together. The family list
 * lives in the engine config and is edited in EditFamilyPrivacyActivity, whose result updates
 * familyEdited, the summary text and the selection. On leaving, the current type is compared with
 * the original one and, depending on edit mode and the secret-tip flag, returned through setResult
 * with privacy_type, actId and is_edited extras. The relative list is refreshed on entry, and its
 * reply re-runs the check that decides whether the parent row can be tapped.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.Relative;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectActPrivacyActivity extends BaseActivity implements View.OnClickListener {
    private View parentView;
    private View progressView;
    private ImageView parentStateIcon;
    private TextView parentTitleView;
    private ImageView privacyStateIcon;
    private TextView privacyTitleView;
    private ImageView publicStateIcon;
    private ImageView familyStateIcon;
    private View privacyView;
    private long babyId;
    /**
     * originalPrivacyType is the intent value and never changes, while privacyType follows each
     * selection. Comparing the two decides whether there is anything to return.
     */
    private int originalPrivacyType;
    private int privacyType;
    private TextView selectedFamilyText;
    private long actId = 0;
    /**
     * Set only from EditFamilyPrivacyActivity's is_edited result. It matters even when the type is
     * unchanged, because a type-3 selection with an edited list still has to be reported.
     */
    private boolean familyEdited = false;
    private boolean isFromSecretTip = false;
    private boolean isEditMode = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        originalPrivacyType = intent.getIntExtra("privacy_type", 0);
        privacyType = originalPrivacyType;
        babyId = intent.getLongExtra("bid", 0);
        isFromSecretTip = intent.getBooleanExtra("is_from_secret_tip", false);
        // isEditMode swaps the back button for cancel and confirm, and isFromSecretTip changes
        // what confirm returns.
        isEditMode = intent.getBooleanExtra("is_edited", false);
        actId = intent.getLongExtra("actId", 0);

        setContentView(R.layout.select_act_privacy);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.privacy_select_title);
        if (isEditMode) {
            titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
            titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
                @Override
                public void onCancel(View v) {
                    handleBack();
                }
            });
            titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
            titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
                @Override
                public void onConfirm(View v) {
                    // From the secret tip, a changed type returns the full result. With an
                    // unchanged type, an edited list returns the full result under type 3, or only
                    // the selected_family_back flag under any other type. An unchanged, unedited
                    // selection sets no result. The screen closes in every case.
                    if (isFromSecretTip) {
                        if (originalPrivacyType != privacyType) {
                            returnResult();
                        } else {
                            if (familyEdited) {
                                if (privacyType == 3) {
                                    returnResult();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("selected_family_back", true);
                                    setResult(RESULT_OK, intent);
                                }
                            }
                        }
                    } else {
                        // Outside the secret-tip flow, confirm builds its result with the same
                        // rules as back in non-edit mode.
                        saveResult();
                    }
                    finish();
                }
            });
        } else {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View v) {
                    handleBack();
                }
            });
        }
        progressView = findViewById(R.id.progress);
        findViewById(R.id.privacy_public).setOnClickListener(this);
        privacyView = findViewById(R.id.privacy_privacy);
        privacyTitleView =(TextView) findViewById(R.id.vt_privacy_title);
        privacyView.setOnClickListener(this);
        parentView = findViewById(R.id.privacy_parent);
        parentTitleView =(TextView) findViewById(R.id.tv_parent_title);
        // Run once here and again when the relative list reply arrives, since Utils.hasMomOrDad
        // may answer differently after the refresh.
        updateParentClickable();
        findViewById(R.id.privacy_family).setOnClickListener(this);
        findViewById(R.id.tv_edit_family).setOnClickListener(this);

        publicStateIcon = (ImageView) findViewById(R.id.iv_public_state);
        privacyStateIcon = (ImageView) findViewById(R.id.iv_privacy_state);
        parentStateIcon = (ImageView) findViewById(R.id.iv_parent_state);
        familyStateIcon = (ImageView) findViewById(R.id.iv_family_state);

        selectedFamilyText = (TextView) findViewById(R.id.selected_family);
        updateSelectedFamilyText();
        // Called only after all four state icons are bound; an earlier call would return without
        // recording the type.
        updatePrivacyState(privacyType);

        // In edit mode, or when coming from the secret tip, the private row is greyed and cannot
        // be tapped unless the activity is already private. For example, starting at type 0 the
        // user can still pick public, parents or family, but not private.
        if ((isEditMode || isFromSecretTip) && privacyType != 1) {
            updatePrivacyClickable(false);
        }

        BabyMgr mgr = BTEngine.singleton().getBabyMgr();
        int count = 0;
        // count is the relative total reported by the baby record, or 0 when it is unknown.
        BabyData baby = mgr.getBaby(babyId);
        if (baby != null && baby.getRelativesNum() != null) {
            count = baby.getRelativesNum();
        }

        List<Relative> list = mgr.getRelativeList(babyId);
        // The progress indicator shows when nothing is cached, or when the cached size disagrees
        // with the reported count (e.g. count 3 with 2 cached); a count of 0 skips the size check.
        // The list is refreshed in both branches, so only the indicator differs.
        if(list == null || list.isEmpty() || (count >0 && list != null && count != list.size())){
            setProgressVisible(View.VISIBLE);
            mgr.refreshRelativeList(babyId, false);
        }else {
            setProgressVisible(View.GONE);
            mgr.refreshRelativeList(babyId, false);
        }
    }

    private void saveResult() {
        // A changed type returns privacy_type, plus is_edited when the new type is 3 and the list
        // was edited. An unchanged type returns only is_edited, and only for type 3 with an edited
        // list. Otherwise no result is set.
        if (originalPrivacyType != privacyType) {
            Intent intent = new Intent();
            intent.putExtra("privacy_type", privacyType);
            if (privacyType == 3) {
                if (familyEdited) {
                    intent.putExtra("is_edited", true);
                }
            }
            setResult(RESULT_OK, intent);
        } else {
            if (familyEdited && privacyType == 3) {
                Intent intent = new Intent();
                intent.putExtra("is_edited", true);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * Full result for the secret-tip confirm path. Unlike saveResult it always carries actId and
     * is_edited, even when is_edited is false.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("privacy_type", privacyType);
        intent.putExtra("actId", actId);
        intent.putExtra("is_edited", familyEdited);
        setResult(RESULT_OK, intent);
    }

    /**
     * Removes the click listener rather than disabling the view, so a tap on the parent row does
     * nothing while Utils.hasMomOrDad is false; the title colour changes along with it.
     */
    private void updateParentClickable() {
        if (parentView != null) {
            if (Utils.hasMomOrDad(babyId)) {
                parentView.setOnClickListener(this);
                if (parentTitleView != null) {
                    parentTitleView.setTextColor(-1442840576);
                }
            } else {
                parentView.setOnClickListener(null);
                if (parentTitleView != null) {
                    parentTitleView.setTextColor(-6908266);
                }
            }
        }
    }

    /**
     * Same enable and disable scheme as updateParentClickable, applied to the private row.
     */
    private void updatePrivacyClickable(boolean isClickable) {
        if (privacyView != null) {
            if (isClickable) {
                privacyView.setOnClickListener(this);
                if (privacyTitleView != null) {
                    privacyTitleView.setTextColor(-1442840576);
                }
            } else {
                privacyView.setOnClickListener(null);
                if (privacyTitleView != null) {
                    privacyTitleView.setTextColor(-6908266);
                }
            }
        }
    }

    /**
     * True only when the config holds at least one member id in this baby's visible list.
     */
    private boolean hasActVisibleList() {
        Config config = BTEngine.singleton().getConfig();
        List<Long> list = config.getActVisibleList(babyId);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the family summary from the titles of the config's visible members, leaving out the
     * signed-in user and joining them with the str_dou_hao separator. When no member yields a
     * title, the empty-list text is shown instead.
     */
    private void updateSelectedFamilyText() {
        if (selectedFamilyText != null) {
            String dou_hao = getResources().getString(R.string.str_dou_hao);

            Config config = BTEngine.singleton().getConfig();
            List<Long> actList = config.getActVisibleList(babyId);
            List<Long> list = null;
            long uid = BTEngine.singleton().getUserMgr().getUID();
            if (actList != null && actList.size() > 0) {
                for (int i = 0; i < actList.size(); i++) {
                    Long aLong = actList.get(i);
                    if (aLong != null) {
                        // Unboxes the stored id to compare it with the user's own uid, so the user
                        // is left out of the summary.
                        if (actList.get(i) != uid) {
                            if (list == null) {
                                list = new ArrayList<Long>();
                            }
                            list.add(aLong);
                        }
                    }
                }
            }
            StringBuffer sp = new StringBuffer();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) != null) {
                        long menmberId = list.get(i);
                        Relative relative = BTEngine.singleton().getBabyMgr().getRelative(babyId, menmberId);
                        if (relative != null) {
                            String title = relative.getTitle();
                            if (title != null) {
                                // The separator goes before every title except the first, so
                                // members with no relative record or no title are skipped without
                                // leaving a doubled separator.
                                if (sp.length() > 0) {
                                    sp.append(dou_hao);
                                }
                                sp.append(title);
                            }
                        }
                    }
                }
            }
            int len = sp.length();
            if (len <= 0) {
                sp.append(getResources().getString(R.string.str_family_list_empty));
            } else {
                // When the text is wider than max_selected_family_name_width, the character count
                // is scaled by the width ratio. For example, 20 characters measuring 400px against
                // a 200px limit keep 20*200/400 = 10 characters, and then "..." is appended.
                float f = selectedFamilyText.getPaint().measureText(sp.toString());
                int max_width = getResources().getDimensionPixelSize(R.dimen.max_selected_family_name_width);
                if (f > max_width) {
                    int desLen = (int) (len * max_width / f);
                    String string = sp.substring(0, desLen);
                    // A cut that ends on the separator drops its final character, so the ellipsis
                    // does not directly follow the separator.
                    if (string != null && string.endsWith(dou_hao)) {
                        string = string.substring(0, string.length() - 1);
                    }
                    sp.setLength(0);
                    sp.append(string).append("...");
                }
            }
            selectedFamilyText.setText(sp.toString());
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Reply to the refreshRelativeList call made in onCreate. The message status is not
        // checked: the indicator is hidden and the parent row re-evaluated on every reply.
        registerMessageReceiver("/baby/relative/list/get", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(final Message msg) {
                setProgressVisible(View.GONE);
                updateParentClickable();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_public:
                updatePrivacyState(0);
                break;
            case R.id.privacy_privacy:
                updatePrivacyState(1);
                break;
            // The invite dialog is offered first, but the parent type is selected right away,
            // whatever the user answers.
            case R.id.privacy_parent:
                showInviteDialog();
                updatePrivacyState(2);
                break;
            case R.id.privacy_family:
                // With no family members saved yet, tapping the family row opens the editor
                // instead of selecting type 3. The selection is then made in onActivityResult once
                // a list exists.
                List<Long> familyList = BTEngine.singleton().getConfig().getActVisibleList(babyId);
                if(familyList == null || familyList.isEmpty()){
                    openEditFamily(false);
                }else{
                    updatePrivacyState(3);
                }
                break;
            case R.id.tv_edit_family:
                // The edit link always opens the editor with press_edit true, which
                // onActivityResult uses to keep the current type.
                openEditFamily(true);
                break;
        }
    }

    private void showInviteDialog(){
        Config config = BTEngine.singleton().getConfig();
        BabyData data = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        // Prompts only when the baby right is 1 and the config has not yet marked this baby as
        // prompted. The mark is saved before the dialog shows, so later taps skip the prompt even
        // if this one is cancelled.
        if(Utils.getBabyRight(data) == 1 && !config.isActPrivacyPrompted(babyId) ){
            final int inviteRole = getInviteRole();
            if(inviteRole >= 0){
                config.updateActPrivacyByBID(babyId,true);
                String content;
                // Role 0 puts str_dad into the tip, and any other role puts str_mom.
                if(inviteRole == 0){
                    content = getResources().getString(R.string.str_invite_tip,getResources().getString(R.string.str_dad));
                }else{
                    content = getResources().getString(R.string.str_invite_tip,getResources().getString(R.string.str_mom));
                }
                BTDialog.showCommonDialog(this,
                        getResources().getString(R.string.str_prompt),
                        content ,
                        null,
                        true,
                        getResources().getString(R.string.str_invite),
                        getResources().getString(R.string.str_cancel),
                        new BTDialog.OnDlgClickListener() {
                            @Override
                            public void onPositiveClick() {
                                // inviteRole is final, so the listener uses the role computed when
                                // the dialog opened.
                                startInviteActivity(inviteRole == 0 ? true:false);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            }
        }
    }

    private void startInviteActivity(boolean isDad){
        BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
        // The right is checked again when invite is tapped; without right 1, only an error tip is
        // shown.
        if(Utils.getBabyRight(baby) == 1){
            Intent intent = new Intent(this, SendInvite.class);
            intent.putExtra("bid", babyId);
            intent.putExtra("is_new_baby", true);
            if (isDad) {
                intent.putExtra("is_invite_dad", true);
            } else {
                intent.putExtra("is_invite_dad", false);
            }
            startActivity(intent);
        }else{
            CommonUI.showTipInfo(this, R.string.str_add_relationship_invit_error);
        }
    }

    // 0: invite dad, 1: invite mom, -1: nobody to invite
    private int getInviteRole() {
        BabyMgr mgr = BTEngine.singleton().getBabyMgr();
        BabyData data = mgr.getBaby(babyId);
        boolean isMomExist = false;
        boolean isDadExist = false;
        int role = -1;
        if(data != null ){
            // With at most one relative, only the baby record's own relationship is passed through
            // Utils.getRelaCode; a null count takes the list branch instead. Otherwise every
            // cached relative is scanned, and an empty or missing list leaves both flags false.
            if(data.getRelativesNum() != null && data.getRelativesNum() <= 1){
                int relativeType = -1;
                if (data.getRelationship() != null) {
                    relativeType = data.getRelationship();
                }
                if (Utils.getRelaCode(relativeType) == 0) {
                    isMomExist = true;
                } else if (Utils.getRelaCode(relativeType) == 1) {
                    isDadExist = true;
                }
            }else{
                List<Relative> list = mgr.getRelativeList(babyId);
                if(list != null && !list.isEmpty()){
                    isMomExist = false;
                    isDadExist = false;
                    for(int i=0;i<list.size();i++){
                        Relative relative = list.get(i);
                        if(relative != null && relative.getRelationship() != null && Utils.getRelaCode(relative.getRelationship()) == 0 ){
                            isMomExist = true;
                        }else if(relative != null && relative.getRelationship() != null && Utils.getRelaCode(relative.getRelationship()) == 1 ){
                            isDadExist = true;
                        }
                    }
                }
            }
        }
        // Exactly one flag set gives a role. Both set or neither set gives -1; for example,
        // relatives with codes 0 and 1 leave nobody to invite.
        if(isMomExist && !isDadExist) {
            role = 0;
        } else if(!isMomExist && isDadExist) {
            role = 1;
        } else {
            role = -1;
        }
        return role;
    }

    private void handleBack() {
        // In edit mode, a changed type asks whether to save, while an unchanged one closes without
        // setting a result. Outside edit mode, saveResult builds the result first.
        if (isEditMode) {
            if (originalPrivacyType != privacyType) {
                showSaveEditDialog();
            } else {
                finish();
            }
        } else {
            saveResult();
            finish();
        }
    }

    private void showSaveEditDialog() {
        BTDialog.showCommonDialog(this, R.string.str_prompt, R.string.str_save_this_edit,
                null, true, R.string.str_save,
                R.string.str_not_save,
                new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // Saving from this prompt returns privacy_type and actId only, without
                        // is_edited.
                        Intent intent = new Intent();
                        intent.putExtra("privacy_type", privacyType);
                        intent.putExtra("actId", actId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                    }
                });
    }

    private void openEditFamily(boolean isFromEdit) {
        Intent intent = new Intent(this, EditFamilyPrivacyActivity.class);
        intent.putExtra("bid", babyId);
        intent.putExtra("press_edit", isFromEdit);
        // isselectedfamily is true when the config holds no visible list yet for this baby.
        intent.putExtra("isselectedfamily", !hasActVisibleList());
        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_EDIT_FAMILY);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled on key release and routed through handleBack, so the hardware
                // key follows the same rules as the title bar.
                handleBack();
                return false;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            boolean isPressEdit = false;
            switch (requestCode) {
                case CommonUI.REQUEST_CODE_TO_EDIT_FAMILY:
                    if(data != null){
                        // When data is null, familyEdited keeps its previous value and isPressEdit
                        // stays false.
                        familyEdited = data.getBooleanExtra("is_edited", false);
                        isPressEdit = data.getBooleanExtra("press_edit", false);
                    }
                    updateSelectedFamilyText();
                    List<Long> familyList = BTEngine.singleton().getConfig().getActVisibleList(babyId);
                    // An emptied list falls back to public (0), because the family type needs at
                    // least one member. A non-empty list selects type 3, except when the editor
                    // was opened from the edit link with press_edit, in which case the current
                    // type is kept.
                    if(familyList == null || familyList.isEmpty()){
                        updatePrivacyState(0);
                    }else{
                        if (!isPressEdit) {
                            updatePrivacyState(3);
                        }
                    }
                    break;
            }
        }
    }

    private void updatePrivacyState(int privacy) {
        // Returns while any icon is unbound, and in that case privacyType is not updated either.
        if (parentStateIcon == null || privacyStateIcon == null
                || publicStateIcon == null || familyStateIcon == null) {
            return;
        }
        // Any value is stored, but only 0 to 4 change the icons, and 4 hides all four check marks.
        privacyType = privacy;
        if (privacy == 0) {
            publicStateIcon.setVisibility(View.VISIBLE);
            privacyStateIcon.setVisibility(View.INVISIBLE);
            parentStateIcon.setVisibility(View.INVISIBLE);
            familyStateIcon.setVisibility(View.INVISIBLE);
        } else if (privacy == 1) {
            publicStateIcon.setVisibility(View.INVISIBLE);
            privacyStateIcon.setVisibility(View.VISIBLE);
            parentStateIcon.setVisibility(View.INVISIBLE);
            familyStateIcon.setVisibility(View.INVISIBLE);
        } else if (privacy == 2) {
            publicStateIcon.setVisibility(View.INVISIBLE);
            privacyStateIcon.setVisibility(View.INVISIBLE);
            parentStateIcon.setVisibility(View.VISIBLE);
            familyStateIcon.setVisibility(View.INVISIBLE);
        } else if (privacy == 3) {
            publicStateIcon.setVisibility(View.INVISIBLE);
            privacyStateIcon.setVisibility(View.INVISIBLE);
            parentStateIcon.setVisibility(View.INVISIBLE);
            familyStateIcon.setVisibility(View.VISIBLE);
        } else if (privacy == 4) {
            publicStateIcon.setVisibility(View.INVISIBLE);
            privacyStateIcon.setVisibility(View.INVISIBLE);
            parentStateIcon.setVisibility(View.INVISIBLE);
            familyStateIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setProgressVisible(int visible) {
        // Any value other than View.VISIBLE, including View.INVISIBLE, becomes View.GONE.
        if (visible == View.VISIBLE) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }
}
