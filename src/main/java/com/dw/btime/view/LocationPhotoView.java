/*
 * Photo tab: works from the coordinates passed to setValues instead of a live fix. When location
 * is marked unavailable, it shows only the empty view. Otherwise it attaches the adapter and, for
 * non-zero coordinates, runs the inherited reverse geocode and POI search.
 */
package com.dw.btime.view;

import android.content.Context;
import android.text.TextUtils;

import com.dw.btime.tv.R;

import java.util.ArrayList;

public class LocationPhotoView extends LocationBaseView {
    private Context context;
    private boolean locationAvailable = false;

    public LocationPhotoView(Context ctx) {
        super(ctx);
        context = ctx;
    }

    /**
     * Must run before onTabSelected, since initItems reads these values once.
     */
    public void setValues(String title, String address, String distance,
                          double lat, double longitude, boolean isCurrent, boolean locationAvailable, boolean manual) {
        mTitle = title;
        mAddress = address;
        mDistance = distance;
        mLatitude = lat;
        mLongitude = longitude;
        isFromCurrent = isCurrent;
        this.locationAvailable = locationAvailable;
        mIsManual = manual;
    }

    @Override
    public void onTabSelected() {
        mIsPhotoTab = true;
        initItems();
    }

    private void getLocaFromlatLong() {
        // Coordinates of exactly (0.0, 0.0) mean none, so nothing is looked up and the list stays
        // on its initial rows plus the trailing row.
        if (mLatitude != 0.0 || mLongitude != 0.0) {
            mHaveMorePoi = true;
            getLocationAddress();
        }
    }

    /**
     * Builds the rows only once. The given place is listed as selected only when it did not come
     * from the current-location tab and was not entered manually. Without location the rows are
     * created but no adapter is attached, so they are not displayed.
     */
    private void initItems() {
        if (mItems == null) {
            mItems = new ArrayList<LocationItem>();
            LocationItem none = new LocationItem();
            none.kind = ITEM_LOC_NONE;
            none.title = getResources().getString(R.string.str_hide_location);
            if (TextUtils.isEmpty(mTitle))
                none.selected = true;
            else
                none.selected = false;
            if (mIsManual)
                none.selected = false;
            mItems.add(none);
            LocationItem track = new LocationItem();
            if (!TextUtils.isEmpty(mTitle) && !isFromCurrent && !mIsManual) {
                track = new LocationItem();
                track.kind = ITEM_LOC_ADDRESS;
                track.title = mTitle;
                track.address = mAddress;
                track.distance = mDistance;
                track.selected = true;
                mItems.add(track);
            }
            if (!locationAvailable) {
                setEmptyVisible(true);
            } else {
                mAdapter = new Adapter(context);
                mListView.setAdapter(mAdapter);
                getLocaFromlatLong();
            }
        }
    }

    /**
     * Adds a city row unless it equals the title chosen on this tab; the same test as the
     * current-location tab with isFromCurrent inverted, and a manual title never suppresses it.
     */
    @Override
    protected void getLocationAddressDone(int errCode, String address) {
        super.getLocationAddressDone(errCode, address);
        if (mTitle == null || !mTitle.equals(mCity) || isFromCurrent || mIsManual) {
            LocationItem track = new LocationItem();
            track.kind = ITEM_LOC_ADDRESS;
            track.title = mCity;
            mItems.add(track);
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
        // Runs after both success and failure of the reverse geocode.
        aroundSearch();
    }
}
