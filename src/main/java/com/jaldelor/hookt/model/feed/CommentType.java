/*
 * Comment kinds; which() turns an ordinal back into its constant.
 */
package com.jaldelor.hookt.model.feed;

public enum CommentType {
	TEXT, 
	REMOVED
	;
	
	public static CommentType which(final int ordinal) {
		return values()[ordinal];
	}
}
