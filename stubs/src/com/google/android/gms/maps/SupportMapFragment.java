// Stand-in for Google Play services' SupportMapFragment (not served): an empty view holding a map
// that draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap m_map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	/**
	 * Never null here; the library's getMap gives null until the fragment's map view is ready.
	 */
	public GoogleMap getMap() {
		return m_map;
	}
}
