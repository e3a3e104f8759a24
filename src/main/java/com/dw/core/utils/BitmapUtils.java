/*
 * Decodes images from file paths, content URIs, drawable resources and video files into Bitmaps
 * sized for a target area, and reshapes bitmaps by cropping, scaling, rotating, flipping, rounding
 * corners, circle masking and box blurring. The path-based loaders share one order of steps. A
 * bounds-only decode reads the stored size, and EXIF orientation swaps width and height for
 * quarter turns. getFitInSize or getFitOutSize turns that into a target size, an inSampleSize
 * derived from it shrinks the real decode, and createScaledBitmap or getFitOutBitmap plus rotate
 * finish the result. The file and URI loaders recycle an intermediate Bitmap once a new object
 * replaces it, and rotate and doScale recycle their input by default, so callers must not reuse
 * bitmaps handed to those calls.
 */
package com.dw.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A tool for loading bitmap
 */
public class BitmapUtils {
    /**
     * Flip direction
     */
    public enum Direction {
        /**
         * 竖直翻转
         */
        VERTICAL,
        /**
         * 水平翻转
         */
        HORIZONTAL,

        /**
         * 不翻转
         */
        NONE
    }

    /**
     * No rounded corners
     */
    public static final int CORNER_NONE = 0;
    /**
     * The upper left corner is rounded
     */
    public static final int CORNER_TOP_LEFT = 1 << 0;
    /**
     * The upper right corner is rounded
     */
    public static final int CORNER_TOP_RIGHT = 1 << 1;
    /**
     * Both upper corners are rounded
     */
    public static final int CORNER_TOP = CORNER_TOP_LEFT | CORNER_TOP_RIGHT;
    /**
     * The lower left corner is rounded
     */
    public static final int CORNER_BOTTOM_LEFT = 1 << 2;
    /**
     * The lower right corner is rounded
     */
    public static final int CORNER_BOTTOM_RIGHT = 1 << 3;
    /**
     * Both lower corners are rounded
     */
    public static final int CORNER_BOTTOM = CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;

    /**
     * Side combinations of the corner bits: CORNER_RIGHT is 2 | 8 = 10 and CORNER_LEFT is 1 | 4 =
     * 5. Like the other CORNER_ values, they only matter in the four low bits that fillet tests.
     */
    public static final int CORNER_RIGHT = CORNER_TOP_RIGHT | CORNER_BOTTOM_RIGHT;
    public static final int CORNER_LEFT = CORNER_TOP_LEFT | CORNER_BOTTOM_LEFT;

    /**
     * Round corner for all
     */
    public static final int CORNER_ALL = CORNER_TOP_LEFT | CORNER_TOP_RIGHT | CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;

    /**
     * Milliseconds of the last collection forced by causeGC, shared by every caller. Starting at 0
     * makes the first call always pass the one-minute check, because the current epoch time is far
     * above 60000.
     */
    public static long lastGcTime = 0;

    /**
     * 距上次调用超过一分钟时触发一次GC
     */
    public static void causeGC() {
        // A collection is forced only when at least 60000 ms, one minute, have passed. Example:
        // with lastGcTime at 100000, a call at 130000 does nothing and a call at 160000 runs
        // System.gc.
        if (System.currentTimeMillis() - lastGcTime >= 60000) {
            System.gc();
            // The timestamp is taken after System.gc returns, so the next minute counts from the
            // end of this collection.
            lastGcTime = System.currentTimeMillis();
        }
    }

    /**
     * 创建一个原生内存分配的位图解码器
     *
     * @param preferRGB8888 是否优先使用{@link Bitmap.Config#ARGB_8888}
     * @return {@link BitmapFactory.Options}
     */
    public static BitmapFactory.Options createNativeAllocOptions(boolean preferRGB8888) {
        // Without preferRGB8888, inPreferredConfig keeps the BitmapFactory default and the decoder
        // chooses the config.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (preferRGB8888) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        // inInputShareable and inPurgeable are deprecated platform flags. inMutable asks for a
        // decoded bitmap whose pixels can be changed afterwards, for example through a Canvas.
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inMutable = true;
        return options;
    }

    /**
     * 解码指定路径的图片，失败时返回null
     *
     * @param path    图片路径
     * @param options 解码参数
     * @return Bitmap, it may be null
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            // Exceptions and OutOfMemoryError are both swallowed, so a missing, unreadable or too
            // large file ends up as a null return, the same as data that decodeFile cannot decode.
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception | OutOfMemoryError e) {
            // ignore
        }
        return bitmap;
    }

    /**
     * 获取指定路径的图片尺寸大小
     * <p/>
     * The width and height combined in the int array will be returned.
     * <pre>
     *     int width=size[0]
     *     int height=size[1]
     * </pre>
     *
     * @param path              the specified path
     * @param tryLoadExifAISize swap width and height when the exif orientation is rotated by 90 or 270 degrees
     * @return <pre>
     *     size[0]=width
     *     size[1]=height
     *     </pre>
     */
    @Size(2)
    public static int[] getImageSize(String path, boolean tryLoadExifAISize) {
        // Zero-filled, so an empty or null path returns {0, 0} without touching the file system.
        int[] size = new int[2];

        if (TextUtils.isEmpty(path)) {
            return size;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is parsed and no pixels are allocated. When the
        // file cannot be decoded, BitmapFactory reports -1 for both sizes, and isValidImage relies
        // on that.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        size[0] = options.outWidth;
        size[1] = options.outHeight;

        // Only the two quarter-turn tags swap the sizes; ROTATE_180, the mirrored tags and a
        // missing tag keep the stored size. Example: a 4000x3000 file tagged ROTATE_90 returns
        // {3000, 4000}.
        if (tryLoadExifAISize) {// apply exif orientation
            ExifInterface exif = null;
            try {
                // If the EXIF block cannot be read, the exception is only logged and the unswapped
                // size is returned.
                exif = new ExifInterface(path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        size[0] = options.outHeight;
                        size[1] = options.outWidth;
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        size[0] = options.outHeight;
                        size[1] = options.outWidth;
                    }
                    break;
                }
            }
        }

        return size;
    }

