/*
 * Hooks that mark the start and end of each service run and each poll, the acks sent and received,
 * and each outcome. The base class does nothing in any hook, and create returns that base. The
 * IntoLog subclass logs each event with a running poll counter and indentation. serviceBegin and
 * pollBegin each indent one level and pollEnd and serviceEnd undo it, so calls must pair in that
 * nesting.
 */
package com.jaldelor.hookt.serverapi.inbox;

import android.os.SystemClock;

import com.jaldelor.android.core.util.Log;

import org.apache.commons.lang3.StringUtils;

class PollTrace {
    public static PollTrace create(Log.Tagged logger) {
        return new PollTrace();
    }

    private PollTrace() {}

    public void serviceBegin() {}
    public void serviceEnd() {}
    public void serviceReschedule() {}

	public void pollBegin() {
	}

	public void pollEnd() {
	}

	public void sentAck(final String priorAckId) {
	}

	public void receivedAck(final String nextAckId) {
	}

	public void pollSuccess() {
	}

	public void pollFailure(final PollException exception) {
	}




    /**
     * Trace that writes indented poll and service run details to the log.
     */
    private static class IntoLog extends PollTrace {
    	private final Log.Tagged log;

        private final long MILLIS_PER_SEC = 1000L;
        /**
         * Both timestamps start at construction, so the first poll's gaps are measured from when
         * the trace was created.
         */
        private long lastPollBeginTime = SystemClock.elapsedRealtime();
        private long lastPollSuccessTime = SystemClock.elapsedRealtime();

        private long numPollsThisServiceRun;
        private long serviceRunCount;
        private long pollCount;

        private int indent;
        private long timeSinceLastSuccess;
        private long timeSinceLastBegin;

        public IntoLog(final Log.Tagged log) {
        	this.log = log;
        }

        private long time() {
            final long now = SystemClock.elapsedRealtime();
            // Whole seconds, truncated: 2500 ms gives 2.
            timeSinceLastSuccess = (now - lastPollSuccessTime) / MILLIS_PER_SEC;
            timeSinceLastBegin = (now - lastPollBeginTime) / MILLIS_PER_SEC;
            return now;
        }

        private void log(final String format, final Object ... params) {
            // The prefix pads pollCount to three characters and adds four spaces per indent level.
            // For example, count 5 at indent 2 gives "[  5]" followed by eight spaces.
            log.v("[%3s] %s%s", pollCount, StringUtils.repeat(' ', indent * 4), String.format(format, params));
        }


        @Override
        public void serviceBegin() {
        	final String serviceCount = ord(serviceRunCount);
        	log("Begin poll service, %s time since application start", serviceCount);
        	numPollsThisServiceRun = 0;
            ++indent;
        }
        @Override
        public void serviceEnd() {
            // Clamped at zero so an unmatched end cannot make the indent negative.
            indent = Math.max(0, indent-1);
        	final String serviceCount = ord(serviceRunCount);
        	log("Ending the %s service run, which tried polling %s times",
            		serviceCount, numPollsThisServiceRun);
        	serviceRunCount++;
            numPollsThisServiceRun = 0;
        }


        @Override
        public void pollBegin() {
            // time() runs before the assignment, so timeSinceLastBegin here is the gap since the
            // previous poll began.
            lastPollBeginTime = time();
            final String pollCount = ord(numPollsThisServiceRun);
            final String runCount = ord(serviceRunCount);
            log("Begin %s poll of %s run (%ss since last attempt, %ss since last success)",
            		pollCount, runCount, timeSinceLastBegin, timeSinceLastSuccess);
            ++indent;
        }

        @Override
        public void sentAck(final String priorAckId) {
        	log("Sent Ack: %s", priorAckId);
        }

        @Override
        public void receivedAck(final String nextAckId) {
            log("Recv Ack: %s", nextAckId);
        }

        @Override
        public void pollSuccess() {
            lastPollSuccessTime = time();
            // Because time() ran before the assignment above, timeSinceLastBegin is this poll's
            // duration and timeSinceLastSuccess is the gap back to the prior success.
            log("Success in %ss, previous success was %ss ago", timeSinceLastBegin, timeSinceLastSuccess);
        }

        @Override
        public void pollFailure(final PollException exception) {
            time();
            log("Failed after %ss, last success was %ss ago", timeSinceLastBegin, timeSinceLastSuccess);
        }

        @Override
        public void pollEnd() {
            indent = Math.max(0, indent-1);
            log("End");
        	numPollsThisServiceRun++;
        	pollCount++;
        }

        /**
         * Turns a zero-based count into a one-based ordinal: 0 gives "1st" and 21 gives "22nd".
         */
        public static String ord(final long num) {
        	final long n = num + 1;

            final long d100 = n % 100;
            final long d10 = n % 10;
            final String numStr = Long.toString(n);

            // This catches 11 to 19. For 112, d100 is 12 and d10 is 2, so their difference is 10
            // and the result is "112th" rather than "112nd".
            if( 10 == (d100 - d10) ) {
                return numStr + "th";
            }
            if( 1 == d10 ) {
                return numStr + "st";
            }
            if( 2 == d10 ) {
                return numStr + "nd";
            }
            if( 3 == d10 ) {
                return numStr + "rd";
            }

            return numStr + "th";
        }
    }
}
