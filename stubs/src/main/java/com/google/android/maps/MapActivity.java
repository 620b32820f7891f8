/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on, which no registry
 * serves. Part of a plain stand-in map renderer (see MapView): an Activity and nothing more.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information (the Maps terms asked every map screen). */
    protected abstract boolean isRouteDisplayed();
}
