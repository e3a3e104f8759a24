/*
 * Mutable bean for one comment, linking cid and actid with an owner, a type code, its text, a
 * replyto string with replytoName, and a creation time.
 */
package com.bravero.webser.activity.api;

import java.util.Date;

public class Comment {
    private Long cid;
    private Long actid;
    private Long owner;
    private Integer type;
    private String text;
    /**
     * replyto is held as a String while owner is a Long, so Long.equals between them is always
     * false; convert one side before comparing.
     */
    private String replyto;
    private String replytoName;
    /**
     * createTime is a mutable Date kept by reference, so later changes to the caller's Date show
     * up here.
     */
    private Date createTime;

    public void setActid(Long actid) {
        this.actid = actid;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReplyto(String replyto) {
        this.replyto = replyto;
    }

    public void setReplytoName(String replytoName) {
        this.replytoName = replytoName;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public Long getActid() {
        return actid;
    }

    public Long getOwner() {
        return owner;
    }

    public Integer getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getReplytoName() {
        return replytoName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
