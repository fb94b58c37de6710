/*
 * Checks decode against three expected points of a fixed encoded string to within 1e-9 degrees.
 * The points cover negative longitudes and the running sum across points.
 */
package com.renlalix.dataservices;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

public class PolyUtilTest {
	@Test
	public void decodesTheFormatsDocumentedExample() {
		List<LatLng> path = PolyUtil.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		double[][] expected = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };
		assertEquals(3, path.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], path.get(i).latitude, 1e-9);
			assertEquals(expected[i][1], path.get(i).longitude, 1e-9);
		}
	}
}
