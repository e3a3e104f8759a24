/*
 * Classifies and measures media that is described by a JSON string, a path, a URL, a Uri or a
 * FileItem. JSON is parsed with Gson into FileData or LocalFileData. The long-image tests go
 * through getRadio, which returns the long-to-short side ratio only when the longest side exceeds
 * LONG_IMAGE_SIDE, and then compare that ratio with LONG_IMAGE_RADIUS. The GIF, HEIF and BMP tests
 * ask fundamental for the format of an existing local file and otherwise match the extension.
 * FileItem methods cache the parsed object in fileItem.fileData, and the adjust methods compute
 * display sizes that adjustViewSizeWithFileItem applies to a View.
 */
package com.dw.btime.util;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dw.btime.base_library.base.FileItem;
import com.dw.btime.base_library.base.life.LifeApplication;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.base_library.utils.BTUriUtils;
import com.bravero.webser.file.api.FileData;
import com.dw.core.utils.ArrayUtils;
import com.dw.core.utils.BitmapUtils;
import com.dw.core.utils.FileUtils;
import com.dw.core.utils.UriUtils;
import com.dw.core.utils.V;
import com.google.gson.Gson;
import com.qbb.image.fundamental;

import java.io.File;
import java.util.List;

public class FileDataUtils {

    /**
     * Pixel threshold for getRadio: it reports a ratio only when the longer side is strictly
     * greater than this, so an image no longer than 1000 px on its longest side is never a long
     * image.
     */
    public static final int LONG_IMAGE_SIDE = 1000;

    /**
     * The long-to-short side ratio must be strictly above this for isLongImage to return true, so
     * exactly 2.5 does not count.
     */
    public static final float LONG_IMAGE_RADIUS = 2.5f;

