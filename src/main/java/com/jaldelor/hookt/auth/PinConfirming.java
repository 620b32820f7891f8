/*
 * Stateless marker type with only a no-argument constructor.
 */
package com.jaldelor.hookt.auth;

public class PinConfirming {
    public PinConfirming() {
    }
}
