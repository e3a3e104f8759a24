/*
 * Response wrapping one MallReject, read through getReject; null when absent.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

public class MallRejectRes extends CommonRes {
    private MallReject reject;

    public MallReject getReject() {
        return reject;
    }
}
