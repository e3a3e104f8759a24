package com.dw.btime.media;

/**
 * The camera could not be opened (it is missing, or held by another app).
 */
public class CameraHardwareException extends Exception {

    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
