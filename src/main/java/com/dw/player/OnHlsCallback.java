package com.dw.player;

import com.google.android.exoplayer2.Format;

import java.util.List;

/**
 * The qualities a stream offers, and which one plays.
 */
public interface OnHlsCallback {

    void onVideoDefinitionList(List<Format> definitionList);

    void onFormatSelect(int index);
}
