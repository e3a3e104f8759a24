/*
 * Shows the current version, a help link, a disclaimer link and a manual update check. The update
 * click sends a version check for the video clipper when it is installed, otherwise for the TV
 * app. The reply on "/commons/app/update" is matched to one of the two stored request ids. A video
 * reply records videoUpdateAvailable and, if there is no video update, chains a TV check, so the
 * TV reply can keep the icon on when only the video app is behind. InstallReceiver, registered in
 * onCreate and unregistered in onDestroy, refreshes the stored video version and the icon when the
 * app list changes.
 */
package com.dw.btime.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.commons.api.AppVersionRes;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.UpdateVersionItem;
import com.dw.btime.util.Utils;

public class About extends BaseActivity {
	private ImageView updateIcon;
	/**
	 * Ids of the pending version checks; 0 means none was sent, which is why replies carrying
	 * requestId 0 are ignored.
	 */
	private long tvVersionRequestId = 0;
	private long videoVersionRequestId = 0;
	private InstallReceiver installReceiver;
	/**
	 * Set by the video clipper check; lets a later TV check keep the update icon on even when the
	 * TV app itself is current.
	 */
	private boolean videoUpdateAvailable = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		registerInstallReceiver();
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setBackgroundColor(getResources().getColor(R.color.title_bar_bg));
		titleBar.setTitle("");
		titleBar.setLeftTool(TitleBar.TOOL_BACK);
		titleBar.setOnBackListener(new TitleBar.OnBackListener() {
			@Override
			public void onBack(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		Resources res = getResources();
		tvVersion.setText(res.getString(R.string.str_cur_version, "V" + BTEngine.singleton().getConfig().getVersionName()));
		View viewUpdate = findViewById(R.id.view_update);
		TextView tvHelp = (TextView) findViewById(R.id.tv_help);
		tvHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Flurry.logEvent("Help Center");
				Intent intent = new Intent(About.this, Help.class);
				intent.putExtra("webview_url", "https://help.example/app/help.html");
				intent.putExtra("webview_action", 0);
				startActivity(intent);

			}

		});
		// On channel 1009 the update row is hidden and the help row takes the standalone
		// background and padding.
		if (Utils.getChannel(this) == 1009) {
			viewUpdate.setVisibility(View.GONE);
			tvHelp.setBackgroundResource(R.drawable.btn_settings_alone);
			tvHelp.setPadding(getResources().getDimensionPixelSize(R.dimen.setting_padding_left), 0,
					getResources().getDimensionPixelSize(R.dimen.setting_padding_right), 0);
		}
		TextView tvUpdate = (TextView) findViewById(R.id.tv_update);
		tvUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Flurry.logEvent("Check version");
				CommonUI.showTipInfo(About.this, R.string.str_settings_update_info_1);
				// Each click sends one check: for the video clipper when it is installed,
				// otherwise for the TV app; the video reply then triggers the TV check itself.
				if (Utils.checkApkExist(About.this, "com.dw.videoclipper"))  {
					videoVersionRequestId = BTEngine.singleton().getCommonMgr().checkAppVersion("btve.android", BTEngine.singleton().getConfig().getVideoVersionCode());
				} else {
					tvVersionRequestId = BTEngine.singleton().getCommonMgr().checkAppVersion("btime.android.tv", BTEngine.singleton().getConfig().getVersionCode());
				}
			}

		});
		updateIcon = (ImageView) findViewById(R.id.iv_update_icon);
		if (Utils.hasNewVersion(this)) {
			setUpdateIconVisible(true);
		} else {
			setUpdateIconVisible(false);
		}
		TextView disclaimer = (TextView) findViewById(R.id.tv_disclaimer);
		disclaimer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(About.this,Policy.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Hiding uses GONE; visibility is only changed when it differs, and nothing happens before
	 * updateIcon is found.
	 */
	private void setUpdateIconVisible(boolean visible) {
		if (updateIcon != null) {
			if (visible) {
				if (updateIcon.getVisibility() == View.INVISIBLE ||
						updateIcon.getVisibility() == View.GONE) {
					updateIcon.setVisibility(View.VISIBLE);
				}
			} else {
				if (updateIcon.getVisibility() == View.VISIBLE) {
					updateIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterInstallReceiver();
	}
	
	@Override
	public void onRegisterMessageReceiver() {
		registerMessageReceiver("/commons/app/update", new BTMessageLooper.OnMessageListener() {
			@Override
			public void onMessage(Message msg) {
				Bundle bundle = msg.getData();
				int requestId = bundle.getInt("requestId", 0);
				if (requestId != 0) {
					if (requestId == tvVersionRequestId) {
						// A reply with code 1008 is handled like an OK one.
						if (isMessageOK(msg) || msg.arg1 == 1008) {
							AppVersionRes res = (AppVersionRes)msg.obj;
							// Any differing version code counts as new, not only a higher one: a
							// local code of 52 and a server code of 50 still show the download
							// dialog.
							if (res != null && res.getVersionCode() != null &&
									res.getVersionCode().intValue() != BTEngine.singleton().getConfig().getVersionCode()) {
								//有新版本
								setUpdateIconVisible(true);
								CommonUI.showDownloadDlg(About.this, res.getDownloadUrl(), res.getDes(), false);
							} else {
								// No TV update, but a pending video update keeps the icon on and
								// suppresses the no-new-version tip.
								if (videoUpdateAvailable) {
									setUpdateIconVisible(true);
								} else {
									//没有新版本
									setUpdateIconVisible(false);
									CommonUI.showTipInfo(About.this, R.string.str_settings_update_info_2);
								}
							}
						} else {
							CommonUI.showError(About.this, msg.arg1);
						}
					} else if (requestId == videoVersionRequestId) {
						if (isMessageOK(msg) || msg.arg1 == 1008) {
							AppVersionRes res = (AppVersionRes)msg.obj;
							if (res != null && res.getVersionCode() != null &&
									res.getVersionCode().intValue() != BTEngine.singleton().getConfig().getVideoVersionCode()) {
								//有新版本
								videoUpdateAvailable = true;
								CommonUI.showDownloadDlg(About.this, res.getDownloadUrl(), res.getDes(), true);
							} else {
								videoUpdateAvailable = false;
							}
						}
						// Runs after every video reply, OK or not; when no video update is known,
						// the TV check is sent next so its reply decides the icon and any tip.
						if (videoUpdateAvailable) {
							setUpdateIconVisible(true);
						} else {
							tvVersionRequestId = BTEngine.singleton().getCommonMgr().checkAppVersion("btime.android.tv", BTEngine.singleton().getConfig().getVersionCode());
						}
					}
				}
			}
		});
	}
	
	private static final String ACTION_APPLIST_CHANGED = "action_applist_changed";
	private static final String PACKAGE_VIDEOCLIPPER = "com.dw.videoclipper";
	private void registerInstallReceiver() {
		installReceiver = new InstallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_APPLIST_CHANGED);
		registerReceiver(installReceiver, filter);
	}
	
	/**
	 * The null check and reset make a second call harmless.
	 */
	private void unregisterInstallReceiver() {
		if (installReceiver != null) {
			unregisterReceiver(installReceiver);
			installReceiver = null;
		}
	}
	
	public class InstallReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(ACTION_APPLIST_CHANGED.equals(intent.getAction())){
				if (intent != null) {
					String packageName = intent.getStringExtra("package_name");
					if (PACKAGE_VIDEOCLIPPER.equals(packageName)) {
						PackageInfo pi = null;
						try {
							pi = context.getPackageManager().getPackageInfo(PACKAGE_VIDEOCLIPPER, 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						// A NameNotFoundException leaves pi null, so nothing is stored when the
						// package is not installed.
						if (pi != null) {
							Config cfg = BTEngine.singleton().getConfig();
							cfg.setVideoVersionCode(pi.versionCode);
							UpdateVersionItem updateVersionItem = BTEngine.singleton().getConfig().getVideoVersionItem();
							// Clears the stored new-version flag once the installed code reaches
							// the last known one: last 30 with installed 30 clears it, installed
							// 29 keeps it; the icon is recomputed only in that case.
							if (updateVersionItem != null && 
									updateVersionItem.getLastVersionCode() <= pi.versionCode) {
								updateVersionItem.setHasNewVersion(false);
								cfg.setVideoVersionItem(updateVersionItem);
								if (Utils.hasNewVersion(About.this)) {
									setUpdateIconVisible(true);
								} else {
									setUpdateIconVisible(false);
								}
							}
						}
					}
				}
			}
		}

	}

}
