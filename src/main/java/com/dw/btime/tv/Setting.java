/*
 * Settings screen activity that binds each settings row to an action, writes the font and upload
 * toggles into the engine's Config, and offers app-recommendation sharing through Sina,
 * Tencent/QQ, web-page messages and SMS. It shares one progress dialog (id 256) across clearing
 * the cache, logging out, switching server and sharing to Tencent, and the busy flag decides
 * whether that dialog can be cancelled. Clearing the cache runs in ClearCacheTask, which records a
 * start time and then has the handler close the dialog no sooner than 1.5 seconds later. The
 * caller gets RESULT_OK with an "is_logout" extra: false from the back button and true once the
 * engine reports "/user/logout".
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.BTMessageLooper;
import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.BTShareBar;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.HashMap;

public class Setting extends BaseActivity implements View.OnClickListener {
    private ImageView updateIcon;
    private BTShareBar shareBar;
    private TextView accountState;
    /**
     * Read by onPrepareDialog each time the wait dialog is shown: true makes the dialog
     * non-cancellable. ClearCacheTask sets it to true and confirmLogout sets it to false.
     */
    private boolean busy = false;
    /**
     * Wall-clock milliseconds, set in ClearCacheTask.onPreExecute and read in onClearFinished to
     * work out how long the dialog has been up.
     */
    private long clearStartTime;
    // Message 1 closes the waiting dialog once the minimum clear-cache time has passed
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                dismissWaitDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Config cfg = BTEngine.singleton().getConfig();
        // The phone-bind flag in Config is only switched on when the phone is not bound, the flag
        // is still off and the come-times count is at least 7. Once set, it is never turned off
        // here.
        if (!Utils.isPhoneBinded() && !cfg.isConfigPhoneBindShow() && cfg.getComeTimes() >= 7) {
            cfg.setConfigPhoneBindShow(true);
        }
        // Sets up the Weibo share API with this activity before the share bar is built, since the
        // share bar's Sina option depends on it.
        BTEngine.singleton().getAgencySNS().initWeiboShareAPI(this);
        setContentView(R.layout.settings);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.setting);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        // Back reports is_logout false, so the caller can tell a normal exit from the logout exit
        // in onRegisterMessageReceiver.
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                Intent intent = new Intent();
                intent.putExtra("is_logout", false);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        TextView tv = (TextView) findViewById(R.id.tv_about);
        tv.setOnClickListener(this);
        updateIcon = (ImageView) findViewById(R.id.iv_update_icon);
        if (Utils.hasNewVersion(this)) {
            setUpdateIconVisible(true);
        } else {
            setUpdateIconVisible(false);
        }
        tv = (TextView) findViewById(R.id.tv_clear);
        tv.setOnClickListener(this);

        tv = (TextView) findViewById(R.id.tv_upload);
        tv.setOnClickListener(this);

        tv = (TextView) findViewById(R.id.tv_recommend_app);
        tv.setOnClickListener(this);

        tv = (TextView) findViewById(R.id.tv_notification);
        tv.setOnClickListener(this);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.person_account);
        rl.setOnClickListener(this);
        accountState = (TextView) rl.findViewById(R.id.tv_person_acount_state);

        CheckBox cb = (CheckBox) findViewById(R.id.cb_font);
        if (cfg.isLargeFont()) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener captures the final cfg, stores the choice there, then broadcasts
                // "action_is_font_change" so any registered receiver can reapply the font size.
                cfg.setIsLargeFont(isChecked);
                sendBroadcast(new Intent("action_is_font_change"));
            }
        });

        cb = (CheckBox) findViewById(R.id.cb_upload);
        if (cfg.isUploadInWifi()) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value is stored before startUpload is called, so the upload manager sees
                // the updated wifi-only setting when it restarts.
                BTEngine.singleton().getConfig().setIsUploadInWifi(isChecked);
                BTEngine.singleton().getActivityMgr().startUpload();
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("Switch", isChecked ? "on" : "off");
                Flurry.logEvent("WIFI", args);
            }
        });

        View v1 = findViewById(R.id.iv_change_server_top_divider);
        View v2 = findViewById(R.id.iv_change_server_bottom_divider);
        tv = (TextView) findViewById(R.id.tv_change_server);
        tv.setVisibility(View.GONE);
        v1.setVisibility(View.GONE);
        v2.setVisibility(View.GONE);

        tv = (TextView) findViewById(R.id.tv_logout);
        tv.setOnClickListener(this);

        shareBar = new BTShareBar(this, false, false);
        shareBar.setShareBarListener(new BTShareBar.OnShareBarClickListener() {
            @Override
            public void onShare(int type) {
                // Types 4 (Sina) and 5 (Tencent) share directly when the stored state is 2 and
                // otherwise authorise first; the auth callbacks then call shareRecommend. Types 0,
                // 1, 6 and 2 each send the recommendation themselves and first report it with
                // their own code: 102, 103, 1001 or 105.
                if (type == 4) {
                    if (Utils.getSinaState() == 2) {
                        shareRecommend(0);
                    } else {
                        authSina(false, 0);
                    }
                } else if (type == 5) {
                    if (Utils.getTencentState() == 2) {
                        shareRecommend(2);
                    } else {
                        authQQ(false, 2, 0);
                    }
                } else if (type == 0 || type == 1) {
                    // Types 0 and 1 both call sendWebPageMwssage, with different argument layouts.
                    // Type 0 passes title and description separately with mode 0. Type 1 joins
                    // title and description into one text and passes mode 1 with the final flag
                    // true.
                    if (type == 0) {
                        BTEngine.singleton().getCommonMgr().reportRecommand(BTEngine.singleton().getUserMgr().getUID(), 102);
                        BTEngine.singleton().getAgencySNS().sendWebPageMwssage(getResources().getString(R.string.str_recommend_title),
                                getResources().getString(R.string.str_recommend_des), null,
                                "https://www.recommend.example", 0, false);
                    } else {
                        BTEngine.singleton().getCommonMgr().reportRecommand(BTEngine.singleton().getUserMgr().getUID(), 103);
                        BTEngine.singleton().getAgencySNS().sendWebPageMwssage(getResources().getString(R.string.str_recommend_title)
                                + ", " + getResources().getString(R.string.str_recommend_des), null, "",
                                "https://www.recommend.example", 1, true);
                    }
                } else if (type == 6) {
                    BTEngine.singleton().getCommonMgr().reportRecommand(BTEngine.singleton().getUserMgr().getUID(), 1001);
                    String sms = getResources().getString(R.string.str_recommend_content_sms, "https://www.recommend.example");
                    Utils.sendSms(Setting.this, sms);
                } else if (type == 2) {
                    BTEngine.singleton().getCommonMgr().reportRecommand(BTEngine.singleton().getUserMgr().getUID(), 105);
                    BTEngine.singleton().getAgencySNS().shareToQQ(Setting.this, "https://www.recommend.example", getResources().getString(R.string.str_recommend_title),
                            "http://www.recommend.example/img/logo.120x120.png", getResources().getString(R.string.str_recommend_des), false, null);
                }
            }
        });
    }

    /**
     * Only switches visibility when the state actually differs: INVISIBLE or GONE become VISIBLE,
     * and VISIBLE becomes GONE. It returns quietly if the view was not found.
     */
    private void setUpdateIconVisible(boolean visible) {
        if (updateIcon == null)
            return;
        if (visible) {
            if (updateIcon.getVisibility() == View.INVISIBLE || updateIcon.getVisibility() == View.GONE)
                updateIcon.setVisibility(View.VISIBLE);
        } else {
            if (updateIcon.getVisibility() == View.VISIBLE) {
                updateIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRegisterMessageReceiver() {
        // Logout is requested from confirmLogout and from the server-switch options, but in every
        // case it finishes here, when the engine posts "/user/logout". This path shows the success
        // tip and returns is_logout true.
        registerMessageReceiver("/user/logout", new BTMessageLooper.OnMessageListener() {
            @Override
            public void onMessage(Message msg) {
                CommonUI.showTipInfo(Setting.this, R.string.str_settings_logout_successfully);
                Intent intent = new Intent();
                intent.putExtra("is_logout", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The handler is cleared and set to null, which drops any delayed message 1 that is still
        // pending. The auth callbacks and onClearFinished check for null, so after destroy they
        // post nothing.
        super.onDestroy();
        if (shareBar != null) {
            shareBar.uninit();
            shareBar = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 256:
                // A single indeterminate progress dialog, created once for id 256 and reused by
                // showDialog. Cancelling it routes through dismissWaitDialog.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.waiting));
                dlg.setIndeterminate(true);
                dlg.setCancelable(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissWaitDialog();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 256:
                // This runs on every showDialog(256), so cancellability follows the current busy
                // value rather than the value when the dialog was created.
                if (busy) {
                    dialog.setCancelable(false);
                } else {
                    dialog.setCancelable(true);
                }
                break;
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException when dialog 256 was never shown through
     * showDialog. The exception is swallowed, so calling this with no dialog up does nothing.
     */
    void dismissWaitDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Every exception from showDialog is swallowed, so the caller goes on even if the dialog could
     * not be shown.
     */
    void showWaitDialog() {
        try {
            showDialog(256);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_about:
                Flurry.logEvent("About");
                // Started for a result with REQUEST_CODE_TO_ABOUT, so onActivityResult can refresh
                // the update badge when About returns RESULT_OK.
                Intent intent = new Intent(this, About.class);
                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_ABOUT);
                break;
            case R.id.tv_clear:
                clearCache();
                break;
            case R.id.tv_upload:
                // Tapping the row flips the checkbox, which fires its change listener, so the row
                // and the box behave the same.
                CheckBox cb = (CheckBox) findViewById(R.id.cb_upload);
                if (cb != null) {
                    cb.setChecked(!cb.isChecked());
                }
                break;
            case R.id.tv_recommend_app:
                // The share bar is only opened when it is not already showing, so repeated taps do
                // not stack it.
                if (shareBar != null && !shareBar.isShareBarShow())
                    shareBar.showShareBar();
                break;
            case R.id.tv_notification:
                intent = new Intent(this, AlertAndNotify.class);
                startActivity(intent);
                break;
            case R.id.tv_change_server:
                showServerListDialog();
                break;
            case R.id.tv_logout:
                confirmLogout();
                break;
            case R.id.person_account:
                Flurry.logEvent("Open Account Info");
                intent = new Intent(this, AccountInfo.class);
                startActivity(intent);
                break;
        }
    }

    private void showServerListDialog() {
        BTDialog.showListDialog(this, R.string.str_operation, getResources().getStringArray(R.array.change_server_opt), true, new BTDialog.OnDlgListItemClickListener() {
            @Override
            public void onListItemClick(int position) {
                Config cfg = BTEngine.singleton().getConfig();
                // Positions 0 and 1 log out, show the wait dialog and store the server choice
                // false or true with no custom URL. Positions 2 and 3 set the operator flag.
                // Positions 4 and 5 ask for an address, passing pre as false or true.
                if (position == 0) {
                    BTEngine.singleton().getUserMgr().logout(true);
                    showWaitDialog();
                    cfg.setServerUrl(false, null);
                } else if (position == 1) {
                    BTEngine.singleton().getUserMgr().logout(true);
                    showWaitDialog();
                    cfg.setServerUrl(true, null);
                } else if (position == 2) {
                    Utils.setOperator(true);
                } else if (position == 3) {
                    Utils.setOperator(false);
                } else if (position == 4) {
                    showIpEntryDialog(false);
                } else if (position == 5) {
                    showIpEntryDialog(true);
                }
            }
        });
    }

    private void showIpEntryDialog(boolean pre) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.alert_dialog_ip_entry, null);
        final EditText ipEdit = (EditText) layout.findViewById(R.id.password_edit);
        // Copied into a final local so the anonymous listener can read it.
        final boolean pre_str = pre;
        BTDialog.showCommonDialog(this, R.string.str_prompt, 0, layout, true, R.string.str_ok, R.string.str_cancel, new BTDialog.OnDlgClickListener() {
            @Override
            public void onPositiveClick() {
                String ipStr = ipEdit.getText().toString();
                if (TextUtils.isEmpty(ipStr)) {
                    CommonUI.showTipInfo(Setting.this, R.string.str_ip_cant_empty);
                } else {
                    String tempStr = "http://";
                    tempStr += ipStr;
                    tempStr += "/btime.webser/api/";
                    Config cfg = BTEngine.singleton().getConfig();
                    // Logout is requested before the new server URL is stored, and the wait dialog
                    // stays up until the logout message finishes the activity.
                    BTEngine.singleton().getUserMgr().logout(true);
                    showWaitDialog();
                    cfg.setServerUrl(pre_str, tempStr);
                }
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    private void clearCache() {
        Flurry.logEvent("Clear cache");
        // A new task is created for each click, because an AsyncTask instance can only be executed
        // once.
        ClearCacheTask task = new ClearCacheTask();
        task.execute(0);
    }

    private void confirmLogout() {
        BTDialog.showCommonDialog(this, R.string.str_prompt, R.string.str_settings_logout_msg, null, true, R.string.str_ok, R.string.str_cancel, new BTDialog.OnDlgClickListener() {
            @Override
            public void onPositiveClick() {
                Flurry.logEvent("Logout");
                // Passes false here, where the server-switch paths pass true. busy is cleared so
                // the wait dialog stays cancellable while the logout is pending.
                BTEngine.singleton().getUserMgr().logout(false);
                busy = false;
                showWaitDialog();
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Auth results from the Sina SSO flow and the Tencent SDK arrive through this activity's
        // results, so both are forwarded before the About check. Without this, authSina and authQQ
        // would never get their callbacks.
        SsoHandler handler = BTEngine.singleton().getAgencySNS().getSsoHandler();
        if (handler != null) {
            handler.authorizeCallBack(requestCode, resultCode, data);
        }
        Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == RESULT_OK && requestCode == CommonUI.REQUEST_CODE_TO_ABOUT) {
            // The update badge is re-evaluated only after About returns RESULT_OK; other results
            // leave it as it is.
            if (Utils.hasNewVersion(Setting.this))
                setUpdateIconVisible(true);
            else
                setUpdateIconVisible(false);
        }
    }

    /**
     * On success (errCode 0) the Sina share is posted to the handler with type 0. Failures are
     * dropped without a message, and so is any result that arrives after onDestroy has cleared the
     * handler.
     */
    private void authSina(boolean enableSSO, final int share) {
        BTEngine.singleton().getAgencySNS().authFromSina(this, enableSSO, share, new AgencySNS.OnSinaAuthListener() {
            @Override
            public void onAuth(int errCode, String token, String refresh, String expires) {
                if (errCode == 0 && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            shareRecommend(0);
                        }
                    });
                }
            }
        });
    }

    /**
     * The callback is moved onto the handler's thread before any UI work. If errMsg is empty and
     * the token or refresh is present, it shares with the given type. A non-empty errMsg is shown
     * as a tip. If errMsg, token and refresh are all empty, nothing happens.
     */
    private void authQQ(boolean enableSSO, final int share, final int from) {
        BTEngine.singleton().getAgencySNS().authFromQQ(this, enableSSO, from, new AgencySNS.onQQAuthListener() {
            @Override
            public void onAuth(final String token, String clientId, final String refresh, final String errMsg) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(errMsg)) {
                                if (!TextUtils.isEmpty(token) || !TextUtils.isEmpty(refresh)) {
                                    shareRecommend(share);
                                }
                            } else {
                                CommonUI.showTipInfo(Setting.this, errMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    // type 0: Sina, type 2: Tencent
    private void shareRecommend(final int type) {
        // The recommendation link is placed into a localised template. Sina gets only the text;
        // Tencent also gets the app logo path and a callback, which is moved onto the UI thread
        // before onShareResult.
        if (type == 0) {
            String sina = getResources().getString(R.string.str_recommend_content_sina, "https://www.recommend.example");
            BTEngine.singleton().getAgencySNS().sendRecommendToSina(Setting.this, sina);
        } else if (type == 2) {
            String msg = getResources().getString(R.string.str_recommend_content_tencent, "https://www.recommend.example");
            BTEngine.singleton().getAgencySNS().add_t(msg, "/data/data/com.dw.btime.tv/app_logo.jpg", false, new AgencySNS.OnQQShareListener() {
                @Override
                public void onShare(final int errCode, final String errMsg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onShareResult(errCode, errMsg, type);
                        }
                    });
                }
            }, 0);
        }
        // Only the Tencent path shows the wait dialog, because only it has a callback
        // (onShareResult) that dismisses it.
        if (type != 0) {
            showWaitDialog();
        }
    }

    private void onShareResult(int errCode, String errorMsg, int type) {
        // The wait dialog is dismissed first, whatever the outcome.
        dismissWaitDialog();
        if (errCode == 0) {
            CommonUI.showTipInfo(Setting.this, R.string.str_share_succeed);
        } else if ((type == 3 || type == 2) && (errCode == 100014 || errCode == 100015)) {
            // QQ authorization is no longer valid
            BTEngine.singleton().getConfig().setQQAuthInfo(null);
            CommonUI.showTipInfo(Setting.this, R.string.str_share_settings_overdue_tip);
        } else if (type == 0 && (errCode == 21315 || errCode == 21327)) {
            // Sina authorization is no longer valid
            BTEngine.singleton().getConfig().setSinaAuthInfo(null);
            CommonUI.showTipInfo(Setting.this, R.string.str_share_settings_overdue_tip);
        } else if (TextUtils.isEmpty(errorMsg)) {
            CommonUI.showTipInfo(Setting.this, R.string.str_share_failed);
        } else {
            CommonUI.showTipInfo(Setting.this, errorMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so the label is current when returning from AccountInfo. A
        // null account type counts as -1, the same as 0.
        if (accountState != null) {
            UserData userData = BTEngine.singleton().getUserMgr().getMyUserData();
            if (userData != null) {
                int accountType = (userData.getAccountType() != null) ? userData.getAccountType() : -1;
                // For example, account type 0 with no bound phone shows the low-safety text and
                // icon. Type 0 with a bound phone clears both text and icon. Any positive type
                // shows the account-info text with no icon.
                if (accountType <= 0) {
                    if (!Utils.isPhoneBinded()) {
                        accountState.setText(R.string.str_safe_low);

                        Drawable drawable = getResources().getDrawable(R.drawable.ic_safe_account_icon);
                        accountState.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        accountState.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.safe_account_ic_padding));
                    } else {
                        accountState.setText("");
                        accountState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                } else {
                    accountState.setText(R.string.str_settings_account_info);
                    accountState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and share busy, clearStartTime and
     * handler with the activity. Only clearCacheFiles runs on the worker thread.
     */
    class ClearCacheTask extends AsyncTask<Object, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // busy is set before showWaitDialog, so onPrepareDialog makes the dialog
            // non-cancellable while files are being deleted.
            busy = true;
            clearStartTime = System.currentTimeMillis();
            showWaitDialog();
        }

        @Override
        protected Integer doInBackground(Object... args) {
            return clearCacheFiles(args);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onClearFinished(result);
        }

        /**
         * Deletes the whole files-cache folder, then recreates it if it is gone, so later cache
         * writes still find the directory. Any RuntimeException is swallowed and the result is
         * always 0.
         */
        protected Integer clearCacheFiles(Object... args) {
            try {
                File file = new File(Config.getFilesCachePath());
                Utils.deleteFolder(file);
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (RuntimeException ex) {
            }
            return 0;
        }

        // Keeps the waiting dialog visible for at least 1.5 seconds
        protected void onClearFinished(Integer result) {
            // For example, a clear that took 400 ms schedules message 1 after 1100 ms, and one
            // that took 2000 ms dismisses at once. If the activity was destroyed first, handler is
            // null and no dismissal is scheduled.
            long end = System.currentTimeMillis();
            long interval = end - clearStartTime;
            if (interval < 1500L) {
                if(handler != null) {
                    handler.sendEmptyMessageDelayed(1, 1500L - interval);
                }
            } else {
                dismissWaitDialog();
            }
        }
    }
}
