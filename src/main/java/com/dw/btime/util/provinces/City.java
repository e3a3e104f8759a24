/*
 * Holds a city's int id and name as plain get and set properties; nothing checks either value, and
 * a new City starts with id 0 and a null name.
 */
package com.dw.btime.util.provinces;

/**
 * A city of provinces.xml.
 */
public class City {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
