/*
 * Base activity that carries out actions described by BTUrl objects: starting intents, opening or
 * closing a web view, sharing to the "weixin" and "qq" targets, and picking photos or videos from
 * the cloud album. JavaScript callback names for pickers and shares are kept in mSelectJSCallback
 * and mJSCallback for subclasses. Asynchronous results, a finished share-image download or a
 * weixin result broadcast, become messages on mHandler and reach onHandleMsg. The broadcast
 * receiver is registered in onCreate and unregistered in onDestroy, where mHandler is also cleared
 * so late callbacks are dropped.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bravero.img.BTRect;
import com.bravero.webser.baby.api.BabyData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BabyMgr;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.ImageLoader;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.util.bturl.BTUrl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BTUrlBaseActivity extends AddPhotoBaseActivity {
	protected static final int MSG_DIMISS_AD            = 1;
	/**
	 * Sent after a share image download, with the loader error in arg1 and the share params in
	 * obj.
	 */
	protected static final int MSG_DIMISS_DLG           = 2;
	/**
	 * Sent when the weixin result broadcast arrives, with its result in arg1.
	 */
	protected static final int MSG_RECEIVE_SHARE_BROADCAST           = 3;

	/**
	 * Forwards every message to onHandleMsg, which is empty here, so subclasses override it to act
	 * on the MSG_ codes.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			onHandleMsg(msg);
		}
	};

	protected void onHandleMsg(Message msg) {
	}

	protected BTUrl mDestUrl;
	protected String mSelectJSCallback;
	protected String mJSCallback;
	protected BTRect mTouchRect;
	protected int mShowDuration;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerWeixinReceiver();
	}

	public void onDestroy() {
		super.onDestroy();

		unregisterWeixinReceiver();

		// Clearing queued messages and nulling the handler makes the null checks in the download
		// and broadcast callbacks drop results that arrive after destruction.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * Returns false only for null; any other url returns true even when no branch handles it.
	 * Checks run in order and the first match wins.
	 */
	protected boolean loadBTUrl(BTUrl btUrl) {
		if (btUrl == null)
			return false;
		if (btUrl.isIntentWithNoResult()) {
			String source = "";
			btUrl.startIntent(this, source);
		} else if (btUrl.isWebView()) {
			openWebView(btUrl.mParams.get("url"));
		} else if (btUrl.isCloseWeb()) {
			closeWebview();
		} else if (btUrl.isShare()) {
			share(btUrl.mParams, true, false);
		} else if ("module".equals(btUrl.mMode)) {
			// Module mode: "photoselect" reads the callback name from "cbfun" and a count, e.g. "
			// 3 " trims to 3; "videoselect" needs only the callback.
			Map<String, String> param = btUrl.mParams;
			String module = param.get("module");
			if ("photoselect".equals(module)) {
				String js = param.get("cbfun");
				String countStr = param.get("count");
				if (countStr != null) {
					countStr = countStr.trim();
				}

				// Defaults to 1 when "count" is absent, blank or not a number.
				int count = 1;
				if (!TextUtils.isEmpty(countStr)) {
					try {
						count = Integer.valueOf(countStr);
					} catch (NumberFormatException e) {
					}
				}
				selectPhoto(count, js);
			} else if ("videoselect".equals(module)) {
				String js = param.get("cbfun");
				selectVideo(js);
			}
		}
		return true;
	}

	protected void selectPhoto(int numToSelect, String jsCallBack) {
		mSelectJSCallback = jsCallBack;
		// Any count other than 1 turns on multiple selection; the callback name is kept for when
		// the picker returns.
		selectPhotoFromCloudAlbum(getLastViewBaby(), numToSelect, false, false, numToSelect != 1);
	}

	protected void selectVideo(String jsCallBack) {
		mSelectJSCallback = jsCallBack;
		selectVideoFromCloudAlbum(getLastViewBaby());
	}

	protected void openWebView(String url) {
		Intent intent = new Intent(this, Help.class);
		intent.putExtra("webview_url", url);
		startActivity(intent);
	}

	protected void closeWebview() {
	}

	/**
	 * Serialises the list as a JSON string array, e.g. a.jpg and b.jpg give ["a.jpg","b.jpg"];
	 * returns an empty string if Gson throws.
	 */
	protected String list2json(List<String> mediaList) {
		String photoCountJson = "";
		try {
			Type listType = new TypeToken<ArrayList<String>>() {
			}.getType();
			Gson gson = GsonUtil.createGson();
			photoCountJson = gson.toJson(mediaList, listType);
		} catch (Exception e) {
		}
		return photoCountJson;
	}

	/**
	 * Returns the last viewed baby when Utils.getBabyRight gives 1 for it, otherwise the first
	 * listed baby with a non-null id and right 1, otherwise 0.
	 */
	protected long getLastViewBaby() {
		BabyMgr babyMgr = BTEngine.singleton().getBabyMgr();
		long bid = BTEngine.singleton().getConfig().getLastViewBaby();
		BabyData ba = babyMgr.getBaby(bid);
		if (Utils.getBabyRight(ba) != 1) {
			List<BabyData> babies = babyMgr.getBabyList();
			if (babies != null && !babies.isEmpty()) {
				for (int i = 0; i < babies.size(); i++) {
					BabyData baby = babies.get(i);
					if (baby != null && baby.getBID() != null && Utils.getBabyRight(baby) == 1) {
						return baby.getBID();
					}
				}
			}
			return 0L;
		}
		return bid;
	}

	protected void share2weixinResult(boolean success) {

	}

	/**
	 * For "weixin" the image is looked up at a cache path derived from imgurl: with checkDown a
	 * missing file is downloaded first under the wait dialog, without it a missing file means
	 * sharing with no image. "qq" gets the raw imgurl; other modules do nothing.
	 */
	protected void share(Map<String, String> param, boolean checkDown, boolean jcExists) {
		if (param == null)
			return;
		String target = param.get("module");
		String imgUrl = param.get("imgurl");
		String filePath = imgUrl;
		boolean bShare = false;
		boolean download = false;
		if ("weixin".equals(target)) {
			bShare = true;
			filePath = buildImagePath(imgUrl);
			if (checkDown) {
				download = needDownloadImage(imgUrl);
			} else {
				File file = new File(filePath);
				if (!file.exists()) {
					filePath = null;
				}
			}
		}
		// The download result comes back as MSG_DIMISS_DLG carrying the same params, so a subclass
		// can hide the dialog and call share again with checkDown false.
		if (download) {
			showWaitDialog();
			downloadShareImage(param, imgUrl, filePath);
		} else if (bShare) {
			String title = param.get("title");
			String summary = param.get("summary");
			String webUrl = param.get("weburl");
			String extInfoUrl = param.get("extInfo");
			String scene = param.get("scene");
			String type = param.get("type");
			String js = param.get("cbfun");
			shareToWeixin(scene, type, title, summary, filePath, webUrl, extInfoUrl, js, jcExists);
		} else if ("qq".equals(target)) {
			String title = param.get("title");
			String summary = param.get("summary");
			String webUrl = param.get("weburl");
			String extInfoUrl = param.get("extInfo");
			String scene = param.get("scene");
			String type = param.get("type");
			String js = param.get("cbfun");
			shareToQq(scene, type, title, summary, filePath, webUrl, extInfoUrl, js, jcExists);
		}
	}

	protected void onQQShared(String cbfun, int platform) {

	}

	private void shareToQq(String scene, String type, String title, String summary,
						   String imgUrl, String webUrl, String extUrl, String cbfun, boolean jsExists) {
		AgencySNS.OnQQShareListener onQQShareListener = new AgencySNS.OnQQShareListener() {

			@Override
			public void onShare(int status, String errorInfo) {
				if (!TextUtils.isEmpty(cbfun))
					onQQShared(cbfun, status);
			}
		};
		// Scene "0" shares to QQ and "1" to Qzone with a one-image list; any other scene sends
		// nothing. The listener is passed only when jsExists is false and reports to onQQShared
		// only when a callback name exists.
		if ("0".equals(scene)) {
			BTEngine.singleton().getAgencySNS().shareToQQ2(this, webUrl, title, imgUrl, summary, extUrl, false, jsExists ? null : onQQShareListener);
		} else if ("1".equals(scene)) {//qzone
			ArrayList<String> imgUrlList = new ArrayList<String>();
			imgUrlList.add(imgUrl);
			BTEngine.singleton().getAgencySNS().shareToQzone2(this, title, webUrl, summary, extUrl,
					imgUrlList, jsExists ? null : onQQShareListener, false);
		}
	}

	private void shareToWeixin(String scene, String type, String title, String summary,
							   String imgUrl, String webUrl, String extUrl, String cbfun, boolean jcExists) {
		// The page's scene "0" maps to 1 for sendWebPageMessage and every other value to 0.
		int sene = "0".equals(scene) ? 1 : 0;
		// The callback name is kept for the weixin result broadcast unless jcExists is true.
		mJSCallback = jcExists ? null : cbfun;
		BTEngine.singleton().getAgencySNS().sendWebPageMessage(type, title, summary, extUrl, imgUrl, webUrl, sene, false);
	}

	/**
	 * True only when a cache path can be built and no file exists there yet.
	 */
	private boolean needDownloadImage(String imgUrl) {
		String filePath = buildImagePath(imgUrl);
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		File file = new File(filePath);
		if (file.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * The path is AD_SCREEN_DIR, a separator, the MD5 of the URL and the text from its last dot
	 * on, e.g. ".../pic.png" gives the hash plus ".png"; if MD5 is unavailable the raw URL
	 * replaces the hash and extension.
	 */
	private String buildImagePath(String imgUrl) {
		String imagePath;
		if (TextUtils.isEmpty(imgUrl)) {
			return null;
		}
		String extension = "";
		int index = imgUrl.lastIndexOf('.');
		if (index >= 0) {
			extension = imgUrl.substring(index);
		}
		imagePath = Config.AD_SCREEN_DIR + File.separator;
		try {
			MD5Digest md5Digest = new MD5Digest();
			imagePath += md5Digest.md5crypt(imgUrl);
			imagePath += extension;
		} catch (NoSuchAlgorithmException e) {
			imagePath += imgUrl;
		}
		return imagePath;
	}

	private void downloadShareImage(Map<String, String> params, String imgUrl, String filePath) {
		ImageLoader.OnLoadedListener loadedListener = new ImageLoader.OnLoadedListener() {

			@Override
			public void onProgress(String url, int process, int all) {

			}

			@Override
			public void onLoad(Object key, String url, int error, Bitmap bm) {
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(MSG_DIMISS_DLG);
					msg.arg1 = error;
					msg.obj = params;
					mHandler.sendMessage(msg);
				}
			}

		};
		BTEngine.singleton().getImageLoader().downloadFile(imgUrl, filePath,
				loadedListener);
	}

	//广播
	private BroadcastReceiver weixinResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            /* 获取传过来的数据 */
			int result = intent.getIntExtra("weixin_broadcast_result", R.string.errcode_unknown);
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(MSG_RECEIVE_SHARE_BROADCAST);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		}
	};

	private void registerWeixinReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("weixin_broadcast_action");
		registerReceiver(weixinResultReceiver, intentFilter);
	}

	private void unregisterWeixinReceiver() {
		unregisterReceiver(weixinResultReceiver);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Wait dialog: indeterminate and not cancelable by the user, so hideWaitDialog is how
			// it closes.
			case 256:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.waiting));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideWaitDialog();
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
	 * dismissDialog throws IllegalArgumentException when the dialog was never shown, so calling
	 * this with no wait in progress does nothing.
	 */
	protected void hideWaitDialog() {
		try {
			dismissDialog(256);
		} catch (IllegalArgumentException e) {

		}
	}

	/**
	 * Any exception from showDialog is ignored.
	 */
	protected void showWaitDialog() {
		try {
			showDialog(256);
		} catch (Exception e) {

		}
	}
}
