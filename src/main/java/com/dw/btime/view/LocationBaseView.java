/*
 * Shows a list of nearby places for picking a location, and hands the choice to a listener as an
 * Intent of extras. A subclass fills mItems and sets mLatitude/mLongitude, then calls
 * getLocationAddress. The reverse-geocode callback reaches getLocationAddressDone, which
 * subclasses override to add a city row and call aroundSearch. POI results are appended to mItems
 * page by page through addPoiItems, and scrolling to the end or tapping the trailing "more" row
 * loads the next page via aroundSearchNext. All these steps share mLocateState, and the Adapter
 * reads it to decide whether the trailing row exists and whether it shows progress.
 */
package com.dw.btime.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dw.btime.tv.CommonUI;
import com.dw.btime.tv.R;

import java.util.List;

public class LocationBaseView extends LinearLayout implements AbsListView.OnScrollListener {
    protected LayoutInflater mInflater;
    protected ListView mListView;
    private int mTextColor;
    protected View mEmpty;
    private Context mContext;
    /**
     * Zero for both means no position; isLatLongOk and the photo tab treat (0.0, 0.0) as unset.
     */
    protected double mLatitude = 0.0;
    protected double mLongitude = 0.0;
    protected static final int LOCATE_NONE = 0;
    protected static final int LOCATE_REGECODE = 2;
    protected static final int POI_SEARCHING = 4;
    protected static final int POI_SEARCH_DONE = 5;
    protected static final int POI_NO_RESULT = 6;
    protected static final int POI_SEARCH_FAILED = 7;
    /**
     * Progress of the lookup chain: LOCATING while waiting for a fix, then LOCATE_REGECODE during
     * reverse geocoding, then REGECODE_FAILED or POI_SEARCHING. POI_SEARCHING ends as
     * POI_SEARCH_DONE, POI_NO_RESULT or POI_SEARCH_FAILED. The Adapter and isSearching read it on
     * every redraw.
     */
    protected int mLocateState = LOCATE_NONE;
    protected String mCity;
    protected String mCityFull;
    public static final int LOC_NONE = 0;
    public static final int LOC_PHOTO = 2;
    public static final int LOC_ACTIVITY = 3;
    protected static final int LOCATING = 1;
    protected static final int REGECODE_FAILED = 3;
    /**
     * These two values are the adapter's view types, so they must stay 0 and 1 to fit
     * getViewTypeCount of 2.
     */
    protected static final int TYPE_MORE = 0;
    protected static final int TYPE_LOCATION = 1;
    /**
     * Rows of the list. It is null until a subclass's initItems creates it and is set back to null
     * by onDestory; after that, addPoiItems ignores results.
     */
    protected List<LocationItem> mItems = null;
    protected PoiSearch mPoiSearch;
    protected PoiSearch.Query mQuery;
    protected PoiResult mPoiResult;
    /**
     * Zero-based page of mQuery last requested; aroundSearchNext raises it and a failed page
     * lowers it again.
     */
    protected int mCurrentPage;
    /**
     * One shared item returned by getItem for the position just past mItems, drawn as the
     * "more"/loading row.
     */
    protected Common.Item mMoreItem = new Common.Item(TYPE_MORE);
    protected Adapter mAdapter;
    protected boolean mIsPhotoTab = false;
    protected OnLocationTabListItemClickListener mListener;
    protected String mTitle;
    protected String mAddress;
    protected String mDistance;
    /**
     * True while more POI pages may exist; together with mLocateState it decides whether the
     * trailing row is counted.
     */
    protected boolean mHaveMorePoi;
    protected boolean isFromCurrent = false;
    /**
     * Set by onDestory so that a reverse-geocode answer arriving afterwards is ignored.
     */
    protected boolean mDestory = false;
    protected boolean mIsManual = false;

    /**
     * Row kinds: the "hide location" row, and a place row with a title and address.
     */
    protected static final int ITEM_LOC_NONE = 0;
    protected static final int ITEM_LOC_ADDRESS = 1;

    public interface OnLocationTabListItemClickListener {
        public void tabListItemClick(Intent it);
    }

