/*
 * Stand-in for the Bluetooth serial thermometer, a device that is not rebuilt here. It switches
 * Robolectric's Bluetooth adapter on (it starts off) and pairs itself by a name and an address.
 * Once the app's socket is connected to it, it writes the Fahrenheit readings that it is given into
 * that socket as lines, through ShadowBluetoothSocket's input feeder. Its shadow Link, named in
 * robolectric.properties, lets a connect reach it only while it is switched on.
 */
package com.obvalix.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class Thermometer {
	static volatile boolean switchedOn = false;
	/** The socket that last reached the thermometer. */
	static volatile Link link = null;

	public Thermometer(String name, String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		switchedOn = true;
		link = null;
	}

	/**
	 * Call once the app is connected. Writes each reading as a line from the thermometer's own
	 * thread, which ends after the last one; the app's reader then meets the dead end and stops.
	 */
	public void send(final float... readings) {
		new Thread() {
			public void run() {
				try {
					OutputStream output = link.getInputStreamFeeder();
					for (float reading : readings) {
						output.write((reading + "\n").getBytes());
					}
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** No connect reaches it from now on, and an open link ends, so the app's read fails. */
	public void switchOff() throws IOException {
		switchedOn = false;
		if (link != null) {
			link.getInputStreamFeeder().close();
		}
	}

	@Implements(BluetoothSocket.class)
	public static class Link extends ShadowBluetoothSocket {
		@Override
		@Implementation
		protected void connect() throws IOException {
			if (!switchedOn) {
				throw new IOException("The thermometer does not answer");
			}
			// Android's connect opens an RFCOMM link to the remote device. This one looks only at
			// switchedOn, not at the socket's device or UUID, before the shadow marks the socket
			// connected.
			super.connect();
			link = this;
		}

		/** As Android's socket does, a read fails once the thermometer has ended the link. */
		@Override
		@Implementation
		protected InputStream getInputStream() {
			return new FilterInputStream(super.getInputStream()) {
				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					int count = super.read(buffer, offset, length);
					if (count < 0) {
						throw new IOException("The thermometer ended the link");
					}
					return count;
				}
			};
		}
	}
}
