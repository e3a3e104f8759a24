/*
 * Response extending CommonRes with a single BabyData, null until setBabyData runs.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;

public class BabyDataRes extends CommonRes {
    private BabyData babyData;

    public BabyData getBabyData() {
        return babyData;
    }

    public void setBabyData(BabyData babyData) {
        this.babyData = babyData;
    }
}
