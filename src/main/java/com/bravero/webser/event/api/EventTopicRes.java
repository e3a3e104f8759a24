/*
 * Response extending CommonRes with one EventTopic, a list of EventPost and a list of UserData,
 * all read-only here and independent of each other.
 */
package com.bravero.webser.event.api;

import com.bravero.webser.commons.api.CommonRes;
import com.bravero.webser.user.api.UserData;

import java.util.List;

public class EventTopicRes extends CommonRes {
    private EventTopic topic;
    private List<EventPost> postList;
    private List<UserData> userList;

    public EventTopic getTopic() {
        return topic;
    }

    public List<EventPost> getPostList() {
        return postList;
    }

    public List<UserData> getUserList() {
        return userList;
    }
}
