package com.jaldelor.hookt.config;

/**
 * 
 * Stores the SVN tracking data
 *
 */
public class SVNInfo {

	public static final String SVNDate = "2013-01-22T14:06:09.696969Z";
	
	/**
	 * The revision is kept as a String, so callers must parse it if they need a number.
	 */
	public final static String SVNRevision = "50000";
	
		
}
