/*
 * Drives the whole activity through Robolectric. Sensors and location providers are faked through
 * shadows, dialogs are clicked through ShadowAlertDialog, and the main looper is idled by hand, so
 * posted work runs only where a test idles it. Each test first calls launch, which sets up the
 * shadows before the activity is built. Location fixes and sensor events are then pushed into the
 * shadows, and the GUI timer's updates are awaited with a real sleep before the fragments are
 * read. After each test the activity is paused to stop that timer.
 */
package com.elsalor.app.jerusalemcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class JerusalemCompassMainActivityTest {

	/** Due south of Jerusalem by one degree: the bearing to it is 0 and the distance 110.9 km. */
	private static final double SOUTH_LAT = 30.778180555555554;
	private static final double SOUTH_LONG = 35.23527777777778;

	private ActivityController<JerusalemCompassMainActivity> controller;
	private JerusalemCompassMainActivity activity;
	/**
	 * Shadows of the application's system services, used to add sensors, enable providers, inspect
	 * registered listeners and inject events.
	 */
	private ShadowSensorManager sensors;
	private ShadowLocationManager locations;
	/**
	 * Sensor objects made by ShadowSensor; events and accuracy changes in the tests are addressed
	 * to these same instances.
	 */
	private Sensor accelerometer;
	private Sensor magnetometer;

	/** Launches the app as a phone with GPS and network location would, up to the EULA. */
	private void launch(boolean withAccelerometer) {
		Context application = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Leaving the accelerometer out lets missingAccelerometerIsFatal start with only a
		// magnetometer.
		if (withAccelerometer)
			sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
		// Both providers start enabled, so no location-service dialog appears unless a test turns
		// one off.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Preferences persist between launches within one test, so a later launch after acceptance
		// shows no new EULA.
		controller = Robolectric.buildActivity(JerusalemCompassMainActivity.class).setup();
		activity = controller.get();
	}

	private void launchAndAcceptEula() {
		launch(true);
		click(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Clicks a button of the most recent dialog and idles the main looper, so whatever the click
	 * posts has run. The dialog is returned so its message can be checked after it has closed.
	 */
	private AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the GUI timer to post its next update, then runs it. */
	private static void guiTick() throws InterruptedException {
		// A real sleep, because the timer runs on its own thread; the wait must outlast one timer
		// period, or nothing has been posted yet.
		Thread.sleep(250);
		idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private void deliverGpsFix(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		// Elapsed realtime is set to the same instant in nanoseconds, e.g. 600000 ms becomes
		// 600000000000 ns.
		location.setElapsedRealtimeNanos(time * 1000000L);
		// The shadow hands the location to the registered listeners; the idle that follows runs
		// whatever they post, such as the address task's result.
		locations.simulateLocation(location);
		idle();
	}

	@After
	public void pause() {
		// Stops the GUI timer's thread.
		if (controller != null)
			controller.pause();
	}

	@Test
	public void startShowsTwoTabsWithTheCompass() {
		launchAndAcceptEula();

		// Two tabs, compass and details, with the compass shown first.
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof CompassFragment);
	}

	@Test
	public void eulaMustBeAcceptedBeforeAnythingStartsAndOnlyOnce() {
		// First launch: no sensor listener is registered while the EULA is open, and declining it
		// finishes the activity.
		launch(true);
		assertTrue(sensors.getListeners().isEmpty());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		// The declined EULA stored nothing, so this launch shows it again; accepting it registers
		// one sensor listener.
		launch(true);
		AlertDialog eula = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.eula_text), message(eula));
		assertEquals(1, sensors.getListeners().size());
		// Pausing unregisters that listener, so the count after the next launch comes only from
		// the new activity.
		controller.pause();

		launch(true);
		// The acceptance was stored, so no new dialog was made, and the sensors start without a
		// click.
		assertSame(eula, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void menuSharesTheAppAndContactsUs() {
		launchAndAcceptEula();

		// clickMenuItem calls the activity's menu handler; getNextStartedActivity returns the
		// started chooser and removes it from the queue.
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_with), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.check_out), share.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertEquals(activity.getString(R.string.url_in_google_play), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// The second chooser wraps an ACTION_VIEW intent with a mailto URI.
		shadowOf(activity).clickMenuItem(R.id.menu_contact_us);
		chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.contact_us_via), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:contact@example.com", mail.getData().toString());
	}

	@Test
	public void locationServiceDialogs() {
		launch(true);
		// Network is turned off after the activity starts but before the EULA is accepted, so the
		// check that follows acceptance finds only GPS.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.both_location_services_recommended), message(hint));
		((CheckBox) hint.findViewById(R.id.checkbox_dont_show)).setChecked(true);
		click(AlertDialog.BUTTON_NEGATIVE);
		controller.pause().resume();
		assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());

		// The last provider turned off re-registers and blocks.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		// Declining the no-service dialog finishes the activity.
		AlertDialog noService = click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.no_location_services), message(noService));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingAccelerometerIsFatal() {
		launch(false);
		click(AlertDialog.BUTTON_POSITIVE);

		// Only the end of the message is compared, not its text.
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).endsWith("1.1"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsListeningResumeStartsAgainAndBackLeaves() {
		launchAndAcceptEula();
		// One sensor listener serves both sensors, and one location listener is registered for
		// each enabled provider, two here.
		assertEquals(1, sensors.getListeners().size());
		assertEquals(2, locations.getLocationUpdateListeners().size());

		controller.pause();
		assertTrue(sensors.getListeners().isEmpty());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		controller.resume();
		assertEquals(1, sensors.getListeners().size());
		assertEquals(2, locations.getLocationUpdateListeners().size());

		// Back finishes the activity rather than switching tabs.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void compassPointsTowardJerusalem() throws InterruptedException {
		launchAndAcceptEula();
		// A location due south of Jerusalem at time 0 makes the bearing 0, so the pointer's
		// rotation is minus the azimuth.
		deliverGpsFix(SOUTH_LAT, SOUTH_LONG, 0);
		SensorEventListener listener = sensors.getListeners().get(0);
		// Accuracy changes go straight to the registered listener, bypassing the shadow; both
		// sensors high should give the high text.
		listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		// Lying flat with its top toward east: the phone's azimuth is 90 degrees.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { -30, 0, -40 }).build());
		// One timer tick pushes the new readings to the compass fragment.
		guiTick();

		CompassFragment compass = (CompassFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		// Bearing 0 minus azimuth 90 gives -90.
		assertEquals(-90f, compass.getView().findViewById(R.id.compass_pointer).getRotation(), 0.01f);
		TextView accuracy = (TextView) compass.getView().findViewById(R.id.accuracy_indication);
		assertEquals(activity.getString(R.string.accuracy_high), accuracy.getText().toString());
		// The location was just delivered, so it shows as live.
		assertEquals(activity.getString(R.string.location_live),
				((TextView) compass.getView().findViewById(R.id.location_state)).getText().toString());

		// One sensor at low accuracy is enough to drop the indication to low in both text and
		// color, although the accelerometer is still high.
		listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		guiTick();
		assertEquals(activity.getString(R.string.accuracy_low), accuracy.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.accuracy_low), accuracy.getCurrentTextColor());
	}

	/** Robolectric's own Geocoder shadow keeps its answers per instance; GetAddressTask makes its own. */
	@Implements(Geocoder.class)
	public static class GeocoderWithOneAddress {
		/**
		 * Static, so the Geocoder that GetAddressTask creates sees the value the test sets; null
		 * makes every lookup throw IOException.
		 */
		static Address address;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			if (address == null)
				throw new IOException("offline");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = GeocoderWithOneAddress.class)
	public void detailsShowDistanceAndGeocodedAddress() throws InterruptedException {
		// AsyncTasks run inline, so GetAddressTask finishes during deliverGpsFix, and the idle
		// there runs its posted result.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		launchAndAcceptEula();
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Main Street 1");
		address.setAddressLine(1, "Be'er Sheva");
		// Set after launch but before the first location, so the first lookup succeeds.
		GeocoderWithOneAddress.address = address;
		// Selects the details tab; the idle lets the fragment transaction commit, so main_frame
		// then holds a DetailsFragment.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		idle();

		deliverGpsFix(SOUTH_LAT, SOUTH_LONG, 0);
		assertEquals("Main Street 1, Be'er Sheva", activity.getAddress());
		// The address is set at once, but the details text waits for the timer's next update.
		guiTick();
		DetailsFragment details = (DetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		// The 110875 m from the test location shows as 110.9 km.
		assertEquals("Distance from Jerusalem: 110.9 km",
				((TextView) details.getView().findViewById(R.id.distance)).getText().toString());
		assertEquals("Address: Main Street 1, Be'er Sheva",
				((TextView) details.getView().findViewById(R.id.address)).getText().toString());

		// A failed lookup for a later fix leaves the address as it was.
		GeocoderWithOneAddress.address = null;
		// Half a degree closer and ten minutes later, so betterLocation takes it by age.
		// distanceFromJerusalem() / 1000 truncates, so about 55400 m gives 55.
		deliverGpsFix(SOUTH_LAT + 0.5, SOUTH_LONG, 1000 * 60 * 10);
		assertEquals(55, activity.distanceFromJerusalem() / 1000);
		// The lookup threw, so the task returned null and the address stayed as it was.
		assertEquals("Main Street 1, Be'er Sheva", activity.getAddress());
	}
}
