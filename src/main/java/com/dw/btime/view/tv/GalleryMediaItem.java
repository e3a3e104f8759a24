/*
 * Renders one timeline entry on a TV gallery as a tile with a date label, a days label, and either
 * a grid of up to nine photo thumbnails or a single video or audio tile. AndroidAnnotations builds
 * the view from tv_gallery_media_item and binds the @ViewById fields, then runs init(), which
 * caches the pixel sizes the other methods read. setInfo picks the media kind and calls
 * setupThumbLayout to size the grid and fill it with placeholders. It then writes a target display
 * size into each ItemPhoto and fills the date text. Images arrive later through setBitmap or
 * setDrawable, whose slot mapping depends on thumbCount, so setupThumbLayout or setCount must run
 * before them.
 */
package com.dw.btime.view.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;
import com.dw.btime.util.DateUtils;
import com.dw.btime.util.Utils;
import com.dw.btime.view.ActiListItem;

import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.tv_gallery_media_item)
public class GalleryMediaItem extends RelativeLayout implements GalleryItemInter{

    /**
     * Strip above the grid that holds dateText and daysText; setupThumbLayout gives it the grid
     * width w and timeLayoutHeight.
     */
    @ViewById
    public RelativeLayout timeBar;
    /**
     * Outer container whose width and height are recomputed on every layout pass, so it always
     * wraps the time strip plus the thumbnail area.
     */
    @ViewById
    public View contentView;
    @ViewById
    public TextView dateText;
    @ViewById
    public TextView daysText;
    /**
     * Three rows of thumbnails: the switch cases treat thumb0–thumb2 as firstRow, thumb3–thumb5 as
     * secondRow and thumb6–thumb8 as thirdRow.
     */
    @ViewById
    public LinearLayout firstRow;
    @ViewById
    public LinearLayout secondRow;
    @ViewById
    public LinearLayout thirdRow;
    /**
     * Slot thumb0 doubles as the single image for the one-photo, video and audio layouts.
     */
    @ViewById
    public ImageView thumb0;
    @ViewById
    public ImageView thumb1;
    @ViewById
    public ImageView thumb2;
    @ViewById
    public ImageView thumb3;
    @ViewById
    public ImageView thumb4;
    @ViewById
    public ImageView thumb5;
    @ViewById
    public ImageView thumb6;
    @ViewById
    public ImageView thumb7;
    @ViewById
    public ImageView thumb8;
    /**
     * Thumbnail area below the time strip; its height is always the tv_thumb_group_width
     * dimension, whatever the count.
     */
    @ViewById
    public LinearLayout bottomBar;
    @ViewById
    public ImageView playIcon;

    /**
     * Cached pixel sizes, valid only after init(); before that they are 0, and every grid size
     * computed from them would be 0 too.
     */
    public int itemWidth;
    public int audioWidth;
    public int smallThumbSize;
    public int mediumThumbSize;
    public int timeLayoutHeight;
    /**
     * Layout mode read by setBitmap and setDrawable to route indices 2 and 3. Any value of 4 or
     * less means a two-wide grid, and the initial 0 counts as that.
     */
    public int thumbCount = 0;

    public GalleryMediaItem(Context context) {
        super(context);
    }

