/*
 * Mutable holder for a phone number and a message, with the name set separately.
 */
package com.jaldelor.hookt.model;

public class RequestItem {
	
	public String name;
	public String phone;
	public String message;
	
	public RequestItem(final String phone, final String message) {
		this.phone = phone;
		this.message = message;
	}
}
