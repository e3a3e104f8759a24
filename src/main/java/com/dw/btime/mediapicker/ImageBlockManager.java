/*
 * Caches the thumbnail grid as tiles. Each ImageBlock is one bitmap holding blockSize consecutive
 * images laid along one strip, stored in a HashMap keyed by block number and capped at 25 entries.
 * setVisibleRange calls refresh, which first clears the bits of requests the loader dropped and
 * then prefetches visible blocks and their neighbours, throttled by the shared pendingLoads
 * counter between a low mark of 3 and a high mark of 6. Loader results are posted to the handler,
 * and onImageLoaded paints the cell into its tile, updates the masks and continues prefetching.
 * drawVerticalBlocks and drawHorizontalBlocks copy cached tiles onto the view canvas and draw
 * placeholders for blocks that are not cached.
 */
package com.dw.btime.mediapicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import java.util.HashMap;

/**
 * Image index i belongs to block i / blockSize at bit i % blockSize of that block's masks.
 */
class ImageBlockManager
{
    /**
     * A single cell-sized bitmap built by initPlaceholder and drawn for every cell whose image is
     * not loaded yet; recycle() frees it.
     */
    private Bitmap placeholder;
    /**
     * Drawn over every cell, both inside the placeholder and over each loaded image.
     */
    private final Bitmap overlay;
    private final IImageList imageList;
    private final ImageLoader imageLoader;
    /**
     * Maps block number to its tile; obtainBlock keeps the size at 25 or fewer by recycling tiles
     * once that cap is reached.
     */
    private final HashMap<Integer, ImageBlock> blocks;
    private final DrawAdapter drawAdapter;
    // Size of one block in pixels.
    private final int blockWidth;
    /**
     * With orientation 0 a tile is (spacing + cellWidth) wide by size high and its cells run down
     * the y axis; otherwise it is size wide by (spacing + cellHeight) high and its cells run along
     * x.
     */
    private final int blockHeight;

    private final Handler handler;
    private final Runnable onBlockLoaded;

    private final GridViewSpecial.GridSpec gridLayout;
    private final int blockSize;
    private final int imageCount;
    private final int blockCount;
    // 0 means vertical, anything else horizontal.
    private int orientation = 0;

    /**
     * The visible window is half-open: firstVisible is included, lastVisible is not, as the loops
     * and isVisible show.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;

    /**
     * Number of requests handed to the loader that have not yet finished, been cleared or been
     * cancelled; fillBlock's count raises it, and onImageLoaded, clearPending and cancelPending
     * lower it.
     */
    int pendingLoads;
    /**
     * Left at alpha 0 after initPlaceholder, so the tile-sized rectangles drawn with it use that
     * alpha.
     */
    Paint paint;

    public interface DrawAdapter
    {
        /**
         * Receives the tile's canvas and the padded rectangle of one cell; b is the loaded bitmap,
         * which may be null and is recycled right after this returns.
         */
        void drawImage(Canvas canvas, IImage image, Bitmap b, int offsetX, int offsetY, int width, int height);
    }

    /**
     * size is the tile's length along its strip; the image count is read once here, so blockCount
     * and countInBlock reflect the list as it was at construction.
     */
    ImageBlockManager(Handler handler, Runnable onBlockLoaded,
            IImageList imageList, ImageLoader loader,
            DrawAdapter adapter, GridViewSpecial.GridSpec layout,
            int blockSize, int size, Bitmap overlay, int orientation)
    {
        this.handler = handler;
        this.onBlockLoaded = onBlockLoaded;

        this.imageList = imageList;
        this.imageLoader = loader;
        this.drawAdapter = adapter;
        this.gridLayout = layout;
        this.blockSize = blockSize;
        this.overlay = overlay;

        imageCount = imageList.getCount();
        // Rounds up: 53 images with blockSize 10 gives (53 + 9) / 10 = 6 blocks, the last holding
        // 3.
        blockCount = (imageCount + this.blockSize - 1) / this.blockSize;
        blocks = new HashMap<Integer, ImageBlock>();
        pendingLoads = 0;

        this.orientation = orientation;
        if (this.orientation == 0) {
            blockWidth = gridLayout.spacing + gridLayout.cellWidth;
            blockHeight = size;
        } else {
            blockWidth = size;
            blockHeight = gridLayout.spacing + gridLayout.cellHeight;
        }

        // Must run after gridLayout and overlay are assigned, since the placeholder is sized and
        // drawn from them.
        initPlaceholder();
    }

