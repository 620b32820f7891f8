package com.jaldelor.hookt.async;

import java.util.concurrent.TimeUnit;

/**
 * Takes a time-out duration and unit; the values are not kept.
 * 
 */
public final class BlockingTimeOut {

    public BlockingTimeOut(final long duration, final TimeUnit timeUnit) {
        
    }
}
