/*
 * Decodes a picture from a file path or a content Uri in two passes. A bounds-only pass reads the
 * dimensions, the EXIF orientation gives a rotation, and sampleSize picks a power-of-two subsample
 * so the full decode is no larger than the request needs. The decoded picture is turned upright
 * and then handed to fit, which scales or crops it to the request's box. replace recycles each
 * intermediate bitmap once a new one has been made from it.
 */
package com.dw.core.imageloader.decoder;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import com.dw.core.imageloader.SimpleImageLoader;
import com.dw.core.imageloader.request.Request2;
import com.dw.core.utils.BitmapUtils;
import com.dw.core.utils.CommUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes still images (JPEG, PNG, GIF's first frame, BMP, WebP) with BitmapFactory: sampled
 * down toward the requested size, turned upright by the EXIF orientation, then fitted.
 */
public class BitmapFileDecoder implements IMediaDecoder {

    @Override
    public Bitmap decode(Request2 request, String filePath, Uri uri) {
        if (filePath != null) {
            return decodeFile(filePath, request);
        }
        if (uri != null) {
            return decodeUri(uri, request);
        }
        return null;
    }

    public static Bitmap decodeFile(String path, Request2 request) {
        BitmapFactory.Options options = BitmapUtils.createNativeAllocOptions(true);
        options.inJustDecodeBounds = true;
        decodeStream(path, options);
        // The bounds pass returns no bitmap; input that is not a picture leaves a non-positive
        // width or height, and decoding stops here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int rotation = readRotation(path);
        // The rotation is passed so the box is compared with the file's own, unrotated dimensions.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, rotation, request);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decodeStream(path, options);
        if (bitmap == null) {
            return null;
        }
        if (rotation != 0) {
            // Rotating before fit means fit and the request's rect always work on the upright
            // picture.
            bitmap = BitmapUtils.rotate(bitmap, rotation);
        }
        return fit(bitmap, request);
    }

    /** {width, height} of the picture in a file, 0 when it is none. */
    public static int[] readSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(path, options);
        // Math.max turns the -1 that BitmapFactory leaves for an unreadable file into 0.
        return new int[]{Math.max(0, options.outWidth), Math.max(0, options.outHeight)};
    }

    /** Files are read through a stream of our own, not BitmapFactory.decodeFile. */
    private static Bitmap decodeStream(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeUri(Uri uri, Request2 request) {
        // The application context is null until SimpleImageLoader has been given a component, so
        // one must have been seen before a Uri is decoded.
        ContentResolver resolver = SimpleImageLoader.getApplicationContext().getContentResolver();
        BitmapFactory.Options options = BitmapUtils.createNativeAllocOptions(true);
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass has consumed this stream, so the orientation read and the full
            // decode each open their own stream from the resolver.
            CommUtils.closeSilently(in);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int rotation = readRotation(resolver, uri);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, rotation, request);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                return null;
            }
            if (rotation != 0) {
                bitmap = BitmapUtils.rotate(bitmap, rotation);
            }
            return fit(bitmap, request);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the second stream, or the first one again when a failure came before it was
            // replaced.
            CommUtils.closeSilently(in);
        }
    }

    /**
     * Scales and crops an upright picture to the request: fit in (1) shrinks it into the box; fit
     * out (2) and fit top (4) cut it to the box's shape, around the request's rect or the middle
     * (2) or from the top (4), and shrink it to the box. Pictures are never enlarged. Other fit
     * types, or no size, leave it as decoded.
     */
    public static Bitmap fit(Bitmap bitmap, Request2 request) {
        int w = request.getWidth();
        int h = request.getHeight();
        int fitType = request.getFitType();
        if (w <= 0 || h <= 0) {
            return bitmap;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (fitType == 1) {
            // Fit in only shrinks, and only when a side is larger than the box.
            if (bw <= w && bh <= h) {
                return bitmap;
            }
            int[] size = BitmapUtils.getFitInSize(bw, bh, w, h);
            return replace(bitmap, Bitmap.createScaledBitmap(bitmap, Math.max(1, size[0]), Math.max(1, size[1]), true));
        }
        if (fitType != 2 && fitType != 4) {
            return bitmap;
        }
        // The largest part of the picture with the box's shape.
        int cropW = Math.min(bw, Math.round(bh * (float) w / h));
        int cropH = Math.min(bh, Math.round(bw * (float) h / w));
        float centerX = 0.5f;
        float centerY = 0.5f;
        RectF focus = request.getRect();
        if (focus != null) {
            centerX = focus.centerX();
            centerY = focus.centerY();
        }
        // Continuing the example, a centered focus gives x = round(500 - 250) = 250; a focus at
        // 0.95 gives 700, which is clamped to bw - cropW = 500 so the crop stays inside.
        int x = clamp(Math.round(centerX * bw - cropW / 2f), 0, bw - cropW);
        // Fit top ignores the focus's vertical center and always cuts from the first row.
        int y = fitType == 4 ? 0 : clamp(Math.round(centerY * bh - cropH / 2f), 0, bh - cropH);
        // The crop already has the box's shape, so the width ratio scales both sides; 200 / 500
        // gives 0.4, a 200x200 result. The cap at 1 keeps a smaller crop from being enlarged.
        float scale = Math.min(1f, (float) w / cropW);
        // Returning the same bitmap here keeps replace from recycling it.
        if (x == 0 && y == 0 && cropW == bw && cropH == bh && scale == 1f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Bitmap.createBitmap may return the source itself, and replace keeps it instead of
        // recycling it then.
        return replace(bitmap, Bitmap.createBitmap(bitmap, x, y, cropW, cropH, matrix, true));
    }

    /**
     * The largest power of two that still leaves the picture at least as large as the box asks
     * (fitted in for fit type 1, covering it otherwise).
     */
    private static int sampleSize(int width, int height, int rotation, Request2 request) {
        int w = request.getWidth();
        int h = request.getHeight();
        if (w <= 0 || h <= 0) {
            return 1;
        }
        // For a quarter-turn the file's width becomes the shown height, so the box is swapped to
        // match the file.
        if (rotation == 90 || rotation == 270) {
            int t = w;
            w = h;
            h = t;
        }
        int[] target = request.getFitType() == 1
                ? BitmapUtils.getFitInSize(width, height, w, h)
                : BitmapUtils.getFitOutSize(width, height, w, h);
        int sample = 1;
        // Doubles while half again still covers the target; e.g. a 4000x3000 file with a 500x375
        // target goes 2, 4, 8 and stops before 16, since 250 < 500.
        while (width / (sample * 2) >= target[0] && height / (sample * 2) >= target[1]) {
            sample *= 2;
        }
        return sample;
    }

    private static int readRotation(String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return readRotation(in);
        } catch (Exception e) {
            // Any failure reading the EXIF data, a missing file included, counts as no rotation.
            return 0;
        }
    }

    private static int readRotation(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            return readRotation(in);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int readRotation(InputStream in) throws IOException {
        int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        // Only the three pure rotations give an angle; mirrored and other orientations are treated
        // as upright.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Bitmap replace(Bitmap old, Bitmap made) {
        if (made != old) {
            // The input is recycled only when a different bitmap was made, so callers must use
            // only the returned one.
            old.recycle();
        }
        return made;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
