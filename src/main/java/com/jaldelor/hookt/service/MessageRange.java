/*
 * Inclusive integer band with a membership test; start above end is rejected, and 200–299 accepts
 * both 200 and 299.
 */
package com.jaldelor.hookt.service;

import java.security.InvalidParameterException;

public class MessageRange {
	private int mStart = -1;
	private int mEnd = -1;
	
	public MessageRange(int start, int end) {
		mStart = start;
		mEnd = end;
		
		if(mStart > mEnd) {
			throw new InvalidParameterException("Invalid range:" + start + "-" + end);
		}
	}
	
	public boolean isInRange(int msgType){
		return msgType >= mStart && msgType <= mEnd;
	}
}
