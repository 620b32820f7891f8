/*
 * Stand-in for com.facebook.android.FacebookException, the error type the app's old Facebook code
 * (see Facebook) expects from listeners and from Util.parseJson. Unchecked, like the SDK's errors.
 */
package com.facebook.android;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
