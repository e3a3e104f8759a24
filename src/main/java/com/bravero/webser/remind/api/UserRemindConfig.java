/*
 * Reminder settings held as two lists: offItems holds strings and offBabies holds Long ids. The
 * setters keep the given list objects, so later edits to those lists show through here.
 */
package com.bravero.webser.remind.api;

import java.util.ArrayList;

public class UserRemindConfig {
    private ArrayList<String> offItems;
    private ArrayList<Long> offBabies;

    public ArrayList<String> getOffItems() {
        return offItems;
    }

    public void setOffItems(ArrayList<String> offItems) {
        this.offItems = offItems;
    }

    public ArrayList<Long> getOffBabies() {
        return offBabies;
    }

    public void setOffBabies(ArrayList<Long> offBabies) {
        this.offBabies = offBabies;
    }
}
