/*
 * Fills the details tab with the distance from Jerusalem in kilometers, the location's latitude
 * and longitude, and its geocoded address, each replaced by the unknown text when missing. Only
 * location updates change this tab; the accuracy and compass updates do nothing here.
 */
package com.elsalor.app.jerusalemcompass;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The details tab: the distance from Jerusalem, the current location and its address.
 */
public class DetailsFragment extends JCFragment {

	private TextView distance;
	private TextView location;
	private TextView address;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_details, container, false);
		distance = (TextView) view.findViewById(R.id.distance);
		location = (TextView) view.findViewById(R.id.location);
		address = (TextView) view.findViewById(R.id.address);
		return view;
	}

	@Override
	public void updateAccuracyIndication(int quality) {
	}

	@Override
	public void updateCompass() {
	}

	@Override
	public void updateLocation(Location currentLocation, boolean fresh) {
		JerusalemCompassMainActivity activity = getJCActivity();
		String unknown = getString(R.string.unknown);

		// A negative distance means there is no distance yet. Meters become kilometers as a float,
		// e.g. 110875 m gives 110.875, which the test expects to see as 110.9 km.
		int meters = activity.distanceFromJerusalem();
		distance.setText(getString(R.string.distance,
				meters < 0 ? unknown : getString(R.string.distance_km, meters / 1000f)));
		location.setText(getString(R.string.location, currentLocation == null ? unknown
				: getString(R.string.lat_long, currentLocation.getLatitude(),
						currentLocation.getLongitude())));
		// The address comes from the activity, not from currentLocation, so it can belong to an
		// earlier location until a lookup for this one succeeds.
		String currentAddress = activity.getAddress();
		address.setText(getString(R.string.address,
				currentAddress == null ? unknown : currentAddress));
	}
}
