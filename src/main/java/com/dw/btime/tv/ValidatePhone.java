/*
 * Verifies a phone number by SMS code: it shows the number passed in the launching intent, lets
 * the user submit the code or request a new one after a 60-second countdown, and moves to the next
 * screen based on the server reply. Button clicks call the user manager from BTEngine, set mState
 * and show a wait dialog. Replies arrive through the receivers registered in
 * onRegisterMessageReceiver, which hide the dialog and set mState back to 0. The countdown is a
 * Handler reposting message 1 every second, and it shares the static countdownSeconds with the
 * resend button label. A RESULT_OK from RegisterFinish or AlreadyVertify, or a successful profile
 * update, is returned to the caller and closes this screen.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravero.webser.identification.api.IIdentification;
import com.bravero.webser.identification.api.IdentUserDataRes;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.view.BTDialog;

public class ValidatePhone extends LoginBaseActivity {
    /**
     * Seconds left before resend is allowed. It is static, so every instance of this activity
     * shares it and it outlives a single screen; only stopCountDown resets it to 60.
     */
    private static int countdownSeconds = 60;
    private String phoneNumber;
    private TextView messageView;
    private EditText codeEdit;
    private Button resendButton;
    private Button submitButton;
    /**
     * These three flags are read once from the intent and pick the branch taken in the code-check
     * receiver; missing extras default to false.
     */
    private boolean isModify;
    private boolean fromBinding;
    private boolean fromForgetCode;

    /**
     * Shows a prompt with a wait button and a back button. Only the negative (back) click closes
     * the activity; the positive click does nothing. Both the title bar back and the system back
     * key come here, so leaving the screen always goes through this prompt.
     */
    private void unregisterWeixinReceiver() {
        BTDialog.showCommonDialog(this, R.string.str_prompt,
                R.string.str_vertify_code_toast, null,
                true, R.string.str_wait, R.string.str_title_bar_lbtn_back,
                new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                        // codeEdit still holds its window token at this point, so the keyboard can
                        // be hidden after finish() has been requested.
                        hideKeyboard(codeEdit);
                    }
                });
    }

    private void hideKeyboard(TextView tv) {
        // A null view is ignored, so callers may pass codeEdit before it is set.
        if (tv != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(tv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_check);

        Intent intent = getIntent();
        if (intent != null) {
            // Extra keys must match the ones the caller writes, including the spelling
            // "frombanding".
            phoneNumber = intent.getStringExtra("phone");
            fromBinding = intent.getBooleanExtra("frombanding", false);
            isModify = intent.getBooleanExtra("ismodify", false);
            fromForgetCode = intent.getBooleanExtra("isfromforgetcode", false);
        }
        // finish() only schedules closing, so onCreate still goes on to build the views below.
        if (phoneNumber == null) {
            finish();
        }
        messageView = (TextView) findViewById(R.id.tv_msg_send);
        String text = getResources().getString(R.string.str_msg_send_to_phone)
                + phoneNumber;
        messageView.setText(text);

        codeEdit = (EditText) findViewById(R.id.vertify_code_edit);

        resendButton = (Button) findViewById(R.id.btn_recheck);
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int verifyMode = IIdentification.VALIDATION_PHONE_ALL;
                // mState is set to 8 while the send request is pending; the send receiver sets it
                // back to 0.
                mState = 8;
                BTEngine.singleton().getUserMgr()
                        .acquireVertifyCode(phoneNumber, true, verifyMode);
                // The last stopCountDown reset countdownSeconds to 60, so the disabled button
                // reads 60 before startCountDown posts the first tick one second later.
                setResendEnabled(false);
                startCountDown();
                showWaitDialog();
            }
        });
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (codeEdit != null) {
                    // The code is trimmed here while the watcher checks the raw length, so a
                    // whitespace-only entry enables the button but gets the enter-code tip on
                    // click.
                    String code = codeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(code)) {
                        CommonUI.showTipInfo(ValidatePhone.this, R.string.str_enter_vertify_code);
                        return;
                    }
                    // mState is 9 while the check request is pending.
                    mState = 9;
                    BTEngine.singleton().getUserMgr()
                            .checkVertifyCode(phoneNumber, code);
                    showWaitDialog();
                }
            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Submit is enabled only while the field has at least one character, and it is
                // disabled again when the field is cleared.
                if (arg0 != null && arg0.length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_vertify_phone);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View view) {
                unregisterWeixinReceiver();
            }
        });

        // The resend button starts locked for a full countdown as soon as the screen opens.
        setResendEnabled(false);
        startCountDown();
    }

    /**
     * Toggles both enabled and clickable, and swaps the background and label so the button shows
     * either the remaining seconds or the plain resend text.
     */
    private void setResendEnabled(boolean enabled) {
        if (resendButton != null) {
            resendButton.setEnabled(enabled);
            resendButton.setClickable(enabled);
            // setBackgroundResource can replace padding with the drawable's own. The left padding
            // is saved first and then reapplied to all four sides.
            int padding = resendButton.getPaddingLeft();
            if (!enabled) {
                resendButton.setBackgroundResource(R.drawable.gray_btn);
                resendButton.setText(getResources().getString(R.string.str_recheck_conut_down, countdownSeconds));
            } else {
                resendButton.setBackgroundResource(R.drawable.btn_green_bg);
                resendButton.setText(R.string.str_recheck);
            }
            resendButton.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Only decrements; the handler decides when to stop, so the value never drops below 1 in that
     * path.
     */
    private void tickCountDown() {
        countdownSeconds--;
    }

    private void updateResendText() {
        // The label takes countdownSeconds as a format argument.
        if (resendButton != null)
            resendButton.setText(getResources().getString(R.string.str_recheck_conut_down, countdownSeconds));
    }

    private void startCountDown() {
        // Message what 1 is the only code the handler reacts to; each round starts with a single
        // delayed message.
        countDownHandler.sendEmptyMessageDelayed(1, 1000L);
    }

    private void stopCountDown() {
        // Pending ticks are removed so none fires after a stop, and the count goes back to 60 for
        // the next round.
        countDownHandler.removeMessages(1);
        countdownSeconds = 60;
    }

    // Ticks once per second until the resend button can be enabled again
    @SuppressLint("HandlerLeak")
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Trace from 60: the ticks at 1 s to 59 s lower the count to 59 down to 1 and repost.
            // The tick at 60 s sees 1, enables resend and resets the count to 60, so the button
            // unlocks about 60 seconds after start.
            if (msg.what == 1) {
                if (countdownSeconds == 1) {
                    setResendEnabled(true);
                    // No message is reposted on this path, so the loop ends here.
                    stopCountDown();
                } else {
                    tickCountDown();
                    updateResendText();
                    countDownHandler.sendEmptyMessageDelayed(1, 1000L);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard avoids a second stop once the field has been cleared.
        if (countDownHandler != null) {
            stopCountDown();
            countDownHandler = null;
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        super.onRegisterMessageReceiver();
        // This receiver acts only when the message bundle carries isFromValidate true. It
        // completes the profile update started in the code-check receiver, returning RESULT_OK on
        // success.
        registerMessageReceiver("/user/profile/update",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        if (msg.getData().getBoolean("isFromValidate", false)) {
                            hideWaitDialog();
                            mState = 0;
                            if (isMessageOK(msg)) {
                                hideKeyboard(codeEdit);

                                setResult(RESULT_OK);
                                finish();
                            } else {
                                CommonUI.showError(ValidatePhone.this, msg.arg1);
                            }
                        }
                    }
                });
        // This receiver reports only failures of a resend request flagged isFromValidate; a
        // success just clears the wait dialog, and the countdown is already running.
        registerMessageReceiver("/identification/phone/cert/code/send",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        if (msg.getData().getBoolean("isFromValidate", false)) {
                            hideWaitDialog();
                            mState = 0;
                            if (!isMessageOK(msg)) {
                                // A non-empty server error text is preferred; otherwise the
                                // numeric error in arg1 is shown.
                                if (!TextUtils.isEmpty(getErrorInfo(msg))) {
                                    CommonUI.showError(ValidatePhone.this, getErrorInfo(msg));
                                } else {
                                    CommonUI.showError(ValidatePhone.this, msg.arg1);
                                }
                            }
                        }
                    }
                });
        // This receiver has no isFromValidate filter, so it handles every code-check reply. On
        // success it branches first on fromForgetCode, then on fromBinding or isModify, and then
        // on whether the reply contains an existing user.
        registerMessageReceiver("/identification/phone/cert/code/check",
                new BTMessageLooper.OnMessageListener() {
                    @Override
                    public void onMessage(Message msg) {
                        hideWaitDialog();
                        mState = 0;
                        if (isMessageOK(msg)) {
                            IdentUserDataRes idRes = (IdentUserDataRes) msg.obj;
                            if (idRes != null) {
                                String code = idRes.getCode();
                                // A null existPassword counts as 0, and only 1 takes the direct
                                // profile update path.
                                int existPwd = 0;
                                if (idRes.getExistPassword() != null) {
                                    existPwd = idRes.getExistPassword();
                                }
                                UserData user = idRes.getUserData();
                                // The forget-code path is checked first, so it wins even when the
                                // binding or modify flags are also set.
                                if (fromForgetCode) {
                                    if (user == null) {
                                        // When a password reset finds no account, the user gets a
                                        // tip and stays on this screen.
                                        CommonUI.showTipInfo(ValidatePhone.this, R.string.str_phone_not_exist);
                                    } else {
                                        Intent intent = new Intent(ValidatePhone.this, RegisterFinish.class);
                                        intent.putExtra("phone", phoneNumber);
                                        intent.putExtra("code", code);
                                        intent.putExtra("isfromforgetcode", fromForgetCode);
                                        startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_FINISH);
                                        hideKeyboard(codeEdit);
                                    }
                                } else {
                                    if (fromBinding || isModify) {
                                        if (user == null) {
                                            // With no user but existPwd 1, the phone is saved
                                            // through a profile update instead of opening a new
                                            // screen. mState becomes 13, and the profile update
                                            // receiver finishes the activity on success.
                                            if (existPwd == 1) {
                                                UserData profile = new UserData();
                                                profile.setPhone(phoneNumber);
                                                mState = 13;
                                                BTEngine.singleton().getUserMgr()
                                                        .updateProFile(profile, false, true);
                                                showWaitDialog();
                                            } else {
                                                // This registration path passes the binding flags
                                                // but no code extra.
                                                Intent intent = new Intent(ValidatePhone.this, RegisterFinish.class);
                                                intent.putExtra("phone", phoneNumber);
                                                intent.putExtra("ismodify", isModify);
                                                intent.putExtra("frombanding", fromBinding);
                                                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_FINISH);
                                            }
                                        } else {
                                            String screenName = user.getScreenName();
                                            String avatar = user.getAvatar();
                                            String gender = user.getGender();
                                            String phone = user.getPhone();
                                            // A null UID is sent as 0.
                                            long userRole = 0l;
                                            if (user.getUID() != null) {
                                                userRole = user.getUID();
                                            }
                                            Intent intent = new Intent(ValidatePhone.this, AlreadyVertify.class);
                                            intent.putExtra("screenName", screenName);
                                            intent.putExtra("avatar", avatar);
                                            intent.putExtra("uid", userRole);
                                            intent.putExtra("gender", gender);
                                            intent.putExtra("code", code);
                                            intent.putExtra("phone", phone);
                                            intent.putExtra("existPwd", existPwd);
                                            intent.putExtra("ismodify", isModify);
                                            intent.putExtra("frombanding", fromBinding);
                                            startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_ALREADYVERTIFY);
                                            hideKeyboard(codeEdit);
                                        }
                                    } else {
                                        if (user == null) {
                                            Intent intent = new Intent(ValidatePhone.this, RegisterFinish.class);
                                            intent.putExtra("phone", phoneNumber);
                                            intent.putExtra("code", code);
                                            startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_FINISH);
                                        } else {
                                            String screenName = user.getScreenName();
                                            String avatar = user.getAvatar();
                                            String gender = user.getGender();
                                            String phone = user.getPhone();
                                            long userRole = 0l;
                                            if (user.getUID() != null) {
                                                userRole = user.getUID();
                                            }
                                            // Unlike the binding path, this launch sends no
                                            // existPwd, ismodify or frombanding extras.
                                            Intent intent = new Intent(ValidatePhone.this, AlreadyVertify.class);
                                            intent.putExtra("screenName", screenName);
                                            intent.putExtra("avatar", avatar);
                                            intent.putExtra("uid", userRole);
                                            intent.putExtra("gender", gender);
                                            intent.putExtra("code", code);
                                            intent.putExtra("phone", phone);
                                            startActivityForResult(intent, 115);
                                        }
                                        // The keyboard is hidden for both outcomes of this branch.
                                        hideKeyboard(codeEdit);
                                    }
                                }
                            }
                        } else {
                            // Same error selection as the send receiver: the text from
                            // getErrorInfo first, then the numeric arg1.
                            if (!TextUtils.isEmpty(getErrorInfo(msg))) {
                                CommonUI.showError(ValidatePhone.this, getErrorInfo(msg));
                            } else {
                                CommonUI.showError(ValidatePhone.this, msg.arg1);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from either follow-up screen is forwarded with its data and closes this
        // screen too, so the whole flow unwinds. Any other result keeps the user here.
        if (resultCode == RESULT_OK
                && (requestCode == CommonUI.REQUEST_CODE_TO_REGISTER_FINISH || requestCode == CommonUI.REQUEST_CODE_TO_ALREADYVERTIFY)) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key alone never closes the activity; only the prompt's
        // back button does.
        unregisterWeixinReceiver();
    }

}
