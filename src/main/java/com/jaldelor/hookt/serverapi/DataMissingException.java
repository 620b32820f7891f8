/*
 * A checked exception that logs its message as an error, under the comm-service debug tag, at the
 * moment it is constructed.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.util.airGLogger;

public class DataMissingException extends Exception {

	private static final long serialVersionUID = -4379154248243048526L;
	
	public DataMissingException(String msg) {
		super(msg);
		// Logging happens in the constructor, so creating the exception logs it even if it is
		// never thrown.
		airGLogger.e("DataMissingException: "+msg, DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
	}
}
