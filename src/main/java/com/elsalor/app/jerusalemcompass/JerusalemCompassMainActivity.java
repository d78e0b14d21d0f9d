/*
 * Points a compass toward Jerusalem. It turns accelerometer and magnetometer readings into the
 * device azimuth, and it turns the best known location into a bearing and distance to fixed
 * Jerusalem coordinates. onCreate builds the two tabs and the ad banner and looks up the sensor
 * and location services. onResume starts the GUI timer, the sensor listeners and the location
 * listeners, but only after initialization and EULA acceptance; onPause stops them all. Sensor and
 * location callbacks write shared fields. A background timer posts updateGUI to the UI thread, and
 * updateGUI hands accuracy, compass and location to every ready fragment registered through
 * setActiveFragment.
 */
package com.elsalor.app.jerusalemcompass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JerusalemCompassMainActivity extends ActionBarActivity {

	/**
	 * Used as the tag for every log call in this class.
	 */
	private final static String CLASS_NAME = JerusalemCompassMainActivity.class
			.getSimpleName();

	/**
	 * detachAllFragments looks fragments up by these tags and TabListener adds them under the same
	 * tags, so the two uses must keep matching.
	 */
	private static final String FRAG_TAG_COMPASS = "FRAG_TAG_COMPASS";
	private static final String FRAG_TAG_DETAILS = "FRAG_TAG_DETAILS";

	/**
	 * Period of the GUI timer in milliseconds: 100 ms gives ten refreshes per second.
	 */
	private static final int REFRESH_RATE = 100;

	private Timer guiUpdateTimer;

	private static final String GUI_UPDATE_TIMER = "GUI_UPDATE_TIMER";

	/**
	 * Latest raw sensor vectors, overwritten in place by onSensorChanged; updateAzimuth needs both
	 * to build a rotation matrix.
	 */
	private float[] accValues = new float[3];
	private float[] magValues = new float[3];

	/**
	 * Minimum time between location updates passed to requestLocationUpdates: 1000 * 60 * 2 =
	 * 120000 ms.
	 */
	private int locationUpdateRate = 1000 * 60 * 2; // 2 minutes

	/**
	 * Each provider has its own listener so that both can be removed by
	 * unregisterLocationListeners; both report fixes with fresh=true.
	 */
	private JCLocationListener locationListenerGPS = new JCLocationListener();
	
	private JCLocationListener locationListenerNet = new JCLocationListener();

	private boolean eulaAccepted;

	private SensorManager sensorManager;

	private LocationManager locationManager;

	private String address;

	/**
	 * Both start at 0, which equals SensorManager.SENSOR_STATUS_UNRELIABLE, so getSensorsQuality
	 * reports 0 until onAccuracyChanged delivers a better status.
	 */
	private Integer accuracyMag = 0;
	private Integer accuracyAcc = 0;

	/**
	 * Target coordinates in decimal degrees, used for both the bearing and the distance.
	 */
	private final static double JERUSALEM_LAT = 31.778180555555554;
	private final static double JERUSALEM_LONG = 35.23527777777778;

	/**
	 * The persisted preference key is the string value, not the constant's name; changing the
	 * string makes every stored "don't show" choice be read as false.
	 */
	private static final String PREF_IGNORE_BOTH_LOC_SERVICES_POPUP = "PREF_POPUP_ACTIVATE_BOTH_LOC_SERVICES";

	private AdView adViewBottom;

	private PopupWindow popupInfo;

	/**
	 * Set once the tabs and ad are set up; onResume does nothing while it is false.
	 */
	private boolean initialized = false;

	private boolean loaded;

	/**
	 * Keyed by the fragment's simple class name, so it holds at most one fragment per class;
	 * updateGUI iterates its values.
	 */
	private Map<String, JCFragment> activeFragments = new HashMap<String, JCFragment>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jerusalem_compass_main);

		// Init EULA
		JCEula jcEula = new JCEula(this);
		jcEula.show();
		// When this is false, onResume skips resume(), and only eulaAccepted() later sets the flag
		// and starts the updates.
		eulaAccepted = jcEula.eulaAccepted();
		// End Init EULA

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// init action bar
		ActionBar actionBar = getSupportActionBar();
		// Old tabs are removed and fragments the FragmentManager already holds under the two tags
		// are detached before new tab listeners are created, so the new listeners add their own
		// fragment instances.
		actionBar.removeAllTabs();
		detachAllFragments();

		// Drops fragment references from any earlier setup; fragments are added back through
		// setActiveFragment.
		activeFragments.clear();

		// Tell the ActionBar we want to use Tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// initiate Compass tab
		ActionBar.Tab tab = actionBar
				.newTab()
				.setText(R.string.tab_compass)
				.setTabListener(
						new TabListener<CompassFragment>(this,
								FRAG_TAG_COMPASS, CompassFragment.class));

		actionBar.addTab(tab);

		// initiate Details tab
		tab = actionBar
				.newTab()
				.setText(R.string.tab_details)
				.setTabListener(
						new TabListener<DetailsFragment>(this,
								FRAG_TAG_DETAILS, DetailsFragment.class));
		actionBar.addTab(tab);

		// initiate banner ad
		adViewBottom = (AdView) findViewById(R.id.adView1);
		// The emulator and the listed device receive test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
				.build();
		adViewBottom.loadAd(adRequest);
		// setLayerType exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adViewBottom.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		initialized = true;

		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

		// fatalError only shows a dialog, so onCreate returns normally; the code suffix 2.1 or 2.2
		// tells which service was missing.
		if (sensorManager == null)
			fatalError(R.string.error_sensors_unavailable, "2.1");
		else {
			locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);

			if (locationManager == null)
				fatalError(R.string.error_sensors_unavailable, "2.2");
		}

	}

	/**
	 * Detaches both tagged fragments in a single transaction; a tag with no fragment is skipped by
	 * detachFragment.
	 */
	private void detachAllFragments() {
		FragmentManager fragManager = this.getSupportFragmentManager();
		FragmentTransaction fragTx = fragManager.beginTransaction();

		detachFragment(fragManager, fragTx, FRAG_TAG_COMPASS);
		detachFragment(fragManager, fragTx, FRAG_TAG_DETAILS);

		fragTx.commit();

	}

	private void detachFragment(FragmentManager fragManager,
			FragmentTransaction fragTx, String tag) {
		Fragment fragment = fragManager.findFragmentByTag(tag);
		if (fragment != null) {
			fragTx.detach(fragment);
		}
	}

	/**
	 * Each active fragment updates its compass image
	 */
	private Timer scheduleGuiUpdateTimer() {

		// java.util.Timer runs its tasks on its own background thread, not the UI thread.
		Timer timer = new Timer(GUI_UPDATE_TIMER);

		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// updateGUI only posts a Runnable, so the timer thread itself never touches views.
				updateGUI();
			}

		};

		// Starts with no delay and runs every REFRESH_RATE ms at a fixed rate, so late runs are
		// followed by catch-up runs.
		timer.scheduleAtFixedRate(task, 0, REFRESH_RATE);

		return timer;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!initialized) {
			Log.i(CLASS_NAME,"Initialization process wasn't completed, cannot execute onResume");
			return;
		}

		// resume() is reached from here only when the EULA was accepted before this resume;
		// otherwise eulaAccepted() starts it later.
		if (eulaAccepted == true) {
			resume();
		} else {
			Log.i(CLASS_NAME,
					"EULA wasn't accepted yet, cannot execute onResume");
		}
	}

	private void resume() {
		// A new timer is made on each resume; onPause cancels the previous one, so normally only
		// one timer runs.
		guiUpdateTimer = scheduleGuiUpdateTimer();
		registerSensors();
		registerLocationListener();
		adViewBottom.resume();
	}

	@Override
	protected void onPause() {
		// Listeners and the timer are stopped before super.onPause so no callbacks keep updating
		// fields while the activity is paused.
		adViewBottom.pause();
		unregisterSensors();
		unregisterLocationListeners();
		if (guiUpdateTimer != null) {
			guiUpdateTimer.cancel();
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.jerusalem_compass_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, including ones not handled here, returns true.
		switch (item.getItemId()) {
		case R.id.menu_share:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getText(R.string.check_out));
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					getResources().getText(R.string.url_in_google_play));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources()
					.getText(R.string.share_with)));
			break;
		case R.id.menu_contact_us:
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// Builds a mailto URI from the address stored in resources, so any installed mail app
			// can handle the view intent.
			Uri data = Uri.parse("mailto:"
					+ getResources().getText(R.string.contact_us_email));
			intent.setData(data);
			startActivity(Intent.createChooser(intent,
					getResources().getText(R.string.contact_us_via)));
			break;
		}

		return true;
	}

	private void registerLocationListener() {
		
		// Removing both listeners first keeps repeated calls (from resume and from provider
		// enable/disable callbacks) from stacking registrations.
		unregisterLocationListeners();
		
		// Seeds the location from each provider's last known fix with fresh=false, so it can be
		// shown at once without marking it fresh or starting an address lookup.
		updateCurrentLocation(
				locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
				false);

		updateCurrentLocation(
				locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
				false);

		boolean gpsEnabled = false;
		boolean netEnabled = false;
		
		if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Updates arrive no more often than every locationUpdateRate ms and 500 m of movement.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, locationUpdateRate, 500, locationListenerGPS);
			gpsEnabled = true;
		}
		
		if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, locationUpdateRate, 500, locationListenerNet);
			netEnabled = true;
		}
			
		// No provider enabled gives a blocking dialog; exactly one enabled gives an optional hint
		// unless the user chose not to see it again.
		if( !gpsEnabled && !netEnabled ){
			showNoLocationServiceDialog();
		} else if( !gpsEnabled || !netEnabled ) {
			// show activate both loc services popup
			boolean dontShowPopup = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_IGNORE_BOTH_LOC_SERVICES_POPUP, false);
			if( !dontShowPopup ){
				showOnlyOneLocationServiceActiveDialog();
			}
		}
	}

	private void unregisterLocationListeners() {
		locationManager.removeUpdates(locationListenerGPS);
		locationManager.removeUpdates(locationListenerNet);
		log("unregister location listeners");
	}

	/**
	 * Accelerometer is checked before the magnetometer (codes 1.1 and 1.2); the listener is
	 * registered only when both exist, at game rate.
	 */
	private void registerSensors() {
		Sensor accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null)
			fatalError(R.string.error_sensors_unavailable, "1.1");
		else {
			Sensor magField = sensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magField == null)
				fatalError(R.string.error_sensors_unavailable, "1.2");
			else {
				sensorManager.registerListener(sensorEventListener,
						accelerometer, SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(sensorEventListener, magField,
						SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	/**
	 * Without a sensor argument this unregisters the listener from every sensor it was registered
	 * for.
	 */
	private void unregisterSensors() {
		sensorManager.unregisterListener(sensorEventListener);
	}

	/**
	 * The azimuth of compass's direction (from where this app is looking toward
	 * the magnetic north pole), expressed in degrees [-180, 180].</br>
	 */

	private float azimuth;
	/**
	 * Bearing from currentLocation to Jerusalem in degrees from JCCommon; it keeps its last value
	 * while no location is known.
	 */
	private float azimuthToJerusalem;
	private Location currentLocation;
	/**
	 * Set to true by the first fresh fix that leaves a non-null location and never cleared in this
	 * class; fragments receive it along with currentLocation.
	 */
	private boolean currentLocationFresh;

	/**
	 * Reused on every sensor event instead of allocating new arrays.
	 */
	float[] orientValues = new float[3];
	float[] orientNewR = new float[9];

	/**
	 * Updates the current azimuth
	 */
	private void updateAzimuth() {

		// getRotationMatrix returns false when it cannot build a matrix from the two vectors;
		// azimuth then keeps its previous value.
		boolean computed = SensorManager.getRotationMatrix(orientNewR, null,
				accValues, magValues);
		if (computed) {
			SensorManager.getOrientation(orientNewR, orientValues);
			// orientValues[0] is the azimuth in radians in [-π, π]; for example 1.5708 becomes 90
			// degrees.
			azimuth = (float) Math.toDegrees(orientValues[0]);
			// The bearing to Jerusalem is recomputed on each successful sensor update, picking up
			// any location change.
			updateAzimuthToJerusalem();
		}

	}

	/**
	 * Distance in meters
	 * 
	 * @return A negative number is returned when distance cannot be measure at
	 *         the current point in time.
	 */
	public int distanceFromJerusalem() {

		// Returns -1 until a location exists; otherwise JCCommon computes the distance from the
		// current fix to Jerusalem.
		return currentLocation == null ? -1 : JCCommon.distanceBetweenLocations(currentLocation.getLatitude(),
				currentLocation.getLongitude(), JERUSALEM_LAT, JERUSALEM_LONG);

	}

	/**
	 * Updates the current azimuth to Jerusalem if it's possible. <br>
	 * If not possible the current azimuth to Jerusalem is left unchanged.
	 */
	private void updateAzimuthToJerusalem() {
		if (currentLocation != null) {
			azimuthToJerusalem = (float) JCCommon.angleBetweenLocations(
					currentLocation.getLatitude(),
					currentLocation.getLongitude(), JERUSALEM_LAT,
					JERUSALEM_LONG);
		}
	}

	/**
	 * Merges a new fix with the current one through JCCommon.betterLocation. A fresh fix also
	 * marks the location fresh, and it starts a background address lookup when the chosen location
	 * changed and a Geocoder is present.
	 */
	public void updateCurrentLocation(Location newLocation, boolean fresh) {
		
		boolean changed = false;

		if (newLocation != null) {
			
			Location better = JCCommon.betterLocation(currentLocation, newLocation);
			// Reference comparison: changed is true only when betterLocation returned something
			// other than the current object, for example the first fix when currentLocation is
			// still null.
			if( better != currentLocation ){
				changed = true;
			}
			
			currentLocation = better;

			if (currentLocation != null && fresh) {
				currentLocationFresh = true;
				if (changed && Geocoder.isPresent()) {

					try {
						Class.forName("android.os.AsyncTask");
					} catch (Throwable e) {
						// no AsyncTask class, doing nothing
					}

					// Any Throwable from creating or running the address task is swallowed, so a
					// failed lookup never interrupts the location update.
					try {
						GetAddressTask task = new GetAddressTask(this);
						task.execute(newLocation);
					} catch (Throwable e) {
						// No AsyncTaskClass or something else went wrong,
						// doing
						// nothing
					}
				}
			}
		}
	}

	/**
	 * Called on the timer thread. The Runnable runs on the UI thread, where each fragment that is
	 * non-null and reports ready() gets the accuracy level, a compass refresh and the current
	 * location with its fresh flag.
	 */
	private void updateGUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				for (JCFragment activeFragment : activeFragments.values()) {
					if (activeFragment != null && activeFragment.ready()) {
						activeFragment
								.updateAccuracyIndication(getSensorsQuality());
						activeFragment.updateCompass();
						activeFragment.updateLocation(currentLocation,
								currentLocationFresh);
					}
				}

			}
		});
	}

	private final SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Records the status per sensor type; getSensorsQuality reads these on each GUI tick.
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				accuracyAcc = Integer.valueOf(accuracy);
			else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				accuracyMag = Integer.valueOf(accuracy);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Values are copied into the long-lived array element by element because
				// updateAzimuth reads them after this callback.
				accValues[0] = event.values[0];
				accValues[1] = event.values[1];
				accValues[2] = event.values[2];

				if (accuracyAcc == null)
					accuracyAcc = Integer.valueOf(event.accuracy);
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

				magValues[0] = event.values[0];
				magValues[1] = event.values[1];
				magValues[2] = event.values[2];

				if (accuracyMag == null)
					accuracyMag = Integer.valueOf(event.accuracy);
			}
			// Runs after every event from either sensor, using the latest reading of the other
			// sensor.
			updateAzimuth();
		}

	};

	/**
	 * Checks whether any sensor is inaccurate
	 * 
	 * @return Weather any sensor is inaccurate
	 */
	private boolean anySensorInaccurate() {
		// True when either known status is UNRELIABLE or ACCURACY_LOW; a null status counts as not
		// inaccurate.
		return (accuracyAcc != null &&
				(accuracyAcc.intValue() == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracyAcc
				.intValue() == SensorManager.SENSOR_STATUS_ACCURACY_LOW)) || (accuracyMag != null &&
						(accuracyMag.intValue() == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracyMag
						.intValue() == SensorManager.SENSOR_STATUS_ACCURACY_LOW));
	}

	/**
	 * Qualitifes sensors as follows:<br>
	 * <ul>
	 * <li/><b>0</b> not accurate
	 * <li/><b>1</b> medium accuracy
	 * <li/><b>2</b> highest accuracy
	 * </ul>
	 * 
	 * @return Return a number representing the quality of compass sensors
	 */
	private int getSensorsQuality() {

		// Starts at 2, drops to 0 if any sensor is inaccurate, otherwise to 1 if either is MEDIUM;
		// for example an accelerometer at HIGH with a magnetometer at MEDIUM gives 1.
		int quality = 2;

		if (anySensorInaccurate())
			quality = 0;
		else if (accuracyAcc.intValue() == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
				|| accuracyMag.intValue() == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
			quality = 1;
		}

		return quality;
	}
	
	/**
	 * Not cancelable, so the user must choose exit, which finishes the activity, or settings;
	 * after returning from settings, onResume runs registerLocationListener and checks again.
	 */
	private void showNoLocationServiceDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.no_location_services));
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton(R.string.error_exit_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		alertDialogBuilder.setPositiveButton(R.string.settings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivityForResult(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showOnlyOneLocationServiceActiveDialog(){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		View dialogView = View.inflate(this, R.layout.dialog_activate_loc_services, null);
		
		// Read when either button is clicked, so the "don't show" choice is saved whichever button
		// is pressed.
		final CheckBox checkBoxDontShow = (CheckBox) dialogView.findViewById(R.id.checkbox_dont_show);
		
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.both_location_services_recommended));
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton(R.string.not_now,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// An unchecked box writes false, so the hint is shown again on the next
						// check.
						saveBooleanPreference(PREF_IGNORE_BOTH_LOC_SERVICES_POPUP, checkBoxDontShow.isChecked());
						dialog.dismiss();
					}
				});
		alertDialogBuilder.setPositiveButton(R.string.settings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						saveBooleanPreference(PREF_IGNORE_BOTH_LOC_SERVICES_POPUP, checkBoxDontShow.isChecked());
						// intent to open location settings
						startActivityForResult(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * commit writes synchronously, so the value is stored before the dialog is dismissed.
	 */
	void saveBooleanPreference(String pref, boolean val) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(pref, val);
		editor.commit();
	}
	
	/**
	 * Appends the code directly to the message text and offers only an exit button, which finishes
	 * the activity.
	 */
	private void fatalError(int errorMessage, String code) {

		String msg = getString(errorMessage);
		if (code != null)
			msg = msg + code;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set dialog message
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.error_exit_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, close
						// current activity
						finish();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Creates its fragment lazily on the first selection and afterwards only attaches and detaches
	 * that same instance, so the fragment object survives switching tabs.
	 */
	public static class TabListener<T extends JCFragment> implements
			ActionBar.TabListener {

		private JCFragment fragment;
		private final String mTag;
		private final Class<T> mClass;
		/** The activity that hosts the Tabs. */
		private final JerusalemCompassMainActivity jcActivity;

		/**
		 * Constructor used each time a new tab is created.
		 * 
		 * @param activity
		 *            The host Activity, used to instantiate the fragment
		 * @param tag
		 *            The identifier tag for the fragment
		 * @param clz
		 *            The fragment's Class, used to instantiate the fragment
		 */
		public TabListener(JerusalemCompassMainActivity activity, String tag,
				Class<T> clz) {
			jcActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				// Fragment.instantiate creates the class by name, which needs a public no-argument
				// constructor.
				fragment = (JCFragment) Fragment.instantiate(jcActivity,
						mClass.getName());
				// Added under mTag into main_frame, which is how detachAllFragments finds it
				// again.
				ft.add(R.id.main_frame, fragment, mTag);
			} else {
				ft.attach(fragment);
			}

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				// Detaching removes the fragment's view but keeps the instance for the next
				// onTabSelected.
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// ignore
		}

	}

	@Override
	public void onBackPressed() {
		Log.i(CLASS_NAME, "BACK PRESSED");

		// Back first closes the info popup when it is showing; otherwise it performs the normal
		// back action.
		if (popupInfo != null && popupInfo.isShowing()) {
			popupInfo.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A second fragment of the same class replaces the first in the map, since the key is the
	 * simple class name.
	 */
	public void setActiveFragment(JCFragment jcFragment) {
		if (jcFragment != null) {
			activeFragments.put(jcFragment.getClass().getSimpleName(),
					jcFragment);
		}
	}

	public void removeActiveFragment(JCFragment jcFragment) {
		if (jcFragment != null) {
			activeFragments.remove(jcFragment.getClass().getSimpleName());
		}
	}

	public float getAzimuth() {
		return azimuth;
	}

	public float getAzimuthToJerusalem() {
		return azimuthToJerusalem;
	}

	public void log(String msg) {
		Log.d(CLASS_NAME, String.valueOf(msg));
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}
	
	/**
	 * Location fixes arrive here as fresh, and a provider being enabled or disabled reruns the
	 * whole registration, including the provider dialogs.
	 */
	private class JCLocationListener implements LocationListener {
		
		@Override
		public void onLocationChanged(Location location) {
			updateCurrentLocation(location, true);
		}

		@Override
		public void onProviderDisabled(String provider) {
			registerLocationListener();
		}

		@Override
		public void onProviderEnabled(String provider) {
			registerLocationListener();			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	}

	/**
	 * Sets the flag and starts the timer, sensors, location listeners and ad right away, just as
	 * onResume does once the flag is true.
	 */
	public void eulaAccepted() {
		eulaAccepted = true;
		resume();
	}

}
