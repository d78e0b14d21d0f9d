/*
 * Shows, in the compass tab, a pointer turned toward Jerusalem, a colored accuracy text and
 * whether the location is live, last known or absent. onCreateView must run before any update,
 * since the update methods write into the views it looks up. Each update reads its values from the
 * activity at that moment and keeps none of them here.
 */
package com.elsalor.app.jerusalemcompass;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The compass tab: a pointer toward Jerusalem, the sensors' accuracy and the location's state.
 */
public class CompassFragment extends JCFragment {

	/** Indexed by the sensors' quality: 0 not accurate, 1 medium, 2 high. */
	private static final int[] ACCURACY_TEXTS = { R.string.accuracy_low,
			R.string.accuracy_medium, R.string.accuracy_high };
	/**
	 * Parallel to ACCURACY_TEXTS: the same quality index picks both the text and its color, so
	 * both arrays must keep three entries in the same order.
	 */
	private static final int[] ACCURACY_COLORS = { R.color.accuracy_low,
			R.color.accuracy_medium, R.color.accuracy_high };

	private ImageView pointer;
	private TextView accuracyIndication;
	private TextView locationState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_compass, container, false);
		pointer = (ImageView) view.findViewById(R.id.compass_pointer);
		accuracyIndication = (TextView) view.findViewById(R.id.accuracy_indication);
		locationState = (TextView) view.findViewById(R.id.location_state);
		return view;
	}

	@Override
	public void updateAccuracyIndication(int quality) {
		// quality is used as an index without a check, so it must be 0, 1 or 2, or the lookup
		// throws ArrayIndexOutOfBoundsException.
		accuracyIndication.setText(ACCURACY_TEXTS[quality]);
		accuracyIndication.setTextColor(ContextCompat.getColor(getActivity(),
				ACCURACY_COLORS[quality]));
	}

	@Override
	public void updateCompass() {
		// Example: standing due south of Jerusalem (bearing 0) with the phone's top toward east
		// (azimuth 90), the pointer turns by 0 - 90 = -90 degrees.
		JerusalemCompassMainActivity activity = getJCActivity();
		// Both angles are measured from north, so their difference turns the pointer from the
		// phone's heading toward Jerusalem.
		ViewCompat.setRotation(pointer, activity.getAzimuthToJerusalem() - activity.getAzimuth());
	}

	@Override
	public void updateLocation(Location location, boolean fresh) {
		// Null means there is no location at all; otherwise fresh chooses between the live text
		// and the last-known text.
		if (location == null)
			locationState.setText(R.string.location_none);
		else
			locationState.setText(fresh ? R.string.location_live : R.string.location_last_known);
	}
}
