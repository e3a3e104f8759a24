/*
 * Response carrying a list of BabyVaccineItem entries; setList keeps the given list object rather
 * than a copy.
 */
package com.bravero.webser.vaccine.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class BabyVaccineListRes extends CommonRes {
    private List<BabyVaccineItem> list;

    public List<BabyVaccineItem> getList() {
        return list;
    }

    public void setList(List<BabyVaccineItem> list) {
        this.list = list;
    }
}
