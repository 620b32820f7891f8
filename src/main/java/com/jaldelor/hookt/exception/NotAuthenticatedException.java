package com.jaldelor.hookt.exception;

/**
 * Checked exception for a request that cannot be made without authentication.
 */
public class NotAuthenticatedException extends Exception {
    private static final long serialVersionUID = 1L;
}
