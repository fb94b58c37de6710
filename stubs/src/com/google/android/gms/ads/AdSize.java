// Stand-in for Google Play services' AdSize (not served; no ad service here).
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Carries no size here; the library's BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
