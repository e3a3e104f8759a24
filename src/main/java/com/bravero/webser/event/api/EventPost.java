/*
 * Mutable bean for one post: pid and tid, a local value, a creation time, likeNum and a liked
 * flag, and a list of EventPostItem.
 */
package com.bravero.webser.event.api;

import java.util.Date;
import java.util.List;

public class EventPost {
    private Long pid;
    private Long tid;
    private Integer local;
    private Date createTime;
    /**
     * likeNum and liked are set separately, so nothing keeps the count consistent with the flag.
     */
    private Integer likeNum;
    private Boolean liked;
    /**
     * getItemList returns the stored list itself, and it stays null until the field is filled.
     */
    private List<EventPostItem> itemList;

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getTid() {
        return tid;
    }

    public Integer getLocal() {
        return local;
    }

    public void setLocal(Integer local) {
        this.local = local;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getLikeNum() {
        return likeNum;
    }

    public void setLikeNum(Integer likeNum) {
        this.likeNum = likeNum;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public List<EventPostItem> getItemList() {
        return itemList;
    }
}
