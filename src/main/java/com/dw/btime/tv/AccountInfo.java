/*
 * Shows the signed-in user's account settings: phone, email, password, and the Sina Weibo and QQ
 * social bindings, with each row opening a binding, editing or unbinding flow when tapped. The
 * starting values come from the user held in the engine config. The password state and the social
 * binding list are fetched asynchronously and arrive through the message receivers registered in
 * onRegisterMessageReceiver. Actions send requests through the user manager and show a waiting
 * dialog (id 256), which the result handlers dismiss; sub-screens report back through
 * onActivityResult, whose request code picks the row to refresh. The pwdEditable and pwdSet flags
 * are shared by the has-password handler, the binding refreshers and onClick, and decide whether
 * and in which mode the password editor opens.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravero.webser.user.api.SnsAccount;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.QQAccount;
import com.dw.btime.engine.QQAuthInfo;
import com.dw.btime.engine.SinaAccount;
import com.dw.btime.engine.SinaAuthInfo;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountInfo extends BaseActivity implements View.OnClickListener {
    private TextView tvPhone;
    private TextView tvEmail;
    private TextView tvPwd;
    private View progressView;
    /**
     * True once the password row may open the editor. It is set by a locally known password, by a
     * has-password reply that succeeds or carries code 2016, or by a binding or edit result
     * showing that a password exists or can be set.
     */
    private boolean pwdEditable = false;
    /**
     * Whether a password already exists. onClick passes edit type 3 to the editor when true and 4
     * when false, and refreshPwdText picks the row label from it.
     */
    private boolean pwdSet = false;
    /**
     * Read from the "from_timeline" extra. When true, the title bar shows a confirm button instead
     * of back, and empty phone and password rows show the short placeholder text without the
     * safety icon.
     */
    private boolean fromTimeline = false;
    private View rlSina;
    private TextView tvSina;
    private View rlTencent;
    private TextView tvTencent;
    private TextView tvSinaTitle;
    private TextView tvTencentTitle;
    /**
     * Id returned by the social-list request made in onCreate. The list handler ignores any reply
     * whose "requestId" differs, so only this request enables the social rows.
     */
    private int snsRequestId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        fromTimeline = intent.getBooleanExtra("from_timeline", false);

        setContentView(R.layout.account_info);

        // The user is read once here and may be null. In that case every row falls back to its
        // empty text, and hasPwd is called with null because no password is known.
        UserData user = BTEngine.singleton().getConfig().getUser();
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_settings_account_my);
        // Both title-bar variants only finish the activity; they differ in which button is shown
        // and on which side.
        if (fromTimeline) {
            titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
            titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
                @Override
                public void onConfirm(View btn) {
                    finish();
                }
            });
        } else {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View btn) {
                    finish();
                }
            });
        }
        progressView = findViewById(R.id.progress);

        rlSina = findViewById(R.id.rl_sina);
        rlSina.setOnClickListener(this);
        tvSina = (TextView) findViewById(R.id.tv_sina);
        tvSinaTitle = (TextView) findViewById(R.id.tv_sina_title);
        rlTencent = findViewById(R.id.rl_tencent);
        rlTencent.setOnClickListener(this);
        tvTencent = (TextView) findViewById(R.id.tv_tencent);
        tvTencentTitle = (TextView) findViewById(R.id.tv_tencent_title);

        tvPhone = (TextView) findViewById(R.id.tv_phone);
        View ll = findViewById(R.id.rl_phone);
        // thirdPart is reused for the phone and then the email. When user is null it stays null,
        // so both rows show the not-bound text.
        String thirdPart = null;
        if (user != null) {
            thirdPart = user.getPhone();
        }
        if (!TextUtils.isEmpty(thirdPart)) {
            tvPhone.setText(thirdPart);
            tvPhone.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    null);
        } else {
            // Empty phone: timeline mode shows only the short placeholder with no icon. Otherwise
            // the not-bound text and the low-safety text are joined by a comma, and the safety
            // icon is drawn on the left.
            if (fromTimeline) {
                tvPhone.setText(R.string.str_account_info_account_null_1);
                tvPhone.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
            } else {
                tvPhone.setText(getResources().getString(
                        R.string.str_account_info_account_null)
                        + ","
                        + getResources().getString(R.string.str_safe_low));
                setPhoneSafeIcon();
            }
        }
        ll.setOnClickListener(this);

        tvEmail = (TextView) findViewById(R.id.tv_email);
        ll = findViewById(R.id.rl_email);
        if (user != null) {
            thirdPart = user.getEmail();
        }
        if (!TextUtils.isEmpty(thirdPart)) {
            tvEmail.setText(thirdPart);
        } else {
            tvEmail.setText(R.string.str_account_info_account_null);
        }
        ll.setOnClickListener(this);

        tvPwd = (TextView) findViewById(R.id.tv_pwd);
        ll = findViewById(R.id.rl_pwd);
        ll.setOnClickListener(this);
        String pwd = null;
        if (user != null) {
            pwd = user.getPwd();
        }
        // A password known locally marks the row as set and editable at once and hides the
        // progress view. Otherwise the server is asked, and the "/user/has/pwd" handler later sets
        // the flags, hides the progress view and refreshes the label.
        if (!TextUtils.isEmpty(pwd)) {
            tvPwd.setText(R.string.str_account_info_pwd_set);
            setProgressVisible(false);
            pwdSet = true;
            pwdEditable = true;
        } else {
            BTEngine.singleton().getUserMgr().hasPwd(user);
        }
        // The social rows start disabled and greyed. They are enabled only when the matching
        // "/user/sns/list/get" reply arrives, and that handler also sets their bound or unbound
        // labels.
        snsRequestId = BTEngine.singleton().getUserMgr().getSnsAccountList();
        setSinaEnabled(false);
        setTencentEnabled(false);
    }

    /**
     * Turns click handling on the Sina row on or off and switches its title between the enabled
     * and disabled text colours.
     */
    private void setSinaEnabled(boolean enabled) {
        int color;
        if (enabled) {
            color = getResources().getColor(
                    R.color.textcolor_person_info_enable);
        } else {
            color = getResources().getColor(
                    R.color.textcolor_person_info_unenable);
        }
        rlSina.setEnabled(enabled);
        tvSinaTitle.setTextColor(color);
    }

    /**
     * Same as setSinaEnabled, for the QQ row.
     */
    private void setTencentEnabled(boolean enabled) {
        int color;
        if (enabled) {
            color = getResources().getColor(
                    R.color.textcolor_person_info_enable);
        } else {
            color = getResources().getColor(
                    R.color.textcolor_person_info_unenable);
        }
        rlTencent.setEnabled(enabled);
        tvTencentTitle.setTextColor(color);
    }

    /**
     * Registers one listener per engine message path. Each reply updates labels, flags or stored
     * accounts, and for user-started actions it also dismisses the waiting dialog shown when the
     * request went out. In these replies sns_type 1 means Sina and 2 means QQ, matching the values
     * passed to bindSnsAccount and unbindSnsAccount.
     */
    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/user/has/pwd",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        // Every reply, good or bad, hides the progress view. Success means a
                        // password exists. Any error other than 2016 sets pwdEditable false and
                        // leaves pwdSet as it was, so taps on the password row then do nothing.
                        setProgressVisible(false);
                        if (isMessageOK(msg)) {
                            pwdEditable = true;
                            pwdSet = true;
                        } else {
                            // 2016: the account exists but has no password yet
                            if (msg.arg1 == 2016) {
                                pwdEditable = true;
                                pwdSet = false;
                            } else {
                                pwdEditable = false;
                            }
                        }
                        refreshPwdText();
                    }
                });

        registerMessageReceiver("/user/bind/sns",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        dismissWaitingDialog();

                        Bundle bundle = msg.getData();
                        int type = bundle.getInt("sns_type", -1);
                        Config config = BTEngine.singleton().getConfig();
                        // On success the row reads as bound. When the platform state helper
                        // returns 1, the stored account's token, expiry, auth time and id are also
                        // copied into a new auth info saved in the config. On failure the stored
                        // account of that type is cleared and the error code from arg1 is shown.
                        // An sns_type other than 1 or 2 changes nothing on success and only shows
                        // the error on failure.
                        if (isMessageOK(msg)) {
                            if (type == 2) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvTencent
                                                .setText(R.string.str_share_settings_bind);
                                    }
                                });
                                if (Utils.getTencentState() == 1) {
                                    // The QQ auth info takes the open id where the Sina one takes
                                    // the platform uid; both copy token, expiry and auth time
                                    // unchanged.
                                    QQAccount tencent = config.getQQAccount();
                                    if (tencent != null) {
                                        QQAuthInfo auth = new QQAuthInfo();
                                        auth.setToken(tencent.getToken());
                                        auth.setExpires(tencent.getExpires());
                                        auth.setAuthTime(tencent.getAuthTime());
                                        auth.setOpenId(tencent.getOpenId());
                                        config.setQQAuthInfo(auth);
                                    }
                                }
                            } else if (type == 1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvSina.setText(R.string.str_share_settings_bind);
                                    }
                                });
                                if (Utils.getSinaState() == 1) {
                                    SinaAccount sina = config.getSinaAccount();
                                    if (sina != null) {
                                        SinaAuthInfo auth = new SinaAuthInfo();
                                        auth.setToken(sina.getToken());
                                        auth.setExpires(sina.getExpires());
                                        auth.setAuthTime(sina.getAuthTime());
                                        auth.setSnsUid(sina.getSnsUid());
                                        config.setSinaAuthInfo(auth);
                                    }
                                }
                            }
                        } else {
                            if (type == 2) {
                                config.setQQAccount(null);
                            } else if (type == 1) {
                                config.setSinaAccount(null);
                            }
                            CommonUI.showError(AccountInfo.this, msg.arg1);
                        }
                    }
                });

        registerMessageReceiver("/user/unbind/sns",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        dismissWaitingDialog();

                        Bundle bundle = msg.getData();
                        int type = bundle.getInt("sns_type", -1);

                        // A successful unbind clears the stored account of that type in the config
                        // and relabels the row as unbound. A failure only shows the error and
                        // leaves the stored account in place.
                        if (isMessageOK(msg)) {
                            Config config = BTEngine.singleton().getConfig();
                            if (type == 2) {
                                config.setQQAccount(null);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvTencent
                                                .setText(R.string.str_share_settings_unbind);
                                    }
                                });
                            } else if (type == 1) {
                                config.setSinaAccount(null);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvSina.setText(R.string.str_share_settings_unbind);
                                    }
                                });
                            }
                        } else {
                            CommonUI.showError(AccountInfo.this, msg.arg1);
                        }
                    }
                });
        registerMessageReceiver("/user/sns/list/get",
                new BTMessageLooper.OnMessageListener() {

                    @Override
                    public void onMessage(Message msg) {
                        // A reply with no bundle counts as id 0, and one whose bundle lacks the
                        // key counts as -1. Any id other than snsRequestId is ignored.
                        Bundle bd = msg.getData();
                        int id = 0;
                        if (bd != null) {
                            id = bd.getInt("requestId", -1);
                        }
                        if (id == snsRequestId) {
                            // Labels come from the Utils bound checks, not from the message. Then
                            // both rows are enabled, and this is the only place where they are
                            // turned on.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (tvTencent != null) {
                                        if (Utils.isTencentBinded()) {
                                            tvTencent
                                                    .setText(R.string.str_share_settings_bind);
                                        } else {
                                            tvTencent
                                                    .setText(R.string.str_share_settings_unbind);
                                        }
                                    }
                                    if (tvSina != null) {
                                        if (Utils.isSinaBinded()) {
                                            tvSina.setText(R.string.str_share_settings_bind);
                                        } else {
                                            tvSina.setText(R.string.str_share_settings_unbind);
                                        }
                                    }
                                    setSinaEnabled(true);
                                    setTencentEnabled(true);
                                }
                            });
                        }
                    }
                });

        // The phone and email unbind replies share onBindingRemoved, which resets the row and may
        // reopen password setting. Failures show the error code from arg1.
        registerMessageReceiver("/user/unbind/phone",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        dismissWaitingDialog();
                        if (isMessageOK(msg)) {
                            onBindingRemoved(true);
                        } else {
                            CommonUI.showError(AccountInfo.this, msg.arg1);
                        }
                    }
                });

        registerMessageReceiver("/user/unbind/email",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        dismissWaitingDialog();
                        if (isMessageOK(msg)) {
                            onBindingRemoved(false);
                        } else {
                            CommonUI.showError(AccountInfo.this, msg.arg1);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Puts the safety icon to the left of the phone text and clears the other three sides. The gap
     * comes from the safe_account_ic_padding dimension.
     */
    private void setPhoneSafeIcon() {
        Drawable safeIcon = getResources().getDrawable(
                R.drawable.ic_safe_account_icon);
        tvPhone.setCompoundDrawablesWithIntrinsicBounds(safeIcon, null, null,
                null);
        tvPhone.setCompoundDrawablePadding(getResources().getDimensionPixelSize(
                R.dimen.safe_account_ic_padding));
    }

    /**
     * Resets the phone or email row after a successful unbind; for the phone it also sets the
     * config's phone-bind-show flag. Afterwards, if the user data held by the user manager has no
     * password, the password row reads as not set and becomes editable with pwdSet false. The next
     * tap then opens the editor in type 4.
     */
    private void onBindingRemoved(boolean phoneBinding) {
        if (phoneBinding) {
            if (tvPhone != null) {
                Config config = BTEngine.singleton().getConfig();
                config.setConfigPhoneBindShow(true);
                tvPhone.setText(getResources().getString(R.string.str_account_info_account_null) + ","
                        + getResources().getString(R.string.str_safe_low));
                setPhoneSafeIcon();
            }
        } else {
            if (tvEmail != null) {
                tvEmail.setText(R.string.str_account_info_account_null);
            }
        }

        UserData user = BTEngine.singleton().getUserMgr().getMyUserData();
        if (user != null && TextUtils.isEmpty(user.getPwd()) && tvPwd != null) {
            tvPwd.setText(R.string.str_account_info_pwd_null);
            pwdEditable = true;
            pwdSet = false;
        }
    }

    /**
     * Refreshes a row after a binding screen returns RESULT_OK, reading fresh user data from the
     * user manager rather than the config. The success tip appears only when the new phone or
     * email is non-empty. If a password now exists, the row is marked set and editable, mirroring
     * the reset in onBindingRemoved.
     */
    private void onBindingAdded(boolean phoneBinding) {
        UserData user = BTEngine.singleton().getUserMgr().getMyUserData();
        if (phoneBinding) {
            if (user != null && !TextUtils.isEmpty(user.getPhone())
                    && tvPhone != null) {
                tvPhone.setText(user.getPhone());
                // A bound phone is shown as plain text, so the safety icon is removed, as in
                // onCreate.
                tvPhone.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
                CommonUI.showTipInfo(AccountInfo.this,
                        R.string.str_banding_successfully);
            }
        } else {
            if (user != null && !TextUtils.isEmpty(user.getEmail())
                    && tvEmail != null) {
                tvEmail.setText(user.getEmail());
                CommonUI.showTipInfo(AccountInfo.this,
                        R.string.str_banding_successfully);
            }
        }

        if (user != null && !TextUtils.isEmpty(user.getPwd()) && tvPwd != null) {
            tvPwd.setText(R.string.str_account_info_pwd_set);
            pwdEditable = true;
            pwdSet = true;
        }
    }

    /**
     * The result is first forwarded to the Sina SSO handler and the QQ SDK, whatever the codes, so
     * that their pending authorisations can complete. Only RESULT_OK then reaches the request-code
     * dispatch below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SsoHandler ssoHandler = BTEngine.singleton().getAgencySNS()
                .getSsoHandler();
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CommonUI.REQUEST_CODE_TO_REGISTER_NEW) {
                onBindingAdded(true);
            } else if (requestCode == CommonUI.REQUEST_CODE_TO_EMAIL_BINDING) {
                onBindingAdded(false);
            } else if (requestCode == CommonUI.REQUEST_CODE_EDIT_ACCOUNT) {
                if (data != null) {
                    int type = data.getIntExtra("account_edit_type", -1);
                    UserData user = BTEngine.singleton().getUserMgr().getMyUserData();
                    if (type == 1) {
                        tvPhone.setText(user.getPhone());
                    } else if (type == 2) {
                        tvEmail.setText(user.getEmail());
                    } else if (type == 3 || type == 4) {
                        tvPwd.setText(R.string.str_account_info_pwd_set);
                        pwdEditable = true;
                        pwdSet = true;
                    }
                }
            } else if (requestCode == CommonUI.REQUEST_CODE_TO_GESTURE_PWD_CREATE || requestCode == CommonUI.REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE || requestCode == CommonUI.REQUEST_CODE_TO_GESTURE_PWD_SETTING) {

                // After the manual guide returns OK, the gesture setting screen is opened. Its own
                // OK result comes back with the setting code and, like the create code, causes no
                // further step.
                if (requestCode == CommonUI.REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE) {
                    Intent it = new Intent(this, GesturePWDSettingActivity.class);
                    startActivityForResult(it, CommonUI.REQUEST_CODE_TO_GESTURE_PWD_SETTING);
                }
            }
        }
    }

    /**
     * Each row tap is routed by view id. The phone and email rows open the binding screen when the
     * field is empty and the unbind-or-change list otherwise. Nothing happens when the config user
     * is null.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_phone:
                UserData user = BTEngine.singleton().getConfig().getUser();
                if (user != null) {
                    if (TextUtils.isEmpty(user.getPhone())) {
                        Intent intent = new Intent(this, RegisterNew.class);
                        intent.putExtra("frombanding", true);
                        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_NEW);
                    } else {
                        showBindOptionsDialog(true);
                    }
                }
                break;
            case R.id.rl_email:
                user = BTEngine.singleton().getConfig().getUser();
                if (user != null) {
                    if (TextUtils.isEmpty(user.getEmail())) {
                        Intent i = new Intent(this, EmailBinding.class);
                        startActivityForResult(i, CommonUI.REQUEST_CODE_TO_EMAIL_BINDING);
                    } else {
                        showBindOptionsDialog(false);
                    }
                }
                break;
            case R.id.rl_pwd:
                user = BTEngine.singleton().getConfig().getUser();
                // The password row needs a bound phone or email first; when both are empty, a tip
                // asks the user to bind one. With a null user this check fails and the code falls
                // through to the editable branch. The editor opens only while pwdEditable is true,
                // in mode 3 when pwdSet is true and 4 otherwise.
                if (user != null && TextUtils.isEmpty(user.getPhone())
                        && TextUtils.isEmpty(user.getEmail())) {
                    CommonUI.showTipInfo(AccountInfo.this,
                            R.string.str_bind_fisrt);
                } else {
                    if (pwdEditable) {
                        Intent intent = new Intent(this, EditAccountInfo.class);
                        if (pwdSet) {
                            intent.putExtra("account_edit_type", 3);
                        } else {
                            intent.putExtra("account_edit_type", 4);
                        }
                        startActivityForResult(intent, CommonUI.REQUEST_CODE_EDIT_ACCOUNT);
                    }
                }
                break;
            // Sina and QQ taps unbind after a confirmation when already bound, and start a new
            // authorisation otherwise. The arguments false and 1 are passed to the SNS agency
            // unchanged.
            case R.id.rl_sina:
                if (Utils.isSinaBinded()) {
                    confirmUnbindSns(R.string.str_account_info_sina_unbind);
                } else {
                    bindSina(false, 1);
                }
                break;
            case R.id.rl_tencent:
                if (Utils.isTencentBinded()) {
                    confirmUnbindSns(R.string.str_account_info_tencent_unbind);
                } else {
                    bindQQ(false, 1);
                }
                break;
        }
    }

    /**
     * Shows a three-item list: unbind, change and cancel. The tapped item is matched by its text,
     * so cancel and an out-of-range position do nothing. Unbind goes through a confirmation
     * dialog. Change reopens the binding screen with "ismodify" set, using the same request code
     * as a first binding, so the result refreshes the row through onBindingAdded.
     */
    private void showBindOptionsDialog(boolean isPhone) {
        String cancel = getResources().getString(R.string.str_cancel);
        String unbind;
        String change;
        if (isPhone) {
            unbind = getResources().getString(R.string.str_unbind_short)
                    + getResources()
                    .getString(R.string.str_account_info_phone);
            change = getResources().getString(R.string.str_change_phone_num);
        } else {
            unbind = getResources().getString(R.string.str_unbind_short)
                    + getResources()
                    .getString(R.string.str_account_info_email);
            change = getResources().getString(R.string.str_change_email);
        }
        final String[] items = new String[] { unbind, change, cancel };
        final String unbindTxt = unbind;
        final String changeTxt = change;
        BTDialog.showListDialog(this, R.string.str_operation, items, true,
                new BTDialog.OnDlgListItemClickListener() {
                    @Override
                    public void onListItemClick(int position) {
                        if (position < 0 || position >= items.length)
                            return;
                        String item = items[position];
                        if (unbindTxt.equals(item)) {
                            if (isPhone) {
                                confirmUnbindPhone();
                            } else {
                                confirmUnbindEmail();
                            }
                        } else if (changeTxt.equals(item)) {
                            if (isPhone) {
                                Intent intent = new Intent(AccountInfo.this,
                                        RegisterNew.class);
                                intent.putExtra("ismodify", true);
                                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_NEW);
                            } else {
                                Intent intent = new Intent(AccountInfo.this,
                                        EmailBinding.class);
                                intent.putExtra("ismodify", true);
                                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_EMAIL_BINDING);
                            }
                        }
                    }
                });
    }

    /**
     * On confirm the unbind request is sent and the waiting dialog shown; the "/user/unbind/phone"
     * handler dismisses it. Cancel does nothing.
     */
    private void confirmUnbindPhone() {
        BTDialog.showCommonDialog(this, R.string.str_prompt,
                R.string.str_alert_unbind_phone, null, true,
                R.string.str_confirm, R.string.str_cancel,
                new BTDialog.OnDlgClickListener() {

                    @Override
                    public void onPositiveClick() {
                        BTEngine.singleton().getUserMgr().unBindPhone();
                        showWaitingDialog();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * Same flow for the email, answered by the "/user/unbind/email" handler.
     */
    private void confirmUnbindEmail() {
        BTDialog.showCommonDialog(this, R.string.str_prompt,
                R.string.str_alert_unbind_email, null, true,
                R.string.str_confirm, R.string.str_cancel,
                new BTDialog.OnDlgClickListener() {

                    @Override
                    public void onPositiveClick() {
                        BTEngine.singleton().getUserMgr().unBindEmail();
                        showWaitingDialog();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * Dialog id 256 is the waiting spinner; other ids go to the base class. It is built with an
     * indeterminate message and a cancel listener that dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dlg;
        switch (which) {
            case 256:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dismissWaitingDialog();
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(which);
                break;
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dlg) {
        // onPrepareDialog runs before every showDialog, so each showing of dialog 256 turns
        // cancelling off and the back key cannot close the spinner. It is closed through
        // dismissWaitingDialog.
        super.onPrepareDialog(which, dlg);

        switch (which) {
            case 256: {
                dlg.setCancelable(false);
                break;
            }
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException when dialog 256 was never shown through
     * showDialog, as when a reply arrives with no waiting dialog up. The exception is ignored so
     * every handler can call this unconditionally.
     */
    private void dismissWaitingDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Any exception from showDialog is swallowed, so a failure to show leaves the request running
     * with no spinner.
     */
    private void showWaitingDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
        }
    }

    /**
     * The message resource id also selects the platform: the QQ text unbinds type 2 and the Sina
     * text type 1. Any other id makes the confirm button do nothing.
     */
    private void confirmUnbindSns(final int msgid) {
        BTDialog.showCommonDialog(this, R.string.str_prompt, msgid, null, true,
                R.string.str_unbind, R.string.str_cancel,
                new BTDialog.OnDlgClickListener() {

                    @Override
                    public void onPositiveClick() {

                        if (msgid == R.string.str_account_info_tencent_unbind) {
                            unbindSnsAccount(2);
                        } else if (msgid == R.string.str_account_info_sina_unbind) {
                            unbindSnsAccount(1);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * Changes visibility only when needed: INVISIBLE or GONE becomes VISIBLE, and VISIBLE becomes
     * GONE. A missing view is ignored.
     */
    private void setProgressVisible(boolean visible) {
        if (progressView != null) {
            if (visible) {
                if (progressView.getVisibility() == View.GONE
                        || progressView.getVisibility() == View.INVISIBLE) {
                    progressView.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the password label from the two flags. When both are true it shows the set text. In
     * every other case, including not editable, it shows the not-set text, or in timeline mode the
     * short placeholder in the textColor_vacc_name_cur colour. pwdSet is read only when
     * pwdEditable is true.
     */
    private void refreshPwdText() {
        if (pwdEditable) {
            if (pwdSet) {
                tvPwd.setText(R.string.str_account_info_pwd_set);
            } else {
                if (fromTimeline) {
                    tvPwd.setText(R.string.str_account_info_account_null_1);
                    tvPwd.setTextColor(getResources().getColor(
                            R.color.textColor_vacc_name_cur));
                } else {
                    tvPwd.setText(R.string.str_account_info_pwd_null);
                }
            }
        } else {
            if (fromTimeline) {
                tvPwd.setText(R.string.str_account_info_account_null_1);
                tvPwd.setTextColor(getResources().getColor(
                        R.color.textColor_vacc_name_cur));
            } else {
                tvPwd.setText(R.string.str_account_info_pwd_null);
            }
        }
    }

    /**
     * Logs an analytics event tagged "From" = "bind", then starts Sina authorisation through the
     * SNS agency. Only a callback result of 0 sends the bind request. The waiting dialog is shown
     * only when bindSnsAccount found a stored Sina account to send.
     */
    private void bindSina(boolean isrebind, int from) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("From", "bind");
        Flurry.logEvent("Bind with sina weibo", params);

        BTEngine.singleton().getAgencySNS()
                .authFromSina(this, isrebind, from, new AgencySNS.OnSinaAuthListener() {

                    @Override
                    public void onAuth(int ret, String openId, String accessToken, String expiresIn) {
                        if (ret == 0) {
                            if (bindSnsAccount(1)) {
                                showWaitingDialog();
                            }
                        }
                    }
                });
    }

    /**
     * The QQ version logs its own event. On the auth callback it moves to the UI thread before
     * sending the bind request and showing the dialog. The request is built from the QQ account
     * stored in the config.
     */
    private void bindQQ(boolean isrebind, int from) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("From", "bind");
        Flurry.logEvent("Bind with tenxun qq", params);

        BTEngine.singleton().getAgencySNS()
                .authFromQQ(this, isrebind, from, new AgencySNS.onQQAuthListener() {
                    @Override
                    public void onAuth(String accessToken, String expireTime, String openId,
                            String wbApiUrl) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (bindSnsAccount(2)) {
                                    showWaitingDialog();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Builds the server request from the account stored in the config for the given type (1 Sina,
     * 2 QQ) and returns whether it was sent. The expiry date is the auth time plus the expires
     * string in seconds times 1000. For example, auth time 1,000,000 ms with expires "7200" gives
     * 1,000,000 + 7,200,000 = 8,200,000 ms. A non-numeric expires string makes Long.parseLong
     * throw, and an absent account or unknown type returns false and sends nothing.
     */
    private boolean bindSnsAccount(int type) {

        Config config = BTEngine.singleton().getConfig();
        SnsAccount account = null;
        if (type == 2) {
            QQAccount qqAccount = config.getQQAccount();
            if (qqAccount != null) {
                account = new SnsAccount();
                long time = qqAccount.getAuthTime()
                        + (Long.parseLong(qqAccount.getExpires()) * 1000);
                Date date = new Date(time);
                account.setExpireDate(date);
                account.setSnsToken(qqAccount.getToken());
                account.setSnsUid(qqAccount.getOpenId());
            }

        } else if (type == 1) {
            SinaAccount sinaAccount = config.getSinaAccount();
            if (sinaAccount != null) {
                account = new SnsAccount();
                long time = sinaAccount.getAuthTime()
                        + (Long.parseLong(sinaAccount.getExpires()) * 1000);
                Date date = new Date(time);
                account.setExpireDate(date);
                account.setSnsToken(sinaAccount.getToken());
                account.setSnsUid(sinaAccount.getSnsUid());
            }
        }

        // The user id and type are filled in for both platforms before the request goes out. The
        // callers show the waiting dialog only when this returns true.
        if (account != null) {
            account.setUid(BTEngine.singleton().getUserMgr().getUID());
            account.setSnsType(type);
            BTEngine.singleton().getUserMgr().bindSns(account);
            return true;
        }
        return false;
    }

    /**
     * Unbinding needs only the platform id and token, not the expiry. With no stored account
     * nothing is sent and no dialog appears; otherwise the dialog is shown here rather than by the
     * caller.
     */
    private void unbindSnsAccount(int type) {

        Config config = BTEngine.singleton().getConfig();
        SnsAccount account = null;
        if (type == 2) {
            QQAccount qqAccount = config.getQQAccount();
            if (qqAccount != null) {
                account = new SnsAccount();
                account.setSnsUid(qqAccount.getOpenId());
                account.setSnsToken(qqAccount.getToken());
            }

        } else if (type == 1) {
            SinaAccount sinaAccount = config.getSinaAccount();
            if (sinaAccount != null) {
                account = new SnsAccount();
                account.setSnsUid(sinaAccount.getSnsUid());
                account.setSnsToken(sinaAccount.getToken());
            }
        }

        if (account != null) {
            account.setUid(BTEngine.singleton().getUserMgr().getUID());
            account.setSnsType(type);
            BTEngine.singleton().getUserMgr().unBindSns(account);
            showWaitingDialog();
        }
    }

}
