/*
 * Drives MainActivity through its three ways out and checks each started intent's extras. The
 * three are a tap on the Cafe row at position 1 with the default spinners, a typed keyword with
 * changed distance and unit, and the My Location button.
 */
package com.renlalix.placesnearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void categoryKeywordAndMyLocationStartTheirScreens() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView places = (ListView) main.findViewById(R.id.placesListView);
		// Six rows, one for each entry in PLACE_ICONS.
		assertEquals(6, places.getAdapter().getCount());
		View cafe = places.getAdapter().getView(1, null, places);
		assertEquals("Cafe", ((TextView) cafe.findViewById(R.id.placesTextView)).getText().toString());

		places.performItemClick(cafe, 1, 1);
		Bundle extras = started(main, SearchActivity.class);
		assertEquals("Cafe", extras.getString("com.renlalix.placesnearme.search_keyword"));
		// The default distance selection parses to 5, and unit position 0 sends the km key.
		assertEquals(5, extras.getInt("com.renlalix.placesnearme.search_distance"));
		assertEquals("com.renlalix.placesnearme.distance_unit_km", extras.getString("com.renlalix.placesnearme.search_distance_unit"));

		((EditText) main.findViewById(R.id.keywordEditText)).setText("pizza");
		((Spinner) main.findViewById(R.id.distanceSpinner)).setSelection(3);
		((Spinner) main.findViewById(R.id.unitSpinner)).setSelection(1);
		main.findViewById(R.id.searchButton).performClick();
		extras = started(main, SearchActivity.class);
		assertEquals("pizza", extras.getString("com.renlalix.placesnearme.search_keyword"));
		// Distance index 3 parses to 10, and unit index 1 sends the miles key.
		assertEquals(10, extras.getInt("com.renlalix.placesnearme.search_distance"));
		assertEquals("com.renlalix.placesnearme.distance_unit_miles", extras.getString("com.renlalix.placesnearme.search_distance_unit"));

		main.findViewById(R.id.myLocationButton).performClick();
		assertTrue(started(main, MapActivity.class).getBoolean("com.renlalix.placesnearme.map_my_location"));
	}

	static Bundle started(android.app.Activity activity, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so successive calls check the
		// screens in the order they were started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails unless the intent names the expected activity class.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent.getExtras();
	}
}
