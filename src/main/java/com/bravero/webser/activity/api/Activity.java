/*
 * Mutable bean for one activity: identifiers and owner, ownerName and des strings, three Date
 * stamps, privacy and visibility settings, media flags, and nested lists of ActivityItem, Comment
 * and QuickLike. Every accessor reads or writes a single field with no validation or derived
 * value, so flags and counts reflect only what a caller has set. All fields are boxed or object
 * types with no initializer, so each starts as null.
 */
package com.bravero.webser.activity.api;

import java.util.Date;
import java.util.List;

public class Activity {
    private Long actid;
    private Long BID;
    private Long owner;
    private String ownerName;
    private String des;
    /**
     * The three Date fields are mutable java.util.Date objects stored by reference, so changing a
     * Date after setting it also changes this activity.
     */
    private Date actiTime;
    private Date createTime;
    private Date updateTime;
    private Integer privacy;
    private String visible;
    private Integer local;
    private Integer itemNum;
    /**
     * The list getters return the stored list itself, not a copy, so adding to a returned list
     * alters this activity; an unset list stays null.
     */
    private List<ActivityItem> itemList;
    /**
     * Boolean rather than boolean: a flag that was never set reads as null, and unboxing it in a
     * condition throws NullPointerException.
     */
    private Boolean hasPhoto;
    private Boolean hasVideo;
    private Boolean hasAudio;
    private List<Comment> commentList;
    private List<QuickLike> likeList;

    public Long getActid() {
        return actid;
    }

    public void setActid(Long actid) {
        this.actid = actid;
    }

    public Long getBID() {
        return BID;
    }

    public void setBID(Long BID) {
        this.BID = BID;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public Date getActiTime() {
        return actiTime;
    }

    public void setActiTime(Date actiTime) {
        this.actiTime = actiTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Integer getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Integer privacy) {
        this.privacy = privacy;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Integer getLocal() {
        return local;
    }

    public void setLocal(Integer local) {
        this.local = local;
    }

    public void setItemNum(Integer itemNum) {
        this.itemNum = itemNum;
    }

    public List<ActivityItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<ActivityItem> itemList) {
        this.itemList = itemList;
    }

    public Boolean getHasPhoto() {
        return hasPhoto;
    }

    public Boolean getHasVideo() {
        return hasVideo;
    }

    public Boolean getHasAudio() {
        return hasAudio;
    }

    public List<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<Comment> commentList) {
        this.commentList = commentList;
    }

    public List<QuickLike> getLikeList() {
        return likeList;
    }

    public void setLikeList(List<QuickLike> likeList) {
        this.likeList = likeList;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setHasPhoto(Boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public void setHasVideo(Boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setHasAudio(Boolean hasAudio) {
        this.hasAudio = hasAudio;
    }
}
