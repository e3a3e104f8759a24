/*
 * Shows whether the Sina Weibo and Tencent QQ sharing accounts are bound, lets the user bind or
 * unbind each one, and keeps the two status labels in step with those actions. onCreate reads each
 * stored state from Utils and picks a label. onClick reads the state again to choose between the
 * unbind confirmation and the SDK auth flow. Auth results arrive through AgencySNS listeners,
 * which update the label on the UI thread. onActivityResult forwards SDK activity results so those
 * listeners can fire, and unbinding clears the stored auth info in Config and resets the label.
 */
package com.dw.btime.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

public class ShareSettings extends BaseActivity implements View.OnClickListener {
    private TextView sinaStateText;
    private TextView tencentStateText;
    /**
     * Captured before any warning color is applied, so a later successful bind can restore the
     * layout's original colors after the overdue state has turned a label to warningColor.
     */
    private ColorStateList sinaDefaultColors;
    private ColorStateList tencentDefaultColors;

    private int warningColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_settings);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {

            @Override
            public void onBack(View v) {
                finish();
            }
        });
        warningColor = getResources().getColor(R.color.warning_color);

        findViewById(R.id.rl_sina).setOnClickListener(this);
        sinaStateText = (TextView) findViewById(R.id.tv_sina);
        sinaDefaultColors = sinaStateText.getTextColors();
        // State 1 shows the unbind text, 2 the bind text, and 3 the overdue text in warningColor.
        // Any other value leaves the layout's default text untouched.
        int sinaState = Utils.getSinaState();
        if (sinaState == 1) {
            sinaStateText.setText(R.string.str_share_settings_unbind);
        } else if (sinaState == 2) {
            sinaStateText.setText(R.string.str_share_settings_bind);
        } else if (sinaState == 3) {
            sinaStateText.setText(R.string.str_share_settings_overdue);
            sinaStateText.setTextColor(warningColor);
        }

        findViewById(R.id.rl_tencent).setOnClickListener(this);
        tencentStateText = (TextView) findViewById(R.id.tv_tencent);
        tencentDefaultColors = tencentStateText.getTextColors();
        // Same mapping as the Sina state above, applied to the Tencent label.
        int tencentState = Utils.getTencentState();
        if (tencentState == 1) {
            tencentStateText.setText(R.string.str_share_settings_unbind);
        } else if (tencentState == 2) {
            tencentStateText.setText(R.string.str_share_settings_bind);
        } else if (tencentState == 3) {
            tencentStateText.setText(R.string.str_share_settings_overdue);
            tencentStateText.setTextColor(warningColor);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Builds the progress dialog for id 256, the same id that dismissProgressDialog closes. Every
     * other id falls back to the base implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 256: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                // Cancelling goes through dismissProgressDialog, so the managed dialog is
                // dismissed by its id.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissProgressDialog();
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * This runs before each showing of a managed dialog, so dialog 256 is made non-cancelable
     * every time it appears, overriding the setCancelable(true) done at creation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 256: {
                dialog.setCancelable(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException when this activity has never shown a dialog
     * with that id. The call is wrapped so that dismissing when nothing was shown has no effect.
     */
    private void dismissProgressDialog() {
        try {
            dismissDialog(256);
        } catch (IllegalArgumentException e) {
            // ignore it
        }
    }

    @Override
    public void onClick(View v) {
        // The state is read again at click time rather than taken from onCreate, so a bind made in
        // this session is seen. State 2 asks to confirm an unbind; any other state starts a fresh
        // bind with no previous auth id.
        switch (v.getId()) {
            case R.id.rl_sina: {
                if (Utils.getSinaState() == 2) {
                    confirmUnbind(R.string.str_share_sina_unbind);
                } else {
                    bindSinaWeibo(false, 0);
                }
                break;
            }
            case R.id.rl_tencent: {
                if (Utils.getTencentState() == 2) {
                    confirmUnbind(R.string.str_share_tencent_unbind);
                } else {
                    bindTencentQq(false, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both SDK handlers get every result, and whichever one the engine currently holds
        // completes its auth flow. That in turn fires the listener set up in bindSinaWeibo or
        // bindTencentQq.
        super.onActivityResult(requestCode, resultCode, data);

        SsoHandler sinaSSOhandler = BTEngine.singleton().getAgencySNS().getSsoHandler();
        if (sinaSSOhandler != null) {
            sinaSSOhandler.authorizeCallBack(requestCode, resultCode, data);
        }

        Tencent tencent = BTEngine.singleton().getAgencySNS().getTencent();
        if (tencent != null) {
            tencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Logs the bind event and starts Sina auth. Only a result code of 0 updates the label, and the
     * change is posted with runOnUiThread because the listener is not assumed to run on the main
     * thread. The default colors are restored in case the label was showing the overdue warning.
     */
    private void bindSinaWeibo(boolean bindAgainFlag, int oldAuthId) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("From", "bind");
        Flurry.logEvent("Bind with sina weibo", parameters);
        BTEngine.singleton().getAgencySNS().authFromSina(this, bindAgainFlag, oldAuthId, new AgencySNS.OnSinaAuthListener() {
            @Override
            public void onAuth(int resultCode, String uid, final String oauthToken, final String oauthTokenSecret) {
                if (resultCode == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sinaStateText.setText(R.string.str_share_settings_bind);
                            sinaStateText.setTextColor(sinaDefaultColors);
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts QQ auth after logging the event. On the UI thread, a non-empty error is shown as a
     * tip and takes precedence. Otherwise the label switches to bound when either the uid or the
     * expiry string is non-empty, and stays unchanged when all are empty.
     */
    private void bindTencentQq(boolean bindAgainFlag, int oldAuthId) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("From", "bind");
        Flurry.logEvent("Bind with tenxun qq", parameters);

        BTEngine.singleton().getAgencySNS().authFromQQ(this, bindAgainFlag, oldAuthId, new AgencySNS.onQQAuthListener() {
            @Override
            public void onAuth(final String uid, final String oauthToken, final String accessTokenExpires, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(error)) {
                            CommonUI.showTipInfo(ShareSettings.this, error);
                        } else if (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(accessTokenExpires)) {
                            tencentStateText.setText(R.string.str_share_settings_bind);
                            tencentStateText.setTextColor(tencentDefaultColors);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation, and on the positive button clears the matching auth info in Config.
     * Which account to clear is decided only by comparing messageId with the two unbind prompt
     * ids, so callers must pass exactly one of those.
     */
    private void confirmUnbind(final int messageId) {
        BTDialog.showCommonDialog(this, R.string.str_prompt, messageId, null, true,
                R.string.str_unbind, R.string.str_cancel,
                new BTDialog.OnDlgClickListener() {
                    @Override
                    public void onPositiveClick() {
                        Config config = BTEngine.singleton().getConfig();

                        if (messageId == R.string.str_share_tencent_unbind) {
                            config.setQQAuthInfo(null);
                            ShareSettings.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tencentStateText.setText(R.string.str_share_settings_unbind);
                                }
                            });
                        } else if (messageId == R.string.str_share_sina_unbind) {
                            config.setSinaAuthInfo(null);
                            ShareSettings.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sinaStateText.setText(R.string.str_share_settings_unbind);
                                }
                            });
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        // do nothing
                    }
                });
    }
}
