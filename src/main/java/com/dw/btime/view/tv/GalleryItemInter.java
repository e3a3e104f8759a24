package com.dw.btime.view.tv;

import android.graphics.Bitmap;

/**
 * A card of a TV gallery: its images by index and its captions.
 */
public interface GalleryItemInter {
    void setBitmap(Bitmap bitmap, int index);

    void setNickName(String nickName);

    void setDate(String date);

    void setDays(String days);

    void setCount(int count);
}
