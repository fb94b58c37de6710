/*
 * Runs SearchActivity against MapsWebServices after Device.start and checks the rows it lists. The
 * checks cover which places fall within 5 km or 5 miles, their order, the distance text, the stars
 * and the downloaded images. Other tests cover finding the location when the fused provider has no
 * fix or no client, and how SearchAdapter rounds ratings to stars. One more checks that an empty
 * keyword or no network leaves MapsWebServices.SEARCHES unchanged. ReviewsActivityTest reuses the
 * search and rows helpers.
 */
package com.renlalix.placesnearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MapsWebServices;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Before
	public void setUp() throws Exception {
		Device.start();
	}

	static Intent search(String keyword, String unit) {
		// The unit suffix goes onto the same prefix MainActivity uses, so "km" and "miles" give
		// its two keys. The distance is always 5.
		return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra("com.renlalix.placesnearme.search_keyword", keyword)
				.putExtra("com.renlalix.placesnearme.search_distance", 5)
				.putExtra("com.renlalix.placesnearme.search_distance_unit", "com.renlalix.placesnearme.distance_unit_" + unit);
	}

	/** The rows that a search shows, once they are there. */
	static List<View> rows(SearchActivity activity) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.searchListView);
		// The adapter is set once results arrive, so waiting for it waits for the search.
		Device.waitFor(() -> list.getAdapter() != null);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter rather than read from the ListView's
			// children.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsMatchingPlacesWithinTheDistanceNearestFirst() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search("cafe", "km")).setup().get();
		// The first child of the main layout is an ad view.
		assertTrue(((ViewGroup) activity.findViewById(R.id.searchMainLayout)).getChildAt(0) instanceof AdView);
		List<View> rows = rows(activity);
		assertEquals(3, rows.size());
		assertEquals("Blue Door Cafe", text(rows.get(0), R.id.nameView));
		assertEquals("12 Main St, Springfield", text(rows.get(0), R.id.addressView));
		// Distances read in kilometres, then miles in brackets, e.g. 0.6 km and 0.4 miles.
		assertEquals("Distance: 0.6 km (0.4 miles)", text(rows.get(0), R.id.distanceView));
		assertEquals("Capitol Coffee Cafe", text(rows.get(1), R.id.nameView));
		assertEquals("Distance: 2.1 km (1.3 miles)", text(rows.get(1), R.id.distanceView));
		assertEquals("Prairie Cafe", text(rows.get(2), R.id.nameView));
		// The first place's rating shows as four full stars and a half.
		assertEquals(Arrays.asList(R.drawable.star_rating_full, R.drawable.star_rating_full, R.drawable.star_rating_full,
				R.drawable.star_rating_full, R.drawable.star_rating_half), stars(rows.get(0)));
		// The photo, and for a place without one its icon, replace the stub once downloaded.
		ImageView photo = (ImageView) rows.get(0).findViewById(R.id.imageView);
		ImageView icon = (ImageView) rows.get(2).findViewById(R.id.imageView);
		// A getCreatedFromResId of -1 means the drawable did not come from a resource, so a
		// downloaded bitmap has replaced the stub.
		Device.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && icon.getDrawable() instanceof BitmapDrawable
				&& shadowOf(photo.getDrawable()).getCreatedFromResId() == -1
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
	}

	@Test
	public void milesReachFartherThanKilometres() throws Exception {
		List<View> rows = rows(Robolectric.buildActivity(SearchActivity.class, search("cafe", "miles")).setup().get());
		// Five miles is about 8 km, so the place at 6.5 km joins the three found within 5 km.
		assertEquals(4, rows.size());
		assertEquals("Lakeside Cafe", text(rows.get(3), R.id.nameView));
		assertEquals("Distance: 6.5 km (4 miles)", text(rows.get(3), R.id.distanceView));
	}

	@Test
	public void withoutAFusedFixOrClientTheNetworkProviderLocates() throws Exception {
		// With no fused last fix and a fix on the network provider, the search has to locate
		// through the network provider.
		Device.locationManager().setLastKnownLocation("fused", null);
		Device.locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Device.locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Device.location(Device.LAT, Device.LNG));
		assertEquals(3, rows(Robolectric.buildActivity(SearchActivity.class, search("cafe", "km")).setup().get()).size());
		// With the fused provider disabled as well, the network provider's fix still gives the
		// same three rows.
		Device.locationManager().setProviderEnabled("fused", false);
		assertEquals(3, rows(Robolectric.buildActivity(SearchActivity.class, search("cafe", "km")).setup().get()).size());
	}

	@Test
	public void withoutALastLocationTheFirstFixLocates() throws Exception {
		Device.locationManager().setLastKnownLocation("fused", null);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search("cafe", "km")).setup().get();
		Thread.sleep(300); // the search has connected and looked for a last location
		// The fix arrives only after the search has looked for a last location and found none, so
		// the rows come from this update.
		Device.locationManager().simulateLocation(Device.location(Device.LAT, Device.LNG));
		assertEquals(3, rows(activity).size());
	}

	static List<Integer> stars(View row) {
		LinearLayout layout = (LinearLayout) row.findViewById(R.id.imagesLayout);
		List<Integer> stars = new ArrayList<Integer>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Records each star's drawable resource id in order, so a row's stars compare as a
			// list.
			stars.add(shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		return stars;
	}

	@Test
	public void starsRoundToHalves() {
		// get without setup only constructs the activity, which serves here as the adapter's
		// context.
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search("", "km")).get();
		TreeMap<Double, String> data = new TreeMap<Double, String>();
		data.put(1.0, "a\u221aaddress\u221aurl\u221a3.4");
		data.put(2.0, "b\u221aaddress\u221aurl\u221a3.6");
		data.put(3.0, "c\u221aaddress\u221aurl\u221a ");
		SearchAdapter adapter = new SearchAdapter(activity, new ArrayList<Double>(data.keySet()), data);
		int full = R.drawable.star_rating_full;
		int half = R.drawable.star_rating_half;
		int empty = R.drawable.star_rating_empty;
		// 3.4 rounds to 3.5, giving three full stars, one half and one empty out of five.
		assertEquals(Arrays.asList(full, full, full, half, empty), stars(adapter.getView(0, null, null)));
		// 3.6 rounds to 4, so no half star appears.
		assertEquals(Arrays.asList(full, full, full, full, empty), stars(adapter.getView(1, null, null)));
		// A blank rating gives no stars at all.
		assertEquals(Arrays.asList(), stars(adapter.getView(2, null, null)));
	}

	@Test
	public void emptyKeywordOrNoNetworkSendsNoRequest() throws Exception {
		// The count of searches the services have received before this test sends anything.
		int searches = MapsWebServices.SEARCHES.get();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search("", "km")).setup().get();
		Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// An empty keyword ends the loading with no adapter and shows the empty view.
		assertNull(((ListView) activity.findViewById(R.id.searchListView)).getAdapter());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen shows a toast instead of searching.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SearchActivity.class, search("cafe", "km")).setup();
		assertEquals("No internet. Please check your connection.", ShadowToast.getTextOfLatestToast());
		// The unchanged count shows that neither case sent a search request.
		assertEquals(searches, MapsWebServices.SEARCHES.get());
	}
}
