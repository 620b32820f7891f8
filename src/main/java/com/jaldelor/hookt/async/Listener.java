package com.jaldelor.hookt.async;

/**
 * A simple completion listener interface.
 * 
 */
public interface Listener<Result> {
	/**
	 * A callback listener that receives {@code result}.
	 * 
	 * @param result The completed value.
	 */
	void done(Result result);

	/**
	 * Called when the operation failed.
	 * 
	 * @param cause The reason for the failure.
	 */
	void failed(Exception cause);
}
