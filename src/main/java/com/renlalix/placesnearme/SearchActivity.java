/*
 * Runs a keyword search for places around the device and lists them nearest first. onCreate reads
 * the keyword, radius and unit from the launching intent and converts the radius to metres. It
 * then connects a Play services LocationClient and starts SearchLoaderTask, which polls the
 * volatile flags set by the connection callbacks before choosing coordinates. The task fetches
 * nearby-search XML and starts one DistanceFinderThread per result; those threads fill the shared
 * distance-keyed TreeMap. After every thread is joined, the sorted keys are posted to the UI
 * thread for SearchAdapter, and the name-and-address maps filled during parsing let a list click
 * open ReviewsActivity with that place's references.
 */
package com.renlalix.placesnearme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The activity is its own connection and failure listener for LocationClient, so the callbacks
 * below are what release the background task from its first wait loop.
 */
public class SearchActivity extends SherlockActivity implements GooglePlayServicesClient.ConnectionCallbacks,
																GooglePlayServicesClient.OnConnectionFailedListener {
	
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final double MILE_TO_KM = 1.60934;
	
	private static final String TAG = SearchActivity.class.getSimpleName();
	private HashMap<String, String> m_nameReferenceMap = null;
    /**
     * Same key as m_nameReferenceMap; the value is the photo reference, or the literal "icon" when
     * the result had no photo element.
     */
    private HashMap<String, String> m_namePhotoReferenceMap = null;
    
    private ProgressDialog m_progressDialog = null;
    
    private String m_keyword = "";
    /**
     * Written by location listeners and by the background task on different threads, hence
     * volatile; 0,0 counts as "no fix yet" in the second wait loop of doInBackground.
     */
    private volatile double m_lat = 0;
    private volatile double m_lng = 0;
    private LocationClient m_locationClient;
    /**
     * Set by onConnected; the background task polls it together with m_locClientFailed until one
     * of them is true.
     */
    private volatile boolean m_locClientConnected = false;
    private volatile boolean m_locClientFailed = false;
    /**
     * Holds the raw intent value at first, then a radius in metres once onCreate converts it.
     */
    private long m_searchDistance = 0;
    private String m_distance_unit = "com.renlalix.placesnearme.distance_unit_km";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler m_UIHandler = new Handler();
    /**
     * Photo width in physical pixels, sent as maxwidth in every photo URL.
     */
    private int m_photoWidth = 0;
    private Activity m_main = this;
    
    private AdView m_adView;  
    
    private TreeMap<Double, String> m_dataMap = new TreeMap<Double, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		this.getSupportActionBar().setTitle("Places Near Me");
		if (isNetworkAvailable()) {
			m_nameReferenceMap = new HashMap<String, String>();
			m_namePhotoReferenceMap = new HashMap<String, String>();
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
	        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        // Converts 65 density-independent pixels to pixels, e.g. density 2.0 gives 130.
	        m_photoWidth = (int) (65*displaymetrics.density);
			
			//connect to location services
			m_locationClient = new LocationClient(this, this, this);
			// connect returns at once; the outcome arrives later in onConnected or
			// onConnectionFailed.
			m_locationClient.connect();
			
			Bundle bundle = getIntent().getExtras();
			m_keyword = bundle.getString("com.renlalix.placesnearme.search_keyword");
			m_searchDistance = bundle.getInt("com.renlalix.placesnearme.search_distance");
			m_distance_unit = bundle.getString("com.renlalix.placesnearme.search_distance_unit");
			
			if (m_distance_unit.equals("com.renlalix.placesnearme.distance_unit_miles")) {
				// The API radius is in metres: 5 miles gives round(5 * 1000 * 1.60934) = 8047.
				m_searchDistance = Math.round(m_searchDistance * 1000 * MILE_TO_KM);
			} else {
				// Kilometres to metres, e.g. 5 becomes 5000.
				m_searchDistance = m_searchDistance * 1000;
			}
			
			m_progressDialog = new ProgressDialog(this);
			m_progressDialog.setMessage("Loading ...");
			m_progressDialog.setCancelable(false);
			// The task is started right after connect(), so it has to poll for the connection
			// result before it reads any location.
			new SearchLoaderTask(m_progressDialog).execute();
		    
		    // Create an ad.
		    m_adView = new AdView(this);
		    m_adView.setAdUnitId(MY_AD_UNIT_ID);
		    m_adView.setAdSize(AdSize.BANNER);
		 
		    // Add the AdView to the view hierarchy.
		    LinearLayout searchMainLayout = (LinearLayout) findViewById(R.id.searchMainLayout);
		    // Index 0 places the banner above the list in the layout.
		    searchMainLayout.addView(m_adView,0);
		 
		    // Create an ad request.
		    AdRequest request = new AdRequest.Builder()
		            .build();
		 
		    // Start loading the ad in the background.
		    m_adView.loadAd(request);
		    
		} else {
			// In this branch no maps, location client, task or ad are created, so the later
			// lifecycle methods see null fields.
			Toast.makeText(this, "No internet. Please check your connection.", Toast.LENGTH_LONG).show();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// m_adView stays null after the no-network branch of onCreate, so each lifecycle call
		// checks it first.
		if (m_adView != null) {
			m_adView.resume();
		}
	}
	
	@Override
	protected void onPause() {
		if (m_adView != null) {
			m_adView.pause();
		}
		super.onPause();
		// Dismissing here keeps the dialog from outliving the visible activity; onPostExecute
		// dismisses it again when the task ends.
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
		// After disconnect, isConnected is false, which also ends the wait loop in doInBackground.
		if (m_locationClient != null && m_locationClient.isConnected()) {
			m_locationClient.disconnect();
		}
		
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
	  if (m_adView != null) {
	    m_adView.destroy();
	  }
	  super.onDestroy();
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Only a non-null active network info counts as available; its connected state is not
	    // checked.
	    return activeNetworkInfo != null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Lets the background task stop waiting and fall back to LocationManager's last known
		// locations.
		m_locClientFailed = true;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The flag is set before updates are requested, so the waiting task can go on to call
		// getLastLocation.
		m_locClientConnected = true;
		
		 ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		 // Location updates keep m_lat and m_lng current, but the search reads them only once,
		 // when it builds its URLs, and waits for the first one when no last location is known.
		 if (wifi.isConnected()) {
			//on wifi, use the default location request
			 m_locationClient.requestLocationUpdates(LocationRequest.create(), 
				                  new LocationListener() {
						 			@Override
						 			public void onLocationChanged(Location loc) {
						 				m_lat = loc.getLatitude();
						 				m_lng = loc.getLongitude();
						 			}
				             });
		} else {
			//not on wifi, request high accuracy updates
			 m_locationClient.requestLocationUpdates(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), 
	                  new LocationListener() {
			 			@Override
			 			public void onLocationChanged(Location loc) {
			 				m_lat = loc.getLatitude();
			 				m_lng = loc.getLongitude();
			 			}
	             });
		}
			
			
	}

	@Override
	public void onDisconnected() {
	}
	
	/**
	 * Shows the dialog, resolves a location, queries nearby places and their distances off the UI
	 * thread, then posts the result list to the UI thread.
	 */
	private class SearchLoaderTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog = null;

		public SearchLoaderTask(ProgressDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
        public void onPreExecute() {
            dialog.show();
        }

		@Override
		protected Void doInBackground(Void... params) {
			try {
				//wait for location services to connect, or to fail to
				while (!m_locClientConnected && !m_locClientFailed) {
					Thread.sleep(50);
				}
				// Location sources are tried in order: Play services last location when connected,
				// then the network provider if enabled, otherwise GPS. If all are null, the first
				// live update is awaited while the client stays connected.
				Location loc = m_locClientConnected ? m_locationClient.getLastLocation() : null;
				//coordinates can be null if no last location for location provider available
				//fall back to android service
				if (loc != null) {
					m_lat = loc.getLatitude();
					m_lng = loc.getLongitude();
				} else {
					//fall back to device android service based loction
					LocationManager mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				    if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				    	loc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				    	if (loc != null) {
				    		m_lat = loc.getLatitude();
				    		m_lng = loc.getLongitude();
				    	}
				    } else {
				    	//capture location by android GPS service
				    	loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				    	if (loc != null) {
				    		m_lat = loc.getLatitude();
					    	m_lng = loc.getLongitude();
				    	}
				    }
				}
				// Ends at once when the client is not connected (failed or already disconnected in
				// onStop), and the search then uses whatever coordinates are stored.
				while (loc == null && m_lat == 0 && m_lng == 0 && m_locationClient.isConnected()) {
					Thread.sleep(50);
				}
				
				
				//convert keyword to url format
				m_keyword = URLEncoder.encode(m_keyword, "UTF-8");
				// An empty keyword stays empty after encoding, so the task returns without a
				// request and nothing is posted to the list.
				if (m_keyword == null || m_keyword.length() <= 0) {
					return null;
				}
				
				//search for locations around the current lat, lng and distance using the keyword
				String url = MapsApi.base() + "/place/nearbysearch/xml?" 
						+ "location=" + m_lat + "," + m_lng + "&"
						+ "radius=" + m_searchDistance + "&"
						+ "keyword=" + m_keyword + "&"
						+ "sensor=false"
						+ "&key=YOUR_API_KEY";
				// The radius sent here is the metre value computed in onCreate.
				HttpGet httpGet = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpGet);
				String xml_resp = EntityUtils.toString(response.getEntity());
				// The whole body is read into a string before the connection manager is shut down.
				httpclient.getConnectionManager().shutdown();

				// instantiate document builder
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// With this feature any document carrying a DOCTYPE is rejected; parsers that
					// lack it throw here and keep their defaults.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					//feature not supported by this parser
				}
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    InputSource is = new InputSource(new ByteArrayInputStream(xml_resp.getBytes("UTF-8")));
			    //parse document
			    org.w3c.dom.Document doc = db.parse(is);

				NodeList nList = doc.getElementsByTagName("result");
				ArrayList<String> dataList = new ArrayList<String>();
				ArrayList<Thread> threadList = new ArrayList<Thread>();
				// A new map for this search; it must be in place before any thread starts, since
				// the threads write to this field.
				m_dataMap = new TreeMap<Double, String>();
				for (int i = 0; i < nList.getLength(); i++) {
					Element resultElem = (Element) nList.item(i);

					//get location name
					String name = "";
					if (resultElem.getElementsByTagName("name").getLength() > 0) {
						name = resultElem.getElementsByTagName("name").item(0).getTextContent();
					}
					
					//get location vicinity
					String vicinity = "";
					if (resultElem.getElementsByTagName("vicinity").getLength() > 0) {
						vicinity = resultElem.getElementsByTagName("vicinity").item(0).getTextContent();
					}

					//get location data reference for retrieving reviews
					if (resultElem.getElementsByTagName("reference").getLength() > 0) {
						String ref = resultElem.getElementsByTagName("reference").item(0).getTextContent();
						// Both maps are keyed by place name and address, as a list click shows
						// them, so that branches with the same name keep their own entries.
						m_nameReferenceMap.put(name + "\u221a" + vicinity, ref);
					}   	

					//get location rating
					NodeList ratingNode = resultElem.getElementsByTagName("rating");
			    	// A single space marks "no rating"; SearchAdapter trims it to empty and draws
			    	// no stars.
			    	String rating = " ";
			    	if (ratingNode.getLength() > 0 ) {
			    		rating = ratingNode.item(0).getTextContent();
			    	}
					
					String photo_url = "";
					NodeList photonodeList = resultElem.getElementsByTagName("photo");
					//get location photo
					//if no location photo, then get place icon
					if (photonodeList.getLength() > 0 ) { 
						Element ePhoto  = (Element) photonodeList.item(0);
						// Only the first photo of a result is used.
						String photo = ePhoto.getElementsByTagName("photo_reference").item(0).getTextContent();
						photo_url = MapsApi.base() + "/place/photo?" + "maxwidth=" +
								m_photoWidth + "&" + "photoreference=" + photo + "&"
								+ "sensor=false"
								+ "&key=YOUR_API_KEY";
						m_namePhotoReferenceMap.put(name + "\u221a" + vicinity, photo);
					} else {
						// Without a photo, the result's icon URL is displayed instead and the
						// literal "icon" is stored as its photo reference.
						photo_url = resultElem.getElementsByTagName("icon").item(0).getTextContent();
						m_namePhotoReferenceMap.put(name + "\u221a" + vicinity, "icon");
					}
					
					//compute the distance
					String lat = "";
					String lng = "";
					
					if (resultElem.getElementsByTagName("lat").getLength() > 0) {
						lat = resultElem.getElementsByTagName("lat").item(0).getTextContent();
					}
					
					if (resultElem.getElementsByTagName("lng").getLength() > 0) {
						lng = resultElem.getElementsByTagName("lng").item(0).getTextContent();
					}
					
					//call the distance thread
					String distance_url = MapsApi.base() + "/distancematrix/xml?"
							+ "origins=" + m_lat + "," + m_lng
							+ "&destinations=" + lat + "," + lng 
							+ "&sensor=false";
					DistanceFinderThread dfThread = new DistanceFinderThread(name, vicinity, 
							rating, photo_url, distance_url);
					threadList.add(dfThread);
					// Threads run concurrently, one HTTP request each, instead of one request
					// after another.
					dfThread.start();
					
				}
				
				//wait for threads to end
				for (int i = 0; i < threadList.size(); i++) {
					// Every thread is joined before m_dataMap is read, so all distances are in;
					// results whose distance lookup failed are simply absent.
					threadList.get(i).join();
				}
				
				//display in listview
				Iterator<Double> it = m_dataMap.keySet().iterator();
				ArrayList<Double> keyList = new ArrayList<Double>();
				while(it.hasNext()) {
					keyList.add(it.next());
				}
				// Keys come out of the TreeMap in ascending order, so list position 0 is the
				// nearest place; the view work is posted because views may only be touched on the
				// UI thread.
				m_UIHandler.post(new SearchDataHandler(keyList, m_dataMap));

			} catch (Exception e) {
				// Any failure in location, HTTP or parsing is printed and the task ends; the list
				// adapter is then never set.
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        public void onPostExecute(Void arg) {
            dialog.dismiss();
        }
		
		/**
		 * Runnable carrying the sorted keys and the map, run on the UI thread to bind the list.
		 */
		class SearchDataHandler implements Runnable {
			
			ArrayList<Double> m_keyList = null;
			TreeMap<Double, String> m_dataMap = null;
			public SearchDataHandler(ArrayList<Double> keyList,
					TreeMap<Double, String> dataMap) {
				m_keyList = keyList;
				m_dataMap = dataMap;
			}

			@Override
			public void run() {
				//manage the listview
				ListView listView = (ListView) findViewById(R.id.searchListView);
				// The empty view is shown in place of the list when the adapter has no rows.
				listView.setEmptyView(findViewById(R.id.emptyView));
				SearchAdapter adapter = new SearchAdapter(m_main,m_keyList, m_dataMap);
				listView.setAdapter(adapter);
				Animation anim = AnimationUtils.loadAnimation(m_main, R.anim.slide_in_from_bottom);
				listView.startAnimation(anim);
				listView.setOnItemClickListener(new ListViewListener());
			}
		}
	}
	
	private class ListViewListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position,  long id) {
			// Reads back the text SearchAdapter set, so the key matches the one built at parse
			// time only if the name and vicinity are shown unchanged.
			TextView nameView = (TextView) v.findViewById(R.id.nameView);
			TextView addressView = (TextView) v.findViewById(R.id.addressView);
			String key = String.valueOf(nameView.getText()) + "\u221a" + addressView.getText();
			// Uses the displayed name and address as the key into both reference maps.
			String reference = m_nameReferenceMap.get(key);
			String photoReference = m_namePhotoReferenceMap.get(key);
			Intent data_intent = new Intent(m_main, ReviewsActivity.class);
			data_intent.putExtra("com.renlalix.placesnearme.data_reference", reference);
			data_intent.putExtra("com.renlalix.placesnearme.photo_reference", photoReference);
			startActivity(data_intent);
		}
	}
	
	/**
	 * Copies each android.location fix into the shared coordinates in the same way the Play
	 * services listeners do.
	 */
	private class GPSLocationUpdatesListener implements android.location.LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			m_lat = loc.getLatitude();
	    	m_lng = loc.getLongitude();
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		
	}
	
	/**
	 * Looks up the distance to one place and files that place's row data under it in m_dataMap.
	 */
	private class DistanceFinderThread extends Thread {
		
		private String m_name = "";
		private String m_vicinity = "";
		private String m_photoUrl = "";
		private String m_distanceUrl = "";
		private String m_rating = "";
		
		public DistanceFinderThread(String name, String vicinity, String rating,
				String photo_url, String distance_url) {
			m_name = name;
			m_vicinity = vicinity;
			m_photoUrl = photo_url;
			m_distanceUrl = distance_url;
			m_rating = rating;
		}

		@Override
		public void run() {
			// Row fields are joined in the order SearchAdapter splits them: name, vicinity, photo
			// URL, rating.
			String data = m_name + "\u221a" + m_vicinity
					+ "\u221a" + m_photoUrl + "\u221a"
					+ m_rating;
			
			 try {  
				HttpGet httpget = new HttpGet(m_distanceUrl);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse resp = httpclient.execute(httpget);
				String retSrc = EntityUtils.toString(resp.getEntity());
				httpclient.getConnectionManager().shutdown();

				// instantiate document builder
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					//feature not supported by this parser
				}
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    InputSource is = new InputSource(new ByteArrayInputStream(retSrc.getBytes("UTF-8")));

			    //parse document
			    org.w3c.dom.Document doc = db.parse(is);
			    
			    NodeList nDists = doc.getElementsByTagName("distance");
				// With no distance element nothing is added, so the place does not appear in the
				// list.
				if (nDists.getLength() > 0) {
					Element dE = (Element) nDists.item(0);
					
					// The value is in metres; the text would read "850 m" under 1 km.
					String value = dE.getElementsByTagName("value").item(0).getTextContent();
					// The metre value becomes kilometres, e.g. 850 gives 0.85.
					double distance = Double.parseDouble(value.trim()) / 1000;
					//small random offset keeps equal distances from overwriting each other
					distance += Math.random()/100;
					
					// TreeMap is not thread-safe and every result thread writes concurrently, so
					// each put locks on the map object the task created before starting them.
					synchronized (m_dataMap) {
						m_dataMap.put(distance, data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	}

}
