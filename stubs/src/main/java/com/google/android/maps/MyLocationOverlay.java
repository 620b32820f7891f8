/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on (see MapView):
 * the layer that would show the device's own position. This stand-in follows no location
 * provider, so enabling it finds none.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    /** @return false: no location provider is followed */
    public boolean enableMyLocation() {
        return false;
    }

    public void disableMyLocation() {
    }
}
