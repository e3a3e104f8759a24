/*
 * One growth record: a height and a weight measured at recordTime, with the record's own id and
 * the bid it belongs to. It is a plain mutable bean, and every field may be null.
 */
package com.bravero.webser.growth.api;

import java.util.Date;

public class GrowthData {
    private Long id;
    private Long bid;
    private Integer height;
    private Integer weight;
    private Date recordTime;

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

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    /**
     * Stores the Date reference as given, so later changes to that Date object show through in
     * this record.
     */
    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }
}
