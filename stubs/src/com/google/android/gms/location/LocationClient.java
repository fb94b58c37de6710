// Stand-in for Google Play services' LocationClient (not served): the fused location comes from the
// device's android.location.LocationManager (under Robolectric, its shadow). Connecting fails when
// the device's "fused" provider is disabled.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String PROVIDER = "fused";
	private final LocationManager m_manager;
	private final GooglePlayServicesClient.ConnectionCallbacks m_callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener m_failedListener;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<android.location.LocationListener> m_listeners = new ArrayList<>();
	private volatile boolean m_connected = false;
	private volatile boolean m_connecting = false;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		m_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		m_callbacks = callbacks;
		m_failedListener = failedListener;
	}

	public void connect() {
		m_connecting = true;
		m_handler.post(() -> {
			m_connecting = false;
			if (!m_manager.isProviderEnabled(PROVIDER)) {
				// This result carries no error code, unlike the library's, which reports why
				// connecting failed.
				m_failedListener.onConnectionFailed(new ConnectionResult());
				return;
			}
			m_connected = true;
			m_callbacks.onConnected(null);
		});
	}

	public boolean isConnected() {
		return m_connected;
	}

	public boolean isConnecting() {
		return m_connecting;
	}

	public void disconnect() {
		m_connected = false;
		for (android.location.LocationListener listener : m_listeners) {
			m_manager.removeUpdates(listener);
		}
		m_listeners.clear();
	}

	public Location getLastLocation() {
		return m_manager.getLastKnownLocation(PROVIDER);
	}

	/** Forwards the device's fixes, the current one first, as the fused provider does. */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		// The request's interval and priority are ignored, and every fix of the provider is
		// forwarded (0 ms, 0 m); the library honours the LocationRequest.
		android.location.LocationListener forward = listener::onLocationChanged;
		m_listeners.add(forward);
		m_manager.requestLocationUpdates(PROVIDER, 0, 0, forward, Looper.getMainLooper());
		Location last = getLastLocation();
		if (last != null) {
			m_handler.post(() -> listener.onLocationChanged(last));
		}
	}
}
