package com.obvalix.thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends Activity {

	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	private ImageButton bluetoothButton = null;
	private TextView statusView = null;
	private ProgressBar spinner = null;
	private CheckBox celsiusBox = null;
	private TextView temperatureView = null;
	private TextView temperatureDataView = null;

	/**
	 * Any result other than OK, including a refused Bluetooth request, closes the activity. The
	 * request code is not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			finish();
		}
	}

	private class ConnectTask extends AsyncTask<BluetoothDevice, Void, Void> {
		@Override
		protected Void doInBackground(BluetoothDevice... devices) {
			BluetoothDevice device = ApplicationBase.bluetoothAdapter.getRemoteDevice(devices[0].getAddress());
			// Discovery, started with the devices dialog, slows a connect down or makes it fail.
			ApplicationBase.bluetoothAdapter.cancelDiscovery();

			// This function is called when an entry in the devices menu of
			// Bluetooth devices is clicked. Need to connect to serial device.
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
			// The UUID is the standard Serial Port Profile id. If that connect fails, the hidden
			// channel-1 socket is tried, and socket ends null when both fail.
			try {
				ApplicationBase.socket = device.createRfcommSocketToServiceRecord(uuid);
				try {
					ApplicationBase.socket.connect();
				} catch (IOException e) {
					// Close the failed socket, then fall back to the hidden createRfcommSocket(int)
					// on channel 1
					ApplicationBase.socket.close();
					Method createRfcommSocket = devices[0].getClass().getMethod("createRfcommSocket", int.class);
					ApplicationBase.socket = (BluetoothSocket) createRfcommSocket.invoke(devices[0], 1);
					try {
						ApplicationBase.socket.connect();
					} catch (IOException e2) {
						ApplicationBase.socket.close();
						ApplicationBase.socket = null;
					}
				}
				// connectionInfo is set only for a live connection, and updateStatus needs it
				// non-empty to show connected.
				if (ApplicationBase.socket != null && ApplicationBase.socket.isConnected()) {
					ApplicationBase.connectionInfo = MainActivity.this.getResources().getString(R.string.connected) + " " + devices[0].getName() + " "
							+ devices[0].getAddress();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ApplicationBase.socket = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MainActivity.this.setLoading(false);
			updateStatus();

			// A reader is built only for a socket, so a failed connect leaves none that a later
			// connect would reuse. AsyncTask.execute runs it on a background thread.
			if (ApplicationBase.reader == null && ApplicationBase.socket != null) {
				ApplicationBase.reader = new TemperatureReader(ApplicationBase.socket);
				AsyncTask.execute(ApplicationBase.reader);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// nothing much to do here
		}

		@Override
		protected void onPreExecute() {
			MainActivity.this.setLoading(true);
		}
	}

	private void updateStatus() {
		// Any state short of a live connection with info tears down reader and socket through
		// disconnect.
		if (ApplicationBase.connectionInfo.length() > 0 && ApplicationBase.socket != null && ApplicationBase.socket.isConnected()) {
			statusView.setText(ApplicationBase.connectionInfo);
			statusView.setTextColor(Color.WHITE);
		} else {
			disconnect();
			statusView.setText(getResources().getText(R.string.not_connected));
			statusView.setTextColor(Color.RED);
		}

		celsiusBox.setChecked(ApplicationBase.useCelsius);
	}

	private void enableBluetooth() {
		// The request is asynchronous, so right after it isEnabled is still false and
		// showDeviceDialog shows nothing until the next tap.
		if (!ApplicationBase.bluetoothAdapter.isEnabled()) {
			// Bluetooth is not enabled, so ask the user to enable it. The activity result is
			// processed by onActivityResult(). If the user doesn't allow it, the activity is
			// finished, because it cannot function without Bluetooth.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 0xC);
		}
	}

	private void disconnect() {
		// Close the streams that were set up before, nullify the socket
		try {
			if (ApplicationBase.reader != null) {
				ApplicationBase.reader.close();
			}
			if (ApplicationBase.socket != null) {
				ApplicationBase.socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null socket ends TemperatureReader's loop at its next check. An empty connectionInfo
		// makes updateStatus report not connected.
		ApplicationBase.socket = null;
		ApplicationBase.reader = null;
		ApplicationBase.connectionInfo = "";
		System.gc();
	}

	private void showDeviceDialog() {
		if (!ApplicationBase.bluetoothAdapter.isEnabled()) {
			return;
		}

		// Show a selection dialog with all paired devices
		final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
		builder.setIcon(R.drawable.thermometer);
		builder.setTitle(getResources().getText(R.string.select_device));

		ArrayAdapter<String> deviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		ApplicationBase.bluetoothAdapter.startDiscovery();

		// devices and deviceNames are filled in the same order, so the clicked index picks the
		// matching device.
		devices.clear();
		Set<BluetoothDevice> pairedDevices = ApplicationBase.bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			devices.add(device);
			deviceNames.add(device.getName() + " " + device.getAddress());
		}

		builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});

		builder.setAdapter(deviceNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ConnectTask task = new ConnectTask();
				task.execute(devices.get(which));
			}
		});

		builder.show();
	}

	private void setLoading(boolean loading) {
		if (loading) {
			celsiusBox.setEnabled(false);
			bluetoothButton.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		} else {
			celsiusBox.setEnabled(true);
			spinner.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.VISIBLE);
		}
	}

	TextToSpeech tts;
	private boolean speakEnabled = false;
	
	/**
	 * With no readings the views keep their current text.
	 */
	private void updateTemperature() {
		if (ApplicationBase.temperatures.size() == 0) {
			return;
		}
		float avgTemperature = 0.0f;
		String temperatureData = "";
		synchronized (ApplicationBase.temperatures) {
			// Walks from newest to oldest, so the list shows the latest reading first. With
			// Celsius on, 98.6 °F is shown as 37.0.
			for (int i = ApplicationBase.temperatures.size() - 1; i >= 0; i--) {
				avgTemperature += ApplicationBase.temperatures.get(i);
				if (ApplicationBase.useCelsius) {
					float celsius = (ApplicationBase.temperatures.get(i) - 32) * (5.0f / 9.0f);
					temperatureData += String.format("%.1f", celsius) + "\n";
				} else {
					temperatureData += String.format("%.1f", ApplicationBase.temperatures.get(i)) + "\n";
				}
				if (this.speakEnabled) {
					// True only on the first pass, when temperatureData holds just the newest reading, so
					// only that value is spoken.
					if (i == ApplicationBase.temperatures.size() -1) {
						tts.speak(temperatureData + " degrees",
								TextToSpeech.QUEUE_FLUSH,
								null);
					}
				}
			}
		}

		temperatureDataView.setText(temperatureData);

		if (ApplicationBase.useCelsius) {
			// Averages in Fahrenheit, then converts. Rounding and the int cast give whole degrees:
			// readings 70 and 71 average 70.5, shown as 71° or, in Celsius, 21°.
			avgTemperature /= ApplicationBase.temperatures.size();
			avgTemperature = (avgTemperature - 32) * (5.0f / 9.0f);
			avgTemperature = Math.round(avgTemperature);
			temperatureView.setText(String.valueOf((int) avgTemperature) + "\u00B0");
		} else {
			avgTemperature /= ApplicationBase.temperatures.size();
			avgTemperature = Math.round(avgTemperature);
			temperatureView.setText(String.valueOf((int) avgTemperature) + "\u00B0");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		tts = new TextToSpeech(getApplicationContext(), new OnInitListener() {
			public void onInit(int status) {
				if (status != TextToSpeech.ERROR) {
					tts.setLanguage(Locale.UK);
				}
			}
		});
		
		// Created on the UI thread, so messages from the reader run updateTemperature there. arg1
		// == 1 marks a new reading.
		ApplicationBase.uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					updateTemperature();
				}
				super.handleMessage(msg);
			}
		};

		setContentView(R.layout.main);

		spinner = findViewById(R.id.spinner);
		statusView = findViewById(R.id.status);

		temperatureView = findViewById(R.id.temperature);
		temperatureDataView = findViewById(R.id.temperatureData);

		celsiusBox = findViewById(R.id.celsius);
		celsiusBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ApplicationBase.useCelsius = celsiusBox.isChecked();
				// Persists the choice, then redraws the readings in the new unit.
				ApplicationBase.savePreferences();
				updateTemperature();
			}
		});

		// Website button in main window
		final TextView website = findViewById(R.id.website);
		website.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Open website
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.vendor.example"));
				startActivity(intent);
			}
		});

		// Speaker button in main window
		final ImageButton speaker = findViewById(R.id.speaker);
		speaker.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				speakEnabled = !speakEnabled;
			}
		});
		
		// Bluetooth button in main window
		bluetoothButton = findViewById(R.id.bluetoothButton);
		bluetoothButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (ApplicationBase.socket == null) {
					enableBluetooth();
					showDeviceDialog();
				} else {
					disconnect();
					updateStatus();
				}
			}
		});

		// Get BluetoothAdapter and make sure that it exists
		if (ApplicationBase.bluetoothAdapter == null) {
			ApplicationBase.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// The app cannot work without an adapter, so the process exits after the toast.
		if (ApplicationBase.bluetoothAdapter == null) {
			Toast.makeText(this, getResources().getText(R.string.not_supported), Toast.LENGTH_LONG).show();
			System.exit(1);
		}

		updateTemperature();
	}

	@Override
	public void onResume() {
		super.onResume();
		setLoading(false);

		// If Bluetooth is not enabled/allowed, drop the current socket
		enableBluetooth();

		// A socket is kept only while Bluetooth is on and the socket is still connected.
		if (!ApplicationBase.bluetoothAdapter.isEnabled()) {
			ApplicationBase.socket = null;
			ApplicationBase.connectionInfo = "";
		} else {
			if (ApplicationBase.socket != null && !ApplicationBase.socket.isConnected()) {
				ApplicationBase.socket = null;
				ApplicationBase.connectionInfo = "";
			}
		}

		// This code starts reading temperatures
		if (ApplicationBase.socket != null && ApplicationBase.socket.isConnected() && ApplicationBase.reader == null) {
			// Starts reading only when connected and no reader exists yet. AsyncTask.execute runs
			// it on a background thread, as after a connect.
			ApplicationBase.reader = new TemperatureReader(ApplicationBase.socket);
			AsyncTask.execute(ApplicationBase.reader);
		}

		updateStatus();
	}

	@Override
	public void onDestroy() {
		// Each creation builds its own speech engine, so it is shut down with the activity.
		tts.shutdown();
		super.onDestroy();
	}
}
