/*
 * Holds one face box as four edges, read and written through plain getters and setters.
 */
package com.dw.btime.dto.file;

/**
 * One face's box, each edge a fraction (0..1) of the photo's width or height.
 */
public class FaceInfo {
    /**
     * Boxed Double lets an edge be null when it is absent, so callers that unbox it must check
     * first.
     */
    private Double left;
    private Double top;
    private Double right;
    private Double bottom;

    public Double getLeft() {
        return left;
    }

    public void setLeft(Double left) {
        this.left = left;
    }

    public Double getTop() {
        return top;
    }

    public void setTop(Double top) {
        this.top = top;
    }

    public Double getRight() {
        return right;
    }

    public void setRight(Double right) {
        this.right = right;
    }

    public Double getBottom() {
        return bottom;
    }

    public void setBottom(Double bottom) {
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        // Prints the edges in left, top, right, bottom order, with a null edge showing as "null".
        return "FaceInfo{" + left + "," + top + "," + right + "," + bottom + "}";
    }
}
