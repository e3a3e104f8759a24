/*
 * Response extending CommonRes with a list of Activity; setter and getter pass the same list
 * reference through.
 */
package com.bravero.webser.activity.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class ActivityListRes extends CommonRes {
    private List<Activity> list;

    public List<Activity> getList() {
        return list;
    }

    public void setList(List<Activity> list) {
        this.list = list;
    }
}
