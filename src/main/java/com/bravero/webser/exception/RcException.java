/*
 * Unchecked exception carrying an int rc, with message "rc=" plus the value, so rc 7 gives "rc=7".
 */
package com.bravero.webser.exception;

/**
 * 以返回码应答的错误
 */
public class RcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int rc;

	public RcException(int rc) {
		super("rc=" + rc);
		this.rc = rc;
	}

	public int getRc() {
		return rc;
	}
}
