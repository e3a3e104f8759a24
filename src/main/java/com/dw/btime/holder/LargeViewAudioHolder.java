package com.dw.btime.holder;

import android.view.View;

import com.dw.btime.base_library.view.recyclerview.BaseRecyclerHolder;

/**
 * An audio page of the large view. The screen's AudioPlayer shows the time played over it.
 */
public class LargeViewAudioHolder extends BaseRecyclerHolder {

    public LargeViewAudioHolder(View itemView) {
        super(itemView);
    }
}
