package com.jaldelor.hookt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the older generation: closing that accepts null and logs a failure instead
 * of throwing it.
 */
public class airGIO {

	private airGIO() {}

	public static void closeInputStream(final InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				airGLogger.e(ex);
			}
		}
	}

	public static void closeOutputStream(final OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				airGLogger.e(ex);
			}
		}
	}
}
