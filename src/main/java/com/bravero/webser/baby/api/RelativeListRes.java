/*
 * Response extending CommonRes with a list of Relative, stored and returned by reference.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class RelativeListRes extends CommonRes {
    private List<Relative> list;

    public List<Relative> getList() {
        return list;
    }

    public void setList(List<Relative> list) {
        this.list = list;
    }
}
