/*
 * Topic record with a tid and status readable here, plus postNum and hasJoin set by callers;
 * postNum is a stored value, not counted from posts.
 */
package com.bravero.webser.event.api;

public class EventTopic {
    private Long tid;
    private Integer status;
    private Integer postNum;
    private Boolean hasJoin;

    public Long getTid() {
        return tid;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getPostNum() {
        return postNum;
    }

    public void setPostNum(Integer postNum) {
        this.postNum = postNum;
    }

    public void setHasJoin(Boolean hasJoin) {
        this.hasJoin = hasJoin;
    }
}
