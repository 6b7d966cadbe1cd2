/*
 * Runs the whole TWILED activity under Robolectric after Start.pair. start() only builds the
 * activity, connect() also opens the link, and close() tears down whatever a test built. Each
 * check acts as a user would, then either calls Start.idle or polls with Start.waitFor until the
 * app or the device has caught up.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Jobs 1, 4 and 17 to 20: the start, the subtitle, the menu and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class TWILEDTest {
	/**
	 * Null until a test builds an activity; close() checks for that.
	 */
	ActivityController<TWILED> controller;
	TWILED app;

	private void start() throws Exception {
		Start.pair();
		// Robolectric's setup() runs create, start, resume and makes the activity visible, so the
		// app is on screen when start() returns.
		controller = Robolectric.buildActivity(TWILED.class).setup();
		app = controller.get();
	}

	private void connect() throws Exception {
		start();
		Start.connect(app);
	}

	@After
	public void close() {
		// The lifecycle is undone in order, so no running activity is left over for the next test.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void click(int id) {
		shadowOf(app).clickMenuItem(id);
		Start.idle();
	}

	@Test
	public void startsWithThirteenDisabledTabs() throws Exception {
		start();
		Start.idle();
		ActionBar bar = app.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(bar.getTabAt(i).getText()).append(',');
		// Thirteen tabs. Their indexes are the page numbers the other tests pass to show(), such
		// as 3 Geo, 4 Config and 6 Weather.
		assertEquals("Connection,Channels,Schedule,Geo,Config,Chart,Weather,Weather delay,Moon,Expert,Lightning,Balance,JMP pin,",
				tabs.toString());
		// Before connecting, only the device list is enabled; a field on the channels page is not.
		assertTrue(app.findViewById(R.id.lvDevices).isEnabled());
		assertFalse(app.findViewById(R.id.tColorName0).isEnabled());
		// a swipe moves the selected tab, a tab shows its page
		app.mViewPager.setCurrentItem(4);
		Start.idle();
		assertEquals(4, bar.getSelectedNavigationIndex());
		assertFalse(app.findViewById(R.id.tTimeLapse).isEnabled());
		bar.selectTab(bar.getTabAt(6));
		Start.idle();
		assertEquals(6, app.mViewPager.getCurrentItem());
		assertFalse(app.findViewById(R.id.tCloudCount).isEnabled());
	}

	@Test
	public void connectsAfterTheActivityIsRecreated() throws Exception {
		start();
		controller.recreate();
		// recreate() makes a new activity, so app must be fetched again, or it would still point
		// at the destroyed one.
		app = controller.get();
		Start.connect(app);
		Start.waitFor(() -> "87.50".equals(((TextView) app.findViewById(R.id.tColor0)).getText().toString()));
	}

	@Test
	public void closesWithoutBluetooth() throws Exception {
		// no adapter: a toast, and the app closes in onCreate
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create() is run, because the activity finishes there.
		Activity none = Robolectric.buildActivity(TWILED.class).create().get();
		assertTrue(none.isFinishing());
		assertEquals("Bluetooth ist nicht verf\u00fcgbar", ShadowToast.getTextOfLatestToast());
		// Restored before the second half, which needs an adapter.
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		// Bluetooth off: the app asks to switch it on; a refusal closes it with a toast
		Start.pair();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		controller = Robolectric.buildActivity(TWILED.class).setup();
		app = controller.get();
		ShadowActivity.IntentForResult ask = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		assertFalse(app.isFinishing());
		// RESULT_CANCELED stands for the user refusing the request.
		shadowOf(app).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
		assertEquals("Bluetooth was not enabled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subtitleTurnsThroughTheDevicesState() throws Exception {
		// status cloud, storm, cooler, heater, timer and the saving flag
		start();
		ConnectedApp.state("8106000000", "81062F0010");
		Start.connect(app);
		// mHandler is private, so reflection is needed to post display messages to it directly.
		Field f = TWILED.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		Handler handler = (Handler) f.get(app);
		StringBuilder seen = new StringBuilder();
		// The subtitle moves on with each message. Twenty rounds collect every line, so the
		// asserts only need each line to appear somewhere, not at a given turn.
		for (int i = 0; i < 20; i++) {
			// as each info read does
			handler.sendEmptyMessage(TWILED.MSG_DISPLAY_INFO);
			Start.idle();
			seen.append(app.getActionBar().getSubtitle()).append('\n');
		}
		String s = seen.toString();
		assertTrue(s, s.contains("June 21, 2025"));
		assertTrue(s, s.contains("Board temperature: 31.0\u00b0C\n"));
		assertTrue(s, s.contains("Water temperature: 25.0\u00b0C\n"));
		assertTrue(s, s.contains("Automatic, Cloud, Storm, Cooler, Heater, Timer, Saving\n"));
	}

	@Test
	public void menuSetsTheModeWhileConnected() throws Exception {
		connect();
		Menu menu = shadowOf(app).getOptionsMenu();
		assertTrue(menu.findItem(R.id.mModeAuto).isChecked());
		// Pairs of a menu item and the Mode the device must then hold. Manual comes last, so the
		// final check sees its item checked.
		int[][] modes = {{R.id.mModeGeo, 2}, {R.id.mModeRGBDemo, 3}, {R.id.mModeFlash, 4}, {R.id.mModeAuto, 1}, {R.id.mModeManual, 0}};
		for (int[] m : modes) {
			click(m[0]);
			// m is the for-each variable and effectively final, so the lambda may read it.
			Start.waitFor(() -> ConnectedApp.deviceConfig().Mode == m[1]);
		}
		// the check follows once the config is read back
		Start.waitFor(() -> menu.findItem(R.id.mModeManual).isChecked());
		assertTrue(menu.findItem(R.id.mModeManual).isEnabled());

		ListView list = (ListView) app.findViewById(R.id.lvDevices);
		// Clicking the first device while connected ends the connection, after which the mode
		// items are disabled.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Start.waitFor(() -> !app.Connected);
		assertFalse(menu.findItem(R.id.mModeManual).isEnabled());
	}

	@Test
	public void menuSetsAllChannels() throws Exception {
		connect();
		// 819 is 20% of 4096 (819.2) rounded down. Each case waits until all four channels hold
		// it.
		int[][] cases = {{R.id.mAllOff, 0}, {R.id.mAll20, 819}, {R.id.mAllOn, 4096}};
		for (int[] c : cases) {
			click(c[0]);
			Start.waitFor(() -> {
				int[] color = ConnectedApp.deviceInfo().ScheduleLine.Color16.Index;
				return color[0] == c[1] && color[1] == c[1] && color[2] == c[1] && color[3] == c[1];
			});
		}
	}

	@Test
	public void menuCommands() throws Exception {
		connect();
		// Copied before the clicks so the new codes can be compared with the old ones.
		int[] ir = ConnectedApp.deviceExpert().IRCode.clone();
		click(R.id.mIRLearn);
		click(R.id.mEEPROMSave);
		// Command 1 is save in the stub's list. Waiting on code 7 as well ensures the learned
		// codes have reached the device.
		Start.waitFor(() -> Controller.lastCommand() == 1 && ConnectedApp.deviceExpert().IRCode[7] != ir[7]);
		for (int i = 0; i < ir.length; i++)
			assertEquals(ir[i] ^ 0x1000, ConnectedApp.deviceExpert().IRCode[i]);

		// refresh reads everything again
		TWILED.chart.Chart[0] = 0;
		click(R.id.mRefresh);
		Start.waitFor(() -> TWILED.chart.Chart[0] == 250);

		// load reef is hidden without the Reef flag
		assertFalse(shadowOf(app).getOptionsMenu().findItem(R.id.mLoadReef).isVisible());
	}

	@Test
	public void backAndExit() throws Exception {
		start();
		app.mViewPager.setCurrentItem(3);
		app.onBackPressed();
		// The first Back returns to page 0 and warns instead of closing.
		assertEquals(0, app.mViewPager.getCurrentItem());
		assertEquals("Press Back again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		app.onBackPressed();
		assertTrue(app.isFinishing());

		// Clears the finish from the Back check, so the exit item's own finish can be seen.
		shadowOf(app).resetIsFinishing();
		click(R.id.mBTOffExit);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(app.isFinishing());
	}
}
