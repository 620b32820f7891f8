/*
 * Checked exception for a not-connected condition; its four constructors pass any message and
 * cause straight to Exception, and the no-argument one leaves both unset.
 */
package com.jaldelor.hookt.exception;

public class NotConnectedException extends Exception {
    private static final long serialVersionUID = 1L;

	public NotConnectedException() {
	}

	public NotConnectedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NotConnectedException(String detailMessage) {
		super(detailMessage);
	}

	public NotConnectedException(Throwable throwable) {
		super(throwable);
	}

}
