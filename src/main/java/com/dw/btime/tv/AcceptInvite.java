/*
 * Lets the user enter an invite code to be bound to a baby. The verify click first passes a
 * failure rate limit. submitInvite then shows the waiting dialog, optionally resets the device,
 * and calls addCurUser. The server reply arrives on "/baby/relative/add/current_user", and
 * handleBindResult dismisses the dialog and either returns the baby id as the result or counts a
 * failure. verifyFailCount and the stored last verify time together form a one-hour lockout, and
 * babyId carries the bound id into the already-bound dialog.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BindRelativeRes;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.view.BTDialog;

import java.util.HashMap;
import java.util.Map;

public class AcceptInvite extends BaseActivity {
	private EditText inviteCodeInput;
	private long babyId;
	/**
	 * Counted per activity instance and not stored; reset to 0 when the limit is hit.
	 */
	private int verifyFailCount = 0;
	private boolean fromLogin = false;
	private boolean fromMore = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromLogin = getIntent().getBooleanExtra("from_login", false);
		fromMore = getIntent().getBooleanExtra("fromMore", false);
		setContentView(R.layout.verify_invite);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.str_verify_invite_title);
		titleBar.setLeftTool(TitleBar.TOOL_BACK);
		titleBar.setOnBackListener(new TitleBar.OnBackListener() {
			@Override
			public void onBack(View v) {
				hideSoftInput(inviteCodeInput);
				finish();
			}
		});
		inviteCodeInput = (EditText) findViewById(R.id.et_invite_code);
		final Button btnVerify = (Button) findViewById(R.id.btn_verify);
		btnVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				//失败6次后，一小时内不能再验证
				if (currentTime - BTEngine.singleton().getConfig().getLastVerifyTime() >= 60 * 60 * 1000) {
					if (verifyFailCount >= 6) {
						BTEngine.singleton().getConfig().setLastVerifyTime(currentTime);
						verifyFailCount = 0;
						CommonUI.showTipInfo(AcceptInvite.this,getResources().getString(R.string.str_babylist_invite_often, 6),1);
					} else {
						// fromLogin decides whether submitInvite resets the device before it
						// binds with the code.
						submitInvite(fromLogin);
					}
				} else {
					CommonUI.showTipInfo(AcceptInvite.this,getResources().getString(R.string.str_babylist_invite_often, 6),1);
				}
			}
		});
		inviteCodeInput.addTextChangedListener(new TextWatcher () {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Verify is enabled only while the field is non-empty; submitInvite still trims
				// the code and checks it again.
				if (s != null && s.length() > 0) {
					btnVerify.setEnabled(true);
				} else {
					btnVerify.setEnabled(false);
				}
			}})
		;
	}
	
	@Override
	public void onRegisterMessageReceiver() {
		registerMessageReceiver("/baby/relative/add/current_user", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				handleBindResult(msg);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 256 is the waiting dialog shown during a bind request; setCancelable(false) keeps the
		// back key from closing it.
		case 256: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.waiting));
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissWaitingDialog();
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * dismissDialog throws IllegalArgumentException when the dialog was never shown; swallowing it
	 * lets handleBindResult dismiss unconditionally.
	 */
	void dismissWaitingDialog() {
		try {
			dismissDialog(256);
		} catch (IllegalArgumentException e) {
		}
	}
	
	void showWaitingDialog() {
		try {
			showDialog(256);
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void submitInvite(boolean bReset) {
		// Trimmed, so a whitespace-only code shows the tip and sends no request.
		String inviteCode = inviteCodeInput.getText().toString().trim();
		if (TextUtils.isEmpty(inviteCode)) {
			CommonUI.showTipInfo(AcceptInvite.this,R.string.str_editaccountinfo_invite_code);
			return;
		}
		showWaitingDialog();
		// When true, the device's user is reset before the bind with the code.
		if (bReset) {
			BTEngine.singleton().getUserMgr().resetDevice();
		}
		BTEngine.singleton().getBabyMgr().addCurUser(inviteCode);
	}
	
	private void handleBindResult(Message msg) {
		dismissWaitingDialog();
		hideSoftInput(inviteCodeInput);
		Map<String, String> properties = new HashMap<String, String>();
		// Only a non-OK message counts as a failure; an OK reply without a bid shows the failed
		// tip without counting.
		if (isMessageOK(msg)) {
			properties.put("Result", "successful");
			BindRelativeRes res = (BindRelativeRes) msg.obj;
			if (res != null) {
				BabyData babyData = res.getBabyData();
				if (null != babyData && babyData.getBID() != null) {
					// babyId is set only here, so the already-bound dialog sends 0 or the bid of
					// an earlier bind.
					babyId = babyData.getBID();
					Intent intent = new Intent();
					intent.putExtra("bid", babyId);
					intent.putExtra("is_accept_invite", true);
					setResult(RESULT_OK, intent);
					finish();
					CommonUI.showTipInfo(AcceptInvite.this,R.string.str_verify_successfully);
				} else {
					CommonUI.showTipInfo(AcceptInvite.this,R.string.str_verify_failed);
				}
			} else {
				CommonUI.showTipInfo(AcceptInvite.this,R.string.str_verify_failed);
			}
		} else {
			properties.put("Result", "fail");
			verifyFailCount++;
			// Code 7001 gets the already-bound dialog instead of the generic error.
			if (msg.arg1 == 7001) {
				showAlreadyBoundDialog();
			} else {
				CommonUI.showError(AcceptInvite.this,msg.arg1);
			}
		}
		Flurry.logEvent("Add baby", properties);
	}
	
	private void showAlreadyBoundDialog() {
		BTDialog.showCommonDialog(this, R.string.str_prompt,
				R.string.err_baby_relative_binded, null, true,
				R.string.str_confirm, 0, new BTDialog.OnDlgClickListener() {
					@Override
					public void onPositiveClick() {
						hideSoftInput(inviteCodeInput);
						// Only when opened from More is a result with bid and changetobabylist
						// returned; otherwise the screen closes without setting one.
						if (fromMore) {
							Intent intent = new Intent();
							intent.putExtra("bid",babyId);
							intent.putExtra("changetobabylist",true);
							intent.putExtra("is_accept_invite", true);
							setResult(RESULT_OK, intent);
						}
						finish();
					}
					@Override
					public void onNegativeClick() {
					}
				});
	}
	
	private void hideSoftInput(EditText et) {
		if (et != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// For request 117 the returned data is tagged is_accept_invite and passed up as this
			// screen's result; a null data is passed as is, and when opened from login the
			// config's logout flag is also cleared.
			if (requestCode == 117) {
				if (data!= null) {
					data.putExtra("is_accept_invite",true);
				}
				setResult(RESULT_OK, data);
				if (fromLogin) {
					Config config = BTEngine.singleton().getConfig();
					config.setLogout(false);
				}
				finish();
			}
		}
	}
}
