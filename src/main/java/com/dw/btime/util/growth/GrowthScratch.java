package com.dw.btime.util.growth;

import android.content.Context;

import com.dw.btime.tv.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The reference curves the growth chart draws: for each GrowthType and each month of age, the
 * values at -3 SD, the median and +3 SD. They are read from res/raw/growth_reference.csv, an
 * approximate table made for this app, not a published growth standard.
 */
public class GrowthScratch {
    /** Draws the curves through every month of the table. */
    public static final int GFINE = 1;

    public static final int NSD3 = 0;
    public static final int MEDIAN = 1;
    public static final int PSD3 = 2;

    /** The month length the growth list also uses, in seconds. */
    public static final float SECONDS_PER_MONTH = 2.6280288E06F;

    private static GrowthScratch sInstance;

    /** [type ordinal][month][NSD3, MEDIAN, PSD3] */
    private final float[][][] table = new float[GrowthType.values().length][][];

    public static synchronized GrowthScratch get(Context context) {
        if (sInstance == null) {
            sInstance = new GrowthScratch(context);
        }
        return sInstance;
    }

    private GrowthScratch(Context context) {
        float[][][] rows = new float[GrowthType.values().length][200][];
        int[] counts = new int[GrowthType.values().length];
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.growth_reference), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                int type = GrowthType.valueOf(f[0]).ordinal();
                int month = Integer.parseInt(f[1]);
                rows[type][month] = new float[]{Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4])};
                counts[type] = Math.max(counts[type], month + 1);
            }
        } catch (IOException e) {
            throw new IllegalStateException("growth_reference", e);
        }
        for (int t = 0; t < rows.length; t++) {
            table[t] = new float[counts[t]][];
            System.arraycopy(rows[t], 0, table[t], 0, counts[t]);
        }
    }

    /** The last month the table covers. */
    public int maxMonth(GrowthType type) {
        return table[type.ordinal()].length - 1;
    }

    /**
     * The curve's value at an age in months, linear between table months; ages outside the table
     * take its first or last month.
     */
    public float value(GrowthType type, int curve, float months) {
        float[][] rows = table[type.ordinal()];
        if (months <= 0) {
            return rows[0][curve];
        }
        if (months >= rows.length - 1) {
            return rows[rows.length - 1][curve];
        }
        int m = (int) months;
        float f = months - m;
        return rows[m][curve] + (rows[m + 1][curve] - rows[m][curve]) * f;
    }
}
