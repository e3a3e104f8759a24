/*
 * Calendar title bar inflated from tv_calendar_header. showLoading shows and spins, or hides and
 * stops, the injected spinner.
 */
package com.dw.btime.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dw.btime.tv.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * The title of the timeline's calendar, with a spinner while the months are fetched.
 */
@EViewGroup(R.layout.tv_calendar_header)
public class CalendarHeader extends RelativeLayout {

    @ViewById
    public LoadingImageView headerLoading;

    public CalendarHeader(Context context) {
        super(context);
    }

    public CalendarHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden spinner takes no space in the layout. Hiding also
     * stops the rotation.
     */
    public void showLoading(boolean show) {
        headerLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            headerLoading.start();
        } else {
            headerLoading.stop();
        }
    }
}
