package com.jaldelor.hookt.async;

/**
 * This exception is commonly used when a {@link java.lang.ref.WeakReference} has expired.
 *
 */
public class AbandonedException extends AsyncSignalException {}
