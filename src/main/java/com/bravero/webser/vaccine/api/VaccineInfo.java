/*
 * Catalog entry for a vaccine: id, name, desc, prec, type, times and startTime. Only name and desc
 * can be set; the other five are read-only, and every field may be null.
 */
package com.bravero.webser.vaccine.api;

public class VaccineInfo {
    private Integer id;
    private String name;
    private String desc;
    private String prec;
    private Integer type;
    private Integer times;
    private Integer startTime;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** Precautions, or null. */
    public String getPrec() {
        return prec;
    }

    /** One of CommonUI.VaccineType. */
    public Integer getType() {
        return type;
    }

    public Integer getTimes() {
        return times;
    }

    public Integer getStartTime() {
        return startTime;
    }
}
