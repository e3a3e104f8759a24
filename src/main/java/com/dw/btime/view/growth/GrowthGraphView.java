/*
 * Draws a growth chart for one GrowthType. onDraw picks the height or weight records to match the
 * current type and derives a month range and a value range from those records and the reference
 * table. It maps months and values to pixels inside fixed margins, then paints the grid and
 * labels, the shaded band between -3 SD and +3 SD with its two edge curves and the median, and
 * finally the records as dots joined by a line. init must run first, because onDraw draws nothing
 * while scratch or type is null; valueForPSD3 and valueForNSD3 read through scratch as well.
 * updateGrowthData replaces the records, swithGraph changes the shown type and unInit drops the
 * records and the table.
 */
package com.dw.btime.view.growth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dw.btime.tv.R;
import com.dw.btime.util.growth.GrowthPoint;
import com.dw.btime.util.growth.GrowthScratch;
import com.dw.btime.util.growth.GrowthType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The growth chart: the reference band (-3 SD to +3 SD) and median of one GrowthType by month of
 * age, with the baby's own heights or weights drawn over it. Ages are seconds after birthday.
 */
public class GrowthGraphView extends View {
    /** The baby's birthday in milliseconds; set before init. */
    public long birthday;

    /**
     * Reference table obtained in init; it is null before init and after unInit, and onDraw then
     * returns at once.
     */
    private GrowthScratch scratch;
    private GrowthType type;
    /**
     * Spacing in months between the sampled reference points; the band, edge and median paths in
     * onDraw all use it.
     */
    private int step = GrowthScratch.GFINE;
    /**
     * Kept sorted by ascending age by updateGrowthData, so the record line in onDraw runs from
     * left to right.
     */
    private final List<GrowthPoint> heights = new ArrayList<GrowthPoint>();
    private final List<GrowthPoint> weights = new ArrayList<GrowthPoint>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Display density, the multiplier that turns every dp margin, offset, stroke width and text
     * size below into pixels.
     */
    private final float density;

