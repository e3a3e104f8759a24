/*
 * A plain RecyclerView subclass that adds nothing, letting layouts declare the library's list by
 * its own class name.
 */
package com.dw.btime.base_library.view.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The library's list, a RecyclerView.
 */
public class RecyclerListView extends RecyclerView {

    public RecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
