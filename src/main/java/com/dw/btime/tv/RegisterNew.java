/*
 * Collects a phone number for registration, binding, changing the bound number or resetting a
 * password, and runs a two-step server exchange before handing off to ValidatePhone. The register
 * button sends a phone validation request. Its reply, caught by a listener set up in
 * onRegisterMessageReceiver, opens a confirmation dialog, and accepting the dialog requests a
 * verification code. The code-send reply starts ValidatePhone with the phone and the three mode
 * flags, and onActivityResult decides whether to finish or pass the result up. The phone field and
 * mState are shared by the click handler, the dialog and the listeners, and mState is reset to 0
 * when each reply arrives.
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
import android.widget.TextView;

import com.bravero.webser.identification.api.IIdentification;
import com.bravero.webser.identification.api.IdentValidationCodeRes;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;

/**
 * 账号注册/绑定Activity
 */
public class RegisterNew extends LoginBaseActivity{
	private EditText phoneEdit;
	private Button registerButton;
	/**
	 * Trimmed number from the last register click. The dialog text, the code request and the
	 * ValidatePhone extras all reuse it, so it must be set before any of them run.
	 */
	private String phone;
	private TextView tvBindTip;
	private boolean fromBanding;//是否跳转过来绑定的
	private boolean isModify;//是否是修改进来的
	private boolean isFromForgetCode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_new);
		boolean isFromDialog = false;
		Intent intent = getIntent();
		if (intent != null) {
			fromBanding = intent.getBooleanExtra("frombanding", false);
			isModify = intent.getBooleanExtra("ismodify", false);
			isFromForgetCode = intent.getBooleanExtra("isfromforgetcode", false);
			isFromDialog = intent.getBooleanExtra("isfromdialog", false);
		}
		// When opened from a dialog, the bind prompt is marked as shown only if no phone is bound,
		// the flag is not yet set and the come-times counter is at least 7. For example, a counter
		// of 7 sets it and a counter of 6 leaves it unset.
		if (isFromDialog) {
			Config config = BTEngine.singleton().getConfig();
			if (!Utils.isPhoneBinded() && !config.isConfigPhoneBindShow() && config.getComeTimes() >= 7) {
				config.setConfigPhoneBindShow(true);
			}
		}
		phoneEdit = (EditText)findViewById(R.id.phone_edit);
		registerButton = (Button) findViewById(R.id.btn_register);
		tvBindTip = (TextView) findViewById(R.id.tv_bind_tip);
		phoneEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Disables the button while the field is empty. Whitespace-only text still enables it,
			// so onClick trims the text and shows the empty-number tip for input such as "   ".
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					registerButton.setEnabled(true);
				} else {
					registerButton.setEnabled(false);
				}
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (phoneEdit != null) {
					phone = phoneEdit.getText().toString().trim();
					if (TextUtils.isEmpty(phone)) {
						CommonUI.showTipInfo(RegisterNew.this, R.string.err_phone_number_empty);
						return;
					} else if (isModify) {
                        UserData userRegInfo = BTEngine.singleton().getConfig().getUser();
                        if (userRegInfo != null && !TextUtils.isEmpty(userRegInfo.getPhone())) {
                            String oldPhone = userRegInfo.getPhone();
                            if (phone.equals(oldPhone)) {
                                CommonUI.showTipInfo(RegisterNew.this, R.string.str_repeated_bind);
                                return;
                            }
                        }
					}
					// mState stays at 11 until the validate reply listener resets it to 0.
					mState = 11;
					BTEngine.singleton().getUserMgr().validatePhoneFromServer(phone);
					showWaitDialog();
				}
			}
		});
		TitleBar title = (TitleBar) findViewById(R.id.title_bar);
		// Title, button label and tip visibility follow the first flag that is set, checked in the
		// order binding, modify, forget-code; if none is set, plain registration is used.
		if (fromBanding) {
			tvBindTip.setVisibility(View.VISIBLE);
			title.setTitle(R.string.str_title_bar_banding_phone);
			registerButton.setText(getResources().getString(R.string.str_banding_text));
		} else if (isModify) {
			tvBindTip.setVisibility(View.GONE);
			title.setTitle(R.string.str_title_bar_banding_new_phone);
			registerButton.setText(getResources().getString(R.string.str_banding_text));
		} else if (isFromForgetCode) {
			tvBindTip.setVisibility(View.GONE);
			title.setTitle(R.string.str_title_bar_title_reset_pwd);
			registerButton.setText(getResources().getString(R.string.str_title_bar_rbtn_confirm));
		} else {
			tvBindTip.setVisibility(View.GONE);
			title.setTitle(R.string.register);
			registerButton.setText(getResources().getString(R.string.register));
		}
		title.setLeftTool(TitleBar.TOOL_BACK);
		title.setOnBackListener(new TitleBar.OnBackListener() {
			
			@Override
			public void onBack(View v) {
				RegisterNew.this.finish();
				hideKeyboard(phoneEdit);
			}
		});
	}
	
	/**
	 * Does nothing for a null view; otherwise hides the soft keyboard attached to the view's
	 * window.
	 */
	private void hideKeyboard(TextView v){     
		if(v != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);     
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);     
		}    
	}

	@Override
	public void onRegisterMessageReceiver() {
		super.onRegisterMessageReceiver();
		registerMessageReceiver("/identification/phone/cert/code/send", new BTMessageLooper.OnMessageListener() {
			
			@Override
			public void onMessage(Message msg) {
				Bundle bundle = msg.getData();
				// Replies flagged isFromValidate are ignored here, and they leave the wait dialog
				// and mState unchanged.
				boolean isFromValidate = bundle.getBoolean("isFromValidate", false);
				if (!isFromValidate) {
					hideWaitDialog();
					mState = 0;
					if(isMessageOK(msg)) {
						// In password-reset mode, a reply that explicitly reports the phone as
						// unregistered stops the flow with a tip. A null result or a null register
						// flag lets the flow continue.
						if (isFromForgetCode) {
							IdentValidationCodeRes res = (IdentValidationCodeRes) msg.obj;
							if (res != null && res.getIsRegister() != null && !res.getIsRegister()) {
								CommonUI.showTipInfo(RegisterNew.this,R.string.str_phone_not_exist);
								return;
							}
						}
						Intent intent = new Intent(RegisterNew.this, ValidatePhone.class);
						intent.putExtra("phone", phone);
						intent.putExtra("frombanding", fromBanding);
						intent.putExtra("ismodify", isModify);
						intent.putExtra("isfromforgetcode", isFromForgetCode);
						startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_VALIDATE_CODE);
					} else {
						// Error text carried in the message takes priority; otherwise the error
						// code in arg1 is shown.
						if (!TextUtils.isEmpty(getErrorInfo(msg))) {
							CommonUI.showError(RegisterNew.this, getErrorInfo(msg));
						} else {
							CommonUI.showError(RegisterNew.this, msg.arg1);
						}
					}
					
				}
			}
		});
		registerMessageReceiver("/identification/phone/validate", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				hideKeyboard(phoneEdit);
				hideWaitDialog();
				mState = 0;
				if(isMessageOK(msg)) {
					// A successful validation does not send a code yet; it first asks the user to
					// confirm sending to the entered number.
					String dialogtext = getResources().getString(R.string.str_send_msg_to) + phone;
					showSendCodeDialog(dialogtext);
				} else {
					if (!TextUtils.isEmpty(getErrorInfo(msg))) {
						CommonUI.showError(RegisterNew.this, getErrorInfo(msg));
					} else {
						CommonUI.showError(RegisterNew.this, msg.arg1);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CommonUI.REQUEST_CODE_TO_VALIDATE_CODE:
					boolean back = false;
					if (data != null) {
						back = data.getBooleanExtra("back", false);
                    }
					// A back result closes this screen only in binding or modify mode; in the
					// other modes the user stays here to edit the number. Without the back flag,
					// the data from ValidatePhone is forwarded to this screen's caller.
					if (back) {
						if (fromBanding || isModify) {
							finish();
                        }
					} else {
						setResult(RESULT_OK, data);
						finish();
					}
					break;
			}
		}
	}
	
	private void showSendCodeDialog(String message) {
		BTDialog.showCommonDialog(this, getResources().getString(R.string.str_prompt), 
				message,
				null,
				true,
				getResources().getString(R.string.str_good),
				getResources().getString(R.string.str_cancel),
				new BTDialog.OnDlgClickListener() {
					@Override
					public void onPositiveClick() {
                        // Password reset asks for the code with the register validation type, and
                        // every other mode uses the all-phones type. mState is 8 until the
                        // code-send reply resets it.
                        int  type = IIdentification.VALIDATION_PHONE_ALL;
						if (isFromForgetCode) {
                            type = IIdentification.VALIDATION_PHONE_REGISTER;
                        }
						mState = 8;
						BTEngine.singleton().getUserMgr().acquireVertifyCode(phone,false,type);
						showWaitDialog();
					}
					
					@Override
					public void onNegativeClick() {
					}
				});
	}
}
