/*
 * Read-only pair of an Integer id and its title, with getters only.
 */
package com.bravero.webser.baby.api;

public class RelationshipCode {
    private Integer id;
    private String title;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
