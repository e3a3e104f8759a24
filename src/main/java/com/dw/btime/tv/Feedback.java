/*
 * Collects a feedback text and an optional contact, submits them through the engine's common
 * manager, and waits for the server reply behind a progress dialog. The send handler checks the
 * input, saves the contact to the engine config so onCreate can prefill it next time, submits,
 * hides the keyboard and shows dialog 256. The listener registered under "/commons/feedback" then
 * dismisses that dialog. On success it finishes with a tip; otherwise it shows the error code
 * carried in the reply's arg1. showProgressDialog, dismissProgressDialog and onCreateDialog must
 * all use the same id, 256.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.Utils;

public class Feedback extends BaseActivity {
    private EditText feedbackText;
    private EditText contactText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback);

        //set title
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_title_bar_title_feekback);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                hideKeyboard();
                finish();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_SEND);
        titleBar.setOnSendListener(new TitleBar.OnSendListener() {
            @Override
            public void onSend(View v) {
                // Both fields are trimmed, so input made only of spaces counts as empty and is
                // rejected below.
                String feedback = feedbackText.getText().toString().trim();
                String contact = contactText.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    CommonUI.showTipInfo(Feedback.this, R.string.error_add_new_no_des);
                } else {
                    // With a contact, the contact is saved for next time and appended with the app
                    // channel, each joined by '%'. For example, text "slow" with contact "123"
                    // becomes "slow%123%" followed by the channel. Without a contact the text is
                    // sent alone and the saved contact stays as it was.
                    if (!TextUtils.isEmpty(contact)) {
                        BTEngine.singleton().getConfig().setFeedbackContact(contact);
                        feedback = feedback + "%" + contact + "%" + Utils.getChannel(Feedback.this);
                    }
                    Flurry.logEvent("Feedback");
                    BTEngine.singleton().getCommonMgr().addFeedback(feedback);
                    hideKeyboard();
                    // The dialog stays up until the reply listener or a user cancel dismisses it.
                    showProgressDialog();
                }
            }
        });

        //set content
        feedbackText = (EditText) findViewById(R.id.et_feedback);

        contactText = (EditText) findViewById(R.id.et_contact);
        // Prefills the contact saved by an earlier send and puts the cursor after it.
        String contact = BTEngine.singleton().getConfig().getFeedbackContact();
        if (!TextUtils.isEmpty(contact)) {
            contactText.setText(contact);
            contactText.setSelection(contact.length());
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        //receive feedback reply
        BTMessageLooper.OnMessageListener feedbackListener = new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                dismissProgressDialog();
                if (isMessageOK(msg)) {
                    Flurry.logEvent("Feedback successfully");
                    CommonUI.showTipInfo(Feedback.this, R.string.str_feedback_succeed);
                    finish();
                } else {
                    // On failure the screen stays open with the typed text, so the user can send
                    // again.
                    CommonUI.showError(Feedback.this, msg.arg1);
                }
            }
        };
        registerMessageReceiver("/commons/feedback", feedbackListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 256:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.waiting));
                progress.setIndeterminate(true);
                // Cancelable so the user can stop waiting; a reply that arrives later is still
                // handled by the same listener.
                progress.setCancelable(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        dismissProgressDialog();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * dismissDialog throws IllegalArgumentException for an id that was never shown. That exception
     * is ignored here, so the reply listener can call this without checking first.
     */
    void dismissProgressDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
    }

    void showProgressDialog() {
        try {
            showDialog(256);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the focused view's window token; when nothing has focus there is no keyboard to hide
     * and the call is skipped.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
