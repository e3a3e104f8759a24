package com.dw.mediacodec;

/**
 * How a transcode ended: error code 0 when it succeeded, else one of TMCWrapper's ERROR_ codes
 * with a message.
 */
public class TransCodeResult {
    private int errorCode;
    private String errorMsg;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
