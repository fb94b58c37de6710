/*
 * Gives each web-service URL its base, read from the system property on every call, so a test can
 * set it before any request.
 */
package com.renlalix.placesnearme;

/**
 * The base address of Google's map web services. The system property placesnearme.maps_api points
 * the app elsewhere, such as at the stand-in services on this machine.
 */
class MapsApi {
	static String base() {
		return System.getProperty("placesnearme.maps_api", "https://maps.googleapis.com/maps/api");
	}
}
