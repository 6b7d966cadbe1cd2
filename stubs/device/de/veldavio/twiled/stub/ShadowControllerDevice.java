/*
 * Stands in for the Bluetooth link to a paired device (a Robolectric shadow of BluetoothDevice):
 * each RFCOMM socket is new; the one to Controller.ADDRESS is served by the controller stand-in,
 * one to any other address fails to connect.
 */
package de.veldavio.twiled.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowControllerDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		// Only the device's address decides the outcome and the uuid argument is ignored, whereas
		// Android connects to the service record for that UUID.
		if (Controller.ADDRESS.equals(device.getAddress())) {
			// A pipe's reader sees a write only on flush (else after up to a second), so the app's
			// stream flushes each write, as a real link delivers it at once.
			PipedInputStream requests = new PipedInputStream();
			shadow.setOutputStream(new PipedOutputStream(requests) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					super.write(b, off, len);
					flush();
				}
			});
			new Controller(requests, shadow.getInputStreamFeeder()).start();
		}
		else {
			// The shadow throws this exception only from a closed socket.
			shadow.setConnectException(new IOException("no device at " + device.getAddress()));
			// The socket comes back already closed, whereas Android's socket stays open until
			// connect() fails.
			socket.close();
		}
		return socket;
	}
}
