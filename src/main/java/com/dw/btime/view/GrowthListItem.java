/*
 * List item holding one growth record, its baby and the height and weight bounds used to judge the
 * record. The constructor and update take the record's id from the data and ignore null arguments,
 * keeping the earlier values.
 */
package com.dw.btime.view;

import com.bravero.webser.baby.api.BabyData;
import com.bravero.webser.growth.api.GrowthData;

public class GrowthListItem extends Common.Item {
    public GrowthData growthData;
    /** The record's id; -1 when it has none. */
    public long id = -1;
    public BabyData baby;
    /**
     * The bounds start at 0 and are set from outside after construction.
     */
    public float hMaxValue;
    public float hMinValue;
    public float wMaxValue;
    public float wMinValue;
    
    public GrowthListItem(GrowthData growthData, BabyData baby, int itemType) {
        super(itemType);
        if (growthData != null) {
            this.growthData = growthData;
            this.id = growthData.getId() != null ? growthData.getId() : -1;
        }
        if (baby != null) {
            this.baby = baby;
        }
    }

    public void update(GrowthData gData, BabyData baby) {
        if (gData != null) {
            growthData = gData;
            id = gData.getId() != null ? gData.getId() : -1;
        }
        if (baby != null) {
            this.baby = baby;
        }
    }
}
