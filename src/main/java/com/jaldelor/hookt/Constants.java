package com.jaldelor.hookt;

import android.net.Uri;

/**
 * App-wide constants.
 */
public final class Constants {

	/** "More info" page of the COPPA lock dialog. */
	public static final Uri COPPA_URL = Uri.parse("https://support.example/coppa");

	/** FAQ page offered after the account was deleted. */
	public static final Uri HOOKT_FAQ_URL = Uri.parse("https://support.example/faq");

	/** Salt of the diagnostic report encryption; SaltnCrypt takes exactly 8 bytes. */
	public static final byte[] PEPPER = new byte[] {
		(byte) 0x48, (byte) 0x6f, (byte) 0x6f, (byte) 0x6b, (byte) 0x74, (byte) 0x2e, (byte) 0x64, (byte) 0x67
	};

	private Constants() {}
}
