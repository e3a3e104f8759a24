/*
 * Page exposing its ImgLayer list; the getter hands back the live list itself.
 */
package com.bravero.img;

import java.util.ArrayList;

public class ImgPage {
    private ArrayList<ImgLayer> imgLayerList;

    public ArrayList<ImgLayer> getImgLayerList() {
        return imgLayerList;
    }
}
