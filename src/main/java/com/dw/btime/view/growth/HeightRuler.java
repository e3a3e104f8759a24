/*
 * Draws a horizontal ruler with 201 ticks, labelling every tenth one, and maps between scroll
 * offset and ruler value. The scale fields are static, so init on every new instance and
 * setParentWidth write values shared by all HeightRuler instances. The caller should call
 * setParentWidth before using ruleSize, and should pass each scroll position to onScrolled, which
 * shifts the drawing and redraws.
 */
package com.dw.btime.view.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dw.btime.tv.R;

public class HeightRuler extends View {
    static float unitsPerPixel = 1;
    static float spacing = 2;
    static float initialValue = 30;

    /**
     * Replaced by setParentWidth. With the defaults, the tick for initialValue sits at x = 159.
     */
    static float offset = 159 - spacing * initialValue / unitsPerPixel;
    static float shortTickLength = 10;
    static float mediumTickLength = 12;
    static float longTickLength = 14;

    static float rangeLength = 200;

    static float textSize = 10;
    Rect textBounds = new Rect();
    Paint paint = new Paint();

    float scrollOffset = 0;

    boolean initialized = false;

    private float parentWidth;

    public HeightRuler(Context context) {
        super(context);
        init();
    }

    public HeightRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        spacing = getResources().getDimension(R.dimen.growth_ruler_spacex_height);
        shortTickLength = getResources().getDimension(R.dimen.growth_ruler_heights_height);
        mediumTickLength = getResources().getDimension(R.dimen.growth_ruler_heightm_height);
        longTickLength = getResources().getDimension(R.dimen.growth_ruler_heightl_height);
        textSize = getResources().getDimension(R.dimen.growth_ruler_textsize_height);
        paint.setTextSize(textSize);
        initialized = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Tick i is drawn at i * spacing + offset - scrollOffset. Every tenth tick is long and
        // labelled with i times unitsPerPixel (tick 30 reads 30), and every fifth tick is medium.
        for (int i = 0; i <= rangeLength; i++) {
            float off = i * spacing + offset - scrollOffset;
            if (i % 10 == 0) {
                canvas.drawLine(off, 0, off, longTickLength, paint);

                String text = String.valueOf((int) (i * unitsPerPixel));
                paint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.drawText(text, off -  textBounds.width() / 2,
                        longTickLength + textBounds.height() * 3/2, paint);
            } else if (i % 5 == 0) {
                canvas.drawLine(off, 0, off, mediumTickLength, paint);
            } else {
                canvas.drawLine(off, 0, off, shortTickLength, paint);
            }
        }
    }

    public void onScrolled(float offset) {
        scrollOffset = offset;
        invalidate();
    }

    public void setParentWidth(float width) {
        this.parentWidth = width;
        // Puts the tick for initialValue at half the parent width. Tick 30 lands at 30 * spacing +
        // width/2 - 30 * spacing = width/2.
        offset = (parentWidth / 2 - spacing * initialValue / unitsPerPixel);
    }

    public Point ruleSize() {
        Point p = new Point();
        // The width spans all 200 spacings plus half the parent width after the last tick. If the
        // scroll view is parentWidth wide, the largest scroll is 170 * spacing, which
        // valueForScroll maps to 200.
        p.x = (int) (rangeLength * spacing + offset + parentWidth / 2);
        p.y = 100;
        return p;
    }

    /**
     * Inverse of scrollForValue. Scroll 0 gives 30, and a scroll of 10 * spacing gives 40.
     */
    public float valueForScroll(float offset) {
        return unitsPerPixel * offset / spacing + initialValue;
    }
    public float scrollForValue(float value) {
        return spacing * (value - initialValue) / unitsPerPixel;
    }
    public float initValue() {
        return initialValue;
    }
}
