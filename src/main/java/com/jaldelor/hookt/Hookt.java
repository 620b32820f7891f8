/*
 * Launcher entry point that starts Start and then finishes itself, so it does not stay on the back
 * stack.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldelor.hookt.activity.Start;

public class Hookt extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = new Intent(this, Start.class);
        startActivity(intent);
        
        finish();
    }
}
