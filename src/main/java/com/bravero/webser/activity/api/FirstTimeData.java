/*
 * Holds one des string, exposed only through a getter.
 */
package com.bravero.webser.activity.api;

public class FirstTimeData {
    private String des;

    public String getDes() {
        return des;
    }
}
