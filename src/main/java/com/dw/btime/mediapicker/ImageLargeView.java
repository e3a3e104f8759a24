/*
 * Shows the images of a list one at a time as a horizontal pager. Dragging slides the neighbouring
 * pages in, releasing either animates to the neighbour or springs back, and pinch or double tap
 * zooms the current page. Touch events go to a gesture detector whose listener calls drag,
 * dragEnd, the multiTouch methods and toggleZoom. Those methods change the shared state, scrollX
 * and direction fields, or the current slot's user matrix. start sets up a cache of three slots
 * and asks the loader for images; setImageList supplies the list and count it reads. onDraw
 * advances any running slide, commits the pending page when the slide ends, and then draws the
 * visible slots, playing GIF entries frame by frame.
 */
package com.dw.btime.mediapicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dw.btime.tv.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import com.dw.btime.mediapicker.unnamed.ImageLoadCallback;
import com.dw.btime.mediapicker.unnamed.ImageLoadRequest;
import com.dw.btime.mediapicker.unnamed.ImageLoader;

public class ImageLargeView extends View {
    /**
     * Offsets from the requested position that the load callback hands to the loader, listing the
     * current page, then the next, then the previous.
     */
    private static final int[] PRIORITY_OFFSETS = new int[]{0, 1, -1};
    /**
     * Filtered paint that drawFrame uses for every still bitmap and movie frame, not only for
     * video entries.
     */
    private final Paint videoPaint;
    /**
     * One request object, passed to every load call.
     */
    private final ImageLoadRequest request = new ImageLoadRequest();
    /**
     * Reused by drawOverlay on each frame, so drawing allocates no new rectangles.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    /**
     * Wraps invalidate so that movie code can run it inline to ask for the next frame while its
     * slot is visible.
     */
    private final Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            ImageLargeView.this.invalidate();
        }
    };
    /**
     * Scratch array shared by every slot's getMatrixValue; each read overwrites it, so a value
     * must be used before the next read.
     */
    private final float[] matrixValues = new float[9];
    private Paint background;
    /**
     * Starts as an empty list so that count and lookups work before setImageList; stop sets it to
     * null.
     */
    private IImageList imageList = ImageManager.makeEmptyImageList();
    /**
     * Count cached by setImageList; positions are clamped to, or asserted within, 0 to imageCount
     * - 1.
     */
    private int imageCount;
    private ImageLoader loader;
    private SlotCache slots;
    /**
     * -1 means no page change is pending; dragEnd sets it when a slide toward a neighbour starts,
     * and onDraw consumes it when that slide finishes.
     */
    private int pendingPosition = -1;
    /**
     * Pixels between adjacent pages; one page step is getWidth() + gap.
     */
    private int gap;
    /**
     * Distance a drag must reverse past anchor before drag flips direction.
     */
    private int touchSlop;
    /**
     * Holds 0 idle, 1 panning a zoomed image (set by drag), 2 sliding between pages, 3 pinch
     * zooming, or 5 animating.
     */
    private int state = 0;
    private static final int IDLE = 0;
    private static final int SCROLL_SLIDE = 2;
    private static final int ZOOM_OUT = 3;
    private static final int ANIMATING = 5;
    /**
     * 2 means heading to the next page (positive scrollX) and 1 the previous; dragEnd reads it to
     * pick the target page.
     */
    private int direction = SCROLL_SLIDE;
    private int currentPosition = 0;
    /**
     * Horizontal offset of the page strip from the current page; drawFrame subtracts it, so
     * positive values move the next page into view.
     */
    private float scrollX = 0.0F;
    private float baseScroll = 0.0F;
    /**
     * scrollX at the last move in the current direction; a reversal is measured from here.
     */
    private float anchor;
    private ComplexGestureDetector gestures;
    private FloatScroller scroller;
    private Listener listener;
    /**
     * Decoded once in init and drawn centred over video entries; if decoding gives null,
     * drawOverlay draws nothing.
     */
    private Bitmap overlayBitmap;

    public ImageLargeView(Context context) {
        this(context, null);
    }

    public ImageLargeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLargeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        videoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.init(context);
    }

    private void init(Context context) {
        this.initPaint();
        this.gap = 0;
        ViewConfiguration config = ViewConfiguration.get(context);
        this.touchSlop = config.getScaledTouchSlop();
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video_overlay);

        // The listener turns detector callbacks into calls to drag, dragEnd, the multiTouch
        // methods and toggleZoom.
        GestureListener listener = new GestureListener();
        this.gestures = new ComplexGestureDetector(context, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view.
        this.gestures.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.scroller != null) {
            // While the scroller is still running, the current X is copied into scrollX and
            // another frame is posted, which keeps the slide animation going frame by frame.
            boolean more = this.scroller.computeScrollOffset();
            if(more) {
                this.scrollX = this.scroller.getCurrX();
                postInvalidate();
            } else {
                // Once the scroller finishes, scrollX goes back to 0 because the page it ended on
                // becomes the new origin.
                this.scroller = null;
                this.scrollX = 0.0F;
                // Before the switch, the page being left drops its movie and its zoom, so coming
                // back to it shows it fitted and restarted.
                if(this.pendingPosition != -1) {
                    if(this.slots != null) {
                        this.slots.resetMovie(this.currentPosition);
                        ImageSlot slot = this.slots.get(this.currentPosition);
                        if(slot != null) {
                            slot.resetUserMatrix();
                        }
                    }
                    // The new position is committed before setImage, so loads and slot eviction
                    // are measured from the new page.
                    this.currentPosition = this.pendingPosition;
                    this.pendingPosition = -1;
                    this.setImage(this.currentPosition);
                    if(this.slots != null) {
                        this.slots.startMovie(this.currentPosition);
                    }
                    if(this.listener != null) {
                        this.listener.onImageChanged(this.currentPosition);
                    }
                }
                // Idle is restored whether the slide changed page or only sprang back.
                this.state = IDLE;
            }
        }
        // Filling with black first matters because slots may be missing or may not cover the whole
        // view.
        canvas.drawPaint(this.background);
        if(this.slots != null) {
            this.slots.draw(canvas);
        }
    }

    public void setListener(ImageLargeView.Listener listener) {
        this.listener = listener;
    }

    /**
     * The list must be non-null, since its count is read at once.
     */
    public void setImageList(IImageList list) {
        this.imageList = list;
        this.imageCount = this.imageList.getCount();
    }

    /**
     * Each start builds a fresh slot cache; the loader is created once and kept until stop.
     */
    public void start(int index) {
        this.slots = new SlotCache();
        if(this.loader == null) {
            this.loader = new ImageLoader(this.getContext().getContentResolver());
        }
        this.setImage(index);
    }

    /**
     * Falls back to index 0 when the uri has no matching image or its index is negative.
     */
    public void start(Uri uri) {
        this.slots = new SlotCache();
        if(this.loader == null) {
            this.loader = new ImageLoader(this.getContext().getContentResolver());
        }
        IImage image = this.imageList.getImageForUri(uri);

        int current;
        if(image != null) {
            current = this.imageList.getImageIndex(image);
        } else {
            current = 0;
        }
        if(current < 0) {
            current = 0;
        }
        this.setImage(current);
    }

    public int getImageCount() {
        return this.imageCount;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    /**
     * Returns null when there is no valid position, for example after stop, which sets the count
     * to 0.
     */
    public IImage getCurrentImage() {
        if(this.currentPosition >= 0 && this.currentPosition < this.imageCount) {
            return this.imageList.getImageAt(this.currentPosition);
        }
        return null;
    }

    /**
     * The loader is cancelled before it is shut down, and the slots recycle their bitmaps.
     * Afterwards imageList is null, so setImageList must be called again before the next start.
     */
    public void stop() {
        this.imageList = null;
        this.imageCount = 0;
        if(this.loader != null) {
            this.loader.cancel();
            this.loader.shutdown();
            this.loader = null;
        }
        if(this.slots != null) {
            this.slots.clear();
            this.slots = null;
        }
        this.invalidate();
    }

    private void initPaint() {
        this.background = new Paint();
        this.background.setStyle(Paint.Style.FILL);
        this.background.setColor(Color.BLACK);
    }

    /**
     * Sets the current position and asks the loader for it and its neighbours. The callback tells
     * the loader which offsets still need a bitmap and hands each result back into the slot cache.
     */
    private void setImage(int pos) {
        this.currentPosition = pos;
        ImageLoadCallback cb = new ImageLoadCallback() {
            @Override
            public void reset() {
            }

            @Override
            public boolean isLoadNeeded(int pos, int offset) {
                ImageLargeView.ImageSlot slot = ImageLargeView.this.slots.get(pos + offset);
                return slot == null || slot.getBitmap() == null;
            }

            @Override
            public boolean isReady(int pos, int offset) {
                // Also counts as ready once the slot's loaded flag is set.
                ImageLargeView.ImageSlot slot = ImageLargeView.this.slots.get(pos + offset);
                return slot == null || slot.getBitmap() == null || slot.isLoaded();
            }

            @Override
            public int maxSize(int pos, int offset) {
                // The same maximum, 2048, is given for every offset.
                return 2048;
            }

            @Override
            public int[] offsets() {
                return ImageLargeView.PRIORITY_OFFSETS;
            }

            @Override
            public void onLoaded(int pos, int offset, RotateBitmap bitmap, boolean loaded, int viewWidth, int viewHeight) {
                // If stop has already run, no slot will own the bitmap, so it is recycled here.
                if(ImageLargeView.this.slots == null) {
                    bitmap.recycle();
                } else {
                    ImageLargeView.this.slots.put(pos + offset, bitmap, loaded, viewWidth, viewHeight);
                    ImageLargeView.this.invalidate();
                }
            }
        };
        if(this.loader != null) {
            this.loader.load(pos, cb, this.imageList, this.request);
        }
    }

    /**
     * Converts the strip's left edge into a page index. With width 1080, gap 0, current 3 and
     * scrollX 540, this is (3240 + 540) / 1080 = 3; with scrollX -540 it is 2700 / 1080 = 2. The
     * result is clamped to 0 through imageCount - 1, and to 0 when the list is empty.
     */
    private int getVisibleStartPos() {
        int pos = ((this.getWidth() + this.gap) * this.currentPosition + (int) this.scrollX) / (this.getWidth() + this.gap);
        if(pos > this.imageCount - 1) {
            pos = this.imageCount - 1;
        }
        if(pos < 0) {
            pos = 0;
        }
        return pos;
    }

    /**
     * Same conversion for the right edge. With current 3 and scrollX 0 it gives 4320 / 1080 = 4,
     * so the next page is in the range even at rest; its draw offset keeps it off-screen. With
     * scrollX -540 it gives 3.
     */
    private int getVisibleEndPos() {
        int pos = ((this.getWidth() + this.gap) * (this.currentPosition + 1) + (int) this.scrollX) / (this.getWidth() + this.gap);
        if(pos > this.imageCount - 1) {
            pos = this.imageCount - 1;
        }
        if(pos < 0) {
            pos = 0;
        }
        return pos;
    }

    /**
     * Accepts moves only when there are images and the state is 0, 1 or 2, so it returns false
     * during pinch zoom or animation. A positive deltaX advances scrollX toward the next page.
     */
    public boolean drag(float deltaX, float deltaY) {
        if(this.imageCount > 0 && (this.state == 0 || this.state == 2 || this.state == 1)) {
            if(this.slots != null) {
                ImageLargeView.ImageSlot slot = this.slots.get(this.currentPosition);
                // A page zoomed past its fitted size is panned instead of slid: the move is
                // applied in reverse, and center pulls the edges back so no gap opens.
                if(slot != null && slot.getCurrentScale() > 1.0F) {
                    this.state = 1;
                    slot.translate(-deltaX, -deltaY);
                    slot.center(true, true);
                    this.invalidate();
                    return true;
                }
            }

            // The first move of a slide picks its direction from the sign of deltaX.
            if(this.state == 0) {
                if(deltaX > 0.0F) {
                    this.direction = 2;
                } else {
                    this.direction = 1;
                }

                this.state = 2;
                this.anchor = 0.0F;
                this.scrollX = deltaX;
            } else {
                // Hysteresis: moves in the current direction keep resetting anchor, and only a
                // reversal larger than touchSlop flips direction. With touchSlop 16 and anchor 100
                // while heading next, scrollX 90 keeps direction 2, and scrollX 83 (a reversal of
                // 17) flips it to 1.
                this.scrollX += deltaX;
                if(this.direction == 2) {
                    if(deltaX > 0.0F) {
                        this.anchor = this.scrollX;
                    } else if(this.anchor - this.scrollX > (float) this.touchSlop) {
                        this.direction = 1;
                        this.anchor = this.scrollX;
                    }
                } else if(deltaX < 0.0F) {
                    this.anchor = this.scrollX;
                } else if(this.scrollX - this.anchor > (float) this.touchSlop) {
                    this.direction = 2;
                    this.anchor = this.scrollX;
                }
            }

            this.invalidate();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only acts on a slide (state 2) or on the end of a pan (state 1).
     */
    public void dragEnd(float velocityX, float velocityY, boolean stay) {
        boolean slide = false;
        if(this.state == 2) {
            if(this.direction == 2) {
                // Moves to the next page only if one exists and the strip has moved that way. With
                // width 1080 and scrollX 300, the scroller runs the remaining 780 pixels to 1080.
                if(this.currentPosition < this.imageCount - 1 && this.scrollX > 0.0F) {
                    slide = true;
                    float distance = this.getWidth() + this.gap - this.scrollX;
                    this.startScroll(this.scrollX, 0.0F, distance, 0.0F);
                    this.pendingPosition = this.currentPosition + 1;
                }
            } else if(this.currentPosition > 0 && this.scrollX < 0.0F) {
                slide = true;
                // Mirror case: from scrollX -300 the distance is -(1080 - 300) = -780, ending at
                // -1080.
                float distance = -(this.getWidth() + this.gap + this.scrollX);
                this.startScroll(this.scrollX, 0.0F, distance, 0.0F);
                this.pendingPosition = this.currentPosition - 1;
            }

            // Otherwise the strip animates back to 0 and no page change is queued.
            if(!slide) {
                this.startScroll(this.scrollX, 0.0F, -this.scrollX, 0.0F);
            }
        } else if(this.state == 1) {
            this.state = IDLE;
        }

    }

    private void startScroll(float startX, float startY, float dx, float dy) {
        // The duration equals the length of the move, so a 780-pixel slide gets 780.
        int duration = (int) Math.sqrt((double) (dx * dx + dy * dy));
        // The animating state blocks drag and multi-touch until onDraw sees the scroller finish.
        this.state = ANIMATING;
        if(this.scroller == null) {
            this.scroller = new FloatScroller(this.getContext());
        }
        this.scroller.startScroll(startX, startY, dx, dy, duration);
        this.invalidate();
    }

    public boolean multiTouchBegin(Point point0, Point point1) {
        // A pinch is refused during the slide animation; from any other state it takes over as
        // zoom.
        if(this.state == ANIMATING) {
            return false;
        } else {
            this.state = ZOOM_OUT;
            return true;
        }
    }

    /**
     * factor is the detector's scale factor for this step; zoomWithLimits applies it to the
     * current slot's zoom within 1 and maxZoom.
     */
    public boolean multiTouchMove(Point point0, Point point1, double factor, double pixelDelta, float currentSpan, float prevSpan) {
        if(this.state == ANIMATING) {
            return false;
        } else {
            if(this.state != ZOOM_OUT) {
                this.state = ZOOM_OUT;
            }
            float x = ((float) point0.x + (float) point1.x) / 2.0F;
            float y = ((float) point0.y + (float) point1.y) / 2.0F;
            if(this.slots != null) {
                ImageLargeView.ImageSlot slot = this.slots.get(this.currentPosition);
                if(slot != null) {
                    slot.zoomWithLimits((float) factor, x, y);
                    this.invalidate();
                }
            }
            return true;
        }
    }

    public void multiTouchEnd(Point point0, Point point1) {
        // Only a pinch returns to idle here, so a state set meanwhile by another path is left
        // alone.
        if(this.state == ZOOM_OUT) {
            this.state = IDLE;
        }
    }

    /**
     * Double tap switches between the fitted size and the slot's maxZoom. Zooming in first moves
     * the tapped point to the view centre, and center then clamps the edges.
     */
    private void toggleZoom(float x, float y) {
        if(this.slots != null) {
            ImageLargeView.ImageSlot slot = this.slots.get(this.currentPosition);
            if(slot != null) {
                if(slot.getCurrentScale() > 1.0F) {
                    slot.zoomTo(1.0F);
                } else {
                    slot.centerAndZoom(slot.getMaxZoom(), x, y);
                }
                this.invalidate();
            }
        }
    }

    /**
     * onImageChanged fires only after a slide animation commits a new page, not on start;
     * onSingleTap comes from the gesture listener.
     */
    public interface Listener {
        void onImageChanged(int position);

        void onSingleTap();
    }

    @SuppressLint("UseSparseArrays")
    class SlotCache {
        /**
         * Keys are page positions; obtainSlot keeps at most three entries.
         */
        private final HashMap<Integer, ImageLargeView.ImageSlot> slotMap = new HashMap();

        SlotCache() {
        }

        public void put(int position, RotateBitmap bitmap, boolean loaded, int viewWidth, int viewHeight) {
            // Positions outside the list are rejected by the assertion.
            Util.Assert(position >= 0 && position < ImageLargeView.this.imageCount);
            ImageLargeView.ImageSlot slot = (ImageLargeView.ImageSlot) this.slotMap.get(position);
            if(slot == null) {
                // A reused slot still holds its old page, so clear recycles those bitmaps before
                // the slot is given the new position.
                slot = this.obtainSlot();
                slot.clear();
                slot.setPosition(position);
                this.slotMap.put(position, slot);
            }

            slot.set(bitmap, loaded, viewWidth, viewHeight);
        }

        public ImageLargeView.ImageSlot get(int position) {
            return (ImageLargeView.ImageSlot) this.slotMap.get(position);
        }

        // When the cache is full, reuse the slot farthest from the current position.
        private ImageLargeView.ImageSlot obtainSlot() {
            // Example: moving from page 5 to 6 leaves slots 4, 5 and 6, and loading 7 evicts 4
            // (distance 2 against 1 for page 5). The current page is skipped and ties keep the
            // first key found. With three distinct keys, at least one differs from the current
            // position.
            int cacheSize = 3;
            ImageLargeView.ImageSlot slot;
            if(this.slotMap.size() < cacheSize) {
                slot = new ImageLargeView.ImageSlot();
            } else {
                int maxDistance = -1;
                int maxDistanceIndex = -1;
                for(Integer key : this.slotMap.keySet()) {
                    int position = key;
                    int distance;
                    if(position > ImageLargeView.this.currentPosition) {
                        distance = position - ImageLargeView.this.currentPosition;
                    } else if(position < ImageLargeView.this.currentPosition) {
                        distance = ImageLargeView.this.currentPosition - position;
                    } else {
                        continue;
                    }
                    if(distance > maxDistance) {
                        maxDistance = distance;
                        maxDistanceIndex = position;
                    }
                }
                slot = (ImageLargeView.ImageSlot) this.slotMap.remove(maxDistanceIndex);
            }

            return slot;
        }

        public void resetMovie(int position) {
            ImageLargeView.ImageSlot slot = (ImageLargeView.ImageSlot) this.slotMap.get(position);
            if(slot != null) {
                slot.resetMovie();
            }
        }

        public void startMovie(int position) {
            ImageLargeView.ImageSlot slot = (ImageLargeView.ImageSlot) this.slotMap.get(position);
            if(slot != null) {
                slot.startMovieIfGif();
            }
        }

        /**
         * Every slot's bitmaps are recycled before the map is emptied.
         */
        public void clear() {
            Iterator it = this.slotMap.values().iterator();

            while(it.hasNext()) {
                ImageLargeView.ImageSlot slot = (ImageLargeView.ImageSlot) it.next();
                slot.recycleAll();
            }

            this.slotMap.clear();
        }

        /**
         * Each visible page is offset by whole page steps from the current one; drawFrame then
         * subtracts scrollX. Positions without a slot leave the black background showing.
         */
        public void draw(Canvas canvas) {
            int startPos = ImageLargeView.this.getVisibleStartPos();
            int endPos = ImageLargeView.this.getVisibleEndPos();
            int imageWidth = ImageLargeView.this.getWidth();
            int offset = ImageLargeView.this.gap + imageWidth;

            for(int pos = startPos; pos <= endPos; ++pos) {
                ImageLargeView.ImageSlot slot = (ImageLargeView.ImageSlot) this.slotMap.get(pos);
                if(slot != null) {
                    slot.draw(canvas, (pos - ImageLargeView.this.currentPosition) * offset);
                }
            }

        }
    }

    /**
     * One page's image state. baseMatrix fits the rotated bitmap into the view, and userMatrix
     * holds zoom and pan on top of it. A GIF page can also hold a Movie and a frame bitmap it
     * renders into.
     */
    class ImageSlot {
        private RotateBitmap bitmap = null;
        private boolean loaded = false;
        private Matrix baseMatrix = new Matrix();
        private Matrix userMatrix = new Matrix();
        private float minZoom = 1.0F;
        /**
         * Cap on the total scale from bitmap pixels to screen; maxZoom is that cap divided by the
         * fitted scale, as a limit on the user matrix.
         */
        private float zoomLimit = 2.0F;
        private float maxZoom = 2.0F;
        private int viewWidth = 0;
        private int viewHeight = 0;
        private int position = -1;
        private Bitmap movieFrame = null;
        private Movie movie = null;
        /**
         * Uptime of the first drawn movie frame; 0 means timing starts on the next draw.
         */
        private long movieStart = 0L;

        public ImageSlot() {
        }

        public void set(RotateBitmap newBitmap, boolean loaded, int viewWidth, int viewHeight) {
            this.loaded = loaded;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            // An unloaded result for the current page starts GIF playback at once.
            if(!this.loaded && this.position == ImageLargeView.this.currentPosition) {
                this.startMovieIfGif();
            }

            // Replacing an existing bitmap keeps the user's zoom and pan, while a first bitmap
            // starts from the fitted view; the base matrix is rebuilt in both cases because the
            // size may differ.
            if(this.bitmap != null && newBitmap != null) {
                this.onBitmapReplaced(newBitmap);
                this.bitmap.recycle();
                this.bitmap = newBitmap;
                this.updateBaseMatrix();
            } else {
                this.bitmap = newBitmap;
                this.userMatrix.reset();
                this.updateBaseMatrix();
            }
        }

        public float getMaxZoom() {
            return this.maxZoom;
        }

        public RotateBitmap getBitmap() {
            return this.bitmap;
        }

        public boolean isLoaded() {
            return this.loaded;
        }

        /**
         * Only the movie and its timing are dropped; movieFrame is kept.
         */
        public void resetMovie() {
            if(this.movie != null) {
                this.movie = null;
            }

            this.movieStart = 0L;
        }

        /**
         * Runs only while no movie is loaded. Decoding is kicked off here, and the invalidate
         * starts the frame loop in draw when the page is on screen.
         */
        public void startMovieIfGif() {
            if(this.movie == null) {
                IImage image = ImageLargeView.this.imageList.getImageAt(this.position);
                if("image/gif".equals(image.getMimeType())) {
                    this.loadMovie(image.getDataPath());
                    if(this.isVisible()) {
                        ImageLargeView.this.invalidateTask.run();
                    }
                }
            }

        }

        public void setPosition(int pos) {
            this.position = pos;
        }

        private void onBitmapReplaced(RotateBitmap newBitmap) {
        }

        public void resetUserMatrix() {
            this.userMatrix.reset();
        }

        /**
         * Example: view 1080x1920, bitmap 2000x1000, viewWidth 1080: zoomLimit = 2160 / 2000 =
         * 1.08, and the fitted scale is min(0.54, 1.92) = 0.54. ty = 960 - 500 * 0.54 = 690
         * centres it vertically, and maxZoom = 1.08 / 0.54 = 2.
         */
        public void updateBaseMatrix() {
            this.baseMatrix.reset();
            if(this.bitmap != null) {
                this.baseMatrix.postConcat(this.bitmap.getRotateMatrix());
                int imageWidth = this.bitmap.getWidth();
                int imageHeight = this.bitmap.getHeight();
                if(this.viewWidth > 0 && this.viewHeight > 0) {
                    this.zoomLimit = (float) this.viewWidth * 2.0F / (float) imageWidth;
                    this.minZoom = (float) this.viewWidth * 1.0F / (float) imageWidth;
                } else {
                    this.zoomLimit = 2.0F;
                    this.minZoom = 1.0F;
                }

                float widthScale = (float) ImageLargeView.this.getWidth() / (float) imageWidth;
                float heightScale = (float) ImageLargeView.this.getHeight() / (float) imageHeight;
                float scale = widthScale > heightScale?heightScale:widthScale;
                // minZoom never exceeds the fitted scale.
                if(this.minZoom >= scale) {
                    this.minZoom = scale;
                }

                // Capping the fit at zoomLimit keeps small images from being enlarged too far.
                // With the fallback limit 2, a 100-pixel image gets scale 2, not 10.8, and maxZoom
                // becomes 1.
                if(scale > this.zoomLimit) {
                    scale = this.zoomLimit;
                }

                this.baseMatrix.postScale(scale, scale);
                float tx = (float) ImageLargeView.this.getWidth() / 2.0F - (float) imageWidth * scale / 2.0F;
                float ty = (float) ImageLargeView.this.getHeight() / 2.0F - (float) imageHeight * scale / 2.0F;
                this.baseMatrix.postTranslate(tx, ty);
                this.maxZoom = this.zoomLimit / scale;
            }

        }

        /**
         * Recycles both bitmaps and restores every field to its default, including position -1.
         */
        public void clear() {
            if(this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
            }

            if(this.movieFrame != null) {
                this.movieFrame.recycle();
                this.movieFrame = null;
            }

            this.loaded = false;
            this.baseMatrix.reset();
            this.userMatrix.reset();
            this.minZoom = 1.0F;
            this.zoomLimit = 2.0F;
            this.maxZoom = 2.0F;
            this.viewWidth = 0;
            this.viewHeight = 0;
            this.position = -1;
            this.movie = null;
            this.movieStart = 0L;
        }

        /**
         * getValues fills the shared scratch array, and the value is read straight out of it.
         */
        private float getMatrixValue(Matrix m, int valueIndex) {
            m.getValues(ImageLargeView.this.matrixValues);
            return ImageLargeView.this.matrixValues[valueIndex];
        }

        private float getScaleOf(Matrix m) {
            // Index 0 is the x scale; userMatrix only ever gets scales and translations, so this
            // is its zoom factor.
            return this.getMatrixValue(m, 0);
        }

        /**
         * User zoom relative to the fitted view; 1 means fitted, as after clear or
         * resetUserMatrix.
         */
        public float getCurrentScale() {
            return this.getScaleOf(this.userMatrix);
        }

        public void center(boolean horizontal, boolean vertical) {
            if(this.bitmap != null) {
                Matrix m = new Matrix(this.baseMatrix);
                m.postConcat(this.userMatrix);
                // Raw bitmap bounds are used because baseMatrix already includes the rotation.
                RectF rect = new RectF(0.0F, 0.0F, (float) this.bitmap.getBitmap().getWidth(), (float) this.bitmap.getBitmap().getHeight());
                m.mapRect(rect);
                float height = rect.height();
                float width = rect.width();
                float deltaX = 0.0F;
                float deltaY = 0.0F;
                if(vertical) {
                    int viewHeight = ImageLargeView.this.getHeight();
                    // An image shorter than the view is centred, otherwise a gap at the top or
                    // bottom is closed. With view height 1920, image height 1000 and top 100,
                    // deltaY = 460 - 100 = 360.
                    if(height < (float) viewHeight) {
                        deltaY = ((float) viewHeight - height) / 2.0F - rect.top;
                    } else if(rect.top > 0.0F) {
                        deltaY = -rect.top;
                    } else if(rect.bottom < (float) viewHeight) {
                        deltaY = (float) ImageLargeView.this.getHeight() - rect.bottom;
                    }
                }

                if(horizontal) {
                    int viewWidth = ImageLargeView.this.getWidth();
                    // Same rule horizontally: an image 2160 wide at left 50 in a 1080 view gets
                    // deltaX = -50.
                    if(width < (float) viewWidth) {
                        deltaX = ((float) viewWidth - width) / 2.0F - rect.left;
                    } else if(rect.left > 0.0F) {
                        deltaX = -rect.left;
                    } else if(rect.right < (float) viewWidth) {
                        deltaX = (float) viewWidth - rect.right;
                    }
                }

                this.translateBy(deltaX, deltaY);
            }

        }

        private void translateBy(float dx, float dy) {
            this.userMatrix.postTranslate(dx, dy);
        }

        public void translate(float dx, float dy) {
            this.translateBy(dx, dy);
        }

        private void scaleAbout(float zoom, float x, float y) {
            // zoom is an absolute user scale, clamped only from above. It becomes a relative
            // factor: from 1.5 to 2, factor = 1.333.
            zoom = zoom > this.maxZoom?this.maxZoom:zoom;
            float factor = zoom / this.getCurrentScale();
            this.userMatrix.postScale(factor, factor, x, y);
            this.center(true, true);
        }

        public void zoomTo(float zoom) {
            this.scaleAbout(zoom, (float) ImageLargeView.this.getWidth() / 2.0F, (float) ImageLargeView.this.getHeight() / 2.0F);
        }

        public void centerAndZoom(float zoom, float targetX, float targetY) {
            float viewCenterX = (float) ImageLargeView.this.getWidth() / 2.0F;
            float viewCenterY = (float) ImageLargeView.this.getHeight() / 2.0F;
            // Moves the target point to the view centre, then scales about that centre.
            this.translate(viewCenterX - targetX, viewCenterY - targetY);
            this.scaleAbout(zoom, viewCenterX, viewCenterY);
        }

        public void zoomWithLimits(float delta, float targetX, float targetY) {
            // Scale of the user matrix times delta, with the pivot unimportant since only the
            // scale entry is read. Example: 1.8 times 1.2 is 2.16, above maxZoom 2, so the zoom
            // becomes 2. Results below 1 become 1, and the zoom is always about the view centre.
            Matrix m = new Matrix(this.userMatrix);
            m.postScale(delta, delta);
            float viewCenterX = (float) ImageLargeView.this.getWidth() / 2.0F;
            float viewCenterY = (float) ImageLargeView.this.getHeight() / 2.0F;
            if(this.getScaleOf(m) > this.maxZoom) {
                this.centerAndZoom(this.maxZoom, viewCenterX, viewCenterY);
            } else if(this.getScaleOf(m) < 1.0F) {
                this.centerAndZoom(1.0F, viewCenterX, viewCenterY);
            } else {
                this.centerAndZoom(this.getScaleOf(m), viewCenterX, viewCenterY);
            }

        }

        public void recycleAll() {
            this.clear();
        }

        /**
         * Visible means inside the same start-to-end range that SlotCache.draw uses.
         */
        private boolean isVisible() {
            int start = ImageLargeView.this.getVisibleStartPos();
            int end = ImageLargeView.this.getVisibleEndPos();
            int pos = this.position;
            return pos >= start && pos <= end;
        }

        private void loadMovie(String filename) {
            // Only decodes once per slot, and only when the file exists.
            if(this.movie == null && (new File(filename)).exists()) {
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                try {
                    fis = new FileInputStream(filename);
                    bis = new BufferedInputStream(fis);
                    // The mark covers the whole file length, so the buffered stream can be reset
                    // anywhere within the file while Movie decodes it.
                    bis.mark((int) new File(filename).length());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                // Closing the buffered stream also closes the file stream under it. A null decode
                // result leaves draw on the still bitmap.
                try {
                    this.movie = Movie.decodeStream(bis);
                } finally {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                this.movieStart = 0L;
            }
        }

        /**
         * Drawn at its own size centred in the view; srcRect covers the whole overlay bitmap.
         */
        private void drawOverlay(Canvas canvas) {
            if (overlayBitmap != null) {
                int w = overlayBitmap.getWidth();
                int h = overlayBitmap.getHeight();
                srcRect.set(0, 0, w, h);

                int l = (getWidth() - w) / 2;
                int t = (getHeight() - h) / 2;
                dstRect.set(l, t, w + l, h + t);

                canvas.drawBitmap(overlayBitmap, srcRect, dstRect, null);
            }
        }

        private void drawFrame(Canvas canvas, Bitmap bitmap, int offset) {
            if (bitmap != null) {
                // Combined transform is base, then user, then the page offset minus scrollX. With
                // offset 1080 and scrollX 300, the page is drawn 780 pixels to the right.
                Matrix matrix = new Matrix(this.baseMatrix);
                matrix.postConcat(this.userMatrix);
                matrix.postTranslate(-ImageLargeView.this.scrollX + (float) offset, 0.0F);
                canvas.drawBitmap(bitmap, matrix, videoPaint);
            }

            // Video entries get the overlay even when there is no bitmap to draw.
            IImage image = ImageLargeView.this.imageList.getImageAt(this.position);
            if (image != null && image instanceof VideoObject) {
                drawOverlay(canvas);
            }
        }

        public void draw(Canvas canvas, int offset) {
            if(this.movie != null) {
                int width = this.movie.width();
                int height = this.movie.height();
                if (width > 0 && height > 0) {
                    // The frame bitmap is allocated once at the movie's size; if allocation runs
                    // out of memory it stays null and the still bitmap is drawn.
                    if (this.movieFrame == null) {
                        try {
                            this.movieFrame = Bitmap.createBitmap(this.movie.width(), this.movie.height(), Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (this.movieFrame != null) {
                        long now = SystemClock.uptimeMillis();
                        if (this.movieStart == 0L) {
                            this.movieStart = now;
                        }

                        // A zero duration is replaced by 1000 so that the modulo cannot divide by
                        // zero. Example: started 2500 ago with duration 1000 gives frame time 500.
                        int dur = this.movie.duration();
                        if (dur == 0) {
                            dur = 1000;
                        }

                        int frameDelta = (int) ((now - this.movieStart) % dur);
                        Canvas c = new Canvas(this.movieFrame);
                        this.movie.setTime(frameDelta);
                        movie.draw(c, 0.0F, 0.0F);
                        this.drawFrame(canvas, movieFrame, offset);
                        // Each drawn frame asks for another while the page is visible, which keeps
                        // the GIF animating.
                        if (this.isVisible()) {
                            ImageLargeView.this.invalidateTask.run();
                        }
                        return;
                    }
                }
            }
            // Used for non-GIF pages and for any movie that could not be rendered.
            this.drawFrame(canvas, this.bitmap.getBitmap(), offset);
        }
    }

    class GestureListener extends com.dw.btime.mediapicker.ComplexGestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // 3 is MotionEvent.ACTION_CANCEL, so a cancelled gesture does not report a tap.
            if(3 != event.getAction()) {
                if(ImageLargeView.this.listener != null) {
                    ImageLargeView.this.listener.onSingleTap();
                }
            }

            return true;
        }

        @Override
        public boolean onScrollStart(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first and every later scroll step both go through drag, which handles starting a
            // slide itself.
            return ImageLargeView.this.drag(distanceX, distanceY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return ImageLargeView.this.drag(distanceX, distanceY);
        }

        @Override
        public void onScrollEnd(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, boolean stay) {
            // The end of a scroll decides between sliding to a neighbour and springing back.
            ImageLargeView.this.dragEnd(distanceX, distanceY, stay);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are not handled here; release is settled in onScrollEnd.
            return false;
        }

        @Override
        public boolean onMultiTouchMove(ComplexGestureDetector detector) {
            Point pt0 = detector.getCurrentPoint0();
            Point pt1 = detector.getCurrentPoint1();
            return ImageLargeView.this.multiTouchMove(pt0, pt1, detector.getScaleFactor(), detector.getRotateAngle(), detector.getCurrentSpan(), detector.getPreviousSpan());
        }

        @Override
        public boolean onMultiTouchBegin(ComplexGestureDetector detector) {
            Point pt0 = detector.getCurrentPoint0();
            Point pt1 = detector.getCurrentPoint1();
            return ImageLargeView.this.multiTouchBegin(pt0, pt1);
        }

        @Override
        public void onMultiTouchEnd(ComplexGestureDetector detector) {
            Point pt0 = detector.getCurrentPoint0();
            Point pt1 = detector.getCurrentPoint1();
            ImageLargeView.this.multiTouchEnd(pt0, pt1);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double tap only acts while idle, so it cannot disturb a slide, pan, pinch or
            // animation.
            if(ImageLargeView.this.state == IDLE) {
                ImageLargeView.this.toggleZoom(event.getX(), event.getY());
                return true;
            } else {
                return false;
            }
        }
    }
}
