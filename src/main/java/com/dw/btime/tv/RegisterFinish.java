/*
 * Completes an account step that needs a password, after an earlier screen has passed a phone
 * number, email or verification code through the intent. Flags read in initParams select plain
 * phone registration, password reset with login, phone binding or rebinding, profile update, or
 * email binding. initView uses the same flags to hide rows, choose labels and pick which request
 * to send, so initParams must run first. Each request sets mState and shows the wait dialog, and
 * the matching listener in onRegisterMessageReceiver clears the state, then either finishes with
 * RESULT_OK or shows the error. Leaving by back also returns RESULT_OK, with a "back" extra set.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;

import java.util.HashMap;
import java.util.Map;

public class RegisterFinish extends LoginBaseActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText passwordRepeatEdit;
    private EditText nickEdit;
    private Button finishButton;
    /**
     * From the "phone" extra; prefilled in the username field and used as the phone in
     * registration, reset, rebinding and profile update.
     */
    private String phoneNumber;
    /**
     * From the "code" extra; sent by reset and rebinding, and by registration only when notMe is
     * set.
     */
    private String verifyCode;
    private String emailAddress;
    private LinearLayout nickLayout;
    private LinearLayout usernameLayout;
    private ImageView nickDivider;
    private ImageView usernameDivider;
    /**
     * Mode flags filled by initParams. When several are true, the click handler checks
     * fromForgetCode first, then fromBanding or isModify, then fromEmail, so the earliest one
     * wins.
     */
    private boolean fromForgetCode = false;
    private boolean notMe = false;
    private boolean fromBanding = false;
    /**
     * Only consulted when fromBanding or isModify is set.
     */
    private boolean isRebind = false;
    private boolean isModify = false;
    private boolean fromEmail = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info_finish);

        // Must run before initView, which reads the flags and phoneNumber.
        initParams();
        initView();
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Keeps the base class's receivers and adds one listener for each request this screen can
        // send.
        super.onRegisterMessageReceiver();
        registerMessageReceiver("/user/reg", new BTMessageLooper.OnMessageListener(){
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                mState = 0;
                // Only this listener clears the register request id.
                mRegisterRequest.requestId = 0;
                if (isMessageOK(msg)){
                    Map<String, String> pamras = new HashMap<String, String>();
                    pamras.put("Type", "phone");
                    // Always tagged "phone" because this screen registers by phone number only.
                    Flurry.logEvent("Login successfully", pamras);
                    setResult(RESULT_OK);
                    finish();
                    // Hides the keyboards of all four fields after finishing.
                    registerWeixinReceiver();
                }else{
                    // Prefers the server's text from getMsgInfo and falls back to the numeric code
                    // in arg1 when that text is empty or null.
                    if (!TextUtils.isEmpty(getMsgInfo(msg))){
                        CommonUI.showError(RegisterFinish.this, getMsgInfo(msg));
                    }else {
                        CommonUI.showError(RegisterFinish.this, msg.arg1);
                    }
                }
            }
        });

        // Reply to resetPwdandLogin, sent with mState 12.
        registerMessageReceiver("/identification/phone/pwdreset/login", new BTMessageLooper.OnMessageListener(){
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                mState = 0;
                if (isMessageOK(msg)){
                    setResult(RESULT_OK);
                    finish();
                    registerWeixinReceiver();
                }else{
                    // Error text here comes from getErrorInfo rather than getMsgInfo.
                    if (!TextUtils.isEmpty(getErrorInfo(msg))){
                        CommonUI.showError(RegisterFinish.this, getErrorInfo(msg));
                    }else {
                        CommonUI.showError(RegisterFinish.this, msg.arg1);
                    }
                }
            }
        });
        // Reply to updateProFile, sent with mState 13; a failure shows only the code in arg1.
        registerMessageReceiver("/user/profile/update", new BTMessageLooper.OnMessageListener(){
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                mState = 0;
                if (isMessageOK(msg)){
                    setResult(RESULT_OK);
                    finish();
                    registerWeixinReceiver();
                }else{
                    CommonUI.showError(RegisterFinish.this, msg.arg1);
                }
            }
        });
        // Reply to continueBinding in rebind mode.
        registerMessageReceiver("/identification/phone/rebind", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                mState = 0;
                if (isMessageOK(msg)){
                    setResult(RESULT_OK);
                    finish();
                    registerWeixinReceiver();
                }else{
                    if (!TextUtils.isEmpty(getErrorInfo(msg))){
                        CommonUI.showError(RegisterFinish.this, getErrorInfo(msg));
                    }else {
                        CommonUI.showError(RegisterFinish.this, msg.arg1);
                    }
                }
            }
        });
        // Reply to emailBinding; both binding calls set mState to 10.
        registerMessageReceiver("/identification/email/rebind", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                mState = 0;
                if (isMessageOK(msg)){
                    setResult(RESULT_OK);
                    finish();
                    registerWeixinReceiver();
                }else{
                    if (!TextUtils.isEmpty(getErrorInfo(msg))){
                        CommonUI.showError(RegisterFinish.this, getErrorInfo(msg));
                    }else {
                        CommonUI.showError(RegisterFinish.this, msg.arg1);
                    }
                }
            }
        });
    }

    private void initParams() {
        Intent intent = getIntent();
        // Without an intent every flag stays false and the screen behaves as plain registration
        // with no phone number.
        if (intent != null) {
            phoneNumber = intent.getStringExtra("phone");
            verifyCode = intent.getStringExtra("code");
            emailAddress = intent.getStringExtra("email");
            fromForgetCode = intent.getBooleanExtra("isfromforgetcode", false);
            notMe = intent.getBooleanExtra("notme", false);
            fromBanding = intent.getBooleanExtra("frombanding", false);
            isModify = intent.getBooleanExtra("ismodify", false);
            isRebind = intent.getBooleanExtra("rebind", false);
            fromEmail = intent.getBooleanExtra("fromemail", false);
        }
    }

    private void initView() {
        usernameEdit = (EditText)findViewById(R.id.et_username);
        // Left empty when no phone was passed.
        if (!TextUtils.isEmpty(phoneNumber)){
            usernameEdit.setText(phoneNumber);
        }
        nickDivider = (ImageView)findViewById(R.id.div_nick);
        nickLayout = (LinearLayout)findViewById(R.id.layout_nick);
        usernameDivider = (ImageView)findViewById(R.id.username_div);
        usernameLayout = (LinearLayout)findViewById(R.id.username_layout);
        // The nickname row is shown only in plain registration.
        if (fromForgetCode || fromBanding || isModify || fromEmail){
            nickDivider.setVisibility(View.GONE);
            nickLayout.setVisibility(View.GONE);
        }
        // The username row stays visible in plain registration and password reset, where it shows
        // the prefilled phone.
        if (fromBanding || isModify || fromEmail){
            usernameDivider.setVisibility(View.GONE);
            usernameLayout.setVisibility(View.GONE);
        }

        passwordEdit = (EditText)findViewById(R.id.et_psw);
        passwordRepeatEdit = (EditText)findViewById(R.id.et_psw_repeat);
        nickEdit = (EditText)findViewById(R.id.et_nick);
        finishButton = (Button)findViewById(R.id.btn_register_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEdit.getText().toString().trim();
                String passwordRepeat = passwordRepeatEdit.getText().toString().trim();
                String nickName = nickEdit.getText().toString().trim();
                // Trimmed passwords shorter than 6 characters, such as "12345", are rejected.
                if (TextUtils.isEmpty(password) || password.length() < 6) {
                    CommonUI.showTipInfo(
                            RegisterFinish.this,
                            R.string.error_welcome_invaild_psw);
                    return;
                }
                if (!password.equals(passwordRepeat)) {
                    CommonUI.showTipInfo(
                            RegisterFinish.this,
                            R.string.error_welcome_inconsistent_psw);
                    return;
                }
                // A nickname is required only when no mode flag is set, matching the rows hidden
                // in initView.
                if (TextUtils.isEmpty(nickName) && !fromForgetCode && !fromBanding && !isModify && !fromEmail){
                    CommonUI.showTipInfo(RegisterFinish.this, R.string.str_register_nick_hint);
                    return;
                }
                // Only the profile update and registration branches fill this object.
                UserData data = new UserData();
                if (fromForgetCode){
                    mState = 12;
                    BTEngine.singleton().getUserMgr().resetPwdandLogin(phoneNumber, verifyCode, password, passwordRepeat);
                }else if (fromBanding || isModify){
                    if (isRebind){
                        mState = 10;
                        // Rebinding sends the code, phone and both password entries directly
                        // instead of a UserData.
                        BTEngine.singleton().getUserMgr().continueBinding(verifyCode, phoneNumber, password, passwordRepeat, false);
                    }else {
                        mState = 13;
                        data.setPhone(phoneNumber);
                        data.setPwd(password);
                        BTEngine.singleton().getUserMgr().updateProFile(data, true, false);
                    }
                    showWaitDialog();
                }else if (fromEmail) {
                    mState = 10;
                    BTEngine.singleton().getUserMgr().emailBinding(emailAddress, password, passwordRepeat, false);
                    showWaitDialog();
                } else {
                    data.setPhone(phoneNumber);
                    data.setPwd(password);
                    data.setScreenName(nickName);
                    data.setAccountType(null);
                    mLoginRequest.useSavedLogin = false;
                    mState = 5;
                    // With notMe the verification code is passed as the fourth argument of
                    // register; otherwise null is passed.
                    if (notMe) {
                        BTEngine.singleton().getUserMgr().register(data, false, true, verifyCode);
                    } else {
                        BTEngine.singleton().getUserMgr().register(data, false, true, null);
                    }
                }

                // Runs after every branch, so the dialog stays up until the matching listener
                // hides it.
                showWaitDialog();
            }
        });
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {

            @Override
            public void onBack(View v) {
                // Back reports RESULT_OK with "back" set to true, so a caller must check that
                // extra to tell leaving apart from success, where no data intent is set.
                Intent intent = new Intent();
                intent.putExtra("back", true);
                setResult(RESULT_OK, intent);
                finish();
                registerWeixinReceiver();
            }

        });
        // Labels follow the same mode priority as the click handler: reset first, then plain
        // registration, and any other mode gets submit.
        if (fromForgetCode){
            finishButton.setText(R.string.str_title_bar_rbtn_done);
            titleBar.setTitle(R.string.str_editaccountinfo_set_pwd);
        } else if (!fromBanding && !isModify && !fromEmail) {
            finishButton.setText(R.string.str_finish_register);
            titleBar.setTitle(R.string.str_finish_account_info);
        }else {
            finishButton.setText(R.string.str_feedback_submit);
            titleBar.setTitle(R.string.str_editaccountinfo_set_pwd);
        }
        // One watcher is shared by the password, repeat and nickname fields. The username field is
        // not watched, so its content is re-checked only when one of those three changes.
        ButtonStateWatcher watcher = new ButtonStateWatcher();
        passwordEdit.addTextChangedListener(watcher);
        passwordRepeatEdit.addTextChangedListener(watcher);
        nickEdit.addTextChangedListener(watcher);
    }

    /**
     * Hides the keyboard of each field; called after every finish.
     */
    private void registerWeixinReceiver(){
        hideKeyboard(nickEdit);
        hideKeyboard(passwordEdit);
        hideKeyboard(passwordRepeatEdit);
        hideKeyboard(usernameEdit);
    }

    private void hideKeyboard(TextView editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    class ButtonStateWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Binding, modify and email modes need only both password fields, reset also needs the
            // username, and plain registration needs all four; for example, in plain registration
            // an empty nickname keeps the button disabled.
            if (fromBanding || isModify || fromEmail){
                if (!TextUtils.isEmpty(passwordEdit.getText()) && !TextUtils.isEmpty(passwordRepeatEdit.getText())){
                    finishButton.setEnabled(true);
                }else {
                    finishButton.setEnabled(false);
                }
            }else {
                if (fromForgetCode){
                    if (!TextUtils.isEmpty(usernameEdit.getText()) && !TextUtils.isEmpty(passwordEdit.getText()) && !TextUtils.isEmpty(passwordRepeatEdit.getText())){
                        finishButton.setEnabled(true);
                    } else {
                        finishButton.setEnabled(false);
                    }
                }else {
                    if (!TextUtils.isEmpty(usernameEdit.getText()) && !TextUtils.isEmpty(passwordEdit.getText()) && !TextUtils.isEmpty(passwordRepeatEdit.getText()) && !TextUtils.isEmpty(nickEdit.getText())){
                        finishButton.setEnabled(true);
                    }else {
                        finishButton.setEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("back", true);
        setResult(RESULT_OK, intent);
        finish();
        registerWeixinReceiver();
    }
}
