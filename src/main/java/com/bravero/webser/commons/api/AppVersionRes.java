/*
 * Response extending CommonRes with a versionCode, a downloadUrl string and a des string, each set
 * and read on its own.
 */
package com.bravero.webser.commons.api;

public class AppVersionRes extends CommonRes {
    /**
     * versionCode is a boxed Integer, so comparing it with an int needs a null check first.
     */
    private Integer versionCode;
    private String downloadUrl;
    private String des;

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDes() {
        return des;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDes(String des) {
        this.des = des;
    }
}
