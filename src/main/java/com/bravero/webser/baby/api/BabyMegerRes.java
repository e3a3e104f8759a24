/*
 * Response extending CommonRes with a boxed Integer status, exposed read-only.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;

public class BabyMegerRes extends CommonRes {
    private Integer status;

    public Integer getStatus() {
        return status;
    }
}
