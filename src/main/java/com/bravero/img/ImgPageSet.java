/*
 * Set of ImgPage lists under a boxed Long tlsId, holding imgPageList alongside a separate
 * retPageList that callers set and read.
 */
package com.bravero.img;

import java.util.ArrayList;

public class ImgPageSet {
    private Long tlsId;
    private ArrayList<ImgPage> imgPageList;
    private ArrayList<ImgPage> retPageList;

    public Long getTlsId() {
        return tlsId;
    }

    public ArrayList<ImgPage> getImgPageList() {
        return imgPageList;
    }

    public ArrayList<ImgPage> getRetPageList() {
        return retPageList;
    }

    /**
     * Stores the list reference as given, so later edits by the caller show through
     * getRetPageList.
     */
    public void setRetPageList(ArrayList<ImgPage> retPageList) {
        this.retPageList = retPageList;
    }
}
