/*
 * Shows a map that either follows the device's own position or draws a route from the current
 * position to a destination passed in the intent extras. onCreate checks the network and Play
 * Services, connects the LocationClient, and then either turns on the my-location layer or starts
 * DirectionsTask. onConnected sets m_isConnected and subscribes to location updates that recenter
 * the camera, while onConnectionFailed sets m_connectionFailed. DirectionsTask polls those two
 * flags on a background thread, reads the last location, fetches the route XML and collects each
 * polyline's encoded points into m_points. It then posts MapPlotter to m_mapHandler, which draws
 * the markers and lines on the main thread.
 */
package com.renlalix.placesnearme;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlalix.dataservices.PolyUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapActivity extends SherlockFragmentActivity implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener{
	private GoogleMap m_googleMap = null;
	private LocationClient m_locationClient = null;
	private ProgressDialog m_progressDialog = null;
	private ProgressDialog m_progressDialogDirections = null;
	/**
	 * Volatile because these flags are written by client callbacks on the main thread and read by
	 * DirectionsTask's background polling loop, which must see the change to exit.
	 */
	private volatile boolean m_isConnected = false;
	private volatile boolean m_connectionFailed = false;
	/**
	 * Latest known position, written by the location listeners and by DirectionsTask, and read by
	 * MapPlotter for the start marker, the first connector line and the camera target.
	 */
	private double m_lat = 0.0;
	private double m_lng = 0.0;
	/**
	 * Destination coordinates stay strings from the extras: they are pasted directly into the
	 * request URL and only parsed to double inside MapPlotter.
	 */
	private String m_dstLat = "";
	private String m_dstLng = "";
	private String m_name = "";
	/**
	 * One encoded points string per polyline element of the response, in document order;
	 * doInBackground replaces the list before posting MapPlotter.
	 */
	ArrayList<String> m_points = new ArrayList<String>();
	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper and the
	 * runnables posted to it run there.
	 */
	private Handler m_mapHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		boolean showMyLocation = false;
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(isNetworkAvailable()){
			if(result != ConnectionResult.SUCCESS){
				Toast.makeText(this, "Unable to locate you position. Please try again later.", Toast.LENGTH_LONG).show();
			}
			else{
				Bundle bundle = getIntent().getExtras();
				// A missing key reads as false, which selects route mode.
				showMyLocation = bundle.getBoolean("com.renlalix.placesnearme.map_my_location");
				// Connecting here lets onConnected set m_isConnected, or onConnectionFailed set
				// m_connectionFailed, which DirectionsTask waits on.
				m_locationClient = new LocationClient(this, this, this);
				m_locationClient.connect();
			
				if(showMyLocation){
					m_progressDialog = new ProgressDialog(this);
					m_progressDialog.setMessage("Loading ...");
					m_progressDialog.show();
					getSupportActionBar().setTitle("My Location");
					// The loading dialog stays up until the first location fix or a connection
					// failure cancels it.
					mapMyLocation();
				}
				else{
					m_dstLat = bundle.getString("com.renlalix.placesnearme.latitude");
					m_dstLng = bundle.getString("com.renlalix.placesnearme.longitude");
					m_name = bundle.getString("com.renlalix.placesnearme.business_name");
					m_progressDialogDirections = new ProgressDialog(this);
					m_progressDialogDirections.setMessage("Loading ...");
					// The dialog is shown in the task's onPreExecute and dismissed in
					// onPostExecute.
					new DirectionsTask(m_progressDialogDirections).execute();
				}				
			}
		}
		else{
			Toast.makeText(this, "No internet. Please check your connection.", Toast.LENGTH_LONG).show();	
		}				
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// Reconnects after onStop's disconnect, so location updates start again.
		if(m_locationClient != null && !m_locationClient.isConnected() && !m_locationClient.isConnecting()){
			m_locationClient.connect();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();		
		// Disconnecting stops the location updates while the activity is not visible; onStart
		// reconnects.
		if(m_locationClient != null && m_locationClient.isConnected()){
			m_locationClient.disconnect();
		}
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy(){	
		super.onDestroy();
	}
	
	/**
	 * Any reported active network counts as available; its connected state is not queried.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	
	private void mapMyLocation(){
		// The map is fetched once; the my-location layer draws the device position, and the camera
		// is moved by the listener registered in onConnected.
		if(this.m_googleMap == null){
			m_googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			m_googleMap.setMyLocationEnabled(true);
		}		  		   
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Setting this lets DirectionsTask's wait loop end and return without making a request.
		m_connectionFailed = true;
		if(m_progressDialog != null){
			m_progressDialog.cancel();
		}
		Toast.makeText(this, "Unable to locate you position. Please try again later.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		// Set before updates are requested so DirectionsTask can go ahead and read the last
		// location.
		m_isConnected = true;
		
		// On Wi-Fi the default request settings are used; otherwise high-accuracy updates are
		// requested. Both listeners behave the same way.
		if(wifi.isConnected()){
			m_locationClient.requestLocationUpdates(LocationRequest.create(), new LocationListener() {
		        @Override
		        public void onLocationChanged(Location location) {
		        	
		        	// Only the first fix finds the dialog showing; later fixes skip the cancel.
		        	if(m_progressDialog != null && m_progressDialog.isShowing()){
		        		m_progressDialog.cancel();
		        	}
		        	m_lat = location.getLatitude();
		    	    m_lng = location.getLongitude();	 
		    	    
		    	    // In route mode the map stays null until MapPlotter runs, so earlier fixes
		    	    // only update m_lat and m_lng.
		    	    if(m_googleMap != null){
		                CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(m_lat, m_lng)).zoom(16).build();
		                m_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));		    	    
		    	    }		    	    		            
		        }
		    });
		}
		else{
			//wifi is not connected, request high accuracy updates
			m_locationClient.requestLocationUpdates(LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
			new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					
					if(m_progressDialog != null && m_progressDialog.isShowing()){
		        		m_progressDialog.cancel();
		        	}
					
		        	m_lat = location.getLatitude();
		    	    m_lng = location.getLongitude();
		    	    
		    	    if(m_googleMap != null){
		    	        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(m_lat, m_lng)).zoom(16).build();
		                m_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));		    	    
		    	    }		    	    		    	    
		        }
		    });
			
		}			
	}

	@Override
	public void onDisconnected() {
	}
	
	/**
	 * Waits for the location client, fetches directions from the current position to the
	 * destination, and hands the encoded route to MapPlotter.
	 */
	private class DirectionsTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog progressDialog = null;
		/**
		 * Holds the decoded points of the segment being drawn and is overwritten on each loop pass
		 * in MapPlotter.
		 */
		List<LatLng> decodedPath = null;
		public DirectionsTask(ProgressDialog dialog) {
			super();
			this.progressDialog = dialog;
		}	
		
		@Override
		public void onPreExecute(){
			this.progressDialog.show();
		}		
		
		@Override
		protected Void doInBackground(Void... params) {	
			try{
				// wait until the location client is connected, or has failed to connect
				while(m_isConnected == false && m_connectionFailed == false){
					// Polls every 50 ms; the flags are set by the client callbacks on the main
					// thread.
					Thread.sleep(50);
				}
				if(m_connectionFailed){
					return null;
				}
				
				Location loc = m_locationClient.getLastLocation();
				m_lat = loc.getLatitude();
				m_lng = loc.getLongitude();
				// For example, m_lat 40.0, m_lng -74.0 and destination strings "40.1" and "-73.9"
				// give "origin=40.0,-74.0&destination=40.1,-73.9&sensor=true" after the base.
				String url = MapsApi.base() + "/directions/xml?origin="
				        + m_lat + "," + m_lng
				        + "&destination=" + m_dstLat + "," + m_dstLng + "&sensor=true";
							
				HttpGet httpGet = new HttpGet(url);
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpResponse httpResponse = httpclient.execute(httpGet);			    
			 
			    // The body is read fully before the connection manager is shut down, since the
			    // entity can't be read afterwards.
			    String response = EntityUtils.toString(httpResponse.getEntity());	    
			    httpclient.getConnectionManager().shutdown();
				
			    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			    try{
			    	// Rejects DOCTYPE declarations; if the parser doesn't support that feature,
			    	// entity expansion is turned off instead.
			    	dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    }
			    catch(ParserConfigurationException e){
			    	dbFactory.setExpandEntityReferences(false);
			    }
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes ("UTF-8"))));
				// Collects every polyline element anywhere in the document, in document order.
				NodeList nList = doc.getElementsByTagName("polyline");
				m_points = new ArrayList<String>();
			    for (int i = 0; i < nList.getLength(); i++) 
			    {	      	
		              Element polylineElem = (Element) nList.item(i);
		              NodeList pointsList = polylineElem.getElementsByTagName("points");
		              if(pointsList.getLength() > 0){
			              // Newlines and surrounding whitespace are stripped so the decoder gets
			              // one contiguous string; a polyline with no points child is skipped.
			              String pointsEncoded = pointsList.item(0).getTextContent().replaceAll("\n", "").trim();
			               
			              m_points.add(pointsEncoded);
		              }
				}
			    // Map objects must be changed on the main thread, so drawing is posted to the
			    // handler instead of being done here.
			    m_mapHandler.post(new MapPlotter());			    
			}
		    catch (Exception e) {
		    	// Any failure, whether network, parsing or location, is printed and swallowed;
		    	// onPostExecute still dismisses the dialog and nothing is drawn.
		    	e.printStackTrace();
		    }
			
			return null;
		}
		
		@Override
        public void onPostExecute(Void unused) {
			this.progressDialog.dismiss();	
		}
		
		/**
		 * Runs on the main thread: adds the start and destination markers, draws each route
		 * segment, and joins both endpoints to the route.
		 */
		class MapPlotter implements Runnable{
			@Override
			public void run() {
				double dstLat = 0;
				double dstLng = 0;
				// The map and the markers are set up only on the first run; dstLat and dstLng are
				// parsed only in this branch.
				if(m_googleMap == null){
					m_googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
					MarkerOptions startMrkOptions = new MarkerOptions().position(new LatLng(m_lat, m_lng)).title("My Location");
					
					try{
						dstLat = Double.parseDouble(m_dstLat);
						dstLng = Double.parseDouble(m_dstLng);
						MarkerOptions endMrkOptions = new MarkerOptions().position(new LatLng(dstLat, dstLng)).title(m_name);
						m_googleMap.addMarker(startMrkOptions);
						Marker endMarker = m_googleMap.addMarker(endMrkOptions);
						endMarker.showInfoWindow();
					}
					catch(NumberFormatException e){
						e.printStackTrace();
					}	
				}		
				
				// With three segments, i=0 adds a line from the start to the first decoded point,
				// i=2 adds one from the destination to the last point, and every segment is drawn
				// itself. With one segment both connectors are added; with none, only the camera
				// moves.
				for(int i=0; i < m_points.size(); i++){
					decodedPath = PolyUtil.decode(m_points.get(i));
					
					// connect the start position to the first route segment
					if(i == 0){
						PolylineOptions poly = new PolylineOptions().width(3);
						poly.add(new LatLng(m_lat, m_lng));
						poly.add(decodedPath.get(0));
						m_googleMap.addPolyline(poly);						
					}
					// connect the destination to the last route segment
					if(i == m_points.size() - 1){
						PolylineOptions poly = new PolylineOptions().width(3);
						poly.add(new LatLng(dstLat, dstLng));
						poly.add(decodedPath.get((decodedPath.size()-1)));
						m_googleMap.addPolyline(poly);
					}
					m_googleMap.addPolyline(new PolylineOptions().width(3).addAll(decodedPath));
				}
				// The camera ends centered on the start position at street-level zoom 16.
				CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(m_lat, m_lng)).zoom(16).build();
		        m_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}			
		}		
	}				
}
