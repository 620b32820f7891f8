/*
 * Checked exception that wraps a failure raised while processing a poll response.
 */
package com.jaldelor.hookt.serverapi.inbox;

final class PollProcessorException extends Exception {
    private static final long serialVersionUID = 1L;
	public PollProcessorException(final Exception cause) {
		super(cause);
	}

	/**
	 * Avoids double wrapping by returning an existing instance unchanged.
	 */
	public static PollProcessorException wrap(final Exception exception) {
		return (exception instanceof PollProcessorException)
				? (PollProcessorException) exception
				: new PollProcessorException(exception);
	}
}
