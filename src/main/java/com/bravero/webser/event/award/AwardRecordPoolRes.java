/*
 * Response type that adds a list of AwardRecordPool to CommonRes. The list starts as an empty
 * ArrayList, and setList swaps in the caller's list by reference, so it can be null afterwards.
 */
package com.bravero.webser.event.award;

import com.bravero.webser.commons.api.CommonRes;

import java.util.ArrayList;
import java.util.List;

public class AwardRecordPoolRes extends CommonRes {
    private List<AwardRecordPool> list = new ArrayList<AwardRecordPool>();


    public List<AwardRecordPool> getList() {
        return list;
    }

    public void setList(List<AwardRecordPool> list) {
        this.list = list;
    }
}
