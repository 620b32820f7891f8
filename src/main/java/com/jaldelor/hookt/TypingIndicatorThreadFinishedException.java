/*
 * Checked exception without message or cause, created only within this package.
 */
package com.jaldelor.hookt;

class TypingIndicatorThreadFinishedException extends Exception 
{
	private static final long serialVersionUID = 8924531283632097106L;

	TypingIndicatorThreadFinishedException()
	{
		super();
	}
}
