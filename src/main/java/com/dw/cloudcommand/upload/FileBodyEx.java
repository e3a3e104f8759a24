/*
 * Streams a file as a multipart body part in 4096-byte chunks, reports each chunk's length and the
 * file's total length to an optional listener, and lets another thread stop the write. cancel sets
 * a flag that the loop in writeTo checks before writing each chunk, so a stop takes effect between
 * chunks and reaches the caller of writeTo as an IOException.
 */
package com.dw.cloudcommand.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

/**
 * A file part that reports each 4096-byte chunk it writes and can be canceled mid-upload.
 */
public class FileBodyEx extends FileBody {
    private static final int CHUNK_SIZE = 4096;

    /**
     * volatile so a cancel from another thread is seen by the loop in writeTo; nothing resets it.
     */
    private volatile boolean canceled;
    private ProgressListener progressListener;

    public FileBodyEx(File file) {
        super(file);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The write in progress stops with an IOException at its next chunk.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        long totalSize = getContentLength();
        InputStream in = new FileInputStream(getFile());
        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Checked after a read but before the write, so nothing more is sent once
                // canceled; the finally block still closes the file. An empty file never reaches
                // this check.
                if (canceled) {
                    throw new IOException("upload canceled");
                }
                out.write(buffer, 0, len);
                if (progressListener != null) {
                    // appendSize is this chunk's length, not a running total, e.g. a 10000-byte
                    // file reports 4096, 4096, 1808.
                    progressListener.onProgress(len, totalSize);
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    public interface ProgressListener {
        void onProgress(long appendSize, long totalSize);
    }
}
