/*
 * Decodes the large view's images away from the main thread. load bumps a generation counter and
 * records the position, then resets the callback and queues one decode task per needed offset on a
 * single-thread executor. Each task checks the generation before decoding and again on the main
 * thread before calling onLoaded, so results of a cancelled or superseded load are recycled.
 * cancel only bumps the counter; after shutdown, execute throws and load stops queuing.
 */
package com.dw.btime.mediapicker.unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.dw.btime.mediapicker.IImage;
import com.dw.btime.mediapicker.IImageList;
import com.dw.btime.mediapicker.RotateBitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the large view's images on a worker thread: the one at a position and its neighbours,
 * in the callback's order. Results arrive on the main thread; those of a cancelled or superseded
 * load are recycled.
 */
public class ImageLoader {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by load and cancel and read on the worker thread, hence volatile; only equality with
     * a captured value matters.
     */
    private volatile int generation;

    public ImageLoader(ContentResolver cr) {
    }

    public void load(final int pos, final ImageLoadCallback cb, final IImageList list, final ImageLoadRequest request) {
        // Each task captures this value to tell whether its load is still the current one.
        final int current = ++generation;
        request.position = pos;
        cb.reset();
        if (list == null) {
            return;
        }
        for (final int offset : cb.offsets()) {
            final int index = pos + offset;
            // Offsets that fall outside the list, or that the callback does not need, are skipped;
            // for example, pos 0 with offset -1 gives index -1.
            if (index < 0 || index >= list.getCount() || !cb.isLoadNeeded(pos, offset)) {
                continue;
            }
            final IImage image = list.getImageAt(index);
            final int maxSize = cb.maxSize(pos, offset);
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A stale task returns before decoding, so a quick run of loads does not
                        // decode the old images.
                        if (current != generation || image == null) {
                            return;
                        }
                        final RotateBitmap bitmap = decode(image, maxSize);
                        if (bitmap == null) {
                            return;
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because cancel or a new load may run while the
                                // post waits in the main queue.
                                if (current != generation) {
                                    bitmap.recycle();
                                } else {
                                    cb.onLoaded(pos, offset, bitmap, true, bitmap.getWidth(), bitmap.getHeight());
                                }
                            }
                        });
                    }
                });
            } catch (RuntimeException e) {
                // shut down
                return;
            }
        }
    }

    /** Results of loads started before now are dropped. */
    public void cancel() {
        generation++;
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private static RotateBitmap decode(IImage image, int maxSize) {
        String path = image.getDataPath();
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels; a non-positive size
        // means the file could not be read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size until the longest side fits maxSize. For a 4000-pixel side and
        // maxSize 1024, 4000 and 2000 are too big, so the loop stops at 4 with 1000.
        while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
            sample *= 2;
        }
        // New options are used so that inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap == null ? null : new RotateBitmap(bitmap, image.getDegreesRotated());
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
