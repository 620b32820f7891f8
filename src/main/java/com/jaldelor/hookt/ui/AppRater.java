/*
 * Decides when to ask the user to rate the app, and shows that prompt. app_launched counts each
 * launch and records the first launch time in SessionPreferences, and once both thresholds are met
 * it calls showRateDialog, which builds a three-button dialog in code. The buttons either open the
 * store listing or postpone or silence future prompts, and a static field tracks the current
 * dialog so isShowing can report on it.
 */
package com.jaldelor.hookt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.preferences.SessionPreferences;

public class AppRater {
	
	private static final String APP_NAME = "com.jaldelor.hookt";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	/**
	 * Last dialog built by showRateDialog; reset to null when that dialog's decor view detaches.
	 */
	private static Dialog dialog = null;
	
	public static void app_launched(final Context context) {
		if(!SessionPreferences.getNeverShowRateDialog(context)) {
			// The count grows on every call made while prompts are enabled, even on calls that end
			// without a dialog.
			long launch_count = SessionPreferences.incrementLaunchCount(context);
	    	Long rate_first_launch = SessionPreferences.getFirstLaunch(context);
	    	// Zero means no first launch is stored yet, so the current time becomes the start of
	    	// the waiting period.
	    	if (rate_first_launch == 0) {
	    		rate_first_launch = System.currentTimeMillis();
		        SessionPreferences.setFirstLaunch(context,rate_first_launch);
		    }
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
		        // Three days is 259,200,000 ms (3·24·60·60·1000), which is within int range; once
		        // seven launches are counted, the prompt shows on any launch at least that long
		        // after the stored time.
		        if (System.currentTimeMillis() >= rate_first_launch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
		            showRateDialog(context);
		        }
		    }	
		}
	}
	
	public static void showRateDialog(final Context context) {
		dialog = new Dialog(context);
	    dialog.setTitle(R.string.rate_now_button);
	        
	    LinearLayout ll = new LinearLayout(context);
	    ll.setOrientation(LinearLayout.VERTICAL);

	    TextView tv = new TextView(context);
	    tv.setText(R.string.rate_text);
	    tv.setMinimumWidth(240);
	    tv.setMaxWidth(480);
	    tv.setPadding(4, 0, 4, 10);
	    ll.addView(tv);

	    Button b1 = new Button(context);
	    b1.setText(R.string.rate_now_button);
	    b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_NAME)));
		        SessionPreferences.setNeverShowRateDialog(context);
		        dialog.dismiss();
		    }
	    });
	    ll.addView(b1);

	    Button b2 = new Button(context);
	    b2.setText(R.string.rate_later_button);
	    b2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// The waiting period restarts but the launch count is not reset, so the dialog
	        	// returns on the first launch three days later.
	        	Long rate_first_launch = System.currentTimeMillis();
		        SessionPreferences.setFirstLaunch(context,rate_first_launch);
	            dialog.dismiss();
	        }
	    });
	    ll.addView(b2);

	    Button b3 = new Button(context);
	    b3.setText(R.string.rate_never_button);
	    b3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	SessionPreferences.setNeverShowRateDialog(context);
	        	dialog.dismiss();
	        }
	    });
	    ll.addView(b3);

	    dialog.setContentView(ll);        
	    final Dialog shown = dialog;
	    dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
	        public void onViewAttachedToWindow(View v) {
	        }

	        public void onViewDetachedFromWindow(View v) {
	        	// The field is cleared only if no newer dialog has replaced it in the meantime.
	        	if (dialog == shown) {
	        		dialog = null;
	        	}
	        }
	    });
	    dialog.show();       
	}

	public static boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}
}
