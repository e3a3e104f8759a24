package com.dw.btime.base_library.view.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for text that may carry spans (smileys).
 */
public class MonitorTextView extends TextView {

    public MonitorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBTText(CharSequence text) {
        setText(text);
    }
}
