/*
 * Detects the soft keyboard from changes in this layout's measured height and tells registered
 * listeners: a shrink is reported as shown and a growth as hidden. lastHeight remembers the last
 * height seen, so one size change fires only once.
 */
package com.dw.btime.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dw.btime.util.Utils;

import java.util.ArrayList;

/**
 * 键盘启动和关闭的监听
 */
public class KeyboardDetectorLayout extends LinearLayout {
    private ArrayList<IKeyboardChanged> listeners = new ArrayList<IKeyboardChanged>();
    private int lastHeight = 0;

    public KeyboardDetectorLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice; removal drops one
     * occurrence.
     */
    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        if (listeners == null) {
            listeners = new ArrayList<IKeyboardChanged>();
        }
        listeners.add(listener);
    }

    public void removeKeyboardStateChangedListener(IKeyboardChanged listener) {
        if (listeners == null) {
            listeners = new ArrayList<IKeyboardChanged>();
        }
        listeners.remove(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        int oldHeight = this.getHeight();
        // The first measure, while getHeight is still 0, is skipped entirely and does not set
        // lastHeight.
        if (oldHeight > 0 && newHeight > 0) {
            if (oldHeight > newHeight && newHeight != lastHeight) {
                int softKeyboardHeight = 0;
                try {
                    // Example: a display of 1920, a status bar of 60 and a new height of 1100
                    // leave 760, above the 100 threshold, so shown fires. A context that is not an
                    // Activity throws here, leaving 0, so no event fires.
                    softKeyboardHeight = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getHeight() - Utils.getStatusBarHeight(getContext()) - newHeight;
                } catch (Exception e) {
                }
                if (softKeyboardHeight > 100) {
                    // Listeners receive newHeight, the layout's height, not the computed
                    // difference.
                    notifyKeyboardShown(newHeight);
                }
            } else if (oldHeight < newHeight && newHeight != lastHeight) {
                notifyKeyboardHidden();
            }
            lastHeight = newHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyKeyboardHidden() {
        if (listeners != null) {
            for (IKeyboardChanged keyboardListener : listeners) {
                keyboardListener.onKeyboardHidden();
            }
        }
    }

    private void notifyKeyboardShown(int keyboardHeight) {
        if (listeners != null) {
            for (IKeyboardChanged keyboardListener : listeners) {
                keyboardListener.onKeyboardShown(keyboardHeight);
            }
        }
    }

    public interface IKeyboardChanged {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }
}
