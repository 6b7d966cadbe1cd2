/*
 * Checks the channels page (page 1) and the schedule page (page 2) of the app that ConnectedApp
 * connects. Each test reads what a page shows and edits it as a user would, through type, drag,
 * spinners and buttons. It then polls the stub Controller until its lines, parsed with the app's
 * own classes, hold the edits. Bar progress and percent go together as progress / 4096, so 3584
 * shows 87.50.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.veldavio.twiled.stub.Controller;
import de.veldavio.twiled.stub.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChannelsScheduleTest extends ConnectedApp {
	View page;

	<T extends View> T view(String name) {
		// Looks the id up by name, so numbered views such as sColor0 to sColor3 need no R
		// constants.
		return page.findViewById(page.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	/**
	 * Parses the stub's schedule line for that index, so the check sees what the controller holds
	 * rather than what the app shows.
	 */
	static tSchedule entry(int line) {
		tSchedule s = new tSchedule();
		s.setString(Controller.schedule(line));
		return s;
	}

	// Channel c as shown: name, percent, bar, and whether the brightness is editable.
	String channel(int c) {
		SeekBar bar = view("sColor" + c);
		// A channel counts as fixed unless both its bar and its percent text are enabled.
		return ((TextView) view("tColorName" + c)).getText() + " " + ((TextView) view("tColor" + c)).getText() + " "
				+ bar.getProgress() + (bar.isEnabled() && view("tColor" + c).isEnabled() ? "" : " fixed");
	}

	@Test
	public void channels() throws Exception {
		show(1, R.id.tColor0);
		page = app.frgChannels.getView();
		assertEquals("W: White 87.50 3584 fixed", channel(0));
		assertEquals("R: Red 68.75 2816 fixed", channel(1));
		assertEquals("G: Green 56.25 2304 fixed", channel(2));
		assertEquals("B: Blue 84.38 3456 fixed", channel(3));
		assertTrue(view("tColorName0").isEnabled());

		// Manual mode makes the values editable; the wait covers the page updating after the menu
		// click.
		shadowOf(app).clickMenuItem(R.id.mModeManual);
		Start.waitFor(() -> channel(0).equals("W: White 87.50 3584"));
		// Typing 50 sets the progress to 2048, half of 4096.
		type(view("tColor1"), "50");
		assertEquals("R: Red 50.00 2048", channel(1));
		drag(view("sColor2"), 1024);
		assertEquals("G: Green 25.00 1024", channel(2));
		view("tColorName3").performClick();
		// Tapping the name opens a dialog whose view is a Spinner of colour names; index 5 gives
		// Violet, as the assertion below shows.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) shadowOf(dialog).getView()).setSelection(5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
		assertEquals("B: Violet 84.38 3456", channel(3));
		Start.waitFor(() -> deviceInfo().ScheduleLine.Color16.Index[1] == 2048
				&& deviceInfo().ScheduleLine.Color16.Index[2] == 1024 && deviceConfig().ColorName.Index[3] == 5);
	}

	ListView list;

	<T extends View> T cell(int row, int id) {
		return list.getChildAt(row).findViewById(id);
	}

	// Row i as shown: its visible texts, bar and buttons.
	String row(int i) {
		ViewGroup r = (ViewGroup) list.getChildAt(i);
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < r.getChildCount(); k++) {
			View c = r.getChildAt(k);
			if (c.getVisibility() == View.VISIBLE)
				s.append(' ').append(c instanceof SeekBar ? "" + ((SeekBar) c).getProgress()
						: c instanceof ToggleButton ? ((ToggleButton) c).isChecked() ? "on" : "off" : ((TextView) c).getText());
		}
		return s.substring(1);
	}

	@Test
	public void schedule() throws Exception {
		list = show(2, R.id.list);
		assertEquals("09:00 2048 50.00", row(1));
		Spinner channel = app.frgSchedule.getView().findViewById(R.id.sChannel);
		// The channel spinner picks whose values the rows show: channel 1 has 1536 in the 09:00
		// row where channel 0 had 2048.
		channel.setSelection(1);
		Start.idle();
		assertEquals("09:00 1536 37.50", row(1));
		type(cell(1, R.id.tTime), "8:30");
		type(cell(1, R.id.tColor), "60");
		// 60 % of 4096 is 2457.6, stored as 2458, which shows back as 60.01.
		assertEquals("08:30 2458 60.01", row(1));
		drag(cell(2, R.id.sColor), 1024);
		assertEquals("12:00 1024 25.00", row(2));

		// Selection 4 turns the rows into three toggle buttons and a timer instead of a bar and a
		// percent.
		channel.setSelection(4);
		Start.idle();
		assertEquals("08:30 off on off 0", row(1));
		assertEquals("20:00 on off off 30", row(4));
		cell(1, R.id.tbCloud).performClick();
		cell(1, R.id.tbStorm).performClick();
		cell(4, R.id.tbLCDBL).performClick();
		type(cell(4, R.id.tTimer), "45");
		assertEquals("08:30 off off on 0", row(1));
		assertEquals("20:00 off off off 45", row(4));
		Start.waitFor(() -> entry(1).Hour == 8 && entry(1).Minute == 30 && entry(1).Color16.Index[1] == 2458
				&& entry(1).Switch == 0x80 && entry(2).Color16.Index[1] == 1024 && entry(4).Switch == 0 && entry(4).Timer == 45);

		// geo mode: sun altitudes instead of times
		shadowOf(app).clickMenuItem(R.id.mModeGeo);
		// Geo mode replaces the time column with a sun altitude in degrees.
		Start.waitFor(() -> row(1).equals("30.00 off off on 0"));
		type(cell(1, R.id.tAlt), "-6");
		assertEquals("-6.00 off off on 0", row(1));
		Start.waitFor(() -> entry(1).Alt == -1045);
	}
}
