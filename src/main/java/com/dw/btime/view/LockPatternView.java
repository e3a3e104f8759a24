/*
 * Tracks one touch stroke across a 3x3 grid of dots and records the dots it crosses. Touch events
 * fill the pattern list and the selected grid together. A down clears both and starts a stroke,
 * each move adds the dots it passes, and the up reports the finished pattern. onDraw paints the
 * joining lines, a trailing line to the finger while the stroke lasts, and then the dots.
 */
package com.dw.btime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn with one stroke. The cells the stroke passes
 * over join the pattern once each, in order; lifting the finger hands the pattern to the listener.
 */
public class LockPatternView extends View {

    /** One dot of the grid. */
    public static class Cell {
        private final int row;
        private final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_DOT = Color.rgb(0xbb, 0xbb, 0xbb);
    private static final int COLOR_SELECTED = Color.rgb(0x2e, 0x9c, 0xe6);

    /**
     * Built once in the constructor, so the same Cell object stands for a given row and column in
     * every pattern.
     */
    private final Cell[][] cells = new Cell[3][3];
    /**
     * Indexed [row][column] and kept in step with pattern. It stops a cell from joining twice and
     * picks each dot's colour and size.
     */
    private final boolean[][] selected = new boolean[3][3];
    private final ArrayList<Cell> pattern = new ArrayList<Cell>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    /**
     * True from a down until the up. Moves outside a stroke are ignored, and the trailing line is
     * drawn only while this is set.
     */
    private boolean drawing;
    private float lastX;
    private float lastY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                cells[r][c] = new Cell(r, c);
            }
        }
        linePaint.setColor(COLOR_SELECTED);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on every down as well as on cancel. It notifies the listener even when the pattern was
     * already empty.
     */
    public void clearPattern() {
        pattern.clear();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                selected[r][c] = false;
            }
        }
        drawing = false;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is made square from its smaller side, because cellSize uses only the width for
        // both rows and columns. Example: 900x1200 becomes 900x900, with 300 px cells.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        return getWidth() / 3f;
    }

    private float centerX(int column) {
        return cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return cellSize() * (row + 0.5f);
    }

    /** The cell whose dot area holds (x, y), or null. */
    private Cell hit(float x, float y) {
        float size = cellSize();
        if (size <= 0) {
            return null;
        }
        // Example with 300 px cells: (450, 160) is column 1, row 0, 10 px from the centre (450,
        // 150), inside the 105 px radius, so it hits. (350, 50) is 100 px off on both axes, and
        // 20000 > 11025 gives null, so a stroke passing between dots skips the cell.
        int column = (int) (x / size);
        int row = (int) (y / size);
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float radius = size * 0.35f;
        return dx * dx + dy * dy <= radius * radius ? cells[row][column] : null;
    }

    private void add(float x, float y) {
        Cell cell = hit(x, y);
        // A cell already in the pattern is ignored, so each cell appears at most once, in the
        // order it was first crossed.
        if (cell != null && !selected[cell.getRow()][cell.getColumn()]) {
            selected[cell.getRow()][cell.getColumn()] = true;
            pattern.add(cell);
            if (listener != null) {
                // The listener gets a copy, so later additions or a clear do not change a list it
                // keeps.
                listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so its touches are not consumed.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                add(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // A single move can carry several batched samples. Feeding them in order keeps
                    // a fast stroke from jumping over a dot between samples.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        add(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    add(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    add(x, y);
                    drawing = false;
                    // The pattern is reported only when the stroke touched at least one dot.
                    if (listener != null && !pattern.isEmpty()) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        // Stored for every action, since onDraw uses it as the end of the trailing line.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = cellSize();
        // The line width follows the cell size, so 300 px cells draw 18 px lines.
        linePaint.setStrokeWidth(size * 0.06f);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), lastX, lastY, linePaint);
        }
        // Dots are drawn after the lines so they cover the line ends. Selected dots use 0.2 of the
        // cell as radius, the others 0.12.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                dotPaint.setColor(selected[r][c] ? COLOR_SELECTED : COLOR_DOT);
                canvas.drawCircle(centerX(c), centerY(r), size * (selected[r][c] ? 0.2f : 0.12f), dotPaint);
            }
        }
    }
}
