/*
 * Base class for tests that need a running, connected app. Before each test, connect() pairs the
 * stub Controller, builds and starts TWILED with Robolectric and connects it through Start; after
 * each test, close() tears the activity down. The static helpers read the stub's lines with the
 * app's report classes, rewrite the stub's state, and act on views as a user would.
 */
package de.veldavio.twiled;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v13.app.FragmentPagerAdapter;
import android.text.SpannedString;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Starts the app as the README's start does and connects it to the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedApp {
	ActivityController<TWILED> controller;
	TWILED app;

	@Before
	public void connect() throws Exception {
		Start.pair();
		controller = Robolectric.buildActivity(TWILED.class).setup();
		app = controller.get();
		Start.connect(app);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	// What the stand-in holds, read with the app's own report classes.
	static tInfo deviceInfo() {
		tInfo i = new tInfo();
		i.setString(Controller.line(0x81));
		return i;
	}

	static tConfig deviceConfig() {
		tConfig c = new tConfig();
		c.setString(Controller.line(0x82));
		return c;
	}

	static tExpert deviceExpert() {
		tExpert e = new tExpert();
		e.setString(Controller.line(0x85));
		return e;
	}

	static tExpertWeather deviceWeather() {
		tExpertWeather w = new tExpertWeather();
		w.setString(Controller.line(0x86));
		return w;
	}

	/** From now on the stand-in holds its default state with each pair of texts replaced. */
	static void state(String... replace) throws Exception {
		String s = new String(Files.readAllBytes(Paths.get("stubs/controller.txt")));
		// replace holds pairs, old text then new; String.replace changes every occurrence, and an
		// odd count makes the last lookup throw.
		for (int i = 0; i < replace.length; i += 2)
			s = s.replace(replace[i], replace[i + 1]);
		Path file = Files.write(Files.createTempFile("controller", ".txt"), s.getBytes());
		file.toFile().deleteOnExit();
		// The property is set only while Controller.reset and line(0x80) run, and each call starts
		// again from stubs/controller.txt, so earlier replacements do not carry over.
		System.setProperty("controller.state", file.toString());
		Controller.reset();
		Controller.line(0x80);
		System.clearProperty("controller.state");
	}

	/** Drags the bar to progress as a user does. */
	static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone reports fromUser as false; the listener is called again with true, as
		// for a finger drag.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** Shows the page and returns its view with that id. */
	<T extends View> T show(int page, int id) {
		app.mViewPager.setCurrentItem(page);
		// Idling first lets the pager create the page's fragment, whose view is then searched.
		Start.idle();
		return ((FragmentPagerAdapter) app.mViewPager.getAdapter()).getItem(page).getView().findViewById(id);
	}

	/** Taps the view, types the text into the dialog it opens and presses OK. A number field keeps only what its keys allow. */
	static void type(View view, String text) {
		view.performClick();
		Start.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		// DigitsKeyListener.filter returns null when every character is allowed, so the text goes
		// in unchanged; otherwise only the allowed characters are entered.
		CharSequence keys = edit.getKeyListener() instanceof DigitsKeyListener
				? ((DigitsKeyListener) edit.getKeyListener()).filter(text, 0, text.length(), new SpannedString(""), 0, 0) : null;
		edit.setText(keys == null ? text : keys);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}
}
