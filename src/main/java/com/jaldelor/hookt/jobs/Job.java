/*
 * Base for named runnable tasks: subclasses supply run() and may add text through getDetails(),
 * which toString() folds into a bracketed label for logging.
 */
package com.jaldelor.hookt.jobs;

public abstract class Job implements Runnable {
	final String mName;
	
	protected Job(final String name) {
		mName = name;
	}
	
	protected Job() {
		mName = getClass().getSimpleName();
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append(getClass().getSimpleName())
			.append("[")
			.append(mName)
			.append(getDetails())
			.append("]")
			.toString();
	}
	
	protected String getDetails() {
		return "";
	}
	
	@Override
	public abstract void run();
}
