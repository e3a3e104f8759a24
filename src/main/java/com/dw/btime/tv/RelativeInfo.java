/*
 * Shows one relative of a baby, chosen by the "bid" and "uid" intent extras, and lets the viewer
 * open, edit or remove that relative depending on rights read from the baby and relative records.
 * onCreate builds the screen and starts either a profile fetch (when viewing oneself) or an avatar
 * load. Replies arrive through the receivers registered in onRegisterMessageReceiver. Deletion
 * runs as a chain: confirmDelete asks for consent, removeRelative sends the request, a successful
 * removal triggers an invite-code reset, and only that reset's reply closes the screen with
 * RESULT_OK. loadAvatar and onAvatarLoaded share headLoadState and loadingToken so a pending
 * download can be cancelled when a cached file turns up.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.baby.api.Relative;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;

public class RelativeInfo extends BaseActivity implements View.OnClickListener {

	private Relative relative;
	private long babyId = 0;
	private long userId = 0;
	private TextView relationView;
	private TextView nickView;
	private TextView personInfoView;
	private ImageView headView;
	private View guardianLayout;
	private TextView guardianView;
	private TextView managerTipsView;
	private TitleBar titleBar;
	private String gender;
	/**
	 * Avatar state: 1 while a download is pending or the empty-avatar path runs, 2 after a loaded
	 * bitmap is shown, 3 after falling back to a default icon; onAvatarLoaded acts only in state
	 * 1.
	 */
	private int headLoadState = 0;
	/**
	 * The listener handed to the image loader, kept as the token for loadCancel when a cached file
	 * makes the pending download unnecessary.
	 */
	private Object loadingToken = null;
	/**
	 * Set when the edit screen returns RESULT_OK, so exitWithResult reports the change to the
	 * caller.
	 */
	private boolean modified = false;
	private boolean fromPrivacy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		babyId = intent.getLongExtra("bid", 0);
		userId = intent.getLongExtra("uid", 0);
		fromPrivacy = intent.getBooleanExtra("from_privacy", false);
		// Without a cached relative record there is nothing to show, so the screen finishes right
		// after the tip.
		relative = BTEngine.singleton().getBabyMgr().getRelative(babyId, userId);
		if(relative == null){
			CommonUI.showTipInfo(this,R.string.relative_no_exist);
			finish();
		}else{
			BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
			int right = Utils.getRelativeRight(relative);
			boolean isMe = false;
			UserData userData;
			// Comparing with the signed-in UID decides which user-data cache is read; isMe also
			// drives the visibility rules and the avatar path below.
			if(BTEngine.singleton().getUserMgr().getUID()==userId){
				isMe = true;
				userData = BTEngine.singleton().getUserMgr().getMyUserData();
			}else{
				userData = BTEngine.singleton().getUserMgr().getUserDataByUID(userId);
			}
			if (userData != null) {
				gender = userData.getGender();
			}
			// Admin means the baby's right value is 1; a missing baby record counts as non-admin.
			boolean isAdmin = false;
			if(baby==null){
				isAdmin = false;
			}else {
				if(Utils.getBabyRight(baby)==1){
					isAdmin = true;
				}
			}

			setContentView(R.layout.relative_info);
			titleBar = (TitleBar) findViewById(R.id.title_bar);
			titleBar.setTitle(R.string.str_relationshiplist_rela);
			titleBar.setLeftTool(TitleBar.TOOL_BACK);
			titleBar.setOnBackListener(new TitleBar.OnBackListener() {
				@Override
				public void onBack(View v) {
					exitWithResult();
				}
			});
			View deleteLayout = findViewById(R.id.ll_delete);
			deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int right = Utils.getRelativeRight(relative);
					confirmDelete(relative.getTitle(),right);
				}
			});
			relationView = (TextView)findViewById(R.id.tv_relation);
			nickView = (TextView)findViewById(R.id.tv_nick);
			personInfoView = (TextView)findViewById(R.id.tv_person_info);
			personInfoView.setOnClickListener(this);
			headView = (ImageView)findViewById(R.id.tv_person_head);
			managerTipsView = (TextView)findViewById(R.id.tv_manager_tips);
			guardianLayout = findViewById(R.id.guardian);
			guardianView = (TextView)findViewById(R.id.tv_guardian);

			// The four isAdmin/isMe combinations are checked one by one: viewing oneself hides the
			// delete row, and a non-admin viewing someone else sees the rights and delete rows
			// only if the viewer's own relative record has right 1.
			if(isAdmin && isMe){
				guardianLayout.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.GONE);
			}
			if(isAdmin && !isMe){
				guardianLayout.setVisibility(View.VISIBLE);
			}
			if(!isAdmin && isMe) {
				if (right == 1) {
					guardianLayout.setVisibility(View.VISIBLE);
				}else{
					guardianLayout.setVisibility(View.INVISIBLE);
				}
				deleteLayout.setVisibility(View.GONE);
			}
			if(!isAdmin && !isMe){
				Relative relative = BTEngine.singleton().getBabyMgr().getRelative(babyId,BTEngine.singleton().getUserMgr().getUID());
				if(relative!=null&&Utils.getRelativeRight(relative) == 1){
					guardianLayout.setVisibility(View.VISIBLE);
				}else{
					guardianLayout.setVisibility(View.INVISIBLE);
					deleteLayout.setVisibility(View.GONE);
				}
			}
			// Opening from the privacy screen hides deletion whatever the rules above decided.
			if(fromPrivacy){
				deleteLayout.setVisibility(View.GONE);
			}
			// A right value other than 0, 1 or 2 leaves the layout's default text and tips
			// visibility.
			if(right == 1){
				guardianView.setText(R.string.str_relationshiplist_right_all);
				managerTipsView.setVisibility(View.VISIBLE);
			}else if(right == 0){
				guardianView.setText(R.string.str_relationshiplist_right_write);
				managerTipsView.setVisibility(View.GONE);
			}else if(right == 2){
				guardianView.setText(R.string.str_relationshiplist_right_read_only);
				managerTipsView.setVisibility(View.GONE);
			}


			if (!TextUtils.isEmpty(relative.getTitle())) {
				nickView.setText(relative.getTitle());
			}
			if (relative.getRelationship() != null) {
				// Relationship 1000 prefers the custom name rsName and falls back to the generic
				// title when that name is empty; a null relationship leaves the label untouched.
				if (relative.getRelationship() == 1000) {
					if (!TextUtils.isEmpty(relative.getRsName())) {
						relationView.setText(relative.getRsName());
					} else {
						relationView.setText(Utils.getTitleByRelationship(relative.getRelationship()));
					}
				} else {
					relationView.setText(Utils.getTitleByRelationship(relative.getRelationship()));
				}
			}

			// Editing is offered to admins and to a user viewing themselves, but not from the
			// privacy screen; the edit screen's reply is handled in onActivityResult.
			if((isAdmin || isMe) && !fromPrivacy){
				titleBar.setRightTool(TitleBar.TOOL_MODIFY);
				titleBar.setOnModifyListener(new TitleBar.OnModifyListener() {

					@Override
					public void onModify(View v) {
						Intent intent = new Intent(RelativeInfo.this, AddRelationship.class);
						intent.putExtra("bid", babyId);
						intent.putExtra("uid", userId);
						intent.putExtra("is_modify_relative", true);
						startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_ADD_RELATIVE);
					}
				});
			}

			// For oneself the person-info entry stays disabled and greyed until the
			// "/user/profile/get" reply arrives, and the avatar is loaded from that reply instead
			// of from the relative record.
			if(isMe){
				personInfoView.setEnabled(false);
				int color = getResources().getColor(R.color.textcolor_person_info_unenable);
				personInfoView.setTextColor(color);
				BTEngine.singleton().getUserMgr().getProfile(userId);
			}else{
				loadAvatar(relative.getAvatar(),userId);
			}
		}
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back goes through exitWithResult so an edit made here is still reported; the method
		// returns false, reporting the event as not consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exitWithResult();
		}
		return false;

	}

	/**
	 * A relative whose right is 1 cannot be deleted here, so only a tip is shown. Otherwise a
	 * confirmation dialog embeds the title, or an empty string when there is none.
	 */
	private void confirmDelete(String title,int right) {
		if(right == 1){
			CommonUI.showTipInfo(RelativeInfo.this,R.string.str_relative_delete_tip);
		}else{
			String msg;
			if(TextUtils.isEmpty(title)){
				msg = getResources().getString(R.string.str_add_relationship_del,"");
			}else {
				msg = getResources().getString(R.string.str_add_relationship_del,title);
			}
			BTDialog.showCommonDialog(this, getResources().getString(R.string.str_prompt),
					msg,
					null, true, getResources().getString(R.string.str_ok),
					getResources().getString(R.string.str_cancel), new BTDialog.OnDlgClickListener() {
						@Override
						public void onPositiveClick() {
							// The progress dialog stays up until the remove reply fails or the
							// invite-code reset reply arrives.
							BTEngine.singleton().getBabyMgr().removeRelative(babyId, relative, true);
							showProgress();
						}

						@Override
						public void onNegativeClick() {

						}
					});
		}
	}

	@Override
	public void onRegisterMessageReceiver() {
		registerMessageReceiver("/user/profile/get", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				// On failure the person-info entry stays disabled.
				if (!isMessageOK(msg)) {
					CommonUI.showError(RelativeInfo.this, msg.arg1);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int color = getResources().getColor(R.color.textcolor_person_info_enable);
							personInfoView.setTextColor(color);
							personInfoView.setEnabled(true);
						}
					});

					// User data is re-read after the fetch so the avatar comes from the fresh
					// profile.
					UserData user = null;
					if (userId == BTEngine.singleton().getUserMgr().getUID()) {
						user = BTEngine.singleton().getUserMgr().getMyUserData();
					} else {
						user = BTEngine.singleton().getUserMgr().getUserDataByUID(userId);
					}
					if (user != null) {
						loadAvatar(user.getAvatar(), userId);
					}
				}
			}
		});
		registerMessageReceiver("/baby/relative/remove", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				// A successful removal does not finish the screen yet; it starts an invite-code
				// reset whose reply, handled below, closes it.
				if (isMessageOK(msg)) {
					BTEngine.singleton().getBabyMgr().resetInviteCode(babyId);
				} else {
					hideProgress();
					// A server-supplied error text takes precedence over the message chosen by the
					// error code in arg1.
					if (!TextUtils.isEmpty(getErrorInfo(msg))) {
						CommonUI.showError(RelativeInfo.this, getErrorInfo(msg));
					} else {
						CommonUI.showError(RelativeInfo.this, msg.arg1);
					}
				}
			}
		});


		registerMessageReceiver("/baby/invitation/code/reset", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				// This is the last step of deletion, so the progress dialog is dismissed on either
				// outcome.
				hideProgress();
				if (isMessageOK(msg)) {
					CommonUI.showTipInfo(RelativeInfo.this, R.string.str_delete_succeed);
					setResult(RESULT_OK);
					RelativeInfo.this.finish();
				} else {
					CommonUI.showError(RelativeInfo.this, msg.arg1);
				}
			}
		});
	}

	/**
	 * avatarData is either a URL (any value containing "http") or a JSON FileData record; an empty
	 * value skips loading and shows the default icon through onAvatarLoaded.
	 */
	private void loadAvatar(String avatarData,long uid){
		if(!TextUtils.isEmpty(avatarData)) {
			String fileFullPath = "";
			String fileUrl = "";
			long fid = 0;
			final int cornerRadius = 7;
			int imageSize = getResources().getDimensionPixelSize(R.dimen.settings_person_head_width);
			// The cache directory is created up front so a downloaded file has a place to land.
			File dir = new File(Config.getSnsFilePath());
			if(!dir.exists()){
				dir.mkdirs();
			}
			if (avatarData.contains("http")) {
				String md5 = null;
				try {
					// The cache name hashes uid followed by the URL, so for uid 42 the file is
					// md5("42"+url)+".jpg" and a changed URL gives a new file; if hashing fails
					// the name falls back to "42.jpg".
					md5 = new MD5Digest().md5crypt(uid + avatarData);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(md5)) {
					fileFullPath = Config.getSnsFilePath() + File.separator + uid + ".jpg";
				} else {
					fileFullPath = Config.getSnsFilePath() + File.separator + md5 + ".jpg";
				}
				fileUrl = avatarData;
			} else {
				Gson gson = GsonUtil.createGson();
				FileData fileData = null;
				try {
					// Malformed JSON is swallowed and leaves fileData null, which abandons the
					// load.
					fileData = gson.fromJson(avatarData, FileData.class);
				} catch (Exception e) {
				}

				if (fileData == null) {
					return;
				} else {
					// A missing fid stays 0 when passed to the image loader.
					if (fileData.getFid() != null) {
						fid = fileData.getFid();
					}
					String[] avatarNames = ImageUrlUtil.getFitInImageUrl(fileData, imageSize, imageSize, true, true);
					if (avatarNames != null) {
						//index 0为大图名字
						fileUrl = avatarNames[0];
						//index 1为小图文件名
						fileFullPath = avatarNames[1];
					}
				}
			}

			// An empty path, as when getFitInImageUrl returns null, loads nothing and headView
			// keeps its current image.
			if (!TextUtils.isEmpty(fileFullPath)) {
				File file = new File(fileFullPath);
				// A cached file is decoded right away on this thread; a download still pending
				// from an earlier call is cancelled first.
				if (file.exists()) {
					if(headLoadState == 1){
						BTEngine.singleton().getImageLoader().loadCancel(loadingToken);
						loadingToken = null;
					}
					//default icon for load failed
					try {
						if(headView != null){
							Bitmap bitmap = Utils.loadFitOutBitmap(fileFullPath, imageSize, imageSize, true);
							if (bitmap != null) {
								headView.setImageBitmap(Utils.getRoundCornerBitmap(bitmap, cornerRadius));
							} else {
								// Gender "m" or an empty gender gives the male default icon; any
								// other non-empty value gives the female one.
								if (!TextUtils.isEmpty(gender)) {
									if("m".equals(gender)){
										headView.setImageResource(R.drawable.ic_relative_default_m);
									}else{
										headView.setImageResource(R.drawable.ic_relative_default_f);
									}
								} else {
									headView.setImageResource(R.drawable.ic_relative_default_m);
								}
							}
						}
					} catch (OutOfMemoryException e) {
						e.printStackTrace();
					}
				} else if (!TextUtils.isEmpty(fileFullPath)){
					ImageLoader.OnLoadedListener onLoadedListener = new ImageLoader.OnLoadedListener() {
						@Override
						public void onProgress(String url, int size, int position) {

						}

						@Override
						public void onLoad(Object token,final String path, final int width, final Bitmap bmp) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onAvatarLoaded(width, bmp);
								}
							});
						}
					};
					// The same listener object is passed as both callback arguments; its onLoad
					// posts the result to the UI thread before onAvatarLoaded runs.
					BTEngine.singleton().getImageLoader().getBitmapFitOut(fileFullPath, fileUrl, imageSize, imageSize, fid,
							onLoadedListener, onLoadedListener);
					// onAvatarLoaded handles the result only while headLoadState is 1, which is
					// set here together with the token.
					headLoadState = 1;
					loadingToken = onLoadedListener;
				}
			}
		}else {
			headLoadState = 1;
			onAvatarLoaded(0, null);
		}
	}

	/**
	 * requestId receives the loaded width and is not read; a null bitmap selects the gender-based
	 * default icon.
	 */
	private void onAvatarLoaded(int requestId, Bitmap bmp) {
		if(headLoadState == 1){
			loadingToken = null;
			if(bmp != null){
				try {
					if(headView != null){
						headView.setImageBitmap(Utils.getRoundCornerBitmap(bmp, 7));
					}
				} catch (OutOfMemoryException e) {
					e.printStackTrace();
				}
				headLoadState = 2;
			}else{
				if(headView != null){
					if (!TextUtils.isEmpty(gender)) {
						if("m".equals(gender)){
							headView.setImageResource(R.drawable.ic_relative_default_m);
						}else{
							headView.setImageResource(R.drawable.ic_relative_default_f);
						}
					} else {
						headView.setImageResource(R.drawable.ic_relative_default_m);
					}
				}
				headLoadState = 3;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private void exitWithResult(){
		if (modified) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
		// Dialog id 256 is the progress dialog used by showProgress and hideProgress; cancelling
		// it with back also goes through hideProgress.
		case 256:
			dlg = new ProgressDialog(this);
			((ProgressDialog) dlg).setMessage(getString(R.string.waiting));
			((ProgressDialog) dlg).setIndeterminate(true);
			((ProgressDialog) dlg).setCancelable(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					hideProgress();
				}
			});
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	/**
	 * dismissDialog throws IllegalArgumentException when the dialog was never shown; ignoring it
	 * lets failure paths call this unconditionally.
	 */
	void hideProgress(){
		try{
			dismissDialog(256);
		} catch(IllegalArgumentException e){
		}
	}

	void showProgress(){
		try{
			showDialog(256);
		}catch(Exception e){
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_person_info:
                Intent intent = new Intent(this,PersonInfo.class);
                intent.putExtra("uid", userId);
                startActivityForResult(intent,CommonUI.REQUEST_CODE_PERSON_INFO);
                    break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            // After the person-info screen returns OK, the avatar is reloaded from the config's
            // user record.
            if(requestCode==CommonUI.REQUEST_CODE_PERSON_INFO){
                UserData userData = BTEngine.singleton().getConfig().getUser();
                if(userData!=null){
                    loadAvatar(userData.getAvatar(),userId);
                }
			}else if(requestCode == CommonUI.REQUEST_CODE_TO_ADD_RELATIVE){
				// Any OK result from the edit screen counts as a change to report on exit.
				modified = true;
				relative = BTEngine.singleton().getBabyMgr().getRelative(babyId, userId);
				// If the relative or the baby no longer exists, the screen closes with RESULT_OK
				// so the caller refreshes.
				if(relative == null){
					setResult(RESULT_OK);
					finish();
				}else{
					BabyData baby = BTEngine.singleton().getBabyMgr().getBaby(babyId);
					if(baby==null){
						setResult(RESULT_OK);
						finish();
						return;
					}
					int right = Utils.getRelativeRight(relative);
					boolean isAdmin = false;
					if(baby!=null && Utils.getBabyRight(baby) == 1){
						isAdmin = true;
					}
					boolean isMe = BTEngine.singleton().getUserMgr().getUID() == userId;

					// Same visibility rules as onCreate, except the delete row is not touched
					// here.
					if(isAdmin && isMe){
						guardianLayout.setVisibility(View.VISIBLE);
					}
					if(isAdmin && !isMe){
						guardianLayout.setVisibility(View.VISIBLE);
					}
					if(!isAdmin && isMe) {
						if (right == 1) {
							guardianLayout.setVisibility(View.VISIBLE);
						}else{
							guardianLayout.setVisibility(View.INVISIBLE);
						}
					}
					if(!isAdmin && !isMe){
						Relative relative = BTEngine.singleton().getBabyMgr().getRelative(babyId,BTEngine.singleton().getUserMgr().getUID());
						if(relative!=null&&Utils.getRelativeRight(relative) == 1){
							guardianLayout.setVisibility(View.VISIBLE);
						}else{
							guardianLayout.setVisibility(View.INVISIBLE);
						}
					}
					if(right == 1){
						guardianView.setText(R.string.str_relationshiplist_right_all);
						managerTipsView.setVisibility(View.VISIBLE);
					}else if(right == 0){
						guardianView.setText(R.string.str_relationshiplist_right_write);
						managerTipsView.setVisibility(View.GONE);
					}else if(right == 2){
						guardianView.setText(R.string.str_relationshiplist_right_read_only);
						managerTipsView.setVisibility(View.GONE);
					}


					if (!TextUtils.isEmpty(relative.getTitle())) {
						nickView.setText(relative.getTitle());
					}
					if (relative.getRelationship() != null) {
						if (relative.getRelationship() == 1000) {
							if (!TextUtils.isEmpty(relative.getRsName())) {
								relationView.setText(relative.getRsName());
							} else {
								relationView.setText(Utils.getTitleByRelationship(relative.getRelationship()));
							}
						} else {
							relationView.setText(Utils.getTitleByRelationship(relative.getRelationship()));
						}
					}
					// A viewer who is neither admin nor the relative gets -1 passed to
					// setRightTool in place of the edit tool.
					if(!isAdmin && !isMe){
						titleBar.setRightTool(-1);
					}
				}
			}
        }
    }
}
