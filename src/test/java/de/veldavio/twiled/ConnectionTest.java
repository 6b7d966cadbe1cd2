/*
 * Tests the device list and the connection itself, so the app is built without ConnectedApp's
 * automatic connect. start() pairs the stub Controller plus two more devices and starts TWILED,
 * and each test then taps rows of lvDevices. Results are read from the list's checked row,
 * app.Connected, the pager's page, the app's copies of the reports and toasts. Changes to the
 * stub's state go through ConnectedApp.state.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Jobs 2 and 3: the device list, connecting and disconnecting, and the ways a connection fails. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * A paired address with the app's device name at which no controller answers; the last test
	 * expects connecting to it to fail.
	 */
	static final String OTHER = "00:12:6F:00:00:02";
	ActivityController<TWILED> controller;
	TWILED app;

	@After
	public void close() {
		// controller stays null when a test fails before start() builds the activity.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Pairs the stand-in, a device under its name at another address and a headset; starts the app. */
	private ListView start() throws Exception {
		Start.pair();
		// A copy of the bonded set keeps the stub's pairing from Start.pair() and adds the two
		// extra devices.
		Set<BluetoothDevice> paired = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		paired.add(device(OTHER, BuildConfig.BT_NAME));
		paired.add(device("00:12:6F:00:00:05", "Headset"));
		for (BluetoothDevice d : paired)
			shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
		controller = Robolectric.buildActivity(TWILED.class).setup();
		app = controller.get();
		Start.idle();
		return (ListView) app.findViewById(R.id.lvDevices);
	}

	/**
	 * Clicks every item whose text starts with start, not just the first; getChildAt(i) assumes
	 * that row i is laid out as child i.
	 */
	private static void tap(ListView list, String start) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().startsWith(start))
				list.performItemClick(list.getChildAt(i), i, i);
	}

	/**
	 * One line per item, with " [x]" on the checked one, so the list can be compared as text.
	 */
	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			s.append(list.getItemAtPosition(i)).append(list.isItemChecked(i) ? " [x]\n" : "\n");
		return s.toString();
	}

	// as the system broadcasts each device that discovery finds
	private static void found(String address, String name) {
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name));
		found.putExtra(BluetoothDevice.EXTRA_NAME, name);
		RuntimeEnvironment.getApplication().sendBroadcast(found);
	}

	@Test
	public void listsPairedThenFoundDevices() throws Exception {
		ListView list = start();
		// a paired device found again is listed once, a device under another name not at all
		found(Controller.ADDRESS, BuildConfig.BT_NAME);
		found("00:12:6F:00:00:03", BuildConfig.BT_NAME);
		found("00:12:6F:00:00:04", "Speaker");
		Start.idle();
		String rows = rows(list);
		// Four rows in all: Disconnected (checked), the two paired devices with the app's name,
		// and the newly found one. Headset and Speaker carry other names and are left out, and the
		// stub found again adds no row.
		assertTrue(rows, rows.startsWith("Disconnected [x]\n"));
		assertTrue(rows, rows.contains("\n" + Controller.ADDRESS + " \"" + BuildConfig.BT_NAME + "\"\n"));
		assertTrue(rows, rows.contains("\n" + OTHER + " \"" + BuildConfig.BT_NAME + "\"\n"));
		assertTrue(rows, rows.endsWith("\n00:12:6F:00:00:03 \"" + BuildConfig.BT_NAME + "\" (new)\n"));
		assertEquals(rows, 4, list.getCount());
	}

	@Test
	public void connectsReadsAndDisconnects() throws Exception {
		ListView list = start();
		tap(list, Controller.ADDRESS);
		Start.waitFor(() -> app.Connected);
		// auto mode: the schedule page; every report is read and the pages are enabled
		assertEquals(2, app.mViewPager.getCurrentItem());
		// The app's copy and the stub's line differ only in the first character, so it is set to 8
		// before comparing.
		assertEquals(Controller.line(0x82), "8" + TWILED.config.getString().substring(1));
		assertEquals(Controller.line(0x85), "8" + TWILED.expert.getString().substring(1));
		assertEquals(Controller.line(0x86), "8" + TWILED.expertWeather.getString().substring(1));
		// Six entries means the highest schedule Line is 5.
		assertEquals(6, TWILED.scheduleArray.scheduleArray.size());
		assertEquals(250, TWILED.chart.Chart[0]);
		assertEquals(250, TWILED.info.TempWater);
		assertTrue(app.findViewById(R.id.tColorName0).isEnabled());
		assertTrue(rows(list).contains(Controller.ADDRESS + " \"" + BuildConfig.BT_NAME + "\" [x]"));
		// info and config are read again while connected
		TWILED.info.TempWater = 0;
		TWILED.config.Mode = 3;
		Start.waitFor(() -> TWILED.info.TempWater == 250 && TWILED.config.Mode == 1);
		// tapping the connected device again connects anew and reads everything again
		ShadowToast.reset();
		tap(list, Controller.ADDRESS);
		Start.waitFor(() -> app.getString(R.string.msg_readingdata).equals(ShadowToast.getTextOfLatestToast()));
		Start.waitFor(() -> app.Connected);

		tap(list, "Disconnected");
		Start.waitFor(() -> !app.Connected);
		// Disconnecting returns to page 0 and disables the channel controls.
		assertEquals(0, app.mViewPager.getCurrentItem());
		assertFalse(app.findViewById(R.id.tColorName0).isEnabled());
		assertTrue(rows(list).startsWith("Disconnected [x]"));

		// manual mode: the channels page
		ConnectedApp.state("820100", "820000");
		tap(list, Controller.ADDRESS);
		Start.waitFor(() -> app.Connected);
		assertEquals(1, app.mViewPager.getCurrentItem());
	}

	@Test
	public void failsWithAToast() throws Exception {
		ListView list = start();
		String[][] cases = {{"800204", "The device is in bootloader mode."}, {"800504", "This device is not supported."},
				{"800305", "The device firmware does not match this app."}, {"80030", "The device sent unreadable data."}};
		for (String[] c : cases) {
			// Each case replaces the same text of the default state; since state() always starts
			// from the file, the cases do not add up.
			ConnectedApp.state("800304", c[0]);
			tap(list, Controller.ADDRESS);
			Start.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
			// no retry: nothing follows the toast
			Thread.sleep(200);
			Start.idle();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(app.Connected);
		}
		// a paired device out of reach: a toast after 5 tries, one second apart
		long t = System.currentTimeMillis();
		tap(list, OTHER);
		Start.waitFor(() -> "No connection to the device.".equals(ShadowToast.getTextOfLatestToast()));
		// Five tries one second apart leave four waits, so at least 4000 ms pass before the toast.
		assertTrue(System.currentTimeMillis() - t >= 4000);
		assertFalse(app.Connected);
	}
}
