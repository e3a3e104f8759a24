/*
 * ImageView that, when made checkable, draws a checked or unchecked flag in its top-right corner
 * and toggles that state on taps near the flag. Touches go through a GestureDetector. Its listener
 * decides on the down event whether the gesture hits the flag area. On the tap it flips the state,
 * plays a click sound and notifies the listener. The drawables and margin are loaded once at
 * construction, and one Rect is reused by both drawing and hit testing.
 */
package com.dw.btime.album;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dw.btime.tv.R;

/**
 * A checkable {@link ImageView}
 */
public class CheckImageView extends ImageView {
    private Drawable checkedDrawable;
    private Drawable uncheckedDrawable;
    private boolean checked;
    private boolean checkable;
    private int flagMargin;
    private OnCheckedChangeListener checkedChangeListener;
    private GestureDetector gestureDetector;
    /**
     * Scratch rectangle overwritten before each use by onDraw and the hit test, so no Rect is
     * allocated per frame or touch.
     */
    private final Rect overlayRect = new Rect();

    public CheckImageView(Context context) {
        super(context);
        init(context);
    }

    public CheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        checkedDrawable = getResources().getDrawable(
                R.drawable.ic_selected_file_overlay);
        uncheckedDrawable = getResources().getDrawable(
                R.drawable.ic_unselected_file_overlay);
        flagMargin = getResources().getDimensionPixelSize(R.dimen.picker_flag_dis);
        gestureDetector = new GestureDetector(context,
                new CheckGestureListener());
        // Views start non-checkable, so no flag is drawn and touches get ordinary ImageView
        // handling until setCheckable(true).
        checkable = false;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * Redraws only on an actual change. It does not call the listener; only a tap does.
     */
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When checkable, the detector's result alone decides whether the gesture is consumed.
        if (!checkable)
            return super.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (checkable) {
            Drawable flagDrawable;
            if (checked) {
                flagDrawable = checkedDrawable;
            } else {
                flagDrawable = uncheckedDrawable;
            }
            
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int flagWidth = flagDrawable.getIntrinsicWidth();
            int flagHeight = flagDrawable.getIntrinsicHeight();
            // Places the flag flagMargin inside the padded top-right corner. With width 200, no
            // padding, a 40x40 flag and margin 10, it spans 150..190 horizontally and 10..50
            // vertically.
            int left = (getWidth() - paddingRight - flagWidth - flagMargin);
            int top = (0 + paddingTop + flagMargin);
            
            overlayRect.set(left, top, left + flagWidth, top + flagHeight);
            flagDrawable.setBounds(overlayRect);
            flagDrawable.draw(canvas);
        }
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(CheckImageView view, boolean isChecked);
    }

    class CheckGestureListener extends GestureDetector.SimpleOnGestureListener {
        private AudioManager audioManager;
        
        private boolean isTouchInCheckArea(int x, int y) {
            Drawable flagDrawable;
            if (checked) {
                flagDrawable = checkedDrawable;
            } else {
                flagDrawable = uncheckedDrawable;
            }
            
            int paddingRight = getPaddingRight();
            int paddingTop = getPaddingTop();
            int flagWidth = flagDrawable.getIntrinsicWidth();
            int flagHeight = flagDrawable.getIntrinsicHeight();
            // The hit area is larger than the drawn flag. With the same numbers it spans 140..200
            // and 0..60, so touches in the margin around the flag also count.
            int w = flagWidth + 2 * flagMargin;
            int h = flagHeight + 2 * flagMargin + 2 * paddingTop;
            int left = (getWidth() - paddingRight - flagWidth - flagMargin * 2);
            int top = 0;
            overlayRect.set(left, top, left + w + paddingRight * 2, top + h);
            
            return overlayRect.contains(x, y);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (audioManager == null) {
                audioManager = (AudioManager) CheckImageView.this.getContext()
                        .getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);

            // Toggles through setChecked so the redraw happens, then reports the new value read
            // back from the field.
            setChecked(!checked);
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(CheckImageView.this,
                        checked);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false for a down outside the flag area leaves the gesture unclaimed. The
            // rest of it is then not delivered, so onSingleTapUp does not toggle.
            return isTouchInCheckArea((int) e.getX(), (int) e.getY());
        }
    }
}
