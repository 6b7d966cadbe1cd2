package de.veldavio.twiled;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.EditText;

import de.veldavio.twiled.stub.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Shows the page and returns its view with that id. */
	<T extends View> T show(int page, int id) {
		app.mViewPager.setCurrentItem(page);
		Start.idle();
		return ((FragmentPagerAdapter) app.mViewPager.getAdapter()).getItem(page).getView().findViewById(id);
	}

	/** Taps the view, types the text into the dialog it opens and presses OK. */
	static void type(View view, String text) {
		view.performClick();
		Start.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
	}
}
