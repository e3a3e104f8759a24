/*
 * Shows a PIN entry form with a verify button and a restart link, and passes both actions to the
 * listener given at construction. A text watcher on the input enables the button only while the
 * input holds non-blank text.
 */
package com.dw.btime.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;

public class Verify extends LinearLayout {

    private EditText verifyInput;
    /**
     * Can be null. Both click handlers then do nothing.
     */
    private OnVerifyClickListener listener;

    /**
     * onVerify receives the trimmed PIN, and onRestart is sent when the restart text is tapped.
     */
    public interface OnVerifyClickListener {

        void onVerify(String pinCode);

        void onRestart();
    }

    public Verify(Context context, OnVerifyClickListener listener) {
        super(context);
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.verify, this, true);

        verifyInput = (EditText) view.findViewById(R.id.et_verify);

        // Declared final so the text watcher below can capture it and change its enabled state.
        final Button verifyBtn = (Button) view.findViewById(R.id.btn_verify);
        verifyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pin is trimmed here, matching the trimmed text that the watcher below checks.
                String pinCode = verifyInput.getText().toString().trim();
                if (null != Verify.this.listener) {
                    Verify.this.listener.onVerify(pinCode);
                }
            }
        });

        TextView restartTxt = (TextView) view.findViewById(R.id.tv_restart);
        restartTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != Verify.this.listener) {
                    Verify.this.listener.onRestart();
                }
            }
        });

        // Runs only when the text changes. Until the first edit, the button keeps whatever enabled
        // state the layout gives it.
        verifyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button is enabled only while the field holds at least one non-space character.
                if (null != editable && editable.toString().trim().length() > 0) {
                    verifyBtn.setEnabled(true);
                } else {
                    verifyBtn.setEnabled(false);
                }
            }
        });
    }
}
