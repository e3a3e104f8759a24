/*
 * Shows one month of the timeline's year view and holds the data behind it. StatItem takes an id
 * from a counter shared by all instances and collects up to three photo items from the month's
 * posts. setInfo writes the date, age and count texts, sizes the thumbnail strip for that many
 * photos and stamps each photo with the size to request. Loaded bitmaps come back through
 * setImage, indexed as in the item's photoList.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.ActivityStatis;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.tv.R;
import com.dw.btime.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A month of the timeline's year view: the month, the baby's age then, how many posts, and a few
 * of the month's photos.
 */
public class ActiStatItemView extends LinearLayout {
    /** How many photos a month shows. */
    public static final int MAX_PHOTOS = 3;

    /** A month's statistics as the list shows them. */
    public static class StatItem extends Common.Item {
        /**
         * Shared by every StatItem; the increment runs under the class lock, so ids stay distinct
         * when items are built on several threads.
         */
        private static long lastSid;

        public long sid;
        public int year;
        /** Calendar.MONTH scale (January is 0); -1 without a date. */
        public int month;
        /** The baby's age in that month; -1 and -1 when before the birth year. */
        public int relativeYear;
        public int relativeMonth;
        public int count;
        /** 1: a month. */
        public int dateType;
        public List<ActiListItem.ItemPhoto> photoList = new ArrayList<ActiListItem.ItemPhoto>();

        /**
         * Only sid and photoList are filled here; year, month, the age fields, count and dateType
         * keep their Java defaults until they are set from outside.
         */
        public StatItem(ActivityStatis statis, int type) {
            super(type);
            synchronized (StatItem.class) {
                sid = ++lastSid;
            }
            List<Activity> acts = statis.getActList();
            if (acts == null) {
                return;
            }
            for (Activity act : acts) {
                if (act == null || act.getItemList() == null) {
                    continue;
                }
                for (ActivityItem item : act.getItemList()) {
                    // Checked before each item, so the return ends both loops as soon as three
                    // photos are held.
                    if (photoList.size() >= MAX_PHOTOS) {
                        return;
                    }
                    // Only items of type 0 are taken, and other types are skipped; the null check
                    // comes first because the comparison unboxes the Integer.
                    if (item != null && item.getType() != null && item.getType() == 0) {
                        ActiListItem.ItemPhoto photo = new ActiListItem.ItemPhoto(
                                item.getItemid() != null ? item.getItemid() : 0L);
                        photo.gsonData = item.getData();
                        photo.local = ActivityMgr.isLocal(item);
                        photoList.add(photo);
                    }
                }
            }
        }
    }

    private final TextView dateText;
    private final TextView ageText;
    private final TextView countText;
    private final ActiImageView photos;
    private boolean largeFontApplied;

    public ActiStatItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.timeline_statis_item, this, true);
        dateText = findViewById(R.id.stat_date);
        ageText = findViewById(R.id.stat_age);
        countText = findViewById(R.id.stat_count);
        photos = findViewById(R.id.stat_photos);
        // largeFontApplied starts false, so at construction the text sizes are updated only when
        // large font is on.
        onFontChange();
    }

    public void setInfo(String babyName, StatItem item, int position, Date birthday) {
        if (item.month >= 0) {
            dateText.setText(getResources().getString(R.string.album_year_month_title, item.year, item.month + 1));
        } else {
            dateText.setText("");
        }
        if (item.relativeYear < 0) {
            ageText.setText("");
        } else {
            ageText.setText(getResources().getString(R.string.str_stat_age, babyName == null ? "" : babyName,
                    item.relativeYear, item.relativeMonth));
        }
        countText.setText(getResources().getString(R.string.str_stat_count, item.count));
        int size = getResources().getDimensionPixelSize(R.dimen.stat_photo_size);
        int space = getResources().getDimensionPixelSize(R.dimen.time_line_photo_margin);
        // The strip is exactly three cells and two gaps wide, so each cell comes out at size: size
        // 100 and space 10 give width 320 and cells of (320 - 20) / 3 = 100. A single photo spans
        // all 320 pixels at height 100.
        photos.setPhotoCount(item.photoList.size(), size * MAX_PHOTOS + space * (MAX_PHOTOS - 1), size, space);
        for (ActiListItem.ItemPhoto photo : item.photoList) {
            photo.displayWidth = size;
            photo.displayHeight = size;
        }
    }

    public void setImage(Bitmap bitmap, int index) {
        photos.setImage(bitmap, index);
    }

    public void onFontChange() {
        boolean large = BTEngine.singleton().getConfig().isLargeFont();
        // Nothing is redone when the setting has not changed since the last call.
        if (largeFontApplied == large) {
            return;
        }
        largeFontApplied = large;
        Utils.updateTextSizeAfterFontChange(dateText);
        Utils.updateTextSizeAfterFontChange(ageText);
        Utils.updateTextSizeAfterFontChange(countText);
    }
}
