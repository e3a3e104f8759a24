/*
 * One vaccination record for a baby: its id, the bid it belongs to, the vaccine, a status, the
 * date and free text. All fields are boxed and can be set without checks, so each may be null.
 */
package com.bravero.webser.vaccine.api;

import java.util.Date;

public class BabyVaccineItem {
    private Long id;
    private Long bid;
    private Integer vaccId;
    private Integer status;
    private Date vaccDate;
    private String vaccInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBid() {
        return bid;
    }

    public void setBid(Long bid) {
        this.bid = bid;
    }

    public Integer getVaccId() {
        return vaccId;
    }

    /**
     * Sets vaccId: the catalog vaccine the record is of; null for a custom one.
     */
    public void setVaccId(Integer vaccId) {
        this.vaccId = vaccId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getVaccDate() {
        return vaccDate;
    }

    /**
     * Stores the given Date object itself, so later changes to that Date alter this record's date.
     */
    public void setVaccDate(Date vaccDate) {
        this.vaccDate = vaccDate;
    }

    public String getVaccInfo() {
        return vaccInfo;
    }

    public void setVaccInfo(String vaccInfo) {
        this.vaccInfo = vaccInfo;
    }
}
