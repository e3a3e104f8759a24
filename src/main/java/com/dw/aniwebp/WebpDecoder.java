/*
 * Plays an animated frame sequence by double-buffering two equal-sized bitmaps: a decode thread
 * fills the back bitmap while the front one is handed to a listener. start() calls prepare() to
 * set up threads and buffers, then scheduleFrame() posts decodeRunnable; after decoding, the
 * message thread runs run() at the frame's due time, and draw() swaps the buffers and schedules
 * the next frame. All fields shared between these threads are guarded by lock, and the state
 * constants mark where a frame is in that cycle. destroy() stops the threads and hands both
 * bitmaps back to the provider.
 */
package com.dw.aniwebp;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.io.IOException;
import java.io.InputStream;

public class WebpDecoder implements Runnable {
  /**
   * Fallback provider that allocates a fresh ARGB_8888 bitmap of exactly the requested size;
   * releaseBitmap does nothing, so released bitmaps are left to the garbage collector.
   */
  private final static BitmapProvider defaultProvider = new BitmapProvider() {
    @Override
    public Bitmap acquireBitmap(int minWidth, int minHeight) {
      return Bitmap.createBitmap(minWidth, minHeight, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void releaseBitmap(Bitmap bitmap) {
    }
  };
  final FrameSequence sequence;
  private final FrameSequence.FrameDecoder frameDecoder;

  private final BitmapProvider provider;

  // state
  private int state;
  private Bitmap frontBitmap;
  private Bitmap backBitmap;
  private BitmapShader frontShader;
  private int frameIndex;
  private BitmapDecodeListener decodeListener;

  /**
   * Uptime in milliseconds when the decoded back bitmap may be swapped in; Long.MAX_VALUE after a
   * decode error.
   */
  private long nextFrameTime;
  /**
   * Uptime of the last buffer swap, used as the base for the next frame's due time.
   */
  private long lastFrameTime;
  private int loopCount = 0;
  /**
   * Starts true so isRunning() is false until prepare() clears it.
   */
  private boolean destroyed = true;
  private boolean flipVer, flipHor;

  public WebpDecoder(FrameSequence sequence)  {
    this(sequence, defaultProvider);
  }

  public WebpDecoder(FrameSequence sequence, BitmapProvider bitmapProvider) {
    if (sequence == null || bitmapProvider == null) {
      throw new IllegalArgumentException();
    }

    this.sequence = sequence;
    frameDecoder = sequence.createFrameDecoder();
    provider = bitmapProvider;

    // A provider that returns a too-small or non-ARGB_8888 bitmap makes obtainBitmap throw, so
    // construction fails instead of entering the error state.
    initBuffers();
    lastFrameTime = 0;
    frameIndex = -1;
    if (frontBitmap != null && backBitmap != null) {
      // Pre-decodes frame 0 into the front bitmap so there is something to show before the first
      // scheduled frame.
      frameDecoder.decodeFrame(0, frontBitmap, -1);
    }
  }

  public boolean isStateError() {
    return state == STATE_ERROR;
  }

  private final Object lock = new Object();
  private BitmapShader backShader;

  @Nullable
  public static WebpDecoder createFromStream(InputStream in) {
    if (in == null) {
      return null;
    }
    // Reads the whole stream into memory; if decoding yields null, the constructor throws and the
    // exception is caught below, so the method returns null.
    FrameSequence fs = FrameSequence.decodeByteArray(FrameSequenceUtil.toByteArray(in));
    WebpDecoder webpDecoder = null;
    try {
      webpDecoder = new WebpDecoder(fs);
    } catch (Exception e) {
      Log.e("FrameSequence", "error happens when get FrameSequenceDrawable : " + e.getMessage());
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        Log.e("FrameSequence", "io not closed in right way : " + e.getMessage());
      }
    }

    return webpDecoder;
  }

  @Nullable
  public WebpDecoder copyDrawable() {
    if (sequence == null) {
      return null;
    }
    return new WebpDecoder(sequence);
  }

  public void destroy() {
    removeBitmapDecodeListener();
    Bitmap front = null;
    Bitmap back = null;
    synchronized (lock) {
      front = frontBitmap;
      frontBitmap = null;
      // While a decode is in progress the back bitmap is still being written, so it is left in
      // place; decodeRunnable sees destroyed and releases it itself.
      if (state != STATE_DECODING) {
        back = backBitmap;
        backBitmap = null;
      }
      destroyed = true;
    }

    if (frameHandler != null) {
      frameHandler.removeCallbacks(decodeRunnable);
    }

    if (msgHandler != null) {
      msgHandler.removeCallbacks(null);
    }
    if (msgThread != null) {
      msgThread.quit();
      msgThread = null;
    }
    frameHandler = null;
    frameThread = null;
    if (provider != null) {
      if (front != null) {
        provider.releaseBitmap(front);
      }
      if (back != null) {
        provider.releaseBitmap(back);
      }
    }
  }

  public void draw() {
    if (state == STATE_ERROR) {
      return;
    }

    synchronized (lock) {
      // Promotes a swap whose due time has passed, so a draw() called from outside can show the
      // new frame before run() fires.
      if (state == STATE_WAITING_TO_SWAP && nextFrameTime - SystemClock.uptimeMillis() <= 0) {
        state = STATE_WAITING_TO_DRAW;
      }

      if (isRunning() && state == STATE_WAITING_TO_DRAW) {
        Bitmap tmpBitmap = backBitmap;
        backBitmap = frontBitmap;
        frontBitmap = tmpBitmap;

        BitmapShader tmpShader = backShader;
        backShader = frontShader;
        frontShader = tmpShader;

        // Timing the next frame from the actual swap: a swap at 1000 ms with an 80 ms frame delay
        // gives nextFrameTime 1080.
        lastFrameTime = SystemClock.uptimeMillis();
        scheduleFrame();
      }
    }

    Bitmap front = frontBitmap;
    if (front != null && !front.isRecycled()) {
      BitmapDecodeListener listener = decodeListener;
      // Without flips this is the front bitmap itself, which becomes the back buffer at the next
      // swap; with flips it is a new copy, or null after an OutOfMemoryError, in which case the
      // listener is skipped.
      Bitmap shown = flipBitmap(front);
      if (listener != null && shown != null) {
        listener.onBitmapDecode(shown);
      }
    }
  }

  @Override
  public void finalize() throws Throwable {
    try {
      if (frameDecoder != null) {
        frameDecoder.release();
      }
    } finally {
      super.finalize();
    }
  }

  public int getIntrinsicHeight() {
    return sequence.getHeight();
  }

  public int getIntrinsicWidth() {
    return sequence.getWidth();
  }

  public int getOpacity() {
    return sequence.isOpaque() ? -1 : -2;
  }

  public boolean isDestroyed() {
    synchronized (lock) {
      return destroyed;
    }
  }

  public boolean isFlipHor() {
    return flipHor;
  }

  public boolean isFlipVer() {
    return flipVer;
  }

  /**
   * Running means a frame index is set and the decoder has not been destroyed; stop() and the end
   * of the loop count both reset the index to FRAME_NONE.
   */
  public boolean isRunning() {
    if (state == STATE_ERROR) {
      return false;
    }
    synchronized (lock) {
      return frameIndex > -1 && !destroyed;
    }
  }

  public void prepare() {
    destroyed = false;
    startDecodeThread();
    startMsgThread();
    frameIndex = 0;
    nextFrameTime = 0;
    lastFrameTime = 0;
    frameIndex = -1;
    // An earlier failed allocation or a destroy gets new buffers here; otherwise the existing
    // buffers are reused.
    if (state == STATE_ERROR || frontBitmap == null || backBitmap == null) {
      initBuffers();
    } else {
      state = STATE_IDLE;
    }
  }

  public void removeBitmapDecodeListener() {
    decodeListener = null;
  }

  private Runnable decodeRunnable = new Runnable() {
    @Override
    public void run() {
      int currIndex;

      Bitmap bitmap;

      synchronized (lock) {
        if (destroyed) {
          return;
        }
        // Index and target bitmap are read under the lock so a concurrent stop() or destroy() is
        // seen before decoding starts.
        currIndex = frameIndex;
        if (currIndex < 0) {
          return;
        }
        bitmap = backBitmap;
        state = STATE_DECODING;
      }

      boolean errorHappened = false;
      long delay = 0;
      int nextIndex = currIndex - 2;

      try {
        if (frameDecoder == null) {
          return;
        }
        delay = frameDecoder.decodeFrame(currIndex, bitmap, nextIndex);
      } catch (Exception e) {
        Log.e("FrameSequence", "exception during decode: " + e);
        if (decodeListener != null) {
          decodeListener.onError(e);
        }
        errorHappened = true;
      }
      // normalize too fast frames into something sane
      if (delay < 30)  {
        delay = 30;
      }

      boolean scheduleNext = false;
      Bitmap toRecycle = null;

      synchronized (lock) {
        if (destroyed) {
          scheduleNext = false;
          toRecycle = backBitmap;
          backBitmap = null;
        } else {
          // If stop() reset frameIndex or the state changed while decoding, the result is dropped
          // and no swap is scheduled.
          if (frameIndex >= 0 && state == STATE_DECODING) {
            // After an error the due time is never reached, so neither run() nor draw() will swap
            // this buffer in.
            nextFrameTime = (errorHappened) ? Long.MAX_VALUE : lastFrameTime + delay;
            state = STATE_WAITING_TO_SWAP;
            scheduleNext = true;
          } else {
            scheduleNext = false;
          }
        }
      }

      if (scheduleNext) {
        // Queues run() on the message thread at the due time, in uptime milliseconds.
        msgHandler.postAtTime(WebpDecoder.this, nextFrameTime);
      }

      if (toRecycle != null) {
        provider.releaseBitmap(toRecycle);
      }
    }
  };

  private Bitmap flipBitmap(Bitmap srcBitmap) {
    Matrix matrix = new Matrix();
    // Both flags together scale by -1 on both axes, which turns the image half a turn.
    if (flipVer && flipHor) {
      matrix.preScale(-1, -1);
    } else if (flipVer) {
      matrix.preScale(1, -1);
    } else if (flipHor)  {
      matrix.preScale(-1, 1);
    } else {
      return srcBitmap;
    }

    Bitmap bitmap = null;
    try {
      bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  private Handler frameHandler, msgHandler;
  private HandlerThread frameThread, msgThread;

  private void startDecodeThread() {
    try {
      Pair pair = FrameSequenceUtil.getThreadAndHandler();
      frameThread = (HandlerThread) pair.first;
      frameHandler = (Handler) pair.second;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Falls back to a private background thread when the shared thread could not be obtained; the
    // handler is rebuilt on whichever looper is used.
    if (frameThread == null) {
      frameThread = new HandlerThread("FrameSequence decoding thread",
              Process.THREAD_PRIORITY_BACKGROUND);
      frameThread.start();
    }
    frameHandler = new Handler(frameThread.getLooper());
  }

  private void startMsgThread() {
    if (msgThread == null) {
      msgThread = new HandlerThread("webpDecoder decoding msg thread",
              Process.THREAD_PRIORITY_BACKGROUND);
      msgThread.start();
    }

    // Clears messages left on the old handler before replacing it, so a restart does not run stale
    // callbacks.
    if (msgHandler != null) {
      msgHandler.removeCallbacksAndMessages(null);
    }
    msgHandler = new Handler(msgThread.getLooper());
  }

  private void scheduleFrame() {
    state = STATE_SCHEDULED;
    // Reaching the last index counts one completed loop. With 3 frames and a default loop count of
    // 2, indices run 0,1,2,0,1,2 and then playback stops with FRAME_NONE and the idle state.
    if (frameIndex + 1 == sequence.getFrameCount()) {
      loopCount++;
    }
    int decodeCount = sequence.getDefaultLoopCount();
    // A default loop count of zero or less repeats forever; the modulo wraps index 2 of 3 back to
    // 0.
    if (decodeCount <= 0) {
      frameIndex = (frameIndex + 1) % sequence.getFrameCount();
      if (frameHandler != null) {
        frameHandler.post(decodeRunnable);
      }
    } else if (loopCount < decodeCount){
      frameIndex = (frameIndex + 1) % sequence.getFrameCount();
      if (frameHandler != null) {
        frameHandler.post(decodeRunnable);
      }
    } else {
      frameIndex = FRAME_NONE;
      state = STATE_IDLE;
    }
  }

  @Override
  public void run() {
    if (state == STATE_ERROR) {
      return;
    }
    boolean invalidate = false;
    synchronized (lock) {
      if (frameIndex < 0) {
        return;
      }

      if (state == STATE_WAITING_TO_SWAP) {
        state = STATE_WAITING_TO_DRAW;
        invalidate = true;
      }
    }

    if (invalidate) {
      draw();
    }
  }

  private static final int STATE_ERROR      = -1;
  private static final int STATE_IDLE       = 0;
  private static final int STATE_SCHEDULED  = 1;
  private static final int STATE_DECODING   = 2;
  private static final int STATE_WAITING_TO_SWAP    = 3;
  private static final int STATE_WAITING_TO_DRAW    = 4;

  private static final int FRAME_NONE = -1;


  /**
   * Either both buffers and their shaders exist and the state is idle, or neither buffer is kept
   * and the state is the error state, which makes draw(), run() and start() do nothing.
   */
  private void initBuffers() {
    int width = sequence.getWidth();
    int height = sequence.getHeight();
    frontBitmap = obtainBitmap(provider, width, height);
    backBitmap = obtainBitmap(provider, width, height);
    if (frontBitmap == null || backBitmap == null) {
      if (frontBitmap != null && !frontBitmap.isRecycled()) {
        frontBitmap.recycle();
      }
      frontBitmap = null;
      if (backBitmap != null && !backBitmap.isRecycled()) {
        backBitmap.recycle();
      }
      backBitmap = null;
      state = STATE_ERROR;
    } else {
      frontShader = new BitmapShader(frontBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      backShader = new BitmapShader(backBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      state = STATE_IDLE;
    }
  }

  @Nullable
  private static Bitmap obtainBitmap(BitmapProvider provider, int minWidth, int minHeight) {
    try {
      Bitmap bitmap = provider.acquireBitmap(minWidth, minHeight);
      if (bitmap.getWidth() < minWidth ||
              bitmap.getHeight() < minHeight ||
              bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
        throw new IllegalArgumentException("Invalid bitmap provided");
      }
      return bitmap;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      return null;
    }
  }

  public void setBitmapDecodeListener(BitmapDecodeListener bitmapDecodeListener) {
    // A null listener is ignored; removeBitmapDecodeListener() is the way to clear it.
    if (bitmapDecodeListener == null) {
      return;
    }
    this.decodeListener = bitmapDecodeListener;
  }

  public void setFlipHor(boolean flipHor) {
    this.flipHor = flipHor;
  }

  public void setFlipVer(boolean flipVer) {
    this.flipVer = flipVer;
  }

  public void start() {
    prepare();
    if (isRunning() || state == STATE_ERROR) {
      return;
    }
    loopCount = 0;
    synchronized (lock) {
      // Keeps a second start() from posting another decode while one is already queued.
      if (state == STATE_SCHEDULED) {
        // a frame is already scheduled, ignore this start request
        return;
      }
      scheduleFrame();
    }
  }

  public void stop() {
    if (isRunning() && state != STATE_ERROR) {
      msgHandler.removeCallbacks(this);
      if (frameHandler != null) {
        frameHandler.removeCallbacks(decodeRunnable);
      }
      if (msgHandler != null) {
        msgHandler.removeCallbacks(this);
      }
      synchronized (lock) {
        // With the index reset, a decode already running drops its result and a pending run()
        // returns early.
        frameIndex = FRAME_NONE;
      }
    }
    loopCount = 0;
  }

  /**
   * Supplies the two frame buffers; each acquired bitmap is released back through releaseBitmap()
   * in destroy() or by the decode thread.
   */
  public interface BitmapProvider {

    /**
     * Returns a Bitmap of at least (minWidth, minHeight) dimensions and ARGB_8888 configuration.
     */
    Bitmap acquireBitmap(int minWidth, int minHeight);

    /**
     * The given bitmap is no longer in use.
     */
    void releaseBitmap(Bitmap bitmap);
  }

  /**
   * onError is called on the decode thread when decoding a frame throws.
   */
  public interface BitmapDecodeListener {
    void onBitmapDecode(Bitmap frame);

    void onError(Exception e);
  }
}
