package com.dw.core.imageloader.engine;

import android.graphics.Bitmap;

import com.dw.core.imageloader.processor.LoadProcessor;
import com.dw.core.imageloader.request.RequestManager;

/**
 * The cache-pool step of a request: decoding from disk. A remote source missing from the disk
 * moves on to the download pool.
 */
public class SyncRequestRunnable implements Runnable {
    private final LoadEngine engine;
    private final RequestManager requestManager;
    private final LoadProcessor processor;

    public SyncRequestRunnable(LoadEngine engine, RequestManager requestManager, LoadProcessor processor) {
        this.engine = engine;
        this.requestManager = requestManager;
        this.processor = processor;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = processor.loadFromCache();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (bitmap == null && processor.needDownload()) {
            engine.runDownloadRequest(requestManager, processor);
            return;
        }
        processor.deliver(engine, bitmap);
    }
}
