/*
 * Caches streamed media bytes to disk in pieces and assembles them into one file once every byte
 * is held. cache copies each read chunk into a DownloadTask, files it in a per-request queue keyed
 * by the request's start position, and submits it to a single-thread executor, so chunks are
 * written one at a time in submission order. Each task appends the bytes not yet stored to a part
 * file and updates in-memory part sizes, which are periodically saved to an index file of
 * start#size lines. When the recorded parts cover the full length, they are copied into a
 * preallocated temp file that is renamed to the cache file, and the parts and index are deleted.
 */
package com.dw.player.component;

import android.util.LongSparseArray;
import android.util.PrintStreamPrinter;

import androidx.annotation.NonNull;

import com.dw.player.BTVideoPlayer;
import com.dw.player.Logger;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared between the thread calling cache and the executor thread running tasks; indexLock guards
 * the size maps, and cacheLock serializes completion with cancellation.
 */
public class BTCacheUtil {

    /**
     * Final assembled file; once it exists all further caching is skipped, and the temp, part and
     * index file names are all derived from its absolute path.
     */
    public File cacheFile;
    /**
     * A single worker thread, so tasks run one after another and never write part files
     * concurrently.
     */
    public ExecutorService executor;
    /**
     * Pending tasks per request, keyed by the request's start position, kept so the cancel methods
     * can find and flag them; changes to the map are made under a lock on it.
     */
    public final LongSparseArray<LinkedBlockingQueue<DownloadTask>> queues;

    /**
     * Start position to bytes written in that position's part file; this is what the index stores.
     * Null until loadIndex succeeds, and tasks do nothing while it is null.
     */
    public LongSparseArray<AtomicLong> partSizes;
    /**
     * Start position to bytes received so far for that request, including bytes skipped as already
     * stored; kept only in memory, so it starts at zero for each request after a restart.
     */
    public LongSparseArray<AtomicLong> receivedSizes;

    /**
     * Held while checking for completion and merging, and while cancelTask drops sizes, so a
     * cancel cannot interleave with a merge.
     */
    public final Object cacheLock = new Object();
    /**
     * Guards partSizes and receivedSizes; where both locks are needed it is taken after cacheLock.
     */
    public final Object indexLock = new Object();

    /**
     * Task runs since the index was last written; download rewrites the index whenever it reaches
     * a multiple of 100.
     */
    public int writeCount = 0;

    /**
     * The index is not read here but lazily, on the first cache call.
     */
    public BTCacheUtil(File cacheFile) {
        this.cacheFile = cacheFile;
        this.executor = Executors.newSingleThreadExecutor();
        this.queues = new LongSparseArray<>();
        this.receivedSizes = new LongSparseArray<>();

        // With null, ensureFile only creates the cache file's parent directories.
        ensureFile(null);
    }

