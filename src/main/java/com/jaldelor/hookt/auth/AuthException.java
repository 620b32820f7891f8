/*
 * Checked exception carrying one AuthError, which AuthError.from reads back to pick the error.
 */
package com.jaldelor.hookt.auth;

public final class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	private final AuthError authError;

	public AuthException(final AuthError authError) {
		this.authError = authError;
	}

	public AuthError getAuthError() {
		return authError;
	}
}
