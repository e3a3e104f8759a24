/*
 * Screen for completing an account by signing in through Sina or QQ, or by opening registration.
 * onCreate registers this activity with the engine's AgencySNS as its listener and receiver, and
 * onDestroy unregisters it. The buttons start the inherited authFromSina/authFromQQ flow. The
 * result comes back through onLoginDone, which resets the inherited login state, copies the stored
 * SNS account into auth info and updates the profile of new users. A registration result arrives
 * through onActivityResult. Both paths end either in unregisterWeixinReceiver, which opens
 * MainTabActivity and finishes this screen, or in setting the logout flag when the request was
 * cancelled.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bravero.webser.user.api.LoginRes;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.QQAccount;
import com.dw.btime.engine.QQAuthInfo;
import com.dw.btime.engine.SinaAccount;
import com.dw.btime.engine.SinaAuthInfo;
import com.dw.btime.util.Utils;

import java.util.HashMap;

public class PerAccountInfo  extends LoginBaseActivity
implements AgencySNS.onSnsLoginListener{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Defaults to false. When the caller passes true, no back tool is installed, so the title
        // bar offers no way to leave this screen.
        boolean fromTimeLineOrNot = getIntent().getBooleanExtra("from_timeline",false);
        // Registers this activity with AgencySNS; the matching unRegPerAccMessageReceiver call in
        // onDestroy must stay, or the engine keeps a reference after the activity is gone.
        BTEngine.singleton().getAgencySNS().onPerAccountMessageReceiver(this);
        BTEngine.singleton().getAgencySNS().setPerAccSnsListener(this);
        setContentView(R.layout.improve_account_info);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_account_info_improve);
        if(!fromTimeLineOrNot){
            titleBar.setLeftTool(TitleBar.TOOL_BACK);
            titleBar.setOnBackListener(new TitleBar.OnBackListener() {
                @Override
                public void onBack(View v) {
                    finish();
                }
                
            });
        }
        findViewById(R.id.btn_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event with From=login before starting the Sina authorization.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("From", "login");
                Flurry.logEvent("Login with sina weibo",
                        params);
                authFromSina(true,1);
            }
        });
        findViewById(R.id.btn_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("From", "login");
                Flurry.logEvent("Login with tenxun qq",
                        params);
                authFromQQ(true,1);
            }
        });
        ((TextView)findViewById(R.id.tv_register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PerAccountInfo.this, RegisterNew.class);
                i.putExtra("not_from_login", true);
                // The result is matched on CommonUI.REQUEST_CODE_REGISTER in onActivityResult.
                startActivityForResult(i, CommonUI.REQUEST_CODE_REGISTER);
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        BTEngine.singleton().getAgencySNS().unRegPerAccMessageReceiver(this);
    }
    @Override
    public void onRegisterMessageReceiver() {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful returns are handled; a cancelled or failed registration leaves this
        // screen as it is.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case CommonUI.REQUEST_CODE_REGISTER:
                    registerWeixinReceiver();
                    break;
            }
        }
    }
    private void registerWeixinReceiver() {
        // A registration that was not cancelled moves on to the main tab; a cancelled one only
        // sets the logout flag and stays here.
        if (!mRegisterRequest.cancelled) {
            unregisterWeixinReceiver();
        } else {
            BTEngine.singleton().getConfig().setLogout(true);
        }
    }
     private void unregisterWeixinReceiver() {
         // Clears the token-invalid flag before leaving. CLEAR_TOP reuses an existing
         // MainTabActivity and drops the activities above it, and finish removes this screen too.
         BTEngine.singleton().getConfig().setTokenInvalid(false);
         Intent i = new Intent(this, MainTabActivity.class);
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(i);
         finish();
     }
    @Override
    public void onLoginDone(Message msg) {
        // The wait dialog and the state fields are reset before the result is examined, so a new
        // attempt can start after either success or error.
        hideWaitDialog();
        mState = 0;
        mLoginRequest.state = 0;
        if (isMessageOK(msg)) {
            if(!mLoginRequest.cancelled){
                HashMap<String, String> params = new HashMap<String, String>();
                int loginType = BTEngine.singleton().getConfig().getLoginType();
                Flurry.logEvent("Login successfully",
                        params);
                Config config = BTEngine.singleton().getConfig();
                // Login type 1 copies the stored SinaAccount token, expiry, auth time and uid into
                // a new SinaAuthInfo, but only when Utils.getSinaState() is 1 and an account
                // exists; type 2 does the same for QQ with the open id.
                if (loginType == 1) {
                    params.put("Type", "sina weibo");
                    if (Utils.getSinaState() == 1) {
                        SinaAccount sina = config.getSinaAccount();
                        if (sina != null) {
                            SinaAuthInfo sinaAuthInfo = new SinaAuthInfo();
                            sinaAuthInfo.setToken(sina.getToken());
                            sinaAuthInfo.setExpires(sina.getExpires());
                            sinaAuthInfo.setAuthTime(sina.getAuthTime());
                            sinaAuthInfo.setSnsUid(sina.getSnsUid());
                            config.setSinaAuthInfo(sinaAuthInfo);
                        }
                    }
                } else if (loginType == 2) {
                    params.put("Type",
                            "tenxun qq");
                    if (Utils.getTencentState() == 1) {
                        QQAccount qq = config.getQQAccount();
                        if (qq != null) {
                            QQAuthInfo qqAuthInfo = new QQAuthInfo();
                            qqAuthInfo.setToken(qq.getToken());
                            qqAuthInfo.setExpires(qq.getExpires());
                            qqAuthInfo.setAuthTime(qq.getAuthTime());
                            qqAuthInfo.setOpenId(qq.getOpenId());
                            config.setQQAuthInfo(qqAuthInfo);
                        }
                    }
                }
                // msg.obj carries the LoginRes; when it is null the new-user check is skipped and
                // navigation still happens.
                LoginRes res = (LoginRes) msg.obj;
                if(null != res){
                    // Only a new user triggers updateProfile, which gets the same login type read
                    // above.
                    if (res.isNewUser()) {
                        updateProfile(loginType);
                    }
                }
                unregisterWeixinReceiver();
            }else{
                // A login that finished after being cancelled is not used; only the logout flag is
                // set.
                BTEngine.singleton().getConfig().setLogout(true);
            }

        }else if (isMessageError(msg)) {
            // The error code travels in arg1 and is passed on to CommonUI for display.
            CommonUI.showError(this, msg.arg1);
        }
    }
}
