package com.dw.aniwebp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the WebP decoders: reading a stream whole, and the decoding thread they share.
 */
public class FrameSequenceUtil {
    private static HandlerThread sThread;
    private static Handler sHandler;

    /** The whole stream; null when it cannot be read. The stream is left open. */
    public static byte[] toByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /** The shared decoding thread (started on first use) and a handler on it. */
    public static synchronized Pair<HandlerThread, Handler> getThreadAndHandler() {
        if (sThread == null) {
            sThread = new HandlerThread("FrameSequence decoding thread", Process.THREAD_PRIORITY_BACKGROUND);
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
        return new Pair<>(sThread, sHandler);
    }
}
