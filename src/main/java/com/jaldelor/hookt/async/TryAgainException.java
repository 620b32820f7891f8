package com.jaldelor.hookt.async;

/**
 * The computation needs to be attempted again.
 * 
 */
public class TryAgainException extends AsyncSignalException {}
