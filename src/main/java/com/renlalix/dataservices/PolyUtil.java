/*
 * Turns an encoded polyline string into LatLng points by adding each decoded difference to a
 * running latitude/longitude pair.
 */
package com.renlalix.dataservices;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes Google's encoded polyline format: each point is the difference from the one before, in
 * 1e-5 degrees, latitude first, each number sent in 5-bit chunks offset by 63.
 */
public class PolyUtil {
	public static List<LatLng> decode(String encoded) {
		List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int[] point = new int[2];
		while (index < encoded.length()) {
			for (int k = 0; k < 2; k++) {
				int result = 0;
				int shift = 0;
				int b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// A set low bit means negative: result 3 gives ~1 = -2, and result 4 gives 2.
				point[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			path.add(new LatLng(point[0] * 1e-5, point[1] * 1e-5));
		}
		return path;
	}
}
