/*
 * Full-screen notice with no title bar that shows the message stored in DevicePreferences, plus
 * one button that starts the intent from airGAndroidOS.getUpdateIntent and then closes this
 * screen.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.util.airGAndroidOS;

/**
 * Shows the stored "no soup for you" message with a button that opens the update intent.
 */
public final class NoSoupForYouActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.no_soup_for_you);

        final Button update = (Button)findViewById(android.R.id.button1);
        update.setOnClickListener(this);

        final TextView msg = (TextView)findViewById(android.R.id.message);
        msg.setText(DevicePreferences.getNoSoupForYouString(this));
    }

    /** only "update" it is */
    @Override
    public void onClick(View v) {
        startActivity(airGAndroidOS.getUpdateIntent(this));
        // Finishing removes the notice, so returning from the update screen does not land back
        // here.
        finish();
    }
}
