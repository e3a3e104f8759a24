/*
 * Maps server file records to remote download URLs and to matching paths in the local files cache,
 * choosing among the farm's configured cache sizes. A FileData is resolved to its FarmData (base
 * URL, cache scope, size list) and its FileType (extensions) from the Config held by BTEngine.
 * When either lookup misses, a request for the file config is sent and the caller gets null until
 * the response fills Config. getFitInImageUrl computes a target size, rounds it to a configured
 * cache size and builds the primary URL and cache path. When that file is not on disk, it probes
 * for a larger or smaller cached variant.
 */
package com.dw.btime.util;

import android.os.Bundle;

import com.bravero.webser.file.api.FarmData;
import com.bravero.webser.file.api.FileConfigRes;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileType;
import com.bravero.webser.file.api.PhotoCacheSize;
import com.bravero.webser.library.api.LibAudio;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.CloudCommand;
import com.dw.btime.engine.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ImageUrlUtil {
    /**
     * Aspect ratio (long side over short side) above which isLongImage reports true; only images
     * whose long side exceeds 1000 pixels are measured at all.
     */
    public static final float LONG_IMAGE_RADIUS = 2.5f;

    /**
     * Status values stored in slot 2 of the array from buildFileUrls: RIGHT when no substitute was
     * picked, LARGER or SMALLER when slots 3 and 4 point at another cached size.
     */
    public static final String LARGER = "larger";
    public static final String SMALLER = "smaller";
    public static final String RIGHT = "right";

    /**
     * Builds the cache path for an audio clip as '/<id>_<secret>_<last url segment>' directly
     * under the files cache root, since a null farm means no scope directory. Returns null when
     * any field is missing or the url has no slash. Example: id 7, secret 'k' and url 'x/y/a.mp3'
     * give '<root>/7_k_a.mp3'.
     */
    public static String getAudioCahceFilename(LibAudio audio) {
        if (audio == null || audio.getId() == null
                || audio.getSecret() == null || audio.getUrl() == null) {
            return null;
        }
        String url = audio.getUrl();
        int index = url.lastIndexOf("/");
        if (index < 0) {
            return null;
        }
        url=url.substring(index+1, url.length());
        String fileName = String.format(Locale.getDefault(),
                "/%d_%s_%s", audio.getId(), audio.getSecret(), url);
        return buildCachePath(null, fileName);
    }

    /**
     * Returns the remote url and the local cache path of the original file.
     */
    public static String[] getFileUrl(FileData fileData) {
        // Slot 0 is the farm base URL plus '/<fid>_<secret><ext>', and slot 1 is the same name
        // under the farm's cache directory; null when the farm or file type is not yet known.
        String[] url = null;;
        if (fileData == null || fileData.getFileType() == null) {
            return null;
        }
        FarmData farmData = findFarmData(fileData);
        if (farmData == null) {
            return null;
        }
        FileType fileType = findFileType(fileData.getFileType());
        if (fileType == null) {
            return null;
        }
        url = new String[2];
        String ext = fileType.getExt();
        String fileName = String.format(Locale.getDefault(), "/%d_%s%s", fileData.getFid(), fileData.getSecret(), ext);
        url[0] = farmData.getUrl() + fileName;
        url[1] = buildCachePath(farmData, fileName);
        return url;
    }

    /**
     * Scales the original by the larger of the two target/original ratios, so the result covers
     * the target box on both axes, and never enlarges because the scale is capped at 1. Example:
     * target 200x200 and original 1000x500 give ratios 0.2 and 0.4, scale 0.4, result 400x200. Any
     * zero input returns the target unchanged, so a 0x0 target yields 0x0.
     */
    private static int[] computeFitInSize(float targetWidth, float targetHeight, int oriWidth, int oriHeight) {
        int[] result = new int[2];
        if (targetWidth == 0 || targetHeight == 0 || oriHeight == 0 || oriWidth == 0) {
            result[0] = (int) targetWidth;
            result[1] = (int) targetHeight;
        }else {
            float scale = targetHeight / oriHeight;
            if (targetWidth / oriWidth > scale) {
                scale = targetWidth / oriWidth;
            }
            scale = scale > 1 ? 1 : scale;
            result[0] = (int) (oriWidth * scale);
            result[1] = (int) (scale * oriHeight);
        }
        return result;
    }

    /**
     * Returns the six-slot array from buildFileUrls, or null when the farm is unknown. The longer
     * side of the covering size is rounded to a configured cache size, where 0 means the original
     * file. A missing width or height counts as 0.
     */
    public static String[] getFitInImageUrl(FileData fileData, int newWidth, int newHeight, boolean square, boolean isFwd) {
        if (fileData == null || fileData.getFileType() == null) {
            return null;
        }
        String[] result = null;
        FarmData farmData = findFarmData(fileData);
        if (farmData == null) {
            return null;
        }
        int width = 0;
        if (fileData.getWidth() != null) {
            width = fileData.getWidth();
        }
        int height = 0;
        if (fileData.getHeight() != null) {
            height = fileData.getHeight();
        }
        int[] sizes = computeFitInSize(newWidth, newHeight, width, height);
        int cacheSize = sizes[0];
        if (sizes[1] > sizes[0]) {
            cacheSize = sizes[1];
        }
        // Only nonzero sizes are rounded; a 0x0 request, as from getLargeImageUrl, stays at 0 and
        // selects the original.
        if (cacheSize != 0) {
            cacheSize = pickCacheSize(farmData, cacheSize, isFwd, isLongImage(fileData), Math.max(height, width));
        }

        // use the original file when the cache size would exceed it
        if (!isFwd && cacheSize * cacheSize > width * height) {
            // Areas are compared as if the cache size were square: for 800x600 (480,000 pixels), a
            // cache size of 1000 (1,000,000) falls back to 0. With unknown dimensions (0x0), any
            // nonzero size falls back when isFwd is false.
            cacheSize = 0;
        }
        // GIFs are served as the original unless square is set.
        if (isGIF(fileData) && !square) {
            cacheSize = 0;
        }

        // isFwd and square are passed on in this order, and buildFileUrls forwards them
        // positionally to buildFilePath, where the first picks the /q directory and the second the
        // thumbnail extension.
        result = buildFileUrls(farmData, fileData.getFid(), fileData.getSecret(),
                fileData.getFileType(), cacheSize, isFwd, square);
        return result;
    }

    /**
     * Same as getFitInImageUrl with isFwd false, so the area check above can switch to the
     * original.
     */
    public static String[] getFitinImageUrl(FileData fileData, int newWidth, int newHeight, boolean square) {
        return getFitInImageUrl(fileData, newWidth, newHeight, square, false);
    }

    /**
     * Passes a 0x0 target, which computeFitInSize and the zero checks turn into cache size 0, so
     * this returns the original file's URL and cache path.
     */
    public static String[] getLargeImageUrl(FileData fileData) {
        return ImageUrlUtil.getFitinImageUrl(fileData, 0, 0, false);
    }

    /**
     * Fills slot 0 with the remote URL, slot 1 with its cache path, slot 2 with a status marker
     * and slot 5 with the cache size as text. When slot 1 is not on disk, it searches for a larger
     * cached size first and then a smaller one. The found variant's URL and path go into slots 3
     * and 4, with status LARGER or SMALLER. If neither exists, slots 3 and 4 stay null and the
     * status stays RIGHT. Returns null when the file type id is null.
     */
    private static String[] buildFileUrls(FarmData farmData, Long fileId, String secret,
                                         Integer fileTypeId, int cacheSize, boolean isFwd, boolean square) {
        String[] fileUrls = null;
        if (fileTypeId == null) {
            return null;
        }
        // May be null when the type list lacks this id; buildFilePath then uses an empty
        // extension.
        FileType fileType = findFileType(fileTypeId);

        if (cacheSize != 0) {
            // The size directory exists before any non-original path is returned, so the parent of
            // slot 1's path is present.
            ensureCacheDir(farmData, cacheSize, isFwd);
        }

        String filePath = buildFilePath(fileId, secret, fileType, cacheSize, isFwd, square);
        fileUrls = new String[6];
        String url = farmData.getUrl() + filePath;
        fileUrls[0] = url;
        String cachePath = buildCachePath(farmData, filePath);
        fileUrls[1] = cachePath;
        fileUrls[2] = RIGHT;
        fileUrls[5] = Integer.toString(cacheSize);

        if (!Utils.isFileExist(fileUrls[1]))  {
            Integer size = findLargerCachedSize(farmData, fileId, secret, fileType, cacheSize, isFwd, square);
            if (size != null) {
                String path = buildFilePath(fileId, secret, fileType, size, isFwd, square);
                fileUrls[2] = LARGER;
                url = farmData.getUrl() + path;
                fileUrls[3] = url;
                cachePath = buildCachePath(farmData, path);
                fileUrls[4] = cachePath;
            } else {
                size = findSmallerCachedSize(farmData, fileId, secret, fileType, cacheSize, isFwd, square);
                if (size != null) {
                    String path = buildFilePath(fileId, secret, fileType, size, isFwd, square);
                    fileUrls[2] = SMALLER;
                    url = farmData.getUrl() + path;
                    fileUrls[3] = url;
                    cachePath = buildCachePath(farmData, path);
                    fileUrls[4] = cachePath;
                }
            }
        }
        return fileUrls;
    }

    /**
     * Creates '/q<size>' when the flag is set, else '/s<size>', under the farm's cache directory
     * if missing; size 0 needs no directory.
     */
    private static void ensureCacheDir(FarmData farmData, int cacheSize, boolean square) {
        if (cacheSize == 0) {
            return;
        }
        String pathStr;
        if (square) {
            pathStr = "/q" + cacheSize;
        } else {
            pathStr = "/s" + cacheSize;
        }

        String path = buildCachePath(farmData, pathStr);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Walks the farm's cache size list from the last entry to the first. It keeps only entries
     * whose isSquare equals the square flag and whose size exceeds cacheSize, and returns the
     * first whose file is already cached. Returns null at size 0, since nothing is larger than the
     * original. For non-square requests, a cached original (size 0) is the final fallback.
     */
    private static Integer findLargerCachedSize(FarmData farmData, Long fileId, String secret,
                                             FileType fileType, int cacheSize, boolean square, boolean isFwd) {
        if (cacheSize == 0) {
            return null;
        }

        ArrayList<PhotoCacheSize> sizeList = farmData.getCacheSizeList();
        if (sizeList != null) {
            for (int i = sizeList.size() - 1; i >= 0; i--) {
                PhotoCacheSize sz = sizeList.get(i);
                if (sz == null) {
                    continue;
                }
                if (square) {
                    if (!sz.isSquare()) {
                        continue;
                    }
                    if  (cacheSize < sz.getSize()) {
                        String filePath = buildCachePath(farmData,
                                buildFilePath(fileId, secret, fileType, sz.getSize(), true, isFwd));
                        if (Utils.isFileExist(filePath)) {
                            return sz.getSize();
                        }
                    }
                } else {
                    if (sz.isSquare()) {
                        continue;
                    }
                    if  (cacheSize < sz.getSize()) {
                        String filePath = buildCachePath(farmData,
                                buildFilePath(fileId, secret, fileType, sz.getSize(), false, isFwd));
                        if (Utils.isFileExist(filePath)) {
                            return sz.getSize();
                        }
                    }
                }
            }
        }
        if (!square) {
            String filePath = buildCachePath(farmData,
                    buildFilePath(fileId, secret, fileType, 0, false, isFwd));
            if (Utils.isFileExist(filePath)) {
                return 0;
            }
        }

        return null;
    }

    /**
     * Walks the list from the first entry to the last and returns the first size of the matching
     * kind below cacheSize whose file is cached. With cacheSize 0, any size of that kind
     * qualifies; unlike the larger search, there is no fallback to the original.
     */
    private static Integer findSmallerCachedSize(FarmData farmData, Long fileId, String secret,
                                             FileType fileType, int cacheSize, boolean square, boolean isFwd) {
        ArrayList<PhotoCacheSize> sizeList = farmData.getCacheSizeList();
        if (sizeList != null) {
            for (int i = 0; i < sizeList.size(); i++) {
                PhotoCacheSize sz = sizeList.get(i);
                if (sz == null) {
                    continue;
                }
                if (square) {
                    if (!sz.isSquare()) {
                        continue;
                    }
                    if (cacheSize > sz.getSize() || cacheSize == 0) {
                        String filePath = buildCachePath(farmData,
                                buildFilePath(fileId, secret, fileType, sz.getSize(), true, isFwd));
                        if (Utils.isFileExist(filePath)) {
                            return sz.getSize();
                        }
                    }
                } else {
                    if (sz.isSquare()) {
                        continue;
                    }
                    if (cacheSize > sz.getSize() || cacheSize == 0) {
                        String filePath = buildCachePath(farmData,
                                buildFilePath(fileId, secret, fileType, sz.getSize(), false, isFwd));
                        if (Utils.isFileExist(filePath)) {
                            return sz.getSize();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear search of the configured farms for one whose id equals the file's farm number,
     * compared as int values. On a miss or a null list, it starts fetchFileConfig and returns
     * null. A later call can succeed once the response has updated Config.
     */
    private static FarmData findFarmData(FileData fileData) {
        FarmData farmData = null;
        if (fileData == null || fileData.getFarm() == null) {
            return null;
        }
        Config config = BTEngine.singleton().getConfig();
        ArrayList<FarmData> farmDataList  = config.getFarmDataList();
        if (farmDataList != null) {
            int size = farmDataList.size();
            for (int index = 0; index < size; index++) {
                farmData = farmDataList.get(index);
                if (farmData == null || farmData.getId() == null) {
                    continue;
                }
                if (farmData.getId().intValue() == fileData.getFarm().intValue()) {
                    return farmData;
                }
            }
        }
        // Clears the loop variable, which would otherwise still hold the last farm inspected.
        farmData = null;
        fetchFileConfig();
        return farmData;
    }

    /**
     * Sends a GET for the file config through BTEngine's CloudCommand. Only afterResponse acts,
     * and only on rc 0 with a non-null body, replacing both the farm list and the file type list
     * in Config. Each lookup miss sends a fresh request.
     */
    private static void fetchFileConfig() {
        BTEngine.singleton().getCloudCommand().runGet("/file/config/get", null, FileConfigRes.class,
                new CloudCommand.OnResponseListener() {
                    @Override
                    public void onResponse(int msgID, int rc, Object retObj) {

                    }

                    @Override
                    public void afterResponse(int msgID, int rc, Object retObj, Bundle bd) {
                        if (rc == 0) {
                            BTEngine engine = BTEngine.singleton();
                            FileConfigRes resp = (FileConfigRes) retObj;
                            if (resp != null) {
                                engine.getConfig().setFarmDataList(resp.getFarmDataList());
                                engine.getConfig().setFileTypeList(resp.getFileTypeList());
                            }
                        }
                    }
                }, null);
    }

    /**
     * Requests the file config only when either list is still null; the farm and type lookups
     * return null until both are loaded.
     */
    public static void getFileConfig()
    {
        Config config = BTEngine.singleton().getConfig();
        ArrayList<FileType> fileTypeList = config.getFileTypeList();
        ArrayList<FarmData> farmDataList  = config.getFarmDataList();
        if (fileTypeList == null || farmDataList == null) {
            fetchFileConfig();
        }
    }

    /**
     * Scans the cache size list from last to first over entries of the kind chosen by square, and
     * returns the first size at least as large as size. Example: non-square entries listed as 1280
     * then 640 and size 800; 640 is checked first and skipped, then 1280 is taken. When none fits,
     * 0 (the original) is returned. The exception is the non-square case where forward is false
     * and longSide is over 2000: reaching index 0 then takes that entry's size.
     */
    private static int pickCacheSize(FarmData farmData, int size, boolean square, boolean forward, int longSide) {
        int cacheSize = 0;
        ArrayList<PhotoCacheSize> sizeList = farmData.getCacheSizeList();
        if (sizeList == null) {
            return 0;
        }
        for (int i = sizeList.size() - 1; i >= 0; i--) {
            PhotoCacheSize sz = sizeList.get(i);
            if (sz == null) {
                continue;
            }
            if (square) {
                if (!sz.isSquare()) {
                    continue;
                }
                if (size <= sz.getSize()) {
                    cacheSize = sz.getSize();
                    break;
                }
            } else {
                if (sz.isSquare()) {
                    continue;
                }
                if (size <= sz.getSize()) {
                    cacheSize = sz.getSize();
                    break;
                }
                if (!forward && longSide > 2000) {//pick longer side
                    if (!sz.isSquare() && i == 0) {
                        cacheSize = sz.getSize();
                        break;
                    }
                }
            }
        }
        return cacheSize;
    }

    /**
     * Missing dimensions count as 0. Example: 1080x3000 gives 3000/1080 ≈ 2.78, above 2.5, so
     * true. 400x1200 has ratio 3 but is not measured, because its long side is not over 1000, so
     * false. A long side over 1000 with the other side 0 is a float division by zero, giving
     * infinity and true.
     */
    public static boolean isLongImage(FileData fd) {
        if (fd != null) {
            int width = 0;
            int height = 0;
            if (fd.getWidth() != null) {
                width = fd.getWidth();
            }
            if (fd.getHeight() != null) {
                height = fd.getHeight();
            }
            int[] size = new int[] { width, height };
            float ratio = getAspectRatio(size);
            return ratio > LONG_IMAGE_RADIUS;
        }
        return false;
    }

    /**
     * Returns long side over short side, or 0 when the image is not oversized.
     */
    private static float getAspectRatio(int[] size) {
        float ratio = 0;
        if (size != null && isOversized(size)) {
            try {
                ratio = (float) Math.max(
                        size[0], size[1]) / Math.min(size[0], size[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ratio;
    }

    private static boolean isOversized(int[] size) {
        if (size != null) {
            return Math.max(size[0], size[1]) > 1000;
        }
        return false;
    }

    /**
     * Builds the relative name shared by the remote URL and the cache path: '/<fid>_<secret><ext>'
     * for size 0, else prefixed with '/q<size>' when square is set or '/s<size>' otherwise.
     * forPuzzle swaps in the type's thumbnail extension, and a null type gives no extension.
     * Example: fid 42, secret 'ab', ext '.jpg' and size 480, not square, give '/s480/42_ab.jpg'.
     */
    private static String buildFilePath(long fid, String secret, FileType fileType,
                                         int cacheSize, boolean square, boolean forPuzzle) {
        String filePath;
        if (cacheSize == 0) {
            filePath = "/%d_%s%s";
        } else {
            if (square) {
                filePath = "/q%d/%d_%s%s";
            } else {
                filePath = "/s%d/%d_%s%s";
            }
        }

        String ext = "";
        if (fileType != null){
            if (forPuzzle) {
                ext = fileType.getThumbExt();
            } else {
                ext = fileType.getExt();
            }
        }
        if (cacheSize == 0) {
            filePath = String.format(filePath, fid, secret, ext);
        } else {
            filePath = String.format(filePath, cacheSize, fid, secret, ext);
        }
        return filePath;
    }

    /**
     * Matches the id against each configured FileType with an unboxed int compare; on a miss or
     * null list, it starts fetchFileConfig and returns null.
     */
    private static FileType findFileType(int fileTypeId) {
        Config config = BTEngine.singleton().getConfig();
        ArrayList<FileType> fileTypeList = config.getFileTypeList();
        if (fileTypeList != null) {
            for (int i = 0; i < fileTypeList.size(); i++) {
                FileType ft = fileTypeList.get(i);
                if (ft == null || ft.getFileType() == null) {
                    continue;
                }
                if (ft.getFileType() == fileTypeId) {
                    return ft;
                }
            }
        }
        fetchFileConfig();
        return null;
    }

    /**
     * Puts the file under the files cache root, inside a '/<scope>' subdirectory when the farm's
     * file scope is 1 or more. Example: scope 2 and '/s480/42_ab.jpg' give
     * '<root>/2/s480/42_ab.jpg'. A null farm or a scope below 1 uses the root directly.
     */
    private static String buildCachePath(FarmData farmData, String filePath) {
        int scope = 0;
        if (farmData != null) {
            if (farmData.getFileScope() != null) {
                scope = farmData.getFileScope();
            }
            if (scope >= 1) {
                return Config.getFilesCachePath() + File.separator + scope + filePath;
            }
        }
        return Config.getFilesCachePath() + filePath;
    }

    /**
     * True only when the file type id is 1004.
     */
    public static boolean isGIF(FileData fileData) {
        return fileData != null && fileData.getFileType() != null
                && fileData.getFileType() == 1004;
    }
}