    /**
     * Called per chunk read: length is the total media length, dataSpec.position identifies the
     * request, and buffer from offset holds readRes new bytes. The chunk is copied so the task
     * owns an array independent of later changes to the caller's buffer.
     */
    public synchronized void cache(long length, DataSpec dataSpec, byte[] buffer, int offset, int readRes) {
        // Once the final file exists the media is fully cached, so incoming chunks are ignored.
        if (cacheFile == null || cacheFile.exists()) return;

        // A negative read count carries no data.
        if (readRes < 0) return;
        // If loading fails, partSizes stays null and the task below returns without writing.
        loadIndex();

        try {
            // If the range runs past the array, only bytes up to its end are taken; e.g. length
            // 8192, offset 8000 and readRes 500 copy 192 bytes. Any exception here leaves buffer
            // as the full original array.
            if (offset + readRes >= buffer.length) {
                //在最后一个情况，不能在取这么多
                buffer = Arrays.copyOfRange(buffer, offset, buffer.length);
            } else {
                buffer = Arrays.copyOfRange(buffer, offset, offset + readRes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadTask downloadTask = new DownloadTask(cacheFile, length, dataSpec, buffer);

        // Chunks from the same request share one queue; the method is synchronized, so this
        // check-then-create cannot race another cache call.
        LinkedBlockingQueue<DownloadTask> queue = this.queues.get(dataSpec.position);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            synchronized (this.queues) {
                this.queues.put(dataSpec.position, queue);
            }
        }

        // The task keeps its queue so it can remove itself when it finishes or is skipped.
        downloadTask.setQueue(queue);
        try {
            queue.put(downloadTask);
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
        }

        // The same object is queued for cancellation and submitted for running; cancelling only
        // sets its flag, so the executor still runs it and download then returns early.
        executor.execute(downloadTask);
    }

    /**
     * Stops caching for the request that began at startPosition: pending tasks are flagged, the
     * queue dropped and its sizes forgotten, so the rewritten index no longer lists that part,
     * while its part file stays on disk.
     */
    public void cancelTask(long startPosition) {
        try {
            if (this.queues != null) {
                LinkedBlockingQueue<DownloadTask> queue = this.queues.get(startPosition);
                if (queue != null) {
                    synchronized (this.queues) {
                        DownloadTask downloadTask;
                        while ((downloadTask = queue.poll()) != null) {
                            downloadTask.setCancelled(true);
                        }
                        this.queues.remove(startPosition);
                    }
                }
            }

            // Taking cacheLock first keeps a running completion check or merge from seeing the
            // part half-removed.
            synchronized (cacheLock) {
                synchronized (indexLock) {
                    if (this.partSizes != null)
                        this.partSizes.remove(startPosition);
                    if (this.receivedSizes != null)
                        this.receivedSizes.remove(startPosition);

                    // writeIndex takes indexLock again, which works because Java monitors are
                    // reentrant.
                    writeIndex();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //取消所有队列中的任务
    public void cancelAllTask() {
        // Unlike cancelTask, sizes and the index are left untouched, so parts written so far stay
        // recorded.
        if (this.queues != null) {
            synchronized (this.queues) {
                int queuesLength = this.queues.size();
                for (int i = queuesLength - 1; i >= 0; i--) {
                    LinkedBlockingQueue<DownloadTask> queue = this.queues.valueAt(i);
                    DownloadTask downloadTask;
                    while ((downloadTask = queue.poll()) != null) {
                        downloadTask.setCancelled(true);
                    }
                }

                this.queues.clear();
            }
        }
    }

    /**
     * Rewrites the index from partSizes, one line per part, e.g. a part at 0 holding 1000 bytes
     * gives 0#1000. Does nothing unless the index file exists, so an index deleted after a merge
     * is not recreated here.
     */
    public final void writeIndex() {
        File indexFile = getIndexFile();
        if (indexFile.exists()) {
            FileOutputStream fos = null;
            PrintStream ps = null;
            try {
                // Append is off, so the old contents are truncated and replaced.
                fos = new FileOutputStream(indexFile, false);
                ps = new PrintStream(fos);
                PrintStreamPrinter printer = new PrintStreamPrinter(ps);
                // Only reading partSizes is locked; opening and closing the file happen outside
                // indexLock.
                synchronized (indexLock) {
                    if (this.partSizes != null) {
                        int size = this.partSizes.size();
                        for (int i = 0; i < size; i++) {
                            printer.println(this.partSizes.keyAt(i) + "#" + this.partSizes.valueAt(i).get());
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (ps != null) {
                    ps.close();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Writes readRes bytes, beginning at index startPosition within buffer, into the part file for
     * filePartPosition at byte offset position. Returns false if the part file is missing or an
     * IOException occurs; callers grow the recorded size only on true.
     */
    public final synchronized boolean writePart(byte[] buffer, int startPosition, int readRes, long filePartPosition, long position) {
        File filePart = getPartFile(filePartPosition);
        RandomAccessFile raf = null;
        // This method never creates a part file; download creates it through ensureFile first.
        if (filePart.exists()) {
            try {
                raf = new RandomAccessFile(filePart, "rw");
                raf.seek(position);
                raf.write(buffer, startPosition, readRes);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the cache file's parent directories if needed, then, for a non-null file, creates it
     * if missing; creation errors are only printed.
     */
    public final synchronized void ensureFile(File file) {
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }

        if (file != null && !file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the temp file with length totalLength so mergeParts can seek to any part's start and
     * write there. An existing temp file is kept as is, whatever its length.
     */
    public final synchronized void preallocate(long totalLength) {
        if (!cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }

        File tmpFile = getTmpFile();
        if (!tmpFile.exists()) {
            RandomAccessFile raf = null;
            try {
                tmpFile.createNewFile();
                raf = new RandomAccessFile(tmpFile, "rw");
                raf.setLength(totalLength);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The cache path plus .tmp, e.g. /a/video.mp4.tmp.
     */
    public final File getTmpFile() {
        String filePath = cacheFile.getAbsolutePath();
        filePath += ".tmp";
        return new File(filePath);
    }

    /**
     * Inserts an underscore and the part's start before the last dot and appends .tmp, e.g.
     * /a/video.mp4 with 1024 gives /a/video_1024.mp4.tmp. The path needs a dot, since insert at -1
     * throws StringIndexOutOfBoundsException.
     */
    public final File getPartFile(long partPosition) {
        String filePath = cacheFile.getAbsolutePath();
        int dotIndex = filePath.lastIndexOf(".");
        String partFilePath = new StringBuilder(filePath).insert(dotIndex, "_" + partPosition).toString();
        partFilePath += ".tmp";
        return new File(partFilePath);
    }

    /**
     * If the index file vanished while sizes were loaded, drops them so the next loadIndex creates
     * a fresh empty index, and recreates the parent directories.
     */
    public void checkBi() {
        synchronized (indexLock) {
            if (partSizes != null) {
                File indexFile = getIndexFile();
                if (!indexFile.exists()) {
                    partSizes = null;
                    ensureFile(null);
                }
            }
        }
    }

    /**
     * Loads partSizes at most once; later calls return true without reading. A missing index is
     * created and starts empty; if creating it fails, returns false with partSizes still null.
     * Lines not of the form start#size, or with unparsable numbers, are skipped.
     */
    public final synchronized boolean loadIndex() {
        if (partSizes != null)
            return true;

        File indexFile = getIndexFile();
        if (!indexFile.exists()) {
            try {
                indexFile.createNewFile();
                this.partSizes = new LongSparseArray<>();
                return true;
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Set before reading, so a read error midway keeps the lines parsed so far and still
        // returns true.
        this.partSizes = new LongSparseArray<>();
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = new FileInputStream(indexFile);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] split = line.split("#");
                if (split.length != 2) {
                    continue;
                }
                try {
                    long startPosition = Long.parseLong(split[0]);
                    long partSize = Long.parseLong(split[1]);
                    partSizes.put(startPosition, new AtomicLong(partSize));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns the first part, in ascending key order since LongSparseArray keeps keys sorted,
     * whose range from key to key plus size, both ends included, contains startPosition, or -1.
     * E.g. with 0#1000, positions 0 through 1000 give 0 and 1001 gives -1; the inclusive end lets
     * a request starting where a part ends extend that part.
     */
    public final long findPartStart(long startPosition) {
        long start = -1;
        synchronized (indexLock) {
            if (this.partSizes != null) {
                int size = this.partSizes.size();
                for (int i = 0; i < size; i++) {
                    long key = this.partSizes.keyAt(i);
                    AtomicLong partSize = this.partSizes.valueAt(i);
                    if (partSize != null) {
                        if (startPosition >= key && startPosition <= (key + partSize.get())) {
                            start = key;
                            break;
                        }
                    }
                }
            }
        }
        return start;
    }

    /**
     * The cache path plus .bi.
     */
    public final @NonNull
    File getIndexFile() {
        String filePath = cacheFile.getAbsolutePath();
        filePath += ".bi";
        return new File(filePath);
    }

    /**
     * Carries one copied chunk of one request; run executes on the executor thread and writes it
     * into part files.
     */
    public class DownloadTask implements Runnable {
        public File targetFile;
        public byte[] data;
        public long totalLength;
        public DataSpec dataSpec;
        public LinkedBlockingQueue<DownloadTask> queue;
        /**
         * Set from other threads by the cancel methods and checked once near the start of
         * download.
         */
        public boolean cancelled;

        public DownloadTask(File targetFile, long totalLength, DataSpec dataSpec, byte[] buffer) {
            this.targetFile = targetFile;
            this.totalLength = totalLength;
            this.dataSpec = dataSpec;
            this.data = buffer;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            // With no index loaded sizes cannot be tracked, so the chunk is dropped.
            if (BTCacheUtil.this.partSizes==null){
                return;
            }

            BTCacheUtil.this.writeCount++;
            // In debug builds exceptions escape run; otherwise they are printed and the chunk is
            // lost.
            if (BTVideoPlayer.isDebug) {
                download();
            } else {
                try {
                    download();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public final void download() {
            Logger.d("BTCacheUtil", "position+" + dataSpec.position);
            if (targetFile.exists()) {
                //目标文件已存在，无需再缓存
                removeFromQueue();
                return;
            }

            if (cancelled) {
                removeFromQueue();
                return;
            }

            // partSize record written data
            AtomicLong partSize;
            // receivedSize 记录当前收到多大，直接保存在内存中
            AtomicLong receivedSize;

            // Both entries are created on first use, so the code below can read and add to them;
            // the new zero-size entry also lets findPartStart match this request's own start.
            synchronized (indexLock) {
                partSize = BTCacheUtil.this.partSizes.get(dataSpec.position);
                if (partSize == null) {
                    partSize = new AtomicLong(0);
                    BTCacheUtil.this.partSizes.put(dataSpec.position, partSize);
                }

                receivedSize = BTCacheUtil.this.receivedSizes.get(dataSpec.position);
                if (receivedSize == null) {
                    receivedSize = new AtomicLong(0);
                    BTCacheUtil.this.receivedSizes.put(dataSpec.position, receivedSize);
                }
            }

            // Either this request already has its own part file, or its bytes go to an older part
            // or a new file.
            File partFile = getPartFile(dataSpec.position);
            if (!partFile.exists()) {
                // If only this request's own zero-size entry matches, its part file does not exist
                // yet, so the test below falls to the else branch.
                long partStart = findPartStart(dataSpec.position);
                Logger.d("BTCacheUtil", "writeToIndex+" + partStart);
                AtomicLong partSize2 = BTCacheUtil.this.partSizes.get(partStart);
                if (partStart >= 0 && partSize2 != null && getPartFile(partStart).exists()) {
                    //在原有的缓存文件上继续增量写入超出已保存末尾的数据
                    long loadEndPostion = partStart + partSize2.get();
                    long readEndPositon = dataSpec.position + data.length + receivedSize.get();
                    if (readEndPositon > loadEndPostion) {
                        long available = readEndPositon - loadEndPostion;
                        //有availableSize的数据量没有保存
                        int offset = (int) (data.length - available);
                        int length = (int) available;
                        long position = partSize2.get();
                        boolean succeed = writePart(data, offset, length, partStart, position);
                        if (succeed) {
                            // Bytes are credited to the older part; this request's own entry stays
                            // at 0.
                            partSize2.addAndGet(available);
                        }
                    }
                } else {
                    // First chunk of a new part: the file is created and the whole chunk written
                    // at offset 0.
                    ensureFile(partFile);
                    boolean succeed = writePart(data, 0, data.length, dataSpec.position, 0);
                    if (succeed) {
                        partSize.addAndGet(data.length);
                    }
                }
            } else {
                // Offsets here are relative to the request start; e.g. 4096 written, 4000 received
                // and a 200-byte chunk give end 4200, so the last 104 bytes, from offset 96, go to
                // 4096. If the end does not pass what is written, nothing is written.
                long position = partSize.get();
                long readEnd = receivedSize.get() + data.length;
                if (readEnd > position) {
                    long available = readEnd - position;
                    int offset = (int) (data.length - available);
                    boolean succeed = writePart(data, offset, (int) available, dataSpec.position, position);
                    if (succeed) {
                        partSize.addAndGet(available);
                    }
                }
            }

            // Counted even when nothing was written, since it tracks position in the request's
            // stream.
            receivedSize.addAndGet(data.length);

            synchronized (cacheLock) {
                if (isComplete()) {
                    Logger.d("BTCacheUtil", "download complete!");
                    preallocate(totalLength);

                    int maxIndex;
                    /**
                     * 理论上 dataSpec.postion 都不会重复，所以应该不会 part not exist
                     */
                    if ((maxIndex = mergeParts()) >= 0) {
                        synchronized (indexLock) {
                            if (partSizes != null) {
                                long missingKey = partSizes.keyAt(maxIndex);
                                partSizes.removeAt(maxIndex);
                                if (receivedSizes != null) {
                                    receivedSizes.remove(missingKey);
                                }
                            }
                        }
                    }

                    // This path skips the periodic index write; a completed merge has already
                    // deleted the index.
                    removeFromQueue();
                    return;
                }
            }

            // Saves sizes every 100th task run rather than on every chunk; writeCount is
            // incremented in run.
            if (writeCount % 100 == 0) {
                writeCount = 0;
                writeIndex();
            }
            removeFromQueue();
        }

        /**
         * Called on every exit from download, so a queue only holds tasks that have not finished.
         */
        public final void removeFromQueue() {
            LinkedBlockingQueue<DownloadTask> queue = this.queue;
            if (queue != null) {
                queue.remove(this);
            }
        }

        /**
         * Walks parts in ascending start order, joining overlapping or touching ranges into runs
         * and summing run lengths, and reports completion when the sum equals totalLength. E.g.
         * 0#1000 and 800#500 form one run of 1300; 0#1000 and 1200#300 form runs of 1000 and 300.
         */
        public final boolean isComplete() {
            synchronized (indexLock) {
                if (BTCacheUtil.this.partSizes == null) {
                    return false;
                }

                int size = BTCacheUtil.this.partSizes.size();
                Logger.d("CheckUnbroken", "===================================");

                // The first run starts empty at 0, so a part at 0 extends it and a later first
                // part opens a new run.
                long continueStartPos = 0;
                long continueLength = 0;

                long continueTotal = 0;
                for (int i = 0; i < size; i++) {
                    long startPos = BTCacheUtil.this.partSizes.keyAt(i);
                    long partSize = BTCacheUtil.this.partSizes.valueAt(i).get();
                    long endPos = startPos + partSize;
                    // Parts ending inside the current run add nothing and are skipped.
                    if (continueStartPos + continueLength < endPos) {
                        // A start beyond the run's end opens a new run; a start exactly at the end
                        // continues it, since the test is strictly less than.
                        if (continueStartPos + continueLength < startPos) {
                            //是断点，更新
                            continueTotal += continueLength;
                            continueStartPos = startPos;
                            continueLength = partSize;
                        } else {
                            continueLength = endPos - continueStartPos;
                        }

                        Logger.d("CheckUnbroken", "startPos:" + startPos + " partSize=" + partSize + " endPos:" + endPos + " continueTotal:" + continueLength + " mTotalLength=" + totalLength);
                    }
                }

                Logger.d("CheckUnbroken", "===================================");

                if (continueTotal + continueLength == totalLength) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Copies each part file into the temp file at the part's start, renames the temp file to
         * the target, then deletes parts and index. Returns -1 if the temp file is missing or
         * cannot be opened or partSizes is null, the loop index of the first part with recorded
         * bytes but no file, or -2 after merging. All runs under indexLock, so sizes cannot change
         * mid-merge.
         */
        public final int mergeParts() {
            File tmpFile = getTmpFile();
            if (!tmpFile.exists()) {
                return -1;
            }

            synchronized (indexLock) {
                if (BTCacheUtil.this.partSizes == null)
                    return -1;

                RandomAccessFile raf;
                try {
                    raf = new RandomAccessFile(tmpFile, "rw");
                } catch (FileNotFoundException e) {
                    return -1;
                }

                int size = BTCacheUtil.this.partSizes.size();
                for (int i = 0; i < size; i++) {
                    long pos = BTCacheUtil.this.partSizes.keyAt(i);
                    AtomicLong partSize = BTCacheUtil.this.partSizes.valueAt(i);
                    File partFile = getPartFile(pos);
                    byte[] buffer = new byte[1024 * 1024];
                    int readLen;
                    if (partSize != null && partSize.get() > 0 && !partFile.exists()) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return i;
                    }

                    FileInputStream fis = null;
                    try {
                        // The whole part file is copied in 1 MiB reads; a copy error is printed
                        // and the loop goes on, and overlapping parts just rewrite the same bytes.
                        raf.seek(pos);
                        fis = new FileInputStream(partFile);
                        while ((readLen = fis.read(buffer)) > 0) {
                            raf.write(buffer, 0, readLen);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                tmpFile.renameTo(targetFile);

                // Part files are found again by recomputing their names from the index keys.
                for (int i = 0; i < size; i++) {
                    long pos = BTCacheUtil.this.partSizes.keyAt(i);
                    File partFile = getPartFile(pos);
                    if (partFile.exists()) {
                        try {
                            partFile.delete();
                        } catch (Exception e) {
                        }
                    }
                }

                File indexFile = getIndexFile();
                if (indexFile.exists()) {
                    try {
                        indexFile.delete();
                    } catch (Exception e) {
                    }
                }
                return -2;
            }
        }

        public void setQueue(LinkedBlockingQueue<DownloadTask> queue) {
            this.queue = queue;
        }
    }
}
