package com.jaldelor.hookt.async;

/**
 * This is the base class for all async control flow signal exception types.
 * 
 * Refer to {@link AbandonedException}.
 * 
 * 
 */
public class AsyncSignalException extends RuntimeException {}
