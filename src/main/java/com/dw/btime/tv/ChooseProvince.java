/*
 * Lets the user pick a location in two steps: first a province, then one of its cities, and
 * returns "province city" as the activity result. The province and city data are parsed once from
 * the provinces.xml asset into provinceMap. loadProvinces and loadCities turn that map into the
 * plain name list items, which ProvinceAdapter reads directly; items is replaced before each
 * notifyDataSetChanged. The mode field, set by those two loaders, decides both what a tap does and
 * how rows are drawn. In city mode, back returns to the province list instead of closing the
 * screen.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.btime.util.provinces.City;
import com.dw.btime.util.provinces.Province;
import com.dw.btime.util.provinces.ProvinceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseProvince extends BaseActivity {
	private List<String> items = new ArrayList<String>();
	private ProvinceAdapter adapter;
	/**
	 * Filled in onCreate from the asset and left null if opening or parsing throws an IOException;
	 * both loaders then return null and the adapter shows no rows.
	 */
	private HashMap<Province, ArrayList<City>> provinceMap = null;
	private String selectedProvince;
	private String selectedCity;
	private ListView listView;
	// 0: showing provinces, 1: showing cities
	private int mode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_province);

		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		bar.setTitle(R.string.str_person_info_choose_loc);
		bar.setLeftTool(TitleBar.TOOL_BACK);
		bar.setOnBackListener(new TitleBar.OnBackListener() {
			@Override
			public void onBack(View v) {
				// Matches the hardware back key handling in onKeyUp: in city mode it returns to
				// the province list rather than finishing.
				if (mode == 1) {
					restoreSelection();
				} else {
					finish();
				}
			}
		});
		listView = (ListView) findViewById(R.id.list);
		InputStream inputStream = null;
		try {
			inputStream = getResources().getAssets().open("provinces.xml");
			provinceMap = ProvinceUtils.getProvinceByParseXML(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		items = loadProvinces();
		adapter = new ProvinceAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Adapter positions exclude list headers, so the header count is subtracted;
				// getItem returns null for an index outside items.
				int pos = position - listView.getHeaderViewsCount();
				if (adapter == null) {
					return;
				}

				if (mode == 0) {
					selectedProvince = (String) adapter.getItem(pos);
					// loadCities switches mode to 1, so once the adapter is notified the rows are
					// redrawn without the arrow.
					List<String> cities = loadCities(selectedProvince);
					if (cities != null) {
						items = cities;
						adapter.notifyDataSetChanged();
						// Scrolls back to the top so the city list starts at its first entry
						// instead of keeping the province list's scroll offset.
						listView.setSelection(0);
					}
				} else {
					selectedCity = (String) adapter.getItem(pos);
					Intent intent = new Intent();
					// The extra joins province and city with one space, e.g. province "P" and city
					// "C" give "P C".
					intent.putExtra("select_location", selectedProvince + " "
							+ selectedCity);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Builds the province names in ascending id order and resets mode to 0; returns null when no
	 * map was loaded, and skips null keys.
	 */
	private List<String> loadProvinces() {
		List<String> items = null;
		mode = 0;
		if (provinceMap != null) {
			List<Province> provinces = new ArrayList<Province>();
			for (Map.Entry<Province, ArrayList<City>> entry : provinceMap.entrySet()) {
				Province province = entry.getKey();
				if (province != null) {
					provinces.add(province);
				}
			}
			// Pairwise swap sort by id: slot i is compared with every later slot and swapped when
			// it is larger, so it ends holding the minimum. For ids 3,1,2, pass i=0 gives 1,3,2
			// and pass i=1 gives 1,2,3.
			for (int i = 0; i < provinces.size(); i++) {
				for (int j = i + 1; j < provinces.size(); j++) {
					if (provinces.get(i).getId() > provinces.get(j).getId()) {
						Collections.swap(provinces, i, j);
					}
				}
			}
			items = new ArrayList<String>();
			for (int i = 0; i < provinces.size(); i++) {
				items.add(provinces.get(i).getName());
			}
		}
		return items;
	}

	/**
	 * Collects the non-empty city names of the first province whose name matches, in list order;
	 * the flag stops iteration after that match. A name that matches nothing yields an empty list,
	 * not null.
	 */
	private List<String> loadCities(String provinceName) {
		mode = 1;
		List<String> items = null;
		if (!TextUtils.isEmpty(provinceName) && provinceMap != null) {
			items = new ArrayList<String>();
			boolean flag = false;
			for (Iterator<Map.Entry<Province, ArrayList<City>>> iterator = provinceMap.entrySet().iterator(); iterator
					.hasNext() && !flag;) {
				Map.Entry<Province, ArrayList<City>> next = iterator.next();
				Province province = next.getKey();
				if (province != null && !TextUtils.isEmpty(province.getName())
						&& province.getName().equals(provinceName)) {
					ArrayList<City> cities = next.getValue();
					if (cities != null) {
						for (int i = 0; i < cities.size(); i++) {
							City city = cities.get(i);
							if (city != null && !TextUtils.isEmpty(city.getName())) {
								items.add(city.getName());
							}
						}
					}
					flag = true;
				}
			}
		}
		return items;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default handling does not also run; other
		// keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == 1) {
				restoreSelection();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns to the province list and scrolls to the province chosen earlier, found by name; if
	 * that name is not found, the scroll position is left unchanged.
	 */
	private void restoreSelection() {
		items = loadProvinces();
		int index = -1;
		if (!TextUtils.isEmpty(selectedProvince) && items != null) {
			for (int i = 0; i < items.size(); i++) {
				String string = items.get(i);
				if (selectedProvince.equals(string)) {
					index = i;
					break;
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (index >= 0) {
			if (listView != null) {
				listView.setSelection(index);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the adapter and clears the map and list so the view no longer references them
		// after the activity ends.
		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}
		adapter = null;
		if (provinceMap != null) {
			provinceMap.clear();
			provinceMap = null;
		}
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	class ViewHolder {
		TextView nameView;
		ImageView arrowView;
		View dividerView;
	}

	/**
	 * Holds no data of its own and reads the activity's items and mode, so it must be notified
	 * after items is replaced.
	 */
	class ProvinceAdapter extends BaseAdapter {
		private Context context;

		public ProvinceAdapter(Context context) {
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
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated, and its child views are cached in a ViewHolder tag, only when no
			// recycled view is passed in.
			if (currentView == null) {
				holder = new ViewHolder();
				currentView = LayoutInflater.from(context).inflate(
						R.layout.choose_province_item, null);
				holder.nameView = (TextView) currentView.findViewById(R.id.province);
				holder.arrowView = (ImageView) currentView.findViewById(R.id.arrow);
				holder.dividerView = currentView
						.findViewById(R.id.item_bottom_divider);
				currentView.setTag(holder);
			} else {
				holder = (ViewHolder) currentView.getTag();
			}
			Object item = getItem(position);
			// Only the last row shows the bottom divider; with 5 items, only position 4 has it.
			holder.dividerView.setVisibility(getCount() - 1 == position ? View.VISIBLE
					: View.GONE);
			// The arrow shows that a tap opens a further list, so it appears for provinces and is
			// hidden for cities.
			if (mode == 0) {
				holder.arrowView.setVisibility(View.VISIBLE);
			} else {
				holder.arrowView.setVisibility(View.GONE);
			}
			holder.nameView.setText((String) item);
			return currentView;
		}
	}
}
