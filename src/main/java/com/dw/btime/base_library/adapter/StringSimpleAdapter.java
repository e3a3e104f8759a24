/*
 * Builds dialog rows with the given inflater and sets each row's height to one of two dimensions,
 * chosen by whether the dialog has a title.
 */
package com.dw.btime.base_library.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dw.btime.base_library.R;
import com.dw.btime.base_library.dialog.ListDialogConfig;

import java.util.List;

/**
 * Rows of a list dialog, one text each. Under a title the rows are taller.
 */
public class StringSimpleAdapter extends BottomDialogAdapter {
    private final LayoutInflater inflater;
    private final boolean hasTitle;

    public StringSimpleAdapter(List<ListDialogConfig.DialogItem> items, LayoutInflater inflater, boolean hasTitle) {
        super(items);
        this.inflater = inflater;
        this.hasTitle = hasTitle;
    }

    @Override
    protected TextView newView(ViewGroup parent) {
        TextView view = (TextView) inflater.inflate(R.layout.bt_dialog_list_item, parent, false);
        int height = parent.getResources().getDimensionPixelSize(hasTitle
                ? R.dimen.bt_dialog_list_item_height : R.dimen.bt_dialog_list_no_title_item_height);
        // Inflating with a parent but without attaching still gives the view LayoutParams from
        // that parent, so getLayoutParams is non-null and the height can be set here.
        view.getLayoutParams().height = height;
        return view;
    }
}
