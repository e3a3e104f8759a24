package com.dw.core.utils;

import android.view.View;

/**
 * Visibility helpers that accept null views.
 */
public class ViewUtils {

    public static void setViewVisible(View view) {
        setVisibility(view, View.VISIBLE);
    }

    public static void setViewInVisible(View view) {
        setVisibility(view, View.INVISIBLE);
    }

    public static void setViewGone(View view) {
        setVisibility(view, View.GONE);
    }

    private static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
