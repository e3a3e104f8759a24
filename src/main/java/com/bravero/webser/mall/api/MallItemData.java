/*
 * Item data holding a numIId and its list of MallItemModel models, both read-only.
 */
package com.bravero.webser.mall.api;

import java.util.List;

public class MallItemData {
    private Long numIId;
    private List<MallItemModel> models;

    public Long getNumIId() {
        return numIId;
    }

    public List<MallItemModel> getModels() {
        return models;
    }
}
