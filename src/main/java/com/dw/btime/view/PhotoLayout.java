/*
 * Lays out children as a grid of equal square cells, each placed by a slot index. The index comes
 * from the child's own LayoutParams, or from its position among the children when it has other
 * params. Measuring decides the column count from the width and the height from the highest index.
 * onLayout reuses that column count, so layout depends on a measure having run first.
 */
package com.dw.btime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dw.btime.tv.R;

/**
 * Square photo cells in rows, as many to a row as fit; each child is placed by the index in its
 * LayoutParams.
 */
public class PhotoLayout extends ViewGroup {
    private final int cellSize;
    private final int spacing;
    private int columns = 1;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int index;

        public LayoutParams(int index) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.index = index;
        }
    }

    public PhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        cellSize = getResources().getDimensionPixelSize(R.dimen.album_thumbnail_size);
        spacing = getResources().getDimensionPixelSize(R.dimen.album_thumbnail_spacing);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        // Spacing is added to the inner width because the last column needs no gap after it.
        // Example: inner 1000, cells 200, spacing 20 gives 1020 / 220 = 4 columns. There is always
        // at least one column.
        columns = Math.max(1, (inner + spacing) / (cellSize + spacing));
        int maxIndex = -1;
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(cellSpec, cellSpec);
            maxIndex = Math.max(maxIndex, indexOf(child));
        }
        // This is ceil((maxIndex + 1) / columns). With no children maxIndex is -1, which gives 0
        // rows. Example: maxIndex 4 with 4 columns gives 8 / 4 = 2 rows.
        int rows = (maxIndex + columns) / columns;
        // One spacing is taken off so no gap follows the last row. With 0 rows the max keeps it at
        // padding only.
        int height = getPaddingTop() + getPaddingBottom() + Math.max(0, rows * (cellSize + spacing) - spacing);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int index = indexOf(child);
            // Example: index 5 with 4 columns is column 1, row 1. Indexes may skip slots, which
            // leaves those cells empty.
            int left = getPaddingLeft() + (index % columns) * (cellSize + spacing);
            int top = getPaddingTop() + (index / columns) * (cellSize + spacing);
            child.layout(left, top, left + cellSize, top + cellSize);
        }
    }

    private int indexOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).index : indexOfChild(child);
    }
}
