/*
 * Lets the user pick a location from two paged tabs and returns the choice to the caller: page 0
 * is a LocationPhotoView and page 1 is a LocationCurrentView. Intent extras are read first into
 * fields, and both tab views are seeded from those fields. Header clicks and page swipes both go
 * through selectTab, which keeps the pager, the header styling and the cached tabViews array in
 * step. A result reaches the caller when a tab view reports an item click, or when the
 * manual-entry screen started with request code 94 returns OK; in both cases this activity
 * finishes.
 */
package com.dw.btime.tv;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dw.btime.util.Utils;
import com.dw.btime.view.LocationBaseView;
import com.dw.btime.view.LocationCurrentView;
import com.dw.btime.view.LocationPhotoView;

public class LocationTabActivity extends BaseActivity implements LocationBaseView.OnLocationTabListItemClickListener {
    private ViewPager viewPager;
    /**
     * Index of the page last shown, 0 or 1. Header clicks compare against it, so tapping the
     * visible tab does nothing.
     */
    private int currentIndex = 0;

    private View photoTab;
    private View currentTab;

    private ImageView photoTabIcon;
    private TextView photoTabText;
    private ImageView currentTabIcon;
    private TextView currentTabText;
    /**
     * The two page views by position. initTabViews fills it, the pager adapter reuses its entries,
     * and onDestroy clears it.
     */
    private View[] tabViews;

