// Stand-in for Google Play services' Marker (not served): it keeps its options and whether its
// info window is shown.
package com.google.android.gms.maps.model;

public class Marker {
	public final MarkerOptions options;
	public boolean infoWindowShown = false;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
