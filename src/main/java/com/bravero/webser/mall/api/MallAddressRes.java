/*
 * Response wrapping one MallAddress, read through getAddress; null when absent.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

public class MallAddressRes extends CommonRes {
    private MallAddress address;

    public MallAddress getAddress() {
        return address;
    }
}
