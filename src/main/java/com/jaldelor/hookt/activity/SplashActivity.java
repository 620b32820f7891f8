/*
 * Shows a splash screen whose start view, when clicked, finishes the activity with RESULT_OK. Back
 * goes through the default handler, which leaves the result canceled. Analytics sessions open in
 * onStart and close in onStop, so they cover the time the screen is visible.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;

public class SplashActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onBackPressed() {
		Flurry.screenCancelBack();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		findViewById(R.id.splashStart).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		setResult(RESULT_OK);
		Flurry.getStartedClicked();
	    finish();
	}

    @Override
    protected void onStart() {
    	Flurry.sessionStart(this);
        super.onStart();
    }
    
    @Override
    protected void onStop() {
    	Flurry.sessionEnd(this);
        super.onStop();
    }

}
