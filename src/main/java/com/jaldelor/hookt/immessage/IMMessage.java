/*
 * Root of the message hierarchy; it declares no state or behaviour.
 */
package com.jaldelor.hookt.immessage;

public abstract class IMMessage {

}
