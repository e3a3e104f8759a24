/*
 * Bitmap helpers for a photo pipeline, built on an inherited base class. They decode image files
 * at a reduced sample size, apply the EXIF rotation, then scale, pad, watermark or write the
 * result, and carry EXIF tags and an optional JPEG thumbnail into copied files. The face helpers
 * turn detected face boxes, stored as fractions of the image, into a crop rectangle in the same 0
 * to 1 units for a view of a given size. Most decoders return null on failure and turn
 * OutOfMemoryError into the checked OutOfMemoryException. The URI loader instead lets
 * OutOfMemoryError through.
 */
package com.dw.btime.module.qbb_fun.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dw.btime.base_library.utils.BTLog;
import com.dw.btime.dto.file.FaceInfo;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.OutOfMemoryException;
import com.dw.core.utils.BitmapUtils;
import com.dw.core.utils.FileUtils;
import com.dw.devtools.imageload.R;
import com.qbb.image.fundamental;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Extends BitmapUtils, so its getFitInSize, getFitOutSize, rotate, decodeFile, causeGC and the
 * other unqualified helper calls resolve to the base class.
 */
public class DWBitmapUtils extends BitmapUtils {
    public static final float LONG_IMAGE_RADIUS = 2.5f;
    /**
     * Returns the midpoint of the face box in the same units as the box, or null for a null face
     * or a face with a missing edge.
     */
    public static float[] getFaceCenter(FaceInfo faceInfo){
        if (faceInfo == null || faceInfo.getLeft() == null || faceInfo.getTop() == null || faceInfo.getRight() == null || faceInfo.getBottom() == null){
            return null;
        }
        float[] center = new float[2];
        // Worked example: left 0.2 and right 0.4 give x 0.3; the math runs in double and is then
        // narrowed to float.
        center[0] = (float) ((faceInfo.getLeft() + faceInfo.getRight())/2.0);
        center[1] = (float) ((faceInfo.getTop() + faceInfo.getBottom())/2.0);
        return center;
    }

