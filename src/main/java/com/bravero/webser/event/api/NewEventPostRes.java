/*
 * Response extending CommonRes with one EventPost, exposed read-only.
 */
package com.bravero.webser.event.api;

import com.bravero.webser.commons.api.CommonRes;

public class NewEventPostRes extends CommonRes {
    private EventPost post;

    public EventPost getPost() {
        return post;
    }
}
