/*
 * Validation-code response with one nullable Boolean, isRegister; unboxing it without a null check
 * throws when it is absent.
 */
package com.bravero.webser.identification.api;

import com.bravero.webser.commons.api.CommonRes;

public class IdentValidationCodeRes extends CommonRes {
    private Boolean isRegister;

    public Boolean getIsRegister() {
        return isRegister;
    }

    public void setIsRegister(Boolean isRegister) {
        this.isRegister = isRegister;
    }
}
