/*
 * Privacy settings screen with a gesture-lock row and a log-out-all-devices action. The lock row
 * is usable only when the account has a password and a phone or e-mail. Whether a password exists
 * is read from the cached user or, when that is empty, asked of the user manager, and the answer
 * arrives on the "/user/has/pwd" receiver. The fields pwdLoaded, hasPwd and lockEnabled are shared
 * by that receiver, refreshLockState and onClick. Logging out all devices checks the network, asks
 * for confirmation, sends the request and shows progress dialog 256 until the
 * "/user/logout/all/devices" message dismisses it.
 */
package com.dw.btime.tv;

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

import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.GesturePWDUtils;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

public class PrivacyMainActivity extends BaseActivity implements View.OnClickListener {
    private View lockRow;
    private TextView lockStatusText;
    private TextView lockTitleText;
    /**
     * True once hasPwd holds a known answer; until then refreshLockState leaves the row untouched
     * and the lock disabled.
     */
    private boolean pwdLoaded = false;
    private boolean hasPwd = false;
    /**
     * Written only by refreshLockState and read by onClick to decide whether tapping the lock row
     * opens a gesture screen.
     */
    private boolean lockEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final UserData user = BTEngine.singleton().getConfig().getUser();

        setContentView(R.layout.privacy_main);
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_more_privacy);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });
        TextView forgotTV = (TextView)findViewById(R.id.tv_logout_all);
        forgotTV.setOnClickListener(this);

        lockRow = findViewById(R.id.rl_lock);
        lockStatusText = (TextView)findViewById(R.id.tv_lock);
        lockTitleText = (TextView)findViewById(R.id.tv_lock_title);
        lockRow.setOnClickListener(this);
        // The title starts greyed out and turns to the normal colour only when refreshLockState
        // finds the lock usable.
        lockTitleText.setTextColor(getResources().getColor(R.color.textcolor_person_info_unenable));
        // A non-empty cached password answers the question locally; otherwise the user manager is
        // asked and the reply comes to the "/user/has/pwd" receiver.
        String pwd = user != null ? user.getPwd() : "";
        if(!TextUtils.isEmpty(pwd)) {
            hasPwd = true;
            pwdLoaded = true;
            refreshLockState();
        } else {
            BTEngine.singleton().getUserMgr().hasPwd(user);
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        registerMessageReceiver("/user/has/pwd", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                // Success means a password exists. Error code 2016 is taken as a definite "no
                // password". Any other error resets pwdLoaded, so the lock stays disabled until a
                // later answer.
                if(isMessageOK(msg)){
                    pwdLoaded = true;
                    hasPwd = true;
                }else if (msg.arg1 == 2016) {
                    pwdLoaded = true;
                    hasPwd = false;
                } else {
                    pwdLoaded = false;
                }
                refreshLockState();
            }
        });
        registerMessageReceiver("/user/logout/all/devices", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                // The progress dialog closes on any result, but only success shows a tip; a
                // failure ends silently.
                dismissProgress();
                if (isMessageOK(msg)) {
                    CommonUI.showTipInfo(PrivacyMainActivity.this, R.string.str_settings_logout_successfully);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume picks up phone, e-mail or gesture changes made in other
        // screens.
        refreshLockState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_lock:
                // With no stored gesture password the manual guide opens first; otherwise the
                // setting screen opens directly. A disabled row only shows a tip.
                if(lockEnabled) {
                    String pwd = GesturePWDUtils.getGesturePWD();
                    if(TextUtils.isEmpty(pwd)) {
                        Intent pwdIntent = new Intent(PrivacyMainActivity.this,
                                GesturePWDManualGuideActivity.class);
                        startActivityForResult(pwdIntent, CommonUI.REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE);
                    }else {
                        Intent pwdIntent = new Intent(PrivacyMainActivity.this,
                                GesturePWDSettingActivity.class);
                        startActivityForResult(pwdIntent, CommonUI.REQUEST_CODE_TO_GESTURE_PWD_SETTING);
                    }
                } else {
                    CommonUI.showTipInfo(this, R.string.str_lock_pwd_unset_tip);
                }
                break;
            case R.id.tv_logout_all:
                // The network check comes before the dialog, so no confirmation is shown offline.
                if (!Utils.networkIsAvailable(this)) {
                    CommonUI.showTipInfo(this, R.string.err_network);
                } else {
                    confirmLogoutAll();
                }
                break;
        }
    }

    private void confirmLogoutAll() {
        BTDialog.showCommonDialog(this, R.string.str_prompt, R.string.str_privacy_logout_prompt,
                null, false, R.string.str_ok,  R.string.str_cancel, new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The progress dialog is shown right after sending; the logout receiver
                        // dismisses it.
                        BTEngine.singleton().getUserMgr().logoutAllDevice();
                        showProgress();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case CommonUI.REQUEST_CODE_TO_GESTURE_PWD_CREATE:
                case CommonUI.REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE:
                case CommonUI.REQUEST_CODE_TO_GESTURE_PWD_SETTING: {
                    // Status text has three states: not set when no gesture password is stored, on
                    // when one exists and is open, off otherwise.
                    if(lockStatusText != null) {
                        String pwd = GesturePWDUtils.getGesturePWD();
                        if(TextUtils.isEmpty(pwd)) {
                            lockStatusText.setText(R.string.str_lock_pwd_not_set);
                        }else if(GesturePWDUtils.isGesturePWDOpen()) {
                            lockStatusText.setText(R.string.str_lock_pwd_on);
                        }else {
                            lockStatusText.setText(R.string.str_lock_pwd_off);
                        }
                    }
                    // A successful guide chains straight into the setting screen. For example: tap
                    // the lock with no gesture password, the guide returns OK, then the setting
                    // screen opens with its own request code.
                    if(requestCode == CommonUI.REQUEST_CODE_TO_GESTURE_PWD_MANUAL_GUIDE) {
                        Intent pwdIntent = new Intent(PrivacyMainActivity.this,
                                GesturePWDSettingActivity.class);
                        startActivityForResult(pwdIntent, CommonUI.REQUEST_CODE_TO_GESTURE_PWD_SETTING);
                    }
                    break;
                }
            }
        }
    }

    private void refreshLockState() {
        boolean enabled = false;
        // Before the password answer arrives, enabled stays false but the row's look is left as
        // is.
        if(pwdLoaded) {
            // the lock needs a password and a phone or e-mail on the account
            UserData userData = BTEngine.singleton().getConfig().getUser();
            enabled = (hasPwd && userData != null && (!TextUtils.isEmpty(userData.getPhone())
                    || !TextUtils.isEmpty(userData.getEmail())));
            if(enabled) {
                if(lockTitleText != null) {
                    lockTitleText.setTextColor(getResources().getColor(R.color.textColor_babylist_item_name));
                }
                if(lockStatusText != null) {
                    String pwd = GesturePWDUtils.getGesturePWD();
                    if(TextUtils.isEmpty(pwd)) {
                        lockStatusText.setText(R.string.str_lock_pwd_not_set);
                    }else if(GesturePWDUtils.isGesturePWDOpen()) {
                        lockStatusText.setText(R.string.str_lock_pwd_on);
                    }else {
                        lockStatusText.setText(R.string.str_lock_pwd_off);
                    }
                    Drawable drawable = getResources().getDrawable(R.drawable.triangle);
                    // setCompoundDrawables draws with the drawable's existing bounds, so they are
                    // set to its minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    lockStatusText.setCompoundDrawables(null, null, drawable, null);
                }
            }else {
                if(lockTitleText != null) {
                    lockTitleText.setTextColor(getResources().getColor(R.color.textcolor_person_info_unenable));
                }
                if(lockStatusText != null) {
                    lockStatusText.setText("");
                    lockStatusText.setCompoundDrawables(null, null, null, null);
                }
                // A disabled row also switches the gesture lock off, so the lock cannot stay on
                // for an account without a password and contact.
                GesturePWDUtils.setGesturePWDOpen(false);
            }
        }
        lockEnabled = enabled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog id 256 is the shared progress dialog used by showProgress and
            // dismissProgress.
            case 256: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setIndeterminate(true);
                // Back cannot cancel it; only dismissProgress closes it.
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissProgress();
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void dismissProgress() {
        try {
            // dismissDialog throws IllegalArgumentException when dialog 256 was never shown;
            // catching it lets the logout receiver dismiss without checking first.
            dismissDialog(256);
        }catch(IllegalArgumentException e){
        }
    }

    private void showProgress() {
        try {
            // Any failure to show the dialog is ignored, and the logout request is already sent by
            // then.
            showDialog(256);
        }catch(Exception e){}
    }
}
