/*
 * Shows a friend's shared position as a marker on a satellite map at zoom 16, animated to that
 * point, together with the device's own-location overlay. Coordinates come from the "latitude" and
 * "longitude" extras in degrees, and "displayName" titles the marker. Own-location tracking is
 * switched on in onResume and off in onPause and onStop, so it runs only while the activity is in
 * the foreground.
 */
package com.jaldelor.hookt.activity;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.LocationShareMapOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class LocationShareMap extends MapActivity 
{    
	
	protected Location mLocation = null;
	LocationShareMapOverlay mOverlay = null;
	List<Overlay> mMapOverlays = null; 
	Drawable drawable = null;
	MapView mMapView = null;
	MapController mMapController = null;
	MyLocationOverlay mMyLocationOverlay = null;
	Canvas mCanvas;

	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);    
	    setContentView(R.layout.location_map_view);
	    mMapView = (MapView)findViewById(R.id.mapview);
	    mMapController = mMapView.getController();
	    mMapOverlays = mMapView.getOverlays();
	    drawable = getResources().getDrawable(android.R.drawable.star_on);
	    mOverlay =  new LocationShareMapOverlay(drawable,this);
	    mMapController.setZoom(16);
	    mMapView.setSatellite(true);
	    mMapView.setEnabled(true);
	    Bundle extras = getIntent().getExtras();
	    // Without extras the point stays at 0,0 and the marker title stays empty.
	    double longitude = 0;
	    double latitude = 0;
	    String friendDisplayName = "";
	    if (extras != null){
	    	longitude = extras.getDouble("longitude");
	    	latitude = extras.getDouble("latitude");
	    	if(extras.containsKey("displayName"))
	    		friendDisplayName = extras.getString("displayName");
	    }
        // GeoPoint takes integer microdegrees, so latitude 51.5 becomes 51500000; the cast drops
        // any digits beyond the sixth decimal place.
        GeoPoint point = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
        
	    mMapController.animateTo(point);
	    OverlayItem overlayitem = new OverlayItem(point, friendDisplayName, "This is the location of your friend.");
	    
	    mOverlay.addOverlay(overlayitem);
	    mMapOverlays.add(mOverlay);
	    mMyLocationOverlay = new MyLocationOverlay(this, mMapView);     
	    mMapOverlays.add(mMyLocationOverlay);
	}	
		
	@Override
	protected boolean isRouteDisplayed(){
		return false;
	}
	
	@Override
	protected void onResume() {	    
	    super.onResume();
	    mMyLocationOverlay.enableMyLocation();
	}
	
	@Override
	protected void onPause() {
		mMyLocationOverlay.disableMyLocation();
	    super.onPause();
	}

	@Override
	protected void onStop() {
		mMyLocationOverlay.disableMyLocation();
		super.onStop();
	}
}
