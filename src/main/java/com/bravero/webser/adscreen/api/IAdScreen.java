package com.bravero.webser.adscreen.api;

/**
 * Constants of the ad screen service.
 */
public class IAdScreen {
    /** Ad screen shown when the app starts. */
    public final static int ADSCREEN_MODE_LAUNCH = 0;
}
