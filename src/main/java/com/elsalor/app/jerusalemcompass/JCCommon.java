/*
 * Static helpers for the distance and bearing between two points, and for keeping the better of
 * two location fixes. Distance and bearing both come from Location.distanceBetween, which puts the
 * distance in results[0] and the initial bearing in results[1].
 */
package com.elsalor.app.jerusalemcompass;

import android.location.Location;
import android.text.TextUtils;

/**
 * Distance, bearing and the choice between two location fixes.
 */
public class JCCommon {

	/**
	 * Fixes more than this many milliseconds apart are judged by age alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Meters of extra accuracy radius that a newer fix from the same provider may have and still
	 * win.
	 */
	private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;

	/**
	 * @return The distance between the two points in meters
	 */
	public static int distanceBetweenLocations(double lat1, double lon1,
			double lat2, double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return Math.round(results[0]);
	}

	/**
	 * @return The initial bearing from the first point to the second, in degrees east of north,
	 *         within [-180, 180]
	 */
	public static double angleBetweenLocations(double lat1, double lon1,
			double lat2, double lon2) {
		// distanceBetween writes the bearing only when the array has room for it, hence length 2;
		// results[0] holds the distance, which is not used here.
		float[] results = new float[2];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[1];
	}

	/**
	 * Chooses the better of two fixes: a much newer one wins, a much older one loses, otherwise
	 * the more accurate one, or the newer one unless it is less accurate (much less accurate when
	 * both come from the same provider).
	 * 
	 * @return current or candidate, never another object
	 */
	public static Location betterLocation(Location current, Location candidate) {
		// candidate must not be null when current is not, since its getters are called below.
		if (current == null)
			return candidate;

		// Times are in milliseconds; e.g. a candidate three minutes newer gives 180000 > 120000
		// and wins at once, whatever its accuracy.
		long timeDelta = candidate.getTime() - current.getTime();
		if (timeDelta > TWO_MINUTES)
			return candidate;
		if (timeDelta < -TWO_MINUTES)
			return current;
		boolean newer = timeDelta > 0;

		// Accuracy is a radius, so a negative delta means the candidate is more accurate; it then
		// wins whether it is newer or older.
		float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
		boolean sameProvider = TextUtils.equals(candidate.getProvider(),
				current.getProvider());

		if (accuracyDelta < 0)
			return candidate;
		if (newer && accuracyDelta == 0)
			return candidate;
		// Example: both from GPS, the candidate 1 s newer with accuracy 100 against 50: the delta
		// is 50 <= 200, so the candidate wins. The same fix from the network provider falls
		// through to current.
		if (newer && sameProvider && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE)
			return candidate;
		return current;
	}
}
