/*
 * Response for one GrowthData together with an Activity; growthData can be read and set, activity
 * only read, and either is null when absent.
 */
package com.bravero.webser.growth.api;

import com.bravero.webser.activity.api.Activity;
import com.bravero.webser.commons.api.CommonRes;

public class GrowthDataRes extends CommonRes {
    private GrowthData growthData;
    private Activity activity;

    public GrowthData getGrowthData() {
        return growthData;
    }

    public void setGrowthData(GrowthData growthData) {
        this.growthData = growthData;
    }

    public Activity getActivity() {
        return activity;
    }
}
