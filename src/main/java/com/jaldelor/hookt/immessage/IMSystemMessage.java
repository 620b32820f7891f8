/*
 * Abstract base for the system messages that are not session messages; it declares no members.
 */
package com.jaldelor.hookt.immessage;

public abstract class IMSystemMessage extends IMMessage {

}
