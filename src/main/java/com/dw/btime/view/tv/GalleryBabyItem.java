package com.dw.btime.view.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dw.btime.tv.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * A card of the TV baby list: the baby's avatar, name, age and number of posts, or the trailing
 * card that adds a baby with an invite code.
 */
@EViewGroup(R.layout.tv_gallery_baby_item)
public class GalleryBabyItem extends RelativeLayout {

    @ViewById
    public View babyLayout;
    @ViewById
    public View addLayout;
    @ViewById
    public ImageView thumb;
    @ViewById
    public TextView nameText;
    @ViewById
    public TextView dateText;
    @ViewById
    public TextView countText;
    @ViewById
    public View deleteView;

    public GalleryBabyItem(Context context) {
        super(context);
    }

    public GalleryBabyItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the add card instead of a baby. */
    public void setAdd(boolean add) {
        babyLayout.setVisibility(add ? View.GONE : View.VISIBLE);
        addLayout.setVisibility(add ? View.VISIBLE : View.GONE);
        if (add) {
            showDelete(false);
        }
    }

    public void setNickName(String nickName) {
        nameText.setText(nickName);
    }

    public void setDate(String date) {
        dateText.setText(date);
    }

    public void setCount(int count) {
        countText.setText(getResources().getString(R.string.tv_babylist_item_count, count));
    }

    /** The card has one image, the avatar; null clears it. */
    public void setBitmap(Bitmap bitmap, int index) {
        thumb.setImageBitmap(bitmap);
    }

    public void setDrawable(Drawable drawable) {
        thumb.setImageDrawable(drawable);
    }

    public ImageView getThumb() {
        return thumb;
    }

    public void showDelete(boolean show) {
        deleteView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (nameText != null) {
            setSelectedStatus(selected);
        }
    }

    /** Dark text on the light selected card, light text on the others. */
    public void setSelectedStatus(boolean isSelected) {
        int color = getResources().getColor(isSelected ? R.color.tv_baby_item_text_selected
                : R.color.tv_baby_item_text_normal);
        int countColor = getResources().getColor(isSelected ? R.color.tv_baby_item_text_selected
                : R.color.tv_baby_item_count_text_normal);
        nameText.setTextColor(color);
        dateText.setTextColor(color);
        countText.setTextColor(countColor);
    }
}
