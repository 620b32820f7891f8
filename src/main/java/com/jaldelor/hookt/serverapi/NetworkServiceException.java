/*
 * Unchecked exception that pairs the network state with the exception that triggered it and builds
 * its text from both. toString and getMessage share getErrorStr, and only getMessage appends the
 * trigger's own message.
 */
package com.jaldelor.hookt.serverapi;

import android.net.NetworkInfo;

public class NetworkServiceException extends RuntimeException {

	private static final long serialVersionUID = -129857878503680277L;
	
	private Exception mTriggerException = null;
	private NetworkInfo mNetworkInfo = null;
	public NetworkServiceException(NetworkInfo networkInfo, Exception triggerException) {
		super();
		mNetworkInfo = networkInfo;
		mTriggerException = triggerException;
	}
	@Override 
	public String toString() {
		return getErrorStr(false);
	}
	
	/**
	 * With no NetworkInfo the text starts with " No active network connection ", followed by the
	 * trigger's toString when one is set; a null trigger adds nothing.
	 */
	private String getErrorStr(boolean forGetMessage) {
		String errorStr = "";
		
		if(mNetworkInfo != null) {
			errorStr += mNetworkInfo.toString() + " " + mNetworkInfo.getTypeName();
			
			if(!mNetworkInfo.isAvailable()) {
				errorStr += " is not available ";
			} else {
				errorStr += " is available ";
			}
			
		} else {
			errorStr += " No active network connection ";
		}
		
		
		if(mTriggerException != null) {
			errorStr += mTriggerException.toString();
			
			if(forGetMessage) {
				String exMsg = mTriggerException.getMessage();
				if(exMsg != null) {
					errorStr += " exception msg: " + exMsg;
				}
			}
		}
		
		return errorStr;
	}
	
	@Override
	public String getMessage() {
		return getErrorStr(true);
	}
}
