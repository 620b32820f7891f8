/*
 * Checked exception subclass that adds no fields, constructors or behaviour of its own.
 */
package com.jaldelor.hookt.exception;

public class TypingIndicatorThreadFinishedException extends Exception {

    private static final long serialVersionUID = 8924531283632097106L;

}
