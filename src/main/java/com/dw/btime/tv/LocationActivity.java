/*
 * Lets the user pick a place to attach, or choose to hide the location, and returns it to the
 * caller through the activity result. A centre point is picked from the photo location, the
 * activity location or a fresh device fix, as chosen by locType. It is reverse-geocoded to a city
 * keyword, and nearby points of interest are then searched in pages of 20 within 3000 m. The
 * shared items list and the state field drive the adapter: each async callback changes them and
 * then notifies it. Scrolling to the end or tapping the footer row fetches the next page. Tapping
 * a row either switches the centre, opens manual entry, or finishes with the chosen place.
 */
package com.dw.btime.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import com.dw.btime.media.LocationManager;
import com.dw.btime.util.Utils;
import com.dw.btime.view.Common;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * Location sources, exchanged with the caller through the "loc_type" extra; LOC_NONE from the
     * caller is treated as LOC_PHOTO.
     */
    public static final int LOC_NONE = 0;
    public static final int LOC_CURRENT = 1;
    public static final int LOC_PHOTO = 2;
    public static final int LOC_ACTIVITY = 3;

    // Loading states
    private static final int STATE_LOCATING = 1;
    /**
     * Progress of the locate, reverse-geocode and POI-search pipeline; the adapter reads it to
     * decide whether to show the footer row and whether it spins.
     */
    private static final int STATE_REGEOCODING = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_SEARCHING = 4;
    private static final int STATE_LOADED = 5;
    private static final int STATE_NO_RESULT = 6;
    private static final int STATE_ERROR = 7;

    // Kinds of rows in the list
    private static final int ITEM_HIDE = 0;
    /**
     * Row kinds stored in LocationItem.type; ITEM_ACTIVITY, ITEM_PHOTO and ITEM_CURRENT rows
     * switch the search centre instead of being returned.
     */
    private static final int ITEM_POI = 1;
    private static final int ITEM_CURRENT = 2;
    private static final int ITEM_PHOTO = 3;
    private static final int ITEM_ACTIVITY = 4;
    private static final int ITEM_MANUAL = 5;

    // Adapter view types
    private static final int VIEW_TYPE_MORE = 0;
    private static final int VIEW_TYPE_LOCATION = 1;

    private static final int REQUEST_MANUAL_LOCATION = 94;

    /**
     * Starts as STATE_LOCATING; requestRegeocode refuses to start while it is STATE_REGEOCODING,
     * which keeps two reverse-geocode requests from running at once.
     */
    private int state = STATE_LOCATING;
    private LocationManager locationManager;
    private Handler handler = new Handler();
    private ListView listView;
    private String title;
    private String address;
    private String distance;
    private int normalTextColor;
    private int highlightTextColor;
    private LocationAdapter adapter;
    private List<LocationItem> items = null;
    /**
     * Stands in for the footer row at position items.size(), so getItem never runs past the list.
     */
    private Common.Item emptyItem = new Common.Item(VIEW_TYPE_MORE);
    private boolean hasMorePages;
    private PoiSearch.Query poiQuery;
    private PoiSearch poiSearch;
    private PoiResult poiResult;
    /**
     * Zero-based page of the current POI query; together with poiResult.getPageCount() it decides
     * hasMorePages.
     */
    private int pageIndex;
    private LayoutInflater inflater;
    private double latitude;
    private double longitude;
    /**
     * City name from reverse geocoding; it is the city argument of the POI query and the title of
     * the city row.
     */
    private String keyword;
    private String resolvedAddress;
    private Utils.LatLong photoLocation;
    private Utils.LatLong activityLocation;
    /**
     * Source whose coordinates are the search centre; it is cleared or moved to a fallback when
     * that source is missing or fails to geocode.
     */
    private int locType;
    /**
     * True only when the device fix is at least 1000 m from the other known source, so a "current
     * location" row is worth offering.
     */
    private boolean showCurrentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // listView must be assigned before rebuildList runs below, because rebuildList calls
        // setAdapter on it.
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        normalTextColor = getResources().getColor(R.color.textColor_loc_no);
        highlightTextColor = getResources().getColor(R.color.textColor_loc);

        setContentView(R.layout.list);
        findViewById(R.id.empty).setVisibility(View.GONE);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_location);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                cancelAndFinish();
            }
        });
        findViewById(R.id.progress).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked((ListView) parent, view, position, id);
            }
        });
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        listView.setOnScrollListener(this);

        // Must run before rebuildList so that locType and the photo and activity locations are
        // settled; title, address and distance are the place already chosen by the caller, and
        // they decide which rows rebuildList seeds.
        readIntentLocations();
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        address = intent.getStringExtra("address");
        distance = intent.getStringExtra("distance");
        rebuildList();

        locationManager = new LocationManager(this, null);
        locationManager.setLocListener(new LocationManager.LocListener() {
            @Override
            public void onLocation(Location location) {
                // A null fix is ignored and updates keep running. The fix is always used to judge
                // whether to offer the current-location row, but it becomes the search centre only
                // for LOC_CURRENT.
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    if (locationManager != null) {
                        locationManager.recordLocation(false);
                    }
                    // Worked case: photo 1500 m away and activity 500 m away, so the photo check
                    // sets true and the activity check resets it to false. With no photo and the
                    // activity 2000 m away, the result is true.
                    showCurrentLocation = false;
                    if (photoLocation != null) {
                        double distance = Utils.getDistance(photoLocation.latitude,
                                photoLocation.longitude, latitude, longitude);
                        if (distance >= 1000) {
                            showCurrentLocation = true;
                        }
                    }
                    if (activityLocation != null) {
                        double distance = Utils.getDistance(activityLocation.latitude,
                                activityLocation.longitude, latitude, longitude);
                        if (photoLocation != null) {
                            if (showCurrentLocation && distance < 1000) {
                                showCurrentLocation = false;
                            }
                        } else {
                            if (distance >= 1000) {
                                showCurrentLocation = true;
                            }
                        }
                    }
                    // For photo or activity mode the device fix is only used for the distance
                    // checks above; the centre is replaced by that source's coordinates.
                    if (locType == LOC_ACTIVITY) {
                        latitude = activityLocation.latitude;
                        longitude = activityLocation.longitude;
                    } else if (locType == LOC_PHOTO) {
                        latitude = photoLocation.latitude;
                        longitude = photoLocation.longitude;
                    }
                    requestRegeocode();
                }
            }
        });
        // Starts updates; the listener above stops them after the first usable fix.
        locationManager.recordLocation(true);
        state = STATE_LOCATING;
        hasMorePages = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Updates are only still running if no fix has arrived yet.
            if (state == STATE_LOCATING) {
                locationManager.recordLocation(false);
            }
            locationManager = null;
        }
        state = STATE_LOCATING;
    }

    /**
     * Handles the reverse-geocode outcome. A non-empty keyword goes on to the city row and the POI
     * search. An empty keyword with code 0 means the lookup worked but gave no city, so the
     * current source is dropped and a fallback is tried. Any other empty case ends in STATE_FAILED
     * with a tip.
     */
    private void onKeywordResolved(int errorCode, String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            if (errorCode == 0) {
                int oldType = locType;
                if (locType == LOC_ACTIVITY) {
                    activityLocation = null;
                } else if (locType == LOC_PHOTO) {
                    photoLocation = null;
                }
                // LOC_CURRENT is probed as LOC_PHOTO so adjustLocType can pick photo, then
                // activity, as fallbacks; with neither present it maps back to LOC_CURRENT, equals
                // oldType and falls through to failure.
                if (locType == LOC_CURRENT) {
                    locType = LOC_PHOTO;
                }
                locType = adjustLocType(locType);
                if (oldType != locType) {
                    final int itemType = locType == LOC_ACTIVITY ? ITEM_ACTIVITY
                            : (locType == LOC_PHOTO ? ITEM_PHOTO : ITEM_CURRENT);
                    // locType is put back so that switchLocType, not this method, is the one to
                    // set the new type. The switch is posted to the handler rather than called
                    // here, which takes it out of the geocoder callback.
                    locType = oldType;
                    if (oldType == LOC_CURRENT) {
                        showCurrentLocation = false;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchLocType(itemType);
                        }
                    });
                    return;
                }
            }
            state = STATE_FAILED;
            resolvedAddress = null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            CommonUI.showTipInfo(LocationActivity.this, getString(R.string.str_location_regecode));
        } else {
            this.keyword = keyword;
            addLocationItems();
            searchPois();
        }
    }

    /**
     * Starts an async reverse geocode of latitude/longitude with a 200 m radius and "gps"
     * coordinates, and hands the city to onKeywordResolved.
     */
    private void requestRegeocode() {
        if (state == STATE_REGEOCODING) {
            return;
        }
        state = STATE_REGEOCODING;

        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        GeocodeSearch geocoderSearch = new GeocodeSearch(getApplicationContext());
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                if (rCode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        Log.i("LocationActivity", "address:" + result.getRegeocodeAddress().getFormatAddress());
                        // The city becomes the search keyword. resolvedAddress is province
                        // followed by city when a province exists, and is shown under the city
                        // row.
                        String keyword = result.getRegeocodeAddress().getCity();
                        if (result.getRegeocodeAddress().getProvince() != null) {
                            resolvedAddress = result.getRegeocodeAddress().getProvince() + keyword;
                        } else {
                            resolvedAddress = keyword;
                        }
                        onKeywordResolved(rCode, keyword);
                    } else {
                        onKeywordResolved(rCode, null);
                    }
                } else if (rCode == 27) {
                    Log.e("LocationActivity", "error network");
                    onKeywordResolved(rCode, null);
                } else if (rCode == 32) {
                    Log.e("LocationActivity", "error key");
                    onKeywordResolved(rCode, null);
                } else {
                    Log.e("LocationActivity", "error code:" + rCode);
                    onKeywordResolved(rCode, null);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint,
                200, "gps");
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * Starts a fresh POI search around the centre. The query object is kept in poiQuery so that
     * loadNextPage can reuse it and so the listener can drop results from a superseded query.
     */
    private void searchPois() {
        state = STATE_SEARCHING;
        poiResult = null;
        pageIndex = 0;
        // Empty keyword, category "00" and the resolved city; with pages of 20 starting at 0.
        poiQuery = new PoiSearch.Query("", "00", keyword);
        poiQuery.setPageSize(20);
        poiQuery.setPageNum(pageIndex);
        poiQuery.setLimitDiscount(false);
        poiQuery.setLimitGroupbuy(false);
        // Fixes are GPS coordinates and the search needs the map's own system. The converter
        // returns microdegrees, so for example 39915000 / 1E6 gives 39.915.
        GeoPoint gp =  CoordinateConvert.fromGpsToAMap(latitude, longitude);
        double latTo20 = (double)gp.getLatitudeE6() / 1E6;
        double lonTo20 = (double)gp.getLongitudeE6() / 1E6;
        LatLonPoint searchPoint = new LatLonPoint(latTo20, lonTo20);
        poiSearch = new PoiSearch(LocationActivity.this, poiQuery);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int errorCode) {
                if (errorCode == 0) {
                    if (result != null && result.getQuery() != null) {
                        // rebuildList sets poiQuery to null and a new search replaces it, so a
                        // late result for an older query fails this check and is dropped. Later
                        // pages of the same query pass, because loadNextPage reuses the same
                        // object.
                        if (result.getQuery().equals(poiQuery)) {
                            poiResult = result;
                            List<PoiItem> list = poiResult.getPois();
                            if (list != null && list.size() > 0) {
                                // Example: getPageCount() is 3. At pageIndex 1, 2 > 1 so more
                                // pages remain; at pageIndex 2 the search is exhausted.
                                if ((poiResult.getPageCount() - 1) > pageIndex) {
                                    hasMorePages = true;
                                } else {
                                    hasMorePages = false;
                                }
                                state = STATE_LOADED;
                                addPoiItems(list);
                            } else {
                                state = STATE_NO_RESULT;
                            }
                        }
                    } else {
                        state = STATE_NO_RESULT;
                    }
                } else {
                    state = STATE_ERROR;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPoiItemDetailSearched(PoiItemDetail result, int errorCode) {
            }
        });
        // 3000 m radius around the converted centre.
        PoiSearch.SearchBound bound = new PoiSearch.SearchBound(searchPoint, 3000, true);
        poiSearch.setBound(bound);
        poiSearch.searchPOIAsyn();
    }

    /**
     * Only runs from STATE_LOADED, so a search already in flight, a failure or an empty result
     * never queues another page. It reuses poiQuery and poiSearch with the page number advanced,
     * and the same listener then appends the new rows.
     */
    private void loadNextPage() {
        if (state != STATE_LOADED) {
            return;
        }

        if (poiQuery != null && poiSearch != null && poiResult != null) {
            if ((poiResult.getPageCount() - 1) > pageIndex) {
                pageIndex++;
                state = STATE_SEARCHING;
                poiQuery.setPageNum(pageIndex);
                poiSearch.searchPOIAsyn();
                // Refreshes the footer so it shows the spinner while the page loads.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the search centre to another source. rebuildList runs first, so the old POI rows are
     * cleared and late results for the old query are ignored. Photo and activity reuse their
     * stored coordinates at once, while current location waits for a new fix.
     */
    private void switchLocType(int itemType) {
        if (itemType == ITEM_ACTIVITY) {
            rebuildList();
            this.locType = LOC_ACTIVITY;
            latitude = activityLocation.latitude;
            longitude = activityLocation.longitude;
            hasMorePages = true;
            requestRegeocode();
        } else if (itemType == ITEM_PHOTO) {
            rebuildList();
            this.locType = LOC_PHOTO;
            latitude = photoLocation.latitude;
            longitude = photoLocation.longitude;
            hasMorePages = true;
            requestRegeocode();
        } else if (itemType == ITEM_CURRENT) {
            rebuildList();
            // Replaces the onCreate listener; this one skips the distance checks and goes straight
            // to reverse geocoding after the first fix.
            locationManager.setLocListener(new LocationManager.LocListener() {
                @Override
                public void onLocation(Location location) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    locationManager.recordLocation(false);
                    requestRegeocode();
                }
            });
            this.locType = LOC_CURRENT;
            locationManager.recordLocation(true);
            state = STATE_LOCATING;
            hasMorePages = true;
        }
    }

    private void onItemClicked(ListView listView, View view, int position, long id) {
        // The footer row sits at items.size() and is excluded here; it has its own click listener
        // in the adapter.
        if (position >= 0 && position < items.size()) {
            LocationItem item = items.get(position);
            if (item.type == ITEM_ACTIVITY) {
                switchLocType(item.type);
            } else if (item.type == ITEM_PHOTO) {
                switchLocType(item.type);
            } else if (item.type == ITEM_CURRENT) {
                switchLocType(item.type);
            } else if (item.type == ITEM_MANUAL) {
                Intent intent = new Intent(LocationActivity.this, LocationManualActivity.class);
                startActivityForResult(intent, REQUEST_MANUAL_LOCATION);
            } else {
                Intent intent = new Intent();
                // The hide row returns RESULT_OK with no extras. A POI row returns the search
                // centre coordinates, not the POI's own latLonPoint, along with its title, address
                // and distance.
                if (item.type != ITEM_HIDE) {
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("loc_type", locType);
                    intent.putExtra("title", item.title);
                    intent.putExtra("address", item.address);
                    intent.putExtra("distance", item.distance);
                }
                this.setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the typed address is passed back to the caller; this activity's other extras and a
        // cancelled manual entry are both ignored.
        if (requestCode == REQUEST_MANUAL_LOCATION && resultCode == RESULT_OK && data != null) {
            this.address = data.getStringExtra("address");
            Intent intent = new Intent();
            intent.putExtra("address", this.address);
            this.setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void cancelAndFinish() {
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Drives the footer: spinner while locating, geocoding or searching, otherwise the "more"
     * text.
     */
    private boolean isLoading() {
        return state == STATE_LOCATING || state == STATE_SEARCHING || state == STATE_REGEOCODING;
    }

    /**
     * Maps a source that is missing to a fallback: photo falls back to activity and then to
     * current, and activity falls back to photo and then to current. LOC_CURRENT and LOC_NONE come
     * back unchanged.
     */
    private int adjustLocType(int locType) {
        int rsptLocType = locType;
        if (locType == LOC_PHOTO) {
            if (photoLocation == null) {
                if (activityLocation != null) {
                    rsptLocType = LOC_ACTIVITY;
                } else {
                    rsptLocType = LOC_CURRENT;
                }
            }
        } else if (locType == LOC_ACTIVITY) {
            if (activityLocation == null) {
                if (photoLocation != null) {
                    rsptLocType = LOC_PHOTO;
                } else {
                    rsptLocType = LOC_CURRENT;
                }
            }
        }
        return rsptLocType;
    }

    private void readIntentLocations() {
        Intent intent = getIntent();
        photoLocation = (Utils.LatLong) intent.getSerializableExtra("photo_loc");
        activityLocation = (Utils.LatLong) intent.getSerializableExtra("activity_loc");
        // Two sources under 1000 m apart would give nearly the same search, so the activity
        // location is dropped and the photo location kept.
        if (photoLocation != null && activityLocation != null) {
            double distance = Utils.getDistance(photoLocation.latitude, photoLocation.longitude,
                    activityLocation.latitude, activityLocation.longitude);
            if (distance < 1000) {
                activityLocation = null;
            }
        }
        locType = intent.getIntExtra("loc_type", LOC_NONE);
        if (locType == LOC_NONE) {
            locType = LOC_PHOTO;
        }
        locType = adjustLocType(locType);
    }

    /**
     * Starts a new list with a new adapter. With no chosen title it holds [hide (selected), manual
     * entry]; with a title it holds [hide, chosen place (selected)]. Clearing poiQuery makes any
     * search still in flight ignore its results.
     */
    private void rebuildList() {
        items = new ArrayList<LocationItem>();
        poiQuery = null;
        LocationItem item = new LocationItem();
        item.type = ITEM_HIDE;
        item.title = getString(R.string.str_hide_location);
        if (TextUtils.isEmpty(title)) {
            item.selected = true;
        } else {
            item.selected = false;
        }
        items.add(item);

        if (TextUtils.isEmpty(title)) {
            item = new LocationItem();
            item.type = ITEM_MANUAL;
            item.title = getString(R.string.str_location_manually_create);
            items.add(item);
        }

        if (!TextUtils.isEmpty(title)) {
            item = new LocationItem();
            item.type = ITEM_POI;
            item.title = title;
            item.address = address;
            item.distance = distance;
            item.selected = true;
            items.add(item);
        }

        adapter = new LocationAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Runs once a keyword exists, before searchPois. It appends a switch row for each available
     * source other than the current one, then the city row.
     */
    private void addLocationItems() {
        if (activityLocation != null && locType != LOC_ACTIVITY) {
            LocationItem item = new LocationItem();
            item.type = ITEM_ACTIVITY;
            item.title = getString(R.string.str_location_activity);
            items.add(item);
        }

        if (photoLocation != null && locType != LOC_PHOTO) {
            LocationItem item = new LocationItem();
            item.type = ITEM_PHOTO;
            item.title = getString(R.string.str_location_photo);
            items.add(item);
        }

        if (showCurrentLocation && locType != LOC_CURRENT) {
            LocationItem item = new LocationItem();
            item.type = ITEM_CURRENT;
            item.title = getString(R.string.str_location_current);
            items.add(item);
        }

        // The city row is not added when a POI row already carries that title, for example the
        // place passed in by the caller. The keyword is always non-empty here, because
        // onKeywordResolved checks it first.
        for (LocationItem item : items) {
            if (item.type == ITEM_POI) {
                if (keyword.equals(item.title)) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
        }

        LocationItem item = new LocationItem();
        item.type = ITEM_POI;
        item.title = keyword;
        item.address = resolvedAddress;
        items.add(item);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one row per POI that has both a title and an address, with distance shown as metres
     * such as "120m". A POI matching the selected row on both title and address is skipped, so the
     * caller's chosen place is not listed twice.
     */
    private void addPoiItems(List<PoiItem> list) {
        LocationItem selectedItem = null;
        for (LocationItem item : items) {
            if (item.type == ITEM_POI) {
                if (item.selected) {
                    selectedItem = item;
                    break;
                }
            }
        }
        for (PoiItem poiItem : list) {
            Log.i("LocationActivity",
                    poiItem.getTitle() + ";"
                            + poiItem.getProvinceName() + poiItem.getCityName()
                            + poiItem.getAdName() + poiItem.getSnippet() + ";"
                            + poiItem.getDistance() + "m;"
                            + poiItem.getTypeDes());

            String title = poiItem.getTitle();
            // Builds the address from province, city, district name and snippet. A part only
            // becomes the starting value when everything before it was null.
            String address = poiItem.getProvinceName();
            if (address != null) {
                address += poiItem.getCityName();
            } else {
                address = poiItem.getCityName();
            }
            if (address != null) {
                address += poiItem.getAdName();
            } else {
                address = poiItem.getAdName();
            }
            if (address != null) {
                address += poiItem.getSnippet();
            } else {
                address = poiItem.getSnippet();
            }
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(address)) {
                // Skip the entry that is already shown as the selected location
                if (selectedItem != null) {
                    if (title.equals(selectedItem.title)) {
                        if (address.equals(selectedItem.address)) {
                            continue;
                        }
                    }
                }
                LocationItem item = new LocationItem();
                item.type = ITEM_POI;
                item.title = title;
                item.address = address;
                item.distance = poiItem.getDistance() + "m";
                item.poiId = poiItem.getPoiId();
                item.latLonPoint = poiItem.getLatLonPoint();
                items.add(item);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row, footer included, is visible; for example first 10 plus 6 visible
        // equals a total of 16.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (hasMorePages) {
                loadNextPage();
            }
        }
    }

    /**
     * One list row. Its own type holds the ITEM_ kind and hides the inherited field. The adapter
     * reads type through a Common.Item reference, which gets the inherited view type, so the two
     * never mix.
     */
    static class LocationItem extends Common.Item {
        String title;
        String address;
        String distance;
        boolean selected;
        String poiId;
        LatLonPoint latLonPoint;
        int type;

        LocationItem() {
            super(VIEW_TYPE_LOCATION);
        }
    }

    class LocationAdapter extends BaseAdapter {
        private Context context;
        public LocationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The footer row is added unless the pipeline failed, or the last page is loaded. It
            // stays for no-result and error states, showing the "more" text there.
            int count = items != null ? items.size() : 0;
            // Extra row for the loading / "more" footer
            if ((state != STATE_FAILED)
                    && (state != STATE_LOADED || hasMorePages)) {
                count += 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return items != null && position < items.size() ? items.get(position) : emptyItem;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // View types must match the two counted below so that a recycled convertView always
            // has the same kind as the row.
            Common.Item item = (Common.Item) getItem(position);
            return item.type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            Common.Item item = (Common.Item) getItem(position);
            if (convertView == null) {
                if (item.type == VIEW_TYPE_MORE) {
                    itemView = inflater.inflate(R.layout.location_list_item_more, parent, false);
                    Common.MoreItemHolder holder = new Common.MoreItemHolder();
                    holder.progressBar = itemView.findViewById(R.id.more_item_progress);
                    holder.more = itemView.findViewById(R.id.more_item_tv);
                    holder.loading = itemView.findViewById(R.id.more_item_loading);
                    ((TextView) holder.loading).setText(R.string.str_get_location);
                    itemView.setTag(holder);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the footer does the same as scrolling to the end;
                            // loadNextPage ignores it unless STATE_LOADED.
                            loadNextPage();
                        }
                    });
                } else {
                    LocationItemView locView = new LocationItemView(context);
                    itemView = locView;
                }
            } else {
                itemView = convertView;
            }

            if (item.type == VIEW_TYPE_MORE) {
                Common.MoreItemHolder holder = (Common.MoreItemHolder) itemView.getTag();
                if (isLoading()) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);
                    holder.more.setVisibility(View.GONE);
                } else {
                    holder.more.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    ((TextView) holder.more).setText(R.string.str_location_more);
                }
            } else {
                LocationItem locItem = (LocationItem) item;
                LocationItemView locView = (LocationItemView) itemView;
                locView.bind(locItem);
            }

            return itemView;
        }
    }

    class LocationItemView extends LinearLayout {
        private ImageView flagView;
        private TextView titleView;
        private TextView distanceView;

        LocationItemView(Context context) {
            super(context);
            inflater.inflate(R.layout.location_list_item, this, true);
            flagView = (ImageView) findViewById(R.id.select_flag);
            titleView = (TextView) findViewById(R.id.title);
            distanceView = (TextView) findViewById(R.id.distance);
        }

        /**
         * Recycled views keep the flag state of earlier rows. Hide and POI rows therefore set it
         * explicitly below, to the selected icon or invisible, and other rows set the triangle.
         */
        void bind(LocationItem item) {
            titleView.setText(item.title);
            // Every row is highlighted except the hide row, which uses the normal colour.
            titleView.setTextColor(highlightTextColor);
            if (item.type == ITEM_POI) {
                distanceView.setVisibility(VISIBLE);
                if (!TextUtils.isEmpty(item.distance)) {
                    distanceView.setText(item.distance);
                } else {
                    distanceView.setVisibility(GONE);
                }
            } else {
                if (item.type == ITEM_HIDE) {
                    titleView.setTextColor(normalTextColor);
                } else {
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setImageResource(R.drawable.triangle);
                }
                distanceView.setVisibility(GONE);
            }
            if (item.type == ITEM_HIDE || item.type == ITEM_POI) {
                if (item.selected) {
                    flagView.setVisibility(View.VISIBLE);
                    flagView.setImageResource(R.drawable.ic_loc_selected);
                } else {
                    flagView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
