/*
 * Blocks the app behind a license dialog whose acceptance is stored once as a boolean preference,
 * so later launches skip the dialog. The dialog's buttons either save the flag and call the
 * activity back, or finish the activity.
 */
package com.elsalor.app.jerusalemcompass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * The EULA, shown before anything starts. Its acceptance is kept in the default preferences.
 */
public class JCEula {

	/**
	 * Preference key; renaming it would make earlier acceptances look missing, and the EULA would
	 * show again.
	 */
	private static final String PREF_EULA_ACCEPTED = "PREF_EULA_ACCEPTED";

	private final JerusalemCompassMainActivity activity;

	public JCEula(JerusalemCompassMainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the EULA unless it was accepted before. Accepting it calls back
	 * {@link JerusalemCompassMainActivity#eulaAccepted()}, declining it closes the app.
	 */
	public void show() {
		if (eulaAccepted())
			return;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(R.string.eula_title);
		alertDialogBuilder.setMessage(R.string.eula_text);
		// Not cancelable, so back or an outside tap can't close it; the two buttons are the only
		// ways out.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.eula_accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The flag is saved before the activity's callback, so anything that
						// callback starts already finds the EULA accepted.
						activity.saveBooleanPreference(PREF_EULA_ACCEPTED, true);
						dialog.dismiss();
						activity.eulaAccepted();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.eula_decline,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						activity.finish();
					}
				});
		alertDialogBuilder.create().show();
	}

	public boolean eulaAccepted() {
		// The default is false, so a fresh install or cleared app data shows the EULA.
		return PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean(PREF_EULA_ACCEPTED, false);
	}
}
