/*
 * Draws the thumbnails of an IImageList as a vertically scrolling grid and reports taps, long
 * presses, D-pad moves and the scroll position to a Listener. The view keeps a scroll offset and a
 * column count computed from its width. ImageBlockManager paints rows of thumbnails through
 * drawAdapter and is told which rows are visible. onDraw paints those rows and then the per-item
 * marks and the pressed frame on top. setImageList and setLoader must come before start, and the
 * block manager is made only once the view is running and has a width, either in start or at the
 * next layout; stop recycles the manager and its shared cell bitmap.
 */
package com.dw.btime.mediapicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dw.btime.tv.R;

/**
 * The thumbnails of an image list in rows, scrolled up and down. The thumbnails are drawn into
 * row tiles by ImageBlockManager; the marks of picked, posted and video items are drawn over them.
 * A tap, or the D-pad centre on the item it moved to, picks an item; a long press or MENU opens
 * it large.
 */
public class GridViewSpecial extends View {

    public interface Listener {
        void onImageClicked(int index);

        void onImageTapped(int index);

        boolean isSelected(IImage image);

        boolean atCloud(IImage image);

        void onLargeView(int index);

        void onLayoutComplete(boolean changed);

        /** scrollPercent: 0 at the top, 1 at the bottom. */
        void onScroll(float scrollPercent);
    }

    /** The size of a cell and the spaces around cells; startOffset is the left margin of a row. */
    public static class GridSpec {
        public int cellWidth;
        public int cellHeight;
        public int spacing;
        public int startOffset;
        public Rect padding = new Rect();
    }

    private final Handler handler = new Handler();
    private final GridSpec spec = new GridSpec();
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Drawable checkedMark;
    private final Drawable uncheckedMark;
    private final Drawable cloudMark;
    private final Drawable videoMark;
    private Listener listener;
    private IImageList imageList;
    private ImageLoader loader;
    private ImageBlockManager blockManager;
    /**
     * One cell-sized bitmap handed to the block manager, kept across managers and recycled only by
     * stop.
     */
    private Bitmap cellOverlay;
    private boolean running;
    /**
     * At least 1, so the row and index divisions never divide by zero.
     */
    private int columns = 1;
    /**
     * Pixels scrolled from the top, kept within 0..maxScroll by scrollTo.
     */
    private int scrollY;
    /**
     * The D-pad position, -1 until the first key move.
     */
    private int pressedIndex = -1;

