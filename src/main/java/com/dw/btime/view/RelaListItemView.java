/*
 * Renders one relative row in one of three modes. setInfo shows a plain entry with an arrow,
 * setSelectInfo shows a selectable entry whose check icon follows item.isSelected, and setAstInfo
 * shows a recommendation with an add button. Each mode first sets the arrow, check icon and add
 * button visibility itself, so a reused view switches modes cleanly. The title joins the
 * relationship label with the name, and the second line combines the visit count with the visit
 * date. Taps on the add button report the position last passed to setPosition, and setHeadIcon
 * sets the avatar separately.
 */
package com.dw.btime.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.engine.BTEngine;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class RelaListItemView extends RelativeLayout {

	/**
	 * Called with the position stored by setPosition when the add button is tapped. setAstInfo is
	 * the only bind method that shows that button.
	 */
	public interface OnAddClickListener{
		public void onAdd(int position);
	}
	
	private ImageView itemTopDivider;
	private ImageView headIconView, guardianIconView, meIconView, selectIconView,arrowIconView;
	private TextView titleView, visitCountView;
	private Button addButton;
	private int position;
	private OnAddClickListener addClickListener;
	
	public RelaListItemView(Context context) {
		super(context);
		LayoutInflater mInflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.relationship_item, this, true);
		itemTopDivider = (ImageView)view.findViewById(R.id.item_top_divider);
		headIconView = (ImageView)view.findViewById(R.id.head_icon);
		titleView = (TextView)view.findViewById(R.id.tv_title_name);
		visitCountView = (TextView)view.findViewById(R.id.tv_count_visite);
		guardianIconView = (ImageView)view.findViewById(R.id.ic_guardian);
		arrowIconView = (ImageView)view.findViewById(R.id.arrow);
		meIconView = (ImageView)view.findViewById(R.id.iv_me);
		selectIconView = (ImageView)view.findViewById(R.id.iv_select);
		addButton = (Button)view.findViewById(R.id.btn_add);
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(addClickListener!=null)
					addClickListener.onAdd(position);
			}
		});
	}
	
	/**
	 * Hiding uses GONE, so the divider gives up its space. The visibility is changed only when it
	 * differs from the requested state.
	 */
	public void setTopDividerVisible(boolean visible){
		if(itemTopDivider!=null){
			if(visible){
				if(itemTopDivider.getVisibility() == INVISIBLE || itemTopDivider.getVisibility() == GONE){
					itemTopDivider.setVisibility(VISIBLE);
				}
			}else{
				if(itemTopDivider.getVisibility() == VISIBLE){
					itemTopDivider.setVisibility(GONE);
				}
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void setInfo(RelaListItem.RelaListRelItem item){
		arrowIconView.setVisibility(VISIBLE);
		selectIconView.setVisibility(GONE);
		addButton.setVisibility(GONE);
		if(item.relative!=null){
			String title = item.relative.getTitle();
			if(item.relative.getRelationship()!=null){
				String guanxiStr = "";
				// Relationship 1000 uses the custom getRsName label and leaves the label empty
				// when that name is empty. Other values map through Utils.getTitleByRelationship.
				if (item.relative.getRelationship() == 1000) {
					if (!TextUtils.isEmpty(item.relative.getRsName())) {
						guanxiStr = item.relative.getRsName();
					}
				} else {
					guanxiStr = Utils.getTitleByRelationship(item.relative
							.getRelationship());
				}
				// The label is prepended only when it is non-empty and differs from the title, so
				// a title equal to its label is not doubled. Example: label "Aunt" with title
				// "Ann" gives "Aunt Ann", while title "Aunt" stays "Aunt".
				if(!TextUtils.isEmpty(guanxiStr)){
					if(!guanxiStr.equals(title)){
						title = guanxiStr + " " + title;
					}
				}
			}
			titleView.setText(title);
			int visitNum = 0;
			if(item.relative.getVisitNum()!=null)
				visitNum = item.relative.getVisitNum();
			
			boolean isMeJob = false;
			if (item.relative.getUID() != null &&
					item.relative.getUID() == BTEngine.singleton().getUserMgr().getUID()){
				isMeJob = true;
			}
			// Clearing the image with resource 0, as well as hiding the view, drops the drawable
			// left by a previous bind.
			if(isMeJob){
				meIconView.setImageResource(R.drawable.ic_relative_me);
				meIconView.setVisibility(VISIBLE);
			}else{
				meIconView.setImageResource(0);
				meIconView.setVisibility(GONE);
			}
			
			// For the signed-in user the date shown is the current date rather than the stored
			// visit time. The count text gets a parenthesised "me" prefix for that user and is
			// joined to the date text by two spaces. Without a date only the count shows, and a
			// count of 0 or less shows the zero-visit string.
			if(visitNum>0){
				String comeStr = null;
				Date visitTime = null;
				if(isMeJob){
					visitTime = new Date();
				}else{
					visitTime = item.relative.getVisitTime();
				}
				
				if (visitTime != null) {
					// A new format is built on each bind, using the last-year pattern when
					// Utils.isLastYear flags the date.
					SimpleDateFormat dateFormat =Utils.isLastYear(visitTime)?
							new SimpleDateFormat(getResources().getString(R.string.data_format_last_year))
							:
							new SimpleDateFormat(getResources().getString(R.string.data_format_cur_year));
					comeStr = getResources()
							.getString(R.string.str_relationshiplist_visite_time,
									dateFormat.format(visitTime));
				}
				String vistStr = null;
				if(isMeJob){
					vistStr = "("+getResources().getString(R.string.me)+")"+getResources().getString(R.string.str_add_relationship_visitnum, visitNum);
				}else{
					vistStr = getResources().getString(R.string.str_add_relationship_visitnum, visitNum);
				}
				
				if(!TextUtils.isEmpty(comeStr)){
					vistStr = vistStr + "  " + comeStr;
				}
				visitCountView.setText(vistStr);
			}else{
				visitCountView.setText(R.string.str_add_relationship_visitnum_0);
			}
			
			if(Utils.getRelativeRight(item.relative)	== 1){//如果为监护人
				guardianIconView.setVisibility(VISIBLE);
			}else{
				guardianIconView.setVisibility(GONE);
			}
		}
		
	}

	@SuppressLint("SimpleDateFormat")
	public void setSelectInfo(RelaListItem.RelaListRelItem item){
		arrowIconView.setVisibility(GONE);
		selectIconView.setVisibility(VISIBLE);
		addButton.setVisibility(GONE);
		if(item.relative!=null){
			String title = item.relative.getTitle();
			if(item.relative.getRelationship()!=null){
				String guanxiStr = "";
				if (item.relative.getRelationship() == 1000) {
					if (!TextUtils.isEmpty(item.relative.getRsName())) {
						guanxiStr = item.relative.getRsName();
					}
				} else {
					guanxiStr = Utils.getTitleByRelationship(item.relative
							.getRelationship());
				}
				if(!TextUtils.isEmpty(guanxiStr)){
					if(!guanxiStr.equals(title)){
						title = guanxiStr + " " + title;
					}
				}
			}
			titleView.setText(title);
			int visitNum = 0;
			if(item.relative.getVisitNum()!=null)
				visitNum = item.relative.getVisitNum();
			
			boolean isMeJob = false;
			if (item.relative.getUID() != null &&
					item.relative.getUID() == BTEngine.singleton().getUserMgr().getUID()){
				isMeJob = true;
			}
			if(isMeJob){
				meIconView.setImageResource(R.drawable.ic_relative_me);
				meIconView.setVisibility(VISIBLE);
			}else{
				meIconView.setImageResource(0);
				meIconView.setVisibility(GONE);
			}
			
			if(visitNum>0){
				String comeStr = null;
				Date visitTime = null;
				if(isMeJob){
					visitTime = new Date();
				}else{
					visitTime = item.relative.getVisitTime();
				}
				
				if (visitTime != null) {
					SimpleDateFormat dateFormat =Utils.isLastYear(visitTime)?
							new SimpleDateFormat(getResources().getString(R.string.data_format_last_year))
							:
							new SimpleDateFormat(getResources().getString(R.string.data_format_cur_year));
					comeStr = getResources()
							.getString(R.string.str_relationshiplist_visite_time,
									dateFormat.format(visitTime));
				}
				String vistStr = null;
				if(isMeJob){
					vistStr = "("+getResources().getString(R.string.me)+")"+getResources().getString(R.string.str_add_relationship_visitnum, visitNum);
				}else{
					vistStr = getResources().getString(R.string.str_add_relationship_visitnum, visitNum);
				}
				
				if(!TextUtils.isEmpty(comeStr)){
					vistStr = vistStr + "  " + comeStr;
				}
				visitCountView.setText(vistStr);
			}else{
				visitCountView.setText(R.string.str_add_relationship_visitnum_0);
			}
			
			if(Utils.getRelativeRight(item.relative)	== 1){//如果为监护人
				guardianIconView.setVisibility(VISIBLE);
			}else{
				guardianIconView.setVisibility(GONE);
			}
			
			if(item.isSelected){
				selectIconView.setImageResource(R.drawable.ic_addnew_privacy_check_sel);
			}else{
				selectIconView.setImageResource(R.drawable.ic_addnew_privacy_check_nor);
			}
		}
		
	}
	
	/**
	 * Applies the same change-only-when-different logic as setTopDividerVisible to the check icon.
	 */
	public void setSelectTvVisible(boolean visible){
		if(selectIconView!=null){
			if(visible){
				if(selectIconView.getVisibility() == INVISIBLE || selectIconView.getVisibility() == GONE){
					selectIconView.setVisibility(VISIBLE);
				}
			}else{
				if(selectIconView.getVisibility() == VISIBLE){
					selectIconView.setVisibility(GONE);
				}
			}
		}
	}
	
	/**
	 * Binds a recommendation: shows the add button and hides the arrow, check, guardian and me
	 * icons. With a screen name, the name is the title and the assist tip is the second line.
	 * Without one, the tip moves to the title and the second line is blanked. A null item leaves
	 * the texts unchanged.
	 */
	public void setAstInfo(RelativeRecItem item){
		arrowIconView.setVisibility(GONE);
		addButton.setVisibility(VISIBLE);
		selectIconView.setVisibility(GONE);
		guardianIconView.setVisibility(GONE);
		meIconView.setVisibility(GONE);
		if(item!=null){
			String tip = getAssistText(item);
			if(!TextUtils.isEmpty(item.screenName)){
				titleView.setText(item.screenName);
				if(!TextUtils.isEmpty(tip)){
					visitCountView.setText(tip);
				}else{
					visitCountView.setText("");
				}
			}else{
				if(!TextUtils.isEmpty(tip)){
					titleView.setText(tip);
				}else{
					titleView.setText("");
				}
				visitCountView.setText("");
			}
			
			// status 1: recommendation already added
			if(item.status==1){
				// The added state drops the button background and padding so the button reads as
				// plain grey text. Other statuses restore the green background with padding from
				// dimension resources.
				addButton.setTextColor(Color.GRAY);
				addButton.setBackgroundResource(0);
				addButton.setPadding(0, 0, 0, 0);
				addButton.setText(R.string.str_relaive_assist_added);
			}else{
				addButton.setTextColor(Color.WHITE);
				addButton.setBackgroundResource(R.drawable.btn_green_bg);
				addButton.setPadding(0, 
						getResources().getDimensionPixelSize(R.dimen.btn_green_padding_top),
						0,
						getResources().getDimensionPixelSize(R.dimen.btn_green_padding_bottom));
				addButton.setText(R.string.str_title_bar_rbtn_add);
			}
		}
	}
	
	/**
	 * A missing relative or relationship becomes -1 before the lookups. When Utils.getRelaCode
	 * returns 8, the label is replaced by the str_qin string. The tip is formatted from the
	 * recommender's nickname and the label, and stays empty unless both are non-empty.
	 */
	private String getAssistText(RelativeRecItem item){
		int relationship = -1;
		if(item.relative!=null && item.relative.getRelationship()!=null)
			relationship = item.relative.getRelationship();
		String relaTitle = Utils.getTitleByRelationship(relationship);
		if(Utils.getRelaCode(relationship) == 8){
			relaTitle = getResources().getString(R.string.str_qin);
		}
		String  tip = "";
        if(!TextUtils.isEmpty(relaTitle) && !TextUtils.isEmpty(item.recNickName)){
        	tip = getResources().getString(R.string.str_relaive_assist_guanxi, item.recNickName, relaTitle);
        }
        return tip;
	}
	
	/**
	 * A null bitmap falls back to the male or female default drawable, chosen by isMale.
	 */
	public void setHeadIcon(Bitmap bmp, boolean isMale){
		if(bmp!=null){
			headIconView.setImageBitmap(bmp);
		}else{
			if(isMale){
				headIconView.setImageResource(R.drawable.ic_relative_default_m);
			}else{
				headIconView.setImageResource(R.drawable.ic_relative_default_f);
			}
		}
	}
	
	public void setPosition(int pos){
		position = pos;
	}
	
	public void setOnAddClickListener(OnAddClickListener listener){
		addClickListener = listener;
	}
}
