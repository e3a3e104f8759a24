/*
 * Edits one field of a stored baby record, either the nickname (type 0) or the blood type (type
 * 1), chosen by the intent extra babyinfo_edit_type. The baby is loaded by its bid from the
 * engine's baby manager, and the activity finishes at once if it is absent. The nickname watcher
 * and the blood row clicks keep the changed flag current through isChanged, and the save button
 * acts on that flag. A save edits a Gson copy of the baby, shows a wait dialog and sends
 * updateBabyData. The /baby/info/update listener matches the stored request id, then finishes with
 * RESULT_OK or shows an error.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.GsonUtil;
import com.google.gson.Gson;

@SuppressLint("SimpleDateFormat")
public class BabyInfoEditActivity extends BabyInfoBaseActivity {
	/**
	 * Set to -1 when the extra is missing; then neither view is inflated and saving does nothing,
	 * because every branch checks for 0 or 1.
	 */
	private int editType;
	
	private BabyData baby = null;
	private long babyId = 0;
	private EditText nicknameView = null;

	/**
	 * Zero means no update is pending, and the message listener ignores all messages until
	 * saveBabyInfo sets it.
	 */
	private int requestId = 0;
	/**
	 * While the activity is paused, error results are not shown.
	 */
	private boolean paused = false;
	/**
	 * Blood codes set by the row clicks are 1 for A, 2 for B, 3 for AB, 4 for O and 1000 for
	 * unknown; 0 means nothing is selected yet.
	 */
	private int bloodType = 0;
	
	private boolean changed = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
    	babyId = intent.getLongExtra("bid", 0);
    	editType = intent.getIntExtra("babyinfo_edit_type", -1);
    	baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
    	// Returns before setContentView, so no views or listeners are set up for a missing baby.
    	if (baby == null) {
    		finish();
    		return;
    	}
    	
    	setContentView(R.layout.baby_info_edit);

		TitleBar tb = (TitleBar) findViewById(R.id.title_bar);
		tb.setLeftTool(TitleBar.TOOL_CANCEL);
		tb.setOnCancelListener(new TitleBar.OnCancelListener() {
			@Override
			public void onCancel(View v) {
				hideKeyboard(nicknameView);
				BabyInfoEditActivity.this.exit();
			}
		});
		tb.setRightTool(TitleBar.TOOL_SAVE);
		tb.setOnSaveListener(new TitleBar.OnSaveListener() {
			@Override
			public void onSave(View v) {
				// For a nickname, a changed value longer than 32 characters after trimming is
				// rejected, and any other changed value is saved. An unchanged value exits without
				// saving unless it is empty. For example, with "Tom" stored, the text "Tom" just
				// exits and an empty field shows the hint.
				if (editType == 0) {
					hideKeyboard(nicknameView);
					String nickname = nicknameView.getText().toString().trim();
					if (changed) {
						if (nickname.length() > 32) {
							CommonUI.showTipInfo(BabyInfoEditActivity.this, R.string.str_babyinfo_nick_length_over);
						} else {
							saveBabyInfo(editType);
						}
					} else {
						if (TextUtils.isEmpty(nickname)) {
							CommonUI.showTipInfo(BabyInfoEditActivity.this, R.string.str_babyinfo_nickname_hint);
						} else {
							exit();
						}
					}
				} else if (editType == 1) {
					// changed is recomputed only on row clicks, so an unchanged existing blood
					// type exits; when none is stored and none is picked, bloodType stays 0 and an
					// error tip is shown.
					if (changed) {
						saveBabyInfo(editType);
					} else {
						if (bloodType == 0) {
							CommonUI.showTipInfo(BabyInfoEditActivity.this, R.string.error_babyinfo_no_blood);
						} else {
							exit();
						}
					}
				}
			}
		});
		
		if (editType == 0) {
			tb.setTitle(getString(R.string.str_babyinfo_title_nickname));
			initNickname();
		} else if (editType == 1) {
			tb.setTitle(getString(R.string.str_babyinfo_title_blood_type));
			initBlood();
		}
    }
	
	private void initNickname() {
		ViewStub vsNickname = (ViewStub) findViewById(R.id.vs_nickname);
		View viewNickName = vsNickname.inflate();
        nicknameView = (EditText) viewNickName.findViewById(R.id.et_nickname);
        // The watcher is attached before setText, so prefilling fires afterTextChanged, and
        // changed comes out false because the text equals the stored nickname.
        nicknameView.addTextChangedListener(new NickNameWatcher());
        String nickname = baby.getNickName();
        if (!TextUtils.isEmpty(nickname)) {
        	nicknameView.setText(nickname);
        	nicknameView.setSelection(nickname.length());
        }
	}
	
	/**
	 * Each row click checks its own icon, clears the other four, stores its code and recomputes
	 * changed. The initial check mark comes from the stored blood type, and a code outside the
	 * five known ones leaves every icon unchecked.
	 */
	private void initBlood() {
		ViewStub vsBlood =(ViewStub) findViewById(R.id.vs_blood);
        View viewBlood = vsBlood.inflate();
        final View layoutBloodO = viewBlood.findViewById(R.id.layout_blood_o);
        final View layoutBloodA = viewBlood.findViewById(R.id.layout_blood_a);
        final View layoutBloodB = viewBlood.findViewById(R.id.layout_blood_b);
        final View layoutBloodAB = viewBlood.findViewById(R.id.layout_blood_ab);
        final View layoutBloodUnknow = viewBlood.findViewById(R.id.layout_blood_unknow);
        final ImageView ivBloodO = (ImageView) findViewById(R.id.iv_blood_o);
        final ImageView ivBloodA = (ImageView) findViewById(R.id.iv_blood_a);
        final ImageView ivBloodB = (ImageView) findViewById(R.id.iv_blood_b);
        final ImageView ivBloodAB = (ImageView) findViewById(R.id.iv_blood_ab);
        final ImageView ivBloodUnknow = (ImageView) findViewById(R.id.iv_blood_unknow);
        layoutBloodO.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivBloodO.setImageResource(R.drawable.checkbox_pre);
				ivBloodA.setImageResource(R.drawable.checkbox_nor);
				ivBloodB.setImageResource(R.drawable.checkbox_nor);
				ivBloodAB.setImageResource(R.drawable.checkbox_nor);
				ivBloodUnknow.setImageResource(R.drawable.checkbox_nor);
				bloodType = 4;
				changed = isChanged(baby, null);
			}
		});
        layoutBloodA.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivBloodO.setImageResource(R.drawable.checkbox_nor);
				ivBloodA.setImageResource(R.drawable.checkbox_pre);
				ivBloodB.setImageResource(R.drawable.checkbox_nor);
				ivBloodAB.setImageResource(R.drawable.checkbox_nor);
				ivBloodUnknow.setImageResource(R.drawable.checkbox_nor);
				bloodType = 1;
				changed = isChanged(baby, null);
			}
		});
        layoutBloodB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivBloodO.setImageResource(R.drawable.checkbox_nor);
				ivBloodA.setImageResource(R.drawable.checkbox_nor);
				ivBloodB.setImageResource(R.drawable.checkbox_pre);
				ivBloodAB.setImageResource(R.drawable.checkbox_nor);
				ivBloodUnknow.setImageResource(R.drawable.checkbox_nor);
				bloodType = 2;
				changed = isChanged(baby, null);
			}
		});
        layoutBloodAB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivBloodO.setImageResource(R.drawable.checkbox_nor);
				ivBloodA.setImageResource(R.drawable.checkbox_nor);
				ivBloodB.setImageResource(R.drawable.checkbox_nor);
				ivBloodAB.setImageResource(R.drawable.checkbox_pre);
				ivBloodUnknow.setImageResource(R.drawable.checkbox_nor);
				bloodType = 3;
				changed = isChanged(baby, null);
			}
		});
        layoutBloodUnknow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivBloodO.setImageResource(R.drawable.checkbox_nor);
				ivBloodA.setImageResource(R.drawable.checkbox_nor);
				ivBloodB.setImageResource(R.drawable.checkbox_nor);
				ivBloodAB.setImageResource(R.drawable.checkbox_nor);
				ivBloodUnknow.setImageResource(R.drawable.checkbox_pre);
				bloodType = 1000;
				changed = isChanged(baby, null);
			}
		});
        if (baby.getBlood() != null) {
        	bloodType = baby.getBlood();
        }
		switch(bloodType) {
        case 1:
        	ivBloodA.setImageResource(R.drawable.checkbox_pre);
        	break;
        case 2:
        	ivBloodB.setImageResource(R.drawable.checkbox_pre);
        	break;
        case 3:
        	ivBloodAB.setImageResource(R.drawable.checkbox_pre);
        	break;
        case 4:
        	ivBloodO.setImageResource(R.drawable.checkbox_pre);
        	break;
        case 1000:
        	ivBloodUnknow.setImageResource(R.drawable.checkbox_pre);
        	break;
        }
	}
	
	private void exit() {
		finish();
	}
	
	/**
	 * A nickname counts as changed only when the new nickname is non-empty and differs from
	 * the stored one. A blood type counts as changed when none is stored or the selection
	 * differs. The modifyNickname argument is ignored for blood edits.
	 */
	private boolean isChanged(BabyData baby, String modifyNickname) {
		boolean change = false;
		if (baby != null) {
			if (editType == 0) {
				if (!TextUtils.isEmpty(modifyNickname)) {
					if (!modifyNickname.equals(baby.getNickName())) {
						change = true;
					}
				}
			}
			if (!change && editType == 1) {
				// The stored Integer is unboxed for the comparison. For example, stored 2 with
				// selection 2 gives no change, while a null stored value counts as a change for
				// any selection.
				if (baby.getBlood() == null || (baby.getBlood() != bloodType)) {
					change = true;
				}
			}
		}
		return change;
	}
	
	/**
	 * Null-safe because nicknameView stays null in blood-type mode.
	 */
	private void hideKeyboard(EditText et) {
		if (et != null) {
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Only afterTextChanged matters here; it updates the changed flag from the whole current text.
	 */
	class NickNameWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			changed = isChanged(baby, s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	}
	
	/**
	 * Serialises the baby to JSON and parses it back into a new object, so edits do not alter the
	 * instance returned by getBaby. It returns null if either step throws.
	 */
	private BabyData copyBabyData() {
		BabyData newBaby = null;
		try {
	        Gson gson = GsonUtil.createGson();
	        String json = gson.toJson(baby);
	        newBaby = gson.fromJson(json, BabyData.class);
		} catch (Exception e) {
		}
		return newBaby;
	}
	
	/**
	 * Does nothing if the copy failed. For a nickname, an empty trimmed value is rejected here
	 * too, before the wait dialog is shown.
	 */
	private void saveBabyInfo(int type) {
		BabyData newBaby = copyBabyData();
		if (newBaby != null) {
			if (type == 0) {
				if (nicknameView != null) {
					String nickname = nicknameView.getText().toString().trim();
					if (TextUtils.isEmpty(nickname)) {
						CommonUI.showTipInfo(BabyInfoEditActivity.this, R.string.str_babyinfo_nickname_hint);
						return;
					}
					newBaby.setNickName(nickname);
				}
			} else if (type == 1) {
				newBaby.setBlood(bloodType);
			}
			
			showWaitDialog();
			// The returned id is kept so the update listener can recognise the reply to this
			// request.
			requestId = BTEngine.singleton().getBabyMgr().updateBabyData(newBaby, 0);
		}
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	paused = true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	paused = false;
    }
    
    @Override
	public void onRegisterMessageReceiver() {
		registerMessageReceiver("/baby/info/update", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				// The wait dialog is dismissed for every update message, including ones for other
				// requests, before the id check.
				dismissWaitDialog();
				Bundle b = msg.getData();
				int requestId = b.getInt("requestId", 0);
				
				if (BabyInfoEditActivity.this.requestId == 0 || requestId != BabyInfoEditActivity.this.requestId)
					return;
				
				// On success the result is RESULT_OK so the caller can refresh; on failure the
				// error code in arg1 is shown only while in the foreground.
				if (isMessageOK(msg)) {
					CommonUI.showTipInfo(BabyInfoEditActivity.this, R.string.str_add_relationship_update_succeed);
					BabyInfoEditActivity.this.setResult(RESULT_OK);
					BabyInfoEditActivity.this.finish();
				} else {
		    		if (!paused)
		    			CommonUI.showError(BabyInfoEditActivity.this, msg.arg1);
				}
			}
		});
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// loading
		case 256: {
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;

			dlg.setMessage(getString(R.string.waiting));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
    
    /**
     * dismissDialog throws IllegalArgumentException for a dialog that was never shown, and that
     * case is ignored.
     */
    void dismissWaitDialog() {
		try {
			dismissDialog(256);
		} catch(IllegalArgumentException e) {}
	}

	void showWaitDialog() {
		try {
			showDialog(256);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Back finishes the activity without saving; false is returned for every key, the back key
	 * included.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exit();
			return false;
		default:
			return false;
		}
	}
}
