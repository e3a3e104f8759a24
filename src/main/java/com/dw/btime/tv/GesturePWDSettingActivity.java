/*
 * Turns the gesture lock on or off and offers a reset entry. The checkbox starts from
 * GesturePWDUtils.isGesturePWDOpen(). The reset row and its two dividers are visible only while
 * the lock is on, both at start and after each toggle. Reset opens GesturePWDCreateActivity
 * without waiting for a result. Title-bar back and the hardware back key both finish with
 * RESULT_OK.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dw.btime.util.GesturePWDUtils;

public class GesturePWDSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gesture_pwd_setting);

        final TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        // The title joins the two strings; the first ends in a space.
        titleBar.setTitle(getString(R.string.str_lock_pwd_title) + getString(R.string.setting));
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        final TextView resetPwdView = (TextView) findViewById(R.id.tv_reset);
        resetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GesturePWDSettingActivity.this, GesturePWDCreateActivity.class);
                // The new password is saved by GesturePWDCreateActivity itself; this screen does
                // not read its result.
                startActivity(intent);
            }
        });
        final CheckBox lockPwdCheck = (CheckBox) findViewById(R.id.cb_lock);
        lockPwdCheck.setChecked(GesturePWDUtils.isGesturePWDOpen());
        final View topDivider = findViewById(R.id.iv_reset_top_divider);
        final View bottomDivider = findViewById(R.id.iv_reset_bottom_divider);
        if (GesturePWDUtils.isGesturePWDOpen()) {
            resetPwdView.setVisibility(View.VISIBLE);
        } else {
            resetPwdView.setVisibility(View.GONE);
        }
        // The dividers copy the reset row's visibility, so all three appear or disappear together.
        topDivider.setVisibility(resetPwdView.getVisibility());
        bottomDivider.setVisibility(resetPwdView.getVisibility());
        lockPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lockPwdCheck.setChecked(isChecked);
                // Each toggle writes the open flag and sets the unlock-show flag to true, whether
                // the lock was turned on or off.
                GesturePWDUtils.setGesturePWDOpen(isChecked);
                GesturePWDUtils.setGesturePWDUnlockShow(true);
                if (isChecked) {
                    resetPwdView.setVisibility(View.VISIBLE);
                } else {
                    resetPwdView.setVisibility(View.GONE);
                }
                topDivider.setVisibility(resetPwdView.getVisibility());
                bottomDivider.setVisibility(resetPwdView.getVisibility());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key release. The result is RESULT_OK whichever way the user leaves, the same
        // as with the title-bar back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return false;
    }
}
