package com.dw.btime.base_library.config;

/**
 * FileConfig found no folder to keep the app's files in.
 */
public class ExternalFileInitFailedException extends Exception {

    public ExternalFileInitFailedException(String message) {
        super(message);
    }
}
