/*
 * Collects a username, password, repeated password and nickname, checks them, asks the user to
 * confirm the account, then sends a registration through the engine's user manager. It closes with
 * RESULT_OK when the "/user/reg" reply succeeds. The register button runs the checks in
 * unregisterWeixinReceiver, whose confirm button calls doRegister. doRegister sets
 * isPhoneRegister, mState and the request id, and the "/user/reg" listener reads and clears them
 * when the reply arrives. The activity also receives SNS login results in onLoginDone after
 * handing itself to AgencySNS in onCreate, and releases those receivers through
 * registerWeixinReceiver in onDestroy.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

import java.util.HashMap;
import java.util.Map;

public class Register extends LoginBaseActivity
        implements AgencySNS.onSnsLoginListener{
    private EditText usernameEdit, passwordEdit, passwordRepeatEdit, nickEdit;
    /**
     * Read from the "not_from_login" extra; doRegister passes it as the second argument of
     * register and uses it nowhere else.
     */
    private boolean notFromLogin = false;
    /**
     * Set by doRegister and read by the "/user/reg" listener only to pick the analytics Type, so
     * it reflects the most recent registration attempt.
     */
    private boolean isPhoneRegister = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent();
        if (intent != null) {
            // Stays false when there is no intent or the extra is absent.
            notFromLogin = intent.getBooleanExtra("not_from_login", false);
        }
        setContentView(R.layout.register);
        // Title bar
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.register);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                // Uses the nickname field's window token to hide the keyboard before closing.
                hideKeyboard(nickEdit);
                finish();
            }
        });
        // The status string is not used by registerAgencyReceiver.
        registerAgencyReceiver("register onCreate");

        usernameEdit = (EditText)findViewById(R.id.et_username);
        passwordEdit = (EditText)findViewById(R.id.et_psw);
        passwordRepeatEdit = (EditText)findViewById(R.id.et_psw_repeat);
        nickEdit = (EditText)findViewById(R.id.et_nick);

        Button registerButton = (Button)findViewById(R.id.btn_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only validates and shows the confirmation dialog; no request is sent from here.
                unregisterWeixinReceiver();
            }
        });
        // Routes SNS login results to onLoginDone.
        BTEngine.singleton().getAgencySNS().setSnsLoginListener(this);
    }

    private void registerAgencyReceiver(String status){
        BTEngine.singleton().getAgencySNS().onRegisterMessageReceiver(this);

    }

    private void registerWeixinReceiver(){
        // Releases the receivers handed to AgencySNS in onCreate; called from onDestroy.
        BTEngine.singleton().getAgencySNS().unRegisterMessageReceiver(this);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a tip, so a user with
     * several mistakes sees one message at a time; the confirmation dialog appears only when all
     * four pass.
     */
    private void unregisterWeixinReceiver(){
        final String username = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        final String passwordRepeat = passwordRepeatEdit.getText().toString().trim();
        final String nickName = nickEdit.getText().toString().trim();
        if (username == null || username.equals("") || !Utils.isVaildUsername(username)) {
            CommonUI.showTipInfo(
                    Register.this,
                    R.string.error_welcome_invaild_username);
            return;
        }
        // Length is measured after trimming: "abc12" (5 characters) is rejected, "abc123" is
        // accepted, and " abc12 " also counts as 5.
        if (password == null || password.equals("") || password.length() < 6) {
            CommonUI.showTipInfo(
                    Register.this,
                    R.string.error_welcome_invaild_psw);
            return;
        }
        // Both values are trimmed, so spaces at either end of one field don't cause a mismatch.
        if (!password.equals(passwordRepeat)) {
            CommonUI.showTipInfo(
                    Register.this,
                    R.string.error_welcome_inconsistent_psw);
            return;
        }
        if (nickName == null || nickName.equals("")) {
            CommonUI.showTipInfo(this, R.string.str_register_nick_hint);
            return;
        }
        String title = getString(R.string.str_prompt);
        String msg;
        // The dialog names a phone number or an email only by isVaildPhonum; doRegister decides
        // the account kind separately with isVaildEmail.
        if (Utils.isVaildPhonum(username)) {
            msg = getString(R.string.str_register_confirm,
                    getString(R.string.phone_number), username);
        } else {
            msg = getString(R.string.str_register_confirm,
                    getString(R.string.email), username);
        }
        String positive = getString(R.string.str_correct);
        String negative = getString(R.string.str_account_wrong);
        BTDialog.showCommonDialog(this, title, msg, null, false,
                positive, negative, new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        doRegister();
                    }
            @Override
            public void onNegativeClick() {
                if (usernameEdit != null){
                    usernameEdit.requestFocus();
                }
            }
        });
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Every reply first hides the wait dialog and clears mState and the request id, so a
        // failed attempt leaves the screen ready for another try.
        registerMessageReceiver("/user/reg", new BTMessageLooper.OnMessageListener(){
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                mState = 0;
                mRegisterRequest.requestId = 0;
                if (isMessageOK(msg)){
                    Map<String, String> pamras = new HashMap<String, String>();
                    if (isPhoneRegister){
                        pamras.put("Type", "phone");
                    } else {
                        pamras.put("Type", "Email");
                    }
                    // Type is "phone" or "Email" according to the isPhoneRegister value that
                    // doRegister set.
                    Flurry.logEvent("Register successfully", pamras);
                    setResult(RESULT_OK);
                    finish();
                }else{
                    CommonUI.showError(Register.this, msg.arg1);
                }
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        registerWeixinReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        Flurry.logEvent("Open register qinbaobao account");
    }

    /**
     * Reuses the user manager's stored UserData when there is one, otherwise starts a new one,
     * then overwrites its credentials and nickname.
     */
    private void doRegister() {
        String username = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String passwordRepeat = passwordRepeatEdit.getText().toString().trim();
        String nickName = nickEdit.getText().toString().trim();
        UserData data = BTEngine.singleton().getUserMgr().getUserData();
        if (data == null){
            data = new UserData();
        }
        if (Utils.isVaildEmail(username)){
            isPhoneRegister = false;
            data.setEmail(username);
        }else{
            isPhoneRegister = true;
            data.setPhone(username);
        }
        data.setPwd(password);
        data.setScreenName(nickName);
        data.setAccountType(null);

        mLoginRequest.useSavedLogin = false;

        // Marks a registration in flight; the "/user/reg" listener resets mState to 0 and clears
        // the request id.
        mState = 5;
        // The two calls differ only in the second argument, which follows notFromLogin.
        if (notFromLogin){
            mRegisterRequest.requestId =
                    BTEngine.singleton().getUserMgr().register(data, true, true, null);
        }else{
            mRegisterRequest.requestId =
                    BTEngine.singleton().getUserMgr().register(data, false, true, null);
        }

        showWaitDialog();

    }
    @Override
    public void onLoginDone(Message msg) {
        hideWaitDialog();
        mState = 0;
        mRegisterRequest.requestId = 0;
        if (isMessageOK(msg)) {
            Map<String, String> pamras = new HashMap<String, String>();
            int type = BTEngine.singleton().getConfig().getLoginType();
            if (type == 1){
                pamras.put("Type", "sina weibo");
            }else if (type == 2){
                pamras.put("Type", "tenxun qq");
            }
            Flurry.logEvent("Login successfully", pamras);
            setResult(RESULT_OK);
            finish();
        } else if (isMessageError(msg)) {
            CommonUI.showError(this, msg.arg1);
        }
    }

    private void hideKeyboard(TextView editText) {
        // Does nothing for a null field.
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }
}
