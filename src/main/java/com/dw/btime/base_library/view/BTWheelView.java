/*
 * A vertical picker wheel built on ScrollView. setData pads the item list with mHalfOffset blank
 * rows at each end and builds one TextView row per item inside a single vertical LinearLayout,
 * sized to show 2*mHalfOffset+1 rows. Scrolling recolors the row nearest the center. When the
 * finger lifts, a polling task waits until the scroll position stops changing, snaps to the
 * nearest row boundary and reports the unpadded index and mOrder to the listener. Offset, count,
 * width, unit and order setters must run before setData, because each row reads them when it is
 * built.
 */
package com.dw.btime.base_library.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dw.btime.base_library.R;
import com.bravero.webser.mall.api.AreaItem;
import com.dw.core.utils.ScreenUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class BTWheelView extends ScrollView {
    /**
     * Milliseconds between re-samples in mScrollTask while the scroll position is still changing.
     */
    public static final int CHECK_GAP = 50;
    /**
     * Milliseconds both setselection variants wait before applying their scroll in a later
     * message-loop pass.
     */
    public static final int POST_DELAY = 20;
    public static final float WIDTH_SCALE = 0.75f;

    public Context mContext;
    public LinearLayout mViewGroup;
    public int mItemWheelH;
    public int mParentWidth;
    public int mWheelTextSize = 16;
    public List<WheelItem> mItems;
    /**
     * Index into the padded mItems list, so the first real item is at mHalfOffset; listeners
     * receive this value minus mHalfOffset.
     */
    public int mSelectedIndex;
    /**
     * Compared with the WHEELORDER constants to pick a unit suffix, and passed back unchanged to
     * the listener.
     */
    public int mOrder;
    public Paint mPaint;
    public int mWheelTextColorNor;
    public int mWheelTextColorSel;
    public int mDisplayCount;
    /**
     * One shared instance is inserted for every padding slot; its empty title gives a blank row
     * with no click listener.
     */
    public WheelItem mEmptyItem = new WheelItem("");
    /**
     * Number of blank rows above and below the real items; it also fixes the visible window at
     * 2*mHalfOffset+1 rows.
     */
    public int mHalfOffset = 1;
    /**
     * Scroll position sampled by startScrollerTask and mScrollTask to detect when scrolling has
     * stopped.
     */
    public int mScrollY;
    /**
     * Divides mParentWidth to give this wheel's width, so it must be nonzero when rows are built.
     */
    public int mWheelCount = 1;//预设1个
    public boolean showUnit;
    public OnBTWheelViewSelectedListener mOnBTWheelViewSelectedListener;
    public boolean itemFitWidth = false;

    public String yearStr;
    public String monthStr;
    public String dayStr;

    public BTWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public BTWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BTWheelView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * The scroll to the top is posted and runs later, while the pending snap task and any running
     * fling are stopped at once; mSelectedIndex is left unchanged.
     */
    public void resetWheel(){
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, 0);
            }
        });
        removeCallbacks(mScrollTask);
        abortScroll();
    }

    @SuppressLint("NewApi")
    private void abortScroll(){
        if(Build.VERSION.SDK_INT >= 9){
            OverScroller scroller = reflectScroller();
            if(scroller != null){
                scroller.forceFinished(true);
                scroller.abortAnimation();
            }
        }
    }

    /**
     * Reads ScrollView's private mScroller field by reflection; any exception is printed and turns
     * into a null result.
     */
    private OverScroller reflectScroller(){
        try {
            Field field = ScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            return (OverScroller) field.get(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports true when the scroller cannot be read, so callers see an unreadable scroller as
     * idle.
     */
    public boolean isFinished(){
        OverScroller scroller = reflectScroller();
        return scroller != null ? scroller.isFinished() : true;
    }

    /**
     * Once mViewGroup is null, buildWheelItems and both updateChild methods return early, so later
     * setData calls build no rows.
     */
    public void destory(){
        if (mItems != null){
            mItems.clear();
            mItems = null;
        }
        if (mViewGroup != null){
            mViewGroup.removeAllViews();
            mViewGroup = null;
        }
        removeCallbacks(mScrollTask);
    }

    @SuppressLint("NewApi")
    private void initialize(Context context) {
        mContext = context;
        mItemWheelH = getResources().getDimensionPixelSize(R.dimen.wheel_item_selected_width);
        mWheelTextColorNor = getResources().getColor(R.color.text_prompt_2);
        mWheelTextColorSel = getResources().getColor(R.color.text_normal);
        yearStr = context.getResources().getString(R.string.str_bt_wheel_year_unit);
        monthStr = context.getResources().getString(R.string.str_bt_wheel_month_unit);
        dayStr = context.getResources().getString(R.string.str_bt_wheel_day_unit);
        if (Build.VERSION.SDK_INT >= 9) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        setScrollbarFadingEnabled(false);
        setVerticalScrollBarEnabled(false);

        mViewGroup = new LinearLayout(mContext);
        mViewGroup.setOrientation(LinearLayout.VERTICAL);
        addView(mViewGroup);

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.color_blue_4));
        mPaint.setStrokeWidth(ScreenUtils.dp2px(getContext(), 2.0f));

        initBg();

    }

    /**
     * The background draws one line whose length comes from the same dimension as the row height,
     * centered horizontally at y = (mHalfOffset+1)*mItemWheelH, the bottom edge of the center row;
     * with mHalfOffset 1 and rows 100 px tall it sits at y 200.
     */
    private void initBg(){
        setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                int lineW = getResources().getDimensionPixelSize(R.dimen.wheel_item_selected_width);
                int left = (getWidth() - lineW) / 2;
                canvas.drawLine(left, (mHalfOffset + 1) * mItemWheelH, left + lineW, (mHalfOffset + 1) * mItemWheelH, mPaint);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return 0;
            }
        });
    }

    public void setWheelTextSize(int size){
        this.mWheelTextSize = size;
    }

    public void setHalfOffset(int offset){
        this.mHalfOffset = offset;
    }

    public void setWheelCount(int count){
        this.mWheelCount = count;
    }

    public void setShowUnit(boolean showUnit){
        this.showUnit = showUnit;
    }

    public void setOnBTWheelViewSelectedListener( OnBTWheelViewSelectedListener l){
        this.mOnBTWheelViewSelectedListener = l;
    }

    public void setWheelOrder(int order){
        this.mOrder = order;
    }

    public void setParentViewWidth(int width){
        mParentWidth = width;
    }

    public void setItemFitWidth(boolean fit){
        this.itemFitWidth = fit;
    }

    /**
     * Copies the items into a new list so the caller's list is not changed. Null or empty input
     * leaves only padding: with mHalfOffset 1, [A,B,C] becomes ["",A,B,C,""] and mSelectedIndex is
     * 1 (A). No scroll happens here; callers use setselection.
     */
    public void setData(List<WheelItem> items){
        if (items == null || items.isEmpty()){
            items = new ArrayList<>();
        }

        List<WheelItem> temp = new ArrayList<>();
        temp.addAll(items);
        for (int i = 0; i < mHalfOffset; i++){
            temp.add(0, mEmptyItem);
            temp.add(mEmptyItem);
        }
        mSelectedIndex = mHalfOffset;
        mItems = temp;
        buildWheelItems();
    }

    private void buildWheelItems(){
        // Null entries in mItems produce no row.
        if (mItems == null ||mItems.isEmpty() || mViewGroup == null){
            return;
        }

        mViewGroup.removeAllViews();
        mDisplayCount = mHalfOffset * 2 + 1;
        for (int i = 0; i < mItems.size(); i++){
            WheelItem item = mItems.get(i);
            if (item == null){
                continue;
            }
            TextView child = makeChild(item.title, i);
            if (child != null){
                mViewGroup.addView(child);
            }
        }

    }

    /**
     * The row width is mParentWidth/mWheelCount when itemFitWidth is set (900/3 gives 300 px),
     * otherwise a fixed dimension. Each call also resets the container's height and this view's
     * size to mItemWheelH*mDisplayCount, for example three rows when mHalfOffset is 1. Padding
     * rows get no click listener.
     */
    private TextView makeChild(String title, int index){
        TextView child = new TextView(mContext);
        LinearLayout.LayoutParams layoutParams;
        if (itemFitWidth){
            layoutParams = new LinearLayout.LayoutParams(mParentWidth/ mWheelCount, mItemWheelH);
        } else {
            int itemMaxWidth = getResources().getDimensionPixelSize(R.dimen.wheel_item_text_max_width);
            layoutParams = new LinearLayout.LayoutParams(itemMaxWidth, mItemWheelH);
        }
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        child.setLayoutParams(layoutParams);
        child.setSingleLine(true);
        child.setEllipsize(TextUtils.TruncateAt.END);
        child.setTextSize(TypedValue.COMPLEX_UNIT_SP,mWheelTextSize);
        setTextAndUnit(child, title);
        if (!TextUtils.isEmpty(title)) {
            child.setOnClickListener(new ItemWheelClickListener(index));
        }
        child.setGravity(Gravity.CENTER);

        mViewGroup.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemWheelH * mDisplayCount));
        setLayoutParams(new LinearLayout.LayoutParams(mParentWidth/ mWheelCount, mItemWheelH * mDisplayCount));
        return child;
    }

    /**
     * Empty titles leave the row blank. A unit is appended only when showUnit is set and mOrder is
     * FIRST, SECOND or THIRD, so FORTH rows show the bare title.
     */
    private void setTextAndUnit(TextView child, String title){
        if (child == null){
            return;
        }

        if (TextUtils.isEmpty(title)){
            return;
        }

        String text = title;
        if (showUnit){
            if (mOrder == WHEELORDER.FIRST){
                text += yearStr;
            }else if(mOrder == WHEELORDER.SECOND){
                text += monthStr;
            }else if(mOrder == WHEELORDER.THIRD){
                text += dayStr;
            }
        }

        child.setText(text);
    }

    /**
     * Halving the velocity shortens every fling before the snap logic takes over.
     */
    @Override
    public void fling(int velocityY) {
        super.fling(velocityY / 2);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (oldt == t) {
            return;
        }

        updateChild(t);

    }

    /**
     * Colors the row nearest the center without touching mSelectedIndex. With rows 100 px tall and
     * mHalfOffset 1, scrollY 250 gives num 2 and offset 50, which is not more than half a row, so
     * row 3 is highlighted; scrollY 260 highlights row 4. Every child is cast to TextView, which
     * holds because makeChild creates every row.
     */
    private void updateChild(int scrollY){
        if (mViewGroup == null || mViewGroup.getChildCount() <= 0){
            return;
        }

        int selectedIndex = scrollY / mItemWheelH + mHalfOffset;
        int offset = scrollY % mItemWheelH;
        int num = scrollY / mItemWheelH;
        if (offset == 0) {
            selectedIndex = num + mHalfOffset;
        } else {
            if (offset > mItemWheelH / 2) {
                selectedIndex = num + mHalfOffset + 1;
            }
        }

        TextView temp;
        int childCount = mViewGroup.getChildCount();
        for(int i=0; i < childCount; i++){
            temp = (TextView) mViewGroup.getChildAt(i);
            if (temp == null){
                return;
            }

            if (selectedIndex == i){
                temp.setTextColor(mWheelTextColorSel);
            } else {
                temp.setTextColor(mWheelTextColorNor);
            }
        }
    }

    /**
     * Colors rows from the stored mSelectedIndex rather than from the scroll position.
     */
    private void updateChild(){
        if (mViewGroup == null || mViewGroup.getChildCount() <= 0){
            return;
        }

        TextView temp;
        int childCount = mViewGroup.getChildCount();
        for(int i=0; i < childCount; i++){
            temp = (TextView) mViewGroup.getChildAt(i);
            if (temp == null){
                return;
            }

            if (mSelectedIndex == i){
                temp.setTextColor(mWheelTextColorSel);
            } else {
                temp.setTextColor(mWheelTextColorNor);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            startScrollerTask();
        }
        return super.onTouchEvent(ev);

    }

    /**
     * Samples the position now and compares it 50 ms later in mScrollTask.
     */
    public void startScrollerTask() {
        mScrollY = getScrollY();
        postDelayed(mScrollTask, 50);
    }

    /**
     * An unchanged position means scrolling has stopped. On an exact boundary the listener is
     * notified only if the index changed. Otherwise the wheel snaps: with rows 100 px tall,
     * mHalfOffset 1 and mScrollY 260, remaindY is 60 and itemcount 2, so it scrolls to 300 and
     * sets index 4, and the listener gets 3. The listener is called as the snap starts, not when
     * it ends. If the position changed, it re-samples and checks again after CHECK_GAP ms.
     */
    public Runnable mScrollTask = new Runnable() {
        public void run() {
            final int currentY = getScrollY();
            if (mScrollY == currentY) {
                final int remaindY  = mScrollY%mItemWheelH;
                final int itemcount = mScrollY/mItemWheelH;
                if(remaindY == 0){
                    if (itemcount + mHalfOffset == mSelectedIndex){
                        return;
                    }else {
                        mSelectedIndex = itemcount + mHalfOffset;
                        onItemSelected();
                    }
                }else{
                    if(remaindY > mItemWheelH/2){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                smoothScrollTo(0, mScrollY - remaindY + mItemWheelH);
                                mSelectedIndex = itemcount + mHalfOffset + 1;
                                onItemSelected();
                            }
                        });

                    }else{
                        post(new Runnable() {
                            @Override
                            public void run() {
                                smoothScrollTo(0, mScrollY - remaindY);
                                mSelectedIndex = itemcount + mHalfOffset;
                                onItemSelected();
                            }
                        });

                    }
                }

            } else {
                mScrollY = getScrollY();
                postDelayed(mScrollTask, CHECK_GAP);
            }
        }
    };

    /**
     * Subtracting the padding makes the first real item index 0 for listeners.
     */
    private void onItemSelected(){
        if ( mOnBTWheelViewSelectedListener != null){
            mOnBTWheelViewSelectedListener.onSelected(mSelectedIndex - mHalfOffset, mOrder);
        }
    }

    /**
     * position is a real item index. Scrolling to position*mItemWheelH puts that item in the
     * center row because the padding rows sit above it. It recolors but does not notify the
     * listener.
     */
    public void setselection(final int position) {
        mSelectedIndex = position + mHalfOffset;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollTo(0, position * mItemWheelH);
                updateChild();
            }
        }, POST_DELAY);
    }


    /**
     * When initial is true the rows are only recolored; otherwise the listener is notified right
     * after the scroll starts. A smooth scroll also recolors through onScrollChanged as it moves.
     */
    public void setselection(final int position, final boolean initial, final boolean smooth) {
        mSelectedIndex = position + mHalfOffset;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (smooth) {
                    smoothScrollTo(0, position * mItemWheelH);
                } else {
                    scrollTo(0, position * mItemWheelH);
                }
                if (initial)
                    updateChild();
                else
                    onItemSelected();
            }
        }, POST_DELAY);
    }



    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    /**
     * index is the padded row index, converted back to a real position before smoothly selecting
     * it and notifying the listener.
     */
    public class ItemWheelClickListener implements OnClickListener{
        public int index;

        public ItemWheelClickListener(int index){
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            setselection(index - mHalfOffset, false, true);//点击确定适配
        }
    }

    /**
     * Only title is displayed; id, superId and level are carried for callers.
     */
    public static class WheelItem{
        public String title;
        public int id;
        public int superId;
        public int level;

        public WheelItem(String title){
            this.title = title;
        }

        public WheelItem(String title, int id){
            this.title = title;
            this.id = id;
        }

        /**
         * Null boxed fields in the AreaItem leave the int defaults of 0. A null area leaves title
         * null, giving a blank row that cannot be clicked.
         */
        public WheelItem(AreaItem area){
            if (area != null) {
                this.title = area.getTitle();
                if (area.getId() != null){
                    this.id = area.getId();
                }

                if (area.getSupperId() != null) {
                    this.superId = area.getSupperId();
                }

                if (area.getLevel() != null){
                    this.level = area.getLevel();
                }
            }

        }
    }

    /**
     * selectedIndex excludes the padding rows; order is the wheel's mOrder.
     */
    public interface OnBTWheelViewSelectedListener{
        void onSelected(int selectedIndex, int order);
    }

    /**
     * 默认1个滚轮
     ***/
    public static class WHEELORDER{
        /**
         * Values matched against mOrder; only FIRST, SECOND and THIRD select a unit suffix.
         */
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;
        public static final int FORTH = 4;
    }
}
