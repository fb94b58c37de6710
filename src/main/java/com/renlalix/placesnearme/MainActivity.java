/*
 * Builds the start screen's category list from the places string array and PLACE_ICONS. A category
 * tap or the keyword box becomes a SearchActivity intent that carries the keyword, the chosen
 * distance and a unit key. My Location opens MapActivity with a flag instead. Analytics tracking
 * starts and stops with the activity.
 */
package com.renlalix.placesnearme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start screen: a place category or a typed keyword starts a search within the chosen
 * distance, and My Location shows the user on the map.
 */
public class MainActivity extends SherlockActivity {

	/**
	 * Icons pair with the places array by position, so both must keep the same order and length.
	 */
	private static final int[] PLACE_ICONS = { R.drawable.place_restaurant, R.drawable.place_cafe,
			R.drawable.place_bar, R.drawable.place_bank, R.drawable.place_pharmacy, R.drawable.place_hospital };
	private ArrayList<String> m_placesList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.getSupportActionBar().setTitle("Places Near Me");
		((Spinner) findViewById(R.id.distanceSpinner)).setSelection(2);

		// The copy into an ArrayList lets the click listener map a row position back to its
		// category text, which becomes the search keyword.
		m_placesList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.places)));
		ListView placesListView = (ListView) findViewById(R.id.placesListView);
		placesListView.setAdapter(new PlacesAdapter(this, m_placesList, PLACE_ICONS));
		placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				search(m_placesList.get(position));
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void onSearch(View v) {
		search(((EditText) findViewById(R.id.keywordEditText)).getText().toString());
	}

	public void onMyLocation(View v) {
		Intent map_intent = new Intent(this, MapActivity.class);
		map_intent.putExtra("com.renlalix.placesnearme.map_my_location", true);
		startActivity(map_intent);
	}

	private void search(String keyword) {
		Spinner distanceSpinner = (Spinner) findViewById(R.id.distanceSpinner);
		Spinner unitSpinner = (Spinner) findViewById(R.id.unitSpinner);
		Intent search_intent = new Intent(this, SearchActivity.class);
		search_intent.putExtra("com.renlalix.placesnearme.search_keyword", keyword);
		// The spinner item's text is parsed as the number, so every distance entry must be a plain
		// integer. The default selection, index 2, sends 5 in MainActivityTest.
		search_intent.putExtra("com.renlalix.placesnearme.search_distance",
				Integer.parseInt(distanceSpinner.getSelectedItem().toString()));
		// Unit position 1 sends the miles key, and any other position sends the km key.
		search_intent.putExtra("com.renlalix.placesnearme.search_distance_unit",
				unitSpinner.getSelectedItemPosition() == 1 ? "com.renlalix.placesnearme.distance_unit_miles"
						: "com.renlalix.placesnearme.distance_unit_km");
		startActivity(search_intent);
	}
}
