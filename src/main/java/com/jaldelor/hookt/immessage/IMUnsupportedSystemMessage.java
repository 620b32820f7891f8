/*
 * System message type with no fields; it carries meaning only through its class.
 */
package com.jaldelor.hookt.immessage;

public class IMUnsupportedSystemMessage extends IMSystemMessage {

}
