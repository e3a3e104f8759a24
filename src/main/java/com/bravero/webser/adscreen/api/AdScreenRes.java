/*
 * Response extending CommonRes with one AdScreen in data, null until setData is called.
 */
package com.bravero.webser.adscreen.api;

import com.bravero.webser.commons.api.CommonRes;

public class AdScreenRes extends CommonRes {
    private AdScreen data;

    public AdScreen getData() {
        return data;
    }

    public void setData(AdScreen data) {
        this.data = data;
    }
}
