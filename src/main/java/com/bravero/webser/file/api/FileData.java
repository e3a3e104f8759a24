/*
 * Describes one stored media file as the server reports it: identifiers, type, pixel size,
 * duration, byte size, address, and optional detection data in ExtInfo. Every field has a boxed
 * type, so a value the payload leaves out stays null, and callers must check for null before
 * unboxing.
 */
package com.bravero.webser.file.api;

import com.dw.btime.dto.file.DetectInfo;

public class FileData {
    private Long fid;
    private String secret;
    private Integer farm;
    private Integer fileType;
    private Integer width;
    private Integer height;
    private Integer duration;
    /**
     * size is a Long while width, height and duration are Integer, so byte counts above
     * Integer.MAX_VALUE still fit.
     */
    private Long size;
    /**
     * url and extInfo have getters but no setters, so Java code can only fill them through
     * reflection, such as a JSON mapper.
     */
    private String url;
    private ExtInfo extInfo;

    public Long getFid() {
        return fid;
    }

    public String getSecret() {
        return secret;
    }

    public Integer getFarm() {
        return farm;
    }

    public Integer getFileType() {
        return fileType;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getDuration() {
        return duration;
    }

    public Long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public ExtInfo getExtInfo() {
        return extInfo;
    }

    /** Extra data the server attaches to a file (face detection of photos). */
    public static class ExtInfo {
        private DetectInfo detectInfo;

        public DetectInfo getDetectInfo() {
            return detectInfo;
        }
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setFarm(Integer farm) {
        this.farm = farm;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
