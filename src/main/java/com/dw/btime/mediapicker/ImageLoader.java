package com.dw.btime.mediapicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Makes the grid's thumbnails on one worker thread, in the order asked. A callback runs on the
 * worker thread; the caller moves the result to its own thread.
 */
public class ImageLoader {

    public interface LoadedCallback {
        void run(Bitmap result);
    }

    private static class WorkItem {
        final IImage image;
        final LoadedCallback callback;
        final int tag;

        WorkItem(IImage image, LoadedCallback callback, int tag) {
            this.image = image;
            this.callback = callback;
            this.tag = tag;
        }
    }

    private final ArrayList<WorkItem> queue = new ArrayList<WorkItem>();
    private Thread worker;
    private boolean done;

    public ImageLoader(ContentResolver cr, Handler handler) {
    }

    /** Queues the thumbnail of the image; tag comes back from clearQueue. */
    public void getBitmap(IImage image, LoadedCallback callback, int tag) {
        synchronized (queue) {
            if (worker == null) {
                start();
            }
            queue.add(new WorkItem(image, callback, tag));
            queue.notifyAll();
        }
    }

    /** Drops a queued request of the image; false when it is not queued (being made or made). */
    public boolean cancel(IImage image) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).image == image) {
                    queue.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    /** Drops every queued request; returns their tags. */
    public int[] clearQueue() {
        synchronized (queue) {
            int[] tags = new int[queue.size()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = queue.get(i).tag;
            }
            queue.clear();
            return tags;
        }
    }

    /** Ends the worker thread; queued requests are dropped without callbacks. */
    public void stop() {
        synchronized (queue) {
            done = true;
            queue.clear();
            queue.notifyAll();
        }
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
    }

    private void start() {
        done = false;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    WorkItem item;
                    synchronized (queue) {
                        while (!done && queue.isEmpty()) {
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (done) {
                            return;
                        }
                        item = queue.remove(0);
                    }
                    Bitmap bitmap = item.image != null ? item.image.miniThumbBitmap() : null;
                    if (item.callback != null) {
                        item.callback.run(bitmap);
                    }
                }
            }
        }, "picker-thumbnails");
        worker.start();
    }
}