    public void setListener(OnLocationTabListItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Inflates the list layout into this view, styles the divider, and routes both the scroll and
     * item-click events of the list back into this class.
     */
    public LocationBaseView(Context ctx) {
        super(ctx);
        mContext = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.locatoin_list, this, true);
        mTextColor = getResources().getColor(R.color.textColor_loc);
        mEmpty = view.findViewById(R.id.empty);
        mEmpty.setVisibility(View.GONE);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setDivider(new ColorDrawable(getResources().
                getColor(R.color.list_divider)));
        mListView.setDividerHeight(getResources().
                getDimensionPixelSize(R.dimen.list_divider_height));
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
    }

    /**
     * Only the change from hidden to visible fills in the prompt text and icon. Calling it again
     * while visible does nothing, and hiding only acts on a visible view.
     */
    protected void setEmptyVisible(boolean visible) {
        if (mEmpty != null) {
            if (visible) {
                if (mEmpty.getVisibility() == View.INVISIBLE || mEmpty.getVisibility() == View.GONE) {
                    mEmpty.setVisibility(View.VISIBLE);
                    TextView tvPrompt = (TextView) mEmpty.findViewById(R.id.tv_empty_prompt);
                    if (tvPrompt != null) {
                        String nodataTx = getResources().getString(R.string.str_location_cant_accquire);
                        if (!TextUtils.isEmpty(nodataTx)) {
                            tvPrompt.setText(nodataTx);
                        }
                        tvPrompt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_no_data, 0, 0);
                    }
                }
            } else {
                if (mEmpty.getVisibility() == View.VISIBLE)
                    mEmpty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The trailing "more" row sits at position mItems.size() and is excluded by the range check.
     * For a place row, the photo tab always sends this view's own coordinates, while the current
     * tab prefers the row's POI point and falls back to the device fix. isCurrent is the reverse
     * of mIsPhotoTab. A row of any other kind still reaches the listener, with an empty Intent.
     */
    private void onListItemClick(ListView l, View v, int position, long id) {
        if (position >= 0 && position < mItems.size()) {
            Intent it = new Intent();
            LocationItem item = mItems.get(position);
            if (item != null && item.kind == ITEM_LOC_ADDRESS) {
                if (mIsPhotoTab) {
                    it.putExtra("latitude", mLatitude);
                    it.putExtra("longitude", mLongitude);
                } else {
                    if (item.point != null) {
                        it.putExtra("latitude", item.point.getLatitude());
                        it.putExtra("longitude", item.point.getLongitude());
                    } else {
                        it.putExtra("latitude", mLatitude);
                        it.putExtra("longitude", mLongitude);
                    }
                }
                it.putExtra("title", item.title);
                it.putExtra("address", item.address);
                it.putExtra("distance", item.distance);
                it.putExtra("isCurrent", !mIsPhotoTab);
                it.putExtra("manual", false);
            } else if (item != null && item.kind == ITEM_LOC_NONE) {
                it.putExtra("isCurrent", mIsPhotoTab ? false : true);
                it.putExtra("manual", false);
            }
            if (mListener != null)
                mListener.tabListItemClick(it);
        }
    }

    /**
     * One place row: a title, a second line, and a check mark for the selected row.
     */
    public class LocationItemView extends LinearLayout {
        private TextView titleView;
        private TextView distanceView;
        private ImageView selectFlag;

        LocationItemView(Context ctx) {
            super(ctx);
            mInflater.inflate(R.layout.location_list_item, this, true);
            selectFlag = (ImageView) findViewById(R.id.select_flag);
            titleView = (TextView) findViewById(R.id.title);
            distanceView = (TextView) findViewById(R.id.distance);
        }

        /**
         * The second line shows the address, not the distance. It is hidden when the address is
         * empty or the row is the "hide location" row. The check mark is only updated for the two
         * known row kinds.
         */
        void setInfo(LocationItem info) {
            titleView.setText(info.title);
            titleView.setTextColor(mTextColor);
            if (info.kind == ITEM_LOC_ADDRESS) {
                distanceView.setVisibility(VISIBLE);
                if (!TextUtils.isEmpty(info.address)) {
                    distanceView.setText(info.address);
                } else {
                    distanceView.setVisibility(GONE);
                }
            } else {
                distanceView.setVisibility(GONE);
            }
            if (info.kind == ITEM_LOC_NONE || info.kind == ITEM_LOC_ADDRESS) {
                if (info.selected) {
                    selectFlag.setVisibility(View.VISIBLE);
                    selectFlag.setImageResource(R.drawable.ic_loc_selected_new);
                } else {
                    selectFlag.setVisibility(View.GONE);
                }
            }
        }
    }

    public void onTabSelected() {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Fires when the last row is on screen, e.g. first 10, visible 5, total 15. It fires on every
     * scroll callback there, but aroundSearchNext only acts in POI_SEARCH_DONE, so a page already
     * loading is not requested twice.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        if (first + visible == total) {
            if (mHaveMorePoi) {
                aroundSearchNext();
            }
        }
    }

    /**
     * An empty address marks reverse geocoding as failed: it clears mCityFull, shows a tip and the
     * empty view, and refreshes the list so getCount drops the trailing row. Otherwise the city
     * name is kept in mCity for the POI query. On failure mCity keeps its old value.
     */
    protected void getLocationAddressDone(int errCode, String address) {
        if (TextUtils.isEmpty(address)) {
            mLocateState = REGECODE_FAILED;
            mCityFull = null;
            CommonUI.showTipInfo(mContext, getResources().getString(
                    R.string.str_location_regecode));
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            setEmptyVisible(true);
        } else {
            mCity = address;
        }
    }

    /**
     * Starts one asynchronous reverse geocode of mLatitude/mLongitude. A call made while one is in
     * progress returns at once, because the state is already LOCATE_REGECODE.
     */
    protected void getLocationAddress() {
        if (mLocateState == LOCATE_REGECODE)
            return;
        mLocateState = LOCATE_REGECODE;
        LatLonPoint latLonPoint = new LatLonPoint(mLatitude, mLongitude);
        GeocodeSearch geocoderSearch = new GeocodeSearch(mContext.getApplicationContext());
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
                if (mDestory)
                    return;
                // Only code 0 with a formatted address counts as success, and even then the city
                // name, not the formatted address, is passed on. mCityFull puts the province first
                // when there is one. Codes 27 and 32 differ from other non-zero codes only in
                // their log text; all of them end as failure.
                if (rcode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        String address = result.getRegeocodeAddress().getCity();
                        if (result.getRegeocodeAddress().getProvince() != null) {
                            mCityFull = result.getRegeocodeAddress().getProvince() + address;
                        } else {
                            mCityFull = address;
                        }
                        getLocationAddressDone(rcode, address);
                    } else {
                        getLocationAddressDone(rcode, null);
                    }
                } else if (rcode == 27) {
                    Log.e("LocationBaseView", "error network");
                    getLocationAddressDone(rcode, null);
                } else if (rcode == 32) {
                    Log.e("LocationBaseView", "error key");
                    getLocationAddressDone(rcode, null);
                } else {
                    Log.e("LocationBaseView", "error code:" + rcode);
                    getLocationAddressDone(rcode, null);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rcode) {
            }
        }
        );

