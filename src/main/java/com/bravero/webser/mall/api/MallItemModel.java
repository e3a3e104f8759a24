/*
 * Item model holding a propSet string and a list of ImgPageSet templates, both read-only.
 */
package com.bravero.webser.mall.api;

import com.bravero.img.ImgPageSet;

import java.util.List;

public class MallItemModel {
    private String propSet;
    private List<ImgPageSet> templates;

    public String getPropSet() {
        return propSet;
    }

    public List<ImgPageSet> getTemplates() {
        return templates;
    }
}
