/*
 * Invite screen for one baby, found by the "bid" extra, that builds an invite code and lets the
 * user copy it or send it by SMS or WeChat. The "is_new_baby", "is_invite_dad", "from_create_baby"
 * and "fromupload" extras pick the title, the title-bar tools and which explanation views show.
 * The code format is written out in onCreate and twice in sendInvite, so a change must be made in
 * each. When the baby is not found, a tip is shown and the activity closes without building any
 * views.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.util.HashMap;

public class SendInvite extends BaseActivity {
    /**
     * Set once in onCreate and read by sendInvite; the send buttons exist only when it is
     * non-null.
     */
    private BabyData baby = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0, which is passed to getBaby like any other id.
        final long bid = intent.getLongExtra("bid", 0);
        final boolean newBaby = intent.getBooleanExtra("is_new_baby", false);
        final boolean fromCreateBaby = intent.getBooleanExtra("from_create_baby", false);
        final boolean is_invite_dad = intent.getBooleanExtra("is_invite_dad", false);
        final boolean fromUpload = intent.getBooleanExtra("fromupload", false);


        baby = BTEngine.singleton().getBabyMgr().getBaby(bid);
        // All view setup sits in the else branch, so a missing baby never reaches the calls to
        // baby.getSecret().
        if (baby == null) {
            CommonUI.showTipInfo(this, R.string.err_baby_not_existed);
            finish();
        } else {
            setContentView(R.layout.send_invite);
            TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
            // A new baby gets a composed title, invite plus dad or mom; other screens use a fixed
            // title chosen only by fromUpload.
            if (newBaby) {
                if(is_invite_dad){
                    titleBar.setTitle(getResources().getString(R.string.str_invite)
                            + getResources().getString(R.string.str_dad));
                }else {
                    titleBar.setTitle(getResources().getString(R.string.str_invite)
                            + getResources().getString(R.string.str_mom));
                }

                // Only this OK tool sets RESULT_OK; every other exit calls finish alone, which
                // leaves the Activity result at RESULT_CANCELED.
                if (fromCreateBaby) {
                    titleBar.setRightTool(TitleBar.TOOL_OK);
                    titleBar.setOnOkListener(new TitleBar.OnOkListener() {
                        @Override
                        public void onOk(View v) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            } else {
                if (fromUpload) {
                    titleBar.setTitle(R.string.str_send_invite_qinyou);
                } else {
                    titleBar.setTitle(R.string.str_send_invite);
                }
            }

            // Runs after the create-baby block, so when fromUpload is also set, this done tool is
            // the later call on the right tool, and its listener only finishes. Screens not opened
            // from upload get a back tool instead.
            if (fromUpload) {
                titleBar.setRightTool(TitleBar.TOOL_OK, getResources().getString(R.string.str_title_bar_rbtn_done));
                titleBar.setOnOkListener(new TitleBar.OnOkListener() {
                    @Override
                    public void onOk(View v) {
                        finish();
                    }
                });

            } else {
                titleBar.setLeftTool(TitleBar.TOOL_BACK);
                titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                    @Override
                    public void onBack(View v) {
                        finish();
                    }
                });
            }
            // Invite code: "A" (dad) or "M" (mom) prefix for a new baby, then baby id and secret
            final String inviteCode;
            // Example: bid 123 with secret s gives A123s when inviting dad, M123s when inviting
            // mom and 123s for an existing baby.
            if(newBaby) {
                if(is_invite_dad){
                    inviteCode = "A" + bid + baby.getSecret();
                }else {
                    inviteCode = "M" + bid + baby.getSecret();
                }
            }else {
                inviteCode = bid + baby.getSecret();
            }
            TextView tv = (TextView)findViewById(R.id.tv_invite_code);
            // Tapping the code text, like the cant-see text below, opens the copy dialog with the
            // same code.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCopyCodeDialog(inviteCode);
                }
            });
            Button btnSendSms = (Button)findViewById(R.id.btn_sms);
            // The SMS and WeChat buttons pass the launch flags through so sendInvite builds the
            // same prefixed code.
            btnSendSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendInvite(InviteType.SMS, newBaby, is_invite_dad);
                }
            });
            Button btnSendWeixin = (Button)findViewById(R.id.btn_weixin);
            btnSendWeixin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendInvite(InviteType.WCHAT, newBaby, is_invite_dad);
                }
            });
            final TextView tv_invite_tip = (TextView)findViewById(R.id.tv_invite_tip);
            final TextView tv_invite_tip_1 = (TextView) findViewById(R.id.tv_invite_tip1);
            final TextView tv_invite_explain_1 = (TextView)findViewById(R.id.tv_invite_explain_1);
            final TextView tv_invite_explain_2_cantsee = (TextView) findViewById(R.id.tv_invite_explain_relative_cant_see);
            tv_invite_explain_2_cantsee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCopyCodeDialog(inviteCode);
                }
            });
            final View tv_invite_explain_2 = findViewById(R.id.tv_invite_explain_2);
            TextView tv_invite_explain_2_who = (TextView)findViewById(R.id.tv_invite_explain_2_who);
            ImageView iv_left_icon = (ImageView) findViewById(R.id.iv_send_icon_left);
            ImageView iv_right_icon = (ImageView)findViewById(R.id.iv_send_icon_right);
            // Three layouts, with the new-baby case checked first, so a new-baby screen opened
            // from upload shows the new-baby views while still getting the done tool.
            if(newBaby){
                iv_left_icon.setVisibility(View.GONE);
                iv_right_icon.setVisibility(View.GONE);
                tv_invite_explain_2_cantsee.setVisibility(View.GONE);
                tv_invite_tip_1.setVisibility(View.GONE);
                tv_invite_explain_1.setVisibility(View.GONE);
                tv_invite_tip.setVisibility(View.VISIBLE);
                tv_invite_explain_2.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
                // The code is formatted into the description string, so the text view shows it
                // inside a sentence rather than alone.
                tv.setText(getResources().getString(R.string.str_add_relationship_Invit_weixin_des, inviteCode));
                final String strDad = getResources().getString(R.string.str_dad);
                final String strMom = getResources().getString(R.string.str_mom);
                // The same dad or mom word fills both the explanation title and the tip.
                if(is_invite_dad){
                    tv_invite_explain_2_who.setText(getResources().getString(R.string.str_send_invite_explain_title, strDad));
                    tv_invite_tip.setText(getResources().getString(R.string.str_send_invite_tip, strDad));
                }else{
                    tv_invite_explain_2_who.setText(getResources().getString(R.string.str_send_invite_explain_title, strMom));
                    tv_invite_tip.setText(getResources().getString(R.string.str_send_invite_tip, strMom));
                }
            } else if (fromUpload) {
                // From upload, the code appears only inside the cant-see text, which is also the
                // tap target for copying.
                iv_left_icon.setVisibility(View.VISIBLE);
                iv_right_icon.setVisibility(View.VISIBLE);
                tv_invite_tip_1.setVisibility(View.VISIBLE);
                tv_invite_explain_2_cantsee.setVisibility(View.VISIBLE);
                tv_invite_explain_2_cantsee.setText(getResources().getString(R.string.relatives_cant_see_this_to_invite, inviteCode));
                tv_invite_tip.setVisibility(View.GONE);
                tv_invite_explain_2.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                tv_invite_explain_1.setVisibility(View.GONE);
            } else {
                // Existing baby, not from upload: only the first explanation and the code
                // description stay visible.
                iv_left_icon.setVisibility(View.GONE);
                iv_right_icon.setVisibility(View.GONE);
                tv_invite_tip_1.setVisibility(View.GONE);
                tv_invite_explain_2_cantsee.setVisibility(View.GONE);
                tv_invite_explain_2.setVisibility(View.GONE);
                tv_invite_tip.setVisibility(View.GONE);
                tv_invite_explain_1.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
                tv.setText(getResources().getString(R.string.str_add_relationship_Invit_weixin_des, inviteCode));
            }
        }
    }

    /**
     * Opens a list dialog of copy actions; only the first entry acts, putting the code on the
     * clipboard through the text ClipboardManager and showing a copied tip.
     */
    private void showCopyCodeDialog(final String inviteCode){
        BTDialog.showListDialog(SendInvite.this, R.string.str_operation,
                getResources().getStringArray(R.array.copy_invite_code), true, new BTDialog.OnDlgListItemClickListener() {
                    @Override
                    public void onListItemClick(int position) {
                        if(position == 0){
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                            clipboard.setText(inviteCode);
                            CommonUI.showTipInfo(SendInvite.this, R.string.str_article_copy);
                        }
                    }
                });
    }


    /**
     * SMS and QQ share one message that embeds the nickname, the code and a link. WeChat sends a
     * nickname-only message, with the code, an empty string and the baby's avatar path passed
     * separately. SMS and WeChat log an "Invite" analytics event naming the channel; QQ logs
     * nothing, and an unknown type does nothing.
     */
    private void sendInvite(int type, boolean newBaby, boolean is_invite_dad) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (type == InviteType.SMS || type == InviteType.QQ) {
            String inviteContact;
            if(newBaby){
                if(is_invite_dad){
                    // Built from baby.getBID() rather than the bid extra, with the same prefix
                    // rule as onCreate.
                    inviteContact = "A" + baby.getBID() + baby.getSecret();
                }else {
                    inviteContact = "M" + baby.getBID() + baby.getSecret();
                }
            }else {
                inviteContact = baby.getBID() + baby.getSecret();
            }
            String shareMessage = getResources().
                    getString(R.string.str_add_relationship_Invitation, baby.getNickName(), inviteContact, "https://app.example");

            if (type == InviteType.SMS) {
                Utils.sendSms(this, shareMessage);
                map.put("Type", "sms");
                Flurry.logEvent("Invite", map);
            } else if (type == InviteType.QQ) {
                BTEngine.singleton().getAgencySNS().inviteByQQ(SendInvite.this, shareMessage);
            }
        } else if (type == InviteType.WCHAT) {
            String shareMessage = getResources().
                    getString(R.string.str_add_relationship_Invit_weixin, baby.getNickName());
            String inviteContact;
            if(newBaby){
                if(is_invite_dad){
                    inviteContact = "A" + baby.getBID() + baby.getSecret();
                }else {
                    inviteContact = "M" + baby.getBID() + baby.getSecret();
                }
            }else {
                inviteContact = baby.getBID() + baby.getSecret();
            }
            // Dimensions are truncated to whole pixels, e.g. 48.7 becomes 48, and size the avatar
            // thumbnail requested from Utils.getAvatarPath.
            int thumb_w = (int) getResources().getDimension(R.dimen.list_headicon_width);
            int thumb_h = (int) getResources().getDimension(R.dimen.list_headicon_height);
            String icon = Utils.getAvatarPath(baby, thumb_w, thumb_h);
            BTEngine.singleton().getAgencySNS().sendInvisMessage(shareMessage, inviteContact, "", baby.getNickName(), icon);
            map.put("Type", "wechat");
            Flurry.logEvent("Invite", map);
        }
    }

    /**
     * Channel ids passed as the type argument of sendInvite; each value selects one branch there.
     */
    public static class InviteType {
        public static final int SMS = 0;
        public static final int WCHAT = 1;
        public static final int QQ = 2;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onRegisterMessageReceiver() {
        super.onRegisterMessageReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
