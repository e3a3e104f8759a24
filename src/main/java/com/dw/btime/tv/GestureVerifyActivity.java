/*
 * Asks the user to re-enter account credentials before the gesture password may be reset. It is
 * opened by the lock screen in state 1 (forgot) or state 2 (too many failures), which is kept in
 * GesturePWDUtils. The sign-in button checks the input, shows a wait dialog and calls
 * verifyAccount. The reply arrives on the "/user/verify" listener, which hides the dialog and
 * shows either the reset dialog or an error. The reset dialog clears the stored gesture data, then
 * opens GesturePWDCreateActivity directly or broadcasts action_need_reset_gesture_pwd to the lock
 * screen still underneath. Like the lock screen, onPause relaunches this activity until one of its
 * flags is set.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.ErrorCode;
import com.dw.btime.util.GesturePWDUtils;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

public class GestureVerifyActivity extends Activity {
    /**
     * Kept in a field so the same instance can be unregistered from the message looper in
     * onDestroy.
     */
    private BTMessageLooper.OnMessageListener messageListener;
    private EditText usernameEdit;
    private EditText passwordEdit;
    /**
     * Set after a successful verification, so the reset dialog's finish does not relaunch this
     * screen.
     */
    private boolean isVerify=false;
    /**
     * Set once any forget option is picked, so opening RegisterNew or ResetPwd does not bring this
     * screen back.
     */
    private boolean isShowForget = false;
    /**
     * Set by the title-bar back so finishing returns to the lock screen without a relaunch.
     */
    private boolean isOnclickBack = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request can be sent, so the verify reply is not missed.
        registerMessageListener();
        GesturePWDUtils.setGesturePWDUnlockShow(true);
        setContentView(R.layout.gesture_verify);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_lock_app_view_pwd_verify_title);
        // Only state 1 offers back, because in state 2 the lock screen has already finished and
        // nothing is beneath.
        if (GesturePWDUtils.getGesturePWDUnlockState() == 1) {
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View v) {
                    isOnclickBack = true;
                    hideKeyboard(usernameEdit);
                    finish();
                }
            });
        }
        usernameEdit = (EditText)findViewById(R.id.et_username);
        passwordEdit = (EditText)findViewById(R.id.et_psw);
        usernameEdit.requestLayout();

        TextView forgetTV = (TextView) findViewById(R.id.tv_forget_pwd);
        forgetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(usernameEdit);
                String[] items = getResources().getStringArray(R.array.forget_pwd);
                BTDialog.showListDialog(GestureVerifyActivity.this,
                        R.string.str_prompt, items, true,
                        new BTDialog.OnDlgListItemClickListener() {
                            @Override
                            public void onListItemClick(int i) {
                                // Item 0 opens RegisterNew with the forget flag and item 1 opens
                                // ResetPwd for email. isShowForget is set for any item, including
                                // other indices.
                                if(i == 0){
                                    Intent intent =new Intent(GestureVerifyActivity.this, RegisterNew.class);
                                    intent.putExtra("isfromforgetcode", true);
                                    startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_NEW);
                                }else if(i == 1){
                                    Intent intent =new Intent(GestureVerifyActivity.this, ResetPwd.class);
                                    intent.putExtra("isphone", false);
                                    startActivity(intent);
                                }
                                isShowForget = true;
                            }
                        });
            }
        });

        final Button btnOk = (Button) findViewById(R.id.btn_signin);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEdit.getText().toString().trim();
                String psw = passwordEdit.getText().toString().trim();
                // The username must be non-empty and a valid email or phone number; the password
                // must then be at least 6 characters after trimming.
                if (username == null || username.equals("")) {
                    CommonUI.showTipInfo(GestureVerifyActivity.this, R.string.error_welcome_invaild_username);
                } else if (Utils.isVaildEmail(username) || Utils.isVaildPhonum(username)) {
                    if (psw == null || psw.equals("")||psw.length()<6) {
                        CommonUI.showTipInfo(GestureVerifyActivity.this, R.string.error_welcome_invaild_psw);
                    } else{
                        // The wait dialog is shown before the request and is closed by the message
                        // listener when the reply arrives.
                        showWaitDialog();
                        hideKeyboard(usernameEdit);
                        // Asynchronous: the result comes back through the "/user/verify" message,
                        // not as a return value.
                        BTEngine.singleton().getUserMgr().verifyAccount(username, psw);
                    }
                }else{
                    CommonUI.showTipInfo(GestureVerifyActivity.this, R.string.error_welcome_invaild_username);
                }
            }
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only while both fields are non-empty; the password watcher
                // below mirrors this check.
                if (!TextUtils.isEmpty(s.toString()) && !TextUtils.isEmpty(passwordEdit.getText().toString())) {
                    btnOk.setEnabled(true);
                }else
                    btnOk.setEnabled(false);
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString()) && !TextUtils.isEmpty(usernameEdit.getText().toString())) {
                    btnOk.setEnabled(true);
                }else
                    btnOk.setEnabled(false);
            }
        });
    }

    private void registerMessageListener() {
        if (messageListener == null) {
            messageListener = new BTMessageLooper.OnMessageListener() {
                @Override
                public void onMessage(Message msg) {
                    // Hidden for success and failure alike, so the wait dialog never outlives the
                    // reply.
                    hideWaitDialog();
                    // arg1 carries the error code of the verify request.
                    if(ErrorCode.isOK(msg.arg1)){
                        isVerify = true;
                        showResetDialog();
                    }else {
                        CommonUI.showError(GestureVerifyActivity.this, msg.arg1);
                    }
                }
            };
            
        }
        // Registration runs on every call, while the null check only avoids creating a second
        // listener.
        BTEngine.singleton().getMessageLooper().registerReceiver("/user/verify", messageListener);
    }

    private void unregisterMessageListener(){
        if(messageListener != null){
            BTEngine.singleton().getMessageLooper().unregisterReceiver(messageListener);
            messageListener = null;
        }
    }
    @SuppressLint("NewApi")
    private void showResetDialog(){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(this, R.style.custom_holo_dialog_alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        // The title joins two strings with no separator.
        builder.setTitle(getString(R.string.setting)+getString(R.string.str_lock_pwd_title));
        builder.setMessage(R.string.str_lock_app_view_pwd_reset_tip);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_lock_app_view_pwd_reset,  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // In state 2 the lock screen is gone, so the create screen is opened here. In
                // state 1 the broadcast with true makes the lock screen open it and then finish.
                if(GesturePWDUtils.getGesturePWDUnlockState() == 2){
                    GesturePWDUtils.clearGestureData();
                    Intent intent = new Intent(GestureVerifyActivity.this, GesturePWDCreateActivity.class);
                    startActivity(intent);
                }else{
                    GesturePWDUtils.clearGestureData();
                    Intent intent = new Intent("action_need_reset_gesture_pwd");
                    intent.putExtra("need_reset_gesture_pwd", true);
                    sendBroadcast(intent);
                }
                finish();
            }
        });
        builder.setNegativeButton(R.string.str_cancel,  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel also clears the gesture data. In state 1 the broadcast with false makes
                // the lock screen just finish; otherwise only the data is cleared.
                if(GesturePWDUtils.getGesturePWDUnlockState() == 1){
                    GesturePWDUtils.clearGestureData();
                    Intent intent = new Intent("action_need_reset_gesture_pwd");
                    intent.putExtra("need_reset_gesture_pwd", false);
                    sendBroadcast(intent);
                }else{
                    GesturePWDUtils.clearGestureData();
                }
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        BTDialog.changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                alertDialog.show();
            } catch (Exception e) {
            }
        } else {
            builder.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps the message looper from calling into a destroyed activity.
        unregisterMessageListener();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back behaves as on the lock screen: clear the shown flag, go home and kill the
            // process.
            GesturePWDUtils.setGesturePWDUnlockShow(false);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Relaunches this screen on pause unless verification succeeded, a forget option was
        // chosen or the title-bar back was used.
        if(!isVerify && !isShowForget && !isOnclickBack) {//如果没有验证则回到此界面
            Intent intent = new Intent(GestureVerifyActivity.this, GestureVerifyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dia;
        switch (id) {
            // 256 is the wait-dialog id used by showWaitDialog and hideWaitDialog; the dialog is
            // not cancelable, so it stays until dismissed.
            case 256: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                            hideWaitDialog();
                    }
                });
                dia = progressDialog;
                break;
            }
            default:
                dia = super.onCreateDialog(id);
                break;
        }
        return dia;
    }

    protected void hideWaitDialog() {
        try {
            // dismissDialog throws IllegalArgumentException when the dialog was never shown, so
            // hiding before any show does nothing.
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
        }
    }

    protected void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {

        }

    }
    private void hideKeyboard(EditText editText){
        if(editText != null){
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly showing.
            imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
