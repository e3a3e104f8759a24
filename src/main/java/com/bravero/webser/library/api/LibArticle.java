/*
 * Library article with an id; liked can be set but not read here.
 */
package com.bravero.webser.library.api;

public class LibArticle {
    private Integer id;
    private Boolean liked;

    public Integer getId() {
        return id;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }
}
