package com.jaldelor.hookt.serverapi.inbox;

import java.util.Random;

/**
 * Calculates the delay for the next attempt to talk to the server in the event of <strong>failure</strong>.
 */
final class PollRetryBackoff {
	private static final double MIN = 1.0;
	private static final double MAX = 237.0;
	/** Golden ratio. */
	private static final double MULTIPLIER = 1.618034;
	/** 0.0 to 1.0 */
	private static final double JITTER = 0.3;
	private static final double MS_PER_S = 1000.0;

	private int numRetries = 0;
	private final Random random = new Random();

	// The # of seconds to wait after the last unsuccessful request
	private double delay = MIN;


	public int getNumRetries() {
	    return numRetries;
	}

	/**
	 * Called after each successful poll, so the next failure starts again from 1 second.
	 */
	public void clear() {
		numRetries = 0;
		delay = MIN;
	}

	/**
	 * Each step multiplies the delay by 1.618 up to just under 1.918, capped at 237 s. Starting
	 * from 1 s, the first retry waits 1618 to 1918 ms.
	 */
	public void next() {
		++numRetries;
		delay = Math.min(MAX, delay * (MULTIPLIER + (random.nextDouble() * JITTER)));
	}

	public long milliDelay() {
		return Math.round(delay * MS_PER_S);
	}
}
