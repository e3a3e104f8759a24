/*
 * Produces a local video's bitmap in two tries. A stored thumbnail file is decoded first when the
 * constructor's flag allows it. If that gives nothing, a frame is read from the video itself and
 * fitted to the request.
 */
package com.dw.btime.module.qbb_fun.imageloader.decoder;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dw.core.imageloader.decoder.BitmapFileDecoder;
import com.dw.core.imageloader.decoder.IMediaDecoder;
import com.dw.core.imageloader.request.Request2;
import com.dw.core.utils.BitmapUtils;
import com.dw.core.utils.FileUtils;

/**
 * A local video's picture: its stored thumbnail file when it has one, otherwise the frame at the
 * request's time.
 */
public class MediaVideoThumbnailDecoder implements IMediaDecoder {
    private final boolean hasVideoThumb;
    private final String thumbPath;

    public MediaVideoThumbnailDecoder(boolean hasVideoThumb) {
        this(hasVideoThumb, null);
    }

    public MediaVideoThumbnailDecoder(boolean hasVideoThumb, String thumbPath) {
        this.hasVideoThumb = hasVideoThumb;
        this.thumbPath = thumbPath;
    }

    @Override
    public Bitmap decode(Request2 request, String filePath, Uri uri) {
        if (hasVideoThumb && FileUtils.isFileExist(thumbPath)) {
            Bitmap thumb = BitmapFileDecoder.decodeFile(thumbPath, request);
            // A thumbnail that fails to decode does not end the call: control falls through to the
            // video frame.
            if (thumb != null) {
                return thumb;
            }
        }
        // Without the video's path no frame can be read, so null is returned.
        if (filePath == null) {
            return null;
        }
        Bitmap frame = BitmapUtils.getVideoThumbnail(filePath, request.getTimeMs());
        // Only the extracted frame is fitted here; the stored thumbnail was already decoded
        // against the request.
        return frame == null ? null : BitmapFileDecoder.fit(frame, request);
    }
}
