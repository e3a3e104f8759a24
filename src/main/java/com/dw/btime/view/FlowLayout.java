/*
 * Lays children out left to right, wrapping to a new row whenever the next child, margins
 * included, would pass the width inside the padding. onMeasure walks the children once to size
 * each one and to total the row heights and the widest row. onLayout repeats the same wrapping on
 * the measured sizes, storing each row, its height and its start x in three parallel lists, and
 * then positions every child. The container's gravity places rows horizontally and the whole block
 * vertically, while a child's own gravity places it inside its row.
 */
package com.dw.btime.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.dw.btime.tv.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FlowLayout extends ViewGroup {
    private static final int UNSPECIFIED_GRAVITY = -1;

    /**
     * Defaults to top and start; START reduces to LEFT under the horizontal mask used in onLayout.
     */
    private int gravity = Gravity.TOP |
            (isApi14OrLater() ? Gravity.START : Gravity.LEFT);

    /**
     * These lists are rebuilt on every onLayout: entry i of each one holds the views, the height
     * and the left x of row i.
     */
    private final List<List<View>> rows = new ArrayList<List<View>>();
    private final List<Integer> rowHeights = new ArrayList<Integer>();
    private final List<Integer> rowOffsets = new ArrayList<Integer>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
        try {
            // Reads the first attribute of the FlowLayout styleable. Values of 0 or less,
            // including the -1 default, leave the default gravity in place.
            int gravity = a.getInt(0, -1);
            if (gravity > 0) {
                setGravity(gravity);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call only sets provisional dimensions; the real ones come from
        // setMeasuredDimension at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxChildrenWidth = 0;
        // y starts with both vertical paddings, so after the loop it already holds the full
        // content height.
        int y = getPaddingTop() + getPaddingBottom();

        int rowWidth = 0;
        int rowHeight = 0;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            boolean lastChild = i == (childCount - 1);

            // A gone child takes no space, but if it is the last child the open row must still be
            // closed here, because no later child will close it.
            if (child.getVisibility() == GONE) {
                if (lastChild) {
                    // Need to account for the row we were going to add to widgets
                    maxChildrenWidth = Math.max(maxChildrenWidth, rowWidth);
                    y += rowHeight;
                }
            } else {
                // The child is measured with the used row width and height counted as consumed
                // space. It is then measured again below with specs built from its own layout
                // params, and those decide its final size.
                measureChildWithMargins(child,
                        widthMeasureSpec, rowWidth, heightMeasureSpec, y);

                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();

                int childWidth;
                int childHeight;

                int childWidthMode = MeasureSpec.AT_MOST;
                int childHeightMode = MeasureSpec.AT_MOST;
                int childWidthSize = maxWidth;
                int childHeightSize = height;

                // For width, MATCH_PARENT fills the inner width less the margins exactly, a fixed
                // size is exact, and WRAP_CONTENT gets at most the inner width. Example: an inner
                // width of 300 with margins of 8 each gives a MATCH_PARENT child exactly 284.
                if (lp.width == FlowLayout.LayoutParams.MATCH_PARENT) {
                    childWidthSize = maxWidth - (lp.leftMargin + lp.rightMargin);
                    childWidthMode = MeasureSpec.EXACTLY;
                } else if (lp.width >= 0) {
                    childWidthSize = lp.width;
                    childWidthMode = MeasureSpec.EXACTLY;
                }

                // For height, a fixed size is exact. Otherwise the child gets at most the parent
                // height, or is unbounded when the parent's height is unspecified. MATCH_PARENT
                // heights are settled later in onLayout to the row height.
                if (lp.height >= 0) {
                    childHeightSize = lp.height;
                    childHeightMode = MeasureSpec.EXACTLY;
                } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                    childHeightMode = MeasureSpec.UNSPECIFIED;
                    childHeightSize = 0;
                }
                int newWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode);
                int newHeightSpec = MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode);
                child.measure(newWidthSpec, newHeightSpec);

                childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

                // Example with an inner width of 300: children 120, 120 and 100 wide fill the
                // first row to 240. Then 240 + 100 = 340 exceeds 300, so the third child starts a
                // second row. A child wider than 300 on an empty row still moves down, adding a
                // zero height, and sits alone.
                if (rowWidth + childWidth > maxWidth) {
                    // Need to push this view down
                    maxChildrenWidth = Math.max(maxChildrenWidth, rowWidth);
                    y += rowHeight;
                    rowWidth = childWidth;
                    rowHeight = childHeight;

                } else {
                    rowWidth += childWidth;
                    rowHeight = Math.max(rowHeight, childHeight);
                }

                // Closes the final row, since no later child will trigger a wrap.
                if (lastChild) {
                    // There is another row worth of widgets to account for
                    maxChildrenWidth = Math.max(maxChildrenWidth, rowWidth);
                    y += rowHeight;
                }
            }
        }

        maxChildrenWidth = maxChildrenWidth + getPaddingLeft() + getPaddingRight();

        final int measuredWidth;
        final int measuredHeight;
        // Unless the width is exact, the layout reports the widest row plus horizontal padding.
        // Unless the height is exact, it reports the summed row heights with padding. With no
        // children, both come to just the padding.
        measuredWidth = widthMode != MeasureSpec.EXACTLY
                ? maxChildrenWidth : MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = heightMode != MeasureSpec.EXACTLY ? y : height;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int offsetLeft, int offsetTop, int offsetRight, int offsetBottom) {
        // The lists still describe the previous layout pass, so they are cleared before being
        // rebuilt.
        rows.clear();
        rowHeights.clear();
        rowOffsets.clear();

        int width = getWidth();
        int height = getHeight();

        int rowHeight = 0;
        int rowWidth = 0;

        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        float xFraction = 0;

        // Horizontal gravity becomes the share of a row's spare width placed before it: 0 for
        // left, 1 for right, 0.5 for centre. Any other value, such as fill, falls back to 0.
        switch ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK)) {
            case Gravity.LEFT:
                xFraction = 0;
                break;
            case Gravity.RIGHT:
                xFraction = 1;
                break;
            case Gravity.CENTER_HORIZONTAL:
                xFraction = 0.5f;
                break;
            default:
                break;
        }

        List<View> row = new ArrayList<View>();

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // Uses the same wrap test as onMeasure on the measured sizes, so each row is closed
            // before the child that would overflow it.
            if (rowWidth + childWidth > maxWidth) {
                rowHeights.add(rowHeight);
                rows.add(row);
                // Row start x: a centred row 240 wide in an inner width of 300 starts at 0.5 × 60
                // = 30 plus the left padding.
                rowOffsets.add((int) (xFraction * (maxWidth - rowWidth)) + getPaddingLeft());
                rowWidth = 0;

                y += rowHeight;
                rowHeight = 0;

                row = new ArrayList<View>();
            }

            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            row.add(child);
        }

        // The open row is always stored, even when it is empty because no child is visible.
        rowHeights.add(rowHeight);
        rows.add(row);
        rowOffsets.add((int) (xFraction * (maxWidth - rowWidth)) + getPaddingLeft());
        y += rowHeight;

        int verticalOffset = 0;

        // y began at the top padding, so height minus bottom padding minus y is the free space
        // below the rows. Example: a height of 400, paddings of 10 and rows totalling 200 give y =
        // 210 and a centre offset of (400 − 10 − 210) / 2 = 90.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                verticalOffset = (height - getPaddingBottom() - y) / 2;
                break;
            case Gravity.BOTTOM:
                verticalOffset = height - getPaddingBottom() - y;
                break;
            default:
                break;
        }

        int rowCount = rows.size();
        int top = getPaddingTop();
        for (int i = 0; i < rowCount; i++) {

            rowHeight = rowHeights.get(i);
            row = rows.get(i);
            int left = rowOffsets.get(i);
            childCount = row.size();

            for (int j = 0; j < childCount; j++) {
                View child = row.get(j);
                if (child.getVisibility() == GONE) {
                    continue;
                }

                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();

                // A MATCH_PARENT height cannot be known while measuring, so the child is measured
                // again to exactly the row height minus its vertical margins. Its width keeps the
                // measured value unless a fixed width is set.
                if (lp.height == FlowLayout.LayoutParams.MATCH_PARENT) {
                    int childWidthSize = child.getMeasuredWidth();
                    int childWidthMode = MeasureSpec.EXACTLY;
                    int childHeightMode = MeasureSpec.EXACTLY;
                    int childHeightSize = rowHeight - lp.topMargin - lp.bottomMargin;

                    if (lp.width == FlowLayout.LayoutParams.MATCH_PARENT) {
                        childWidthMode = MeasureSpec.EXACTLY;
                    } else if (lp.width >= 0) {
                        childWidthSize = lp.width;
                        childWidthMode = MeasureSpec.EXACTLY;
                    } else {
                        childWidthMode = MeasureSpec.AT_MOST;
                    }

                    int newWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode);
                    int newHeightSpec = MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode);

                    child.measure(newWidthSpec, newHeightSpec);
                }

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int childVerticalOffset = 0;
                // Gravity.isVertical is false for the unspecified -1 default. The switch compares
                // the whole value, so only plain CENTER, CENTER_VERTICAL or BOTTOM move the child;
                // a combined value such as BOTTOM with LEFT leaves it at the row top.
                if (Gravity.isVertical(lp.gravity)) {
                    switch (lp.gravity) {
                        case Gravity.CENTER:
                        case Gravity.CENTER_VERTICAL:
                            childVerticalOffset =
                                    (rowHeight - childHeight - lp.topMargin - lp.bottomMargin) / 2;
                            break;
                        case Gravity.BOTTOM:
                            childVerticalOffset = rowHeight - childHeight - lp.topMargin - lp.bottomMargin;
                            break;
                    }
                }

                int childLeft = left + lp.leftMargin;
                // Each child's top adds the row top, its top margin, its offset inside the row and
                // the vertical offset of the whole block.
                int childTop = top + lp.topMargin + childVerticalOffset + verticalOffset;
                int childRight = childLeft + childWidth;
                int childBottom = childTop + childHeight;

                child.layout(childLeft, childTop, childRight, childBottom);

                // Advances past the child and both of its margins, matching the widths summed when
                // the rows were built.
                left += lp.leftMargin + childWidth + lp.rightMargin;
            }
            top += rowHeight;
        }

    }

    @Override
    protected FlowLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new FlowLayout.LayoutParams(layoutParams);
    }

    @Override
    public FlowLayout.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new FlowLayout.LayoutParams(getContext(), attributeSet);
    }

    @Override
    protected FlowLayout.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // ViewGroup converts params that fail this check through generateLayoutParams, which keeps
        // the casts in onMeasure and onLayout valid.
        return p instanceof FlowLayout.LayoutParams;
    }

    @TargetApi(14)
    public void setGravity(int gravity) {
        // requestLayout runs only when the argument differs from the stored value. A missing
        // horizontal part becomes START, or LEFT below API 14, and a missing vertical part becomes
        // TOP.
        if (this.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= isApi14OrLater() ? Gravity.START : Gravity.LEFT;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;

            requestLayout();
        }
    }

    public int getGravity() {
        return gravity;
    }

    private static boolean isApi14OrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }


    public static class LayoutParams extends MarginLayoutParams {
        /**
         * Gravity of a child inside its row. The -1 value means none, which leaves the child at
         * the row top.
         */
        public int gravity = UNSPECIFIED_GRAVITY;

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

            TypedArray a = context.obtainStyledAttributes(attributeSet,
                    R.styleable.FlowLayout_Layout);
            try {
                // Read from the first attribute of the FlowLayout_Layout styleable.
                gravity = a.getInt(0, UNSPECIFIED_GRAVITY);
            } finally {
                a.recycle();
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * gravity is not copied from the source params and stays unspecified.
         */
        public LayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }
    }

}
