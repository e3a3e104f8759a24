package com.dw.btime.base_library.base;

/**
 * One row of a list adapter: its view type and, when it shows a picture or video, that file.
 */
public class BaseItem {
    public int itemType;
    public FileItem avatarItem;

    public BaseItem(int itemType) {
        this.itemType = itemType;
    }
}
