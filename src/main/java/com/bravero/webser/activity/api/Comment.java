package com.bravero.webser.activity.api;

public class Comment {
    private Long actid;
    private Long owner;
    private Integer type;
    private String text;
    private String replyto;
    private String replytoName;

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
}
