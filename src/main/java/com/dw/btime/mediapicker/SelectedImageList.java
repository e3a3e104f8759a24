/*
 * Wraps the picked entries as a fixed list of SelectedImage objects, built once in the constructor
 * in the map's insertion order. There is no cursor behind the list, so openCursor and close do
 * nothing. Lookups go through the in-memory list, and no bucket ids are reported.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The picked photos, in the order they were picked, for the large view.
 */
public class SelectedImageList implements IImageList {
    private final List<IImage> images = new ArrayList<IImage>();

    public SelectedImageList(ContentResolver cr, LinkedHashMap<Uri, Util.PickerData> selected) {
        // The index counts only entries that are kept, so indices stay 0..n-1 even when some
        // values are null.
        int index = 0;
        for (Map.Entry<Uri, Util.PickerData> entry : selected.entrySet()) {
            Util.PickerData data = entry.getValue();
            if (data == null) {
                continue;
            }
            String mime = data.dataPath != null && data.dataPath.toLowerCase().endsWith(".gif") ? "image/gif" : "image/*";
            SelectedImage image = new SelectedImage(cr, index++, entry.getKey(), data.dataPath, mime, data.dateToken);
            image.setSize(data.width, data.height);
            images.add(image);
        }
    }

    @Override
    public void openCursor() {
    }

    @Override
    public void close() {
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public IImage getImageAt(int index) {
        return index >= 0 && index < images.size() ? images.get(index) : null;
    }

    @Override
    public IImage getImageForUri(Uri uri) {
        for (IImage image : images) {
            // Linear scan that returns the first image whose full-size URI equals the given one.
            if (image.fullSizeImageUri().equals(uri)) {
                return image;
            }
        }
        return null;
    }

    @Override
    public int getImageIndex(IImage image) {
        // Relies on the images' equals, so it returns -1 for an image that did not come from this
        // list.
        return images.indexOf(image);
    }

    @Override
    public HashMap<String, String> getBucketIds() {
        return new HashMap<String, String>();
    }

    /** A picked photo; its size is the upright one that was picked. */
    static class SelectedImage extends BaseImage {
        SelectedImage(ContentResolver cr, int index, Uri uri, String dataPath, String mimeType, long dateTaken) {
            // A picked photo has no container list and id 0, and its path doubles as its title.
            super(null, cr, 0, index, uri, dataPath, mimeType, dateTaken, dataPath);
        }

        void setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }
    }
}
