package com.dw.btime.base_library.view.recyclerview;

/**
 * A click on a row of a RecyclerListView.
 */
public interface OnItemClickListener {
    void onItemClick(BaseRecyclerHolder holder, int position);
}
