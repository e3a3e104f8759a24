/*
 * Binds an email address to the account. The entered address is checked locally and sent through
 * the engine's emailBinding call, and the reply on "/identification/email/rebind" decides the
 * outcome. Success finishes with RESULT_OK. Error 2016 passes the address to RegisterFinish, and
 * this screen finishes once that screen returns OK. The "ismodify" extra only changes the title.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.Utils;

public class EmailBinding extends BaseActivity {
	private Button bindButton;
	private EditText emailInput;
	private String email;
	private boolean isModify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null){
			isModify = intent.getBooleanExtra("ismodify", false);
		}
		setContentView(R.layout.emailbinding);
		emailInput = (EditText) findViewById(R.id.et_change);
		bindButton = (Button) findViewById(R.id.btn_bind);

		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The address is kept in the email field so the reply handler can pass it on to
				// RegisterFinish.
				email = emailInput.getText().toString().trim();
				if (!Utils.isVaildEmail(email)) {
					CommonUI.showTipInfo(EmailBinding.this, R.string.err_user_invalid_email);
					return;
				}
				BTEngine.singleton().getUserMgr().emailBinding(email, null, null, true);
				showWaitDialog();
			}
		});

		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button is enabled only while the input holds at least one character; the
				// format is checked on click.
				if (s != null && s.length() > 0) {
					bindButton.setEnabled(true);
				} else {
					bindButton.setEnabled(false);
				}
			}
		});
		
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setLeftTool(TitleBar.TOOL_BACK);
		bar.setOnBackListener(new TitleBar.OnBackListener() {

			@Override
			public void onBack(View v) {
				finish();
				hideKeyboard(emailInput);
			}
		});
		if(isModify){
			bar.setTitle(R.string.str_bind_new_email);
		}else{
			bar.setTitle(R.string.str_bind_email);
		}
	}
	
	/** Hide the soft keyboard. */
	private void hideKeyboard(TextView pwd) {
		// The keyboard is hidden through the field's window token, and a null field does nothing.
		if (pwd != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(pwd.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 256: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.waiting));
			pd.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss the wait and it stays until the reply
			// message is handled.
			pd.setCancelable(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hideWaitDialog();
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

	/** Hide the waiting dialog. */
	protected void hideWaitDialog() {
		try {
			// dismissDialog throws IllegalArgumentException when the dialog was never shown; that
			// is ignored.
			dismissDialog(256);
		} catch (IllegalArgumentException e) {
		}
	}

	/** Show the waiting dialog. */
	protected void showWaitDialog() {
		try {
			showDialog(256);
		} catch (Exception ignore) {

		}
	}

	@Override
	public void onRegisterMessageReceiver() {
		super.onRegisterMessageReceiver();
		registerMessageReceiver("/identification/email/rebind", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				Bundle data = msg.getData();
				// Only replies whose data bundle has isFromEmailBinding set to true are handled;
				// others leave the dialog and the screen unchanged.
				boolean isFromEmailBinding = data.getBoolean("isFromEmailBinding", false);
				if (isFromEmailBinding) {
					hideWaitDialog();
					if (isMessageOK(msg)) {
						hideKeyboard(emailInput);
						setResult(RESULT_OK);
						finish();
					} else if (msg.arg1 == 2016) {
						Intent i = new Intent(EmailBinding.this, RegisterFinish.class);
						i.putExtra("fromemail", true);
						i.putExtra("email", email);
						startActivityForResult(i, CommonUI.REQUEST_CODE_TO_REGISTER_FINISH);
						hideKeyboard(emailInput);
					} else if (!TextUtils.isEmpty(getErrorInfo(msg))) {
						CommonUI.showError(EmailBinding.this, getErrorInfo(msg));
					} else {
						CommonUI.showError(EmailBinding.this, msg.arg1);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result from RegisterFinish closes this screen. If it carries "back" as true,
		// the screen finishes without setting RESULT_OK; otherwise the caller sees RESULT_OK.
		if (resultCode == RESULT_OK) {
			boolean resultBack = false;
			if (requestCode == CommonUI.REQUEST_CODE_TO_REGISTER_FINISH) {
				if (intent != null)
					resultBack = intent.getBooleanExtra("back", false);
				if (!resultBack) {
					setResult(RESULT_OK);
				}
				finish();
			}
		}
	}
}
