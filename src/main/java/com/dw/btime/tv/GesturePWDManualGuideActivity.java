/*
 * Shows a guide screen whose button opens GesturePWDCreateActivity for a result. When creation
 * reports RESULT_OK for that request code, this screen passes RESULT_OK on to its own caller and
 * closes; any other outcome leaves the guide open. Cancel in the title bar finishes without
 * setting a result.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// 手动引导界面
public class GesturePWDManualGuideActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gesture_pwd_manual_guide);

        //set title
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_lock_pwd_title);
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                finish();
            }
        });

        Button createBtn = (Button) findViewById(R.id.btn_create);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GesturePWDManualGuideActivity.this, GesturePWDCreateActivity.class);
                startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_GESTURE_PWD_CREATE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the request code and RESULT_OK must match, so backing out of creation does not
        // close the guide.
        if (resultCode == RESULT_OK && requestCode == CommonUI.REQUEST_CODE_TO_GESTURE_PWD_CREATE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
