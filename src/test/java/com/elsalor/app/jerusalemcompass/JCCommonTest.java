/*
 * Checks JCCommon's distance, bearing and choice between fixes under Robolectric, since all of
 * them go through android.location.Location. Each fix is built with only a provider, a time and an
 * accuracy, the fields betterLocation reads.
 */
package com.elsalor.app.jerusalemcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCCommonTest {

	private static final double JERUSALEM_LAT = 31.778180555555554;
	private static final double JERUSALEM_LONG = 35.23527777777778;

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void distanceAndBearingToJerusalem() {
		// One degree of latitude due south: 110.87 km on the WGS84 ellipsoid, heading north.
		assertEquals(110875, JCCommon.distanceBetweenLocations(JERUSALEM_LAT - 1, JERUSALEM_LONG, JERUSALEM_LAT, JERUSALEM_LONG), 50);
		// The tolerance is 0.01 degrees: a point due south has a bearing of exactly north.
		assertEquals(0, JCCommon.angleBetweenLocations(JERUSALEM_LAT - 1, JERUSALEM_LONG, JERUSALEM_LAT, JERUSALEM_LONG), 0.01);
		// From the east the bearing is west, in the compass's [-180, 180] frame.
		assertEquals(-90, JCCommon.angleBetweenLocations(JERUSALEM_LAT, JERUSALEM_LONG + 1, JERUSALEM_LAT, JERUSALEM_LONG), 1);
	}

	@Test
	public void betterLocationFollowsAgeAccuracyAndProvider() {
		String gps = LocationManager.GPS_PROVIDER;
		// All times are relative to 1000000 ms; the current fix is from GPS with 50 m accuracy.
		Location current = fix(gps, 1000000, 50);
		Location candidate = fix(gps, 1000000 + 3 * 60 * 1000, 500);
		assertSame(candidate, JCCommon.betterLocation(null, candidate));
		// Three minutes newer is past the two-minute limit, so even a 500 m fix wins.
		assertSame(candidate, JCCommon.betterLocation(current, candidate));
		candidate = fix(gps, 1000000 - 3 * 60 * 1000, 5);
		// Three minutes older loses, even at 5 m.
		assertSame(current, JCCommon.betterLocation(current, candidate));
		candidate = fix(gps, 1000000 - 1000, 20);
		// One second older but 30 m more accurate: a negative accuracy delta wins.
		assertSame(candidate, JCCommon.betterLocation(current, candidate));
		candidate = fix(gps, 1000000 + 1000, 100);
		// One second newer, same provider, 50 m worse: within the 200 m allowance.
		assertSame(candidate, JCCommon.betterLocation(current, candidate));
		candidate = fix(LocationManager.NETWORK_PROVIDER, 1000000 + 1000, 100);
		// The same fix from another provider gets no allowance, so current stays.
		assertSame(current, JCCommon.betterLocation(current, candidate));
	}
}
