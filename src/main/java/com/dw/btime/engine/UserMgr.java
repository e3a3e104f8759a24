package com.dw.btime.engine;

import android.os.Bundle;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileDataRes;
import com.bravero.webser.identification.api.IdentUserDataRes;
import com.bravero.webser.identification.api.IdentValidationCodeRes;
import com.bravero.webser.user.api.LoginRes;
import com.bravero.webser.user.api.SnsAccount;
import com.bravero.webser.user.api.UserData;
import com.bravero.webser.user.api.UserDataRes;
import com.dw.btime.util.Utils;

import java.util.HashMap;

/**
 * The signed-in user of this device: signing in and out, registering, the account's phone, email,
 * password and profile. Each call returns its request id; the answer reaches the screens
 * registered on its API path.
 */
public class UserMgr extends BaseMgr {
    /** Profiles of other users, by UID, as last fetched. */
    private final HashMap<Long, UserData> mUsers = new HashMap<Long, UserData>();

    public UserMgr() {
        super("RPC-UserMgr");
    }

    public long getUID() {
        return BTEngine.singleton().getConfig().getUID();
    }

    /** Forgets the user signed in on this device; the device keeps its session token. */
    public void resetDevice() {
        BTEngine.singleton().getConfig().setUID(0);
        BTEngine.singleton().getBabyMgr().clear();
    }

    /** The signed-in user's data, or null when no one signed in through an account. */
    public UserData getMyUserData() {
        return BTEngine.singleton().getConfig().getUser();
    }

    public UserData getUserData() {
        return getMyUserData();
    }

    public synchronized UserData getUserDataByUID(long uid) {
        return mUsers.get(uid);
    }

    private synchronized void putUserData(UserData user) {
        mUsers.put(user.getUID(), user);
    }

    /** The device's token now stands for the user (loginType 0 for an own account, else the SNS). */
    private void signedIn(Object obj, int loginType) {
        UserData user = obj != null ? ((LoginRes) obj).getUserData() : null;
        if (user != null && user.getUID() != null) {
            Config config = BTEngine.singleton().getConfig();
            config.setUser(user);
            config.setLoginType(loginType);
            config.setLogout(false);
            config.setUID(user.getUID());
        }
    }

    /** The user and the device's token are forgotten; the device signs in again from the start. */
    private void signedOut() {
        BTEngine.singleton().getConfig().setUser(null);
        BTEngine.singleton().getConfig().setToken(null);
        resetDevice();
    }

    private void updated(Object obj) {
        UserData user = obj != null ? ((UserDataRes) obj).getUserData() : null;
        if (user != null) {
            BTEngine.singleton().getConfig().setUser(user);
        }
    }

    // ---- signing in ----

