/*
 * Single-field editor for a profile text, returning the result to the caller. The intent gives the
 * starting text and a type: 0 edits the name (up to 20 characters) and 1 edits the signature (up
 * to 60 characters, five-line field). The type sets the title, the tip text and the checks run on
 * confirm. On a valid confirm the trimmed text and the same type are returned with RESULT_OK under
 * the same extra keys used for input. Cancel finishes without a result.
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

public class PersonInfoInput extends BaseActivity {
    private EditText inputField;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lastEditName = getIntent().getStringExtra(
                "last_edit_person_info");
        // Defaults to -1 when missing. With -1 no title or tip is set, empty input is rejected,
        // and no length cap applies.
        final int infoType = getIntent().getIntExtra(
                "edit_person_info_type", -1);

        setContentView(R.layout.person_info_input);
        inputField = (EditText) findViewById(R.id.person_input);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        if (infoType == 0) {
            titleBar.setTitle(getResources().getString(R.string.str_activity_opera_edit) +
                    getResources().getString(R.string.str_person_info_name));
            
        }else if (infoType == 1){
            titleBar.setTitle(getResources().getString(R.string.str_activity_opera_edit) +
                    getResources().getString(R.string.str_person_info_sign));
            // The signature gets a five-line field; the name keeps the layout's default.
            inputField.setLines(5);
        }
        titleBar.setLeftTool(TitleBar.TOOL_CANCEL);
        titleBar.setOnCancelListener(new TitleBar.OnCancelListener() {
            
            @Override
            public void onCancel(View v) {
                hideKeyboard(inputField);
                finish();
            }
        });
        titleBar.setRightTool(TitleBar.TOOL_CONFIRM);
        titleBar.setOnConfirmListener(new TitleBar.OnConfirmListener() {
            
            @Override
            public void onConfirm(View v) {
                String newName = inputField.getText().toString().trim();
                // Empty text after trimming is refused for every type except the signature, so a
                // signature can be cleared but a name cannot.
                if (TextUtils.isEmpty(newName) && infoType != 1) {
                    CommonUI.showTipInfo(PersonInfoInput.this, R.string.str_person_info_name_null);
                }else {
                    if(infoType == 1 && newName == null){
                        newName = "";
                    }
                    // Length is counted in chars of the trimmed text; for example "  Anna  "
                    // counts as 4.
                    int length = newName.length();
                    if (infoType == 0) {
                        // A 21-character name shows the too-long tip and returns, so the screen
                        // stays open for editing.
                        if (length > 20) {
                            CommonUI.showTipInfo(PersonInfoInput.this, R.string.str_person_info_too_long);
                            return;
                        }
                    }else if(infoType == 1) {
                        if (length > 60) {
                            CommonUI.showTipInfo(PersonInfoInput.this, R.string.str_person_info_too_long);
                            return;
                        }
                    }
                    hideKeyboard(inputField);
                    Intent intent = new Intent();
                    // The result reuses the input extra keys, so the caller can read back both the
                    // text and which field was edited.
                    intent.putExtra("last_edit_person_info", newName);
                    intent.putExtra("edit_person_info_type", infoType);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }});
        // The previous value is prefilled and the cursor placed at its end; an empty or missing
        // value leaves the field blank.
        if (!TextUtils.isEmpty(lastEditName)) {
            inputField.setText(lastEditName);
            inputField.setSelection(lastEditName.length());
        }
        TextView tipView = (TextView) findViewById(R.id.person_tip);
        if (infoType == 0) {
            // The limits 20 and 60 are passed as format arguments to the tips and must match the
            // checks in onConfirm.
            tipView.setText(getResources().getString(R.string.str_person_info_edit_name_tip, 20));
        }else if(infoType == 1){
            tipView.setText(getResources().getString(R.string.str_person_info_edit_sign_tip, 60));
        }

    }
   
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Does nothing for a null field. HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it
     * explicitly.
     */
    private void hideKeyboard(EditText et) {
        if (null != et) {
            InputMethodManager inputMethodManager = (InputMethodManager)  
                getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        
    }
}
