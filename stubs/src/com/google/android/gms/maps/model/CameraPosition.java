// Stand-in for Google Play services' CameraPosition (not served).
package com.google.android.gms.maps.model;

public class CameraPosition {
	public LatLng target;
	public float zoom;

	public static class Builder {
		private final CameraPosition m_position = new CameraPosition();

		public Builder target(LatLng target) {
			m_position.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			m_position.zoom = zoom;
			return this;
		}

		/**
		 * Hands out its one object, which later setter calls still change; the library's positions
		 * are immutable.
		 */
		public CameraPosition build() {
			return m_position;
		}
	}
}
