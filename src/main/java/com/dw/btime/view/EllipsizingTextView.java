package com.dw.btime.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A text view that tells its listeners whether its text is cut at its maximum lines, each time
 * that changes after a layout.
 */
public class EllipsizingTextView extends TextView {

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();
    private boolean ellipsized;
    private int maxLines = Integer.MAX_VALUE;

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Layout layout = getLayout();
        boolean cut = false;
        if (layout != null && maxLines != Integer.MAX_VALUE) {
            int lines = layout.getLineCount();
            cut = lines > maxLines || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
        }
        if (cut != ellipsized) {
            ellipsized = cut;
            for (EllipsizeListener listener : listeners) {
                listener.ellipsizeStateChanged(cut);
            }
        }
    }
}
