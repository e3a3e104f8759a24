package com.bravero.webser.vaccine.api;

public class VaccineInfo {
    private Integer id;
    private String name;
    private String desc;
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

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getTimes() {
        return times;
    }

    public Integer getStartTime() {
        return startTime;
    }
}
