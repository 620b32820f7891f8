package com.jaldelor.hookt.async;

/**
 * The computation of the result is not complete.
 * 
 */
public class NotCompletedException extends AsyncSignalException {}
