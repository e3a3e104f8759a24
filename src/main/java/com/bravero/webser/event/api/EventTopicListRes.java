/*
 * Response extending CommonRes with a list of EventTopic, readable through its getter only.
 */
package com.bravero.webser.event.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class EventTopicListRes extends CommonRes {
    private List<EventTopic> list;

    public List<EventTopic> getList() {
        return list;
    }
}
