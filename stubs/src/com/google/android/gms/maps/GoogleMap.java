// Stand-in for Google Play services' GoogleMap (not served; the map renderer is not rebuilt): it
// keeps what it is given and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public boolean myLocationEnabled = false;
	public final List<Marker> markers = new ArrayList<>();
	public final List<PolylineOptions> polylines = new ArrayList<>();
	public CameraPosition camera = null;

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	/**
	 * Jumps straight to the position; the library moves the camera there over time and takes a
	 * CameraUpdate.
	 */
	public void animateCamera(CameraPosition update) {
		camera = update;
	}
}
