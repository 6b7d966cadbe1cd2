/*
 * Stands in for starting the app on a phone: TWILED in Robolectric with Bluetooth on, the
 * manifest's permissions granted and the controller stand-in paired under the code's Bluetooth
 * name. It taps the stand-in on the connection page, waits until connected, prints the action
 * bar's subtitle and what each tab then shows, and ends. Run: mvn test -Pstart
 */
package de.veldavio.twiled.stub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.veldavio.twiled.BuildConfig;
import de.veldavio.twiled.R;
import de.veldavio.twiled.TWILED;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		pair();
		ActivityController<TWILED> controller = Robolectric.buildActivity(TWILED.class).setup();
		TWILED activity = controller.get();
		connect(activity);
		System.out.println("== subtitle: " + activity.getActionBar().getSubtitle());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++) {
			pager.setCurrentItem(i);
			idle();
			System.out.println("== " + pages.getPageTitle(i));
			print(pages.getItem(i).getView());
		}
		controller.pause().stop().destroy();
	}

	/** Bluetooth on, the manifest's permissions granted, the stand-in paired under the app's name. */
	public static void pair() throws Exception {
		Controller.reset();
		Application app = RuntimeEnvironment.getApplication();
		// Every permission the manifest requests is granted before the activity starts, whereas a
		// phone asks the user for the dangerous ones at run time and the user may refuse.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(Controller.ADDRESS);
		shadowOf(device).setName(BuildConfig.BT_NAME);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
	}

	/** Taps the stand-in's row (row 0 is "disconnected") and waits until the app is connected. */
	public static void connect(TWILED activity) throws InterruptedException {
		idle();
		ListView devices = (ListView) activity.findViewById(R.id.lvDevices);
		View row = devices.getChildAt(1 - devices.getFirstVisiblePosition());
		if (row == null)
			fail("the stand-in is not listed: " + devices.getCount() + " rows");
		devices.performItemClick(row, 1, devices.getItemIdAtPosition(1));
		waitFor(() -> activity.Connected);
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 200)
				fail("not so after 20 s; toast: " + ShadowToast.getTextOfLatestToast());
			Thread.sleep(100);
			idle();
		}
	}

	public static void idle() {
		// The main looper runs only when this is called, and each call moves its clock on by 100
		// ms, whereas on a phone the main thread handles its messages on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	// One line per visible view with an id: its text, checked state or bar.
	private static void print(View v) {
		if (v == null || !v.isShown())
			return;
		String value = null;
		if (v instanceof SeekBar)
			value = ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax();
		else if (v instanceof Checkable)
			value = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + (v instanceof TextView ? ((TextView) v).getText() : "");
		else if (v instanceof TextView)
			value = "\"" + ((TextView) v).getText() + "\"";
		else if (v instanceof ImageView)
			value = ((ImageView) v).getDrawable() == null ? "(no picture)" : "(picture)";
		if (value != null && v.getId() != View.NO_ID) {
			String name;
			try {
				name = v.getResources().getResourceEntryName(v.getId());
			}
			catch (Resources.NotFoundException e) {
				name = "#" + Integer.toHexString(v.getId());
			}
			System.out.println("  " + name + " " + value + (v.isEnabled() ? "" : " (disabled)"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
