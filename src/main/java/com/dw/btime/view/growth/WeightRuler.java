/*
 * Draws a horizontal ruler with 1001 ticks at 0.1 units per tick, labelling every tenth one, and
 * maps between scroll offset and ruler value. The scale fields are static, so init on every new
 * instance and setParentWidth write values shared by all WeightRuler instances. The caller should
 * call setParentWidth before using ruleSize, and should pass each scroll position to onScrolled,
 * which shifts the drawing and redraws.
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

public class WeightRuler extends View {
    static float unitsPerPixel = 0.1f;
    static float spacing = 2;
    static float initialValue = 2;

    /**
     * Replaced by setParentWidth. initialValue / unitsPerPixel is 20, so tick 20 is the one placed
     * at the start point.
     */
    static float offset = 159 - spacing * initialValue / unitsPerPixel;
    static float shortTickLength = 10;
    static float mediumTickLength = 12;
    static float longTickLength = 14;

    static float rangeLength = 1000;

    static float textSize = 10;
    Rect textBounds = new Rect();
    Paint paint = new Paint();

    float scrollOffset = 0;

    boolean initialized = false;

    private float parentWidth;

    public WeightRuler(Context context) {
        super(context);
        init();
    }

    public WeightRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        spacing = getResources().getDimension(R.dimen.growth_ruler_spacex_weight);
        shortTickLength = getResources().getDimension(R.dimen.growth_ruler_heights_weight);
        mediumTickLength = getResources().getDimension(R.dimen.growth_ruler_heightm_weight);
        longTickLength = getResources().getDimension(R.dimen.growth_ruler_heightl_weight);
        textSize = getResources().getDimension(R.dimen.growth_ruler_textsize_weight);
        paint.setTextSize(textSize);
        initialized = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Tick i is drawn at i * spacing + offset - scrollOffset. Long ticks at every tenth i are
        // labelled with (int) (i * 0.1), so tick 10 reads 1 and tick 20 reads 2. Every fifth tick
        // is medium.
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
        // Puts tick 20, the one for value 2, at half the parent width.
        offset = (parentWidth / 2 - spacing * initialValue / unitsPerPixel);
    }

    public Point ruleSize() {
        Point p = new Point();
        // The width uses 999 spacings. If the scroll view is parentWidth wide, the largest scroll
        // is 979 * spacing, which valueForScroll maps to 99.9.
        p.x = (int) ((rangeLength - 1) * spacing + offset + parentWidth / 2);
        p.y = 100;
        return p;
    }

    /**
     * Scroll 0 gives 2, and a scroll of 10 * spacing gives 0.1 * 10 + 2 = 3.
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
