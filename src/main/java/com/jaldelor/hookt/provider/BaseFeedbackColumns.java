/*
 * Adds target and is-interesting column names to the server content columns.
 */
package com.jaldelor.hookt.provider;

public abstract class BaseFeedbackColumns extends BaseServerContentColumns
{
	public static final String		TARGET			= "target";
	public static final String		IS_INTERESTING	= "is_interesting";
}
