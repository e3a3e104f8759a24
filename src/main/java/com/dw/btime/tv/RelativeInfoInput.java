/*
 * Lets the user type a custom relationship name, prefilled from the "relative_code_rsname" extra,
 * and returns it under "select_custom_relative_title" with RESULT_OK. Cancel closes without a
 * result, and both exits hide the soft keyboard first.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class RelativeInfoInput extends BaseActivity {

    private EditText inputView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String relaipName = intent.getStringExtra("relative_code_rsname");

        setContentView(R.layout.relative_info_input);

        inputView = (EditText)findViewById(R.id.relative_input);
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(getResources().getString(R.string.str_relative_info_custom_title));
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                hideKeyboard(inputView);
                finish();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
        titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
            @Override
            public void onConfirm(View v) {
                // Input is trimmed before the checks; blank text or text over 20 characters only
                // shows a tip and keeps the screen open, while "  Grandpa  " is returned as
                // "Grandpa".
                String text = inputView.getText().toString().trim();
                if(TextUtils.isEmpty(text)){
                    CommonUI.showTipInfo(RelativeInfoInput.this,R.string.str_relative_input_null);
                    return;
                } else if(text.length()>20) {
                    CommonUI.showTipInfo(RelativeInfoInput.this, R.string.str_person_info_too_long);
                }else{
                    hideKeyboard(inputView);
                    Intent intent = new Intent();
                    intent.putExtra("select_custom_relative_title",text);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        addListener();


        if(!TextUtils.isEmpty(relaipName)){
            inputView.setText(relaipName);
            // The cursor is placed after the prefilled name so typing appends to it.
            inputView.setSelection(relaipName.length());
        }

        TextView tipView = (TextView)findViewById(R.id.person_tip);
        // The tip is formatted with the same 20-character limit enforced on confirm.
        String format = getResources().getString(R.string.str_person_info_edit_name_tip,20);
        tipView.setText(format);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    private void addListener(){
        inputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * HIDE_NOT_ALWAYS asks the input method to hide the keyboard unless it was shown explicitly.
     */
    private void hideKeyboard(EditText view){
        if(view != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
