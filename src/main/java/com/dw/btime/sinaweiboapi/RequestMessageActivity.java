/*
 * Receives the result of a Weibo share, shows a matching tip and closes. Both onCreate and
 * onNewIntent hand their intent to the share API with this activity as the callback, and the API
 * then calls onResponse. If the engine has no share API, nothing is handled and the activity stays
 * open.
 */
package com.dw.btime.sinaweiboapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;

/**
 * 接收微博分享结果，提示用户后关闭。
 */
public class RequestMessageActivity extends Activity implements IWeiboHandler.Response {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWeiboShareAPI weiboAPI = BTEngine.singleton().getAgencySNS().getIWeiboShareAPI();
		if(weiboAPI != null)
			weiboAPI.handleWeiboResponse(getIntent(), this);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IWeiboShareAPI weiboAPI = BTEngine.singleton().getAgencySNS().getIWeiboShareAPI();
		if(weiboAPI != null)
			weiboAPI.handleWeiboResponse(intent,this);
    }
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		int hintResId = 0;
		// Codes 0, 1 and 2 map to the success, cancel and failure tips; any other code leaves
		// hintResId at 0, which is passed to showTipInfo unchanged.
		switch (baseResp.errCode) {
		case 0:
			hintResId = R.string.str_share_succeed;
			break;
		case 1:
			hintResId = R.string.str_cancel_share;
			break;
		case 2:
			hintResId = R.string.str_share_failed;
			break;
		}
		BTEngine.singleton().getConfig().setLockScreenShow(true);
		CommonUI.showTipInfo(RequestMessageActivity.this, hintResId);
		finish();
	}

}
