package com.jaldelor.android.core.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountUtils {

	/**
	 * The Google accounts on the device that this app may see.
	 */
	public static Account[] getGoogleAccounts(final Context context) {
		return AccountManager.get(context).getAccountsByType("com.google");
	}

	private AccountUtils() { }
}