        // Searches within 200 metres of the point, with the point given as GPS coordinates.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.GPS);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * Starts a fresh POI search from page 0 around the current point and discards the previous
     * result; each page holds 20 items.
     */
    protected void aroundSearch() {
        try {
            mLocateState = POI_SEARCHING;
            mPoiResult = null;
            mCurrentPage = 0;
            String city = getResources().getString(R.string.gao_de_keys);
            // Empty keyword, a string resource as the second argument, and mCity as the city.
            mQuery = new PoiSearch.Query("", city, mCity);
            mQuery.setPageSize(20);
            mQuery.setPageNum(mCurrentPage);
            // The fix is in GPS coordinates, so it is first converted into the map provider's
            // coordinate system. The converted point comes back in millionths of a degree, e.g.
            // 39904200 becomes 39.9042.
            GeoPoint mgoal = CoordinateConvert.fromGpsToAMap(mLatitude, mLongitude);
            double mlatue6 = (double) mgoal.getLatitudeE6();
            double mlongue6 = (double) mgoal.getLongitudeE6();
            double latitude = (double)(mlatue6 / 1000000.0d);
            double longitude = (double)(mlongue6 / 1000000.0d);
            LatLonPoint lp = new LatLonPoint(latitude, longitude);
            mPoiSearch = new PoiSearch(mContext, mQuery);
            mPoiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rcode) {
                    if (rcode == 0) {
                        if (result != null && result.getQuery() != null) {// 搜索poi的结果
                            // Results for any query object other than the current mQuery are
                            // dropped. aroundSearchNext reuses the same query with a new page
                            // number, so its pages still match.
                            if (result.getQuery().equals(mQuery)) {// 是否是同一条
                                mPoiResult = result;
                                List<PoiItem> poiItems = mPoiResult.getPois();// 取得当前页的poiitem数据，页数从数字0开始
                                if (poiItems != null && poiItems.size() > 0) {
                                    // More pages exist when the last page index is above the
                                    // current one, e.g. with a page count of 3 after page 0 or 1
                                    // is loaded, but not after page 2.
                                    if ((mPoiResult.getPageCount() - 1) > mCurrentPage) {//有更多
                                        mHaveMorePoi = true;
                                    } else {//没有更多
                                        mHaveMorePoi = false;
                                    }
                                    mLocateState = POI_SEARCH_DONE;
                                    addPoiItems(poiItems);
                                } else {
                                    mLocateState = POI_NO_RESULT;
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else {
                            mLocateState = POI_NO_RESULT;
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        mLocateState = POI_SEARCH_FAILED;
                        // Undoes the increment made by aroundSearchNext, so a retry asks again for
                        // the page that failed.
                        if (mCurrentPage > 0) {
                            mCurrentPage--;
                        }
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onPoiItemDetailSearched(PoiItemDetail item, int rcode) {
                }
            });
            // 设置搜索区域为以lp点为圆心，其周围3000米范围
            mPoiSearch.setBound(new PoiSearch.SearchBound(lp, 3000, true));
            mPoiSearch.searchPOIAsyn();// 异步搜索
        } catch (Exception e) {
        }
    }

    /**
     * Appends place rows for one page of POIs and refreshes the list.
     */
    private void addPoiItems(List<PoiItem> poiItems) {
        if (mItems == null)
            return;
        // Finds the preselected place row, if any, so that a POI with the same title and address
        // is not listed twice.
        LocationItem addressItem = null;
        for (int i = 0; i < mItems.size(); i++) {
            LocationItem item = mItems.get(i);
            if (item != null && item.kind == ITEM_LOC_ADDRESS && item.selected) {
                addressItem = item;
                break;
            }
        }
        for (PoiItem poiItem : poiItems) {
            Log.i("LocationBaseView", poiItem.getTitle() + ";" +
                    poiItem.getProvinceName() + poiItem.getCityName() +
                    poiItem.getAdName() + poiItem.getSnippet() + ";" +
                    poiItem.getDistance() + "m;" + poiItem.getTypeDes());
            String title = poiItem.getTitle();
            String address;
            // The district name, when present, is joined directly to the snippet with no
            // separator. Rows with an empty title or address are skipped.
            if (poiItem.getAdName() != null) {
                address = poiItem.getAdName() + poiItem.getSnippet();
            } else {
                address = poiItem.getSnippet();
            }
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                if (addressItem == null || !title.equals(addressItem.title) || !address.equals(addressItem.address)) {
                    LocationItem item = new LocationItem();
                    item.kind = ITEM_LOC_ADDRESS;
                    item.title = title;
                    item.address = address;
                    item.distance = poiItem.getDistance() + "m";
                    item.poiId= poiItem.getPoiId();
                    item.point = poiItem.getLatLonPoint();
                    mItems.add(item);
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page only after a page has finished loading and another page exists. It
     * reuses mPoiSearch and mQuery, so the listener set in aroundSearch handles the answer. The
     * refresh switches the trailing row to its progress display.
     */
    protected void aroundSearchNext() {
        if (mLocateState == POI_SEARCH_DONE) {
            if (mQuery != null && mPoiSearch != null && mPoiResult != null) {
                if ((mPoiResult.getPageCount() - 1) > mCurrentPage) {
                    mLocateState = POI_SEARCHING;
                    mCurrentPage++;
                    mQuery.setPageNum(mCurrentPage);// 设置查后一页
                    mPoiSearch.searchPOIAsyn();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * One list row. kind is ITEM_LOC_NONE or ITEM_LOC_ADDRESS; point is the POI's position and may
     * be null for rows not built from a POI.
     */
    public static class LocationItem extends Common.Item {
        String title;
        String address;
        int kind;
        String distance;
        String poiId;
        LatLonPoint point;
        boolean selected;

        LocationItem() {
            super(TYPE_LOCATION);
        }
    }

    public class Adapter extends BaseAdapter {
        private Context context;
        public Adapter(Context ctx) {
            context = ctx;
        }

        /**
         * Counts one row more than mItems while something is loading or more pages may follow;
         * e.g. 3 rows in POI_SEARCHING give 4, with the trailing row last. The extra row is left
         * out after a failed reverse geocode, or once the last page is in.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (mItems != null) {
                count = mItems.size();
            }
            if (mLocateState == REGECODE_FAILED
                    || (mLocateState == POI_SEARCH_DONE && !mHaveMorePoi)) {
                return count;
            }
            return count + 1;
        }

        @Override
        public Object getItem(int position) {
            // Any position at or past the end of mItems maps to the shared trailing item.
            if (mItems != null && position < mItems.size()) {
                return mItems.get(position);
            }
            return mMoreItem;
        }

        @Override
        public int getItemViewType(int position) {
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            Common.Item item = (Common.Item) getItem(position);
            if (convertView == null) {
                if (item.type == TYPE_MORE) {
                    v = mInflater.inflate(R.layout.location_list_item_more, parent, false);
                    Common.MoreItemHolder moreHolder = new Common.MoreItemHolder();
                    moreHolder.progressBar = v.findViewById(R.id.more_item_progress);
                    moreHolder.more = v.findViewById(R.id.more_item_tv);
                    moreHolder.loading = v.findViewById(R.id.more_item_loading);
                    ((TextView) moreHolder.loading).setText(R.string.str_get_location);
                    v.setTag(moreHolder);
                    // After a failed page, a tap restores POI_SEARCH_DONE so that aroundSearchNext
                    // will retry. This needs an earlier successful result, so a failed first page
                    // cannot be retried here.
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mLocateState == POI_SEARCH_FAILED && mPoiResult != null) {
                                mLocateState = POI_SEARCH_DONE;
                            }
                            aroundSearchNext();
                        }
                    });
                } else {
                    v = new LocationItemView(context);
                }
            } else {
                v = convertView;
            }
            // Rebinds on every call, because a recycled trailing row must switch between progress
            // and the "more" text as mLocateState changes.
            if (item.type == TYPE_MORE) {
                Common.MoreItemHolder moreHolder = (Common.MoreItemHolder) v.getTag();
                if (isSearching()) {
                    moreHolder.progressBar.setVisibility(View.VISIBLE);
                    moreHolder.loading.setVisibility(View.VISIBLE);
                    moreHolder.more.setVisibility(View.GONE);
                } else {
                    moreHolder.more.setVisibility(View.VISIBLE);
                    moreHolder.loading.setVisibility(View.GONE);
                    moreHolder.progressBar.setVisibility(View.GONE);
                    ((TextView) moreHolder.more).setText(R.string.str_location_more);
                }
            } else if (v instanceof LocationItemView) {
                LocationItemView locationItemView = (LocationItemView) v;
                locationItemView.setInfo((LocationItem) item);
            }
            return v;
        }
    }

    protected boolean isSearching() {
        // REGECODE_FAILED and the three POI end states count as idle.
        return (mLocateState == LOCATING || mLocateState == POI_SEARCHING || mLocateState == LOCATE_REGECODE);
    }

    protected boolean isLatLongOk() {
        return (mLatitude != 0.0 || mLongitude != 0.0);
    }

    /**
     * Drops this view's adapter reference and empties mItems; the list view keeps the adapter it
     * was given.
     */
    public void onDestory() {
        mDestory = true;
        if (mAdapter != null)
            mAdapter = null;
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
    }
}
