// Stand-in for Google Play services' CameraUpdateFactory (not served): a camera update is the
// position it moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
	public static CameraPosition newCameraPosition(CameraPosition cameraPosition) {
		return cameraPosition;
	}
}
