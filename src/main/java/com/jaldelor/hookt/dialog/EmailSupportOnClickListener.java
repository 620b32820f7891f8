package com.jaldelor.hookt.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaldelor.hookt.R;

public class EmailSupportOnClickListener implements DialogInterface.OnClickListener {

	private Context mContext;
	private String mSubject;
	
	/**
	 * Creates a simple onClick listener for opening up an email app to send
	 * an email to the support email address
	 */
	public EmailSupportOnClickListener(Context context, String subject) {
		mContext = context;
		mSubject = subject;
	}	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// EXTRA_EMAIL expects a String array of recipients, so the single support address is
		// wrapped in one.
		String[] emailAddresses = { mContext.getString(R.string.support_email) };
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		// The chooser lets the user pick which app sends the message each time.
		mContext.startActivity(Intent.createChooser(intent, mContext
				.getString(R.string.send_email)));
	}
}
