/*
 * Mutable rectangle of four boxed Float values, an origin x and y plus a width and height, each
 * set and read on its own with no check between them.
 */
package com.bravero.img;

public class BTRect {
    /**
     * Boxed Float, so any of the four can be null when unset, and unboxing a null one into a float
     * throws NullPointerException.
     */
    private Float x;
    private Float y;
    private Float width;
    private Float height;

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }
}