    /**
     * Returns null for a null or empty url; otherwise returns a FileItem built with constructor
     * arguments 0 and 2, holding the url as its data.
     */
    public static FileItem createFileItemWithUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        FileItem fileItem = new FileItem(0, 2);
        fileItem.setData(url);
        return fileItem;
    }

    /**
     * Returns {width, height}. For FileData JSON the size comes from the parsed fields, and a
     * missing dimension stays 0. Any string that does not parse as FileData is passed to
     * BitmapUtils.getImageSize instead. Null or empty input gives null.
     */
    public static int[] getFileSize(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        int[] size = new int[2];
        FileData fileData = createFileData(data);
        if(fileData != null){
            if(fileData.getHeight() != null)
                size[1] = fileData.getHeight();
            if(fileData.getWidth() != null)
                size[0] = fileData.getWidth();
            return size;
        }
        return BitmapUtils.getImageSize(data, false);
    }

    /**
     * Divides the longer side by the shorter side, but only for sizes that isLongSide accepts;
     * otherwise it returns 0. Example: {1200, 400} gives 3.0, while {800, 100} gives 0 because 800
     * is not above LONG_IMAGE_SIDE.
     */
    public static float getRadio(int[] size){
        float result = 0;
        if(size == null || !isLongSide(size)){
            return result;
        }
        try{
            // The cast to float happens before dividing, so the fraction is kept: {1201, 400}
            // gives 3.0025.
            result = (float) Math.max(size[0], size[1]) / Math.min(size[0], size[1]);
        }catch (Exception e){
            e.printStackTrace();
            return result;
        }
        return result;
    }

    /**
     * True when either entry of the {width, height} pair is above LONG_IMAGE_SIDE; a null array
     * gives false.
     */
    public static boolean isLongSide(int[] size){
        if (size == null)
            return false;
        return Math.max(size[0], size[1]) > LONG_IMAGE_SIDE;
    }

    public static boolean isVideo(String data) {
        return isVideo(createFileData(data));
    }

    /**
     * A missing file type is treated as 0, which lies outside the video range.
     */
    public static boolean isVideo(FileData fileData) {
        if (fileData == null) return false;
        int fileType = fileData.getFileType() != null ? fileData.getFileType().intValue() : 0;
        return isVideo(fileType);
    }

    /**
     * 检查照片尺寸是否过小
     * max {o.height, o.width} < maxSize
     * min {o.height, o.width} < minSize
     */
    public static boolean checkPhotoSizeInvalid(FileData fileData, int minSize, int maxSize) {
        // Null data counts as valid, and a GIF is always reported invalid whatever its size.
        // Example with minSize 200 and maxSize 600: 500x300 fails because its larger side is under
        // 600, 800x150 fails because its smaller side is under 200, and 800x300 passes.
        if (fileData != null) {
            if (FileDataUtils.isGIF(fileData)) {
                return true;
            }
            int height = 0;
            if (fileData.getWidth() != null) height = fileData.getWidth();
            int width = 0;
            if (fileData.getHeight() != null) width = fileData.getHeight();
            if (Math.max(height, width) < maxSize || Math.min(height, width) < minSize) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查照片尺寸是否过小
     * max {o.height, o.width} < maxSize
     * min {o.height, o.width} < minSize
     */
    public static boolean checkPhotoSizeInvalid(String data, int minSize, int maxSize) {
        // Applies the same rules as the FileData overload after parsing; empty text, or text that
        // does not parse as FileData, counts as valid.
        if (!TextUtils.isEmpty(data)) {
            FileData fileData = createFileData(data);
            if (fileData != null) {
                if (FileDataUtils.isGIF(fileData)) {
                    return true;
                }
                int height = 0;
                if (fileData.getWidth() != null) height = fileData.getWidth();
                int width = 0;
                if (fileData.getHeight() != null) width = fileData.getHeight();
                if (Math.max(height, width) < maxSize || Math.min(height, width) < minSize) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查照片比例是否超出范围
     * max {o.height, o.width} / min {o.height, o.width} > ratio
     */
    public static boolean checkPhotoRatioInvalid(String data, float ratio) {
        // Empty or unparsable data counts as valid, and a GIF counts as invalid.
        if (!TextUtils.isEmpty(data)) {
            FileData fileData = createFileData(data);
            if (fileData != null) {
                if (FileDataUtils.isGIF(fileData)) {
                    return true;
                }
                int height = 0;
                if (fileData.getWidth() != null) height = fileData.getWidth();
                int width = 0;
                if (fileData.getHeight() != null) width = fileData.getHeight();
                // Float division keeps fractions, so 900x400 gives 2.25. A zero smaller side with
                // a positive larger side gives infinity, which exceeds any ratio; 0x0 gives NaN,
                // which compares false.
                return (Math.max(height, width) / (Math.min(height, width) * 1.0f)) > ratio;
            }
        }
        return false;
    }

    /**
     * The local flag chooses the JSON shape to parse, LocalFileData or FileData. A parse failure
     * or any exception gives false.
     */
    public static boolean isLongImage(String data, boolean local) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        boolean isLongImage = false;
        try {
            if (local) {
                isLongImage = isLongImage(createLocalFileData(data));
            } else {
                isLongImage = isLongImage(createFileData(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLongImage;
    }


    /**
     * Parses fileItem.gsonData once and caches the result in fileItem.fileData, so later calls
     * such as isGIF(FileItem) reuse it. The cached type must match fileItem.local: the cast runs
     * inside the try, and a mismatch ends in false.
     */
    public static boolean isLongImage(FileItem fileItem) {
        boolean isLongImage = false;
        if (fileItem == null || TextUtils.isEmpty(fileItem.gsonData)) {
            return isLongImage;
        }
        if (fileItem.local) {
            try {
                //获取文件信息缓存
                if (fileItem.fileData == null) {
                    fileItem.fileData = createLocalFileData(fileItem.gsonData);
                }
                // For local items, a positive mediaW and mediaH take precedence over the sizes
                // stored in the JSON.
                if (fileItem.mediaW > 0  &&
                        fileItem.mediaH > 0) {
                    isLongImage = getRadio(new int[] {fileItem.mediaW, fileItem.mediaH})
                            > LONG_IMAGE_RADIUS;
                } else {
                    isLongImage = isLongImage((LocalFileData)fileItem.fileData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (fileItem.fileData == null) {
                    fileItem.fileData = createFileData(fileItem.gsonData);
                }

                isLongImage = isLongImage((FileData) fileItem.fileData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isLongImage;
    }

    public static boolean isLongImage(FileData data) {
        if (data == null) {
            return false;
        }
        return getRadio(new int[] {V.ti(data.getWidth()), V.ti(data.getHeight())})
                > LONG_IMAGE_RADIUS;
    }

    public static boolean isLongImage(LocalFileData data) {
        if (data == null) {
            return false;
        }
        return getRadio(new int[] {V.ti(data.getWidth()), V.ti(data.getHeight())})
                > LONG_IMAGE_RADIUS;
    }

    /**
     * Example: 3000x1000 has ratio 3.0 and is long; 2400x1000 has ratio 2.4 and is not.
     */
    public static boolean isLongImage(int width, int height) {
        return getRadio(new int[] {width, height})
                > LONG_IMAGE_RADIUS;
    }

    /**
     * Unlike the FileData overload, a missing file type returns false at once instead of being
     * treated as 0.
     */
    public static boolean isVideo(LocalFileData fileData) {
        if (fileData == null) return false;
        if(fileData.getFileType()==null)return false;
        int fileType = fileData.getFileType().intValue();
        return isVideo(fileType);
    }

    /**
     * Video codes run from 2000 to 3000 inclusive, so 3000 counts as video and not as audio.
     */
    public static boolean isVideo(int fileType) {
        if (fileType >= 2000 && fileType <= 3000)
                        {
            return true;
        }
        return false;

    }
    /**
     * Audio codes run from 3001 to 3999, since both bounds are exclusive.
     */
    public static boolean isAudio(int fileType) {
        if (fileType > 3000 && fileType < 4000)
                        {
            return true;
        }
        return false;

    }

    /**
     * Checks the sources in a fixed order: a non-empty url, then uri, then gsonData, and the first
     * one present decides alone. gsonData is first tested as a plain path or URL, then parsed and
     * cached in fileItem.fileData according to fileItem.local.
     */
    public static boolean isGIF(FileItem fileItem) {
        if(fileItem==null){
            return false;
        }
        if(!TextUtils.isEmpty(fileItem.url)){
            return isGIF(fileItem.url);
        }else if(fileItem.uri!=null){
            return isGIF(fileItem.uri);
        }else{
            if(TextUtils.isEmpty(fileItem.gsonData))return false;
            // JSON text starts with '{' and is rejected by isGIF(String), so this step only
            // catches gsonData that holds a path or URL.
            if(isGIF(fileItem.gsonData)){
                return true;
            }
            if(fileItem.local){
                try{
                    //获取文件信息缓存
                    if(fileItem.fileData == null) {
                        fileItem.fileData = createLocalFileData(fileItem.gsonData);
                    }
                    return isGIF((LocalFileData)fileItem.fileData);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                try{
                    if(fileItem.fileData == null)
                        fileItem.fileData = createFileData(fileItem.gsonData);
                    return isGIF((FileData)fileItem.fileData);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * True for a URL with a .gif extension in any case, or for the file type code that isGif(int)
     * also checks.
     */
    public static boolean isGIF(FileData data) {
        if (data == null) return false;
        if(!TextUtils.isEmpty(data.getUrl()) && ".gif".equalsIgnoreCase(FileUtils.getFileType(data.getUrl()))){
            return true;
        }
        return data.getFileType() != null && data.getFileType().intValue() == 1004;
    }

    /**
     * Decides by the path that getExistFilePath returns, using the rules of isGIF(String).
     */
    public static boolean isGIF(LocalFileData data){
        if(data == null) return false;
        return isGIF(data.getExistFilePath());
    }

    /**
     * JSON text is never a GIF. An absolute path is judged only by the format fundamental reports
     * for an existing, non-empty file; a missing, empty or unreadable file gives false and its
     * extension is ignored. Any other string is judged by a .gif extension.
     */
    public static boolean isGIF(String data){
        if(TextUtils.isEmpty(data))return false;
        if(data.startsWith("{")){
            return false;
        }
        if(data.startsWith("/")){
            File file = new File(data);
            if(file.exists() && file.length() > 0){
                try{
                    if (fundamental.getimagefomat(data) == fundamental.T_GIF)
                        return true;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return false;
        }
        return ".gif".equalsIgnoreCase(FileUtils.getFileType(data));
    }

    /**
     * A local Uri is judged by the format fundamental reads through LifeApplication.instance, and
     * if that throws, the Uri string is retried as a path. A non-local Uri whose string starts
     * with '/' is treated as a path. Anything else, such as a remote URL, gives false.
     */
    public static boolean isGIF(Uri uri){
        if(uri == null) return false;
        if(UriUtils.isLocalUri(uri)){
            try{
                if(fundamental.getimagefomat(LifeApplication.instance, uri) == fundamental.T_GIF)
                    return true;
                return false;
            }catch(Exception e){
                e.printStackTrace();
                return isGIF(uri.toString());
            }
        }else if(uri.toString().startsWith("/")){
            return isGIF(uri.toString());
        }
        return false;
    }

    /**
     * Uses the same decision order as isGIF(Uri), but compares against T_HEIF.
     */
    public static boolean isHeif(Uri uri){
        if(uri == null) return false;
        if(UriUtils.isLocalUri(uri)){
            try{
                if(fundamental.getimagefomat(LifeApplication.instance, uri) == fundamental.T_HEIF)
                    return true;
                return false;
            }catch(Exception e){
                e.printStackTrace();
                return isHeif(uri.toString());
            }
        }else if(uri.toString().startsWith("/")){
            return isHeif(uri.toString());
        }
        return false;
    }

    /**
     * Mirrors isGIF(String), except that strings which are not paths are matched on the .heic
     * extension.
     */
    public static boolean isHeif(String data){
        if(TextUtils.isEmpty(data))return false;
        if(data.startsWith("{")){
            return false;
        }
        if(data.startsWith("/")){
            File file = new File(data);
            if(file.exists() && file.length() > 0){
                try{
                    if (fundamental.getimagefomat(data) == fundamental.T_HEIF)
                        return true;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return false;
        }
        return ".heic".equalsIgnoreCase(FileUtils.getFileType(data));
    }

    public static boolean isGif(int fileType) {
        return fileType == 1004;
    }

    public static boolean isHeif(int fileType) {
        return fileType == 1010;
    }

    /**
     * Unlike isGIF(String), any string is tried as a file, not just absolute paths. An existing,
     * non-empty file is judged by fundamental's format, and an exception gives false. Otherwise
     * the suffix from the last dot is compared, so "a.BMP" gives true and a name with no dot gives
     * false.
     */
    public static boolean isBmp(String data){
        if(TextUtils.isEmpty(data))return false;
        File file = new File(data);
        if(file.exists() && file.length() > 0){
            try{
                if (fundamental.getimagefomat(data) == fundamental.T_BMP)
                    return true;
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            //文件不存在时按后缀名判断
            int dotIndex = data.lastIndexOf(".");
            String pathFileType = null;
            if (dotIndex != -1){
                pathFileType = data.substring(dotIndex);
            }
            return ".bmp".equalsIgnoreCase(pathFileType);
        }
        return false;
    }

    /**
     * True only when data parses as FileData.
     */
    public static boolean isFileData(String data){
        if(TextUtils.isEmpty(data))return false;
        FileData fileData = createFileData(data);
        if(fileData != null) return true;
        return false;
    }

    /**
     * Returns null for empty input, for text whose trimmed form starts with neither '{' nor '[',
     * and for any Gson failure, which is swallowed. The untrimmed text is what gets parsed.
     */
    @Nullable
    public static FileData createFileData (String data) {
        if (TextUtils.isEmpty(data))
            return null;
        String json = data.trim();
        if (!json.startsWith("{") && !json.startsWith("["))
            return null;
        Gson gson = GsonUtil.createGson();
        FileData fileData = null;
        try {
            fileData = gson.fromJson(data, FileData.class);
        } catch (Exception e) {
        }
        return fileData;
    }

    /**
     * Makes the same prefix checks as createFileData, but rethrows a Gson failure wrapped in an
     * Exception. Callers can therefore tell malformed JSON, which throws, from a string that is
     * not JSON, which returns null.
     */
    @Nullable
    public static FileData createFileDataThrowEx (String data) throws Exception {
        if (TextUtils.isEmpty(data))
            return null;
        String json = data.trim();
        if (!json.startsWith("{") && !json.startsWith("["))
            return null;
        Gson gson = GsonUtil.createGson();
        FileData fileData = null;
        try {
            fileData = gson.fromJson(data, FileData.class);
        } catch (Exception e) {
            throw new Exception(e);
        }
        return fileData;
    }

    /**
     * Same rules as createFileData, but parses into LocalFileData.
     */
    @Nullable
    public static LocalFileData createLocalFileData (String data) {
        if (TextUtils.isEmpty(data))
            return null;
        String json = data.trim();
        if (!json.startsWith("{") && !json.startsWith("["))
            return null;
        Gson gson = GsonUtil.createGson();
        LocalFileData localFileData = null;
        try {
            localFileData = gson.fromJson(data, LocalFileData.class);
        } catch (Exception e) {
        }
        return localFileData;
    }

    /**
     * Returns -1 when data is not FileData JSON or carries no fid.
     */
    public static long getFileId(String data) {
        FileData fileData = createFileData(data);
        if (fileData != null && fileData.getFid() != null)
            return fileData.getFid();
        return -1L;
    }

    /**
     * Returns the first non-null path, in list order, that FileUtils.isFileExist accepts; returns
     * null for an empty list or when nothing matches.
     */
    public static String findFirstExistedFile(List<String> photoList) {
        if (ArrayUtils.isEmpty(photoList)) {
            return null;
        }
        for (String path : photoList) {
            if (path != null && FileUtils.isFileExist(path))
                return path;
        }
        return null;
    }


    /**
     * 调整文件项显示上的高度
     * @param fixBaseWidth 固定基本显示宽度
     * @param defaultRadio 获取不到比例数据时使用的缺省比例
     */
    public static void adjustFileItemHeightWithFixWidth(FileItem fileItem,
                                                        int fixBaseWidth,
                                                        float defaultRadio) {
        // Runs only while a display dimension is still 0, so sizes that are already set are kept.
        // The height/width ratio comes from gsonData when it is present; if gsonData lacks a
        // usable size, defaultRadio is used and the url is not consulted. Example: a 400x300 image
        // with fixBaseWidth 200 gives displayWidth 200 and displayHeight (int)(0.75*200) = 150.
        if (fileItem == null) {
            return;
        }
        if (fileItem.displayHeight == 0 || fileItem.displayWidth == 0) {
            float h_w_radio = defaultRadio;
            if (!TextUtils.isEmpty(fileItem.gsonData)) {
                FileData fileData = createFileData(fileItem.gsonData);
                if (fileData != null && fileData.getWidth() != null
                        && fileData.getHeight() != null &&
                        fileData.getWidth() != 0) {
                    h_w_radio = (fileData.getHeight().intValue() * 1.0f) / (fileData.getWidth() * 1.0f);
                }
            } else {
                // Without gsonData, the size is parsed out of the url and read as {width, height}.
                int [] wh = BTUriUtils.parseWidthAndHeight(fileItem.url);
                if (wh != null && wh.length >= 2) {
                    h_w_radio = (wh[1] * 1.0f) / (wh[0] * 1.0f);
                }
            }
            fileItem.displayWidth = fixBaseWidth;
            fileItem.displayHeight = (int)(h_w_radio * fixBaseWidth);
        }
    }

    /**
     * Counterpart of the method above, with the width following the width/height ratio. Example:
     * 400x300 with fixBaseHeight 150 gives displayWidth (int)(1.3333*150) = 200, since the int
     * cast truncates.
     */
    public static void adjustFileItemWidthWithFixHeight(FileItem fileItem,
                                                        int fixBaseHeight,
                                                        float defaultRadio) {
        if (fileItem == null) {
            return;
        }
        if (fileItem.displayHeight == 0 || fileItem.displayWidth == 0) {
            float w_h_radio = defaultRadio;
            if (!TextUtils.isEmpty(fileItem.gsonData)) {
                FileData fileData = createFileData(fileItem.gsonData);
                if (fileData != null && fileData.getWidth() != null
                        && fileData.getHeight() != null &&
                        fileData.getHeight() != 0) {
                    w_h_radio = (fileData.getWidth().intValue() * 1.0f) / (fileData.getHeight() * 1.0f);
                }
            } else {
                int [] wh = BTUriUtils.parseWidthAndHeight(fileItem.url);
                if (wh != null && wh.length >= 2) {
                    w_h_radio = (wh[0] * 1.0f) / (wh[1] * 1.0f);
                }
            }
            fileItem.displayHeight = fixBaseHeight;
            fileItem.displayWidth = (int)(w_h_radio * fixBaseHeight);
        }
    }

    /**
     * Does nothing until a display size has been computed. A View without layout params gets
     * MATCH_PARENT/WRAP_CONTENT params, which the item's size then overwrites.
     */
    public static void adjustViewSizeWithFileItem(View view, FileItem fileItem) {
        if (view == null || fileItem == null ||
                (fileItem.displayHeight == 0 || fileItem.displayWidth == 0)) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // setLayoutParams requests a layout, so it is called only when the size actually changes.
        if (layoutParams.width != fileItem.displayWidth ||
                layoutParams.height != fileItem.displayHeight) {
            layoutParams.width = fileItem.displayWidth;
            layoutParams.height = fileItem.displayHeight;
            view.setLayoutParams(layoutParams);
        }
    }

}