    public GalleryMediaItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once the views are bound. It must finish before setInfo, because the sizes cached here
     * drive every width and height set later.
     */
    @AfterViews
    public void init() {
        itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tv_timeline_item_width_n);
        getContext().getResources().getDimensionPixelSize(R.dimen.tv_timeline_item_height_n);
        // Integer division truncates. For an itemWidth of 300 px, the medium size is 150 and the
        // small size is 100; for 301 px, they are 150 and 100, so the grids come out a pixel
        // short.
        mediumThumbSize = itemWidth / 2;
        smallThumbSize = itemWidth / 3;
        audioWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tv_timeline_audio_width_n);
        timeLayoutHeight = getContext().getResources().getDimensionPixelSize(R.dimen.tv_timeline_time_layout_height);
    }

    /**
     * Entry point for binding an ActiListItem. The order is media kind, then the grid layout, then
     * per-item decode sizes, then the date labels. A null item throws on the first field read.
     */
    public void setInfo(ActiListItem item) {
        boolean isVideo = false;
        boolean isAudio = false;
        int count = 0;
        // A video wins over audio, and audio wins over photos. In both single-media cases the
        // count is 1, so the grid collapses to thumb0 with the play icon shown.
        if (item.video != null) {
            isVideo = true;
            count = 1;
            showPlayIcon(true);
        } else if (item.audioData != null) {
            isAudio = true;
            count = 1;
            showPlayIcon(true);
        } else {
            // With no video, no audio and an empty or null photo list, count stays 0 and the play
            // icon's visibility is left as it was.
            if (item.photoList != null && !item.photoList.isEmpty()) {
                count = item.photoList.size();
                showPlayIcon(false);
            }
        }

        // Runs before the per-kind sizing below, so the audio-only branch can override the layout
        // params this call sets.
        setupThumbLayout(count);

        if (isVideo) {
            ActiListItem.ItemPhoto video = item.video;
            // Utils.getFileData is called on the video before its display size is set. The
            // single-photo branch below follows the same order.
            Utils.getFileData(video);
            if (video != null) {
                // A single video asks for an image twice the item width on each side; with
                // itemWidth 300, it asks for 600 × 600.
                video.displayWidth = 2 * itemWidth;
                video.displayHeight = 2 * itemWidth;
            }
        } else if (isAudio) {
            // An audio entry uses its first photo as cover art when it has one; otherwise it falls
            // back to a fixed audio drawable in a narrower tile.
            ActiListItem.ItemPhoto photo = null;
            if (item.photoList != null && !item.photoList.isEmpty()) {
                photo = item.photoList.get(0);
            }
            if (photo != null) {
                // The cover art gets the same 2 × itemWidth target as a single video or photo.
                photo.displayWidth = 2 * itemWidth;
                photo.displayHeight = 2 * itemWidth;
            } else {
                // just audio without image
                ViewGroup.LayoutParams cLp = contentView.getLayoutParams();
                ViewGroup.LayoutParams tLp = thumb0.getLayoutParams();
                // Returning here also skips the date block below, so an audio-only entry whose
                // views lack layout params keeps whatever labels it showed before.
                if (cLp == null || tLp == null)
                    return;
                int audioWidth = this.audioWidth;
                // The audio tile replaces the square grid. With itemWidth 300 and timeLayoutHeight
                // 60, the content is audioWidth wide and 360 tall, and thumb0 is 300 tall.
                int audioHeight = itemWidth + timeLayoutHeight;
                cLp.width = audioWidth;
                cLp.height = audioHeight;
                contentView.setLayoutParams(cLp);
                tLp.width = audioWidth;
                tLp.height = itemWidth;
                thumb0.setLayoutParams(tLp);
                ViewGroup.LayoutParams tbLp = timeBar.getLayoutParams();
                // The time strip is resized to match the narrower audio width so the labels line
                // up with thumb0.
                tbLp.width = audioWidth;
                tbLp.height = timeLayoutHeight;
                timeBar.setLayoutParams(tbLp);
                // Sets the audio placeholder after setupThumbLayout put the generic default into
                // thumb0, so this image is the one shown.
                thumb0.setImageResource(R.drawable.tv_timeline_audio_thumb);
            }
        } else {
            // A single photo gets the same 2 × itemWidth target as video. photoList is known to be
            // non-empty here, because count was taken from its size.
            if (count == 1) {
                ActiListItem.ItemPhoto item0 = item.photoList.get(0);
                Utils.getFileData(item0);
                item0.displayWidth = 2 * itemWidth;
                item0.displayHeight = 2 * itemWidth;
            } else if (count <= 4) {
                // For two to four photos, each target is mediumThumbSize × 2, which is about
                // itemWidth: 150 × 2 = 300 for a 300 px item. Null entries in the list are
                // skipped.
                int thumbSize = mediumThumbSize * 2;
                for (int i = 0; i < item.photoList.size(); i++) {
                    ActiListItem.ItemPhoto photo = item.photoList.get(i);
                    if (photo != null) {
                        photo.displayWidth = thumbSize;
                        photo.displayHeight = thumbSize;
                    }
                }
            } else {
                // For five or more photos, each target is smallThumbSize × 2: 100 × 2 = 200 for a
                // 300 px item. All entries get sized, even past the nine slots the grid can show.
                int thumbSize = smallThumbSize * 2;
                for (int i = 0; i < item.photoList.size(); i++) {
                    ActiListItem.ItemPhoto photo = item.photoList.get(i);
                    if (photo != null) {
                        photo.displayWidth = thumbSize;
                        photo.displayHeight = thumbSize;
                    }
                }
            }
        }

        // The labels are written only when item.days is non-zero; otherwise dateText and daysText
        // keep their previous text.
        if (item.days != 0) {
            Calendar ca1 = DateUtils.calendarInstance();
            // Both the item time and the current time go through the same calendar instance, so
            // they use the same time zone when the fields are compared.
            ca1.setTime(item.time);
            int itemYear = ca1.get(Calendar.YEAR);
            int itemDay = ca1.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, which is why each output below adds 1. Month index 2
            // prints as 3.
            int itemMonth = ca1.get(Calendar.MONTH);

            ca1.setTime(new Date());
            int todayYear = ca1.get(Calendar.YEAR);
            int todayDay = ca1.get(Calendar.DAY_OF_MONTH);
            int todayMonth = ca1.get(Calendar.MONTH);

            // Picks the shortest label that is still unambiguous. The same day shows "today". The
            // previous day of the same month shows "yesterday". Another day this year shows the
            // month and day. A different year adds the year in front.
            if (itemYear == todayYear) {
                if (todayMonth == itemMonth) {
                    if (itemDay == todayDay) {
                        // Routed through setDate, which ignores an empty string. The other
                        // branches call dateText.setText directly.
                        setDate(this.getResources().getString(R.string.str_today));
                    } else if ((todayDay - 1) == itemDay) {
                        dateText.setText(R.string.str_yestoday);
                    } else {
                        // The number and the unit strings are joined as month number, month unit,
                        // day number, day unit; with month index 2 and day 5, this prints "3", the
                        // month string, "5", the day string.
                        dateText.setText((itemMonth + 1) + this.getResources().getString(R.string.month) +
                                itemDay + this.getResources().getString(R.string.day));
                    }
                } else {
                    dateText.setText((itemMonth + 1) + this.getResources().getString(R.string.month) +
                            itemDay + this.getResources().getString(R.string.day));
                }
            } else {
                // Same layout as the month and day label, with the year number and year unit in
                // front.
                dateText.setText(itemYear + this.getResources().getString(R.string.year) +
                        (itemMonth + 1) + this.getResources().getString(R.string.month) +
                        itemDay + this.getResources().getString(R.string.day));
            }
            // daysText shows the item's festival string, but only when that string is non-empty.
            setDays(item.festival);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a photo grid reclaims the icon's space.
     */
    public void showPlayIcon(boolean isShow) {
        playIcon.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    // Sizes and shows the thumbnail grid for the given number of media items
    public void setupThumbLayout(int count) {
        // Stored before the null check below, so setBitmap routing follows the new count even if
        // the resize is skipped.
        this.thumbCount = count;
        // The play icon is forced square, using tv_iv_play_icon_width for both sides.
        RelativeLayout.LayoutParams playIconLp = (RelativeLayout.LayoutParams) playIcon.getLayoutParams();
        playIconLp.width = getContext().getResources().getDimensionPixelSize(R.dimen.tv_iv_play_icon_width);
        playIconLp.height = getContext().getResources().getDimensionPixelSize(R.dimen.tv_iv_play_icon_width);
        playIcon.setLayoutParams(playIconLp);
        RelativeLayout.LayoutParams contentLp = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        RelativeLayout.LayoutParams timeLP = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        // If either container lacks layout params, nothing is resized and the previous grid stays
        // on screen.
        if (contentLp == null || timeLP == null)
            return;
        // Fixed height of the thumbnail area, shared by every count; only the width w varies.
        int thumbWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tv_thumb_group_width);
        int w = mediumThumbSize;
        int t = smallThumbSize;
        ViewGroup.LayoutParams lp = thumb0.getLayoutParams();
        // Counts of 0 or above 8 fall into default, which shows all nine slots at the small size.
        // Cases 1 to 8 show exactly that many slots.
        switch (count) {
            default:
                // Three small thumbs per row: with smallThumbSize 100, w is 300.
                w = t * 3 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = t;
                lp.height = t;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                lp = thumb1.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb1.setVisibility(VISIBLE);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb1.setLayoutParams(lp);

                lp = thumb2.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb2.setVisibility(VISIBLE);
                thumb2.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setLayoutParams(lp);
                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb3.setVisibility(VISIBLE);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb3.setLayoutParams(lp);
                lp = thumb4.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb4.setVisibility(VISIBLE);
                thumb4.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setLayoutParams(lp);
                lp = thumb5.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb5.setVisibility(VISIBLE);
                thumb5.setImageResource(R.drawable.tv_thumb_default1);
                thumb5.setLayoutParams(lp);
                thirdRow.setVisibility(VISIBLE);
                lp = thumb6.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb6.setVisibility(VISIBLE);
                thumb6.setImageResource(R.drawable.tv_thumb_default1);
                thumb6.setLayoutParams(lp);
                lp = thumb7.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb7.setVisibility(VISIBLE);
                thumb7.setImageResource(R.drawable.tv_thumb_default1);
                thumb7.setLayoutParams(lp);
                lp = thumb8.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb8.setVisibility(VISIBLE);
                thumb8.setImageResource(R.drawable.tv_thumb_default1);
                thumb8.setLayoutParams(lp);
                break;
            // One photo, or one video or audio item, fills thumb0 at the full group size, and the
            // second and third rows are hidden.
            case 1:
                w = thumbWidth;
                firstRow.setVisibility(VISIBLE);
                lp.width = thumbWidth;
                lp.height = thumbWidth;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                secondRow.setVisibility(View.GONE);
                thirdRow.setVisibility(View.GONE);
                break;
            // Two medium thumbs sit side by side, so the width covers both.
            case 2:
                w = mediumThumbSize * 2 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb0.setVisibility(VISIBLE);
                thumb0.setLayoutParams(lp);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);

                lp = thumb1.getLayoutParams();
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb1.setVisibility(VISIBLE);
                thumb1.setLayoutParams(lp);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setVisibility(GONE);
                secondRow.setVisibility(View.GONE);
                thirdRow.setVisibility(View.GONE);
                break;
            // Three photos use a two-wide grid: thumb0 and thumb1 on top, thumb3 below. thumb2 is
            // hidden so the rows stay two wide, which is why setBitmap sends index 2 to thumb3.
            case 3:
                w = mediumThumbSize * 2 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb0.setVisibility(VISIBLE);
                thumb0.setLayoutParams(lp);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);

                lp = thumb1.getLayoutParams();
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb1.setVisibility(VISIBLE);
                thumb1.setLayoutParams(lp);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setVisibility(GONE);

                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb3.setVisibility(VISIBLE);
                thumb3.setLayoutParams(lp);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setVisibility(GONE);
                thumb5.setVisibility(GONE);
                thirdRow.setVisibility(View.GONE);
                break;

            // Four photos form a full 2 × 2 grid from thumb0, thumb1, thumb3 and thumb4, with
            // thumb2 and thumb5 hidden.
            case 4:
                w = mediumThumbSize * 2 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                lp = thumb1.getLayoutParams();
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb1.setVisibility(VISIBLE);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb1.setLayoutParams(lp);
                thumb2.setVisibility(GONE);
                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb3.setVisibility(VISIBLE);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb3.setLayoutParams(lp);
                lp = thumb4.getLayoutParams();
                lp.width = mediumThumbSize;
                lp.height = mediumThumbSize;
                thumb4.setVisibility(VISIBLE);
                thumb4.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setLayoutParams(lp);
                thumb5.setVisibility(GONE);
                thirdRow.setVisibility(View.GONE);
                break;

            // Five photos switch to the three-wide small grid: three on top, then thumb3 and
            // thumb4, with thumb5 hidden.
            case 5:
                w = t * 3 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = t;
                lp.height = t;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                lp = thumb1.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb1.setVisibility(VISIBLE);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb1.setLayoutParams(lp);

                lp = thumb2.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb2.setVisibility(VISIBLE);
                thumb2.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setLayoutParams(lp);
                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb3.setVisibility(VISIBLE);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb3.setLayoutParams(lp);
                lp = thumb4.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb4.setVisibility(VISIBLE);
                thumb4.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setLayoutParams(lp);
                thumb5.setVisibility(GONE);
                thirdRow.setVisibility(View.GONE);
                break;

            // Six photos fill the first two rows of the three-wide grid, and the third row is
            // hidden.
            case 6:
                w = t * 3 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = t;
                lp.height = t;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                lp = thumb1.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb1.setVisibility(VISIBLE);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb1.setLayoutParams(lp);

                lp = thumb2.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb2.setVisibility(VISIBLE);
                thumb2.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setLayoutParams(lp);
                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb3.setVisibility(VISIBLE);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb3.setLayoutParams(lp);
                lp = thumb4.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb4.setVisibility(VISIBLE);
                thumb4.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setLayoutParams(lp);
                lp = thumb5.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb5.setVisibility(VISIBLE);
                thumb5.setImageResource(R.drawable.tv_thumb_default1);
                thumb5.setLayoutParams(lp);
                thirdRow.setVisibility(View.GONE);
                break;

            // Seven photos open the third row with only thumb6; thumb7 and thumb8 are hidden.
            case 7:
                w = t * 3 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = t;
                lp.height = t;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                lp = thumb1.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb1.setVisibility(VISIBLE);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb1.setLayoutParams(lp);

                lp = thumb2.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb2.setVisibility(VISIBLE);
                thumb2.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setLayoutParams(lp);
                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb3.setVisibility(VISIBLE);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb3.setLayoutParams(lp);
                lp = thumb4.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb4.setVisibility(VISIBLE);
                thumb4.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setLayoutParams(lp);
                lp = thumb5.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb5.setVisibility(VISIBLE);
                thumb5.setImageResource(R.drawable.tv_thumb_default1);
                thumb5.setLayoutParams(lp);
                thirdRow.setVisibility(VISIBLE);
                lp = thumb6.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb6.setVisibility(VISIBLE);
                thumb6.setImageResource(R.drawable.tv_thumb_default1);
                thumb6.setLayoutParams(lp);
                thumb7.setVisibility(GONE);
                thumb8.setVisibility(GONE);
                break;

            // Eight photos leave only thumb8 hidden in the third row.
            case 8:
                w = t * 3 + 0;
                firstRow.setVisibility(VISIBLE);
                lp.width = t;
                lp.height = t;
                thumb0.setVisibility(VISIBLE);
                thumb0.setImageResource(R.drawable.tv_thumb_default1);
                thumb0.setLayoutParams(lp);
                lp = thumb1.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb1.setVisibility(VISIBLE);
                thumb1.setImageResource(R.drawable.tv_thumb_default1);
                thumb1.setLayoutParams(lp);

                lp = thumb2.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb2.setVisibility(VISIBLE);
                thumb2.setImageResource(R.drawable.tv_thumb_default1);
                thumb2.setLayoutParams(lp);
                secondRow.setVisibility(VISIBLE);
                lp = thumb3.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb3.setVisibility(VISIBLE);
                thumb3.setImageResource(R.drawable.tv_thumb_default1);
                thumb3.setLayoutParams(lp);
                lp = thumb4.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb4.setVisibility(VISIBLE);
                thumb4.setImageResource(R.drawable.tv_thumb_default1);
                thumb4.setLayoutParams(lp);
                lp = thumb5.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb5.setVisibility(VISIBLE);
                thumb5.setImageResource(R.drawable.tv_thumb_default1);
                thumb5.setLayoutParams(lp);
                thirdRow.setVisibility(VISIBLE);
                lp = thumb6.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb6.setVisibility(VISIBLE);
                thumb6.setImageResource(R.drawable.tv_thumb_default1);
                thumb6.setLayoutParams(lp);
                lp = thumb7.getLayoutParams();
                lp.width = t;
                lp.height = t;
                thumb7.setVisibility(VISIBLE);
                thumb7.setImageResource(R.drawable.tv_thumb_default1);
                thumb7.setLayoutParams(lp);
                thumb8.setVisibility(GONE);
                break;
        }
        // All three containers take the same width w, and the content height is the time strip
        // plus the group height; with w 300, a 60 px strip and a 300 px group, the content is 300
        // × 360.
        contentLp.width = w + 0;
        contentLp.height = timeLayoutHeight + thumbWidth;
        contentView.setLayoutParams(contentLp);
        timeLP.width = w;
        timeLP.height = thumbWidth;
        bottomBar.setLayoutParams(timeLP);
        lp = timeBar.getLayoutParams();
        lp.width = w;
        lp.height = timeLayoutHeight;
        timeBar.setLayoutParams(lp);
    }

    @Override
    public void setBitmap(Bitmap bitmap, int i) {
        // Maps a decode-order index to a slot. In the two-wide layouts (thumbCount ≤ 4), thumb2 is
        // hidden, so indices 2 and 3 shift to thumb3 and thumb4. In the three-wide layouts, each
        // index matches its slot. A null bitmap or an index outside 0–8 leaves the placeholder as
        // is.
        switch (i) {
            case 0:
                if (bitmap != null)
                    thumb0.setImageBitmap(bitmap);
                break;

            case 1:
                if (bitmap != null)
                    thumb1.setImageBitmap(bitmap);
                break;

            // With thumbCount 3, index 2 lands on thumb3, the first slot of the second row in the
            // 2 × 2 layout.
            case 2:
                if (bitmap != null) {
                    if (thumbCount <= 4) {
                        thumb3.setImageBitmap(bitmap);
                    } else {
                        thumb2.setImageBitmap(bitmap);
                    }
                }
                break;

            case 3:
                if (bitmap != null) {
                    if (thumbCount <= 4) {
                        thumb4.setImageBitmap(bitmap);
                    } else {
                        thumb3.setImageBitmap(bitmap);
                    }
                }
                break;

            case 4:
                // Index 4 always goes to thumb4; with thumbCount ≤ 4, the same slot is also the
                // target of index 3.
                if (bitmap != null)
                    thumb4.setImageBitmap(bitmap);
                break;

            case 5:
                if (bitmap != null)
                    thumb5.setImageBitmap(bitmap);
                break;

            case 6:
                if (bitmap != null)
                    thumb6.setImageBitmap(bitmap);
                break;

            case 7:
                if (bitmap != null)
                    thumb7.setImageBitmap(bitmap);
                break;

            case 8:
                if (bitmap != null)
                    thumb8.setImageBitmap(bitmap);
                break;

        }
    }

    /**
     * Left empty, so a nick name passed through GalleryItemInter has no effect on this view.
     */
    @Override
    public void setNickName(String nickName) {

    }

    @Override
    public void setDate(String date) {
        // A null or empty date keeps the current text rather than clearing it.
        if (!TextUtils.isEmpty(date)) {
            dateText.setText(date);
        }
    }

    @Override
    public void setDays(String days) {
        // Same rule as setDate: null or empty input leaves daysText unchanged.
        if (!TextUtils.isEmpty(days)) {
            daysText.setText(days);
        }
    }

    /**
     * Changes only visibility and thumbCount, never sizes or images, so the sizes from the last
     * setupThumbLayout call stay in place. Counts of 0 or below do nothing at all. Counts above 9
     * change no visibility but still update thumbCount.
     */
    @Override
    public void setCount(int count) {
        if (count > 0) {
            switch (count) {
                case 1:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(GONE);
                    thumb2.setVisibility(GONE);
                    secondRow.setVisibility(View.GONE);
                    thirdRow.setVisibility(View.GONE);
                    break;

                case 2:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(GONE);
                    secondRow.setVisibility(View.GONE);
                    thirdRow.setVisibility(View.GONE);
                    break;

                // INVISIBLE here, unlike the GONE used in setupThumbLayout, keeps the empty slots'
                // space, so the visible thumbs keep their positions within the row.
                case 3:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(GONE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(INVISIBLE);
                    thumb5.setVisibility(INVISIBLE);
                    thirdRow.setVisibility(View.GONE);
                    break;

                // Matches the 2 × 2 shape of the four-photo layout; thumb5 is INVISIBLE rather
                // than GONE so the row keeps its space.
                case 4:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(GONE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(VISIBLE);
                    thumb5.setVisibility(INVISIBLE);
                    thirdRow.setVisibility(View.GONE);
                    break;

                // Five shows a full top row and two in the second row, with the third slot
                // INVISIBLE so the row keeps its space.
                case 5:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(VISIBLE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(VISIBLE);
                    thumb5.setVisibility(INVISIBLE);
                    thirdRow.setVisibility(View.GONE);
                    break;

                case 6:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(VISIBLE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(VISIBLE);
                    thumb5.setVisibility(VISIBLE);
                    thirdRow.setVisibility(View.GONE);
                    break;

                // Seven uses all three rows and keeps thumb7 and thumb8 INVISIBLE so thumb6 stays
                // at the left of the third row.
                case 7:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(VISIBLE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(VISIBLE);
                    thumb5.setVisibility(VISIBLE);
                    thirdRow.setVisibility(VISIBLE);
                    thumb6.setVisibility(VISIBLE);
                    thumb7.setVisibility(INVISIBLE);
                    thumb8.setVisibility(INVISIBLE);
                    break;

                case 8:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(VISIBLE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(VISIBLE);
                    thumb5.setVisibility(VISIBLE);
                    thirdRow.setVisibility(VISIBLE);
                    thumb6.setVisibility(VISIBLE);
                    thumb7.setVisibility(VISIBLE);
                    thumb8.setVisibility(INVISIBLE);
                    break;

                // Nine is the only count here that makes every slot visible; it has no matching
                // case in setupThumbLayout, where it reaches default.
                case 9:
                    firstRow.setVisibility(VISIBLE);
                    thumb0.setVisibility(VISIBLE);
                    thumb1.setVisibility(VISIBLE);
                    thumb2.setVisibility(VISIBLE);
                    secondRow.setVisibility(VISIBLE);
                    thumb3.setVisibility(VISIBLE);
                    thumb4.setVisibility(VISIBLE);
                    thumb5.setVisibility(VISIBLE);
                    thirdRow.setVisibility(VISIBLE);
                    thumb6.setVisibility(VISIBLE);
                    thumb7.setVisibility(VISIBLE);
                    thumb8.setVisibility(VISIBLE);
                    break;

                default:
                    break;
            }
            // Updated only for positive counts, so later setBitmap and setDrawable calls route
            // indices 2 and 3 by this value.
            thumbCount = count;
        }
    }

    /**
     * Same slot mapping as setBitmap, including the thumbCount ≤ 4 shift of indices 2 and 3 to
     * thumb3 and thumb4; null drawables and out-of-range indices are ignored.
     */
    public void setDrawable(Drawable drawable, int i) {

        switch (i) {
            case 0:
                if (drawable != null)
                    thumb0.setImageDrawable(drawable);
                break;

            case 1:
                if (drawable != null)
                    thumb1.setImageDrawable(drawable);
                break;

            case 2:
                if (drawable != null) {
                    if (thumbCount <= 4) {
                        thumb3.setImageDrawable(drawable);
                    } else {
                        thumb2.setImageDrawable(drawable);
                    }
                }
                break;

            case 3:
                if (drawable != null) {
                    if (thumbCount <= 4) {
                        thumb4.setImageDrawable(drawable);
                    } else {
                        thumb3.setImageDrawable(drawable);
                    }
                }
                break;

            case 4:
                if (drawable != null)
                    thumb4.setImageDrawable(drawable);
                break;

            case 5:
                if (drawable != null)
                    thumb5.setImageDrawable(drawable);
                break;

            case 6:
                if (drawable != null)
                    thumb6.setImageDrawable(drawable);
                break;

            case 7:
                if (drawable != null)
                    thumb7.setImageDrawable(drawable);
                break;

            case 8:
                if (drawable != null)
                    thumb8.setImageDrawable(drawable);
                break;
        }
    }

    public void setSelectedStatus(boolean isSelected) {
        // The selected state enlarges both labels: the date goes from 36 to 39 and the days label
        // from 25 to 27. Each value is passed through Utils.pxTosp before setTextSize.
        float dateSize = isSelected ? Utils.pxTosp(getContext(), 39.0F) : Utils.pxTosp(getContext(), 36.0F);
        float daySize = isSelected ? Utils.pxTosp(getContext(), 27.0F) : Utils.pxTosp(getContext(), 25.0F);
        // Both labels share one selected color; when not selected, the days label uses its own
        // count color, distinct from the date's normal color.
        int color = isSelected ? getResources().getColor(R.color.tv_baby_item_text_selected) :
                getResources().getColor(R.color.tv_baby_item_text_normal);
        int dayColor = isSelected ? getResources().getColor(R.color.tv_baby_item_text_selected) :
                getResources().getColor(R.color.tv_baby_item_count_text_normal);
        dateText.setTextColor(color);
        dateText.setTextSize(dateSize);
        daysText.setTextColor(dayColor);
        daysText.setTextSize(daySize);
    }
}
