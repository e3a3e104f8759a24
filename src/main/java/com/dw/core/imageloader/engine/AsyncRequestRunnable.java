package com.dw.core.imageloader.engine;

import android.graphics.Bitmap;

import com.dw.core.imageloader.processor.LoadProcessor;
import com.dw.core.imageloader.request.RequestManager;

/**
 * The download-pool step of a request: fetch, decode, deliver.
 */
public class AsyncRequestRunnable implements Runnable {
    private final LoadEngine engine;
    private final LoadProcessor processor;

    /** requestManager is taken for symmetry with SyncRequestRunnable; this step does not need it. */
    public AsyncRequestRunnable(LoadEngine engine, RequestManager requestManager, LoadProcessor processor) {
        this.engine = engine;
        this.processor = processor;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = processor.loadFromNetwork();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        processor.deliver(engine, bitmap);
    }
}
