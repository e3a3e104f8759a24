/*
 * A media-store video whose thumbnail is a mini-kind frame taken from the file by ThumbnailUtils
 * on each call. Nothing is cached here.
 */
package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * A video of the media store; its thumbnail is a frame of it.
 */
public class VideoObject extends BaseImage {

    public VideoObject(BaseImageList container, ContentResolver cr, long id, int index, Uri uri,
                       String dataPath, String mimeType, long dateTaken, String title) {
        super(container, cr, id, index, uri, dataPath, mimeType, dateTaken, title);
    }

    @Override
    public Bitmap miniThumbBitmap() {
        // Without a path there is nothing to read a frame from.
        if (mDataPath == null) {
            return null;
        }
        try {
            return ThumbnailUtils.createVideoThumbnail(mDataPath, MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
