package com.dw.btime.base_library.view.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The holder the library's RecyclerView lists use.
 */
public class BaseRecyclerHolder extends RecyclerView.ViewHolder {

    public BaseRecyclerHolder(View itemView) {
        super(itemView);
    }
}
