/*
 * Gives IImageUrl callers one shared instance that forwards to DWImageUrlUtil. The smaller-cache
 * lookup reads the same result array that a fit-in address request returns.
 */
package com.dw.btime.module.qbb_fun.imageloader;

import com.bravero.webser.file.api.FileData;
import com.dw.btime.util.ImageUrlUtil;

/**
 * IImageUrl over DWImageUrlUtil.
 */
public class ImageUrlImpl implements IImageUrl {
    private static final ImageUrlImpl INSTANCE = new ImageUrlImpl();

    public static ImageUrlImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public String[] getFitInImageUrl(FileData fileData, int width, int height, boolean isThumb, boolean isSquare) {
        return DWImageUrlUtil.getFitInImageUrl(fileData, width, height, isThumb, isSquare);
    }

    /** Looks among the thumbnail sizes. */
    @Override
    public String findSmallerCachedUrl(FileData fileData, int width, int height) {
        String[] urls = DWImageUrlUtil.getFitInImageUrl(fileData, width, height, true, false);
        // Only the SMALLER case carries a smaller on-disk size in slot [3]; a null array or any
        // other case gives null.
        if (urls != null && ImageUrlUtil.SMALLER.equals(urls[2])) {
            return urls[3];
        }
        return null;
    }
}
