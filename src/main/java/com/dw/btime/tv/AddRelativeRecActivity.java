/*
 * Lets the user choose a relationship type, a display title and an access right for a relative of
 * a baby, then sends one add-relative request and closes with the user id once the matching reply
 * succeeds. onCreate reads the baby and user ids from the intent and wires the title bar and two
 * pickers, RelativeCodeList for the relationship and GuardianList for the right. onActivityResult
 * stores the picks in relationship, customRelationship and rightType and may prefill the title
 * box. submitRelative checks these fields, shows the waiting dialog and keeps the returned
 * requestId. That id blocks further confirms until the "/baby/relative/add" listener receives a
 * reply with the same id and clears it.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.util.Utils;

public class AddRelativeRecActivity extends BaseActivity implements View.OnTouchListener {
	/**
	 * Request codes that tell the two pickers' results apart in onActivityResult.
	 */
	private static final int REQUEST_ADD_LIST = 47;
	private static final int REQUEST_ADD_GUARDIAN = 50;

	private TextView relationshipTypeText;  
	private EditText relationshipInfoEdit;
	private TextView guardianText;

	/**
	 * -1 means no relationship chosen yet, and submitRelative refuses to send while it is
	 * negative; any title the relationship lookup does not recognise is stored as 1000.
	 */
	private int relationship = -1;
	/**
	 * Right sent with the relative; onActivityResult sets it to 1, 0 or 2 by comparing the picked
	 * text with the three right strings.
	 */
	private int rightType = 0;
	private long babyId = 0;
	private long userId = 0;
	/**
	 * True when the target user id equals the logged-in UID; a relationship that is neither older
	 * nor dad or mom then prefills the title with the user's own screen name.
	 */
	private boolean isSelf = false;
	/**
	 * Set when the picked relationship is the custom 1000 code, so submitRelative sends the picked
	 * text as the relationship name.
	 */
	private boolean customRelationship = false;

	/**
	 * Id of the pending add request, 0 when none is pending; confirm sends only while it is 0, and
	 * the reply listener ignores replies with any other id.
	 */
	private long requestId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		babyId = intent.getLongExtra("bid", 0);
		userId = intent.getLongExtra("uid", 0);
		if (BTEngine.singleton().getUserMgr().getUID() == userId)  {
			isSelf = true;
		}
		// Optional preset title; when present it fills the edit box with the cursor placed at its
		// end.
		String n = intent.getStringExtra("relative_title");
		setContentView(R.layout.add_relative_ast);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.str_relationshiplist_rela);
		titleBar.setOnTouchListener(this);
		titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
		titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
			
			@Override
			public void onCancel(View v) {
				finishPage();
			}
		});
		titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
		titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
			
			@Override
			public void onConfirm(View v) {
				// Stops double submits: tapping confirm again while a request is pending does
				// nothing.
				if (requestId == 0) {
					submitRelative(userId);
				}
			}
		});

		relationshipInfoEdit = (EditText)findViewById(R.id.et_relationship_info);
		relationshipInfoEdit.setOnTouchListener(this);
		if (!TextUtils.isEmpty(n)) {
			relationshipInfoEdit.setText(n);
			relationshipInfoEdit.setSelection(n.length());
		} else {
			relationshipInfoEdit.setText("");
		}

		relationshipTypeText = (TextView)findViewById(R.id.tv_relationship_guanxi);
        relationshipTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddRelativeRecActivity.this, RelativeCodeList.class);
                startActivityForResult(i, REQUEST_ADD_LIST);
            }
        });
        
        View guardianView = findViewById(R.id.rl_guardian);
        guardianView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(AddRelativeRecActivity.this, GuardianList.class);
            	startActivityForResult(i, REQUEST_ADD_GUARDIAN);
            }
        });
        guardianText = (TextView) findViewById(R.id.tv_guardian);
        // rightType still holds its initial 0 at this point, so the write-right text shows until
        // the guardian picker returns.
        if (rightType == 1) {
        	guardianText.setText(R.string.str_relationshiplist_right_all);
        } else if (rightType == 0) {
        	guardianText.setText(R.string.str_relationshiplist_right_write);
        } else if (rightType == 2){
        	guardianText.setText(R.string.str_relationshiplist_right_read_only);
        }
	}
	
	@Override
	public void onRegisterMessageReceiver() {
		registerMessageReceiver("/baby/relative/add", new BTMessageLooper.OnMessageListener() {
			
			@Override
			public void onMessage(Message msg) {
				// The waiting dialog is dismissed for every reply on this path, before the id
				// check.
				dismissWaitingDialog();
				int requestId = msg.getData().getInt("requestId", 0);
				// Replies for another request, or replies that arrive when nothing is pending, are
				// dropped.
				if (AddRelativeRecActivity.this.requestId == 0 || AddRelativeRecActivity.this.requestId != requestId){
					return;
				}
				// Clearing the id lets confirm send again, whether the add succeeded or failed.
				AddRelativeRecActivity.this.requestId = 0;
				if (isMessageOK(msg)) {
					Intent data = new Intent();
					data.putExtra("uid", userId);
					// The result carries the uid so the caller knows which user was added.
					setResult(RESULT_OK, data);
					finish();
				} else {
					CommonUI.showError(AddRelativeRecActivity.this, msg.arg1);
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishPage();
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int id = v.getId();
			// Touches outside the edit box and btn_relationship hide the soft keyboard; returning
			// false lets the touched view still handle the event.
			if (id != R.id.et_relationship_info &&
					id != R.id.btn_relationship) {
				hideKeyboard(relationshipInfoEdit);
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Id 256 is the waiting dialog that showWaitingDialog opens and dismissWaitingDialog
			// closes.
			case 256: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.waiting));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dismissWaitingDialog();
						}

					});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}
	
	void dismissWaitingDialog() {
		// dismissDialog throws IllegalArgumentException when no dialog with this id was ever
		// shown; catching it lets callers dismiss without checking first.
		try {
			dismissDialog(256);
		} catch (IllegalArgumentException e) {
			
		}
	}
	void showWaitingDialog() {
		try {
			showDialog(256);
		} catch (Exception e) {
			
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
    		if (requestCode == REQUEST_ADD_LIST) {
    			if (data != null) {
    				String item = data.getStringExtra("select_relative_code");
    				String current_title = relationshipInfoEdit.getText().toString().trim();
    				// hasChanged is true only when the box holds text that differs from the
    				// previous relationship's default title, meaning the user typed their own; an
    				// empty box counts as unchanged, so it may be prefilled.
    				boolean hasChanged = false;
    				if (!TextUtils.isEmpty(current_title)) {
    					hasChanged = !current_title.equals(Utils.getTitleByRelationship(relationship));
    				}
    				// needClear marks a box that still holds the auto-filled title of a previous
    				// older relationship, so that title can be wiped if the new pick is a parent
    				// or the target is another user.
    				boolean needClear = false;
    				if (Utils.isOlder(relationship)
    						&& !TextUtils.isEmpty(current_title)
    						&& current_title.equals(Utils.getTitleByRelationship(relationship))) {
    					needClear = true;
    				}
    				// Example: a title that getRelationshipByTitle does not know returns a
    				// negative value, which becomes the custom code 1000 with customRelationship
    				// set.
    				relationship = Utils.getRelationshipByTitle(item);
    				if (relationship < 0) {
    					customRelationship = true;
    					relationship = 1000;
    				} else {
    					customRelationship = false;
    				}
    				relationshipTypeText.setText(item);
    				// Older relationships prefill the box with the picked title, unless the user
    				// had typed their own.
    				if (Utils.isOlder(relationship)) {
    					if (!hasChanged) {
    						relationshipInfoEdit.setText(item);
    						relationshipInfoEdit.setSelection(item.length());
    					}
    				} else if (item.equals(getString(R.string.str_dad)) || item.equals(getString(R.string.str_mom)) 
    						|| !isSelf) {
    					if (needClear)
    						relationshipInfoEdit.setText("");
    				} else {
    					// Otherwise the logged-in user's screen name is used; it is skipped when
    					// missing, empty or equal to the placeholder nickname string.
    					UserData userData = BTEngine.singleton().getUserMgr().getUserData();
    					if (userData != null && !TextUtils.isEmpty(userData.getScreenName())
    							&& !getString(R.string.str_account_info_nick_null).equals(userData.getScreenName())) {
    						if (!hasChanged) {
    							relationshipInfoEdit.setText(userData.getScreenName());
    							relationshipInfoEdit.setSelection(userData.getScreenName().length());
    						}
    					}
    				}
    			}
    		} else if (requestCode == REQUEST_ADD_GUARDIAN) {
    			if (data != null) {
    				String item = data.getStringExtra("select_guardian_item");
    				if (!TextUtils.isEmpty(item)) {
    					// An item that matches none of the three strings leaves rightType
    					// unchanged, but its text is still shown.
    					if (getResources().getString(R.string.str_relationshiplist_right_all).equals(item)) {
    						rightType = 1;
    					} else if (getResources().getString(R.string.str_relationshiplist_right_write).equals(item)) {
    						rightType = 0;
    					} else if (getResources().getString(R.string.str_relationshiplist_right_read_only).equals(item)) {
    						rightType = 2;
    					}
    					if (guardianText != null) {
    						guardianText.setText(item);
    					}
    				}
    			}
    		}
    	}
    }
	
	private void hideKeyboard(EditText relationshipInfoEdit) {
		if (relationshipInfoEdit != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(relationshipInfoEdit.getWindowToken(), 2);
		}
	}
	
	private void finishPage() {
		finish();
	}
	
	private void submitRelative(long uid) {
		String title = relationshipInfoEdit.getText().toString().trim();

		// Checks run in order: a relationship must be chosen first; an empty title is allowed only
		// for older relationships, which fall back to their default title.
		if (relationship < 0) {
			CommonUI.showTipInfo(this, R.string.error_relative_rec_no_relationship);
		} else if ((title == null || title.equals("")) && !Utils.isOlder(relationship)) {
			CommonUI.showTipInfo(this, R.string.error_add_relationship_nick);
		} else {
			if (title == null || title.equals("")) {
				title = Utils.getTitleByRelationship(relationship);
			}
			showWaitingDialog();
			Relative relative = new Relative();
			relative.setBID(babyId);
			relative.setRight(rightType);
			relative.setGuardian(false);
			relative.setRelationship(relationship);
			// Only the custom code carries a relationship name, read from the text shown in
			// relationshipTypeText; guardian is sent as false.
			if (relationship == 1000) {
				if (customRelationship) {
					CharSequence rsName = relationshipTypeText.getText();
					relative.setRsName(rsName.toString());
				} else {
					relative.setRsName(null);
				}
			}
			
			relative.setTitle(title);
			relative.setUID(uid);
			// The returned id is compared with the id in the reply message in
			// onRegisterMessageReceiver.
			requestId = BTEngine.singleton().getBabyMgr().addRelative(babyId, userId, relative);
		}
	}
}
