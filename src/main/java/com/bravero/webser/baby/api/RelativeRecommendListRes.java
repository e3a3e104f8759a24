/*
 * Response extending CommonRes with a list of RelativeRecommend and a separate list of UserData;
 * the lists are set independently, so nothing matches a recommendation to a user or keeps their
 * lengths equal.
 */
package com.bravero.webser.baby.api;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

import java.util.List;

public class RelativeRecommendListRes extends CommonRes {
    private List<RelativeRecommend> list;
    private List<UserData> userList;

    public List<RelativeRecommend> getList() {
        return list;
    }

    public void setList(List<RelativeRecommend> list) {
        this.list = list;
    }

    public List<UserData> getUserList() {
        return userList;
    }

    public void setUserList(List<UserData> userList) {
        this.userList = userList;
    }
}
