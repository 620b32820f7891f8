/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on, which no registry
 * serves: a plain map renderer that draws no map. It keeps the centre, zoom level, satellite mode
 * and overlays the app gives it.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 1;
    private boolean mSatellite;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    /** The overlays shown over the map, in drawing order; the list may be changed. */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        mCenter = point;
    }

    void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
    }
}