    /**
     * Returns the part of the image, as fractions from 0 to 1, that a view of viewWidth by
     * viewHeight should show so the detected faces stay in view. It returns null when the file has
     * no face data or no usable centre. The view is scaled to fill the image's shorter side, and
     * the window is then centred on the faces and pushed back inside the image.
     */
    @Nullable
    public static RectF checkFaces(String imagePath, int viewWidth, int viewHeight, int originWidth, int originHeight){
        FileData fileData = FileDataUtils.createFileData(imagePath);
        if (fileData != null && fileData.getExtInfo() != null
                && fileData.getExtInfo().getDetectInfo() != null
                && fileData.getExtInfo().getDetectInfo().getFaces() != null
                && fileData.getExtInfo().getDetectInfo().getFaces().getFaceInfos() != null
                && !fileData.getExtInfo().getDetectInfo().getFaces().getFaceInfos().isEmpty()){
            List<FaceInfo> faceInfos = fileData.getExtInfo().getDetectInfo().getFaces().getFaceInfos();
            // Landscape images are scaled to fill the view height, and portrait or square ones to
            // fill the width. Example: an origin of 4000x3000 and a view of 1000x1000 give a scale
            // of 1000/3000 = 0.333.
            float viewScale = originWidth > originHeight ? (float)viewHeight/(float)originHeight : (float)viewWidth/ (float) originWidth;
            float[] centerF = new float[2];
            // With a single face, a box missing any edge makes getFaceCenter return null, so the
            // method ends with null.
            if (faceInfos.size() == 1){
                centerF = getFaceCenter(faceInfos.get(0));
            }else if(faceInfos.size() >=2){
                // The share of the image width and height the view can show. In the 4000x3000
                // example that is 1000/(4000*0.333) = 0.75 wide and 1.0 high. getFacesCenter uses
                // this share to decide whether all faces fit together.
                float maxWidth = 1.0f*viewWidth/(originWidth * viewScale);
                float maxHeight = 1.0f*viewHeight/(originHeight * viewScale);
                // Landscape images are cropped across their width, so mode 1 compares the
                // horizontal spread of the faces; portrait ones use mode 2 and the vertical
                // spread.
                if (originWidth > originHeight){
                    centerF = getFacesCenter(1, faceInfos, maxWidth);
                }else{
                    centerF = getFacesCenter(2, faceInfos, maxHeight);
                }
            }
            if (centerF != null){
                RectF rectF = new RectF();
                // The left edge is the centre minus half the visible width, clamped at 0.
                rectF.left = centerF[0] - viewWidth/2.0f/(originWidth * viewScale);
                if (rectF.left < 0){
                    rectF.left = 0f;
                }
                rectF.right = rectF.left + viewWidth/(originWidth * viewScale);
                // If the window runs past the right edge, it is shifted left by the overflow.
                // Example: centre 0.9 with width 0.75 gives left 0.525 and right 1.275, so the
                // window becomes 0.25 to 1.0. Left is clamped again for windows wider than the
                // whole image.
                if (rectF.right > 1){
                    rectF.left -= (rectF.right -1);
                    rectF.right = 1f;
                    if (rectF.left < 0){
                        rectF.left = 0f;
                    }
                }
                // The vertical window uses the same clamp-and-shift rule as the horizontal one,
                // based on the visible height share.
                rectF.top = centerF[1] - viewHeight/2.0f/(originHeight * viewScale);
                if (rectF.top < 0){
                    rectF.top = 0f;
                }
                rectF.bottom = rectF.top + viewHeight/(originHeight * viewScale);
                if (rectF.bottom > 1){
                    rectF.top -= (rectF.bottom -1);
                    rectF.bottom =1f;
                    if (rectF.top < 0){
                        rectF.top = 0f;
                    }
                }
                return rectF;
            }
        }
        return null;
    }
    /**
     * Copies a fixed set of camera, GPS, date and device tags from exifIn to exifOut when each one
     * is present. It then overwrites length, width and orientation with the given values, so the
     * saved dimensions match the rewritten pixels and not the source. Nothing happens unless both
     * interfaces are non-null.
     */
    public static void copyExif(ExifInterface exifIn, ExifInterface exifOut, String cacheFileName,
                                byte[] thumb, int width0, int height0, int orientation0) {
        if (exifIn != null && exifOut != null) {
            try {
                // The aperture, exposure and ISO tags are copied only on API level 11 and up, and
                // GPS altitude only on 9 and up; the remaining tags are copied on every level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    String aperture = exifIn.getAttribute(ExifInterface.TAG_APERTURE);
                    if (aperture != null) {
                        exifOut.setAttribute(ExifInterface.TAG_APERTURE, aperture);
                    }

                    String exposureTime = exifIn.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                    if (exposureTime != null) {
                        exifOut.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposureTime);
                    }

                    String isoSpeed = exifIn.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                    if (isoSpeed != null) {
                        exifOut.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, isoSpeed);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    String altName = exifIn.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                    if (altName != null) {
                        exifOut.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, altName);
                    }

                    altName = exifIn.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
                    if (altName != null) {
                        exifOut.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altName);
                    }
                }

                String focalLength = exifIn.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                if (focalLength != null) {
                    exifOut.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength);
                }

                String gpsDateStamp = exifIn.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
                if (gpsDateStamp != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateStamp);
                }

                String gpsProcess = exifIn.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
                if (gpsProcess != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, gpsProcess);
                }

                String gpsTime = exifIn.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
                if (gpsTime != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTime);
                }

                String dataTime = exifIn.getAttribute(ExifInterface.TAG_DATETIME);
                if (dataTime != null) {
                    exifOut.setAttribute(ExifInterface.TAG_DATETIME, dataTime);
                }

                String flash = exifIn.getAttribute(ExifInterface.TAG_FLASH);
                if (flash != null) {
                    exifOut.setAttribute(ExifInterface.TAG_FLASH, flash);
                }

                String latitude = exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                if (latitude != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
                }

                String latitudeRef = exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                if (latitudeRef != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
                }

                String longitude = exifIn.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                if (longitude != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
                }

                String longitudeRef = exifIn.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                if (longitudeRef != null) {
                    exifOut.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
                }

                String length = exifIn.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                if (length != null) {
                    exifOut.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, length);
                }

                String width = exifIn.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                if (width != null) {
                    exifOut.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, width);
                }

                String make = exifIn.getAttribute(ExifInterface.TAG_MAKE);
                if (make != null) {
                    exifOut.setAttribute(ExifInterface.TAG_MAKE, make);
                }

                String model = exifIn.getAttribute(ExifInterface.TAG_MODEL);
                if (model != null) {
                    exifOut.setAttribute(ExifInterface.TAG_MODEL, model);
                }

                String orientation = exifIn.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (orientation != null) {
                    exifOut.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                }

                String whiteBalance = exifIn.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
                if (whiteBalance != null) {
                    exifOut.setAttribute(ExifInterface.TAG_WHITE_BALANCE, whiteBalance);
                }

                // These writes come after the tag copies above, so the caller's height0, width0
                // and orientation0 always win over the source values.
                exifOut.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, Integer.toString(height0));
                exifOut.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, Integer.toString(width0));
                exifOut.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation0));
                // The tags are written to disk first. The thumbnail step then runs on the saved
                // file, and only if saving did not throw.
                exifOut.saveAttributes();
                // A thumbnail is embedded only for a non-empty file name and a non-empty thumb
                // under 60 * 1024 bytes. Larger thumbnails are dropped silently.
                if (!TextUtils.isEmpty(cacheFileName) && thumb != null && thumb.length > 0 && thumb.length < 60 * 1024) {
                    fundamental.SetExifthumbnail(cacheFileName, thumb);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Copies src to dst, downscaled to fit maxPixCount and maxLength, rotated upright from EXIF,
     * optionally watermarked, and re-encoded as PNG or JPEG. For JPEG output the EXIF tags and an
     * optional thumbnail are also carried over. It returns false when the folder cannot be made or
     * the source cannot be decoded. It throws OutOfMemoryException when decoding, scaling or
     * thumbnail creation runs out of memory.
     */
    public static boolean copyPhoto(Context context, String src, String dst, int maxPixCount,
                                    int maxLength, int quality, boolean isWatermark,
                                    int thumbWidth, int thumbHeight, String prefix, String name) throws OutOfMemoryException {
        File dstFile = new File(dst);
        String path = dstFile.getParent();
        if (path != null) {
            File dir = new File(path);
            if (!dir.exists()) {
                // The second exists() check covers a folder created by another caller between the
                // two calls; only a folder that is still missing fails the copy.
                if (!dir.mkdirs() && !dir.exists()) {
                    Log.e("copyPhoto", "mkdirs failed!, path=" + dir.getAbsolutePath());
                    return false;
                }
            }
        }
        String fileType = FileUtils.getFileType(src);
        boolean dstPng = false;
        if (fileType != null && fileType.equalsIgnoreCase(".png")) {
            dstPng = true;
        }
        // From API 27 the output format comes from the format reported for the file's content,
        // replacing the guess from the extension.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
            int imageformat = fundamental.getimagefomat(src);
            dstPng = (imageformat == fundamental.T_PNG);
        }

        BitmapFactory.Options bopts = createNativeAllocOptions(dstPng);
        // The first decode only reads the dimensions into outWidth and outHeight without
        // allocating pixels; a non-positive size means the file is not a decodable image.
        bopts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, bopts);
        if (bopts.outHeight <= 0 || bopts.outWidth <= 0) {
            return false;
        } else {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(src);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int bw = bopts.outWidth;
            int bh = bopts.outHeight;
            int orientation = 1;
            int degree = 0;
            // For 90 and 270 degree rotations bw and bh are swapped, so the fit below is worked
            // out in upright orientation. Orientation then stays 1, because the pixels will be
            // rotated. Any other EXIF value, such as a mirror, is kept and written back to dst
            // unchanged.
            if (exifInterface != null) {
                int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    bh = bopts.outWidth;
                    bw = bopts.outHeight;
                    degree = 90;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    bh = bopts.outWidth;
                    bw = bopts.outHeight;
                    degree = 270;
                } else {
                    orientation = exifOrientation;
                }
            }
            // Fast path: the file is copied byte for byte when there is no watermark, no thumbnail
            // and no rotation, the raw height is within maxLength and the raw width is within
            // maxPixCount.
            if (!isWatermark && (thumbWidth <= 0 || thumbHeight <= 0)&& bopts.outHeight <= maxLength && bopts.outWidth <= maxPixCount && degree == 0){
                return FileUtils.copyFile(new File(src), new File(dst));
            }else {
                int[] size = getFitInSize(bw, bh, maxPixCount, maxLength);
                int w = size[0];
                int h = size[1];
                // The sample size is the larger floor ratio of source to target, at least 1, so
                // the decoded bitmap is no larger than about twice the target. Example: 4000x3000
                // fitted to 1800x1350 gives floor(2.22) = 2 on both sides, so it decodes at
                // 2000x1500.
                int hFactor = (int) Math.floor(1.0D * (double) bh / (double) h);
                int wFactor = (int) Math.floor(1.0D * (double) bw / (double) w);
                bopts.inSampleSize = hFactor;
                if (bopts.inSampleSize < wFactor) {
                    bopts.inSampleSize = wFactor;
                }

                if (bopts.inSampleSize < 1) {
                    bopts.inSampleSize = 1;
                }

                bopts.inJustDecodeBounds = false;
                Bitmap bitmap = null;

                try {
                    bitmap = decodeFile(src, bopts);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError oom) {
                    throw new OutOfMemoryException(oom.getMessage());
                }

                if (bitmap == null) {
                    return false;
                } else {
                    // w and h were computed in upright orientation, but the decoded pixels are not
                    // rotated yet. They are swapped back so the size check and scale below work on
                    // the stored layout.
                    if (degree == 90 || degree == 270) {
                        int t = w;
                        w = h;
                        h = t;
                    }

                    int destBitmapWidth = bitmap.getWidth();
                    int destBitmapHeight = bitmap.getHeight();
                    // Continuing the example, 2000x1500 is larger than 1800x1350, so it is scaled
                    // down with filtering. A bitmap already within the target is left as decoded.
                    if (destBitmapWidth > w || destBitmapHeight > h) {
                        Bitmap scaledBitmap = null;

                        try {
                            scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                        } catch (OutOfMemoryError oom) {
                            throw new OutOfMemoryException(oom.getMessage());
                        } catch (StackOverflowError er) {
                            er.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // createScaledBitmap may hand back its source unchanged, so the source is
                        // recycled only when a new bitmap was made. If scaling failed without
                        // running out of memory, bitmap becomes null, nothing is written and the
                        // result stays false.
                        if (scaledBitmap != bitmap) {
                            bitmap.recycle();
                        }

                        bitmap = scaledBitmap;
                    }

                    if (degree > 0) {
                        bitmap = rotate(bitmap, degree);
                    }

                    boolean result = false;
                    byte[] thumb = null;
                    if (bitmap != null) {
                        if (isWatermark) {
                            // The watermark scale is the photo width divided by the screen width.
                            // watermark clamps it to at most 1, so marks on large photos keep
                            // their screen-sized pixel dimensions.
                            int width = context.getResources().getDisplayMetrics().widthPixels;
                            float scale = (float) bitmap.getWidth() / (float) width;
                            Bitmap waterMarkBitmap = null;

                            try {
                                waterMarkBitmap = watermark(context, bitmap, scale, prefix, name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError oom) {
                                throw new OutOfMemoryException(oom.getMessage());
                            }

                            // watermark returns null for small images or on error; in that case
                            // the unmarked bitmap is kept and written.
                            if (waterMarkBitmap != null && waterMarkBitmap != bitmap) {
                                bitmap.recycle();
                                bitmap = waterMarkBitmap;
                            }
                        }

                        FileOutputStream stream = null;

                        try {
                            // bw and bh are refreshed to the final pixel size. These are the
                            // dimensions copyExif writes into dst.
                            bh = bitmap.getHeight();
                            bw = bitmap.getWidth();
                            // build a JPEG thumbnail to embed into the exif data
                            if (thumbHeight > 0 && thumbWidth > 0) {
                                size = getFitInSize(bw, bh, thumbWidth, thumbHeight);
                                ByteArrayOutputStream thumbOs = null;
                                Bitmap thumbBitmap = null;

                                try {
                                    // The thumbnail fits inside thumbWidth by thumbHeight without
                                    // filtering. It is encoded as quality-100 JPEG bytes that are
                                    // passed to copyExif, which embeds them only if they are under
                                    // its size limit.
                                    thumbBitmap = Bitmap.createScaledBitmap(bitmap, size[0], size[1], false);

                                    if (thumbBitmap != null) {
                                        thumbOs = new ByteArrayOutputStream();
                                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOs);
                                        thumb = thumbOs.toByteArray();
                                        BTLog.d("BTBitmapUtils", "copyPhoto: " + thumbBitmap.getRowBytes());
                                    }
                                } catch (OutOfMemoryError oom) {
                                    oom.printStackTrace();
                                    throw new OutOfMemoryException(oom.getMessage());
                                } catch (StackOverflowError er) {
                                    er.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (thumbOs != null) {
                                        try {
                                            thumbOs.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (thumbBitmap != null) {
                                        thumbBitmap.recycle();
                                    }

                                }
                            }

                            // The main image is written with the caller's quality. Bitmap.compress
                            // ignores the quality value for PNG.
                            stream = new FileOutputStream(dst);
                            if (dstPng) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                            }
                            result = true;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The bitmap is recycled in every case once the write is attempted; it
                            // is not returned to the caller.
                            bitmap.recycle();
                        }
                    }

                    // EXIF is copied only for JPEG output. Both files are re-read from disk here,
                    // so dst must already have been written. Any failure, including running out of
                    // memory, is logged and leaves the result unchanged.
                    if (!dstPng) {
                        try {
                            copyExif(new ExifInterface(src), new ExifInterface(dst), dst, thumb, bw, bh, orientation);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError oom) {
                            oom.printStackTrace();
                        }
                    }

                    causeGC();
                    return result;
                }
            }
        }
    }

    /**
     * Decodes a drawable resource and scales it by scale through the inherited doScale. An
     * out-of-memory error becomes OutOfMemoryException. Other failures are logged and return
     * whatever was decoded so far, which may be unscaled or null.
     */
    public static Bitmap doScale(Resources res, float scale, int resId) throws OutOfMemoryException {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeResource(res, resId);
            bitmap = doScale(bitmap, scale);
        } catch (OutOfMemoryError oom) {
            throw new OutOfMemoryException(oom.getMessage());
        } catch (StackOverflowError er) {
            er.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Wraps the inherited getCircleBitmap so that running out of memory surfaces as the checked
     * OutOfMemoryException.
     */
    public static Bitmap getCircleCornerBitmap(Bitmap bitmap, int dstSize) throws OutOfMemoryException {
        Bitmap result = null;

        try {
            result = getCircleBitmap(bitmap, dstSize);
        } catch (OutOfMemoryError oom) {
            throw new OutOfMemoryException(oom.getMessage());
        }

        return result;
    }

    /**
     * Resets the configuration of the context's shared Resources object to defaults, with font
     * scale 1.0 and the current default locale. It changes that object itself rather than a copy,
     * so every later read through it sees the new configuration. Failures are logged and the
     * resources are returned as they were.
     */
    public static Resources getDefaultRes(Context context) {
        Resources res = context.getResources();

        try {
            Configuration cfg = new Configuration();
            cfg.setToDefaults();
            cfg.fontScale = 1.0F;
            cfg.setLocale(Locale.getDefault());
            res.updateConfiguration(cfg, res.getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns the long side divided by the short side for bounds that isLongSide accepts, and 0
     * otherwise. Example: 1000x3000 gives 3.0. The division is in float, so a zero short side
     * yields infinity rather than an exception.
     */
    public static float getRadio(int[] bounds) {
        if (bounds != null && isLongSide(bounds)) {
            float radio = 0.0F;

            try {
                int maxLengthSide = Math.max(bounds[0], bounds[1]);
                int minLengthSide = Math.min(bounds[0], bounds[1]);
                radio = (float) maxLengthSide / (float) minLengthSide;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return radio;
        } else {
            return 0.0F;
        }
    }

    /**
     * isGIF, isLongImage and isLongSide pass straight through to FileDataUtils.
     */
    public static boolean isGIF(String imgPath) {
        return FileDataUtils.isGIF(imgPath);
    }

    public static boolean isLongImage(String imgPath) {
        return FileDataUtils.isLongImage(imgPath);
    }

    public static boolean isLongSide(int[] bounds) {
        return FileDataUtils.isLongSide(bounds);
    }

    /**
     * Decodes the file at a reduced sample size, scales it to exactly the fit-in size and centres
     * it on a transparent square canvas whose side is the longer side. It then rotates the result
     * upright from EXIF. It returns null for undecodable files, and throws OutOfMemoryException
     * when decoding or scaling runs out of memory.
     */
    public static Bitmap loadFitCenterBitmap(String path, int maxPixelCount, int maxSideLength) throws OutOfMemoryException {
        String fileType = FileUtils.getFileType(path);
        // Unlike copyPhoto, the PNG choice here rests on the file extension alone on every API
        // level.
        boolean png = fileType != null && fileType.equalsIgnoreCase(".png");
        BitmapFactory.Options bopts = createNativeAllocOptions(png);
        bopts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bopts);
        if (bopts.outHeight > 0 && bopts.outWidth > 0) {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int bw = bopts.outWidth;
            int bh = bopts.outHeight;
            int degree = 0;
            if (exifInterface != null) {
                int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degree = 180;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    bh = bopts.outWidth;
                    bw = bopts.outHeight;
                    degree = 90;
                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    bh = bopts.outWidth;
                    bw = bopts.outHeight;
                    degree = 270;
                }
            }

            int[] size = BitmapUtils.getFitInSize(bw, bh, maxPixelCount, maxSideLength);
            int w = size[0];
            int h = size[1];
            // Same sampling rule as copyPhoto: the larger floor ratio, at least 1, so the decode
            // stays close to but not below the target.
            int hFactor = (int) Math.floor((double) bh / (double) h);
            int wFactor = (int) Math.floor((double) bw / (double) w);
            bopts.inSampleSize = hFactor;
            if (bopts.inSampleSize < wFactor) {
                bopts.inSampleSize = wFactor;
            }

            if (bopts.inSampleSize < 1) {
                bopts.inSampleSize = 1;
            }

            bopts.inJustDecodeBounds = false;
            Bitmap bitmap = null;

            try {
                bitmap = BitmapFactory.decodeFile(path, bopts);
            } catch (Exception er) {
                er.printStackTrace();
            } catch (StackOverflowError er) {
                er.printStackTrace();
            } catch (OutOfMemoryError oom) {
                throw new OutOfMemoryException(oom.getMessage());
            }

            if (bitmap == null) {
                return null;
            } else {
                // The target was computed in upright orientation and is swapped back to the stored
                // layout before scaling, because rotation happens last.
                if (degree == 90 || degree == 270) {
                    int t = w;
                    w = h;
                    h = t;
                }

                Bitmap targetBitmap = null;
                try {
                    targetBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    // The source is recycled only when createScaledBitmap made a new bitmap; it
                    // can return the source itself when the sizes already match.
                    if (targetBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    // center the scaled bitmap on a square canvas
                    if (w != h){
                        // Example: a 300x200 result goes on a 300x300 canvas at offset (0, 50),
                        // leaving transparent bands above and below. Because the canvas is square
                        // and the image is centred, rotating afterwards keeps it centred.
                        int size2 = Math.max(w, h);
                        Paint mBitmapPaint = new Paint(0);
                        mBitmapPaint.setAntiAlias(true);
                        Bitmap output = Bitmap.createBitmap(size2, size2, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(output);
                        canvas.drawBitmap(targetBitmap, (size2-w)/2.0f, (size2-h)/2.0f, mBitmapPaint);
                        targetBitmap.recycle();
                        targetBitmap = output;
                    }
                } catch (OutOfMemoryError oom) {
                    throw new OutOfMemoryException(oom.getMessage());
                } catch (StackOverflowError er) {
                    er.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The padded square is rotated, so the final image is upright with its padding on
                // the matching sides.
                if (degree > 0) {
                    targetBitmap = rotate(targetBitmap, degree);
                }

                causeGC();
                return targetBitmap;
            }
        } else {
            return null;
        }
    }

    /**
     * Calls the base loader and returns null when it runs out of memory. The OutOfMemoryException
     * built here is not thrown, so callers only see the null.
     */
    public static Bitmap loadFitInBitmap(String path, final int maxPixelCount, final int maxSideLength) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapUtils.loadFitInBitmap(path, maxPixelCount, maxSideLength);
        } catch (OutOfMemoryError oom) {
            new OutOfMemoryException(oom.getMessage());
        }

        return bitmap;
    }

    /**
     * Calls the base fit-out loader; on OutOfMemoryError the method returns null, as the fit-in
     * wrapper does.
     */
    public static Bitmap loadFitOutBitmap(String path, final int maxPixelCount, final int maxSideLength, boolean disableScale) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapUtils.loadFitOutBitmap(path, maxPixelCount, maxSideLength, disableScale);
        } catch (OutOfMemoryError oom) {
            new OutOfMemoryException(oom.getMessage());
        }

        return bitmap;
    }

    /**
     * Compresses bitmap into path and returns the compress result, or false for an empty path or
     * an exception thrown before compression finishes. When need is true, an existing file is
     * deleted first. When exif is given, its writer stream is used so that the tags go out with
     * the image data.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, boolean need, com.dw.btime.media.camera.exif.ExifInterface exif) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            if (need) {
                File file = new File(path);
                if (file.exists()) {
                    boolean delete = file.delete();
                    Log.d("DWBitmapUtils", "saveBitmap : existed file is deleted res = " + delete);
                }
            }

            OutputStream os = null;
            boolean ret = false;

            try {
                os = exif != null ? exif.getExifWriterStream(path) : new FileOutputStream(path);
                if (os != null) {
                    // The stream is flushed and closed here after a successful compress; the
                    // finally block closes it again and logs any error from that close.
                    ret = bitmap.compress(compressFormat, quality, os);
                    os.flush();
                    os.close();
                }

                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable closeError) {
                        closeError.printStackTrace();
                    }
                }

            }

            return ret;
        }
    }

    /**
     * Returns a new ARGB_8888 copy of bitmap with a logo, caption and name line drawn at the
     * bottom left, and an optional footer at the top right. It returns null for a null bitmap, a
     * bitmap under 440 wide or 112 high, or any failure while drawing. The caller still owns the
     * source bitmap and must recycle it.
     */
    public static Bitmap watermark(Context context, Bitmap bitmap, float scale, String footer, String name) throws OutOfMemoryException {
        if (bitmap == null) {
            return null;
        } else {
            // A scale above 1 or at or below 0 falls back to 1, so the marks are never enlarged
            // beyond their resource size.
            if (scale > 1.0F || scale <= 0.0F) {
                scale = 1.0F;
            }

            Resources res = getDefaultRes(context);
            String nameStr = res.getString(R.string.str_watermark_no_name);
            if (!TextUtils.isEmpty(name)) {
                nameStr = name;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width < 440 || height < 112) {
                return null;
            } else {
                // This canvas is allocated outside the try block, so running out of memory here
                // raises OutOfMemoryError rather than OutOfMemoryException.
                Bitmap media_watermark_share = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                try {
                    int widthPixels = res.getDisplayMetrics().widthPixels;
                    int margin_small;
                    int marginTemp;
                    // Screens up to 720 pixels wide use smaller base margins. Example: with scale
                    // 0.5 on a 1080 pixel screen, margin_small is 15, marginTemp is 7 and
                    // textMargin is 7.
                    if (widthPixels <= 720) {
                        margin_small = (int) (20.0F * scale);
                        marginTemp = (int) (9.0F * scale);
                    } else {
                        margin_small = (int) (30.0F * scale);
                        marginTemp = (int) (14.0F * scale);
                    }

                    int textMargin;
                    if (widthPixels <= 720) {
                        textMargin = (int) (9.0F * scale);
                    } else {
                        textMargin = (int) (14.0F * scale);
                    }

                    // Text size and the four marks are scaled by the same factor. getDefaultRes
                    // fixes the font scale at 1.0, so the user's font setting does not change the
                    // mark size.
                    int watermark_text_size = (int) ((float) res.getDimensionPixelSize(R.dimen.watermark_text_size) * scale);
                    Bitmap logo = doScale(res, scale, R.drawable.ic_watermark_icon);
                    Bitmap text = doScale(res, scale, R.drawable.ic_watermark_char);
                    Bitmap logo1 = doScale(res, scale, R.drawable.ic_watermark_icon1);
                    Bitmap text1 = doScale(res, scale, R.drawable.ic_watermark_char1);
                    // A missing logo leaves its width and height at 0, so the text sits at the
                    // margins.
                    int logoHeight = 0;
                    int logoWidth = 0;
                    if (logo != null) {
                        logoHeight = logo.getHeight();
                        logoWidth = logo.getWidth();
                    }

                    String shareFormat = context.getResources().getString(R.string.str_im_from_format, nameStr);
                    Canvas canvas = new Canvas(media_watermark_share);
                    canvas.drawBitmap(bitmap, 0.0F, 0.0F, (Paint) null);
                    // The "1" versions are drawn first at the margins, then the plain logo and
                    // text one pixel up and to the left on top of them. This gives each mark an
                    // offset edge.
                    canvas.drawBitmap(logo1, (float) margin_small, (float) (height - margin_small - logoHeight), (Paint) null);
                    canvas.drawBitmap(text1, (float) (margin_small + logoWidth + marginTemp), (float) (height - margin_small - logoHeight), (Paint) null);
                    canvas.drawBitmap(logo, (float) (margin_small - 1), (float) (height - margin_small - logoHeight - 1), (Paint) null);
                    canvas.drawBitmap(text, (float) (margin_small + logoWidth + marginTemp - 1), (float) (height - margin_small - logoHeight - 1), (Paint) null);
                    Paint paint = new Paint();
                    Rect bounds = new Rect();
                    paint.setFakeBoldText(true);
                    paint.setShadowLayer(0.05F, 0.5F, 0.5F, res.getColor(R.color.color_gray_3));
                    // -1 is the int form of opaque white; the caption and footer also get a thin
                    // gray shadow.
                    paint.setColor(-1);
                    paint.setTextSize((float) watermark_text_size);
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setAntiAlias(true);
                    paint.getTextBounds(shareFormat, 0, shareFormat.length(), bounds);
                    int x = margin_small + logoWidth + textMargin;
                    // The caption baseline sits margin_small above the bottom, raised by half the
                    // measured text height.
                    canvas.drawText(shareFormat, (float) x, (float) (height - margin_small - bounds.height() / 2), paint);
                    if (!TextUtils.isEmpty(footer)) {
                        paint.setTextSize((float) (int) ((float) res.getDimensionPixelSize(R.dimen.event_ad_water_mark_size) * scale));
                        paint.getTextBounds(footer, 0, footer.length(), bounds);
                        int footerTop = (int) ((widthPixels <= 720 ? 32.0F : 48.0F) * scale);
                        int footerMargin = (int) ((widthPixels <= 720 ? 20.0F : 30.0F) * scale);
                        // The footer is right-aligned footerMargin from the right edge. Its
                        // baseline is footerTop plus half its height, and both spacings use the
                        // same 720 pixel screen-width split.
                        canvas.drawText(footer, (float) (width - footerMargin - bounds.width()), (float) (footerTop + bounds.height() / 2), paint);
                    }

                    canvas.save();
                    canvas.restore();
                    return media_watermark_share;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (StackOverflowError er) {
                    er.printStackTrace();
                } catch (OutOfMemoryError oom) {
                    throw new OutOfMemoryException(oom.getMessage());
                }

                return null;
            }
        }
    }
    /**
     * Picks a centre for several faces, in the same fraction units as the boxes. Mode 1 compares
     * the horizontal spread of all faces with maxSide and mode 2 the vertical spread. If they fit,
     * it returns the centre of their combined box; otherwise it returns the centre of the largest
     * face. Any other mode returns null.
     */
    public static float[] getFacesCenter(int mode, List<FaceInfo> faceInfos ,float maxSide){
        if (faceInfos == null || faceInfos.isEmpty()){
            return null;
        }
        float left = 0, top = 0, right = 0, bottom = 0;
        double proportion = 0;
        FaceInfo target = null;
        float tmp = 0f;
        float[] centerF = new float[2];
        // left and top start at 1 and right and bottom at 0, the far edges of a 0 to 1 range, so
        // the first usable face sets all four. If every face is skipped, the spread is -1 and the
        // result is (0.5, 0.5), the image centre.
        left = 1;
        top = 1;
        for (int i = 0; i < faceInfos.size(); i++){
            FaceInfo faceInfo = faceInfos.get(i);
            // Faces missing any edge are left out of both the combined box and the largest-face
            // search.
            if (faceInfo.getLeft() == null || faceInfo.getTop() == null || faceInfo.getRight() == null || faceInfo.getBottom() == null){
                continue;
            }
            if (faceInfo.getLeft() < left){
                left = faceInfo.getLeft();
            }
            if (faceInfo.getRight() > right){
                right = faceInfo.getRight();
            }
            if (faceInfo.getTop() < top){
                top = faceInfo.getTop();
            }
            if (faceInfo.getBottom() > bottom){
                bottom = faceInfo.getBottom();
            }

            // The area is width times height. Only a strictly larger area replaces the current
            // largest face, so on a tie the earlier face wins, and faces with zero area are never
            // picked.
            tmp = (faceInfo.getRight() - faceInfo.getLeft())*(faceInfo.getBottom() - faceInfo.getTop());
            if (tmp > proportion){
                proportion = tmp;
                target = faceInfo;
            }
        }
        switch (mode){
            case 1:
                //横向裁剪
                if (right - left > maxSide){
                    // When the faces do not fit and no face has a positive area, the switch breaks
                    // and the method returns null.
                    if (target != null){
                        return getFaceCenter(target);
                    }
                }else{
                    centerF[0] = (left + right)/2.0f;
                    centerF[1] = (top + bottom)/2.0f;
                    return centerF;
                }
                break;
            case 2:
                //竖向裁剪
                if (bottom - top > maxSide){
                    if (target != null){
                        return getFaceCenter(target);
                    }
                }else{
                    centerF[0] = (left + right)/2.0f;
                    centerF[1] = (top + bottom)/2.0f;
                    return centerF;
                }
                break;
        }
        return null;
    }

    /**
     * Opens the URI read-only and decodes it at a sample size that keeps it no smaller than the
     * fit-out size. It then passes the result to the inherited getFitOutBitmap with rect, and
     * returns null when the file cannot be opened or decoded. The file descriptor is closed on
     * every path after it has been opened.
     */
    public static Bitmap loadFitOutBitmap(ContentResolver cr, Uri uri, int maxPicCount, int
            longSizeLimit, boolean disEndBitsGc, RectF rect) throws OutOfMemoryError {
        FileDescriptor fd = null;
        ParcelFileDescriptor pfd = null;
        try {
            pfd = cr.openFileDescriptor(uri, "r");
            if (pfd != null) {
                fd = pfd.getFileDescriptor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fd == null)
            return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;//只取边框的大小
        BitmapFactory.decodeFileDescriptor(fd, null, opts);

        if (opts.outHeight <= 0 || opts.outWidth <= 0) {
            closeQuietly(pfd);
            return null;
        }

        int width0 = opts.outWidth;
        int height0 = opts.outHeight;
        // getFitOutSize gives a target the image must cover, so the sample size here is the
        // smaller floor ratio. Example: 4000x3000 against 1600x1200 gives min(2, 2) = 2, a
        // 2000x1500 decode, which still covers the target.
        int[] wh = BitmapUtils.getFitOutSize(width0, height0, maxPicCount, longSizeLimit);
        int width = wh[0];
        int height = wh[1];

        int hFactor = (int) Math.floor((double) height0 / (double) height);
        int wFacotr = (int) Math.floor((double) width0 / (double) width);

        opts.inSampleSize = hFactor;
        if (opts.inSampleSize > wFacotr) {
            opts.inSampleSize = wFacotr;
        }
        if (opts.inSampleSize < 1) {
            opts.inSampleSize = 1;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        try {
            // Only Exception and StackOverflowError are caught, so an OutOfMemoryError reaches the
            // caller, as the throws clause declares. The descriptor is closed either way.
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (StackOverflowError er) {
            er.printStackTrace();
        } finally {
            closeQuietly(pfd);
        }

        if (bitmap == null)
            return null;

        // The decoded bitmap is recycled only when getFitOutBitmap returned a different object, so
        // a bitmap passed straight through stays usable.
        Bitmap targetBitmap = getFitOutBitmap(bitmap,maxPicCount, longSizeLimit, rect);
        if (targetBitmap != bitmap) {
            bitmap.recycle();
        }

        causeGC();

        return targetBitmap;
    }

    /**
     * Closes the descriptor if one was opened; a failure to close is logged and not rethrown.
     */
    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
