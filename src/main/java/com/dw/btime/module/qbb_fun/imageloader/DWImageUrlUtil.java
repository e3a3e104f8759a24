package com.dw.btime.module.qbb_fun.imageloader;

import com.bravero.webser.file.api.FileData;
import com.dw.btime.util.ImageUrlUtil;

import java.util.ArrayList;

/**
 * The file addresses of the image library, made by ImageUrlUtil from a FileData's farm, fid,
 * secret and file type: "<farm url>/<fid>_<secret><ext>" for the original, and
 * "<farm url>/s<size>/..." or "/q<size>/..." (square) for a cached size, with the thumbnail
 * extension for thumbnails. Each has a local copy at the same path under the files cache.
 */
public class DWImageUrlUtil {

    /** [0] address, [1] local file of the original. */
    public static String[] getFileUrl(FileData fileData) {
        return ImageUrlUtil.getFileUrl(fileData);
    }

    /** The layout of ImageUrlUtil.getFitInImageUrl: [0] address, [1] local file, [2] right/larger/smaller, [3] and [4] the stand-in's address and file, [5] size. */
    public static String[] getFitInImageUrl(FileData fileData, int width, int height, boolean isThumb, boolean isSquare) {
        return ImageUrlUtil.getFitInImageUrl(fileData, width, height, isThumb, isSquare);
    }

    public static String[] getFitinImageUrl(FileData fileData, int width, int height, boolean isThumb) {
        return ImageUrlUtil.getFitinImageUrl(fileData, width, height, isThumb);
    }

    /**
     * The picture to load for a display size, with a larger size already on disk as a stand-in.
     * Null when the file's farm or type is not known yet.
     */
    public static FileMediaBody getFitInImageUrlWithAllCache(FileData fileData, int width, int height, boolean isThumb, boolean isSquare) {
        String[] urls = getFitInImageUrl(fileData, width, height, isThumb, isSquare);
        if (urls == null) {
            return null;
        }
        FileMediaBody body = new FileMediaBody();
        body.url = urls[0];
        body.cacheFile = urls[1];
        body.size = Integer.parseInt(urls[5]);
        if (ImageUrlUtil.LARGER.equals(urls[2])) {
            body.bigLevelFiles = new ArrayList<>(1);
            body.bigLevelFiles.add(urls[4]);
        }
        return body;
    }
}
