/*
 * Shows a language-dependent list of relationship names and returns the chosen one to the caller
 * under select_relative_code. Intent flags decide the list: from_create_baby removes mom and dad,
 * and from_other_relative also removes the grandparent and other entries. When neither flag is
 * set, a custom entry is appended instead. Picking the custom entry opens RelativeInfoInput, and a
 * non-empty title it returns is sent back under the same key; any other pick returns at once. The
 * adapter reads the relatives field directly, so the filtering done in onCreate is what it
 * displays.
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

import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.util.Utils;

import java.util.List;

public class RelativeCodeList extends BaseActivity{
	private ListView listView;
	private List<String> relatives;
	private RelativeCodeAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean bCreate = this.getIntent().getBooleanExtra("from_create_baby", false);
		boolean bOther = this.getIntent().getBooleanExtra("from_other_relative", false);
		// Passed unchanged to RelativeInfoInput when the custom entry is picked.
		final String rsName = this.getIntent().getStringExtra("relative_code_rsname");
		setContentView(R.layout.relative_code_list);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftTool(TitleBar.TOOL_BACK);
		titleBar.setOnBackListener(new TitleBar.OnBackListener() {
			
			@Override
			public void onBack(View v) {
				RelativeCodeList.this.finish();
			}
		});
		titleBar.setTitle(R.string.str_babyinfo_relative);
		Config config = BTEngine.singleton().getConfig();
		relatives = Utils.getRelationshipsByLan(config.getLanguage());
		// Each remove drops only the first equal string and does nothing if that name is absent.
		// Names are therefore removed only when the resource text equals an entry returned for the
		// configured language.
		if (relatives != null) {
			if (bCreate) {
				relatives.remove(getResources().getString(R.string.str_mom));
				relatives.remove(getResources().getString(R.string.str_dad));
			} else if (bOther) {
				relatives.remove(getResources().getString(R.string.str_mom));
				relatives.remove(getResources().getString(R.string.str_dad));
				relatives.remove(getResources().getString(R.string.str_grandpa));
				relatives.remove(getResources().getString(R.string.str_grandma));
				relatives.remove(getResources().getString(R.string.str_grandfather));
				relatives.remove(getResources().getString(R.string.str_grandmather));
				relatives.remove(getResources().getString(R.string.str_other_1));
			} else {
				//将自定义的选项加到列表中
				relatives.add(getResources().getString(R.string.str_add_new_biaoqing_custom));
			}
		}
		listView = (ListView)findViewById(R.id.list);
		adapter = new RelativeCodeAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter != null) {
					// Subtracts header rows so the position indexes relatives. A click on a header
					// gives a negative index, getItem returns null, and nothing happens.
					String relative = (String)adapter.getItem(position - listView.getHeaderViewsCount());
					if(!TextUtils.isEmpty(relative)) {
						// The custom entry is recognized only by comparing its resource text with
						// the picked string.
						if (getResources().getString(R.string.str_add_new_biaoqing_custom).equals(relative)) {
							Intent intent = new Intent(RelativeCodeList.this, RelativeInfoInput.class);
							intent.putExtra("relative_code_rsname", rsName);
							startActivityForResult(intent, CommonUI.REQUEST_CODE_TO_RELATIVE_INFO_INPUT);
						} else {
							Intent intent = new Intent();
							intent.putExtra("select_relative_code", relative);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			}
		});
	}
	class ViewHolder {
		TextView nameView;
		View dividerView;
	}
	class RelativeCodeAdapter extends BaseAdapter {
		private Context context;
		public RelativeCodeAdapter(Context context) {
			super();
			this.context = context;
		}
		@Override
		public int getCount() {
			// A null list shows zero rows.
			return relatives == null ? 0 : relatives.size();
		}

		@Override
		public Object getItem(int position) {
			// A null list or an out-of-range position yields null rather than throwing.
			return relatives == null || position < 0 || position >= relatives.size() ? null : relatives.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled rows through the ViewHolder stored in the tag. The bottom divider shows
		 * only on the last row; for example, with 5 items only position 4 shows it.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder viewHolder;
			if (v == null) {
				viewHolder = new ViewHolder();
				v = LayoutInflater.from(context).inflate(R.layout.relative_code_list_item, null);
				viewHolder.nameView = (TextView) v.findViewById(R.id.name);
				viewHolder.dividerView= (View) v.findViewById(R.id.item_bottom_divider);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)v.getTag();
			}
			String relative = (String)getItem(position);
			viewHolder.dividerView.setVisibility(getCount() -1 == position ? View.VISIBLE : View.GONE);
			viewHolder.nameView.setText(relative);
			return v;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with a non-empty custom title finishes; otherwise the list stays open
		// for another choice.
		if (resultCode == RESULT_OK && requestCode == CommonUI.REQUEST_CODE_TO_RELATIVE_INFO_INPUT) {
			if (data != null) {
				String relativeTitle = data.getStringExtra("select_custom_relative_title");
				if (!TextUtils.isEmpty(relativeTitle)) {
					Intent intent = new Intent();
					intent.putExtra("select_relative_code", relativeTitle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}
		adapter = null;
		if (relatives != null) {
			relatives.clear();
			relatives = null;
		}
	}
}
