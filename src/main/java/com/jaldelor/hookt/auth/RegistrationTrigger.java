/*
 * Why registration started; toString gives the readable label rather than the constant name, for
 * example POST_401 prints "Post 401".
 */
package com.jaldelor.hookt.auth;

public enum RegistrationTrigger {
    FIRST_TIME("First Time"),
    POST_401("Post 401"),
    POST_DELETE("Post Delete"),
    POST_AFRICAN_REPAIR_FAILED("African Repair Failure");

    private final String label;

    RegistrationTrigger(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
