package com.dw.cloudcommand.upload.okhttp;

import okhttp3.RequestBody;

/**
 * The "file" part of an OkHttp upload.
 */
public interface UploadBody {

    String getName();

    long getSize();

    RequestBody createBody();
}
