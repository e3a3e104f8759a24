/*
 * Lets a user request a password reset by phone number or by email, chosen by the boolean
 * "isphone" intent extra, which also picks the hint and prompt texts. Submitting validates the
 * input, logs a "Forget password" event, passes the value to the user manager's resetPwd and shows
 * a blocking wait dialog. The reply arrives asynchronously as the "/user/pwd/reset" message, whose
 * listener hides the dialog and then either shows the prompt and closes the screen or shows the
 * error. The wait dialog is created lazily through onCreateDialog under id 256, which
 * showWaitDialog and hideWaitDialog share.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ResetPwd extends BaseActivity {
    /**
     * Set once in onCreate from the intent and read later by both the click handler and the reply
     * listener, so both use the same channel. Defaults to email when the extra is absent.
     */
    private boolean isPhoneMode = false;
    private EditText inputEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            isPhoneMode = intent.getBooleanExtra("isphone", false);
        }

        setContentView(R.layout.reset_pwd);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_reset_pwd);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });
        inputEdit = (EditText) findViewById(R.id.et_input);
        if (isPhoneMode)
            inputEdit.setHint(R.string.str_resetpwd_phone_hint);
        else
            inputEdit.setHint(R.string.str_resetpwd_email_hint);
        TextView tvResetTip = (TextView) findViewById(R.id.tv_prompt);
        if (isPhoneMode)
            tvResetTip.setText(R.string.str_resetpwd_phone_prompt);
        else
            tvResetTip.setText(R.string.str_resetpwd_email_prompt);
        final Button submitBtn = (Button) findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is sent as typed, without trimming, so a lone space passes the empty
                // check and is left to the format validator.
                String text = inputEdit.getText().toString();
                if (isPhoneMode) {
                    if (text == null || text.equals("")) {
                        CommonUI.showTipInfo(ResetPwd.this, R.string.err_phone_number_empty);
                        return;
                    }
                    if (!Utils.isVaildPhonum(text)) {
                        CommonUI.showTipInfo(ResetPwd.this, R.string.err_phone_number_invaild);
                        return;
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("From", "phone");
                    Flurry.logEvent("Forget password", map);
                    // Phone goes in the first argument with null in the second; the email branch
                    // below passes them the other way round.
                    BTEngine.singleton().getUserMgr().resetPwd(text, null);
                } else {
                    if (text == null || text.equals("")) {
                        CommonUI.showTipInfo(ResetPwd.this, R.string.err_email_empty);
                        return;
                    }
                    if (!Utils.isVaildEmail(text)) {
                        CommonUI.showTipInfo(ResetPwd.this, R.string.err_email_invaild);
                        return;
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("From", "Email");
                    Flurry.logEvent("Forget password", map);
                    BTEngine.singleton().getUserMgr().resetPwd(null, text);
                }
                // Reached only after validation has passed. The dialog stays up until the reply
                // listener hides it, and because it is non-cancelable the back key cannot dismiss
                // it in the meantime.
                showWaitDialog();
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps submit disabled while the field is empty, e.g. after the last character is
                // deleted. onCreate sets no initial state, so before the first edit the button
                // keeps whatever the layout gives it.
                if (s != null && s.length() > 0) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onRegisterMessageReceiver() {
        // This is the reply to the resetPwd request sent by the submit handler. The dialog is
        // hidden first, so it never outlives the request on either outcome.
        registerMessageReceiver("/user/pwd/reset", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                hideWaitDialog();
                if (BaseActivity.isMessageOK(msg)) {
                    // On success the same prompt text shown on screen is also shown as a tip
                    // before the screen closes.
                    Flurry.logEvent("Forget password successfully");
                    if (isPhoneMode) {
                        CommonUI.showTipInfo(ResetPwd.this, R.string.str_resetpwd_phone_prompt);
                    } else {
                        CommonUI.showTipInfo(ResetPwd.this, R.string.str_resetpwd_email_prompt);
                    }
                    finish();
                } else {
                    // msg.arg1 carries the error code handed to the shared error display.
                    CommonUI.showError(ResetPwd.this, msg.arg1);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 256 is the only id handled here and must match showWaitDialog and hideWaitDialog;
            // other ids fall through to the base class.
            case 256: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.waiting));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideWaitDialog();
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    protected void hideWaitDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
            // the dialog was never shown
        }
    }

    protected void showWaitDialog() {
        try {
            // Any exception from showDialog is swallowed, so if showing fails the request keeps
            // running with no dialog on screen.
            showDialog(256);
        } catch (Exception e) {
            // ignored
        }
    }
}
