/*
 * Photo cache size entry; square is a primitive, so it defaults to false.
 */
package com.bravero.webser.file.api;

public class PhotoCacheSize {
    private Integer size;
    private boolean square;

    public Integer getSize() {
        return size;
    }

    public boolean isSquare() {
        return square;
    }
}