    /**
     * True when this manager's tile geometry equals the requested one. size is compared with
     * blockHeight for orientation 0 and with blockWidth otherwise, matching how the constructor
     * assigned it.
     */
    public boolean matchesLayout(GridViewSpecial.GridSpec layout,
            int blockSize, int size, int orientation)
    {
        return (this.blockSize == blockSize)
                && (this.orientation == orientation)
                && ((this.orientation == 0
                        ? this.blockHeight == size
                        : this.blockWidth == size))
                && (layout.cellHeight == gridLayout.cellHeight)
                && (layout.cellWidth == gridLayout.cellWidth)
                && (layout.spacing == gridLayout.spacing)
                && (layout.startOffset == gridLayout.startOffset)
                && (layout.padding.equals(gridLayout.padding));
    }

    public void setVisibleRange(int first, int last)
    {
        // An unchanged range does nothing, so repeated calls with the same window cost no work.
        if (first != firstVisible || last != lastVisible) {
            firstVisible = first;
            lastVisible = last;
            refresh();
        }
    }

    /**
     * Cleared requests are released first so that pendingLoads and the pending bits are current
     * before prefetchBlocks checks the water marks and loadImages computes what is still to
     * request.
     */
    private void refresh()
    {
        releaseCleared();
        prefetchBlocks();
    }

    private void releaseCleared()
    {
        // Each returned index is split into block and slot; for example index 23 with blockSize 10
        // gives block 2, slot 3.
        for (int index : imageLoader.clearQueue()) {
            int blockNumber = index / blockSize;
            int block_offset = index - blockNumber * blockSize;
            ImageBlock block = blocks.get(blockNumber);
            Util.Assert(block != null);
            block.clearPending(block_offset);
        }
    }

    // Try to fetch all the images that are currently visible (or about to
    // be visible), but don't do too much work, and don't keep too much
    // around.
    private void prefetchBlocks()
    {
        // Same cap as obtainBlock uses for the cache size.
        final int cap = 25;  // max number of blocks cached at a time
        final int low_water = 3;

        // With 3 or more loads outstanding, no new work is issued; prefetching resumes from
        // onImageLoaded as loads complete.
        if (pendingLoads >= low_water) {
            return;
        }

        // Load all the visible blocks.
        for (int i = firstVisible; i < lastVisible; i++) {
            if (loadBlock(i)) {
                return;
            }
        }

        // Load some of the block before and after the current window.
        int extra = (cap - (lastVisible - firstVisible)) / 2;
        for (int i = 1; i <= extra; i++) {
            int after = lastVisible - 1 + i;
            int before = firstVisible - i;

            // Neighbours are tried nearest first, the block after before the block before. The
            // loop ends early once both sides run off the ends of the list.
            if ((after >= blockCount && before < 0)
                    || (after < blockCount && loadBlock(after))
                    || (before >= 0 && loadBlock(before))) {
                return;
            }
        }
    }

    /**
     * Adds the loads the block just issued and returns true at 6 or more. A single block can issue
     * up to blockSize loads, so the counter can pass 6.
     */
    private boolean loadBlock(int blockIndex)
    {
        final int high_water = 6;

        pendingLoads += fillBlock(blockIndex);
        return pendingLoads >= high_water;
    }

    /**
     * Returns the number of requests newly issued for the block, or 0 when no tile could be
     * obtained.
     */
    private int fillBlock(int blockNumber)
    {
        Util.Assert(blockNumber >= 0 && blockNumber < blockCount);
        ImageBlock block = blocks.get(blockNumber);

        if (block == null) {
            block = obtainBlock();
            if (block == null) {
                return 0;  // no block available
            }
            block.setBlockIndex(blockNumber);
            // A recycled tile still carries the previous block's loaded bits and pixels. Clearing
            // the bits makes draw cover every cell with the placeholder until the new images
            // arrive. pendingMask is already 0, because only tiles without pending loads are
            // recycled and new tiles start at 0.
            block.clearLoaded();
            blocks.put(blockNumber, block);
        }
        return block.loadImages();
    }

