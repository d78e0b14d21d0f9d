/*
 * Base for the tab screens: the activity pushes accuracy, compass and location updates through the
 * three abstract methods. Each fragment registers itself as the active one on resume and
 * unregisters on pause, so only a resumed fragment receives updates.
 */
package com.elsalor.app.jerusalemcompass;

import android.location.Location;
import android.support.v4.app.Fragment;

/**
 * A tab's screen. While it shows, it is registered with the activity, whose GUI timer then updates
 * it once it is {@link #ready()}.
 */
public abstract class JCFragment extends Fragment {

	/**
	 * @param quality
	 *            0 not accurate, 1 medium accuracy, 2 highest accuracy
	 */
	public abstract void updateAccuracyIndication(int quality);

	public abstract void updateCompass();

	public abstract void updateLocation(Location location, boolean fresh);

	/**
	 * @return Whether the views exist, so that updates can be shown
	 */
	public boolean ready() {
		// Before onCreateView and after the view is destroyed, getView() is null, so an update
		// then would hit views that were never set.
		return getView() != null;
	}

	protected JerusalemCompassMainActivity getJCActivity() {
		// The cast is unchecked: hosting a JCFragment in any other activity throws
		// ClassCastException.
		return (JerusalemCompassMainActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		getJCActivity().setActiveFragment(this);
	}

	@Override
	public void onPause() {
		getJCActivity().removeActiveFragment(this);
		super.onPause();
	}
}