    /**
     * Creates the account (phone or email, password, screen name) and signs it in. code is the
     * phone's verification code when it was not checked before; notFromLogin and login are as the
     * screens pass them, the server signs the new account in either way.
     */
    public int register(UserData user, boolean notFromLogin, boolean login, String code) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        return mRPCClient.runPost("/user/reg", params, user, LoginRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    signedIn(obj, 0);
                }
            }
        });
    }

    /** Checks the phone number before a code is sent to it. */
    public int validatePhoneFromServer(String phone) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        return mRPCClient.runGet("/identification/phone/validate", params, CommonRes.class, null, null);
    }

    /**
     * Has a code sent to the phone; type is an IIdentification.VALIDATION_PHONE_ value. The answer
     * says whether the phone has an account; isFromValidate marks a resend from the code screen.
     */
    public int acquireVertifyCode(String phone, boolean isFromValidate, int type) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("type", type);
        Bundle extra = new Bundle();
        extra.putBoolean("isFromValidate", isFromValidate);
        return mRPCClient.runGet("/identification/phone/cert/code/send", params, IdentValidationCodeRes.class, null, extra);
    }

    /** Checks the code sent to the phone; the answer holds the phone's account, if it has one. */
    public int checkVertifyCode(String phone, String code) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("code", code);
        return mRPCClient.runGet("/identification/phone/cert/code/check", params, IdentUserDataRes.class, null, null);
    }

    /** Signs in the phone's account with the code sent to it. */
    public int loginImmediately(String phone, String code) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("code", code);
        return mRPCClient.runPost("/identification/phone/cert/code/login", params, null, LoginRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    signedIn(obj, 0);
                }
            }
        });
    }

    /** A new password for the phone's account, by the code sent to it; the account signs in. */
    public int resetPwdandLogin(String phone, String code, String pwd, String pwdRepeat) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("pwd", pwd);
        return mRPCClient.runPost("/identification/phone/pwdreset/login", params, null, LoginRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    signedIn(obj, 0);
                }
            }
        });
    }

    /** Signs in with a Sina (1) or QQ (2) account the user authorized. */
    public int loginBySns(final SnsAccount account, boolean isRegist) {
        return mRPCClient.runPost("/user/login/sns", null, account, LoginRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    signedIn(obj, account.getSnsType());
                }
            }
        });
    }

    /** Checks the signed-in user's password (phone or email as username). */
    public int verifyAccount(String username, String pwd) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("pwd", pwd);
        return mRPCClient.runPost("/user/verify", params, null, CommonRes.class, null);
    }

    /**
     * Ends the device's session on the server; then the user and token are forgotten. force: they
     * are forgotten even when the server refuses.
     */
    public int logout(final boolean force) {
        return mRPCClient.runPost("/user/logout", null, null, CommonRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0 || force) {
                    signedOut();
                }
            }
        });
    }

    /** Ends every session of the user, this device's too. */
    public int logoutAllDevice() {
        return mRPCClient.runPost("/user/logout/all/devices", null, null, CommonRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    signedOut();
                }
            }
        });
    }

    // ---- password ----

    /** Answers 0 when the account has a password, 2016 when it has none. */
    public int hasPwd(UserData user) {
        return mRPCClient.runGet("/user/has/pwd", null, CommonRes.class, null, null);
    }

    /** old: the current password, null when the account has none yet. */
    public int changePwd(String old, String pwd) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("oldPwd", old);
        params.put("newPwd", pwd);
        return mRPCClient.runPost("/user/password/change", params, null, CommonRes.class, null);
    }

    /** Has a new password sent to the phone or the email of a forgotten account. */
    public int resetPwd(String phone, String email) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("email", email);
        return mRPCClient.runPost("/user/pwd/reset", params, null, CommonRes.class, null);
    }

    // ---- profile, phone and email ----

    /** The user's profile from the server; the signed-in user's replaces the stored one. */
    public int getProfile(final long uid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uid);
        return mRPCClient.runGet("/user/profile/get", params, UserDataRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0 && obj != null && ((UserDataRes) obj).getUserData() != null) {
                    if (uid == getUID()) {
                        updated(obj);
                    } else {
                        putUserData(((UserDataRes) obj).getUserData());
                    }
                }
            }
        }, null);
    }

    /**
     * Stores the fields set in user; the stored user becomes the server's answer. isFromValidate
     * marks the update that binds a checked phone; withPwd is as the screens pass it.
     */
    public int updateProFile(UserData user, boolean withPwd, boolean isFromValidate) {
        return mRPCClient.runPost("/user/profile/update", null, user, UserDataRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    updated(obj);
                }
            }
        }.flag("isFromValidate", isFromValidate));
    }

    /** Binds the phone, by the code sent to it, to this account (taking it from another one). */
    public int continueBinding(String code, String phone, String pwd, String pwdRepeat, boolean isFromVertify) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("pwd", pwd);
        return mRPCClient.runPost("/identification/phone/rebind", params, null, UserDataRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    updated(obj);
                }
            }
        }.flag("isFromVertify", isFromVertify));
    }

    /** Binds the email; an account without a password gets 2016 unless one is given. */
    public int emailBinding(String email, String pwd, String pwdRepeat, boolean isFromEmailBinding) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("pwd", pwd);
        return mRPCClient.runPost("/identification/email/rebind", params, null, UserDataRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                if (rc == 0) {
                    updated(obj);
                }
            }
        }.flag("isFromEmailBinding", isFromEmailBinding));
    }

    public int unBindPhone() {
        return mRPCClient.runPost("/user/unbind/phone", null, null, CommonRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                UserData user = getMyUserData();
                if (rc == 0 && user != null) {
                    user.setPhone(null);
                    BTEngine.singleton().getConfig().setUser(user);
                }
            }
        });
    }

    public int unBindEmail() {
        return mRPCClient.runPost("/user/unbind/email", null, null, CommonRes.class, new Answer() {
            @Override
            public void onResponse(int what, int rc, Object obj) {
                UserData user = getMyUserData();
                if (rc == 0 && user != null) {
                    user.setEmail(null);
                    BTEngine.singleton().getConfig().setUser(user);
                }
            }
        });
    }

    // ---- SNS accounts ----

    public int getSnsAccountList() {
        return mRPCClient.runGet("/user/sns/list/get", null, CommonRes.class, null, null);
    }

    public int bindSns(SnsAccount account) {
        return mRPCClient.runPost("/user/bind/sns", null, account, CommonRes.class,
                new Answer().flag("sns_type", account.getSnsType()));
    }

    public int unBindSns(SnsAccount account) {
        return mRPCClient.runPost("/user/unbind/sns", null, account, CommonRes.class,
                new Answer().flag("sns_type", account.getSnsType()));
    }

    // ---- avatar ----

    /** rc 0 and the uploaded file's data, or the failure's rc; requestId is uploadHead's. */
    public interface FileUploadListener {
        void onFileUpload(int rc, int requestId, FileData fileData);
    }

    /** Uploads the user's new avatar image (the profile update then stores it). */
    public int uploadHead(String file, final FileUploadListener listener) {
        final int requestId = mRPCClient.generateRequestID();
        LocalFileData local = new LocalFileData();
        local.setFileType(BTEngine.singleton().getConfig().getFileTypeByExt(Utils.getFileType(file)));
        local.setFilePath(file);
        local.setFarm("file");
        FileUploaderPost.FileUploadRunnable upload = new FileUploaderPost.FileUploadRunnable(local,
                new FileUploaderPost.FileUploadListener() {
                    @Override
                    public void onFileUploadDone(LocalFileData localFile, FileDataRes res) {
                        // 107: no answer from the upload
                        int rc = res != null && res.getRc() != null ? res.getRc() : 107;
                        listener.onFileUpload(rc, requestId, res != null ? res.getFileData() : null);
                    }

                    @Override
                    public void onFileUploadDone(LocalFileData localFile, int errCode) {
                        listener.onFileUpload(errCode, requestId, null);
                    }

                    @Override
                    public void onProgress(LocalFileData localFile, long total, long current, float fileScale, long id) {
                    }

                    @Override
                    public void onActProgress(LocalFileData localFile, long actTotal, long actCurrent, float fileScale, long actId) {
                    }
                }, 0, 0, -1);
        new Thread(upload).start();
        return requestId;
    }

    /** A listener that adds flags to the message the screens get. */
    private static class Answer implements CloudCommand.OnResponseListener {
        private final Bundle mFlags = new Bundle();

        Answer flag(String key, boolean value) {
            mFlags.putBoolean(key, value);
            return this;
        }

        Answer flag(String key, int value) {
            mFlags.putInt(key, value);
            return this;
        }

        @Override
        public void onResponse(int what, int rc, Object obj) {
        }

        @Override
        public void afterResponse(int what, int rc, Object obj, Bundle bundle) {
            bundle.putAll(mFlags);
        }
    }
}
