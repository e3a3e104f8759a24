/*
 * Maps a numeric file type to its file extension and its thumbnail extension; all three fields are
 * read-only.
 */
package com.bravero.webser.file.api;

public class FileType {
    private Integer fileType;
    private String ext;
    private String thumbExt;

    public Integer getFileType() {
        return fileType;
    }

    public String getExt() {
        return ext;
    }

    public String getThumbExt() {
        return thumbExt;
    }
}
