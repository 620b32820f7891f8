package com.jaldelor.hookt.auth;

import com.jaldelor.hookt.async.Listener;

/**
 * Adapts Listener<Void>. Every failure reaches error() as an AuthError, and unrecognised
 * exceptions arrive as UNKNOWN.
 */
public abstract class AuthListener implements Listener<Void> {

	@Override
	public final void done(final Void uhh) {
		done();
	}

	@Override
	public final void failed(final Exception ex) {
		final AuthError error = AuthError.from(ex);
		error(error);
	}

	/**
	 * the operation succeeded.
	 */
	protected abstract void done();

	/**
	 * the operation failed with the given error.
	 * @param authError the error the failure maps to.
	 */
	protected abstract void error(AuthError authError);

}
