/*
 * Edits a place name by hand, starting from the "title" extra when one is given, and returns it to
 * the caller. OK returns RESULT_OK with the trimmed text as "address" and "manual" set to whether
 * that text is non-empty. Back finishes without setting a result, so the caller sees the Activity
 * default, RESULT_CANCELED.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class LocationManualActivity extends BaseActivity {
    private String title;
    private EditText editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.locationmanual);
        editText = (EditText)findViewById(R.id.manual_edit);
        // Clears focus so the soft keyboard does not open as soon as the screen shows.
        editText.clearFocus();
        loadTitleFromIntent();
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_location_manually_create);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                closeScreen();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_OK);
        titleBar.setOnOkListener(new TitleBar.OnOkListener() {
            @Override
            public void onOk(View v) {
                if (editText != null) {
                    // Whitespace-only input trims to "" and still returns RESULT_OK, with "manual"
                    // false.
                    String address = editText.getText().toString().trim();
                    Intent intent = new Intent();
                    if (TextUtils.isEmpty(address)) {
                        intent.putExtra("manual", false);
                    } else {
                        intent.putExtra("manual", true);
                    }
                    intent.putExtra("address", address);
                    setResult(RESULT_OK, intent);
                    finish();
                    // Runs after finish(), while the edit text still has a window token to hide
                    // the keyboard from.
                    hideKeyboard(editText);
                }
            }
        });
    }

    private void loadTitleFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                editText.setText(title);
            }
        }
    }

    private void closeScreen() {
        if (editText != null) {
            hideKeyboard(editText);
        }
        finish();
    }

    private void hideKeyboard(EditText etText) {
        if (etText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
