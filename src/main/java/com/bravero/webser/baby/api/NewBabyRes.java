/*
 * Response extending CommonRes with a BID and a Relative; the two are set separately, so nothing
 * checks that the Relative's own BID matches.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;

public class NewBabyRes extends CommonRes {
    private Long BID;
    private Relative relative;

    public Long getBID() {
        return BID;
    }

    public Relative getRelative() {
        return relative;
    }

    public void setBID(Long BID) {
        this.BID = BID;
    }

    public void setRelative(Relative relative) {
        this.relative = relative;
    }
}
