/*
 * Checks ReviewsActivity against MapsWebServices, reached either by clicking a SearchActivity row
 * or through a hand-built intent. Each test calls Device.start first, so requests reach the local
 * services and searches have a location. The details load on a background task, so shown waits
 * until the name view has text before it returns.
 */
package com.renlalix.placesnearme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest {
	@Before
	public void setUp() throws Exception {
		Device.start();
	}

	static ReviewsActivity shown(Intent intent) throws InterruptedException {
		ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class, intent).setup().get();
		TextView name = (TextView) reviews.findViewById(R.id.nameView);
		// An empty name means the load has not been posted yet. A reference with no result leaves
		// the name empty, and the wait times out.
		Device.waitFor(() -> name.getText().length() > 0);
		return reviews;
	}

	@Test
	public void searchResultShowsReviewsPhotosAndDirections() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, SearchActivityTest.search("cafe", "km"))
				.setup().get();
		View row = SearchActivityTest.rows(search).get(0);
		((ListView) search.findViewById(R.id.searchListView)).performItemClick(row, 0, 0);
		Intent intent = shadowOf(search).getNextStartedActivity();
		// The first cafe row passes its photo's reference, so the reviews screen adds slides.
		assertEquals("ph-blue-1", intent.getStringExtra("com.renlalix.placesnearme.photo_reference"));

		ReviewsActivity reviews = shown(intent);
		// Name and address come from the details response, not from the search row.
		assertEquals("Blue Door Cafe", ((TextView) reviews.findViewById(R.id.nameView)).getText().toString());
		assertEquals("12 Main St, Springfield", ((TextView) reviews.findViewById(R.id.addressView)).getText().toString());
		ListView reviewList = (ListView) reviews.findViewById(R.id.reviewsListView);
		assertEquals(2, reviewList.getAdapter().getCount());
		// Rows follow the format author (rating/5), newline, text.
		assertEquals("Ann Lee (5/5)\nGreat coffee and pie.", reviewList.getAdapter().getItem(0));
		ViewPager pager = (ViewPager) reviews.findViewById(R.id.pager);
		// Three slides, one for each photo_reference in the details.
		assertEquals(3, pager.getAdapter().getCount());
		// The first slide shows its photo once downloaded.
		Device.waitFor(() -> pager.getChildCount() > 0
				&& shadowOf(((ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getDrawable()).getCreatedFromResId() == -1);

		// Directions pass the coordinates on as the strings read from the details, unchanged.
		reviews.findViewById(R.id.directionsButton).performClick();
		Bundle extras = MainActivityTest.started(reviews, MapActivity.class);
		assertEquals("39.80467", extras.getString("com.renlalix.placesnearme.latitude"));
		assertEquals("-89.64649", extras.getString("com.renlalix.placesnearme.longitude"));
		assertEquals("Blue Door Cafe", extras.getString("com.renlalix.placesnearme.business_name"));
	}

	@Test
	public void sameNamedPlacesOpenTheirOwnReviews() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, SearchActivityTest.search("pharmacy", "km"))
				.setup().get();
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		// The two rows show the same name, so only the reference tells them apart. Each click is
		// checked against the intent it started.
		for (int i = 0; i < 2; i++) {
			list.performItemClick(SearchActivityTest.rows(search).get(i), i, i);
			assertEquals(i == 0 ? "ref-pharmacy-west" : "ref-pharmacy",
					shadowOf(search).getNextStartedActivity().getStringExtra("com.renlalix.placesnearme.data_reference"));
		}
	}

	@Test
	public void placeWithoutPhotoShowsNoSlides() throws Exception {
		// The icon value makes ReviewsActivity skip the PhotoFragment, so the container stays
		// empty.
		ReviewsActivity reviews = shown(new Intent(Intent.ACTION_VIEW)
				.putExtra("com.renlalix.placesnearme.data_reference", "ref-prairie-cafe")
				.putExtra("com.renlalix.placesnearme.photo_reference", "icon"));
		assertEquals("Prairie Cafe", ((TextView) reviews.findViewById(R.id.nameView)).getText().toString());
		assertEquals(0, ((ViewGroup) reviews.findViewById(R.id.photoContainer)).getChildCount());
	}
}
