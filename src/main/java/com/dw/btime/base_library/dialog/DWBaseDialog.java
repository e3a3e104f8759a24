package com.dw.btime.base_library.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog DWDialog builds and returns.
 */
public class DWBaseDialog extends Dialog {

    public DWBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
