/*
 * Record of an id, a url string, a fileScope value and a list of PhotoCacheSize; only url has a
 * setter.
 */
package com.bravero.webser.file.api;

import java.util.ArrayList;

public class FarmData {
    private Integer id;
    private String url;
    private Integer fileScope;
    /**
     * getCacheSizeList returns the stored ArrayList itself, so a caller's edits change this
     * object's list.
     */
    private ArrayList<PhotoCacheSize> cacheSizeList;

    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getFileScope() {
        return fileScope;
    }

    public ArrayList<PhotoCacheSize> getCacheSizeList() {
        return cacheSizeList;
    }
}
