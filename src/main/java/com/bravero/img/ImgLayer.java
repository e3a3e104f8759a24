/*
 * Image layer exposing a single boxed Integer zorder, which may be null.
 */
package com.bravero.img;

public class ImgLayer {
    private Integer zorder;

    public Integer getZorder() {
        return zorder;
    }
}
