package com.dw.btime.module.qbb_fun.imageloader;

import com.bravero.webser.file.api.FileData;

/**
 * Builds the addresses of a file's pictures; see DWImageUrlUtil for the layouts.
 */
public interface IImageUrl {
    String[] getFitInImageUrl(FileData fileData, int width, int height, boolean isThumb, boolean isSquare);

    /** The address of a smaller size that is already on disk, or null. */
    String findSmallerCachedUrl(FileData fileData, int width, int height);
}
