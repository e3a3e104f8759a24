package com.bravero.webser.identification.api;

/**
 * Constants of the phone identification service: the kind of validation code requested.
 */
public class IIdentification {
    public final static int VALIDATION_PHONE_ALL = 0;
    public final static int VALIDATION_PHONE_REGISTER = 1;
}
