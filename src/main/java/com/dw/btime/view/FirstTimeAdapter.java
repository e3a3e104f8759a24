/*
 * Shows one page of at most nine first-time items in a list, each as text with a left-hand icon
 * and a check mark on the selected row. The constructor slices the page out of the given list
 * once, and getView then fills recycled rows from that slice.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dw.btime.engine.FirstTimeItem;
import com.dw.btime.tv.R;

import java.util.ArrayList;
import java.util.List;

public class FirstTimeAdapter extends BaseAdapter {
	private Context context;
	private int page;
	private ArrayList<FirstTimeItem> items;
	private int selectedPosition;
	public FirstTimeAdapter(Context context, List<FirstTimeItem> list, int page, int selectedPosition) {
		this.context = context;
		this.page = page;
		this.selectedPosition = selectedPosition;
		this.items = new ArrayList<FirstTimeItem>();
		// Page n takes list entries 9n to 9n+8. A short final page just holds fewer items, and a
		// page past the end of the list is empty.
		int total = 9;
		int offset = page * total;
		for(int i = offset; i < total + offset; i++) {
			if(i < list.size()) {
			    this.items.add(list.get(i));
			}
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items != null && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FirstTimeViewHolder viewHolder = null;
        if(convertView == null) {
            viewHolder = new FirstTimeViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.first_time_item,null);
            viewHolder.text = (TextView)convertView.findViewById(R.id.tv_first_time);
            viewHolder.checkIcon = (ImageView)convertView.findViewById(R.id.iv_first_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FirstTimeViewHolder)convertView.getTag();
        }
        FirstTimeItem item = (FirstTimeItem)getItem(position);
        // selectedPosition is compared with the position inside this page, not in the full list.
        // INVISIBLE keeps the icon's space, so rows stay aligned.
        if(selectedPosition == position) {
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkIcon.setVisibility(View.INVISIBLE);
        }
        if(item != null) {
        	Drawable drawable = context.getResources().getDrawable(item.resId);
        	if(drawable != null) {
        	    // An ftId of 0 shows the fixed custom-add string, a positive id shows its
        	    // description or nothing, and a negative id shows no text.
        	    if(item.ftId >= 0) {
			        if(item.ftId == 0) {
			            viewHolder.text.setText(R.string.str_add_new_biaoqing_custom);
			        } else {
			        	if(!TextUtils.isEmpty(item.des)) {
						    viewHolder.text.setText(item.des);
			        	} else {
							viewHolder.text.setText("");
						}
			        }
        	    } else {
					viewHolder.text.setText("");
				}
		    	// setCompoundDrawables draws nothing without bounds, so the drawable is first
		    	// sized to its minimum width and height.
		    	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		    	viewHolder.text.setCompoundDrawables(drawable, null, null, null);
        	}
        }
		return convertView;
	}	
	
	
	class FirstTimeViewHolder {
	    TextView text;
	    ImageView checkIcon;
	}
}
