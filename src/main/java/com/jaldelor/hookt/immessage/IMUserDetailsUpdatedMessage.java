/*
 * System message type with no fields; its class alone conveys the event.
 */
package com.jaldelor.hookt.immessage;

public class IMUserDetailsUpdatedMessage extends IMSystemMessage {

}
