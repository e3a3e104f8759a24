// Stands in for ExoPlayer (not served): reads cached spans from disk and holes from upstream, writing what upstream gives into the cache.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public final class CacheDataSource implements DataSource {

    private final Cache cache;
    private final DataSource upstream;

    private Uri uri;
    private String key;
    private long readPosition;
    private long bytesRemaining;

    private DataSource current;
    private CacheSpan lockedHole;
    private long upstreamRequested;
    private long upstreamRead;
    private File writeFile;
    private OutputStream writeStream;

    public CacheDataSource(Cache cache, DataSource upstream) {
        this.cache = cache;
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        key = CacheUtil.getKey(dataSpec);
        readPosition = dataSpec.position;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            long contentLength = cache.getContentLength(key);
            bytesRemaining = contentLength == C.LENGTH_UNSET ? C.LENGTH_UNSET : contentLength - readPosition;
            if (bytesRemaining < 0 && contentLength != C.LENGTH_UNSET) {
                throw new EOFException(key + " @" + readPosition);
            }
        }
        openNextSource();
        return bytesRemaining;
    }

    private void openNextSource() throws IOException {
        CacheSpan span;
        try {
            // Waits here while another reader holds the hole at this position; ExoPlayer's
            // CacheDataSource blocks only when built with FLAG_BLOCK_ON_CACHE, and otherwise calls
            // startReadWriteNonBlocking and reads a locked range from upstream without caching it.
            span = cache.startReadWrite(key, readPosition);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        if (span.isCached) {
            long offset = readPosition - span.position;
            long length = span.length - offset;
            if (bytesRemaining != C.LENGTH_UNSET) {
                length = Math.min(length, bytesRemaining);
            }
            current = new FileDataSource();
            current.open(new DataSpec(Uri.fromFile(span.file), offset, length, key));
            return;
        }
        lockedHole = span;
        long length = bytesRemaining;
        if (!span.isOpenEnded()) {
            length = bytesRemaining == C.LENGTH_UNSET ? span.length : Math.min(span.length, bytesRemaining);
        }
        try {
            long opened = upstream.open(new DataSpec(uri, readPosition, length, key));
            current = upstream;
            upstreamRequested = length;
            upstreamRead = 0;
            if (length == C.LENGTH_UNSET && opened != C.LENGTH_UNSET) {
                // An open-ended request tells where the content ends.
                bytesRemaining = opened;
                cache.setContentLength(key, readPosition + opened);
            }
            writeFile = cache.startFile(key, readPosition, length == C.LENGTH_UNSET ? opened : length);
            // The whole hole goes into one file through a plain stream; ExoPlayer's
            // CacheDataSource writes through a CacheDataSink, which splits what it caches into
            // files of a set maximum size.
            writeStream = new FileOutputStream(writeFile);
        } catch (IOException e) {
            closeCurrent();
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read = current.read(buffer, offset, readLength);
        if (read == C.RESULT_END_OF_INPUT) {
            boolean fromUpstream = current == upstream;
            boolean contentEnded = fromUpstream
                    && (upstreamRequested == C.LENGTH_UNSET || upstreamRead < upstreamRequested);
            closeCurrent();
            if (contentEnded) {
                cache.setContentLength(key, readPosition);
                bytesRemaining = 0;
            }
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            openNextSource();
            return read(buffer, offset, readLength);
        }
        if (writeStream != null) {
            writeStream.write(buffer, offset, read);
            upstreamRead += read;
        }
        readPosition += read;
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        closeCurrent();
    }

    private void closeCurrent() throws IOException {
        try {
            if (current != null) {
                current.close();
            }
            if (writeStream != null) {
                writeStream.close();
                cache.commitFile(writeFile);
            }
        } finally {
            current = null;
            writeStream = null;
            writeFile = null;
            if (lockedHole != null) {
                cache.releaseHoleSpan(lockedHole);
                lockedHole = null;
            }
        }
    }
}
