/*
 * Response extending CommonRes with lists of EventPost, EventTopic and UserData, read through
 * getters only; the three lists are independent and any may be null.
 */
package com.bravero.webser.event.api;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

import java.util.List;

public class EventPostListRes extends CommonRes {
    private List<EventPost> list;
    private List<EventTopic> topicList;
    private List<UserData> userList;

    public List<EventPost> getList() {
        return list;
    }

    public List<EventTopic> getTopicList() {
        return topicList;
    }

    public List<UserData> getUserList() {
        return userList;
    }
}
