package com.dw.btime.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The calendar's year and month list.
 */
public class MyExpandableListView extends ExpandableListView {

    public MyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the group and selects its child; positions the adapter does not hold are left
     * alone, so a calendar still without data keeps its state.
     */
    public void setSelectedChildEx(int groupPosition, int childPosition) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null || groupPosition < 0 || groupPosition >= adapter.getGroupCount()) {
            return;
        }
        expandGroup(groupPosition);
        if (childPosition >= 0 && childPosition < adapter.getChildrenCount(groupPosition)) {
            setSelectedChild(groupPosition, childPosition, true);
        } else {
            setSelectedGroup(groupPosition);
        }
    }

    public void collapseAllGroups() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            collapseGroup(i);
        }
    }
}
