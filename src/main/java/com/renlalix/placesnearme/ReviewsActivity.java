/*
 * Fetches a place's details XML for the reference extra on an AsyncTask, behind a progress dialog
 * that can't be cancelled. It parses the XML with DOM and posts the name, address, review list and
 * a PhotoFragment of photo URLs to the main thread. The parsed name and coordinates stay in fields
 * that onDirections later passes to MapActivity, so directions carry empty strings until the load
 * has finished. With no active network, the screen only shows a toast and requests nothing.
 */
package com.renlalix.placesnearme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shows a place's name, address, reviews and photos, loaded by the reference a search result
 * passes, and leads on to the route to it.
 */
public class ReviewsActivity extends SherlockFragmentActivity {

	private ProgressDialog m_progressDialog = null;
	private String m_reference = "";
	private String m_photoReference = "";
	private String m_lat = "";
	private String m_lng = "";
	private String m_name = "";
	private int m_photoWidth = 0;
	/**
	 * Created along with the activity on the main thread, so runnables posted from the background
	 * task run there.
	 */
	private Handler m_UIHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviews);
		this.getSupportActionBar().setTitle("Reviews");
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager.getActiveNetworkInfo() != null) {
			Bundle bundle = getIntent().getExtras();
			m_reference = bundle.getString("com.renlalix.placesnearme.data_reference");
			m_photoReference = bundle.getString("com.renlalix.placesnearme.photo_reference");

			DisplayMetrics displaymetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// The screen width in pixels becomes each photo URL's maxwidth.
			m_photoWidth = displaymetrics.widthPixels;

			m_progressDialog = new ProgressDialog(this);
			m_progressDialog.setMessage("Loading ...");
			m_progressDialog.setCancelable(false);
			new ReviewsLoaderTask(m_progressDialog).execute();
		} else {
			Toast.makeText(this, "No internet. Please check your connection.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is null when there was no network, since onCreate only builds it when a
		// network is active.
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
		}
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

	public void onDirections(View v) {
		Intent map_intent = new Intent(this, MapActivity.class);
		map_intent.putExtra("com.renlalix.placesnearme.latitude", m_lat);
		map_intent.putExtra("com.renlalix.placesnearme.longitude", m_lng);
		map_intent.putExtra("com.renlalix.placesnearme.business_name", m_name);
		startActivity(map_intent);
	}

	/**
	 * Returns the text of the first descendant with the tag, in document order, or an empty string
	 * when there is none. Missing fields therefore show blank rather than failing.
	 */
	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	private class ReviewsLoaderTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog = null;

		public ReviewsLoaderTask(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String url = MapsApi.base() + "/place/details/xml?"
						+ "reference=" + m_reference
						+ "&sensor=false"
						+ "&key=YOUR_API_KEY";
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
				String xml_resp = EntityUtils.toString(response.getEntity());

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// This parser feature makes any document that declares a DOCTYPE fail to
					// parse. A parser that lacks the feature throws here, and parsing goes on
					// without it.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					//feature not supported by this parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The response text is turned back into UTF-8 bytes for the parser.
				org.w3c.dom.Document doc = db.parse(new InputSource(new ByteArrayInputStream(xml_resp.getBytes("UTF-8"))));

				// An unknown reference has no result, and the screen stays empty.
				final Element result = (Element) doc.getElementsByTagName("result").item(0);
				m_name = text(result, "name");
				// The search covers all descendants, so these are the first lat and lng anywhere
				// under result, in document order.
				m_lat = text(result, "lat");
				m_lng = text(result, "lng");

				final ArrayList<String> reviewList = new ArrayList<String>();
				NodeList reviews = result.getElementsByTagName("review");
				for (int i = 0; i < reviews.getLength(); i++) {
					Element review = (Element) reviews.item(i);
					// Each row reads author, rating out of 5, a newline, then the text, e.g. "Ann
					// Lee (5/5)\nGreat coffee and pie.".
					reviewList.add(text(review, "author_name") + " (" + text(review, "rating") + "/5)\n"
							+ text(review, "text"));
				}

				final ArrayList<String> photoList = new ArrayList<String>();
				NodeList photos = result.getElementsByTagName("photo_reference");
				for (int i = 0; i < photos.getLength(); i++) {
					// Every photo_reference under result becomes one photo URL, in document order.
					photoList.add(MapsApi.base() + "/place/photo?" + "maxwidth=" + m_photoWidth + "&"
							+ "photoreference=" + photos.item(i).getTextContent() + "&"
							+ "sensor=false"
							+ "&key=YOUR_API_KEY");
				}

				// Views are touched only inside this runnable, because doInBackground runs off the
				// main thread.
				m_UIHandler.post(new Runnable() {
					@Override
					public void run() {
						((TextView) findViewById(R.id.nameView)).setText(m_name);
						((TextView) findViewById(R.id.addressView)).setText(text(result, "formatted_address"));
						((ListView) findViewById(R.id.reviewsListView)).setAdapter(new ArrayAdapter<String>(
								ReviewsActivity.this, android.R.layout.simple_list_item_1, reviewList));
						// A place whose search result had no photo shows no slides.
						if (!m_photoReference.equals("icon")) {
							// Whether slides appear depends on the photo_reference extra from the
							// search row, not on whether the details listed photos.
							PhotoFragment photoFragment = new PhotoFragment();
							Bundle args = new Bundle();
							args.putSerializable("photo_list", photoList);
							photoFragment.setArguments(args);
							getSupportFragmentManager().beginTransaction()
									.add(R.id.photoContainer, photoFragment).commit();
						}
					}
				});
			} catch (Exception e) {
				// Any failure, from the network to parsing, is only printed. doInBackground still
				// returns normally, so onPostExecute dismisses the dialog.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void arg) {
			dialog.dismiss();
		}
	}
}
