/*
 * Drives MainActivity under Robolectric through clicks, dialogs and lifecycle steps, and checks
 * what it shows: status text and colour, the readings list, the average, speech output and the
 * intents it starts. Every test first clears ApplicationBase's static connection and reading
 * state, because the activity reads and writes that state. Tests that need a device call pair()
 * before launch(), since the Thermometer constructor turns the adapter on and bonds the device the
 * activity will list. Connecting and reading run off the main thread, so the tests use
 * ThermometerStart's connect, awaitRefresh and waitFor, which run the main looper until the posted
 * results arrive.
 */
package com.obvalix.thermometer;

import static com.obvalix.thermometer.ThermometerStart.awaitRefresh;
import static com.obvalix.thermometer.ThermometerStart.connect;
import static com.obvalix.thermometer.ThermometerStart.text;
import static com.obvalix.thermometer.ThermometerStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.Permission;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Stays null in tests that pair nothing, and switchOff then has no link to end.
	 */
	private Thermometer thermometer = null;

	/**
	 * Clears the static connection, unit choice and readings so that one test's socket or readings
	 * cannot show up in the next.
	 */
	@Before
	public void resetStatics() {
		ApplicationBase.bluetoothAdapter = null;
		ApplicationBase.socket = null;
		ApplicationBase.connectionInfo = "";
		ApplicationBase.useCelsius = false;
		ApplicationBase.temperatures.clear();
		ApplicationBase.reader = null;
	}

	/** Ends a link that is still open, so that the app's reader stops and frees AsyncTask's queue. */
	@After
	public void switchOff() throws Exception {
		if (thermometer != null) {
			thermometer.switchOff();
		}
	}

	/**
	 * setup() runs create, start and resume, so anything the activity does in onResume has already
	 * happened when this returns.
	 */
	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Pairs a new stand-in thermometer, switched on. */
	private void pair() {
		thermometer = new Thermometer("THERMOMETER", "00:11:22:33:44:55");
	}

	/**
	 * Pairing must come first: without it the adapter is off at launch, and the activity asks for
	 * Bluetooth to be turned on instead.
	 */
	private MainActivity launchPaired() {
		pair();
		return launch();
	}

	/** A Serial Port Profile socket to the paired thermometer, not yet connected. */
	private static BluetoothSocket thermometerSocket() throws IOException {
		// Uses the same address that pair() bonds, so the socket targets the paired device.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
	}

	private static TextView view(Activity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void startShowsNotConnectedWithoutTitleOrReadings() {
		// Nothing is paired, so the status shows no connection and the list is empty.
		MainActivity activity = launch();

		assertNull(activity.getActionBar());
		assertEquals("Not connected", text(activity, R.id.status));
		assertEquals(Color.RED, view(activity, R.id.status).getCurrentTextColor());
		assertFalse(((CheckBox) activity.findViewById(R.id.celsius)).isChecked());
		assertEquals("", text(activity, R.id.temperatureData));
	}

	@Test
	public void pickingThePairedThermometerConnects() throws Exception {
		MainActivity activity = launchPaired();
		activity.findViewById(R.id.bluetoothButton).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select device", shadowOf(dialog).getTitle().toString());
		assertEquals(R.drawable.thermometer, shadowOf(dialog).getIconId());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Each paired device is listed as its name, a space, then its address.
		assertEquals("THERMOMETER 00:11:22:33:44:55", shadowOf(dialog).getAdapter().getItem(0));

		shadowOf(dialog).clickOnItem(0);
		// Checked straight after the pick, before the looper runs, while the connect is still
		// under way.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner).getVisibility());
		// The reader is set only once the background connect has succeeded.
		waitFor(() -> ApplicationBase.reader != null);

		assertEquals("Connected to THERMOMETER 00:11:22:33:44:55", text(activity, R.id.status));
		assertEquals(Color.WHITE, view(activity, R.id.status).getCurrentTextColor());
		assertEquals(View.GONE, activity.findViewById(R.id.spinner).getVisibility());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void connectErrorPathsLeaveTheAppNotConnected() throws Exception {
		MainActivity activity = launchPaired();
		activity.findViewById(R.id.bluetoothButton).performClick();
		// Cancelling the device dialog must neither connect nor change the status.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(ApplicationBase.reader);
		assertEquals("Not connected", text(activity, R.id.status));

		// Both the Serial Port Profile connect and the channel-1 fallback fail.
		thermometer.switchOff();
		connect(activity);
		// After both connect attempts fail, the activity drops the socket rather than keeping an
		// unconnected one.
		assertNull(ApplicationBase.socket);
		assertEquals("Not connected", text(activity, R.id.status));
		assertEquals(Color.RED, view(activity, R.id.status).getCurrentTextColor());

		// Once the thermometer answers again, a new connect reads it.
		pair();
		connect(activity);
		thermometer.send(70f);
		awaitRefresh(activity);
		assertEquals("70\u00B0", text(activity, R.id.temperature));
	}

	@Test
	public void readingsAreListedNewestFirstWithARoundedAverage() throws Exception {
		MainActivity activity = launchPaired();
		connect(activity);
		// A line that is not a number is skipped.
		Thermometer.link.getInputStreamFeeder().write("--.-\n".getBytes());
		thermometer.send(70f, 71.5f);
		awaitRefresh(activity);
		// One refresh per reading, so two waits are needed for 70 and 71.5.
		awaitRefresh(activity);

		assertEquals("71.5\n70.0\n", text(activity, R.id.temperatureData));
		// The average of 70 and 71.5 is 70.75, which rounds to 71. The list shows the newest
		// reading first, with one decimal place.
		assertEquals("71\u00B0", text(activity, R.id.temperature));
	}

	@Test
	public void anEleventhReadingDropsTheOldest() throws Exception {
		// Fills the history to ten readings, 60 through 69, with 60 the oldest at the bottom of
		// the stack.
		for (int i = 0; i < 10; i++) {
			ApplicationBase.temperatures.push(60f + i);
		}
		MainActivity activity = launchPaired();
		connect(activity);
		thermometer.send(100f);
		awaitRefresh(activity);

		assertEquals(10, ApplicationBase.temperatures.size());
		// Adding 100 pushes out 60, so the oldest reading left is 61, and the list starts with 100
		// followed by 69.
		assertEquals(61f, ApplicationBase.temperatures.firstElement(), 0f);
		assertTrue(text(activity, R.id.temperatureData).startsWith("100.0\n69.0\n"));
	}

	@Test
	public void celsiusIsShownSavedAndRestoredAtTheNextStart() {
		// 98.6 °F converts to (98.6 − 32) × 5 / 9 = 37.0 °C, which is the value the assertions
		// below expect.
		ApplicationBase.temperatures.push(98.6f);
		MainActivity activity = launch();
		activity.findViewById(R.id.celsius).performClick();
		assertEquals("37.0\n", text(activity, R.id.temperatureData));
		assertEquals("37\u00B0", text(activity, R.id.temperature));

		// Clears the static and reruns the application's onCreate. The box can then be checked
		// only if onCreate restored the choice from saved storage rather than from the static.
		ApplicationBase.useCelsius = false;
		((ApplicationBase) RuntimeEnvironment.getApplication()).onCreate();
		MainActivity next = launch();
		CheckBox box = next.findViewById(R.id.celsius);
		assertTrue(box.isChecked());

		box.performClick();
		assertEquals("98.6\n", text(next, R.id.temperatureData));
		// Back in Fahrenheit, 98.6 rounds to 99 for the average.
		assertEquals("99\u00B0", text(next, R.id.temperature));
	}

	@Test
	public void theSpeakerButtonTurnsSpeechOnAndOff() throws Exception {
		MainActivity activity = launchPaired();
		ShadowTextToSpeech speech = shadowOf(activity.tts);
		// Calls the init callback by hand with SUCCESS. The activity then sets the UK locale
		// checked below.
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.UK, speech.getCurrentLanguage());

		connect(activity);
		activity.findViewById(R.id.speaker).performClick();
		thermometer.send(70f);
		awaitRefresh(activity);
		// The text spoken is the newest list line followed by " degrees".
		assertEquals("70.0\n degrees", speech.getLastSpokenText());

		activity.findViewById(R.id.speaker).performClick();
		activity.findViewById(R.id.celsius).performClick();
		// With speech turned off, the redraw caused by the Celsius click speaks nothing, so the
		// count stays at the one utterance from before.
		assertEquals(1, speech.getSpokenTextList().size());
	}

	@Test
	public void theWebsiteTextOpensTheWebsite() {
		MainActivity activity = launch();
		activity.findViewById(R.id.website).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.vendor.example", intent.getDataString());
	}

	@Test
	public void theBluetoothButtonDisconnects() throws Exception {
		MainActivity activity = launchPaired();
		connect(activity);
		// Kept here because the disconnect sets the static to null, and the old socket must still
		// be checked as closed.
		BluetoothSocket socket = ApplicationBase.socket;
		activity.findViewById(R.id.bluetoothButton).performClick();

		assertFalse(socket.isConnected());
		assertNull(ApplicationBase.socket);
		assertEquals("Not connected", text(activity, R.id.status));
		assertEquals(Color.RED, view(activity, R.id.status).getCurrentTextColor());
	}

	@Test
	public void bluetoothOffIsRequestedOnAndARefusalClosesTheScreen() {
		MainActivity activity = launch();
		// With nothing paired the adapter is off, so launch at once asks for it to be enabled.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		activity.findViewById(R.id.bluetoothButton).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// Refusing that first request closes the screen.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resumeDropsASocketThatIsNoLongerConnected() throws Exception {
		pair();
		// Created but never connected. On resume the activity finds it unconnected and drops it.
		ApplicationBase.socket = thermometerSocket();
		MainActivity activity = launch();

		assertNull(ApplicationBase.socket);
		assertEquals("Not connected", text(activity, R.id.status));
	}

	@Test
	public void resumeReadsAConnectedSocketInTheBackground() throws Exception {
		pair();
		ApplicationBase.socket = thermometerSocket();
		// Connected before launch, so resume must carry on reading from this socket instead of
		// opening a new link.
		ApplicationBase.socket.connect();
		ApplicationBase.connectionInfo = "Connected to THERMOMETER 00:11:22:33:44:55";
		// Ends the link if the launch is still reading on this thread after ten seconds.
		Thread rescue = new Thread(() -> {
			try {
				Thread.sleep(10000);
				ApplicationBase.socket.close();
				thermometer.switchOff();
			} catch (Exception e) {
			}
		});
		rescue.start();
		MainActivity activity = launch();
		// If launch returned in time, the interrupt ends the rescue thread's sleep, and the catch
		// absorbs it, so the link is not closed.
		rescue.interrupt();

		assertEquals("Connected to THERMOMETER 00:11:22:33:44:55", text(activity, R.id.status));
		thermometer.send(70f);
		awaitRefresh(activity);
		assertEquals("70\u00B0", text(activity, R.id.temperature));
	}

	@Test
	public void withoutAnAdapterAToastSaysSoAndTheAppExits() {
		// With Bluetooth unsupported, the activity gets no adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SecurityManager previous = System.getSecurityManager();
		// Allows every other permission check, so that only System.exit is blocked. The exit's
		// status comes back as the exception message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			launch();
			// Reached only if launch returns without calling System.exit.
			throw new AssertionError("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Restores the earlier manager so that later tests can exit and run normally.
			System.setSecurityManager(previous);
		}
		// The toast is made before the exit, so it is still there after the exception.
		assertEquals("Bluetooth is not supported", ShadowToast.getTextOfLatestToast());
	}
}
