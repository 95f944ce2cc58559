/*
 * Runs on a background thread, reading text lines from a connected Bluetooth socket's input
 * stream, parsing each as a Fahrenheit reading and pushing it onto the shared temperatures stack.
 * After each read it messages the UI handler with arg1 of 1 so the display refreshes, then pauses
 * five seconds. The loop runs while the shared socket is connected and ends on a read error;
 * close() closes the stream.
 */
package com.obvalix.thermometer;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TemperatureReader implements Runnable {
	private InputStream inputStream = null;

	public TemperatureReader(BluetoothSocket socket) {
		try {
			if (socket != null && socket.isConnected()) {
				inputStream = socket.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
			inputStream = null;
		}
	}

	public void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		if (inputStream == null) {
			return;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		while (ApplicationBase.socket != null && ApplicationBase.socket.isConnected()) {
			try {
				String line = reader.readLine();
				if (line != null) {
					// Each line must be a plain number in Fahrenheit. Other text is skipped.
					Float temperature = Float.valueOf(line);
					ApplicationBase.temperatures.push(temperature);
					// With ten readings stored, the eleventh push gives a size of 11, and
					// remove(0) drops the oldest, at the bottom of the stack.
					if (ApplicationBase.temperatures.size() > 10) {
						ApplicationBase.temperatures.remove(0);
					}
				}
				
				if (ApplicationBase.uiHandler != null) {
					Message message = Message.obtain();
					message.arg1 = 1;
					ApplicationBase.uiHandler.sendMessage(message);
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			} catch (IOException e) {
				break;
			} catch (NumberFormatException e) {
				// The line is skipped, and the next one is read at once.
			}
		}
	}
}
