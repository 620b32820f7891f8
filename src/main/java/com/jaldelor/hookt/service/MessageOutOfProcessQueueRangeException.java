/*
 * Unchecked exception holding just a message, so throwing it needs no throws clause.
 */
package com.jaldelor.hookt.service;

public class MessageOutOfProcessQueueRangeException extends RuntimeException {

	private static final long serialVersionUID = -7911949351715243096L;
	
	public MessageOutOfProcessQueueRangeException(String msg) {
		super(msg);
	}
	
}
