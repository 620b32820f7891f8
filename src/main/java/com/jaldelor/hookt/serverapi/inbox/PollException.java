/*
 * Checked failure of a poll that carries the HTTP status, an API error code and an optional extra
 * payload, such as the parsed response where one exists, so callers can decide whether to retry.
 */
package com.jaldelor.hookt.serverapi.inbox;

import com.jaldelor.hookt.serverapi.APIConstants;

final class PollException extends Exception {
    private static final long serialVersionUID = 1L;
	public final int httpStatus;
	public final int errorCode;
	public final Object extra;

	public PollException(final int httpStatus, final int errorCode) {
	    this(httpStatus, errorCode, null);
	}
	public PollException(final Exception cause, final int httpStatus, final int errorCode) {
	    this(cause, httpStatus, errorCode, null);
	}

	public PollException(final int httpStatus, final int errorCode, final Object extra) {
	    super();
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
		this.extra = extra;
	}
	public PollException(final Exception cause, final int httpStatus, final int errorCode, final Object extra) {
		super(cause);
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
		this.extra = extra;
	}

	/**
	 * An existing PollException is returned unchanged so its codes survive. Anything else is
	 * wrapped with status 0 and the local generic error code.
	 */
	public static PollException wrap(final Exception exception) {
		return (exception instanceof PollException)
				? (PollException) exception
				: new PollException(exception, 0, APIConstants.ERROR_CODE.LOCAL_GENERIC, null);
	}
}
