/*
 * Shows the account already tied to a verified phone number, with its avatar and name, and lets
 * the user either take that account or go another way. Extras read in initData pick one of two
 * modes, a plain login flow or a binding/modify flow, and the mode sets the labels and actions of
 * the two buttons. A button either starts a request through the user manager, whose outcome
 * arrives on the receivers registered in onRegisterMessageReceiver, or opens RegisterFinish, whose
 * OK result is passed straight back to the caller. The avatar comes from a cached file when one
 * exists or loads asynchronously through the image loader, with loadState and loadToken tracking
 * the pending load.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class AlreadyVertify extends LoginBaseActivity{

	private TextView userInfoView;
	private TextView bandView;
	private Button loginButton;
	private Button continueButton;
	private String avatarUrl;
	private String screenName;
	private String gender;
	private long uid;
	private String code;
	private String phone;
	/**
	 * Read from the "existPwd" extra with default 0; only the value 1 makes the login button
	 * continue binding directly instead of opening RegisterFinish.
	 */
	private int existPwd;
	/**
	 * Either this flag or isModify selects the binding mode; both false means the plain login
	 * mode.
	 */
	private boolean fromBanding;
	private boolean isModify;

	/**
	 * Avatar load progress: 0 before any load, 1 while a load or fallback is pending, 2 once a
	 * loaded bitmap was shown, 3 once a default picture was used; onAvatarLoaded acts only in
	 * state 1.
	 */
	private int loadState = 0;
	/**
	 * Listener of the pending image load, kept so the load can be cancelled with loadCancel when a
	 * cached file is found.
	 */
	private Object loadToken = null;

	/**
	 * Created on the main thread during construction, so posting to it moves image loader
	 * callbacks onto the UI thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.already_vertify);
		// Must run before the buttons and labels are set up, since their texts and click handlers
		// depend on fromBanding, isModify, phone and code.
		initData();
		userInfoView = (TextView)findViewById(R.id.tv_user_info);
		loginButton = (Button)findViewById(R.id.btn_login);
		bandView = (TextView)findViewById(R.id.tv_band);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fromBanding || isModify) {
					// When the account already has a password (existPwd 1), binding continues at
					// once with the phone and code through the user manager.
					if (existPwd == 1) {
						mState = 10;
						BTEngine.singleton().getUserMgr().continueBinding(code, phone, null, null, true);
					} else {
						// Otherwise RegisterFinish opens with flags marking a rebind from this
						// page; its OK result is handed back in onActivityResult.
						Intent intent = new Intent(AlreadyVertify.this, RegisterFinish.class);
						intent.putExtra("phone", phone);
						intent.putExtra("code", code);
						intent.putExtra("notme",true);
						intent.putExtra("ismodify",isModify);
						intent.putExtra("frombanding", fromBanding);
						intent.putExtra("rebind",true);
						startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_FINISH);
					}
				} else {
					mState = 1;
					// Clears any earlier cancel and keeps the request id; the login receiver
					// checks the cancel flag before closing the page.
					mLoginRequest.cancelled = false;
					mLoginRequest.requestId = BTEngine.singleton().getUserMgr().loginImmediately(phone, code);
				}
				// The wait dialog is shown on every branch and hidden by the message receivers.
				showWaitDialog();
			}
		});
		continueButton = (Button)findViewById(R.id.btn_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In binding mode this button backs out with RESULT_OK plus a "back" extra, the
				// same result as the back key and the title bar back, which sets it apart from the
				// plain RESULT_OK sent on success.
				if (fromBanding || isModify) {
					Intent i = new Intent();
					i.putExtra("back", true);
					setResult(Activity.RESULT_OK, i);
					finish();
				} else {
					// In login mode it starts a new registration for this phone, flagged "notme".
					Intent intent = new Intent(AlreadyVertify.this, RegisterFinish.class);
					intent.putExtra("phone", phone);
					intent.putExtra("code", code);
					intent.putExtra("notme",true);
					startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_REGISTER_FINISH);
				}
			}
		});
		if(!fromBanding && !isModify){
			bandView.setText(getResources().getString(R.string.str_already_band));
			loginButton.setText(getResources().getString(R.string.str_its_me_login));
			continueButton.setText(getResources().getString(R.string.str_not_me_continue));
		}else{
			bandView.setText(getResources().getString(R.string.str_already_banding_error));
			loginButton.setText(getResources().getString(R.string.str_continue_banding));
			continueButton.setText(getResources().getString(R.string.str_cancel));
		}
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.app_name);
		titleBar.setLeftTool(TitleBar.TOOL_BACK);
		titleBar.setOnBackListener(new TitleBar.OnBackListener() {
			@Override
			public void onBack(View v) {
				Intent i = new Intent();
				i.putExtra("back", true);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		// Uses the "avatar" extra, which loadAvatar accepts either as an http URL or as JSON
		// describing a FileData.
		loadAvatar(avatarUrl, uid, gender);
	}
	
	
	private void initData(){
		Intent intent = getIntent();
		if(intent != null){
			avatarUrl = intent.getStringExtra("avatar");
			screenName = intent.getStringExtra("screenName");
			gender = intent.getStringExtra("gender");
			uid = intent.getLongExtra("uid", 0);
			code = intent.getStringExtra("code");
			phone = intent.getStringExtra("phone");
			existPwd = intent.getIntExtra("existPwd", 0);
			fromBanding = intent.getBooleanExtra("frombanding", false);
			isModify = intent.getBooleanExtra("ismodify", false);
		}
	}

	@Override
	public void onRegisterMessageReceiver() {
		super.onRegisterMessageReceiver();
		// On success the login is logged to Flurry and RESULT_OK closes the page, unless the
		// request was cancelled meanwhile, in which case the config is marked logged out instead.
		registerMessageReceiver("/identification/phone/cert/code/login", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				hideWaitDialog();
				mLoginRequest.requestId = 0;
				mState = 0;
				if (isMessageOK(msg)) {
					if (!mLoginRequest.cancelled) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("Type", "qinbaobao account");
						Flurry.logEvent("Login successfully", map);
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						BTEngine.singleton().getConfig().setLogout(true);
					}
				} else {
					// Prefers the server's error text and falls back to the error code in arg1.
					if (!TextUtils.isEmpty(getErrorInfo(msg))) {
						CommonUI.showError(AlreadyVertify.this, getErrorInfo(msg));
					} else {
						CommonUI.showError(AlreadyVertify.this, msg.arg1);
					}
				}
			}
		});
		registerMessageReceiver("/identification/phone/rebind", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				Bundle data = msg.getData();
				// Only messages flagged isFromVertify belong to this page; other rebind results
				// leave the wait dialog and state untouched.
				boolean isFromVertifyPage = data.getBoolean("isFromVertify", false);
				if(isFromVertifyPage){
					hideWaitDialog();
					mState = 0;
					if (isMessageOK(msg)) {
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						if (!TextUtils.isEmpty(getErrorInfo(msg))) {
							CommonUI.showError(AlreadyVertify.this, getErrorInfo(msg));
						} else {
							CommonUI.showError(AlreadyVertify.this, msg.arg1);
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful RegisterFinish closes this page too, passing its result intent through
		// unchanged; other results keep the page open.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CommonUI.REQUEST_CODE_TO_REGISTER_FINISH) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	}
	
	private void loadAvatar(String userInfo, long uid, String gender){
		// No avatar: setting state 1 lets onAvatarLoaded apply the gender default and move to
		// state 3.
		if (TextUtils.isEmpty(userInfo)) {
			loadState = 1;
			onAvatarLoaded(0, null, gender);
			return ;
		}
		int width = getResources().getDimensionPixelSize(R.dimen.forum_user_head_width);
		int height = getResources().getDimensionPixelSize(R.dimen.forum_user_head_height);
		// Makes sure the cache directory exists before any path in it is used.
		File file = new File(Config.getSnsFilePath());
		if (!file.exists()) {
			file.mkdirs();
		}
		String imageUrl = null;
		String filePath = null;
		long fid = 0;
		// URL case: the cache name is the MD5 of uid followed by the URL; if hashing fails the
		// name is just the uid, e.g. uid 42 gives "42.jpg".
		if (userInfo.contains("http")) {
			imageUrl = userInfo;
			String md5Url = null;
			try {
				md5Url = new MD5Digest().md5crypt(uid + userInfo);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(md5Url)) {
				filePath = Config.getSnsFilePath() + File.separator + uid + ".jpg";
			} else {
				filePath = Config.getSnsFilePath() + File.separator + md5Url + ".jpg";
			}
		}else {
			// JSON case: if the text does not parse to FileData the method returns with the view
			// unchanged; otherwise the fid and the fit-in URL and local path from ImageUrlUtil are
			// used.
			Gson gson = GsonUtil.createGson();
			FileData snsFileData = null;
			try {
				snsFileData = gson.fromJson(userInfo, FileData.class);
			} catch (Exception e) {

			}
			if (snsFileData == null) {
				return ;
			}
			if (snsFileData.getFid() != null) {
				fid = snsFileData.getFid();
			}
			String[] path = ImageUrlUtil.getFitInImageUrl(snsFileData,
					width, height, true, true);
			if (path != null) {
				imageUrl = path[0];
				filePath = path[1];
			}
		}
		// Cached file: a pending download is cancelled and the file is decoded at once; a null
		// bitmap falls back to the gender default.
		if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
			if (loadState == 1) {
				BTEngine
						.singleton()
						.getImageLoader()
						.loadCancel(loadToken);
				loadToken = null;
			}
			try {
				if(userInfoView != null){
					Bitmap bitmap = Utils.loadFitOutBitmap(filePath, width, height, true);
					if (bitmap != null) {
						Drawable drawable = new BitmapDrawable(getResources(), Utils.getRoundCornerBitmap(bitmap, 7));
						setAvatarDrawable(drawable);
					}else if (!TextUtils.isEmpty(gender)){
						// Gender "m" gives the male default, any other non-empty value the female
						// one, and an empty value the male one.
						if ("m".equals(gender)) {
							setAvatarDrawable(getResources().getDrawable(R.drawable.ic_relative_default_m));
						}else {
							setAvatarDrawable(getResources().getDrawable(R.drawable.ic_relative_default_f));
						}
					}else {
						setAvatarDrawable(getResources().getDrawable(R.drawable.ic_relative_default_m));
					}
				}
			} catch (OutOfMemoryException e) {
				e.printStackTrace();
			}
		}else if (!TextUtils.isEmpty(filePath)) {
			// No cached file yet: the loader result is posted through handler so onAvatarLoaded
			// runs on the main thread.
			ImageLoader.OnLoadedListener loadListen = new ImageLoader.OnLoadedListener() {

				@Override
				public void onProgress(String imageUrl, int progress,
						int progressMax) {
				}

				@Override
				public void onLoad(Object key, final String imageUrl,
						final int state, final Bitmap bm) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onAvatarLoaded(state, bm, gender);
							}
						});
					}
				}

			};
			BTEngine.singleton().getImageLoader().getBitmapFitOut(filePath, imageUrl, width, height, fid, loadListen,
					loadListen);
			// Recording state 1 arms onAvatarLoaded, which ignores callbacks in any other state.
			loadState = 1;
			loadToken = loadListen;
		}
	}
	
	/**
	 * Acts once per load: it shows the bitmap with rounded corners (radius argument 7), or the
	 * gender default when no bitmap came, then leaves state 1 so later callbacks are ignored.
	 */
	private void onAvatarLoaded(int state, Bitmap bm, String gender) {
		if (loadState == 1) {
			loadToken = null;
			if (bm != null) {
				try {
					if (userInfoView != null) {
						Drawable drawable = new BitmapDrawable(getResources(), Utils.getRoundCornerBitmap(bm, 7));
						setAvatarDrawable(drawable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadState = 2;
			} else {
				if (userInfoView != null) {
					if (!TextUtils.isEmpty(gender)) {
						if ("m".equals(gender)) {
							setAvatarDrawable(getResources().getDrawable(R.drawable.ic_relative_default_m));
						}else {
							setAvatarDrawable(getResources().getDrawable(R.drawable.ic_relative_default_f));
						}
					}else {
						setAvatarDrawable(getResources().getDrawable(R.drawable.ic_relative_default_m));
					}
				}
				loadState = 3;
			}
		}
	}


	/**
	 * Puts the drawable above the text and writes the screen name, so the name appears only once
	 * an avatar or default is set.
	 */
	private void setAvatarDrawable(Drawable drawable) {
		userInfoView.setCompoundDrawablesWithIntrinsicBounds(
				null, drawable, null, null);
		userInfoView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.user_info_avator_padding));
		userInfoView.setText(screenName);
	}

	/**
	 * The back key gives the same RESULT_OK with a "back" extra as the title bar back button.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("back", true);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
