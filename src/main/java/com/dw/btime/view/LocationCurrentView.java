/*
 * Current-location tab. After setValues, onTabSelected builds the initial rows once and then waits
 * for a device fix from LocationManager. The fix feeds the inherited reverse geocode, and the
 * overridden getLocationAddressDone adds a city row and starts the nearby POI search. A place is
 * shown as preselected only when it came from this tab.
 */
package com.dw.btime.view;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.dw.btime.media.LocationManager;
import com.dw.btime.tv.R;

import java.util.ArrayList;

public class LocationCurrentView extends LocationBaseView {

    private Context context;
    private LocationManager locationManager;

    public LocationCurrentView(Context ctx) {
        super(ctx);
        context = ctx;
    }

    /**
     * Must run before onTabSelected, because initItems reads these values when it first builds the
     * rows.
     */
    public void setValues(String title, String address, String distance,
                          double lat, double longitude, boolean isCurrent, boolean manual) {
        mTitle = title;
        mAddress = address;
        mDistance = distance;
        mLatitude = lat;
        mLongitude = longitude;
        isFromCurrent = isCurrent;
        mIsManual = manual;
    }

    @Override
    public void onTabSelected() {
        mIsPhotoTab = false;
        initItems();
    }

    /**
     * Runs only while mItems is null, so selecting the tab again keeps the rows and requests
     * nothing new. "Hide location" is preselected when no title was given and the choice was not
     * manual. The given place is listed as selected only if it came from this tab.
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
            if (!TextUtils.isEmpty(mTitle) && isFromCurrent && !mIsManual) {
                track = new LocationItem();
                track.kind = ITEM_LOC_ADDRESS;
                track.title = mTitle;
                track.address = mAddress;
                track.distance = mDistance;
                track.selected = true;
                mItems.add(track);
            }
            mAdapter = new Adapter(context);
            mListView.setAdapter(mAdapter);
            getLocation();
        }
    }

    /**
     * recordLocation(true) starts recording. The first non-null fix stores the coordinates, stops
     * recording and starts reverse geocoding. mHaveMorePoi is set so that the trailing loading row
     * stays counted.
     */
    private void getLocation() {
        if (locationManager == null)
            locationManager = new LocationManager(context, null);
        locationManager.setLocListener(new LocationManager.LocListener() {
            @Override
            public void onLocation(Location loc) {
                if (loc != null) {
                    mLatitude = loc.getLatitude();
                    mLongitude = loc.getLongitude();
                    if (locationManager != null)
                        locationManager.recordLocation(false);
                    getLocationAddress();
                }
            }
        });
        locationManager.recordLocation(true);
        mLocateState = LOCATING;
        mHaveMorePoi = true;
    }

    @Override
    protected void getLocationAddressDone(int errCode, String address) {
        super.getLocationAddressDone(errCode, address);
        // The city row is skipped only when it equals a title already chosen on this tab without
        // manual entry. The POI search then starts in every case.
        if (mTitle == null || !mTitle.equals(mCity) || !isFromCurrent || mIsManual) {
            LocationItem track = new LocationItem();
            track.kind = ITEM_LOC_ADDRESS;
            track.title = mCity;
            mItems.add(track);

            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
        aroundSearch();
    }

    @Override
    public void onDestory() {
        super.onDestory();
        // Recording is stopped only if no fix has arrived yet.
        if (locationManager != null) {
            if (mLocateState == LOCATING)
                locationManager.recordLocation(false);
            locationManager = null;
        }
        mLocateState = LOCATING;
    }
}
