/*
 * The start: launches the app as Android's launcher does, with the stand-in thermometer paired. Not
 * a test, it asserts nothing; Robolectric's JUnit runner runs it, and its name keeps it out of the
 * default test run. It taps the Bluetooth button, picks the thermometer in the dialog, has it send
 * the Fahrenheit readings given as -Dreadings=70,71.5,98.6 and prints the screen after each one. The
 * app reads a line every five seconds, so n readings take about 5n seconds.
 */
package com.obvalix.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThermometerStart {
	@Test
	public void start() throws Exception {
		Thermometer thermometer = new Thermometer("THERMOMETER", "00:11:22:33:44:55");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		connect(activity);
		print(activity);

		String readings = System.getProperty("readings", "");
		if (readings.isEmpty()) {
			return;
		}
		String[] lines = readings.split(",");
		float[] values = new float[lines.length];
		for (int i = 0; i < lines.length; i++) {
			values[i] = Float.parseFloat(lines[i].trim());
		}
		thermometer.send(values);
		for (int i = 0; i < values.length; i++) {
			awaitRefresh(activity);
			print(activity);
		}
	}

	/** Taps the Bluetooth button, picks the first paired device and waits for the connect to end. */
	static void connect(MainActivity activity) throws InterruptedException {
		final View bluetoothButton = activity.findViewById(R.id.bluetoothButton);
		bluetoothButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> bluetoothButton.getVisibility() == View.VISIBLE);
	}

	/** Each refresh sets a newly built list text, so a new text object marks the next one. */
	static void awaitRefresh(MainActivity activity) throws InterruptedException {
		final TextView list = (TextView) activity.findViewById(R.id.temperatureData);
		final CharSequence before = list.getText();
		waitFor(() -> list.getText() != before);
	}

	/** Runs the main looper, where the app's background work posts its results, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void print(MainActivity activity) {
		System.out.println("status: " + text(activity, R.id.status));
		System.out.println("average: " + text(activity, R.id.temperature));
		System.out.println("readings: " + text(activity, R.id.temperatureData).trim().replace("\n", " "));
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