    private String title;
    private String address;
    private String distance;
    /**
     * Coordinates passed to both tabs. They stay 0 when neither location extra is present.
     */
    private double latitude = 0;
    private double longitude = 0;
    private boolean isCurrent = false;
    /**
     * True when a location should be shown on the photo tab. loadIntentExtras sets it, and only
     * LocationPhotoView receives it.
     */
    private boolean hasLocation = false;
    private boolean manual = false;
    private Utils.LatLong photoLoc;
    private Utils.LatLong activityLoc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_tab);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.str_location);
        titleBar.setLeftTool(TitleBar.TOOL_BACK);
        titleBar.setOnBackListener(new TitleBar.OnBackListener() {
            @Override
            public void onBack(View v) {
                closeSelf();
            }
        });

        Button btnTemp = (Button) titleBar.setRightTool(TitleBar.TOOL_OK);
        btnTemp.setText(R.string.str_location_manually_create);
        titleBar.setOnOkListener(new TitleBar.OnOkListener() {
            @Override
            public void onOk(View v) {
                Intent intent = new Intent(LocationTabActivity.this, LocationManualActivity.class);
                // The current title is passed for editing only in manual mode; otherwise the
                // intent carries no title extra.
                if (manual) {
                    intent.putExtra("title", title);
                }
                // Request code 94 is the one onActivityResult matches for the manual screen's
                // reply.
                startActivityForResult(intent, 94);
            }
        });

        // Must run before initTabViews and the first selectTab, because both read the fields it
        // fills.
        loadIntentExtras();

        photoTab = findViewById(R.id.photo_tab);
        currentTab = findViewById(R.id.current_tab);

        photoTabText = (TextView) photoTab.findViewById(R.id.photo_tv);
        photoTabIcon = (ImageView) photoTab.findViewById(R.id.photo_iv);

        currentTabText = (TextView) currentTab.findViewById(R.id.current_tv);
        currentTabIcon = (ImageView) currentTab.findViewById(R.id.current_iv);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new LocationPagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentIndex right after a swipe, so a later header click on the other tab
                // is not ignored.
                currentIndex = position;
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initTabViews();
        bindTabClicks();
        // isCurrent may have been forced true by loadIntentExtras when no usable location was
        // given, which opens page 1.
        if (isCurrent) {
            selectTab(1);
        } else {
            selectTab(0);
        }
        // In manual mode the manual screen opens at once on top. Its OK reply also ends this
        // activity through onActivityResult.
        if (manual) {
            Intent intent = new Intent(this, LocationManualActivity.class);
            intent.putExtra("title", title);
            startActivityForResult(intent, 94);
        }
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        address = intent.getStringExtra("address");
        distance = intent.getStringExtra("distance");
        isCurrent = intent.getBooleanExtra("isCurrent", false);
        manual = intent.getBooleanExtra("manual", false);
        photoLoc = (Utils.LatLong) intent.getSerializableExtra("photo_loc");
        activityLoc = (Utils.LatLong) intent.getSerializableExtra("activity_loc");
        if (photoLoc != null) {
            latitude = photoLoc.latitude;
            longitude = photoLoc.longitude;
            hasLocation = true;
        }
        // When both locations are present, the activity coordinates overwrite the photo ones.
        // Example: photoLoc (1,2) and activityLoc (3,4) give latitude 3 and longitude 4. An
        // activity location alone counts as a location only when isCurrent is false.
        if (activityLoc != null) {
            latitude = activityLoc.latitude;
            longitude = activityLoc.longitude;
            if (!isCurrent) {
                hasLocation = true;
            }
        }
        // With no usable location the screen falls back to the current-position tab.
        if (!hasLocation) {
            isCurrent = true;
        }
    }

    private void initTabViews() {
        // Both views are built up front with their values and this activity as listener. The
        // adapter only creates bare views for entries still missing.
        tabViews = new View[2];
        LocationPhotoView photoView = new LocationPhotoView(this);
        photoView.setValues(title, address, distance, latitude, longitude, isCurrent, hasLocation, manual);
        photoView.setListener(this);
        tabViews[0] = photoView;

        LocationCurrentView currentView = new LocationCurrentView(this);
        currentView.setValues(title, address, distance, latitude, longitude, isCurrent, manual);
        currentView.setListener(this);
        tabViews[1] = currentView;
    }

    /**
     * Moves the pager without animation and styles the headers. The selected tab gets the
     * textColor_loc_no colour and a visible icon; the other gets black text and an icon set to
     * GONE. The chosen view is then told it was selected. Any index other than 0 or 1 only moves
     * the pager and notifies.
     */
    private void selectTab(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
        if (index == 0) {
            if (photoTabText != null) {
                photoTabText.setTextColor(getResources().getColor(R.color.textColor_loc_no));
            }
            setPhotoIconVisible(true);
            if (currentTabText != null) {
                currentTabText.setTextColor(getResources().getColor(android.R.color.black));
            }
            setCurrentIconVisible(false);
        } else if (index == 1) {
            if (photoTabText != null) {
                photoTabText.setTextColor(getResources().getColor(android.R.color.black));
            }
            setPhotoIconVisible(false);
            if (currentTabText != null) {
                currentTabText.setTextColor(getResources().getColor(R.color.textColor_loc_no));
            }
            setCurrentIconVisible(true);
        }
        notifyTabSelected(index);
    }

    private void notifyTabSelected(int index) {
        if ((index < 0 && index >= 2) || tabViews == null) {
            return;
        }
        View view = tabViews[index];
        if (view != null && view instanceof LocationBaseView) {
            ((LocationBaseView) view).onTabSelected();
        }
    }

    /**
     * Shows the icon when it is INVISIBLE or GONE. Hiding always uses GONE, so the header reflows
     * without the icon.
     */
    private void setPhotoIconVisible(boolean visible) {
        if (photoTabIcon == null) {
            return;
        }
        if (visible) {
            if (photoTabIcon.getVisibility() == View.INVISIBLE) {
                photoTabIcon.setVisibility(View.VISIBLE);
            } else if (photoTabIcon.getVisibility() == View.GONE) {
                photoTabIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (photoTabIcon.getVisibility() == View.VISIBLE) {
                photoTabIcon.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentIconVisible(boolean visible) {
        if (currentTabIcon == null) {
            return;
        }
        if (visible) {
            if (currentTabIcon.getVisibility() == View.INVISIBLE) {
                currentTabIcon.setVisibility(View.VISIBLE);
            } else if (currentTabIcon.getVisibility() == View.GONE) {
                currentTabIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (currentTabIcon.getVisibility() == View.VISIBLE) {
                currentTabIcon.setVisibility(View.GONE);
            }
        }
    }

    private void bindTabClicks() {
        // The index check skips reselecting the visible tab. currentIndex is set directly as well
        // as by onPageSelected.
        photoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex != 0) {
                    selectTab(0);
                    currentIndex = 0;
                }
            }
        });
        currentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex != 1) {
                    selectTab(1);
                    currentIndex = 1;
                }
            }
        });
    }

    private void closeSelf() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each tab view gets its onDestory call before the array is dropped. The adapter is then
        // detached from the pager.
        if (tabViews != null) {
            for (int i = 0, count = tabViews.length; i < count; i++) {
                View view = tabViews[i];
                if (view != null && view instanceof LocationBaseView) {
                    ((LocationBaseView) view).onDestory();
                }
            }
            tabViews = null;
        }
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    @Override
    public void tabListItemClick(Intent data) {
        // A tab view supplies the finished result intent; it is returned as RESULT_OK unchanged.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 94 && resultCode == RESULT_OK
                && data != null) {
            // The manual screen's "address" is sent back to the caller under the "title" key.
            address = data.getStringExtra("address");

            // This local reads the flag from the manual screen's reply, not the field loaded from
            // this activity's intent.
            boolean manual = data.getBooleanExtra("manual", false);
            Intent result = new Intent();
            result.putExtra("title", address);
            result.putExtra("manual", manual);

            setResult(RESULT_OK, result);
            finish();
        }
    }

    class LocationPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count is fixed at 2, matching the size of tabViews.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity comparison matches a page to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = null;
            // Recreates the array if the adapter is asked for a page after onDestroy has cleared
            // it.
            if (tabViews == null) {
                tabViews = new View[2];
            }
            if (tabViews != null
                    && position >= 0 && position <  tabViews.length) {
                view = tabViews[position];
            }
            // A view made here gets no setValues or listener call, unlike those built in
            // initTabViews.
            if (view == null) {
                if (position == 0) {
                    view = new LocationPhotoView(LocationTabActivity.this);
                } else if (position == 1){
                    view = new LocationCurrentView(LocationTabActivity.this);
                }
                tabViews[position] = view;
            }
            if (view != null) {
                ((ViewPager) container).addView(view, 0);
            }
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Only detaches the view from the pager. It stays in tabViews, so the same instance is
            // added back when the page is instantiated again.
            if (tabViews != null
                    && position >= 0 && position < tabViews.length) {
                View v = tabViews[position];
                if (v != null) {
                    ((ViewPager) container).removeView(tabViews[position]);
                }
            }
        }
    }
}
