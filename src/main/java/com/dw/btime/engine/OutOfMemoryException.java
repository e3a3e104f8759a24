package com.dw.btime.engine;

/**
 * A bitmap could not be made for lack of memory; thrown in place of OutOfMemoryError.
 */
public class OutOfMemoryException extends Exception {
    public OutOfMemoryException(String message) {
        super(message);
    }
}
