package com.dw.btime.dto;

import com.dw.btime.base_library.base.BaseItem;
import com.dw.btime.base_library.base.FileItem;

/**
 * A page of the TV large view: a photo, video or audio item of a post, with the post's text.
 */
public class TvLargeViewItem extends BaseItem {
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;

    public String des;

    /** The item's file data (JSON) goes to avatarItem, as the image loader reads it. */
    public TvLargeViewItem(int itemType, String data, boolean local, String des) {
        super(itemType);
        this.des = des;
        avatarItem = new FileItem(itemType, 0);
        avatarItem.setData(data);
        avatarItem.local = local;
        avatarItem.isVideo = itemType == TYPE_VIDEO;
    }
}
