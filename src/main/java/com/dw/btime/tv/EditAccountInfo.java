/*
 * Edits one account setting per launch, chosen by the "account_edit_type" extra: nickname, phone,
 * email, a password change or set, or an invite code. onCreate shows the matching layout section
 * and prefills the current value from the engine's stored user. Save validates the input, starts
 * an engine request and shows a progress dialog. The reply arrives as a message on a registered
 * path. Its handler closes the dialog, then either finishes with RESULT_OK or shows the error code
 * from arg1.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.BindRelativeRes;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.Utils;

public class EditAccountInfo extends BaseActivity{
	// 0: nick, 1: phone, 2: email, 3: change password, 4: set password, 5: invite code
	private int editType = -1;
	private EditText inputField;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText repeatPasswordField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			editType = intent.getIntExtra("account_edit_type", -1);
		}
		// A missing extra or a value below 0 ends the activity immediately, before any layout is
		// set.
		if (editType < 0)
			finish();
		else {
			setContentView(R.layout.edit_account_info);

			TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
			bar.setLeftTool(TitleBar.TOOL_CANCEL);
			bar.setOnCancelListener(new TitleBar.OnCancelListener() {
				@Override
				public void onCancel(View v) {
					hideKeyboard(inputField);
					finish();
				}
			});
			bar.setRightTool(TitleBar.TOOL_SAVE);
			bar.setOnSaveListener(new TitleBar.OnSaveListener() {
				@Override
				public void onSave(View v) {
					// Types 3 and 4 share one password routine, type 5 sends the invite code, and
					// every other type updates a profile field.
					if (editType == 3
							|| editType == 4) {
						changePassword();
					} else if (editType == 5) {
						saveInviteCode();
					} else {
						saveAccountField(editType);
					}
				}
			});

			UserData userData = BTEngine.singleton().getConfig().getUser();
			// view1 holds the single text input, view2 the set-password fields and view3 the
			// change-password fields; each branch below makes exactly one of them visible.
			View layChange = findViewById(R.id.view1);
			View laySetPwd = findViewById(R.id.view2);
			View layChangePwd = findViewById(R.id.view3);

			inputField = (EditText) findViewById(R.id.et_change);
			TextView tvTip = (TextView) findViewById(R.id.tv_prompt);
			// The password fields come from a different section for each type. Only type 3 binds
			// an old-password field, so for type 4 it stays null and changePassword sends a null
			// old password.
			if (editType == 4) {
				newPasswordField = (EditText) findViewById(R.id.et_pwd1);
				repeatPasswordField = (EditText) findViewById(R.id.et_pwd2);
			}else if(editType == 3){
				newPasswordField = (EditText) findViewById(R.id.et_pwd_new);
				repeatPasswordField = (EditText) findViewById(R.id.et_pwd_new_rep);
				oldPasswordField = (EditText) findViewById(R.id.et_pwd_old);
			}
			if (editType == 2) {
				// The title says change when an email is already stored and bind when none is.
				if (userData != null && !TextUtils.isEmpty(userData.getEmail())) {
					bar.setTitle(getString(R.string.str_editaccountinfo_change)
							+ getString(R.string.str_account_info_email));
				} else {
					bar.setTitle(getString(R.string.str_banding_text)
							+ getString(R.string.str_account_info_email));
				}
				layChangePwd.setVisibility(View.GONE);
				laySetPwd.setVisibility(View.GONE);
				layChange.setVisibility(View.VISIBLE);
				tvTip.setText(R.string.str_editaccountinfo_email_prompt);
				inputField.setHint(R.string.str_editaccountinfo_email);
				if (userData != null && !TextUtils.isEmpty(userData.getEmail())) {
					String email = userData.getEmail();
					inputField.setText(email);
					// Select-all on focus plus a cursor placed at the end lets the user either
					// retype the whole value or append to it.
					inputField.setSelectAllOnFocus(true);
					inputField.setSelection(email.length());
				}
			} else if (editType == 1) {
				bar.setTitle(getString(R.string.str_editaccountinfo_change)
						+ getString(R.string.str_account_info_phone));
				layChangePwd.setVisibility(View.GONE);
				laySetPwd.setVisibility(View.GONE);
				layChange.setVisibility(View.VISIBLE);
				tvTip.setText(R.string.str_editaccountinfo_phone_prompt);
				inputField.setHint(R.string.str_editaccountinfo_phone);
				if (userData != null && !TextUtils.isEmpty(userData.getPhone())) {
					String phone = userData.getPhone();
					inputField.setText(phone);
					inputField.setSelectAllOnFocus(true);
					inputField.setSelection(phone.length());
				}
			} else if (editType == 3) {
				bar.setTitle(R.string.str_editaccountinfo_change_pwd);
				layChangePwd.setVisibility(View.VISIBLE);
				laySetPwd.setVisibility(View.GONE);
				layChange.setVisibility(View.GONE);
			} else if (editType == 0) {
				bar.setTitle(getString(R.string.str_editaccountinfo_change)
						+ getString(R.string.str_account_info_nick));

				layChangePwd.setVisibility(View.GONE);
				laySetPwd.setVisibility(View.GONE);
				layChange.setVisibility(View.VISIBLE);
				tvTip.setText(R.string.str_editaccountinfo_nick_prompt);
				inputField.setHint(R.string.str_editaccountinfo_nick);
				// The nickname is not prefilled when it equals the placeholder text for users
				// without one, so the field starts empty and shows its hint.
				if (userData != null && !TextUtils.isEmpty(userData.getScreenName())
						&& !userData.getScreenName().equals(getString(R.string.str_account_info_nick_null))) {
					String nick = userData.getScreenName();
					inputField.setText(nick);
					inputField.setSelectAllOnFocus(true);
					inputField.setSelection(nick.length());
				}
			} else if (editType == 5) {
				bar.setTitle(getString(R.string.str_editaccountinfo_invite));
				layChangePwd.setVisibility(View.GONE);
				laySetPwd.setVisibility(View.GONE);
				layChange.setVisibility(View.VISIBLE);
				tvTip.setText(R.string.str_editaccountinfo_invite_code);
				inputField.setHint(R.string.str_editaccountinfo_invite_code);
			} else if (editType == 4) {
				bar.setTitle(R.string.str_editaccountinfo_set_pwd);
				layChangePwd.setVisibility(View.GONE);
				laySetPwd.setVisibility(View.VISIBLE);
				layChange.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRegisterMessageReceiver() {
		// Each request's reply arrives on its own path, and every handler dismisses the wait
		// dialog before checking the outcome.
		registerMessageReceiver("/user/profile/update", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				onProfileUpdated(msg);
			}
		});

		registerMessageReceiver("/user/password/change", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				onPasswordChanged(msg);
			}
		});

		registerMessageReceiver("/baby/relative/add/current_user",
				new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				onBabyRelativeAdded(msg);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Id 256 is the wait dialog used by showWaitDialog and dismissWaitDialog; a user cancel
		// only dismisses it.
		case 256: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.waiting));
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissWaitDialog();
				}
			});
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	void dismissWaitDialog() {
		try {
			// dismissDialog throws IllegalArgumentException when this id was never shown; that
			// case is ignored.
			dismissDialog(256);
		} catch (IllegalArgumentException e) {
		}
	}

	void showWaitDialog() {
		try {
			// Any failure to show the dialog is ignored, because the request has already been sent
			// by then.
			showDialog(256);
		} catch (Exception e) {
		}
	}

	/**
	 * Validates the input for types 0, 1 and 2, writes it into the cached user object, then sends
	 * the whole object through updateProFile. Empty or invalid input shows a tip and returns
	 * before anything is changed or sent. Nothing happens when no user is stored.
	 */
	private void saveAccountField(int editType) {
		UserData ui = BTEngine.singleton().getConfig().getUser();
		if (ui != null) {
			if (editType == 2) {
				// Input is trimmed first, so a value made only of spaces counts as empty.
				String emailTmp = inputField.getText().toString().trim();
				if (TextUtils.isEmpty(emailTmp)) {
					CommonUI.showTipInfo(this, R.string.err_email_empty);
					return;
				}
				if (!Utils.isVaildEmail(emailTmp)) {
					CommonUI.showTipInfo(this, R.string.err_email_invaild);
					return;
				}
				ui.setEmail(emailTmp);
				Flurry.logEvent("Modify the email");
			} else if (editType == 1) {
				String phoneTmp = inputField.getText().toString().trim();
				if (TextUtils.isEmpty(phoneTmp)) {
					CommonUI.showTipInfo(this, R.string.err_phone_number_empty);
					return;
				}
				if (!Utils.isVaildPhonum(phoneTmp)) {
					CommonUI.showTipInfo(this, R.string.err_phone_number_invaild);
					return;
				}
				ui.setPhone(phoneTmp);
				Flurry.logEvent("Modify the phone");
			} else if (editType == 0) {
				String screenNameTmp = inputField.getText().toString().trim();
				if (TextUtils.isEmpty(screenNameTmp)) {
					CommonUI.showTipInfo(this, R.string.err_nick_name_empty);
					return;
				}
				ui.setScreenName(screenNameTmp);
				Flurry.logEvent("Modify the name");
			}
			// The wait dialog stays up until the "/user/profile/update" message reaches
			// onProfileUpdated.
			BTEngine.singleton().getUserMgr().updateProFile(ui,false,false);
			showWaitDialog();
		}
	}

	private void saveInviteCode() {
		String code = inputField.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			CommonUI.showTipInfo(this, R.string.str_editaccountinfo_invite_code);
			return;
		}
		// The trimmed code is sent as it is, and the reply comes on
		// "/baby/relative/add/current_user".
		BTEngine.singleton().getBabyMgr().addCurUser(code);
		showWaitDialog();
	}

	/**
	 * Checks run in order and the first failure shows its tip: empty, then shorter than 6
	 * characters after trimming, then a mismatch with the repeat field. "abc12" fails the length
	 * check; "abc123" with repeat "abc124" fails the match.
	 */
	private void changePassword() {
		String newPassword = newPasswordField.getText().toString().trim();
		String repeatNewPassword = repeatPasswordField.getText().toString().trim();
		String oldPassword = null;
		if (oldPasswordField != null) {
			oldPassword = oldPasswordField.getText().toString().trim();
		}
		if (TextUtils.isEmpty(newPassword)) {
			CommonUI.showTipInfo(this, R.string.str_welcome_psw_hint);
		} else if (newPassword.length() < 6) {
			CommonUI.showTipInfo(this, R.string.error_welcome_invaild_psw);
		} else if (!newPassword.equals(repeatNewPassword)) {
			CommonUI.showTipInfo(this, R.string.error_welcome_inconsistent_psw);
		} else {
			Flurry.logEvent("Modify the passwoard");
			BTEngine.singleton().getUserMgr().changePwd(oldPassword, newPassword);
			showWaitDialog();
		}
	}

	private void onProfileUpdated(Message msg) {
		dismissWaitDialog();
		hideKeyboard(inputField);
		if (isMessageOK(msg)) {
			Intent data = new Intent();
			// The caller gets the edit type back so it can tell which field changed.
			data.putExtra("account_edit_type", editType);
			setResult(RESULT_OK, data);
			finish();
		} else {
			CommonUI.showError(this, msg.arg1);
		}
	}

	private void onPasswordChanged(Message msg) {
		dismissWaitDialog();
		hideKeyboard(newPasswordField);
		if (isMessageOK(msg)) {
			Intent data = new Intent();
			data.putExtra("account_edit_type", editType);
			setResult(RESULT_OK, data);
			finish();
		} else {
			CommonUI.showError(this, msg.arg1);
		}
	}

	private void onBabyRelativeAdded(Message msg) {
		dismissWaitDialog();
		hideKeyboard(inputField);
		if (isMessageOK(msg)) {
			// On success msg.obj holds the bind response, and the baby's id from it is returned to
			// the caller under "bid".
			BindRelativeRes res = (BindRelativeRes) msg.obj;
			BabyData babyData = res.getBabyData();
			Intent data = new Intent();
			data.putExtra("bid", babyData.getBID());
			setResult(RESULT_OK, data);
			finish();
		} else {
			CommonUI.showError(this, msg.arg1);
		}
	}

	/**
	 * A null field is skipped, e.g. newPasswordField for types other than 3 and 4; HIDE_NOT_ALWAYS
	 * leaves a keyboard that was shown with SHOW_FORCED.
	 */
	private void hideKeyboard(EditText view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
