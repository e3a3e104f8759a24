/*
 * Adapter for a dialog list: getView reuses a recycled TextView or asks newView for a new one,
 * then sets the row's text from its DialogItem. Subclasses change only how rows are built, by
 * overriding newView.
 */
package com.dw.btime.base_library.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dw.btime.base_library.R;
import com.dw.btime.base_library.dialog.ListDialogConfig;

import java.util.List;

/**
 * Rows of a bottom-sheet list dialog, centred text.
 */
public class BottomDialogAdapter extends BaseAdapter {
    private final List<ListDialogConfig.DialogItem> items;

    public BottomDialogAdapter(List<ListDialogConfig.DialogItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never asks getItem or getView for a row.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on every recycled view coming from newView, whose return type is
        // TextView.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = newView(parent);
        }
        view.setText(items.get(position).getText());
        return view;
    }

    /** A new row's view. */
    protected TextView newView(ViewGroup parent) {
        return (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bt_bottom_dialog_list_item, parent, false);
    }
}
