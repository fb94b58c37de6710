/*
 * Helpers shared by the Robolectric tests. start launches MapsWebServices with the places table
 * and sets placesnearme.maps_api, so MapsApi.base points at it. It then enables the fused provider
 * with a last known fix at LAT, LNG. Tests call start before building activities, because the base
 * is read when each request is built.
 */
package com.renlalix.placesnearme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.MapsWebServices;

/** The host's side of a run: the stand-in web services, the device's location, and waiting. */
class Device {
	static final double LAT = 39.8;
	static final double LNG = -89.65;

	/** Starts the stand-in web services once, points the app at them and puts the device near the places. */
	static void start() throws Exception {
		// The property lasts across tests in one JVM, so the services start only for the first
		// test that calls this.
		if (System.getProperty("placesnearme.maps_api") == null) {
			System.setProperty("placesnearme.maps_api", MapsWebServices.start("stubs/places.tsv"));
		}
		locationManager().setProviderEnabled("fused", true);
		locationManager().setLastKnownLocation("fused", location(LAT, LNG));
	}

	static org.robolectric.shadows.ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	static Location location(double lat, double lng) {
		Location location = new Location("fused");
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Idling first runs whatever the main looper has queued before the condition is checked
		// the first time.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
