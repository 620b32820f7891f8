/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on (see MapView):
 * moves the centre and sets the zoom of its MapView at once, without animation.
 */
package com.google.android.maps;

public class MapController {
    /** Zoom levels of the Maps v1 add-on run from 1 (whole world) to 21. */
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /** @return the zoom level set, after clamping to 1..21 */
    public int setZoom(int zoomLevel) {
        final int level = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        mMapView.setZoomLevel(level);
        return level;
    }

    public void animateTo(GeoPoint point) {
        mMapView.setMapCenter(point);
    }
}
