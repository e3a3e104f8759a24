/*
 * Shows a full-screen gesture lock that turns the drawn pattern into a string and compares it with
 * the stored gesture password. The count of wrong attempts is saved in GesturePWDUtils, so it
 * carries across restarts. A match resets that count and finishes. Reaching failCount wrong
 * attempts shows a non-cancelable dialog that opens GestureVerifyActivity in state 2, and the
 * forget link opens it in state 1. Until isUnlock or isShowForget is set, onPause brings this
 * activity back to the front. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, lets the verify screen close this lock and optionally open GesturePWDCreateActivity.
 */
package com.dw.btime.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravero.webser.file.api.FileData;
import com.bravero.webser.user.api.UserData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.btime.util.GesturePWDUtils;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.util.MD5Digest;
import com.dw.btime.util.Utils;
import com.dw.btime.view.BTDialog;
import com.dw.btime.view.LockPatternView;
import com.google.gson.Gson;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class GesturePWDUnlockActivity extends Activity{
    private LockPatternView lockView;
    private TextView tipView;
    private TextView countView;
    private ImageView headIcon;
    /**
     * Maximum wrong attempts. Hints show failCount minus tryCount, so with 5 and two misses the
     * hint is given 3.
     */
    private int failCount = 5;
    /**
     * Loaded from GesturePWDUtils in onCreate and written back after every miss, so the count
     * survives a new instance or a killed process.
     */
    private int tryCount = 0;
    private boolean isUnlock = false;//是否解锁，true后不再打开此界面
    private boolean isShowForget = false;//是否界面已经跳转到验忘记密码的界面，true后不再打开此界面
    /**
     * Null while not registered; registerResetReceiver and unregisterResetReceiver use it as the
     * guard, so neither acts twice.
     */
    private GesturePWDResetReceiver resetReceiver;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // 去掉标题栏,隐藏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature is requested before this call because Android only accepts window
        // features before content is added.
        setContentView(R.layout.gesture_pwd_unlock);
        //标记解锁界面正在显示
        GesturePWDUtils.setGesturePWDUnlockShow(true);
        // Read once here and captured by the listener, so a password changed elsewhere while this
        // screen is open is not seen.
        final String pwd = GesturePWDUtils.getGesturePWD();
        tryCount = GesturePWDUtils.getGestureUnlockTryCount();
        tipView = (TextView) findViewById(R.id.tv_lock_tip);
        countView = (TextView)findViewById(R.id.tv_lock_count);
        headIcon = (ImageView) findViewById(R.id.head_icon);
        TextView forgetView = (TextView) findViewById(R.id.tv_lock_pwd_forget);
        forgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is not finished in state 1; isShowForget stops onPause from relaunching
                // it, so the verify screen's back button returns here.
                navigateToVerify(1);
            }
        });
        lockView = (LockPatternView) findViewById(R.id.lock_view);
        lockView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {

            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // A null pattern only clears the view and neither counts nor checks anything.
                if(pattern == null){
                    lockView.clearPattern();
                    return;
                }

                String patternStr = GesturePWDUtils.patternToString(pattern);
                // An empty string returns without clearing the drawing or counting a miss.
                if (TextUtils.isEmpty(patternStr))
                    return;
                // If no password is stored, pwd is null and equals returns false, so every pattern
                // counts as wrong.
                if (patternStr.equals(pwd)) {
                    isUnlock = true;
                    //密码正确后，清除输入次数
                    GesturePWDUtils.setGestureUnlockTryCount(0);
                    finish();
                } else {
                    //密码不正确，次数+1
                    tryCount++;
                    // Persisted at once so that leaving by Back, which kills the process, keeps
                    // the count.
                    GesturePWDUtils.setGestureUnlockTryCount(tryCount);
                    updateTryHint(tryCount);
                    // Uses >= so that every further miss also shows the dialog. For example, the
                    // fifth miss gives tryCount 5, the hint shows 0 left and the dialog opens.
                    if(tryCount >= failCount){
                        showFailDialog();
                    }
                    // Clears the wrong pattern so the next attempt starts from an empty grid.
                    lockView.clearPattern();
                }
            }

            @Override
            public void onPatternCleared() {

            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

            }
        });

        loadAvatar(BTEngine.singleton().getUserMgr().getMyUserData());
        // A saved count is restored only when it is from 1 to failCount. A count above failCount
        // shows no hint, and no fail dialog is shown at start even when the count equals
        // failCount.
        if(tryCount > 0){
            if(tryCount <= failCount){
                updateTryHint(tryCount);
            }
        }
        // Lets GestureVerifyActivity close this screen by broadcast once the account is verified.
        registerResetReceiver();
    }

    @SuppressLint("NewApi")
    private void registerResetReceiver(){
        if(resetReceiver == null){
            resetReceiver = new GesturePWDResetReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_need_reset_gesture_pwd");
            // From API 33 an export flag is passed; RECEIVER_NOT_EXPORTED keeps this receiver from
            // being exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(resetReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(resetReceiver, intentFilter);
            }
        }
    }

    private void unregisterResetReceiver(){
        if(resetReceiver != null){
            unregisterReceiver(resetReceiver);
            // Reset to null so a second call does nothing instead of unregistering twice.
            resetReceiver = null;
        }
    }

    @SuppressLint("NewApi")
    private void showFailDialog(){
        AlertDialog.Builder builder;
        // The constructor that takes a theme exists only from API 14, so older devices get the
        // default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = new AlertDialog.Builder(this, R.style.custom_holo_dialog_alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.str_lock_app_view_fail_title);
        builder.setMessage(getString(R.string.str_lock_app_view_fail_msg, failCount));
        // Not cancelable, so the OK button, which leads to account verification, is the only way
        // out of the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // State 2 also finishes this lock, so the verify screen offers no way back to it.
                navigateToVerify(2);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Any exception from creating or showing the dialog is swallowed, and no dialog
            // appears in that case.
            try {
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        BTDialog.changeTitleDividerColor((AlertDialog) dialog);
                    }
                });
                alertDialog.show();
            } catch (Exception e) {
            }
        } else {
            builder.show();
        }
    }
    private void updateTryHint(int tryCount){
        if(tipView != null) {
            // The tip shows attempts left: for example, failCount 5 and tryCount 3 give 2.
            String hint = getResources().getString(R.string.str_lock_app_view_try, failCount - tryCount);
            tipView.setText(hint);
            tipView.setTextColor(getResources().getColor(R.color.lock_app_view_pwd_wrong_color));
        }
        if(countView != null){
            // The count line always shows the total limit, failCount, and not the number of
            // attempts left.
            String count = getResources().getString(R.string.str_lock_app_view_try_count, failCount);
            countView.setText(count);
            countView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clears the shown flag before leaving, because killing the process skips any later
            // cleanup.
            GesturePWDUtils.setGesturePWDUnlockShow(false);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The process is killed after the home intent is started, so the app leaves memory
            // instead of resting under the lock.
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing without an unlock or a hand-off to verification restarts this screen at the
        // front, so switching away brings the lock back.
        if(!isUnlock && !isShowForget) {//如果没有解锁则回到此界面
            Intent intent = new Intent(GesturePWDUnlockActivity.this, GesturePWDUnlockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters here because the receiver was registered on this activity's context in
        // onCreate.
        unregisterResetReceiver();
    }

    public class GesturePWDResetReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if("action_need_reset_gesture_pwd".equals(intent.getAction())){
                // isUnlock is set before finish so that the onPause it triggers does not relaunch
                // the lock.
                isUnlock = true;
                isShowForget = false;
                // True means the user chose to reset, so the create screen opens. False only
                // closes the lock.
                if(intent.getBooleanExtra("need_reset_gesture_pwd", false)){
                    Intent i = new Intent(GesturePWDUnlockActivity.this, GesturePWDCreateActivity.class);
                    startActivity(i);
                }
                finish();
            }
        }
    }

    // type 1: forgot pattern, type 2: too many failed attempts
    private void navigateToVerify(int type){
        // Set before startActivity because starting the verify screen pauses this one, and onPause
        // must not relaunch it.
        isShowForget = true;
        // The stored state tells GestureVerifyActivity whether to offer a back button and how to
        // finish a reset.
        GesturePWDUtils.setGesturePWDUnlockState(type);
        Intent i = new Intent(GesturePWDUnlockActivity.this, GestureVerifyActivity.class);
        startActivity(i);
        // State 1 keeps the lock under the verify screen so the user can return; state 2 removes
        // it.
        if(type == 2)
            finish();
    }

    /**
     * Builds a cached file path for the avatar and draws it rounded, or falls back to a default
     * image chosen by gender. A value containing "http" is cached under an MD5 of uid plus URL,
     * and any other value is parsed as FileData JSON.
     */
    private void loadAvatar(UserData user) {
        if (user != null && !TextUtils.isEmpty(user.getAvatar())) {
            String snsAvatar = user.getAvatar();
            // A missing UID becomes 0, so the digest input and fallback file name become 0 plus
            // the avatar text.
            long uid = 0;
            if(user.getUID() != null){
                uid = user.getUID();
            }
            int dimensionSize = getResources().getDimensionPixelSize(R.dimen.settings_person_head_width);
            String snsPath = Config.getSnsFilePath();
            String cacheFilePath = null;

            File file = new File(snsPath);
            // Creates the avatar cache folder so later cached paths can be resolved.
            if (!file.exists()) {
                file.mkdirs();
            }
            if (snsAvatar.contains("http")) {
                String tmpUrl = null;
                try {
                    MD5Digest md5 = new MD5Digest();
                    tmpUrl = md5.md5crypt(uid+snsAvatar);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // If the digest fails, the cache file is named after the uid instead, for example
                // 42.jpg.
                if(TextUtils.isEmpty(tmpUrl))
                    cacheFilePath = Config.getSnsFilePath() + File.separator + uid + ".jpg";
                else
                    cacheFilePath = Config.getSnsFilePath() + File.separator + tmpUrl + ".jpg";
            } else {
                Gson gson = GsonUtil.createGson();
                FileData fileData = null;
                try {
                    // A parse failure is swallowed, and the null result then returns without
                    // setting any image, so the layout's default stays.
                    fileData = gson.fromJson(snsAvatar, FileData.class);
                } catch (Exception e) {

                }

                if (fileData == null) {
                    return;
                }

                String[] urlAndPath = ImageUrlUtil.getFitInImageUrl(
                        fileData,
                        dimensionSize,
                        dimensionSize, true, true);
                if (urlAndPath != null) {
                    // Only element 1 of the returned pair, the local path, is used; nothing is
                    // downloaded here.
                    cacheFilePath = urlAndPath[1];
                }
            }
            // When the cached file is absent, no image is set at all, not even a default.
            if (!TextUtils.isEmpty(cacheFilePath) &&
                    new File(cacheFilePath).exists()) {
                try {
                    if (headIcon != null) {
                        Bitmap iconBitmap = null;
                        iconBitmap = Utils.loadFitOutBitmap(cacheFilePath, dimensionSize, dimensionSize, true);

                        if (iconBitmap != null) {
                            // Corners are rounded with radius 7 before display.
                            iconBitmap = Utils.getRoundCornerBitmap(iconBitmap, 7);
                            headIcon.setImageBitmap(iconBitmap);
                        } else {
                            // An unloadable bitmap falls back by gender: "m" gives the male
                            // drawable, any other non-empty value the female one, and empty gives
                            // male.
                            String gender = user.getGender();
                            if (!TextUtils.isEmpty(gender)) {
                                if ("m".equals(gender))
                                    headIcon.setImageResource(R.drawable.ic_relative_default_m);
                                else
                                    headIcon.setImageResource(R.drawable.ic_relative_default_f);
                            } else {
                                headIcon.setImageResource(R.drawable.ic_relative_default_m);
                            }
                        }
                    }
                } catch (OutOfMemoryException e) {
                    // Out-of-memory while decoding is only logged, leaving the icon as it was.
                    e.printStackTrace();
                }
            }
        }else if(headIcon != null){
            if(user != null){
                String gender = user.getGender();
                if (!TextUtils.isEmpty(gender)) {
                    if ("m".equals(gender))
                        headIcon.setImageResource(R.drawable.ic_relative_default_m);
                    else
                        headIcon.setImageResource(R.drawable.ic_relative_default_f);
                } else {
                    headIcon.setImageResource(R.drawable.ic_relative_default_m);
                }
            }else{
                headIcon.setImageResource(R.drawable.ic_relative_default_m);
            }
        }
    }

}
