/*
 * Turns a location into one line of address text off the main thread, then hands any result back
 * to the activity on the main thread. Only the first Location passed to execute is used. A failed
 * lookup or an empty answer yields null, which onPostExecute ignores.
 */
package com.elsalor.app.jerusalemcompass;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks a location's address up in the background and hands it to the activity.
 */
public class GetAddressTask extends AsyncTask<Location, Void, String> {

	private final JerusalemCompassMainActivity activity;

	public GetAddressTask(JerusalemCompassMainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Location... locations) {
		// execute must be given at least one location, or locations[0] throws.
		Location location = locations[0];
		Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
		} catch (IOException e) {
			activity.log("Address lookup failed: " + e.getMessage());
			return null;
		}
		if (addresses == null || addresses.isEmpty())
			return null;

		Address address = addresses.get(0);
		StringBuilder text = new StringBuilder();
		// getMaxAddressLineIndex is the last index, hence <=. Lines are joined with a comma and a
		// space, e.g. 'Main Street 1' and 'Be'er Sheva' give 'Main Street 1, Be'er Sheva'. An
		// address with no lines returns -1, which gives an empty string.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0)
				text.append(", ");
			text.append(address.getAddressLine(i));
		}
		return text.toString();
	}

	@Override
	protected void onPostExecute(String address) {
		// No result leaves the address as it was.
		if (address != null)
			activity.setAddress(address);
	}
}
