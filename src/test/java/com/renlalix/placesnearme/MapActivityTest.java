/*
 * Runs MapActivity under Robolectric and reads the GoogleMap's recorded camera, markers, polylines
 * and my-location flag through the fragment with id map. One test covers my-location mode: the
 * loading dialog lasts until the first fix, and later fixes move the camera, also after a stop and
 * restart. The other test covers route mode, from the device's fix at Device.LAT, LNG to a place
 * given as string extras. It also covers the case where locating fails.
 */
package com.renlalix.placesnearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	static GoogleMap map(MapActivity activity) {
		// Returns the map of the activity's own fragment, so the tests inspect what the activity
		// drew.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static void assertAt(double lat, double lng, LatLng point) {
		// A tolerance of 1e-5 degrees, the step PolyUtil decodes in, lets decoded route points
		// compare equal.
		assertEquals(lat, point.latitude, 1e-5);
		assertEquals(lng, point.longitude, 1e-5);
	}

	@Test
	public void myLocationWaitsForTheFirstFixThenFollows() {
		// This test calls no Device.start. It enables the provider and feeds fixes with
		// simulateLocation.
		Device.locationManager().setProviderEnabled("fused", true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("com.renlalix.placesnearme.map_my_location", true);
		ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, intent).setup();
		MapActivity activity = screen.get();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		GoogleMap map = map(activity);
		assertTrue(map.myLocationEnabled);

		Device.locationManager().simulateLocation(Device.location(39.8, -89.65));
		// Idling the main looper delivers the simulated fix before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isShowing());
		assertAt(39.8, -89.65, map.camera.target);
		// The first fix centres the camera at zoom 16.
		assertEquals(16, map.camera.zoom, 0);
		Device.locationManager().simulateLocation(Device.location(39.81, -89.64));
		shadowOf(Looper.getMainLooper()).idle();
		assertAt(39.81, -89.64, map.camera.target);

		// Leaving the screen stops the fixes; coming back starts them again.
		screen.pause().stop().restart().start().resume();
		// A fix after resume still moves the camera, so location updates come back with the
		// screen.
		Device.locationManager().simulateLocation(Device.location(39.82, -89.63));
		shadowOf(Looper.getMainLooper()).idle();
		assertAt(39.82, -89.63, map.camera.target);
	}

	@Test
	public void routeRunsFromTheDeviceToThePlace() throws Exception {
		Device.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.putExtra("com.renlalix.placesnearme.latitude", "39.80467")
				.putExtra("com.renlalix.placesnearme.longitude", "-89.64649")
				.putExtra("com.renlalix.placesnearme.business_name", "Blue Door Cafe");
		GoogleMap map = map(Robolectric.buildActivity(MapActivity.class, intent).setup().get());
		// The route loads asynchronously, so the test waits until a camera position exists before
		// it checks markers and lines.
		Device.waitFor(() -> map.camera != null);

		assertEquals(2, map.markers.size());
		assertEquals("My Location", map.markers.get(0).options.title);
		assertAt(Device.LAT, Device.LNG, map.markers.get(0).options.position);
		assertEquals("Blue Door Cafe", map.markers.get(1).options.title);
		assertAt(39.80467, -89.64649, map.markers.get(1).options.position);
		// The place's marker opens its info window, while the camera centres on the device.
		assertTrue(map.markers.get(1).infoWindowShown);
		assertAt(Device.LAT, Device.LNG, map.camera.target);

		// The stand-in's route runs north from the device, then east to the place: the start's
		// connector, step 1, the destination's connector, step 2.
		assertEquals(4, map.polylines.size());
		PolylineOptions north = map.polylines.get(1);
		PolylineOptions east = map.polylines.get(3);
		// The first connector starts at the device's own fix.
		assertAt(Device.LAT, Device.LNG, map.polylines.get(0).points.get(0));
		assertAt(Device.LAT, Device.LNG, north.points.get(0));
		for (LatLng point : north.points) {
			assertEquals(Device.LNG, point.longitude, 1e-5);
		}
		for (LatLng point : east.points) {
			assertEquals(39.80467, point.latitude, 1e-5);
		}
		assertAt(39.80467, -89.64649, east.points.get(east.points.size() - 1));
		// The destination's connector starts at the place.
		assertAt(39.80467, -89.64649, map.polylines.get(2).points.get(0));
		// Route steps are drawn three wide.
		assertEquals(3, east.width, 0);

		// When the location client can't connect, the loading ends with a message and no route.
		Device.locationManager().setProviderEnabled("fused", false);
		// Uses the same intent, now with the fused provider disabled.
		MapActivity failed = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Unable to locate you position. Please try again later.", ShadowToast.getTextOfLatestToast());
		// No camera position was set, because no route was drawn.
		assertEquals(null, map(failed).camera);
	}
}
