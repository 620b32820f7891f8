/*
 * System message type with no fields; only its class tells it apart.
 */
package com.jaldelor.hookt.immessage;

public class IMContactSyncMessage extends IMSystemMessage {

}
