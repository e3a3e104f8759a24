/*
 * Shows a fixed list of three permission levels with an explanation under each, and returns the
 * picked label to the caller. onCreate builds the label list from string resources and hands it to
 * an inner adapter that reads the outer list directly. A row click finishes with RESULT_OK and the
 * label in "select_guardian_item", while the back tool finishes without setting a result.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuardianList extends BaseActivity {

    private ListView listView;
    /**
     * Row labels in order: all, write, read-only. The adapter shares this list, and onDestroy
     * clears it.
     */
    private List<String> items;
    private GuardianAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guadian_list);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.str_relationshiplist_authority);

        items = new ArrayList<String>();
        items.add(getResources().getString(R.string.str_relationshiplist_right_all));
        items.add(getResources().getString(R.string.str_relationshiplist_right_write));
        items.add(getResources().getString(R.string.str_relationshiplist_right_read_only));

        listView = (ListView) findViewById(R.id.list);
        adapter = new GuardianAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
                if (adapter != null) {
                    // Subtracting the header count maps a header click to a negative position;
                    // getItem returns null for it, so nothing happens. The caller receives the
                    // displayed text, not an index.
                    String item = (String) adapter.getItem(position - listView.getHeaderViewsCount());
                    if(!TextUtils.isEmpty(item)){
                        Intent intent = new Intent();
                        intent.putExtra("select_guardian_item", item);
                        GuardianList.this.setResult(RESULT_OK, intent);
                        GuardianList.this.finish();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the adapter and drops the list; getCount then returns 0 if it is still asked.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        adapter = null;
        if (items != null) {
            items.clear();
            items = null;
        }
    }

    /**
     * Adapter over the outer items list; it returns null for out-of-range positions and 0 as every
     * item id.
     */
    class GuardianAdapter extends BaseAdapter {
        private Context context;

        public GuardianAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
            } else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            View view;
            // A new row is inflated and tagged with its holder only when no recycled view is
            // given; otherwise the tagged holder is reused.
            if (convertView == null) {
                holder = new ItemHolder();
                view = LayoutInflater.from(context).inflate(R.layout.guardian_list_item, null);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.dividerView = view.findViewById(R.id.bottom_divider);
                holder.explainView = (TextView) view.findViewById(R.id.explain);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }
            String item = (String) getItem(position);
            // Only the last row shows its bottom divider.
            holder.dividerView.setVisibility(getCount() - 1 == position ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(item)) {
                holder.nameView.setText(item);
                // The explanation is chosen by comparing the row text with the same three
                // resources used to build the list; text that matches none leaves a recycled row's
                // explanation unchanged.
                if (getResources().getString(R.string.str_relationshiplist_right_all).equals(item)) {
                    holder.explainView.setText(R.string.str_relationshiplist_authority_guardian_explain);
                } else if (getResources().getString(R.string.str_relationshiplist_right_write).equals(item)) {
                    holder.explainView.setText(R.string.str_relationshiplist_authority_add_activity_explain);
                } else if (getResources().getString(R.string.str_relationshiplist_right_read_only).equals(item)) {
                    holder.explainView.setText(R.string.str_relationshiplist_authority_visit_explain);
                }
            }
            return view;
        }
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    class ItemHolder {
        TextView nameView;
        TextView explainView;
        View dividerView;
    }

}
