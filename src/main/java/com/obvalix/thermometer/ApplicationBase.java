/*
 * Holds app-wide static state shared by the activity and the reader thread: the Bluetooth adapter
 * and socket, connection text, the unit choice, the UI handler and the recent Fahrenheit readings.
 * On startup it opens the private preferences and restores the Celsius choice, which
 * savePreferences writes back.
 */
package com.obvalix.thermometer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Stack;

public class ApplicationBase extends Application {
	static public BluetoothAdapter bluetoothAdapter = null;
	static public BluetoothSocket socket = null;
	static public String connectionInfo = "";
	static public boolean useCelsius = false;

	static public final Stack<Float> temperatures = new Stack<Float>(); // Fahrenheit

	static public TemperatureReader reader = null;
	static private SharedPreferences preferences = null;

	static public Handler uiHandler = null;

	static public void loadPreferences() {
		// Without a stored value the unit stays at its default, Fahrenheit; onCreate must have set
		// preferences before this runs.
		if (preferences.contains("celsius")) {
			useCelsius = preferences.getBoolean("celsius", false);
		}
	}

	static public void savePreferences() {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("celsius", useCelsius);
		preferencesEditor.apply();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		preferences = getSharedPreferences("preferences",
				MODE_PRIVATE);
		loadPreferences();
	}
}