    /**
     * Given to the block manager together with the handler, so it can ask for a redraw.
     */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    private final ImageBlockManager.DrawAdapter drawAdapter = new ImageBlockManager.DrawAdapter() {
        @Override
        public void drawImage(Canvas canvas, IImage image, Bitmap b, int offsetX, int offsetY, int width, int height) {
            if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0) {
                return;
            }
            // fill the cell, cutting the overflow evenly
            float scale = Math.max((float) width / b.getWidth(), (float) height / b.getHeight());
            // The larger scale covers the cell: a 200x100 bitmap in a 100x100 cell scales by 1 and
            // is shifted left by 50, then clipped.
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(offsetX + (width - b.getWidth() * scale) / 2f, offsetY + (height - b.getHeight() * scale) / 2f);
            // restore undoes the clip, so the next cell is not limited to this one.
            canvas.save();
            canvas.clipRect(offsetX, offsetY, offsetX + width, offsetY + height);
            canvas.drawBitmap(b, matrix, paint);
            canvas.restore();
        }
    };

    public GridViewSpecial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        spec.cellWidth = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_w);
        spec.cellHeight = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_h);
        spec.spacing = getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_spacing);
        checkedMark = getResources().getDrawable(R.drawable.ic_picker_checked);
        uncheckedMark = getResources().getDrawable(R.drawable.ic_picker_unchecked);
        cloudMark = getResources().getDrawable(R.drawable.ic_picker_at_cloud);
        videoMark = getResources().getDrawable(R.drawable.ic_video_overlay);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down makes onTouchEvent return true, so the view keeps receiving
                // the gesture's later events.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = indexAt(e.getX(), e.getY());
                if (index >= 0 && listener != null) {
                    listener.onImageTapped(index);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = indexAt(e.getX(), e.getY());
                if (index >= 0 && listener != null) {
                    listener.onLargeView(index);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the last point minus the new one, so dragging up scrolls down;
                // scrollTo clamps the result.
                scrollTo((int) (scrollY + distanceY));
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setImageList(IImageList list) {
        imageList = list;
    }

    public void setLoader(ImageLoader loader) {
        this.loader = loader;
    }

    /** Shows the list; the tiles are made once the view has its size. */
    public void start() {
        running = true;
        // A new list starts at the top with nothing pressed; if the view has no width yet, the
        // manager is made at the next layout.
        scrollY = 0;
        pressedIndex = -1;
        makeBlockManager();
        invalidate();
    }

    public void stop() {
        running = false;
        if (loader != null) {
            // requests of these tiles are not wanted by the next ones
            loader.clearQueue();
        }
        if (blockManager != null) {
            blockManager.recycle();
            blockManager = null;
        }
        if (cellOverlay != null) {
            cellOverlay.recycle();
            cellOverlay = null;
        }
    }

    /** The item shown pressed (the D-pad's place), -1 for none. */
    public void setPressedIndex(int index) {
        pressedIndex = index;
        // A D-pad move scrolls the pressed row into view, while -1 only clears the frame.
        if (index >= 0) {
            scrollToIndex(index);
        }
        invalidate();
    }

    private int rowHeight() {
        return spec.cellHeight + spec.spacing;
    }

    private int count() {
        return imageList != null ? imageList.getCount() : 0;
    }

    private int rowCount() {
        // Ceiling division: 10 items in 4 columns make 3 rows.
        return (count() + columns - 1) / columns;
    }

    private int maxScroll() {
        // The content height is the rows plus one spacing at the top: 3 rows of 110 plus 10 in a
        // view 200 high give 140.
        return Math.max(0, rowCount() * rowHeight() + spec.spacing - getHeight());
    }

    private void makeBlockManager() {
        // Before layout the width is 0, and onLayout calls this again.
        if (!running || imageList == null || loader == null || getWidth() <= 0) {
            return;
        }
        // With width 500, cells of 100 and spacing of 10, (500 - 10) / 110 gives 4 columns, and
        // the start offset (500 - 440 + 10) / 2 = 35 centres them.
        columns = Math.max(1, (getWidth() - spec.spacing) / (spec.cellWidth + spec.spacing));
        spec.startOffset = (getWidth() - columns * (spec.cellWidth + spec.spacing) + spec.spacing) / 2;
        // A manager with the same spec, columns and width is kept, so a layout pass without a size
        // change does not reload tiles.
        if (blockManager != null && blockManager.matchesLayout(spec, columns, getWidth(), 1)) {
            return;
        }
        if (blockManager != null) {
            // Queued loads belong to the old manager's tiles, so the queue is cleared before that
            // manager is recycled.
            loader.clearQueue();
            blockManager.recycle();
        }
        if (cellOverlay == null) {
            cellOverlay = Bitmap.createBitmap(spec.cellWidth, spec.cellHeight, Bitmap.Config.ARGB_8888);
        }
        blockManager = new ImageBlockManager(handler, redraw, imageList, loader, drawAdapter, spec, columns,
                getWidth(), cellOverlay, 1);
        updateVisibleRange();
    }

    private void updateVisibleRange() {
        if (blockManager != null && getHeight() > 0) {
            // last is exclusive, one past the last partly visible row, and capped at the row
            // count.
            int first = scrollY / rowHeight();
            int last = Math.min(rowCount(), (scrollY + getHeight()) / rowHeight() + 1);
            blockManager.setVisibleRange(first, last);
        }
    }

    private void scrollTo(int y) {
        int newScroll = Math.max(0, Math.min(y, maxScroll()));
        if (newScroll != scrollY) {
            scrollY = newScroll;
            updateVisibleRange();
            if (listener != null) {
                // Reported as a fraction, which is 0 when there is nothing to scroll.
                listener.onScroll(maxScroll() == 0 ? 0 : (float) scrollY / maxScroll());
            }
            invalidate();
        }
    }

    private void scrollToIndex(int index) {
        // Scrolls only as far as needed: up to the row's top, or down until the row's bottom meets
        // the view's bottom.
        int top = (index / columns) * rowHeight();
        if (top < scrollY) {
            scrollTo(top);
        } else if (top + rowHeight() > scrollY + getHeight()) {
            scrollTo(top + rowHeight() - getHeight());
        }
    }

    /** The item under a point of the view, or -1. */
    private int indexAt(float x, float y) {
        // The gap below and to the right of a cell both map to that cell. x is checked against the
        // offset directly because the cast truncates a small negative column to 0.
        int col = (int) ((x - spec.startOffset) / (spec.cellWidth + spec.spacing));
        int row = (int) ((y + scrollY - spec.spacing) / rowHeight());
        if (x < spec.startOffset || col >= columns || row < 0) {
            return -1;
        }
        int index = row * columns + col;
        return index < count() ? index : -1;
    }

    private Rect cellRect(int index) {
        int left = spec.startOffset + (index % columns) * (spec.cellWidth + spec.spacing);
        // Uses the same layout as indexAt, in view coordinates: one spacing above the first row,
        // shifted up by the scroll.
        int top = (index / columns) * rowHeight() + spec.spacing - scrollY;
        return new Rect(left, top, left + spec.cellWidth, top + spec.cellHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        makeBlockManager();
        updateVisibleRange();
        if (listener != null) {
            listener.onLayoutComplete(changed);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blockManager == null) {
            return;
        }
        int first = scrollY / rowHeight();
        int last = Math.min(rowCount(), (scrollY + getHeight()) / rowHeight() + 1);
        for (int row = first; row < last; row++) {
            // the manager lays row tiles side by side; each is moved to its place under the others
            canvas.save();
            // For row 2 with width 500, row height 110 and scroll 150, the canvas moves left by
            // 1000 and down by 70.
            canvas.translate(-row * getWidth(), row * rowHeight() - scrollY);
            blockManager.drawHorizontalBlocks(canvas, getWidth(), rowHeight(), row * getWidth());
            canvas.restore();
        }
        // Marks are drawn after all tiles so they sit on top, and only items in the visible rows
        // are visited.
        for (int i = first * columns; i < Math.min(count(), last * columns); i++) {
            IImage image = imageList.getImageAt(i);
            if (image == null) {
                continue;
            }
            Rect r = cellRect(i);
            if (image instanceof VideoObject) {
                drawCentered(canvas, videoMark, r);
            }
            if (listener != null && listener.atCloud(image)) {
                // The cloud mark goes at the bottom left, the pick mark at the top right and the
                // video mark in the centre.
                drawCorner(canvas, cloudMark, r.left, r.bottom - cloudMark.getIntrinsicHeight());
            }
            Drawable mark = listener != null && listener.isSelected(image) ? checkedMark : uncheckedMark;
            drawCorner(canvas, mark, r.right - mark.getIntrinsicWidth(), r.top);
            if (i == pressedIndex) {
                paint.setStyle(Paint.Style.STROKE);
                // The frame is as wide as the spacing, or 2 pixels when there is no spacing.
                paint.setStrokeWidth(spec.spacing > 0 ? spec.spacing : 2);
                paint.setColor(0xff33b5e5);
                canvas.drawRect(r, paint);
            }
        }
    }

    private static void drawCorner(Canvas canvas, Drawable d, int left, int top) {
        d.setBounds(left, top, left + d.getIntrinsicWidth(), top + d.getIntrinsicHeight());
        d.draw(canvas);
    }

    private static void drawCentered(Canvas canvas, Drawable d, Rect r) {
        int left = r.centerX() - d.getIntrinsicWidth() / 2;
        int top = r.centerY() - d.getIntrinsicHeight() / 2;
        drawCorner(canvas, d, left, top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view's own handling runs only when the gesture detector did not take the event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With nothing pressed, moves are counted from item 0 and then overridden below.
        int index = pressedIndex < 0 ? 0 : pressedIndex;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                index--;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                index++;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                index -= columns;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                index += columns;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Centre and Enter act only on an item that is already pressed, so the first
                // useful key is a direction.
                if (pressedIndex >= 0 && listener != null) {
                    listener.onImageClicked(pressedIndex);
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (pressedIndex >= 0 && listener != null) {
                    listener.onLargeView(pressedIndex);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
        if (pressedIndex < 0) {
            // the first move shows the first item
            index = 0;
        }
        // A move off either end passes the key to the superclass: from index 8 of 10 items in 4
        // columns, DOWN gives 12, which is out of range.
        if (index < 0 || index >= count()) {
            return super.onKeyDown(keyCode, event);
        }
        setPressedIndex(index);
        return true;
    }
}
