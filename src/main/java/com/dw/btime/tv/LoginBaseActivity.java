/*
 * Base activity for the app's login screens: it owns a shared wait dialog and runs Sina and QQ
 * sign-in through BTEngine's AgencySNS. An auth call stores mRememberMe and clears mAuthComplete;
 * the listener posts to mHandler, and loginWithSina/loginWithQQ then store the token, uid and auth
 * time, show the dialog and fetch the SNS profile. Once the profile arrives, loginWithSns builds
 * an SnsAccount and calls loginBySns unless the cancel flag in mLoginRequest was set. WeiXin
 * results arrive as a broadcast whose receiver is registered in onCreate and unregistered in
 * onDestroy. updateProfile later copies missing profile fields from mSNSUserInfo on a worker
 * thread.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bravero.webser.user.api.SnsAccount;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.util.Utils;
import com.dw.btime.util.provinces.ProvinceUtils;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class LoginBaseActivity extends BaseActivity {
    protected static final int DLG_WAITING = 0x100;
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_LOGIN = 1;
    protected static final int STATE_RESET = 2;
    protected static final int STATE_VERIFY = 3;
    protected static final int STATE_AUTH = 4;
    protected static final int STATE_REGISTER = 5;
    protected static final int STATE_LOGIN_SNS = 7;
    protected static final int STATE_ACQUIRE_CODE = 8;
    protected static final int STATE_VERTIFY_CODE = 9;
    protected static final int STATE_REBIND = 10;
    protected static final int STATE_VALIDATE = 11;
    /**重置密码后的直接登录*/
    protected static final int STATE_RESTEPWD_LOGIN = 12;
    protected static final int STATE_UPDATE = 13;

    protected Handler mHandler = new Handler();
    /**
     * Current step of the login flow; onPrepareDialog uses it to decide whether the wait dialog
     * can be cancelled, and the cancel listener uses it to pick which request to cancel.
     */
    protected int mState = STATE_IDLE;
    protected RequestPair mLoginRequest = new RequestPair();
    protected RequestPair mAuthRequest = new RequestPair();
    protected RequestPair mVerifyRequest = new RequestPair();
    protected RequestPair mRegisterRequest = new RequestPair();
    /**
     * Set by the first accepted auth callback so that further callbacks for the same attempt start
     * no second login; each auth method clears it.
     */
    protected boolean mAuthComplete;
    protected String mSNSToken;
    protected String mSNSExpires;
    protected String mSNSUid;
    /**
     * Time in milliseconds when the token was received; loginWithSns adds the token's lifetime to
     * it to get the expiry date.
     */
    protected long mAuthTime;
    /**
     * Set from the isRegist argument of every auth method and passed on as the flag to loginBySns.
     */
    private boolean mRememberMe = false;
    protected Utils.SNSUserInfo mSNSUserInfo;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        registerWeixinReceiver();
	}


    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DLG_WAITING is built here; any other id is left to the superclass.
        Dialog dlg;
        switch (id) {
            case DLG_WAITING: {
                ProgressDialog dlgProgress = new ProgressDialog(this);
                dlg = dlgProgress;
                dlgProgress.setMessage(getString(R.string.waiting));
                dlgProgress.setIndeterminate(true);
                // This setting is replaced on every show, because onPrepareDialog sets
                // cancellability again from mState.
                dlgProgress.setCancelable(false);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during verify, login or register also stops that request
                        // through its manager; in any other state only the dialog closes, and the
                        // state always returns to STATE_IDLE.
                        hideWaitDialog();
                        if (mState == STATE_VERIFY) {
                            cancelVerify();
                        } else if (mState == STATE_LOGIN) {
                            cancelLogin();
                        } else if (mState == STATE_REGISTER) {
                            cancelRegister();
                        }
                        mState = STATE_IDLE;
                    }
                });
            }
            break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_WAITING: {
                // The dialog is locked during SNS login, reset, code, rebind, validate,
                // password-reset login and update steps; idle, login, verify, auth and register
                // leave it cancellable.
                if (mState == STATE_RESET || mState == STATE_LOGIN_SNS || mState == STATE_ACQUIRE_CODE ||
                        mState == STATE_VERTIFY_CODE || mState == STATE_REBIND || mState == STATE_VALIDATE
                        || mState == STATE_RESTEPWD_LOGIN || mState == STATE_UPDATE) {
                    dialog.setCancelable(false);
                } else {
                    dialog.setCancelable(true);
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        unregisterWeixinReceiver();
        super.onDestroy();
    }

	protected void hideWaitDialog() {
        // dismissDialog throws IllegalArgumentException if the dialog was never shown through
        // showDialog, so this method can be called whether or not it is up.
        try {
            dismissDialog(DLG_WAITING);
        } catch (IllegalArgumentException e) {
        }
	}
	
	protected void showWaitDialog() {
        try {
            showDialog(DLG_WAITING);
        } catch (Exception ex) {
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request and result code pair, the Tencent login data is passed to AgencySNS's
        // Tencent listener before the general result handling below.
        if (requestCode == 10100 &&
                resultCode == 10101) {
            AgencySNS agency = BTEngine.singleton().getAgencySNS();
            agency.getTencent().handleLoginData(data, agency.getTencentUiListener());
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The Sina SSO handler and the Tencent object each get the result in their own try block,
        // so an exception from one does not stop the other.
        try {
            SsoHandler ssoHandler = BTEngine.singleton().getAgencySNS().getSsoHandler();
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        } catch (Exception e) {}

        try {
            Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
            if (tencent != null) {
                tencent.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {}
	}
	
	protected void authFromSina(boolean isRegist, final int snsType) {
        mRememberMe = isRegist;
		mAuthComplete = false;
		BTEngine.singleton().getAgencySNS().authFromSina(this, true, snsType, new AgencySNS.OnSinaAuthListener() {
			@Override
			public void onAuth(int responseCode, final String accessToken,
					final String expiresIn, final String userId) {
				// Only a zero response code is treated as success; the login work is posted to
				// mHandler so it runs on the thread that created the activity.
				if (responseCode == 0 && !mAuthComplete) {
					mAuthComplete = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loginWithSina(accessToken, expiresIn, userId, snsType);
						}
					});
				}
			}
		});
	}

    protected void authFromQQ(boolean isRegist, final int snsType) {
        mRememberMe = isRegist;
        mAuthComplete = false;
        BTEngine.singleton().getAgencySNS().authFromQQ(this, true, snsType, new AgencySNS.onQQAuthListener() {
            @Override
            public void onAuth(final String accessToken, final String expiresIn, final String userId, final String errMsg) {
                // Success needs an empty errMsg and a non-empty token, expiry and uid; a partial
                // result is dropped and shows no message.
                if (TextUtils.isEmpty(errMsg)) {
                    if (!mAuthComplete) {
                        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn) && !TextUtils.isEmpty(userId)) {
                            mAuthComplete = true;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loginWithQQ(accessToken, expiresIn, userId, snsType);
                                }
                            });
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(errMsg)) {
                        // The error text is posted to mHandler so the tip is shown on the
                        // activity's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CommonUI.showTipInfo(LoginBaseActivity.this, errMsg);
                            }
                        });
                    }
                }
            }
        });
    }

    protected void authFromWeiXin(boolean isRegist) {
        mRememberMe = isRegist;
        mAuthComplete = false;
        BTEngine.singleton().getAgencySNS().authFromWeiXin(this);
    }

    private BroadcastReceiver mWeixinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the result defaults to errcode_unknown, so only an explicit
            // success value goes on; a missing code becomes -1.
            int result = intent.getIntExtra("weixin_broadcast_result", R.string.errcode_unknown);
            if (result == R.string.errcode_success) {
                int code  = intent.getIntExtra("weixin_auth_code", -1);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleWeixinCode(code);
                    }
                });
            }
        }
    };

    private void handleWeixinCode(int code) {

    }

	
	private void loginWithSina(String token, String expiresIn, String userId, int snsType) {
		mState = STATE_LOGIN_SNS;
		// The request id is zeroed and the cancel flag cleared so that a cancel from the wait
		// dialog during the profile fetch marks this attempt, and the fetch callback can see it.
		mLoginRequest.requestId = 0;
		mLoginRequest.cancelled = false;
		mSNSToken = token;
		mSNSExpires = expiresIn;
		mAuthTime = System.currentTimeMillis();
		mSNSUid = userId;
		showWaitDialog();
		fetchSinaUserInfo(snsType);
	}
	
	private void loginWithSns(int snsType) {
		mState = STATE_LOGIN_SNS;
		mLoginRequest.cancelled = false;
		SnsAccount account = new SnsAccount();
		// The screen name is only set when the fetched profile has one; otherwise the account is
		// sent without it.
		if (mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.screen_name)) {
			account.setScreenName(mSNSUserInfo.screen_name);
		}
		account.setSnsToken(mSNSToken);
		account.setSnsType(snsType);
		account.setSnsUid(mSNSUid);
		// The lifetime is given in seconds and mAuthTime in milliseconds; for example, auth at
		// 1,000,000 ms with expiresIn "7200" gives 1,000,000 + 7,200,000 = 8,200,000 ms. A null or
		// non-numeric value makes Long.parseLong throw NumberFormatException.
		long expires = mAuthTime + Long.parseLong(mSNSExpires)
				* 1000;
        account.setExpireDate(new Date(expires));
		// Both branches pass the current value of mRememberMe as the second argument, and the
		// returned id is kept so cancelLogin can cancel it.
		if (mRememberMe) {
			mLoginRequest.requestId = BTEngine.singleton().getUserMgr()
					.loginBySns(account, true);
		} else {
			mLoginRequest.requestId = BTEngine.singleton().getUserMgr()
					.loginBySns(account, false);
		}
	}
	
	private void fetchSinaUserInfo(int snsType) {
		BTEngine.singleton()
				.getAgencySNS()
				.getSinaUserInfo(mSNSUid, snsType,
						new AgencySNS.OnSinaGetUserInfoListener() {
							@Override
							public void onGetUserInfo(int responseCode,
									Utils.SNSUserInfo userInfo) {
								// The profile is accepted only when its uid matches the stored
								// mSNSUid; any other response just closes the wait dialog.
								if (responseCode == 0 && userInfo != null && mSNSUid != null
										&& mSNSUid.equals(userInfo.uid)) {
									mSNSUserInfo = userInfo;
									if (!mLoginRequest.cancelled) {
										// The Sina path always logs in with SNS type 1, whatever
										// snsType was passed to the fetch.
										loginWithSns(1);
									} else {
										hideWaitDialog();
									}
								} else {
									hideWaitDialog();
								}
							}
						});
	}

    private void loginWithQQ(String token, String expiresIn, String userId, int snsType) {
        mState = STATE_LOGIN_SNS;
        mLoginRequest.requestId = 0;
        mLoginRequest.cancelled = false;
        mSNSToken = token;
        mSNSExpires = expiresIn;
        mSNSUid = userId;
        mAuthTime = System.currentTimeMillis();
        showWaitDialog();
        fetchQQUserInfo(snsType);
    }

    private void fetchQQUserInfo(int snsType) {
        BTEngine.singleton().getAgencySNS().getQQUserInfo(
                snsType, new AgencySNS.onQQGetUserInfoListener() {
                    @Override
                    public void onGetUserInfo(Utils.SNSUserInfo userInfo, String errorMsg) {
                        // A null profile ends the attempt, showing the error text if there is one;
                        // otherwise login goes on with SNS type 2 unless the user cancelled.
                        if (null == userInfo) {
                            if (!TextUtils.isEmpty(errorMsg))
                                CommonUI.showTipInfo(LoginBaseActivity.this, errorMsg);
                            hideWaitDialog();
                        } else {
                            mSNSUserInfo = userInfo;
                            if (!mLoginRequest.cancelled) {
                                loginWithSns(2);
                            } else {
                                hideWaitDialog();
                            }
                        }
                    }
                }
        );
    }

	protected void cancelLogin() {
		// The id is zeroed and cancelled set, so a profile fetch that finishes later skips
		// loginBySns and only hides the dialog.
		BTEngine.singleton().getUserMgr()
				.cancelRequest(mLoginRequest.requestId);
		mLoginRequest.requestId = 0;
		mLoginRequest.cancelled = true;
	}

    protected void cancelVerify() {
        // Verify and register requests are cancelled through the baby manager, while login
        // requests go through the user manager.
        BTEngine.singleton().getBabyMgr()
                .cancelRequest(mVerifyRequest.requestId);
        mVerifyRequest.requestId = 0;
        mVerifyRequest.cancelled = true;
    }

    protected void cancelRegister() {
        BTEngine.singleton().getBabyMgr()
                .cancelRequest(mRegisterRequest.requestId);
        mRegisterRequest.requestId = 0;
        mRegisterRequest.cancelled = true;
    }

    protected void updateProfile(final int source) {
        // Runs on a separate thread; userData starts empty and holds only the fields chosen below
        // plus the UID, and that partial object is sent to updateProFile.
        new Thread("updateProfile") {
            public void run() {
                //如果无头像，性别，地址，则update
                UserData userData = new UserData();
                UserData user = BTEngine.singleton().getUserMgr().getMyUserData();
                if (user != null) {
                    // With a stored profile, a field is only filled when it is blank there; a
                    // gender of "n" also counts as blank.
                    if (TextUtils.isEmpty(user.getAvatar()) && mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.avatar)) {
                        userData.setAvatar(mSNSUserInfo.avatar);
                    }
                    if ((TextUtils.isEmpty(user.getGender()) || "n".equals(user.getGender())) && mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.gender)) {
                        userData.setGender(mSNSUserInfo.gender);
                    }
                    //注意location的解析, 只有没有设置location才用snsuserinfo
                    if (TextUtils.isEmpty(user.getLocation()) && mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.location)) {
                        String address = mSNSUserInfo.location;
                        if (!TextUtils.isEmpty(address)) {
                            // The location is split on spaces, with the first word as province and
                            // the second as city; for example, a single word gives that word as
                            // province and an empty city.
                            String[] addres = address.split(" ");
                            if (addres != null) {
                                String pro = addres.length > 0 ? addres[0] : "";
                                String city = addres.length > 1 ? addres[1] : "";
                                int[] pvs = getProvinceIds(pro, city);
                                if (pvs != null) {
                                    // A negative id means no match in the province table, so that
                                    // field is left unset; the raw location text is still stored.
                                    if (pvs[0] >= 0) {
                                        userData.setProvince(String.valueOf(pvs[0]));
                                    }
                                    if (pvs[1] >= 0) {
                                        userData.setCity(String.valueOf(pvs[1]));
                                    }
                                }
                            }
                        }
                        userData.setLocation(mSNSUserInfo.location);
                    }
                    userData.setUID(BTEngine.singleton().getUserMgr().getUID());
                } else {
                    // With no stored profile, avatar and gender are taken from the SNS profile
                    // whenever present, but the location is used only when source is 1.
                    if (mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.avatar)) {
                        userData.setAvatar(mSNSUserInfo.avatar);
                    }
                    if (mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.gender)) {
                        userData.setGender(mSNSUserInfo.gender);
                    }
                    userData.setUID(BTEngine.singleton().getUserMgr().getUID());
                    if (source == 1) {
                         if (mSNSUserInfo != null && !TextUtils.isEmpty(mSNSUserInfo.location)) {
                            String address = mSNSUserInfo.location;
                            if (!TextUtils.isEmpty(address)) {
                                String[] addres = address.split(" ");
                                if (addres != null) {
                                    String pro = addres.length > 0 ? addres[0] : "";
                                    String city = addres.length > 1 ? addres[1] : "";
                                    int[] pvs = getProvinceIds(pro, city);
                                    if (pvs != null) {
                                        if (pvs[0] >= 0) {
                                            userData.setProvince(String.valueOf(pvs[0]));
                                        }
                                        if (pvs[1] >= 0) {
                                            userData.setCity(String.valueOf(pvs[1]));
                                        }
                                    }
                                }
                            }
                            userData.setLocation(mSNSUserInfo.location);
                        }
                    }
                }
                BTEngine.singleton().getUserMgr().updateProFile(userData, false, false);
            }
        }.start();
    }

    //解析省市
    private int[] getProvinceIds(String province, String city) {
        // Looks up the pair in the provinces.xml asset; on an IOException the method returns null,
        // which callers check before indexing.
        int[] pvs = null;
        InputStream inputStream = null;
        try {
            inputStream = getResources().getAssets().open("provinces.xml");
            pvs = ProvinceUtils.getProvinceIdByString(inputStream, province, city);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not parsing succeeded, and errors while
            // closing are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return pvs;
    }
    private void registerWeixinReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("weixin_broadcast_action");
        // Registered in onCreate and unregistered in onDestroy, so WeiXin results are only
        // received while this activity exists.
        registerReceiver(mWeixinReceiver, filter);
    }

    private void unregisterWeixinReceiver() {
        unregisterReceiver(mWeixinReceiver);
    }

	/**
	 * Pairs a manager request id with a cancel flag; an id of 0 means no request is pending, and
	 * the SNS callbacks read cancelled to decide whether to go on.
	 */
	public static class RequestPair {
		int requestId = 0;
		boolean cancelled = false;
		boolean useSavedLogin = false;
		int type = 0;
		int state = 0;

		RequestPair() {}
	}
}