    /**
     * ExifInterface.getLatLong writes latitude into latlong[0] and longitude into latlong[1], and
     * returns false when the GPS tags are absent. An empty path or an unreadable file also gives
     * false, so latlong is only meaningful after a true result.
     */
    public static boolean getLatLong(String path, float[] latlong) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getLatLong(latlong);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Converts the EXIF DateTime tag to epoch milliseconds. It returns defaultValue for an empty
     * path, a missing tag, an unreadable file or text that does not parse.
     */
    public static long getExifDateTime(String path, long defaultValue) {
        if (TextUtils.isEmpty(path)) {
            return defaultValue;
        }

        try {
            ExifInterface exif = new ExifInterface(path);
            String tag = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if (tag != null) {
                // EXIF separates year, month and day with colons, and the tag carries no time
                // zone, so the device's default zone is applied. A malformed tag makes parse
                // throw, and that is caught below.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                return sdf.parse(tag).getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Decodes only the small preview image embedded in the EXIF block, never the main image.
     * Returns null when there is no preview or reading fails.
     */
    public static Bitmap getExifThumbnail(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            if (exif.hasThumbnail()) {
                byte[] thumbnail = exif.getThumbnail();
                if (thumbnail != null) {
                    return BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断指定路径的是否存在且是有效图片
     *
     * @param imagePath 图片路径
     * @return 如果有效则返回true
     */
    public static boolean isValidImage(String imagePath) {
        // The File constructor throws NullPointerException for a null path, so unlike getImageSize
        // this method needs a non-null argument. A file that does not exist returns false before
        // any decoding.
        File f = new File(imagePath);
        if (!f.exists()) { // 文件是否存在
            return false;
        }

        // A file that exists but is not a decodable image gets -1 sizes from the bounds decode, so
        // the positive check rejects it. EXIF is skipped because rotation does not change
        // validity.
        int[] size = getImageSize(imagePath, false);
        return size[0] > 0 && size[1] > 0;
    }

    /**
     * 取得给定图片尺寸，适应于给定区间内的尺寸
     *
     * @param imageW 图片的原始宽度
     * @param imageH 图片的原始高度
     * @param areaW  给定区间的宽
     * @param areaH  给定区间的高
     * @return <pre>
     * size[0]=width
     * size[1]=height
     * </pre>
     */
    @Size(2)
    public static int[] getFitInSize(int imageW, int imageH, int areaW, int areaH) {
        int[] newSize = {0, 0};
        // Calculate scaling ratio
        double ScalingX = areaW / (double) imageW;
        double ScalingY = areaH / (double) imageH;
        // The smaller of the two ratios wins, so the result fits inside the area on both axes with
        // the aspect kept; image sizes must be positive. Example: 4000x3000 into 1080x1920 gives
        // ScalingX 0.27 and ScalingY 0.64, so the width fills 1080 and the height is (int)(3000 *
        // 0.27 + 0.5) = 810.
        if (ScalingX > ScalingY) {
            newSize[0] = (int) (imageW * ScalingY + 0.5);
            newSize[1] = areaH;
        } else {
            newSize[0] = areaW;
            newSize[1] = (int) (imageH * ScalingX + 0.5);
        }

        return newSize;
    }


    /**
     * 取得给定图片尺寸，铺满给定区间的尺寸（保持原比例，可能超出区间）
     *
     * @param imageW  图片的原始宽度
     * @param imageH  图片的原始高度
     * @param screenW 宿主宽
     * @param screenH 宿主高
     * @return <pre>
     * size[0]=width
     * size[1]=height
     * </pre>
     */
    @Size(2)
    public static int[] getFitOutSize(int imageW, int imageH, int screenW, int screenH) {
        // Mirror of getFitInSize, using the larger ratio. Example: 4000x3000 over 1080x1920 gives
        // ScalingX 0.27 and ScalingY 0.64, so the height becomes 1920 and the width (int)(4000 *
        // 0.64 + 0.5) = 2560. That overflows the area horizontally, and the loaders then crop it
        // with getFitOutBitmap.
        int[] newSize = {0, 0};

        // Calculate scaling ratio
        double ScalingX = screenW / (double) imageW;
        double ScalingY = screenH / (double) imageH;
        // 这里这样写的作用是使结果宽 >= screenW，高 >= screenH
        if (ScalingX > ScalingY) {
            newSize[0] = screenW;
            newSize[1] = (int) (imageH * ScalingX + 0.5);
        } else {
            newSize[0] = (int) (imageW * ScalingY + 0.5);
            newSize[1] = screenH;
        }

        return newSize;
    }

    /**
     * 取得给定图片路径，铺满给定区间的尺寸
     * <p/>
     * 请注意，此方法需慎重调用，内存消耗由于压缩前后图片大小的差异，
     * 可能会造成剧烈波动，可能会引起OOM
     *
     * @param imagePath  图片路径
     * @param screenW    屏幕宽
     * @param screenH    屏幕高
     * @param forceScale 是否强制压至指定范围内尺寸
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap loadFitOutBitmap(String imagePath, final int screenW,
                                          final int screenH, boolean forceScale)
            throws OutOfMemoryError {
        // A null starterXY makes the crop centered.
        return loadFitOutBitmap(imagePath, screenW, screenH, forceScale, null);
    }

    /**
     * 取得给定图片路径，铺满给定区间的尺寸
     * <p/>
     * 请注意，此方法需慎重调用，内存消耗由于压缩前后图片大小的差异，
     * 可能会造成剧烈波动，可能会引起OOM
     *
     * @param imagePath  图片路径
     * @param screenW    屏幕宽
     * @param screenH    屏幕高
     * @param forceScale 是否强制压至指定范围内尺寸
     * @param starterXY  指定中心点的水平和垂直偏移百分比，取值为0到1，null视为居中
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap loadFitOutBitmap(String imagePath, int screenW,
                                          int screenH, boolean forceScale, RectF starterXY)
            throws OutOfMemoryError {

        // twin is true only when FileUtils.getFileType reports a .png extension in any letter
        // case, and ARGB_8888 is then requested. Other files keep the decoder default.
        String type = FileUtils.getFileType(imagePath);
        boolean twin = type != null && type.equalsIgnoreCase(".png");
        BitmapFactory.Options options = BitmapUtils.createNativeAllocOptions(twin);
        options.inJustDecodeBounds = true;
        // The first pass reads only the stored size into the same options object. Once
        // inJustDecodeBounds is cleared, that object drives the real decode.
        BitmapFactory.decodeFile(imagePath, options);
        Bitmap bitmap = null;

        // A file whose bounds cannot be read skips EXIF and sampling and falls through to the
        // final null return.
        if (options.outHeight > 0 && options.outWidth > 0) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int bitmapW = options.outWidth;
            int bitmapH = options.outHeight;
            // bitmapW and bitmapH describe the image as it will look after this rotation, so the
            // cover size is computed in display orientation.
            int rotation = 0;

            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        bitmapW = options.outHeight;
                        bitmapH = options.outWidth;
                        rotation = 90;
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        bitmapW = options.outHeight;
                        bitmapH = options.outWidth;
                        rotation = 270;
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        rotation = 180;
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }

            // Inherit its width and height.
            int[] size = BitmapUtils.getFitOutSize(bitmapW, bitmapH, screenW,
                    screenH);
            int scaleX = size[0];
            int scaleY = size[1];
            // Inherit the scale ratios for scaling.
            int sampleSizeX = (int) Math.floor(bitmapH / (double) scaleY);
            int sampleSizeY = (int) Math.floor(bitmapW / (double) scaleX);
            options.inSampleSize = sampleSizeX;
            if (options.inSampleSize > sampleSizeY) {
                options.inSampleSize = sampleSizeY;
            }

            // When the area is larger than the image, both ratios floor to 0. The sample size is
            // then raised to 1, a full-resolution decode.
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            try {
                // FileUtils.isLargeFile chooses between decoding by path and decoding from a
                // RandomAccessFile descriptor. The finally block closes that file whether the
                // decode succeeds, returns null or throws.
                if (!FileUtils.isLargeFile(imagePath)) {// 小文件直接按路径解码
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                } else {// 大文件通过文件描述符解码
                    RandomAccessFile file = null;
                    try {
                        file = new RandomAccessFile(imagePath, "r");
                        bitmap = BitmapFactory.decodeFileDescriptor(file.getFD(), null, options);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (file != null) {
                            try {
                                file.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (StackOverflowError e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                return null;
            }

            // Cropping below works on the decoded, still unrotated pixels, so for quarter turns
            // the target area is swapped into stored orientation. Example: a ROTATE_90 photo aimed
            // at 1080x1920 is cropped to 1920x1080, and the final rotate turns it into 1080x1920.
            if (rotation == 90 || rotation == 270) {
                int temp = screenH;
                screenH = screenW;
                screenW = temp;
            }

            // Re-read from the decoded bitmap because sampling changed its size.
            bitmapH = bitmap.getHeight();
            bitmapW = bitmap.getWidth();

            // Without forceScale, a decode that already fits inside the area on both axes is kept
            // whole and only rotated, so the result can be smaller than the area. With forceScale,
            // it always goes through getFitOutBitmap.
            if (!forceScale && bitmapH <= screenH && bitmapW <= screenW) {
                return rotation > 0 ? rotate(bitmap, rotation) : bitmap;
            }

            // getFitOutBitmap hands back the same object when the size already matches or the
            // target cannot be allocated. The decode is therefore recycled only when a distinct
            // bitmap came back.
            Bitmap fitOutBitmap = getFitOutBitmap(bitmap, screenW, screenH, starterXY);
            if (fitOutBitmap != bitmap) {
                bitmap.recycle();
            }

            // rotate recycles fitOutBitmap when it produces a rotated copy, and causeGC forces a
            // collection only if a minute has passed.
            Bitmap result = rotation > 0 ? rotate(fitOutBitmap, rotation) : fitOutBitmap;
            causeGC();
            return result;
        }

        return null;
    }

    /**
     * 从 {@link ContentResolver} 加载图片，铺满给定区间的尺寸
     *
     * @param resolver   ContentResolver
     * @param uri        图片uri
     * @param areaW      给定区间宽
     * @param areaH      给定区间高
     * @param forceScale 是否强制压至指定范围内尺寸
     * @return Bitmap, it may be null
     */
    public static Bitmap loadFitOutBitmap(ContentResolver resolver, Uri uri, int areaW, int areaH, boolean forceScale) {
        // Same sampling and crop as the path overload, but read from a descriptor and with no EXIF
        // step, so images with an orientation tag come back in stored orientation.
        Bitmap bitmap = null;
        if (resolver == null || uri == null) {
            return null;
        }

        ParcelFileDescriptor pfd;
        try {
            // openFileDescriptor throws for a uri that cannot be opened; the exception is logged
            // and turned into a null result.
            pfd = resolver.openFileDescriptor(uri, "r");
        } catch (Exception e) {
            e.printStackTrace();
            pfd = null;
        }
        if (pfd == null) {
            return null;
        }

        FileDescriptor fd = pfd.getFileDescriptor();
        if (fd == null) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // BitmapFactory leaves the descriptor position unchanged after decoding, which lets
            // the same fd be read again for the full decode below.
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (options.outHeight <= 0 || options.outWidth <= 0) {
                return null;
            }

            int bitmapH = options.outHeight;
            int bitmapW = options.outWidth;
            int[] size = BitmapUtils.getFitOutSize(bitmapW, bitmapH, areaW, areaH);
            int scaleX = size[0];
            int scaleY = size[1];
            int sampleSizeX = (int) Math.floor(bitmapH / (double) scaleY);
            int sampleSizeY = (int) Math.floor(bitmapW / (double) scaleX);
            options.inSampleSize = sampleSizeX;
            // As in the path overload, the smaller of the height ratio and the width ratio is
            // kept, and results below 1 become 1.
            if (sampleSizeX > sampleSizeY) {
                options.inSampleSize = sampleSizeY;
            }
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            Bitmap decoded;
            try {
                decoded = BitmapFactory.decodeFileDescriptor(fd, null, options);
            } catch (Exception | StackOverflowError e) {
                e.printStackTrace();
                decoded = null;
            }

            if (decoded == null) {
                return null;
            }

            int height = decoded.getHeight();
            int width = decoded.getWidth();
            // Without forceScale, an image already inside areaW by areaH is returned uncropped.
            if (!forceScale && height <= areaH && width <= areaW) {
                return decoded;
            }

            // Always a centered crop, since this overload takes no starterXY.
            bitmap = getFitOutBitmap(decoded, areaW, areaH, null);
            if (bitmap != decoded) {
                decoded.recycle();
            }
            causeGC();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs for every return inside the try, including the early null returns and the
            // uncropped result, so the descriptor is closed on each of them.
            try {
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Centered-crop shortcut for the four-argument overload.
     */
    public static Bitmap getFitOutBitmap(Bitmap bmSrc, int dstW, int dstH) throws OutOfMemoryError {
        return getFitOutBitmap(bmSrc, dstW, dstH, null);
    }

    /**
     * 将图片按比例缩放并裁切至给定尺寸
     *
     * @param bmSrc     原图
     * @param dstW      目标宽
     * @param dstH      目标高
     * @param starterXY 指定中心点的偏移百分比区域，null视为居中
     * @return 处理后的Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap getFitOutBitmap(Bitmap bmSrc, int dstW, int dstH, RectF starterXY) throws OutOfMemoryError {
        // A null source or a non-positive target size returns null rather than throwing.
        if (bmSrc == null || dstW <= 0 || dstH <= 0) {
            return null;
        }
        int srcW = bmSrc.getWidth();
        int srcH = bmSrc.getHeight();

        // Positive offsets mean the source is larger than the target on that axis. They are used
        // only for the exact-size check and the near-match branch below.
        int offsetW = srcW - dstW;
        int offsetH = srcH - dstH;

        // Exact size returns the same object; callers compare identity to decide whether to
        // recycle.
        if (offsetW == 0 && offsetH == 0) {
            return bmSrc;
        }

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap targetBitmap = null;
        try {
            // getConfig returns null for bitmaps whose config is not one of the public values, and
            // ARGB_8888 is used for those. Otherwise the target keeps the source's pixel format.
            targetBitmap = bmSrc.getConfig() == null ?
                    Bitmap.createBitmap(dstW, dstH,
                            Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(dstW, dstH, bmSrc.getConfig());
        } catch (StackOverflowError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception during allocation returns the source uncropped. OutOfMemoryError is not
        // caught and propagates.
        if (targetBitmap == null) {//创建失败时返回原图
            return bmSrc;
        }

        Canvas canvas = new Canvas(targetBitmap);
        Rect src = new Rect();
        Rect dst = new Rect();

        // Near-match case: the source exceeds the target by 1 to 9 pixels on both axes. Half the
        // excess is trimmed from each side and the rest is stretched, without the aspect
        // calculation. Example: 1085x1924 into 1080x1920 gives offX 2 and offY 2, so the source
        // region (2,2)-(1083,1922), 1081x1920, is drawn into 1080x1920.
        if ((offsetW > 0 && offsetW < 10) && (offsetH > 0 && offsetH < 10)) {// 差距非常小时
            // 偏移
            int offX = offsetW / 2;
            int offY = offsetH / 2;
            src.set(0 + offX, 0 + offY, srcW - offX, srcH - offY);
            dst.set(0, 0, dstW, dstH);

            canvas.drawBitmap(bmSrc, src, dst, paint);
        } else {
            float offsetX;
            float offsetY;
            float tempY;
            float tempX;
            // Cross-multiplying compares aspect ratios without division. A true result means the
            // source is relatively wider than the target, so its width is cut. tempX is the source
            // width with the target's aspect, dstW * srcH / dstH, and offsetX is half the
            // remainder. Example: 1000x750 into 500x500 gives tempX 750 and offsetX 125.
            if (srcW * dstH > dstW * srcH) {
                tempX = dstW / ((float) dstH / srcH);
                offsetX = (srcW - tempX) * 0.5F;
                offsetY = 0;
                tempY = 0;
            } else {
                // Here the source is relatively taller or of equal aspect, so tempY is the source
                // height with the target's aspect. With equal aspect, tempY equals srcH and
                // offsetY is 0, so the whole source is scaled. Example: 750x1000 into 500x500
                // gives tempY 750 and offsetY 125.
                tempY = dstH / ((float) dstW / srcW);
                tempX = 0;
                offsetY = (srcH - tempY) * 0.5F;
                offsetX = 0;
            }

            // starterXY holds fractions of the source size, and point_x and point_y are the pixel
            // center of that rectangle. Example: left 0.85 and right 0.95 on a width of 1000 give
            // point_x = (0.05 + 0.85) * 1000 = 900.
            if (starterXY != null) {
                int point_x = (int) (((starterXY.right - starterXY.left) / 2.0F + starterXY.left) * srcW);
                int point_y = (int) (((starterXY.bottom - starterXY.top) / 2.0F + starterXY.top) * srcH);
                int left;
                int top;
                int right = srcW;
                int bottom = srcH;
                if (tempX > 0) {
                    // For a horizontal cut, the centered window is kept when the starter rectangle
                    // lies strictly inside it. Example with srcW 1000 and offsetX 125: a starter
                    // from 0.6 to 0.8 spans pixels 600 to 800, inside 125 to 875, so the default
                    // crop is used.
                    if (starterXY.left * srcW > offsetX && starterXY.right * srcW < srcW - offsetX) {//starterXY在原图偏移区间内，采用默认处理方案
                        left = (int) (offsetX + 0.5F);
                        top = (int) (offsetY + 0.5F);
                        right -= left;
                        bottom -= top;
                    } else {
                        // Otherwise a tempX-wide window is centered on point_x, or pushed against
                        // the left or right edge when it would leave the image. Example: point_x
                        // 900 with tempX 750 gives halfX 375, but only 100 pixels remain to the
                        // right, so the window is right-aligned from 250 to 1000.
                        float halfX = tempX / 2.0F;
                        if (point_x >= halfX && srcW - point_x >= halfX) {
                            left = (int) (point_x - halfX);
                            right = (int) (left + tempX);
                        } else if (point_x < halfX) {//靠左
                            right = (int) tempX;
                            left = 0;
                        } else {//靠右
                            left = (int) (srcW - tempX);
                        }
                        top = 0;
                    }
                } else if (tempY > 0 && !(starterXY.top * srcH > offsetY && starterXY.bottom * srcH < srcH - offsetY)) {
                    float halfY = tempY / 2.0F;
                    if (point_y >= halfY && srcH - point_y >= halfY) {
                        top = (int) (point_y - halfY);
                        bottom = (int) (top + tempY);
                    } else if (point_y < halfY) {//靠上
                        bottom = (int) tempY;
                        top = 0;
                    } else {//靠下
                        top = (int) (srcH - tempY);
                    }
                    left = 0;
                } else {//starterXY在原图偏移区间内，采用默认处理方案
                    left = (int) (offsetX + 0.5F);
                    top = (int) (offsetY + 0.5F);
                    right -= left;
                    bottom -= top;
                }
                src.set(left, top, right, bottom);
            } else {
                // Symmetric crop with offsets rounded half up. Example: offsetX 125 keeps columns
                // 125 to 875 of a 1000-wide source.
                int offX = (int) (offsetX + 0.5F);
                int offY = (int) (offsetY + 0.5F);
                src.set(offX, offY, srcW - offX, srcH - offY);
            }
            // The chosen source region is scaled into the whole target, and FILTER_BITMAP_FLAG on
            // the paint smooths that scaling.
            dst.set(0, 0, dstW, dstH);

            canvas.drawBitmap(bmSrc, src, dst, paint);
        }

        return targetBitmap;
    }


    /**
     * 取得给定图片路径，适应于给定区间的尺寸，保持原图片尺寸的原比例
     * <p/>
     * 请注意，此方法需慎重调用，将图片压至给定范围内，内存消耗由于压缩前后图片大小的差异，
     * 可能会造成剧烈波动，可能会引起OOM
     *
     * @param imagePath 路径
     * @param maxW      高宽适应于给定区间宽
     * @param maxH      高宽适应于给定区间高
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap loadFitInBitmap(String imagePath, final int maxW, final int maxH)
            throws OutOfMemoryError {

        String type = FileUtils.getFileType(imagePath);
        boolean twin = type != null && type.equalsIgnoreCase(".png");
        BitmapFactory.Options options = BitmapUtils.createNativeAllocOptions(twin);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        Bitmap bitmap = null;

        // Same decode setup and EXIF handling as loadFitOutBitmap, but it sizes the image to fit
        // inside maxW by maxH and always decodes by path.
        if (options.outHeight > 0 && options.outWidth > 0) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int bitmapW = options.outWidth;
            int bitmapH = options.outHeight;
            int rotation = 0;

            if (exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        bitmapW = options.outHeight;
                        bitmapH = options.outWidth;
                        rotation = 90;
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        bitmapW = options.outHeight;
                        bitmapH = options.outWidth;
                        rotation = 270;
                    }
                    break;
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        rotation = 180;
                    }
                    break;
                    default: {

                    }
                    break;
                }
            }

            // Inherit its width and height.
            int[] size = BitmapUtils.getFitInSize(bitmapW, bitmapH, maxW, maxH);
            int scaleX = size[0];
            int scaleY = size[1];
            // Inherit the scale ratios for scaling.
            int sampleSizeX = (int) Math.floor(bitmapH / (double) scaleY);
            int sampleSizeY = (int) Math.floor(bitmapW / (double) scaleX);

            // Unlike the fit-out loader, the larger ratio is kept. Example: 4000x3000 into
            // 1080x1920 fits to 1080x810, and both ratios are 3. The decoder rounds 3 down to 2
            // and decodes 2000x1500, which createScaledBitmap then brings to 1080x810.
            options.inSampleSize = sampleSizeX;
            if (options.inSampleSize < sampleSizeY) {
                options.inSampleSize = sampleSizeY;
            }
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (StackOverflowError e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                return null;
            }

            // Scaling happens before rotation, so for quarter turns the fit size is swapped into
            // stored orientation. Example: a 4000x3000 file tagged ROTATE_90 aimed at 1080x1920
            // has a display size of 3000x4000 and a fit size of 1080x1440. It is scaled to
            // 1440x1080 and rotated to 1080x1440.
            if (rotation == 90 || rotation == 270) {
                int temp = scaleX;
                scaleX = scaleY;
                scaleY = temp;
            }

            bitmapW = bitmap.getWidth();
            bitmapH = bitmap.getHeight();
            // A decode already inside the fit size is returned without scaling, so small images
            // are never enlarged.
            if (bitmapW <= scaleX && bitmapH <= scaleY) {
                return rotation > 0 ? BitmapUtils.rotate(bitmap, rotation) : bitmap;
            }

            Bitmap nbitmap = null;
            try {
                nbitmap = Bitmap.createScaledBitmap(bitmap, scaleX, scaleY,
                        true);
                // createScaledBitmap returns the source itself when the size is unchanged, so only
                // a distinct result leads to recycling.
                if (nbitmap != bitmap) {
                    bitmap.recycle();
                }
            } catch (StackOverflowError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If scaling threw, nbitmap is still null, and rotate returns null for it.
            if (rotation > 0) {
                nbitmap = BitmapUtils.rotate(nbitmap, rotation);
            }

            causeGC();
            return nbitmap;
        }

        return null;
    }

    /**
     * 从 {@link ContentResolver} 加载图片，适应于给定区间的尺寸，保持原图片尺寸的原比例
     *
     * @param resolver ContentResolver
     * @param uri      图片uri
     * @param maxW     给定区间宽
     * @param maxH     给定区间高
     * @return Bitmap, it may be null
     */
    public static Bitmap loadFitInBitmap(ContentResolver resolver, Uri uri, int maxW, int maxH) {
        // Content-URI counterpart of the path loader, with the same fit size and larger-ratio
        // sampling but no EXIF rotation. The descriptor is closed in finally on every path through
        // the try.
        Bitmap bitmap = null;
        if (resolver == null || uri == null) {
            return null;
        }

        ParcelFileDescriptor pfd;
        try {
            pfd = resolver.openFileDescriptor(uri, "r");
        } catch (Exception e) {
            e.printStackTrace();
            pfd = null;
        }
        if (pfd == null) {
            return null;
        }

        FileDescriptor fd = pfd.getFileDescriptor();
        if (fd == null) {
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The descriptor position is left unchanged by this bounds decode, so the same fd is
            // read again below.
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (options.outHeight <= 0 || options.outWidth <= 0) {
                return null;
            }

            int bitmapH = options.outHeight;
            int bitmapW = options.outWidth;
            int[] size = BitmapUtils.getFitInSize(bitmapW, bitmapH, maxW, maxH);
            int scaleX = size[0];
            int scaleY = size[1];
            int sampleSizeX = (int) Math.floor(bitmapH / (double) scaleY);
            int sampleSizeY = (int) Math.floor(bitmapW / (double) scaleX);
            options.inSampleSize = sampleSizeX;
            // The larger ratio wins as in the path overload, and a ratio below 1, from an area
            // larger than the image, becomes 1.
            if (sampleSizeX < sampleSizeY) {
                options.inSampleSize = sampleSizeY;
            }
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            Bitmap decoded;
            try {
                decoded = BitmapFactory.decodeFileDescriptor(fd, null, options);
            } catch (Exception | StackOverflowError e) {
                e.printStackTrace();
                decoded = null;
            }

            if (decoded == null) {
                return null;
            }

            int width = decoded.getWidth();
            int height = decoded.getHeight();
            // No enlarging: a decode inside the fit size is returned as is.
            if (width <= scaleX && height <= scaleY) {
                return decoded;
            }

            try {
                // The decode is recycled only when createScaledBitmap returned a different object.
                // On an exception, bitmap stays null.
                bitmap = Bitmap.createScaledBitmap(decoded, scaleX, scaleY, true);
                if (bitmap != decoded) {
                    decoded.recycle();
                }
            } catch (StackOverflowError | Exception e) {
                e.printStackTrace();
            }
            causeGC();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                pfd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * 取得给定图片，高宽适应于给定区间的尺寸，保持原图片尺寸的原比例
     * <p/>
     * 不对源图片执行操作包括旋转，请注意Bitmap
     *
     * @param bitmap Bitmap
     * @param areaW  高宽适应于给定区间宽
     * @param areaH  高宽适应于给定区间高
     * @return 处理后的Bitmap
     * @throws OutOfMemoryError OutOfMemoryError
     */
    public static Bitmap loadFitInBitmap(Bitmap bitmap, int areaW, int areaH)
            throws OutOfMemoryError {
        // Works on an in-memory bitmap with no decode and no EXIF rotation. The input is never
        // recycled, so the caller still owns it whether or not a new bitmap is returned.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Set up ranges.
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        // Inherit its width and height.
        int[] size = BitmapUtils.getFitInSize(bitmapW, bitmapH, areaW, areaH);
        int scaleX = size[0];
        int scaleY = size[1];

        // One factor for both axes keeps the aspect exact. Example: 2000x1500 into 1080x1920 fits
        // to 1080x810 and the scale is about 1.852, so the recomputed size is about 1080 by 810
        // after truncation.
        float scale = Math.max(bitmapW / (scaleX * 1.0f),
                bitmapH / (scaleY * 1.0f));

        scaleX = (int) (bitmapW / scale);
        scaleY = (int) (bitmapH / scale);

        // A scale of 1 or less means the bitmap already fits, and the same object is returned.
        if (scale <= 1.0f) {
            return bitmap;
        }
        Bitmap newBitmap = null;

        try {
            newBitmap = Bitmap.createScaledBitmap(bitmap, scaleX, scaleY,
                    true);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // newBitmap is still null here if createScaledBitmap threw an exception.
        causeGC();

        return newBitmap;
    }

    /**
     * 加载指定路径的图片文件，并按exif方向旋转
     *
     * @param imagePath 图片路径
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap loadBitmap(String imagePath)
            throws OutOfMemoryError {
        // Full-resolution decode with no sampling, so memory use matches the stored pixel count.
        // OutOfMemoryError is not caught.
        String type = FileUtils.getFileType(imagePath);
        boolean twin = type != null && type.equalsIgnoreCase(".png");
        BitmapFactory.Options options = createNativeAllocOptions(twin);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            return null;
        }

        // EXIF is read only after a successful decode; an unreadable EXIF block leaves the bitmap
        // unrotated.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int rotation = 0;

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three rotation tags are honored; mirrored orientations leave the bitmap as
            // decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    rotation = 90;
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    rotation = 270;
                }
                break;
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    rotation = 180;
                }
                break;
            }
        }

        // rotate recycles the unrotated decode when it returns a new bitmap.
        if (rotation > 0) {
            bitmap = rotate(bitmap, rotation);
        }

        return bitmap;
    }

    /**
     * 按照给定的RectF尺寸生成字符串
     * <pre>
     * left_${rect.left}_top_${rect.top}_right_${rect.right}_bottom_${rect.bottom}
     * </pre>
     *
     * @param rect RectF
     * @return 字符串
     */
    public static String getRectFStr(RectF rect) {
        // Example: RectF(0, 0, 0.5, 1) gives "left_0.0_top_0.0_right_0.5_bottom_1.0"; a null rect
        // gives the empty string.
        if (rect != null) {
            return "left_" + rect.left + "_top_" + rect.top + "_right_" + rect.right + "_bottom_" + rect.bottom;
        }
        return "";
    }

    /**
     * 取得圆角 {@link Bitmap}
     *
     * @param bitmap 位图
     * @param radius 圆角弧度
     * @return 处理后的Bitmap
     * @throws OutOfMemoryError
     */
    @Nullable
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int radius)
            throws OutOfMemoryError {
        if (bitmap == null) {
            return null;
        }
        // The output is a new ARGB_8888 bitmap of the input's size, and the input is not recycled.
        // An exception returns null, while OutOfMemoryError propagates.
        Bitmap output;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
            return null;
        }
        if (output == null) {
            return null;
        }
        Canvas canvas = new Canvas(output);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // Only the alpha of this color matters: under SRC_IN the drawn bitmap keeps its own colors
        // and takes the rounded rectangle's coverage, so the gray never shows.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from fully transparent so the cut-off corners stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // 圆角
        canvas.drawRoundRect(rectF, (float) radius, (float) radius, paint);

        // SRC_IN keeps the source pixels only where the rounded rectangle was drawn; radius is in
        // pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * 对指定的角做圆角处理
     *
     * @param bm     图像
     * @param radius 圆角半径
     * @param corner 需要圆角的角，CORNER_* 的组合
     * @return 处理后的图像，失败时返回原图
     */
    public static Bitmap fillet(Bitmap bm, int radius, int corner) {
        // A null bm makes getWidth throw NullPointerException, and the catch then returns bm,
        // which is null.
        Bitmap output = null;
        try {
            int w = bm.getWidth();
            int h = bm.getHeight();

            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawARGB(0, 0, 0, 0);

            final int color = 0xff000000;
            final Paint paint = new Paint();

            paint.setAntiAlias(true);// 设置画笔无锯齿
            paint.setColor(color);
            // 先画出一个完整的圆角矩形
            RectF rect = new RectF(0, 0, w, h);
            canvas.drawRoundRect(rect, radius, radius, paint);// 画圆角矩形，第一个参数为图形显示区域，第二个参数和第三个参数分别是水平圆角半径和垂直圆角半径。

            // 然后把不需要圆角的角补成直角
            corner = 0xf ^ corner;

            // XOR with 0xf flips the four corner bits, so the mask now names the corners to square
            // off. Example: CORNER_TOP, 3, becomes 12, so both bottom corners get a radius-sized
            // square painted over the curve and only the top corners stay round.
            if ((corner & CORNER_TOP_LEFT) != 0) {
                fillCornerTopLeft(canvas, paint, radius, w, h);
            }

            if ((corner & CORNER_TOP_RIGHT) != 0) {
                fillCornerTopRight(canvas, paint, radius, w, h);
            }

            if ((corner & CORNER_BOTTOM_LEFT) != 0) {
                fillCornerBottomLeft(canvas, paint, radius, w, h);
            }

            if ((corner & CORNER_BOTTOM_RIGHT) != 0) {
                fillCornerBottomRight(canvas, paint, radius, w, h);
            }

            // Same masking as getRoundCornerBitmap: the image keeps only the pixels covered by the
            // rounded rectangle plus the filled squares.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));// 设置图形重合时的显示方式，这里是取两图的重合部分
            Rect src = new Rect(0, 0, w, h);
            Rect dst = src;
            canvas.drawBitmap(bm, src, dst, paint);// 将SRC矩形的Bitmap画到DST矩形里面。如果Bitmap和矩形的大小不同就会自动缩放。
        } catch (Exception | OutOfMemoryError ignore) {
            // Any failure, including running out of memory, returns the input bitmap itself,
            // unrounded.
            output = bm;
        }

        return output;
    }

    /**
     * @param canvas canvas
     * @param paint  paint
     * @param radius radius
     * @param w      w
     * @param h      h
     */
    public static void fillCornerTopLeft(Canvas canvas, Paint paint, int radius, int w, int h) {
        // 左上角
        Rect rect = new Rect(0, 0, radius, radius);
        // Paints a radius-by-radius square over the top-left curve with the caller's paint, so
        // that corner stays square after masking.
        canvas.drawRect(rect, paint);
    }

    /**
     * @param canvas canvas
     * @param paint  paint
     * @param radius radius
     * @param w      w
     * @param h      h
     */
    public static void fillCornerBottomRight(Canvas canvas, Paint paint, int radius, int w, int h) {
        // 右下角
        Rect rect = new Rect(w - radius, h - radius, w, h);
        // Square from (w - radius, h - radius) to (w, h), covering the bottom-right curve.
        canvas.drawRect(rect, paint);
    }

    /**
     * @param canvas canvas
     * @param paint  paint
     * @param radius radius
     * @param w      w
     * @param h      h
     */
    public static void fillCornerTopRight(Canvas canvas, Paint paint, int radius, int w, int h) {
        // 右上角
        Rect rect = new Rect(w - radius, 0, w, radius);
        // Square from (w - radius, 0) to (w, radius), covering the top-right curve.
        canvas.drawRect(rect, paint);
    }

    /**
     * @param canvas canvas
     * @param paint  paint
     * @param radius radius
     * @param w      w
     * @param h      h
     */
    public static void fillCornerBottomLeft(Canvas canvas, Paint paint, int radius, int w, int h) {
        // 左下角
        Rect rect = new Rect(0, h - radius, radius, h);
        // Square from (0, h - radius) to (radius, h), covering the bottom-left curve.
        canvas.drawRect(rect, paint);
    }

    /**
     * 根据给定的bitmap和边距，制作圆形bitmap
     * <pre>
     *     ImageView imageView = ...;
     *     imageView.setImageBitmap(BitmapUtils.getCircleBitmap(...));
     * </pre>
     *
     * @param bm     bitmap
     * @param radius radius
     * @return bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap getCircleBitmap(Bitmap bm, int radius)
            throws OutOfMemoryError {
        if (bm == null) {
            return null;
        }
        // The output has the input's size in ARGB_8888 and the input is not recycled; an
        // allocation exception returns null.
        Bitmap output;
        try {
            output = Bitmap.createBitmap(bm.getWidth(),
                    bm.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
            return null;
        }
        if (output == null) {
            return null;
        }
        Canvas canvas = new Canvas(output);

        // radius acts as a margin subtracted twice from each side. A circle of diameter w is
        // centered at (w / 2, h / 2), and only the top-left w by h region of the source is drawn
        // at the same place. Example: a 200x200 bitmap with radius 10 gives a 180-pixel circle
        // centered at (90, 90) inside a 200x200 output.
        int w = bm.getWidth() - (radius * 2);
        int h = bm.getHeight() - (radius * 2);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(w / 2, h / 2, w / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rect, rect, paint);

        return output;
    }

    /**
     * 根据给定的资源ID和边距，制作圆形bitmap
     * <pre>
     *     ImageView imageView = ...;
     *     imageView.setImageBitmap(BitmapUtils.getCircleBitmap(...));
     * </pre>
     *
     * @param context    上下文
     * @param resourceID 资源id
     * @param radius     弧度
     * @return Bitmap
     */
    public static Bitmap getCircleBitmap(Context context, @DrawableRes int resourceID,
                                         int radius) {
        if (context == null) {
            return null;
        }
        // decodeResource returns null for a resource that is not a decodable bitmap, and
        // getCircleBitmap then returns null too.
        Bitmap temp = BitmapFactory.decodeResource(context.getResources(),
                resourceID);

        return getCircleBitmap(temp, radius);
    }

    /**
     * 与 BitmapUtils#getCircleBitmap(Bitmap, int) 相似 <br/>
     * getCircleBitmap(Bitmap bm, int radius) 传进来是什么样的图片就裁切什么样的图片<br/>
     * getCircleBitmapFitOut(Bitmap bm, int radius) 以图片中心的正方形区域绘制并裁切出正圆<br/>
     *
     * @param bm    bitmap
     * @param space 裁切后留白的空间
     * @return 圆形Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap getCircleBitmapFitOut(Bitmap bm, int space)
            throws OutOfMemoryError {
        if (bm == null) {
            return null;
        }
        int newWidth = bm.getWidth();
        int newHeight = bm.getHeight();
        int centerX = bm.getWidth() / 2;
        int centerY = bm.getHeight() / 2;
        // size is the shorter side, so the output is a square cut from the center of the source.
        int size = Math.min(newWidth, newHeight);
        int radius = size / 2;

        Bitmap output = null;

        try {
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
        }

        if (output == null) {
            return null;
        }

        Canvas canvas = new Canvas(output);
        // Example: a 300x200 bitmap gives size 200 and radius 100, and rectBe is (50, 0)-(250,
        // 200), the central square. With space 10, rectAf is (10, 10)-(190, 190), so that square
        // is scaled down into a 180-pixel area inset by space on each side.
        Rect rectBe = new Rect(centerX - radius, centerY - radius, centerX
                + radius, centerY + radius);
        Rect rectAf = new Rect(space, space, size - space, size - space);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The circle fills the whole output square, and SRC_IN then keeps the drawn image only
        // inside it.
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, rectBe, rectAf, paint);

        return output;
    }

    /**
     * 根据给定的图片、角度和是否回收原始资源来处理得到新的bitmap
     * <pre>
     *     ImageView imageView = ...;
     *     String path = ...;
     *     imageView.setImageBitmap(BitmapUtils.rotate(BitmapUtils
     *     .loadBitmap(path), 90, true));
     * </pre>
     *
     * @param bitmap     图片
     * @param degrees    角度
     * @param isRecycled 是否回收
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    @Nullable
    public static Bitmap rotate(Bitmap bitmap, int degrees, boolean isRecycled)
            throws OutOfMemoryError {
        if (bitmap == null) {
            return null;
        }
        // Rotates around the bitmap's center.
        return rotate(bitmap, degrees, bitmap.getWidth() / 2F,
                bitmap.getHeight() / 2F, isRecycled);
    }

    /**
     * 根据给定的图片和角度进行旋转
     * <pre>
     *     ImageView imageView = ...;
     *     String path = ...;
     *     imageView.setImageBitmap(BitmapUtils.rotate(BitmapUtils
     *     .loadBitmap(path), 90));
     *
     *     Now, the original image would be recycled.
     * </pre>
     *
     * @param bitmap  图片
     * @param degrees 角度
     * @return Bitmap
     * @throws OutOfMemoryError
     */
    @Nullable
    public static Bitmap rotate(Bitmap bitmap, int degrees)
            throws OutOfMemoryError {
        // Recycles the input whenever a new bitmap is produced, so callers must drop their
        // reference to it.
        return rotate(bitmap, degrees, true);
    }

    /**
     * 根据给定的图片、角度、位置和是否回收原始资源来处理得到新的bitmap
     *
     * @param pX          旋转参考点中心点的X偏移量
     * @param pY          旋转参考点中心点的Y偏移量
     * @param isRecycled  是否回收
     * @param degrees     角度
     * @param originalBmp 原始图像
     * @return 处理后的图像
     * @throws OutOfMemoryError
     */
    @Nullable
    public static Bitmap rotate(Bitmap originalBmp, int degrees, float pX,
                                float pY, boolean isRecycled) throws OutOfMemoryError {
        // Multiples of 360, such as 0, 360 or -720, return the very same object and never recycle
        // it.
        if (originalBmp == null || degrees % 360 == 0) {
            return originalBmp;
        }
        int sX = originalBmp.getWidth();
        int sY = originalBmp.getHeight();
        Matrix matrix = new Matrix();
        // Rotation is around (pX, pY). createBitmap then sizes the result to the rotated bounds,
        // so 90 degrees turns 400x300 into 300x400.
        matrix.setRotate(degrees, pX, pY);
        // Start rotating.
        Bitmap newSizeBmp = Bitmap.createBitmap(originalBmp, 0, 0, sX, sY,
                matrix, true);

        // The input is recycled only when a different bitmap came back and isRecycled is true.
        if (newSizeBmp != null && newSizeBmp != originalBmp && isRecycled) {
            originalBmp.recycle();
        }

        return newSizeBmp;
    }

    public static Bitmap boxBlurFilter(Bitmap orignalBitmap) throws OutOfMemoryError {
        float blurParamOne = 6f;
        // Default blur of radius 6 in both directions.
        return boxBlurFilter(orignalBitmap, blurParamOne, blurParamOne);
    }

    /**
     * 实现盒式模糊 <br/>
     * 数字越大越模糊
     *
     * @param blurParamOne H模糊度
     * @param blurParamTwo V模糊度
     * @throws OutOfMemoryError
     */
    public static Bitmap boxBlurFilter(Bitmap orignalBitmap, float blurParamOne,
                                       float blurParamTwo) throws OutOfMemoryError {
        if (orignalBitmap == null) {
            return null;
        }
        // Get the width and height for inherit.
        int[] inPixels;
        int width = orignalBitmap.getWidth();
        int height = orignalBitmap.getHeight();
        // Two int arrays of width * height plus the output bitmap are allocated up front, three
        // times the pixel memory of an ARGB_8888 image. OutOfMemoryError propagates.
        int widthMultipleHeight = width * height;

        inPixels = new int[widthMultipleHeight];
        int[] outPixels = new int[widthMultipleHeight];
        Bitmap outputBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        orignalBitmap.getPixels(inPixels, 0, width, 0, 0, width, height);

        // Each boxBlurPass writes its output transposed. The first call blurs rows into columns,
        // and the second, given swapped width and height, blurs the untransposed columns and
        // transposes back, so inPixels is upright again after each round. Repeating the box blur
        // four times softens it toward a bell-shaped falloff.
        for (int i = 0; i < 4; i++) {
            boxBlurPass(inPixels, outPixels, width, height, blurParamOne);
            boxBlurPass(outPixels, inPixels, height, width, blurParamTwo);
        }

        // The triangle passes apply only the fractional part of each radius. For the default 6
        // that part is 0, the weights become 1 for the center and 0 for the neighbors, and the two
        // passes just transpose the pixels and back.
        triangleBlurPass(inPixels, outPixels, width, height, blurParamOne);
        triangleBlurPass(outPixels, inPixels, height, width, blurParamTwo);

        // The source bitmap is not recycled.
        outputBitmap.setPixels(inPixels, 0, width, 0, 0, width, height);

        return outputBitmap;
    }

    public static int clamp(int x, int a, int b) {
        // Restricts x to the range a to b, assuming a <= b: clamp(-3, 0, 99) is 0 and clamp(120,
        // 0, 99) is 99.
        return (x < a) ? a : (x > b ? b : x);
    }

    /**
     * 按行做一次盒式模糊，并转置写入输出数组
     */
    public static void boxBlurPass(int[] inPixels, int[] outPixels, int w, int h, float radius) {
        // The fraction of the radius is dropped, and the window is 2 * tr + 1 pixels wide. table
        // turns a channel sum into the window average by lookup. With radius 6 the window is 13
        // wide and the table has 13 * 256 = 3328 entries, covering sums up to 255 * 13, and
        // table[255 * 13] is 255.
        int tr = (int) radius;
        int iar = tr + tr + 1;
        int widthMinus1 = w - 1;
        int[] table = new int[iar * 256];
        for (int i = 0; i < table.length; i++) {
            table[i] = i / iar;
        }

        int inIndex = 0;

        for (int y = 0; y < h; y++) {
            // 输出为转置后的数组，outIndex 每次加 h
            int outIndex = y;
            // ta r g b Σ
            int ta = 0, tr_ = 0, tg = 0, tb = 0;

            // Primes the window for x = 0 with pixels -tr to tr of the row, clamped so the edge
            // pixel repeats. With tr 6, the first pixel is counted seven times.
            for (int i = -tr; i <= tr; i++) {
                int rgb = inPixels[inIndex + clamp(i, 0, w - 1)];
                ta += (rgb >> 24) & 0xff;
                tr_ += (rgb >> 16) & 0xff;
                tg += (rgb >> 8) & 0xff;
                tb += rgb & 0xff;
            }

            for (int x = 0; x < w; x++) {
                // Writes the average at the transposed position y + x * h, so row y of the input
                // becomes column y of the output.
                outPixels[outIndex] = table[ta] << 24 | table[tr_] << 16 | table[tg] << 8 | table[tb];

                // Slides the window right by one pixel: the pixel entering at x + tr + 1 is added
                // and the one leaving at x - tr is removed. Both indices are clamped to the row,
                // and each sum updates in constant time.
                int i1 = x + tr + 1;

                if (i1 > widthMinus1) {
                    i1 = widthMinus1;
                }

                int i2 = x - tr;

                if (i2 < 0) {
                    i2 = 0;
                }

                int rgb1 = inPixels[inIndex + i1];
                int rgb2 = inPixels[inIndex + i2];

                // Alpha occupies the sign bit, so it is shifted first and then masked.
                ta += (rgb1 >> 24 & 0xff) - (rgb2 >> 24 & 0xff);
                // Red, green and blue are masked before shifting. The difference may be negative,
                // and the arithmetic shift keeps its sign. Example: red 0x80 entering and 0x40
                // leaving give (0x800000 - 0x400000) >> 16 = 0x40.
                tr_ += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
                tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
                tb += (rgb1 & 0xff) - (rgb2 & 0xff);

                outIndex += h;
            }

            inIndex += w;
        }
    }

    /**
     * 以半径的小数部分为权重，对左右相邻像素做一次加权模糊，并转置写入输出数组
     *
     * @param inPixels  Array: image to be blurred (packed ints).
     * @param outPixels Array: output image (packed ints).
     * @param w         :  width of image.
     * @param h         : height of image.
     * @param radius    float: radius of blur in pixels.
     */
    public static void triangleBlurPass(int[] inPixels, int[] outPixels, int w, int h, float radius) {
        int rsum, gsum, bsum, asum;

        // r2 is the fractional radius, and r1 normalizes weights of 1 for the center and r2 for
        // each neighbor so they sum to 1. Example: radius 6.5 gives r2 0.5 and r1 0.5, so each
        // output is about center / 2 + (left + right) / 4.
        float r2 = radius - (int) radius;
        float r1 = 1.0f / (2.0f * r2 + 1.0f);

        int yw = 0;
        for (int curY = 0; curY < h; curY++) {
            // The first and last pixel of each row are copied unfiltered. Output is transposed
            // like boxBlurPass: index curY first, then every h.
            outPixels[curY] = inPixels[yw];
            int outIndex = curY + h;
            for (int x = 1; x < w - 1; x++) {
                int i = yw + x;

                int bf = inPixels[i - 1];
                int cf = inPixels[i];
                int af = inPixels[i + 1];

                // Each channel is truncated to int twice, after the neighbor weighting and after
                // normalizing, so results can land slightly below the exact weighted mean.
                asum = (int) (((cf >> 24 & 0xff) + (int) (((bf >> 24 & 0xff) + (af >> 24 & 0xff)) * r2)) * r1);
                rsum = (int) (((cf >> 16 & 0xff) + (int) (((bf >> 16 & 0xff) + (af >> 16 & 0xff)) * r2)) * r1);
                gsum = (int) (((cf >> 8 & 0xff) + (int) (((bf >> 8 & 0xff) + (af >> 8 & 0xff)) * r2)) * r1);
                bsum = (int) (((cf & 0xff) + (int) (((bf & 0xff) + (af & 0xff)) * r2)) * r1);

                outPixels[outIndex] = (asum << 24) | (rsum << 16) | (gsum << 8) | bsum;
                outIndex += h;
            }
            outPixels[outIndex] = inPixels[yw + w - 1];
            yw += w;
        }
    }

    public static Bitmap doScale(Bitmap srcSource, float scale) throws OutOfMemoryError {
        // Recycles the source when a scaled copy is produced.
        return doScale(srcSource, scale, true);
    }

    /**
     * 执行缩放操作
     *
     * @param imagePath   图片路径，注意，是路径
     * @param scale       比例
     * @param isRecycled  是否回收
     * @return 处理后的Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap doScale(String imagePath, float scale, boolean isRecycled) throws OutOfMemoryError {
        // Decodes at full resolution with default options; a null decode passes through doScale
        // and comes back null.
        return doScale(BitmapFactory.decodeFile(imagePath), scale, isRecycled);
    }

    /**
     * 执行缩放操作
     *
     * @param srcSource   图片
     * @param scale       比例
     * @param isRecycled  是否回收
     * @return 处理后的Bitmap
     * @throws OutOfMemoryError
     */
    public static Bitmap doScale(Bitmap srcSource, float scale, boolean isRecycled) throws OutOfMemoryError {
        // A null source or a scale of exactly 1 returns the source untouched.
        if (srcSource != null && scale != 1) {
            Bitmap outputBitmap;

            try {
                int widthInBits = srcSource.getWidth();
                int heightInBits = srcSource.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // Example: 400x300 at scale 0.5 becomes 200x150, with filtering on.
                outputBitmap = Bitmap.createBitmap(srcSource, 0, 0, widthInBits, heightInBits, matrix, true);
                // When createBitmap returns the same object, or throws an exception, the method
                // falls through to return the source and nothing is recycled.
                if (outputBitmap != srcSource) {
                    if (isRecycled) {
                        srcSource.recycle();
                    }

                    return outputBitmap;
                }
            } catch (StackOverflowError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return srcSource;
    }


    /**
     * 通过 {@link MediaMetadataRetriever} 获取指定path路径视频文件的一帧图片，最长边不超过512
     *
     * @param videoPath video path
     * @param timeMs    time of the frame in milliseconds
     * @return Bitmap, it may be null
     */
    public static Bitmap getVideoThumbnail(String videoPath, long timeMs) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(videoPath);
            // getFrameAtTime takes microseconds, hence timeMs * 1000; 1500 ms becomes 1500000.
            bitmap = mmr.getFrameAtTime(timeMs * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {// to stop exception
                // Released in finally so the retriever's native resources are freed even when
                // setDataSource or getFrameAtTime fails.
                mmr.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }

        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, height);

        // Caps the longest side at 512 and keeps the aspect: 1920x1080 gives scale 512 / 1920 and
        // a 512x288 result. Frames of 512 or less are returned at their own size.
        if (max > 512) {
            float scale = 512f / max;
            int widthNew = Math.round(width * scale);
            int heightNew = Math.round(scale * height);

            bitmap = Bitmap.createScaledBitmap(bitmap, widthNew, heightNew,
                    true);
        }

        return bitmap;
    }

    /**
     * 取视频指定时间之前的关键帧，最长边不超过512
     *
     * @param videoPath 路径或url
     * @param timeUs    时间，单位微秒
     */
    public static Bitmap createVideoThumbnailInPreviousFrame(String videoPath, long timeUs) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // Remote schemes use the overload that takes a header map, here empty. The check
            // ignores letter case and surrounding spaces, and anything else is treated as a local
            // path.
            if (videoPath.trim().toLowerCase().startsWith("http://")
                    || videoPath.trim().toLowerCase().startsWith("https://")
                    || videoPath.trim().toLowerCase().startsWith("widevine://")) {
                mmr.setDataSource(videoPath, new HashMap<String, String>());
            } else {
                mmr.setDataSource(videoPath);
            }
            // 0 即 OPTION_PREVIOUS_SYNC，取指定时间之前最近的关键帧
            bitmap = mmr.getFrameAtTime(timeUs, 0);
        } catch (RuntimeException e) {
            // ignore
        } finally {
            try {// to stop exception
                mmr.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }

        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, height);// get the fit max side

        // Same 512-pixel cap on the longest side as getVideoThumbnail.
        if (max > 512) {
            float scale = 512f / max;
            int widthNew = Math.round(width * scale);
            int heightNew = Math.round(scale * height);

            bitmap = Bitmap.createScaledBitmap(bitmap, widthNew, heightNew,
                    true);
        }

        return bitmap;
    }

    /**
     * Get a snapshot bitmap from a certain view
     *
     * @param view the specified view
     * @return Bitmap, it may be null
     */
    public static Bitmap getBitmapFromView(View view) {
        long time = System.currentTimeMillis();
        Bitmap bitmap = null;

        if (view == null) {
            return null;
        }

        // A view that has not been laid out has zero size and yields null, as does a null view.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = view.getBackground();

            if (bgDrawable != null) {
                // The background is drawn first, then view.draw paints the view and its children
                // onto the same canvas. The caller owns the new ARGB_8888 bitmap.
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(0x0);
            }

            view.draw(canvas);
            // Elapsed milliseconds are logged at debug level under the tag "Sample".
            time = System.currentTimeMillis() - time;
            Log.d("Sample", "View2Bitmap time = " + time + "ms");
        }

        return bitmap;
    }

    /**
     * 手动回收 ImageView 中的 Bitmap {@link Bitmap#recycle()}
     *
     * @param imageView ImageView
     */
    public static void releaseImageViewBitmap(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // Only a BitmapDrawable's bitmap is recycled; other drawables are just detached. Any
            // other holder of the same bitmap is left with a recycled one, so use this only when
            // the ImageView is its sole user.
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        // Clears the ImageView so it no longer tries to draw the recycled bitmap.
        imageView.setImageBitmap(null);
    }

    /**
     * 翻转图片
     *
     * @param source source bitmap
     * @param dir    direction
     * @return bitmap,it may be null
     */
    @Nullable
    public static Bitmap flip(Bitmap source, Direction dir) {
        Matrix matrix = new Matrix();

        if (dir == Direction.VERTICAL) {
            // preScale(1, -1) mirrors top to bottom and preScale(-1, 1) mirrors left to right; the
            // result keeps the source size.
            matrix.preScale(1, -1);
        } else if (dir == Direction.HORIZONTAL) {
            matrix.preScale(-1, 1);
        } else {
            // NONE and a null dir return the source object itself, not a copy.
            return source;
        }
        Bitmap bmp = null;
        try {
            // Only OutOfMemoryError is caught, and it becomes a null result. A null source throws
            // NullPointerException, and the source is never recycled.
            bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return bmp;
    }

    /**
     * Save the bitmap to the file at the given path.
     *
     * @param bitmap the specified bitmap
     * @param path   file path
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        // Delegates to FileUtils.saveBitmapToFile, which decides format, quality and error
        // handling.
        FileUtils.saveBitmapToFile(bitmap, path);
    }
}
