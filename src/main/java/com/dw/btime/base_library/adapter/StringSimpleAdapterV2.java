/*
 * Fixes hasTitle to false, so every row uses the no-title height dimension.
 */
package com.dw.btime.base_library.adapter;

import android.view.LayoutInflater;

import com.dw.btime.base_library.dialog.ListDialogConfig;

import java.util.List;

/**
 * Rows of a title-less list dialog.
 */
public class StringSimpleAdapterV2 extends StringSimpleAdapter {

    public StringSimpleAdapterV2(List<ListDialogConfig.DialogItem> items, LayoutInflater inflater) {
        super(items, inflater, false);
    }
}
