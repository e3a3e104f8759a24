/*
 * Base class of the response types, holding one boxed Integer rc that is null until setRc.
 */
package com.bravero.webser.commons.api;

public class CommonRes {
    private Integer rc;

    public Integer getRc() {
        return rc;
    }

    public void setRc(Integer rc) {
        this.rc = rc;
    }
}