    // Obtain an ImageBlock object to hold new content.  If we haven't
    // used up our quota, allocate a new one.  Otherwise recycle the
    // farthest ImageBlock outside the visible area of the screen whose
    // content isn't still being loaded.
    private ImageBlock obtainBlock()
    {
        ImageBlock block = null;
        final int cap = 25;  // max number of blocks cached at a time
        // Below the cap a fresh tile is allocated; on OutOfMemoryError null is returned and
        // fillBlock reports 0 loads.
        if (blocks.size() < cap) {
            // Try allocating space for a new block; on OutOfMemoryError
            // return null.
            try {
                block = new ImageBlock();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                block = null;
            }
        } else {
            // Free the farthest invisible block that isn't being loaded.
            // If there is none, return null.
            int maxex = -1;
            // Distance outside the window: after it, idx - lastVisible + 1, so the first block
            // past the window scores 1; before it, firstVisible - idx. With a window of [4, 8),
            // block 10 and block 1 both score 3, and the strict > keeps whichever the map iterates
            // first.
            int dist = -1;

            for (Integer idx : blocks.keySet()) {
                ImageBlock ib = blocks.get(idx);
                if (ib.hasPending()) {
                    continue;
                }
                int d;
                if (idx >= lastVisible) {
                    d = idx - lastVisible + 1;
                } else if (idx < firstVisible) {
                    d = firstVisible - idx;
                } else {
                    continue;
                }
                if (d > dist) {
                    maxex = idx;
                    dist = d;
                }
            }
            // If every tile is visible or pending, maxex stays -1, the removal finds nothing and
            // null is returned. A removed tile's bitmap is reused, not released.
            block = blocks.remove(maxex);
        }

        return block;
    }

    // If the image's block is cached, mark the image as not loaded so
    // that it is fetched again.
    public void invalidateImage(int index)
    {
        // Same index-to-slot split as releaseCleared. Only the loaded bit is cleared, so an
        // in-flight request is not duplicated. refresh re-requests the image only if the block
        // falls inside the prefetch range and the water marks allow it.
        int blockNumber = index / blockSize;
        int block_offset = index - blockNumber * blockSize;
        ImageBlock block = blocks.get(blockNumber);
        if (block != null) {
            int mask = 1 << block_offset;
            if ((block.loadedMask & mask) != 0) {
                block.loadedMask &= ~mask;
            }
            refresh();
        }
    }

    // Release all associated storage.
    public void recycle()
    {
        for (ImageBlock b : blocks.values()) {
            b.release();
        }
        blocks.clear();
        placeholder.recycle();
    }

    public void drawVerticalBlocks(Canvas canvas, int width, int height,
            int scroll)
    {
        // Java division truncates toward zero, so the negative branch rounds down instead: scroll
        // -10 with blockHeight 100 gives -109 / 100 = -1, starting one row above zero at y = -100.
        int start_row = scroll < 0
                ? (scroll - blockHeight + 1) / blockHeight
                : scroll / blockHeight;

        // y is in the same coordinate space as scroll. Blocks past the last one get placeholders
        // with a non-positive cell count, so only their background rectangle is drawn.
        for (int y = start_row * blockHeight; y < scroll + height;
                y += blockHeight, start_row++) {
            ImageBlock block = blocks.get(start_row);
            if (block != null) {
                block.draw(canvas, 0, y);
            } else {
                drawPlaceholder(canvas, 0, y, start_row);
            }
        }
    }

    public void drawHorizontalBlocks(Canvas canvas, int width, int height,
            int scroll)
    {
        int start_col = scroll < 0
                ? (scroll - blockWidth + 1) / blockWidth
                : scroll / blockWidth;

        for (int x = start_col * blockWidth; x < scroll + width;
                x += blockWidth, start_col++) {
            ImageBlock block = blocks.get(start_col);
            if (block != null) {
                block.draw(canvas, x, 0);
            } else {
                drawPlaceholder(canvas, x, 0, start_col);
            }
        }
    }

    /**
     * For the last partial block, 53 images with blockSize 10 gives block 5 a count of min(10, 53
     * - 50) = 3.
     */
    private int countInBlock(int blockNumber)
    {
        return Math.min(blockSize, imageCount - blockSize * blockNumber);
    }

    private void drawPlaceholder(Canvas canvas, int left, int top,
            int blockNumber)
    {
        // Draw tile the size of the entire block.
        canvas.drawRect(left, top, left + blockWidth, top + blockHeight, paint);

        // Draw the individual thumbnails.
        int count = countInBlock(blockNumber);
        int start_x;
        int start_y;

        // Uses the same per-cell offsets as onImageLoaded, so each placeholder lands exactly where
        // its image will be drawn.
        if (orientation == 0) {
            start_x = left + gridLayout.spacing;
            start_y = top + gridLayout.startOffset;
        } else {
            start_x = left + gridLayout.startOffset;
            start_y = top + gridLayout.spacing;
        }

        for (int i = 0; i < count; i++) {
            canvas.drawBitmap(placeholder, start_x, start_y, null);
            if (orientation == 0) {
                start_y += gridLayout.cellHeight + gridLayout.spacing;
            } else {
                start_x += gridLayout.cellWidth + gridLayout.spacing;
            }
        }
    }