    public GrowthGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(getResources().getColor(R.color.growth_graph_text));
    }

    /** Loads the reference curves and shows those of type, drawn every step months. */
    public void init(GrowthType type, int step) {
        scratch = GrowthScratch.get(getContext());
        this.type = type;
        // Clamped to at least 1, because each reference loop in onDraw advances by step and would
        // never end with 0 or a negative value.
        this.step = Math.max(1, step);
        invalidate();
    }

    public void unInit() {
        heights.clear();
        weights.clear();
        scratch = null;
    }

    public void swithGraph(GrowthType type) {
        this.type = type;
        invalidate();
    }

    /** The +3 SD value of type at an age in seconds. */
    public float valueForPSD3(long age, GrowthType type) {
        // Converts the age to months with GrowthScratch.SECONDS_PER_MONTH before the lookup, so it
        // needs init to have set scratch.
        return scratch.value(type, GrowthScratch.PSD3, age / GrowthScratch.SECONDS_PER_MONTH);
    }

    /** The -3 SD value of type at an age in seconds. */
    public float valueForNSD3(long age, GrowthType type) {
        return scratch.value(type, GrowthScratch.NSD3, age / GrowthScratch.SECONDS_PER_MONTH);
    }

    /**
     * Copies the given records into the view's own lists, so a null argument leaves that side
     * empty. The caller's lists are neither kept nor changed.
     */
    public void updateGrowthData(List<GrowthPoint> heights, List<GrowthPoint> weights) {
        this.heights.clear();
        this.weights.clear();
        if (heights != null) {
            this.heights.addAll(heights);
        }
        if (weights != null) {
            this.weights.addAll(weights);
        }
        Comparator<GrowthPoint> byAge = new Comparator<GrowthPoint>() {
            @Override
            public int compare(GrowthPoint a, GrowthPoint b) {
                // Ascending by age. Collections.sort is stable, so records with the same age keep
                // the order they were given in.
                return a.age < b.age ? -1 : (a.age == b.age ? 0 : 1);
            }
        };
        Collections.sort(this.heights, byAge);
        Collections.sort(this.weights, byAge);
        invalidate();
    }

    private boolean isHeight() {
        return type == GrowthType.GHEIGHT_B || type == GrowthType.GHEIGHT_G;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before init or after unInit.
        if (scratch == null || type == null) {
            return;
        }
        // Only the records matching the shown type are drawn and used to size the axes.
        List<GrowthPoint> points = isHeight() ? heights : weights;

        // The month range reaches six months past the last record, at least a year, at most the table.
        int maxMonth = 12;
        for (GrowthPoint p : points) {
            // Rounds each record's month up to a multiple of six and adds six. For example, a
            // record at exactly 12 months gives 2 * 6 + 6 = 18 and one at 30 months gives 36, and
            // the largest of these wins.
            maxMonth = Math.max(maxMonth, (int) Math.ceil(p.age / GrowthScratch.SECONDS_PER_MONTH / 6) * 6 + 6);
        }
        // Capped at the table's last month, so no reference lookup below asks beyond the table.
        maxMonth = Math.min(maxMonth, scratch.maxMonth(type));

        // The value range starts from the -3 SD value at birth and the +3 SD value at the last
        // month, then widens to take in any record outside it.
        float lo = scratch.value(type, GrowthScratch.NSD3, 0);
        float hi = scratch.value(type, GrowthScratch.PSD3, maxMonth);
        for (GrowthPoint p : points) {
            lo = Math.min(lo, p.value);
            hi = Math.max(hi, p.value);
        }
        float unit = isHeight() ? 10 : 2;
        // Rounds the range outward to whole grid units (10 for height, 2 for weight). For example,
        // a height range of 46.3 to 118.2 becomes 40 to 120, which gives 9 grid lines.
        lo = (float) Math.floor(lo / unit) * unit;
        hi = (float) Math.ceil(hi / unit) * unit;

        float left = 48 * density;
        float top = 32 * density;
        float right = getWidth() - 16 * density;
        float bottom = getHeight() - 32 * density;
        // Skips drawing when the plot area has no room, for example before layout while the width
        // or height is 0.
        if (right <= left || bottom <= top) {
            return;
        }
        // sx is pixels per month and sy is pixels per value unit; every x and y below is computed
        // from them.
        float sx = (right - left) / maxMonth;
        float sy = (bottom - top) / (hi - lo);

        // grid and labels
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(getResources().getColor(R.color.growth_graph_grid));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The 0.001 slack lets the top line at hi still be drawn after float rounding accumulates
        // in v += unit.
        for (float v = lo; v <= hi + 0.001f; v += unit) {
            // The y axis is inverted, so bigger values sit higher on screen.
            float y = bottom - (v - lo) * sy;
            canvas.drawLine(left, y, right, y, linePaint);
            // Right-aligned 6 dp left of the plot and shifted 4 dp down so the number sits about
            // level with its grid line.
            canvas.drawText(String.valueOf((int) v), left - 6 * density, y + 4 * density, textPaint);
        }
        // Month labels every 6 months on ranges over three years, otherwise every 3.
        int monthStep = maxMonth > 36 ? 6 : 3;
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int m = 0; m <= maxMonth; m += monthStep) {
            float x = left + m * sx;
            canvas.drawLine(x, top, x, bottom, linePaint);
            canvas.drawText(String.valueOf(m), x, bottom + 16 * density, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(getResources().getString(isHeight() ? R.string.growth_graph_height : R.string.growth_graph_weight),
                left, top - 12 * density, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(getResources().getString(R.string.growth_graph_month), right, bottom + 28 * density, textPaint);

        // reference band and median
        Path band = new Path();
        Path upper = new Path();
        Path lower = new Path();
        Path median = new Path();
        // The band runs forward along the -3 SD curve here and back along the +3 SD curve in the
        // next loop, then closes into one polygon for the fill.
        for (int m = 0; m <= maxMonth; m += step) {
            float x = left + m * sx;
            float yl = bottom - (scratch.value(type, GrowthScratch.NSD3, m) - lo) * sy;
            float ym = bottom - (scratch.value(type, GrowthScratch.MEDIAN, m) - lo) * sy;
            if (m == 0) {
                lower.moveTo(x, yl);
                median.moveTo(x, ym);
                band.moveTo(x, yl);
            } else {
                lower.lineTo(x, yl);
                median.lineTo(x, ym);
                band.lineTo(x, yl);
            }
        }
        // Starts at the largest multiple of step not above maxMonth, so the way back samples the
        // same months as the way out. For example, maxMonth 18 and step 4 give 16, 12, 8, 4 and 0.
        for (int m = maxMonth - (maxMonth % step); m >= 0; m -= step) {
            float x = left + m * sx;
            float yu = bottom - (scratch.value(type, GrowthScratch.PSD3, m) - lo) * sy;
            band.lineTo(x, yu);
        }
        band.close();
        // The +3 SD edge is built again as an open path, so its stroke does not trace the closing
        // side of the band.
        for (int m = 0; m <= maxMonth; m += step) {
            float x = left + m * sx;
            float yu = bottom - (scratch.value(type, GrowthScratch.PSD3, m) - lo) * sy;
            if (m == 0) {
                upper.moveTo(x, yu);
            } else {
                upper.lineTo(x, yu);
            }
        }
        fillPaint.setColor(getResources().getColor(R.color.growth_graph_band));
        // The fill goes first so the edge curves and the median are painted over it.
        canvas.drawPath(band, fillPaint);
        linePaint.setStrokeWidth(1.5f * density);
        linePaint.setColor(getResources().getColor(R.color.growth_graph_curve));
        canvas.drawPath(lower, linePaint);
        canvas.drawPath(upper, linePaint);
        linePaint.setColor(getResources().getColor(R.color.growth_graph_median));
        canvas.drawPath(median, linePaint);

        // the baby's records
        int pointColor = getResources().getColor(R.color.growth_graph_point);
        linePaint.setColor(pointColor);
        linePaint.setStrokeWidth(2 * density);
        fillPaint.setColor(pointColor);
        Path line = new Path();
        for (int i = 0; i < points.size(); i++) {
            GrowthPoint p = points.get(i);
            // Ages past the drawn range are clamped to the right edge, which can happen when the
            // table cap shortened maxMonth.
            float x = left + Math.min(p.age / GrowthScratch.SECONDS_PER_MONTH, maxMonth) * sx;
            float y = bottom - (p.value - lo) * sy;
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
            // Each record gets a dot. The joining line is stroked after the loop, so it lies on
            // top of the dots.
            canvas.drawCircle(x, y, 4 * density, fillPaint);
        }
        // With a single record the path holds only its start point, so just the dot shows.
        canvas.drawPath(line, linePaint);
    }
}
