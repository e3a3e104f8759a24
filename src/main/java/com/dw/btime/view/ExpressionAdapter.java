/*
 * Supplies one page of a smiley picker grid. The constructor copies a 17-wide slice of a
 * resource-id array, pads it and appends a delete icon, and getView shows each id in a recycled
 * ImageView.
 */
package com.dw.btime.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dw.btime.tv.R;
import com.dw.btime.tv.SmileyParser;

import java.util.ArrayList;

public class ExpressionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Integer> resIds;
    
    class ExpressionViewHolder {
        ImageView image;
    }
    
    public ExpressionAdapter(Context context, int resIds[], int page) {
        this.context = context;
        this.resIds = new ArrayList<Integer>();

        // Each page holds 17 smileys plus a delete cell, 18 in all. For page 1 the offset is 17:
        // indices 17 to 33 take ids from the array, or smiles_tran once the array runs out, and
        // index 34 becomes the delete icon.
        int total = 17;
        int offset = page * total;        
        for(int i = offset; i < total+offset + 1; i++) {
            if(i == total+offset) { //为每页尾部增加删除图标
                this.resIds.add(SmileyParser.Smileys.getDelWordsResource());
            } else if (i < resIds.length){
                this.resIds.add(resIds[i]);
            } else {
            	this.resIds.add(R.drawable.smiles_tran);
            }
        }
    }

    @Override
    public int getCount() {
        return resIds == null ? 0 : resIds.size();
    }

    @Override
    public Object getItem(int position) {
        return resIds != null && position < resIds.size() ? resIds.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressionViewHolder holder;
        // The ImageView is inflated and cached in a holder only for a fresh row; recycled rows
        // reuse the holder stored in their tag.
        if(convertView == null) {
            holder = new ExpressionViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.expression_item,null);
            holder.image = (ImageView)convertView.findViewById(R.id.iv_expression);
            convertView.setTag(holder);
        } else {
            holder = (ExpressionViewHolder)convertView.getTag();
        }
        Integer resId = (Integer)getItem(position);        
        holder.image.setImageResource(resId);        
        return convertView;
    }
}