    // Create an image to use as a placeholder for a given grid cell that
    // isn't yet loaded.
    private void initPlaceholder()
    {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd5d4d4);
        paint.setAlpha(0);
        placeholder = Bitmap.createBitmap(gridLayout.cellWidth,
                                          gridLayout.cellHeight,
                                          Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(placeholder);
        c.drawPaint(paint);
        c.drawBitmap(overlay, 0.0f, 0.0f, null);
        paint.setAlpha(255);
        c.drawRect(new Rect(gridLayout.padding.left, gridLayout.padding.top,
                    gridLayout.cellWidth - gridLayout.padding.right,
                    gridLayout.cellHeight - gridLayout.padding.bottom),
                    paint);
        paint.setAlpha(0);
    }

    // An ImageBlock is a cached tile of bitmaps, containing the
    // full content of a block of images as they should appear on the
    // screen.  Each block contains blockSize images.
    class ImageBlock
    {
        private Bitmap bitmap;
        private final Canvas canvas;
        private int blockIndex;
        /**
         * The two masks never share a bit: a bit moves from pending to loaded in onImageLoaded,
         * and both asserts there check it.
         */
        private int loadedMask;  // set bit if image loaded (but not pending)
        private int pendingMask;  // set bit if image load is pending

        public ImageBlock()
        {
            bitmap = Bitmap.createBitmap(blockWidth, blockHeight,
                                      Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            // Start every new block fully transparent.
            bitmap.eraseColor(0x00000000);
            // -1 marks a tile with no block assigned; loadImages asserts it has been set.
            blockIndex = -1;
        }

        public void setBlockIndex(int blockNumber)
        {
            this.blockIndex = blockNumber;
        }

        public void clearLoaded()
        {
            loadedMask = 0;
        }

        /**
         * Nulling bitmap makes any callback that arrives later return at once in onImageLoaded.
         */
        public void release()
        {
            cancelPending();
            bitmap.recycle();
            bitmap = null;
        }

        private boolean isVisible()
        {
            return blockIndex >= firstVisible && blockIndex < lastVisible;
        }

        public int loadImages()
        {
            Util.Assert(blockIndex != -1);
            int count = countInBlock(blockIndex);
            int todo = ((1 << count) - 1) & ~(loadedMask | pendingMask);
            int pending = 0;

            if (todo != 0) {
                int index = blockSize * blockIndex;
                for (int idx = 0; idx < count; idx++) {
                    if ((todo & 1 << idx) != 0) {
                        int ii = index + idx;
                        final IImage image = imageList.getImageAt(ii);
                        if (image != null) {
                            int width = gridLayout.cellWidth - gridLayout.padding.left
                                    - gridLayout.padding.right;
                            int height = gridLayout.cellHeight - gridLayout.padding.top
                                    - gridLayout.padding.bottom;
                            // The expected size is the cell minus its padding, the same area
                            // drawCell hands to the adapter.
                            image.setExpectWidth(width);
                            image.setExpectHeight(height);
                            final int slot = idx;
                            ImageLoader.LoadedCallback cb =
                                    new ImageLoader.LoadedCallback() {
                                        @Override
                                        public void run(
                                                final Bitmap loadedBitmap) {
                                            // Posting moves onImageLoaded onto the handler's
                                            // thread, where the drawing and the mask and counter
                                            // updates take place.
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            onImageLoaded(image, loadedBitmap, slot);
                                                        }
                                                    });
                                        }
                                    };
                            imageLoader.getBitmap(image, cb, ii);
                            // Marked pending only after the request is issued, so the same slot is
                            // not requested again until it completes or is cleared.
                            pendingMask |= 1 << idx;
                            ++pending;
                        }
                    }
                }
            }
            return pending;
        }

        public boolean hasPending()
        {
            return pendingMask != 0;
        }

        /**
         * Computes the cell origin inside the tile. For example, with orientation 0, startOffset
         * 4, cellHeight 100, spacing 2 and slot 3, start_y = 4 + 102 * 3 = 310.
         */
        private void onImageLoaded(IImage image, Bitmap loadedBitmap, int slot)
        {
            if (bitmap == null) {
                return;
            }

            int start_x;
            int start_y;
            int spacing = gridLayout.spacing;
            int offset = gridLayout.startOffset;

            if (orientation == 0) {
                start_x = spacing;
                start_y = offset + (gridLayout.cellHeight + spacing) * slot;
            } else {
                start_x = offset + (gridLayout.cellWidth + spacing) * slot;
                start_y = spacing;
            }

            drawCell(image, loadedBitmap, start_x, start_y);
            // The loaded bitmap is recycled once it has been drawn, so the adapter must copy what
            // it needs during drawImage.
            if (loadedBitmap != null) {
                loadedBitmap.recycle();
            }

            final int mask = 1 << slot;
            Util.Assert((loadedMask & mask) == 0);
            Util.Assert((pendingMask & mask) != 0);

            pendingMask &= ~mask;
            loadedMask |= mask;
            pendingLoads--;

            // The owner is notified only for visible blocks. Prefetching always continues, because
            // a load slot has just been freed.
            if (isVisible()) {
                onBlockLoaded.run();
            }
            prefetchBlocks();
        }

        /**
         * The image goes inside the padding, and the overlay is then drawn over the full cell at
         * its origin.
         */
        private void drawCell(IImage image,
                                Bitmap loadedBitmap,
                                int left,
                                int top)
        {
            drawAdapter.drawImage(canvas, image, loadedBitmap,
                                  left + gridLayout.padding.left,
                                  top + gridLayout.padding.top,
                                  gridLayout.cellWidth - gridLayout.padding.left - gridLayout.padding.right,
                                  gridLayout.cellHeight - gridLayout.padding.top - gridLayout.padding.bottom);
            canvas.drawBitmap(overlay, left, top, null);
        }

        /**
         * A full block copies the whole tile. A partial block copies only the span its cells
         * cover; for example, with count 3 and orientation 0 that is startOffset + 3 * (cellHeight
         * + spacing) high.
         */
        public void draw(Canvas canvas, int blockOffsetX, int blockOffsetY)
        {
            Rect r;
            Rect dr;
            int count = countInBlock(blockIndex);
            if (count == blockSize) {
                canvas.drawBitmap(bitmap, blockOffsetX, blockOffsetY, null);
            } else {
                canvas.drawRect(blockOffsetX, blockOffsetY,
                        blockOffsetX + blockWidth, blockOffsetY + blockHeight, paint);
                if (orientation == 0) {
                    int y = gridLayout.startOffset + (gridLayout.cellHeight
                            + gridLayout.spacing) * count;
                    r = new Rect(0, 0, blockWidth, y);
                } else {
                    int x = gridLayout.startOffset + (gridLayout.cellWidth
                            + gridLayout.spacing) * count;
                    r = new Rect(0, 0, x, blockHeight);
                }
                dr = new Rect(r);
                dr.offset(blockOffsetX, blockOffsetY);
                canvas.drawBitmap(bitmap, r, dr, null);
            }

            // Only loaded bits are excluded here, so cells still pending also get the placeholder.
            int todo = ((1 << count) - 1) & ~loadedMask;

            if (todo != 0) {
                // The tile has not fully loaded -- fill in the pieces that
                // are still missing
                int subX;
                int subY;
                if (orientation == 0) {
                    subX = blockOffsetX + gridLayout.spacing;
                    subY = blockOffsetY + gridLayout.startOffset;
                } else {
                    subX = blockOffsetX + gridLayout.startOffset;
                    subY = blockOffsetY + gridLayout.spacing;
                }
                for (int i = 0; i < count; i++) {
                    if ((todo & 1 << i) != 0) {
                        canvas.drawBitmap(placeholder, subX, subY, null);
                    }
                    if (orientation == 0) {
                        subY += gridLayout.cellHeight + gridLayout.spacing;
                    } else {
                        subX += gridLayout.cellWidth + gridLayout.spacing;
                    }
                }
            }
        }

        /**
         * Used for requests the loader dropped; the loaded bit stays clear, so the next loadImages
         * requests the image again.
         */
        public void clearPending(int blockOffset)
        {
            final int mask = 1 << blockOffset;
            Util.Assert((pendingMask & mask) != 0);
            pendingMask &= ~mask;
            pendingLoads--;
        }

        // Cancel all pending requests for information on this block.
        private void cancelPending()
        {
            for (int idx = 0; idx < blockSize; idx++) {
                final int mask = 1 << idx;
                if ((pendingMask & mask) != 0) {
                    int ii = blockIndex * blockSize + idx;
                    IImage image = imageList.getImageAt(ii);
                    if (imageLoader.cancel(image)) {
                        pendingMask &= ~mask;
                        pendingLoads--;
                    }
                }
            }
        }
    }
}
