package com.dw.core.imageloader.decoder;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dw.core.imageloader.request.Request2;

/**
 * Turns a source into a picture sized as the request asks.
 */
public interface IMediaDecoder {
    /**
     * filePath is set when the source is a file on disk, otherwise uri names it. Null when this
     * decoder cannot decode the source.
     */
    Bitmap decode(Request2 request, String filePath, Uri uri);
}
