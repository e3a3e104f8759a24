/*
 * Response extending CommonRes with a single Activity in acti, passed through by reference.
 */
package com.bravero.webser.activity.api;

import com.bravero.webser.commons.api.CommonRes;

public class NewActivityRes extends CommonRes {
    private Activity acti;

    public Activity getActi() {
        return acti;
    }

    public void setActi(Activity acti) {
        this.acti = acti;
    }
}
